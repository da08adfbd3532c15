import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Build-time tool: compiles the text sources of the resource pack (one file NN-name.txt per resource,
 * src/main/pack) into the chunk files /gamelib.0 .. /gamelib.N that the game reads.
 * Usage: java PackGen SOURCE_DIR OUTPUT_DIR
 */
public class PackGen {

	/**
	 * Bytes per chunk file, and the number of resource ids, 0..25.
	 */
	static final int CHUNK = 16384, IDS = 26;

	// Object tags of the pack.
	static final int T_NULL = 0, T_TEXT = 1, T_INTS = 2, T_SHORTS = 3, T_IMAGE = 4, T_FRAMES = 5, T_FONT = 6,
			T_SOUND = 7, T_ENTITY = 8, T_REF = 9;

	/** One parsed object; the fields in use depend on tag. */
	static class Obj {
		int tag;
		String where;
		byte[] data;            // text / bytes / PNG / sound data / font metrics
		int[] ints;             // int array, shorts, frame rows, font glyph map
		byte[] map;             // font char map
		int width, height;      // image size
		Obj sub;                // frame set: image; font: frame set
		int gridW, gridH, gridCount = -1;
		String mime, name;      // sound MIME type; reference to a def
		int refRes = -1, refSlot = -1;
		// entity
		int type, x, y, w, h, flags, stage, cmd, mode, export = -1, spriteFlags, align, wrap, phase, scroll, spacing;
		int[] rgb = new int[3];
		Obj sprite, text, font;
		List<Obj> kids = new ArrayList<Obj>();
	}

	/** One resource (one source file). */
	static class Res {
		int id, slots;
		String name;
		Map<String, Obj> defs = new LinkedHashMap<String, Obj>();
		TreeMap<Integer, Obj> entries = new TreeMap<Integer, Obj>();
		Map<Integer, Obj> exports = new HashMap<Integer, Obj>();
		Map<Integer, Obj> exportOwner = new HashMap<Integer, Obj>();
	}

	/** A source line with the deeper-indented lines under it. */
	static class Line {
		int indent, number;
		String text;
		List<Line> kids = new ArrayList<Line>();
	}

	static File srcDir;
	static Res[] res = new Res[IDS];

	public static void main(String[] args) throws Exception {
		try {
			run(args);
		} catch (RuntimeException | IOException e) {
			// Only the message is printed, and exit status 1 fails the build.
			System.err.println("PackGen: " + e.getMessage());
			System.exit(1);
		}
	}

	static void run(String[] args) throws IOException {
		srcDir = new File(args[0]);
		File out = new File(args[1]);
		File[] files = srcDir.listFiles();
		java.util.Arrays.sort(files);
		for (File f : files) {
			// Only files with a two-digit prefix and .txt are read. Sorting fixes the parse order
			// and which file reports a duplicate id.
			if (f.isFile() && f.getName().matches("\\d\\d-.*\\.txt")) {
				Res r = parseFile(f);
				if (res[r.id] != null) {
					throw new IOException(f + ": resource " + r.id + " defined twice");
				}
				res[r.id] = r;
			}
		}
		// All resources are parsed before any is written, so cross-resource references can
		// resolve.
		byte[][] bodies = new byte[IDS][];
		for (int i = 0; i < IDS; i++) {
			// A missing resource is two zero bytes: varints for zero slots and zero items.
			bodies[i] = res[i] == null ? new byte[] { 0, 0 } : serialize(res[i]);
			if (res[i] != null) {
				check(res[i]);
			}
		}
		// chunk 0: header and table; every resource starts a new chunk file
		int[] records = new int[IDS];
		List<byte[]> chunks = new ArrayList<byte[]>();
		// Chunk 0 stays a placeholder until the total size is known.
		chunks.add(null);
		for (int i = 0; i < IDS; i++) {
			// records[i] is the chunk number where resource i starts.
			records[i] = chunks.size();
			// Every resource starts its own chunk and gets at least one. A 40000-byte body takes
			// chunks of 16384, 16384 and 7232 bytes.
			for (int p = 0; p == 0 || p < bodies[i].length; p += CHUNK) {
				chunks.add(java.util.Arrays.copyOfRange(bodies[i], p, Math.min(p + CHUNK, bodies[i].length)));
			}
		}
		ByteArrayOutputStream toc = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(toc);
		// Table: short 1, short resource count, the count again as a varint, then one start chunk
		// per resource as a short.
		d.writeShort(1);
		d.writeShort(IDS);
		varint(d, IDS);
		for (int i = 0; i < IDS; i++) {
			d.writeShort(records[i]);
		}
		// The total covers the whole pack: the 8 bytes of the two ints written ahead of the table,
		// the table itself, and every chunk.
		int total = 8 + toc.size();
		for (int i = 1; i < chunks.size(); i++) {
			total += chunks.get(i).length;
		}
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		d = new DataOutputStream(head);
		d.writeInt(CHUNK);
		d.writeInt(total);
		d.write(toc.toByteArray());
		chunks.set(0, head.toByteArray());
		out.mkdirs();
		for (int i = 0; i < chunks.size(); i++) {
			FileOutputStream o = new FileOutputStream(new File(out, "gamelib." + i));
			o.write(chunks.get(i));
			o.close();
		}
		System.out.println("PackGen: " + chunks.size() + " chunk files, " + total + " bytes -> " + out);
	}

	// ---------------------------------------------------------------- parsing

	static Res parseFile(File f) throws IOException {
		Res r = new Res();
		r.id = Integer.parseInt(f.getName().substring(0, 2));
		// ISO-8859-1 maps each byte to one char, so source bytes reach the pack unchanged.
		List<String> raw = Files.readAllLines(f.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1);
		Line root = new Line();
		root.indent = -1;
		List<Line> stack = new ArrayList<Line>();
		stack.add(root);
		String pending = "";
		for (int n = 0; n < raw.size(); n++) {
			String s = pending + stripComment(raw.get(n));
			// A trailing backslash joins the next line with a space, while a doubled one stays as
			// text. Comments are stripped first, so a backslash before a comment still continues
			// the line.
			if (s.endsWith("\\") && !s.endsWith("\\\\")) {
				pending = s.substring(0, s.length() - 1) + " ";
				continue;
			}
			pending = "";
			if (s.trim().length() == 0) {
				continue;
			}
			Line l = new Line();
			// The line is not blank, so this stops on a non-space character inside s.
			while (l.indent < s.length() && s.charAt(l.indent) == ' ') {
				l.indent++;
			}
			if (s.charAt(l.indent) == '\t') {
				throw new IOException(f.getName() + ":" + (n + 1) + ": tab in indentation");
			}
			l.text = s.trim();
			l.number = n + 1;
			// Pop to the nearest shallower line, which becomes the parent. The root has indent -1
			// and is never popped.
			while (stack.get(stack.size() - 1).indent >= l.indent) {
				stack.remove(stack.size() - 1);
			}
			stack.get(stack.size() - 1).kids.add(l);
			stack.add(l);
		}
		for (Line l : root.kids) {
			String where = f.getName() + ":" + l.number;
			try {
				topLine(r, l, where);
			} catch (RuntimeException e) {
				throw new IOException(where + ": " + e.getMessage(), e);
			}
		}
		if (r.name == null) {
			throw new IOException(f.getName() + ": no 'resource' line");
		}
		return r;
	}

	static String stripComment(String s) {
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' && (i == 0 || s.charAt(i - 1) != '\\')) {
				quoted = !quoted;
			} else if (c == '#' && !quoted && (i + 1 == s.length() || s.charAt(i + 1) == ' ' || s.charAt(i + 1) == '#')
					&& (i == 0 || s.charAt(i - 1) == ' ')) {
				return s.substring(0, i);
			}
		}
		return s;
	}

	static void topLine(Res r, Line l, String where) throws IOException {
		List<String> t = tokens(l.text);
		String k = t.get(0);
		if (k.equals("resource")) {
			if (Integer.parseInt(t.get(1)) != r.id) {
				throw new RuntimeException("resource id does not match the file name");
			}
			r.name = t.size() > 2 ? t.get(2) : "";
		} else if (k.equals("slots")) {
			r.slots = Integer.parseInt(t.get(1));
		} else if (k.equals("def")) {
			if (!t.get(2).equals("=")) {
				throw new RuntimeException("def NAME = OBJECT");
			}
			r.defs.put(t.get(1), parseLine(r, l, t.subList(3, t.size()), where));
		} else if (k.matches("-?\\d+(-\\d+)?:")) {
			String[] ab = k.substring(0, k.length() - 1).split("-");
			int a = Integer.parseInt(ab[0]), b = ab.length > 1 ? Integer.parseInt(ab[1]) : a;
			for (int i = a; i <= b; i++) {
				Line li = ab.length > 1 ? substitute(l, i, i - a) : l;
				List<String> ti = tokens(li.text);
				Obj o = parseLine(r, li, ti.subList(1, ti.size()), where);
				// Slots and export numbers share one numbering. Whichever of the two is parsed
				// second reports the clash.
				if (r.entries.put(i, o) != null || r.exports.containsKey(i)) {
					throw new RuntimeException("slot " + i + " filled twice");
				}
			}
		} else {
			throw new RuntimeException("unknown line: " + l.text);
		}
	}

	/** A copy of the line tree with {i} (slot) and {k} (index in the range) replaced. */
	static Line substitute(Line l, int i, int k) {
		Line c = new Line();
		c.indent = l.indent;
		c.number = l.number;
		c.text = l.text.replace("{i}", "" + i).replace("{k}", "" + k);
		for (Line kid : l.kids) {
			c.kids.add(substitute(kid, i, k));
		}
		return c;
	}

	/** Parses the object of a line; the indented lines under it are the children of an entity. */
	static Obj parseLine(Res r, Line l, List<String> t, String where) throws IOException {
		Toks ts = new Toks(t);
		Obj o = parseObj(r, ts, where);
		if (ts.more()) {
			throw new RuntimeException("unexpected '" + ts.next() + "'");
		}
		if (!l.kids.isEmpty() && o.tag != T_ENTITY) {
			throw new RuntimeException("only an entity can have children");
		}
		for (Line kid : l.kids) {
			// A child's location keeps the file name and uses the child's own line number.
			String w = where.substring(0, where.lastIndexOf(':') + 1) + kid.number;
			try {
				o.kids.add(parseLine(r, kid, tokens(kid.text), w));
			} catch (RuntimeException e) {
				throw new IOException(w + ": " + e.getMessage(), e);
			}
		}
		return o;
	}

	static class Toks {
		List<String> t;
		int pos;

		Toks(List<String> t) {
			// Copied so that pushBack never writes into the caller's list.
			this.t = new ArrayList<String>(t);
		}

		boolean more() {
			return pos < t.size();
		}

		String peek() {
			// Returns "" at the end, so peek tests simply fail there.
			return more() ? t.get(pos) : "";
		}

		String next() {
			if (!more()) {
				throw new RuntimeException("line ends too early");
			}
			return t.get(pos++);
		}

		void pushBack(String s) {
			t.add(pos, s);
		}
	}

	static List<String> tokens(String s) {
		List<String> t = new ArrayList<String>();
		StringBuilder b = null;
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!quoted && (c == ' ' || c == '\t')) {
				if (b != null) {
					t.add(b.toString());
				}
				b = null;
				continue;
			}
			if (b == null) {
				b = new StringBuilder();
			}
			b.append(c);
			// Inside quotes a backslash takes the next char verbatim, so \" does not close the
			// quote. Quotes stay in the token for unquote.
			if (c == '\\' && quoted && i + 1 < s.length()) {
				b.append(s.charAt(++i));
			} else if (c == '"') {
				quoted = !quoted;
			}
		}
		if (quoted) {
			throw new RuntimeException("unclosed quote");
		}
		if (b != null) {
			t.add(b.toString());
		}
		return t;
	}

	static Obj parseObj(Res r, Toks ts, String where) throws IOException {
		Obj o = new Obj();
		o.where = where;
		String k = ts.next();
		if (k.equals("null")) {
			o.tag = T_NULL;
		} else if (k.equals("text") || k.startsWith("\"")) {
			String q = k.startsWith("\"") ? k : ts.next();
			o.tag = T_TEXT;
			byte[] s = unquote(q);
			// The extra zero byte ends the text. Objects given as bytes get no terminator.
			o.data = java.util.Arrays.copyOf(s, s.length + 1);
		} else if (k.equals("bytes")) {
			o.tag = T_TEXT;
			int[] v = numbers(ts);
			o.data = new byte[v.length];
			for (int i = 0; i < v.length; i++) {
				// -128..255 accepts both signed and unsigned notation, so 255 and -1 both store
				// 0xFF.
				range(v[i], -128, 255);
				o.data[i] = (byte) v[i];
			}
		} else if (k.equals("ints")) {
			o.tag = T_INTS;
			o.ints = numbers(ts);
		} else if (k.equals("shorts")) {
			o.tag = T_SHORTS;
			o.ints = numbers(ts);
			for (int v : o.ints) {
				// -32768 is excluded here although varint would take it.
				range(v, -32767, 32767);
			}
		} else if (k.equals("image")) {
			o.tag = T_IMAGE;
			String a = ts.next();
			BufferedImage img;
			if (a.equals("solid")) {
				String[] wh = ts.next().split("x");
				img = new BufferedImage(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), BufferedImage.TYPE_INT_ARGB);
				int c = colour(ts.next());
				for (int y = 0; y < img.getHeight(); y++) {
					for (int x = 0; x < img.getWidth(); x++) {
						img.setRGB(x, y, c);
					}
				}
			} else {
				img = ImageIO.read(new File(srcDir, a));
				if (img == null) {
					throw new RuntimeException("cannot read image " + a);
				}
			}
			setImage(o, img);
		} else if (k.equals("frames")) {
			o.tag = T_FRAMES;
			o.sub = parseObj(r, ts, where);
			String m = ts.next();
			if (m.equals("grid")) {
				String[] wh = ts.next().split("x");
				o.gridW = Integer.parseInt(wh[0]);
				o.gridH = Integer.parseInt(wh[1]);
				if (ts.peek().equals("count")) {
					ts.next();
					o.gridCount = Integer.parseInt(ts.next());
				}
			} else if (m.equals("rect")) {
				List<Integer> rows = new ArrayList<Integer>();
				while (ts.peek().matches("-?\\d+(,-?\\d+)*")) {
					String[] v = ts.next().split(",");
					if (v.length != 4 && v.length != 8) {
						throw new RuntimeException("rect needs x,y,w,h or x,y,w,h,dx,dy,aw,ah");
					}
					for (int i = 0; i < 8; i++) {
						// Four values expand to eight with offset zero and advance equal to the
						// size. For example, 1,2,3,4 becomes 1,2,3,4,0,0,3,4.
						rows.add(i < v.length ? Integer.parseInt(v[i]) : i < 6 ? 0 : Integer.parseInt(v[i - 4]));
					}
				}
				o.ints = new int[rows.size()];
				for (int i = 0; i < o.ints.length; i++) {
					o.ints[i] = rows.get(i);
				}
			} else {
				throw new RuntimeException("frames IMAGE grid WxH [count N] | frames IMAGE rect x,y,w,h...");
			}
		} else if (k.equals("font")) {
			o.tag = T_FONT;
			if (ts.peek().equals("builtin")) {
				ts.next();
				int c = 0xFFFFFFFF;
				if (ts.peek().startsWith("color=")) {
					c = colour(ts.next().substring(6));
				}
				builtinFont(o, c);
			} else {
				o.sub = parseObj(r, ts, where);
				byte[] chars = null;
				int[] m = new int[3];
				while (ts.more() && ts.peek().matches("(chars|height|line|gap)=.*")) {
					String[] kv = ts.next().split("=", 2);
					if (kv[0].equals("chars")) {
						chars = unquote(kv[1]);
					} else {
						// The index comes from the key's position in the string: height at 0, line
						// at 7, gap at 12, divided by 6 gives 0, 1, 2.
						m["height line gap".indexOf(kv[0]) / 6] = Integer.parseInt(kv[1]);
					}
				}
				if (chars == null) {
					throw new RuntimeException("font FRAMES chars=\"...\" height=H line=L gap=G");
				}
				// Metrics are cast to bytes, so values above 127 wrap.
				o.data = new byte[] { (byte) m[0], (byte) m[1], (byte) m[2] };
				o.map = new byte[256];
				o.ints = new int[chars.length + 1];
				// Entry 0 of the glyph table is 255. The map holds glyph index plus one, and 0
				// means a char without a glyph.
				o.ints[0] = 255;
				for (int i = 0; i < chars.length; i++) {
					o.map[chars[i] & 255] = (byte) (i + 1);
					o.ints[i + 1] = i;
				}
			}
		} else if (k.equals("sound")) {
			o.tag = T_SOUND;
			String a = ts.next();
			if (a.equals("silent")) {
				o.mime = "audio/x-wav";
				o.data = silentWav();
			} else if (a.equals("file")) {
				o.data = Files.readAllBytes(new File(srcDir, ts.next()).toPath());
				o.mime = ts.next();
			} else {
				throw new RuntimeException("sound silent | sound file PATH MIME");
			}
		} else if (k.equals("ref")) {
			o.tag = T_REF;
			String a = ts.next();
			if (a.matches("@\\d+")) {
				o.refSlot = Integer.parseInt(a.substring(1));
			} else if (a.matches("@\\d+:\\d+")) {
				o.refRes = Integer.parseInt(a.substring(1, a.indexOf(':')));
				o.refSlot = Integer.parseInt(a.substring(a.indexOf(':') + 1));
			} else {
				o.name = a;
			}
		} else if (k.equals("entity")) {
			parseEntity(r, o, ts, where);
		} else {
			throw new RuntimeException("unknown object '" + k + "'");
		}
		return o;
	}

	static void parseEntity(Res r, Obj o, Toks ts, String where) throws IOException {
		o.tag = T_ENTITY;
		o.type = Integer.parseInt(ts.next());
		int t = o.type;
		// Stage types default to stage -1. Type 9 starts with mode -1 and phase 1.
		o.stage = hasStage(t) ? -1 : 0;
		o.mode = t == 9 ? -1 : 0;
		o.phase = t == 9 ? 1 : 0;
		while (ts.more()) {
			String a = ts.next();
			int eq = a.indexOf('=');
			String key = eq < 0 ? a : a.substring(0, eq), v = eq < 0 ? null : a.substring(eq + 1);
			if (v == null) {
				if (key.equals("hidden")) {
					o.flags |= 1;
				} else if (key.equals("enabled")) {
					o.flags |= 2;
				} else if (key.equals("clip") || key.equals("fill")) {
					o.flags |= 4;
				} else if (key.equals("vertical")) {
					o.flags |= 8;
				} else if (key.equals("centered")) {
					o.flags |= 16;
				} else if (key.equals("on")) {
					o.flags |= 32;
				} else if (key.equals("tilex")) {
					o.spriteFlags |= 1;
				} else if (key.equals("tiley")) {
					o.spriteFlags |= 2;
				} else if (key.equals("flipx")) {
					o.spriteFlags |= 4;
				} else if (key.equals("flipy")) {
					o.spriteFlags |= 8;
				} else if (key.equals("wrap")) {
					o.wrap = 1;
				} else if (key.equals("scroll")) {
					o.scroll = 1;
				} else if (!key.equals("list")) {
					throw new RuntimeException("unknown entity flag '" + key + "'");
				}
				continue;
			}
			// The value starts an object, and any further tokens that object needs come from the
			// rest of the line, as in "font=ref F".
			if (key.equals("sprite") || key.equals("text") || key.equals("font")) {
				ts.pushBack(v);
				Obj val = parseObj(r, ts, where);
				if (key.equals("sprite")) {
					o.sprite = val;
				} else if (key.equals("text")) {
					o.text = val;
				} else {
					o.font = val;
				}
			} else if (key.equals("align")) {
				o.align = java.util.Arrays.asList("left", "center", "right").indexOf(v);
				if (o.align < 0) {
					throw new RuntimeException("align=left|center|right");
				}
			} else if (key.equals("rgb")) {
				String[] c = v.split(",");
				for (int i = 0; i < 3; i++) {
					o.rgb[i] = Integer.parseInt(c[i]);
				}
			} else {
				// Integer.decode also reads 0x and # hex and leading-zero octal, so "010" is 8.
				int n = Integer.decode(v);
				if (key.equals("x")) {
					o.x = n;
				} else if (key.equals("y")) {
					o.y = n;
				} else if (key.equals("w")) {
					o.w = n;
				} else if (key.equals("h")) {
					o.h = n;
				} else if (key.equals("stage")) {
					if (!hasStage(t)) {
						throw new RuntimeException("type " + t + " has no stage");
					}
					o.stage = range(n, -128, 127);
				} else if (key.equals("cmd")) {
					o.cmd = n;
				} else if (key.equals("mode")) {
					o.mode = n;
				} else if (key.equals("phase")) {
					o.phase = range(n, 0, 255);
				} else if (key.equals("spacing")) {
					o.spacing = n;
				} else if (key.equals("export")) {
					o.export = n;
					if (r.exports.put(n, o) != null || r.entries.containsKey(n)) {
						throw new RuntimeException("slot " + n + " filled twice");
					}
				} else {
					throw new RuntimeException("unknown entity attribute '" + key + "'");
				}
			}
		}
	}

	/** The types whose constructor sets stage -1: only these carry the stage byte. */
	static boolean hasStage(int t) {
		return t == 1 || t == 3 || t == 4 || t == 5 || t == 6 || t == 7 || t == 9 || t == 13 || t == 16 || t == 18;
	}

	static int[] numbers(Toks ts) {
		List<Integer> v = new ArrayList<Integer>();
		while (ts.more()) {
			v.add(Integer.decode(ts.next()));
		}
		int[] a = new int[v.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = v.get(i);
		}
		return a;
	}

	static int range(int v, int lo, int hi) {
		if (v < lo || v > hi) {
			throw new RuntimeException("value " + v + " outside " + lo + ".." + hi);
		}
		return v;
	}

	static int colour(String s) {
		if (!s.matches("#([0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})")) {
			throw new RuntimeException("colour #RRGGBB or #AARRGGBB expected, not " + s);
		}
		long c = Long.parseLong(s.substring(1), 16);
		// Six-digit colours get full alpha: #RRGGBB becomes 0xFFRRGGBB. The value is parsed as a
		// long because eight hex digits may exceed int.
		return (int) (s.length() == 7 ? c | 0xFF000000L : c);
	}

	static byte[] unquote(String q) {
		if (q.length() < 2 || !q.startsWith("\"") || !q.endsWith("\"")) {
			throw new RuntimeException("quoted text expected, not " + q);
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 1; i < q.length() - 1; i++) {
			char c = q.charAt(i);
			if (c == '\\') {
				// \n and \xHH are translated. Any other escaped char stands for itself, so \" and
				// \\ give " and \.
				c = q.charAt(++i);
				if (c == 'n') {
					c = '\n';
				} else if (c == 'x') {
					c = (char) Integer.parseInt(q.substring(i + 1, i + 3), 16);
					i += 2;
				}
			}
			if (c > 255) {
				throw new RuntimeException("character outside ISO-8859-1: " + c);
			}
			b.write(c);
		}
		return b.toByteArray();
	}

	static void setImage(Obj o, BufferedImage img) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		o.data = b.toByteArray();
		o.width = img.getWidth();
		o.height = img.getHeight();
	}

	// ---------------------------------------------------------------- placeholders

	/** 5x7 glyphs of ASCII 32..126, five columns each, bit 0 = top row. */
	static final String GLYPHS = "0000000000" + "00005f0000" + "0007000700" + "147f147f14" + "242a7f2a12"
			+ "2313086462" + "3649562050" + "0005030000" + "001c224100" + "0041221c00" + "14083e0814" + "08083e0808"
			+ "0050300000" + "0808080808" + "0060600000" + "2010080402" + "3e5149453e" + "00427f4000" + "4261514946"
			+ "2141454b31" + "1814127f10" + "2745454539" + "3c4a494930" + "0171090503" + "3649494936" + "064949291e"
			+ "0036360000" + "0056360000" + "0814224100" + "1414141414" + "0041221408" + "0201510906" + "324979413e"
			+ "7e1111117e" + "7f49494936" + "3e41414122" + "7f4141221c" + "7f49494941" + "7f09090901" + "3e4149497a"
			+ "7f0808087f" + "00417f4100" + "2040413f01" + "7f08142241" + "7f40404040" + "7f020c027f" + "7f0408107f"
			+ "3e4141413e" + "7f09090906" + "3e4151215e" + "7f09192946" + "4649494931" + "01017f0101" + "3f4040403f"
			+ "1f2040201f" + "3f4038403f" + "6314081463" + "0708700807" + "6151494543" + "007f414100" + "0204081020"
			+ "0041417f00" + "0402010204" + "4040404040" + "0001020400" + "2054545478" + "7f48444438" + "3844444420"
			+ "384444487f" + "3854545418" + "087e090102" + "0c5252523e" + "7f08040478" + "00447d4000" + "2040443d00"
			+ "7f10284400" + "00417f4000" + "7c04180478" + "7c08040478" + "3844444438" + "7c14141408" + "081414187c"
			+ "7c08040408" + "4854545420" + "043f444020" + "3c4040207c" + "1c2040201c" + "3c4030403c" + "4428102844"
			+ "0c5050503c" + "4464544c44" + "0008364100" + "00007f0000" + "0041360800" + "0804081008";

	/** font builtin: the 95 glyphs drawn in colour c on a 16x6 sheet of 6x8 cells. */
	static void builtinFont(Obj o, int c) throws IOException {
		BufferedImage img = new BufferedImage(96, 48, BufferedImage.TYPE_INT_ARGB);
		Obj frames = new Obj();
		frames.tag = T_FRAMES;
		frames.ints = new int[95 * 8];
		for (int g = 0; g < 95; g++) {
			// Glyphs sit 16 to a row in 6x8 cells. For example, 'A' (65) is g = 33, at 6,16.
			int sx = g % 16 * 6, sy = g / 16 * 8;
			for (int col = 0; col < 5; col++) {
				int bits = Integer.parseInt(GLYPHS.substring(g * 10 + col * 2, g * 10 + col * 2 + 2), 16);
				for (int row = 0; row < 7; row++) {
					if ((bits >> row & 1) != 0) {
						img.setRGB(sx + col, sy + row, c);
					}
				}
			}
			// Each frame draws a 5x7 glyph and advances 6x8.
			int[] row = { sx, sy, 5, 7, 0, 0, 6, 8 };
			System.arraycopy(row, 0, frames.ints, g * 8, 8);
		}
		frames.sub = new Obj();
		frames.sub.tag = T_IMAGE;
		setImage(frames.sub, img);
		o.sub = frames;
		// In the font parser's order these are height=8, line=9, gap=1.
		o.data = new byte[] { 8, 9, 1 };
		o.map = new byte[256];
		o.ints = new int[96];
		o.ints[0] = 255;
		for (int ch = 32; ch <= 126; ch++) {
			// Char ch maps to entry ch-31 (1..95), which points at frame ch-32.
			o.map[ch] = (byte) (ch - 31);
			o.ints[ch - 31] = ch - 32;
		}
	}

	/** 0.1 s of 8 kHz mono 8-bit PCM silence. */
	static byte[] silentWav() throws IOException {
		int n = 800;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeBytes("RIFF");
		// WAV fields are little-endian, hence reverseBytes. The RIFF size is the 36 header bytes
		// after it plus the data.
		d.writeInt(Integer.reverseBytes(36 + n));
		d.writeBytes("WAVEfmt ");
		d.writeInt(Integer.reverseBytes(16));
		d.writeShort(Short.reverseBytes((short) 1));
		d.writeShort(Short.reverseBytes((short) 1));
		d.writeInt(Integer.reverseBytes(8000));
		d.writeInt(Integer.reverseBytes(8000));
		d.writeShort(Short.reverseBytes((short) 1));
		d.writeShort(Short.reverseBytes((short) 8));
		d.writeBytes("data");
		d.writeInt(Integer.reverseBytes(n));
		for (int i = 0; i < n; i++) {
			// 0x80 is the midpoint of unsigned 8-bit PCM, which is silence.
			d.write(0x80);
		}
		return b.toByteArray();
	}

	// ---------------------------------------------------------------- writing

	/** Serialization state of one resource. */
	static class Out {
		Res r;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(buf);
		Map<String, Integer> defSlot = new HashMap<String, Integer>();
		Set<Integer> filled = new HashSet<Integer>();
	}

	static byte[] serialize(Res r) throws IOException {
		Out out = new Out();
		out.r = r;
		// top-level items in dependency order: defs that are referenced (spare slots), then the slots
		int spare = Math.max(r.slots, Math.max(r.entries.isEmpty() ? 0 : r.entries.lastKey() + 1, 0));
		for (int k : r.exports.keySet()) {
			spare = Math.max(spare, k + 1);
		}
		for (Map.Entry<Integer, Obj> e : r.entries.entrySet()) {
			markExports(r, e.getValue(), e.getValue());
		}
		List<Object[]> order = new ArrayList<Object[]>();
		Set<Obj> done = new HashSet<Obj>(), busy = new HashSet<Obj>();
		int[] next = { spare };
		for (Map.Entry<Integer, Obj> e : r.entries.entrySet()) {
			visit(out, e.getKey(), e.getValue(), order, done, busy, next);
		}
		int slotCount = next[0];
		// The declared slot count is enforced only when given.
		if (r.slots > 0 && (r.entries.isEmpty() ? 0 : r.entries.lastKey()) >= r.slots) {
			throw new IOException(r.id + ": slot " + r.entries.lastKey() + " >= slots " + r.slots);
		}
		// The slot count must fit 0..8191.
		range(slotCount, 0, 8191);
		varint(out.d, slotCount);
		varint(out.d, order.size());
		for (Object[] item : order) {
			int slot = (Integer) item[0];
			varint(out.d, slot);
			write(out, (Obj) item[1], r, false);
			// A slot counts as filled only after its item is written. An item can reference
			// earlier slots, but never its own.
			out.filled.add(slot);
		}
		return out.buf.toByteArray();
	}

	static void markExports(Res r, Obj top, Obj o) {
		if (o == null) {
			return;
		}
		if (o.tag == T_ENTITY && o.export >= 0) {
			r.exportOwner.put(o.export, top);
		}
		for (Obj k : o.kids) {
			markExports(r, top, k);
		}
	}

	/** Adds the top-level item (slot, obj) to order after everything it references in this resource. */
	static void visit(Out out, int slot, Obj top, List<Object[]> order, Set<Obj> done, Set<Obj> busy, int[] next) {
		if (done.contains(top)) {
			return;
		}
		// An object already busy on the current path means the references form a cycle.
		if (!busy.add(top)) {
			throw new RuntimeException(top.where + ": references go round in a circle");
		}
		List<Obj> refs = new ArrayList<Obj>();
		refsOf(top, refs);
		Res r = out.r;
		// Only references inside this resource constrain the order. References to other resources
		// are inlined when written.
		for (Obj ref : refs) {
			if (ref.name != null) {
				Obj def = r.defs.get(ref.name);
				if (def == null) {
					throw new RuntimeException(ref.where + ": no def '" + ref.name + "'");
				}
				if (!out.defSlot.containsKey(ref.name)) {
					visit(out, -1, def, order, done, busy, next);
					if (!out.defSlot.containsKey(ref.name)) {
						// The def's slot is the last item in order, because visit appends the def
						// after its own dependencies.
						out.defSlot.put(ref.name, (Integer) order.get(order.size() - 1)[0]);
					}
				}
			} else if (ref.refRes < 0) {
				// A reference to an exported slot orders the whole top-level entry that contains
				// the export.
				Obj owner = r.entries.containsKey(ref.refSlot) ? r.entries.get(ref.refSlot) : r.exportOwner.get(ref.refSlot);
				if (owner == null) {
					throw new RuntimeException(ref.where + ": slot @" + ref.refSlot + " is empty");
				}
				// A reference into its own top-level item adds no ordering, but write still
				// requires that slot to be filled first.
				if (owner != top) {
					visit(out, r.entries.containsKey(ref.refSlot) ? ref.refSlot : keyOf(r, owner), owner, order, done,
							busy, next);
				}
			}
		}
		busy.remove(top);
		done.add(top);
		// Slots given in the source keep their number. A def gets the next spare slot when it is
		// first placed, after everything it references.
		order.add(new Object[] { slot < 0 ? next[0]++ : slot, top });
	}

	static int keyOf(Res r, Obj owner) {
		for (Map.Entry<Integer, Obj> e : r.entries.entrySet()) {
			if (e.getValue() == owner) {
				return e.getKey();
			}
		}
		throw new RuntimeException("export outside every slot");
	}

	static void refsOf(Obj o, List<Obj> refs) {
		if (o == null) {
			return;
		}
		if (o.tag == T_REF) {
			refs.add(o);
		}
		refsOf(o.sub, refs);
		refsOf(o.sprite, refs);
		refsOf(o.text, refs);
		refsOf(o.font, refs);
		for (Obj k : o.kids) {
			refsOf(k, refs);
		}
	}

	/** The object a reference stands for (following references); ctx = the resource the reference is written in. */
	static Obj resolve(Obj o, Res[] ctx) {
		while (o != null && o.tag == T_REF) {
			if (o.name != null) {
				o = ctx[0].defs.get(o.name);
			} else {
				if (o.refRes >= 0) {
					if (res[o.refRes] == null) {
						throw new RuntimeException(o.where + ": no resource " + o.refRes);
					}
					ctx[0] = res[o.refRes];
				}
				Res r = ctx[0];
				Obj t = r.entries.containsKey(o.refSlot) ? r.entries.get(o.refSlot) : r.exports.get(o.refSlot);
				if (t == null) {
					throw new RuntimeException(o.where + ": slot " + o.refSlot + " of resource " + r.id + " is empty");
				}
				o = t;
			}
		}
		return o;
	}

	/** Writes object o found in resource ctx; copy = o belongs to another resource (inline everything, no exports). */
	static void write(Out out, Obj o, Res ctx, boolean copy) throws IOException {
		DataOutputStream d = out.d;
		if (o.tag == T_REF) {
			// A reference within this resource is written as a slot number. A reference into
			// another resource, or one inside a copy, is resolved and inlined in full with copy
			// set.
			if (!copy && o.refRes < 0) {
				int slot = o.name != null ? out.defSlot.get(o.name) : o.refSlot;
				if (!out.filled.contains(slot)) {
					throw new RuntimeException(o.where + ": slot " + slot + " is used before it is filled");
				}
				d.write(T_REF);
				varint(d, slot);
				return;
			}
			// The context is a one-element array so that resolve reports the resource where the
			// target lives. Named defs inside the copy are looked up there.
			Res[] c = { ctx };
			Obj t = resolve(o, c);
			write(out, t, c[0], true);
			return;
		}
		d.write(o.tag);
		switch (o.tag) {
		case T_NULL:
			break;
		case T_TEXT:
			varint(d, o.data.length);
			d.write(o.data);
			break;
		case T_INTS:
			// Int arrays use a 2-byte count and 4-byte values, not varints.
			d.writeShort(o.ints.length);
			for (int v : o.ints) {
				d.writeInt(v);
			}
			break;
		case T_SHORTS:
			varint(d, o.ints.length);
			for (int v : o.ints) {
				varint(d, v);
			}
			break;
		case T_IMAGE:
			d.writeInt(o.data.length);
			d.write(o.data);
			break;
		case T_FRAMES: {
			int[] rows = o.ints;
			if (rows == null) {
				Obj img = resolve(o.sub, new Res[] { ctx });
				if (img == null || img.tag != T_IMAGE) {
					throw new RuntimeException(o.where + ": frames grid needs an image");
				}
				// Grid frames are computed at write time from the resolved image size. A 64x32
				// image with grid 16x16 gives 4 columns and 8 frames, taken row by row. count N
				// takes only the first N.
				int cols = img.width / o.gridW, n = o.gridCount >= 0 ? o.gridCount : cols * (img.height / o.gridH);
				rows = new int[n * 8];
				for (int i = 0; i < n; i++) {
					int[] row = { i % cols * o.gridW, i / cols * o.gridH, o.gridW, o.gridH, 0, 0, o.gridW, o.gridH };
					System.arraycopy(row, 0, rows, i * 8, 8);
				}
			}
			write(out, o.sub, ctx, copy);
			varint(d, rows.length / 8);
			for (int v : rows) {
				varint(d, v);
			}
			break;
		}
		case T_FONT:
			varint(d, o.data.length);
			d.write(o.data);
			// The character map is written raw, always 256 bytes.
			d.write(o.map);
			varint(d, o.ints.length);
			for (int v : o.ints) {
				varint(d, v);
			}
			write(out, o.sub, ctx, copy);
			break;
		case T_SOUND: {
			byte[] m = o.mime.getBytes("ISO-8859-1");
			varint(d, m.length);
			d.write(m);
			d.writeInt(o.data.length);
			d.write(o.data);
			break;
		}
		case T_ENTITY:
			writeEntity(out, o, ctx, copy);
			break;
		default:
			throw new IllegalStateException();
		}
	}

	static void writeEntity(Out out, Obj o, Res ctx, boolean copy) throws IOException {
		DataOutputStream d = out.d;
		int t = o.type;
		boolean list = t == 12 || t == 14;
		d.write(t);
		// base record (readNode)
		varint(d, o.x);
		varint(d, o.y);
		varint(d, o.w);
		varint(d, o.h);
		d.write(o.flags);
		// The stage byte is present only for the types in hasStage.
		if (hasStage(t)) {
			d.write(o.stage);
		}
		varint(d, o.cmd);
		varint(d, o.mode);
		// The export is stored plus one, so 0 means none. Inlined copies never export.
		varint(d, copy || o.export < 0 ? 0 : o.export + 1);
		// List types (12, 14) write no children here. Their children follow the type part with a
		// 2-byte count.
		varint(d, list ? 0 : o.kids.size());
		if (!list) {
			for (Obj k : o.kids) {
				write(out, k, ctx, copy);
			}
		}
		// The export counts as filled once the base record and children are written. The type part
		// and later items may then reference it.
		if (!copy && o.export >= 0) {
			out.filled.add(o.export);
		}
		// the type's part
		if (t == 10 || t == 15) {
			writeOrNull(out, o.sprite, ctx, copy);
			d.write(o.spriteFlags);
		} else if (list) {
			d.writeShort(o.mode);
			d.write(o.scroll);
			d.writeShort(o.spacing);
			d.writeShort(o.kids.size());
			for (Obj k : o.kids) {
				write(out, k, ctx, copy);
			}
		} else if (t == 8) {
			// A text entity without text= gets an empty text: a single terminating zero byte.
			if (o.text == null) {
				o.text = new Obj();
				o.text.tag = T_TEXT;
				o.text.data = new byte[1];
			}
			write(out, o.text, ctx, copy);
			if (o.font == null) {
				throw new RuntimeException(o.where + ": a text entity needs font=");
			}
			write(out, o.font, ctx, copy);
			d.write(o.align);
			d.write(o.wrap);
		} else if (t == 19) {
			d.write(o.rgb[0]);
			d.write(o.rgb[1]);
			d.write(o.rgb[2]);
		} else if (t == 9) {
			d.write(o.phase);
		}
	}

	static void writeOrNull(Out out, Obj o, Res ctx, boolean copy) throws IOException {
		if (o == null) {
			out.d.write(T_NULL);
		} else {
			write(out, o, ctx, copy);
		}
	}

	/** Varint: 1-3 bytes, bit 0 = more follows, low bits first, the last byte sign-extended. */
	static void varint(DataOutputStream d, int v) throws IOException {
		// Values outside -32768..32767 stop the build instead of being written.
		range(v, -32768, 32767);
		// One byte covers -64..63, with a clear low bit marking the last byte. For example, 5 is
		// written as 0x0A and -1 as 0xFE.
		if (v >= -64 && v <= 63) {
			d.write((v << 1) & 0xFE);
		} else if (v >= -8192 && v <= 8191) {
			// Two bytes cover -8192..8191, low seven bits first. For example, 100 is written as
			// 0xC9 0x00.
			d.write(((v & 0x7F) << 1) | 1);
			d.write(((v >> 7) << 1) & 0xFE);
		} else {
			// Three bytes cover the rest. Within the range checked above, the last byte carries v
			// >> 14, which is -2..1.
			d.write(((v & 0x7F) << 1) | 1);
			d.write((((v >> 7) & 0x7F) << 1) | 1);
			d.write(((v >> 14) << 1) & 0xFE);
		}
	}

	// ---------------------------------------------------------------- slot check

	/** Per resource: slots the game code reads and the tag it casts them to (E entity, S sprite, T text, I ints, H shorts, F font, W sound). */
	static final String[] EXPECT = { "1 E0", "2 E0-1",
			"3 E0-7,20-27,132-139,224-225,227-236 S8-14,28-35,120-125,237-242 I15-19 H36-119,126-131 T140-223",
			"4 E2,9,131-145,147-154,168-169,195-198,213-224,227,235-238,241 S155-158,201-206 T17-22,25,28,39,44,63,98-117,121-124",
			"5 W0-1", "6 W0", "7 W0-11", "18 E4-7,12,184-185", "22 F0-1,7", "23 T2,5-10,123-129", "25 T10-57" };

	static void check(Res r) {
		Res[] c = { r };
		for (String e : EXPECT) {
			String[] p = e.split(" ");
			if (Integer.parseInt(p[0]) != r.id) {
				continue;
			}
			for (int i = 1; i < p.length; i++) {
				char kind = p[i].charAt(0);
				for (String span : p[i].substring(1).split(",")) {
					String[] ab = span.split("-");
					// A span is either "a" or "a-b".
					for (int s = Integer.parseInt(ab[0]); s <= Integer.parseInt(ab[ab.length - 1]); s++) {
						c[0] = r;
						// Slot entries are resolved through references starting in r, while
						// exports are checked as stored.
						Obj o = r.entries.containsKey(s) ? resolve(r.entries.get(s), c) : r.exports.get(s);
						int tag = o == null ? -1 : o.tag;
						boolean ok = kind == 'E' ? tag == T_ENTITY : kind == 'S' ? tag == T_IMAGE || tag == T_FRAMES
								: kind == 'T' ? tag == T_TEXT : kind == 'I' ? tag == T_INTS : kind == 'H' ? tag == T_SHORTS
										: kind == 'F' ? tag == T_FONT : tag == T_SOUND;
						if (!ok) {
							throw new RuntimeException("resource " + r.id + " slot " + s + ": " + kind + " expected, found tag " + tag);
						}
					}
				}
			}
		}
	}
}
