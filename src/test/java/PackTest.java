import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped pack (target/classes/gamelib.*) read through the game's own loader (ActorController.loadResource ->
 * loadBranch -> GameUtil.loadNow) inside the running MIDlet, against what the pack sources src/main/pack/NN-*.txt
 * say (and, for the objects PackGen makes itself, its built-in font and silent sound).
 */
public class PackTest {

	// The screens whose layout (slot 0) is compared; none is in use while the MIDlet waits at the sound prompt.
	private static final int[] LAYOUTS = { 8, 9, 10, 11, 12, 14, 15, 16, 17, 19 };

	@BeforeClass
	public static void start() throws Exception {
		Emu.boot();
		Emu.waitShown(-2);
	}

	@AfterClass
	public static void end() throws Exception {
		Emu.shutdown();
	}

	/**
	 * Texts, bytes, int arrays, short[] and solid images (tags 1-4): every slot line of the sources that holds one.
	 * Frame set, font and sound (tags 5-7): resource 1's marker, resource 22's built-in font, resource 5's sound.
	 */
	@Test
	public void dataSlotsMatchTheSources() throws Exception {
		// Matches a slot or a slot range, the kind of value and its data; a bare opening quote is
		// a text.
		Pattern slotLine = Pattern.compile("(\\d+)(?:-(\\d+))?: *(text|bytes|ints|shorts|image solid|\")(.*)");
		int checked = 0;
		for (int id = 0; id < 26; id++) {
			Object[] values = null;
			for (Line line : source(id)) {
				Matcher m = slotLine.matcher(line.text);
				// Indented lines belong to an entity, and lines with "{" hold structured values;
				// neither is compared here.
				if (line.indent > 0 || !m.matches() || line.text.contains("{")) {
					continue;
				}
				// Loaded lazily, so resources without a matching line are never loaded.
				values = values != null ? values : load(id);
				String kind = m.group(3);
				// The quote is put back so that unquote strips both ends.
				String data = kind.equals("\"") ? "\"" + m.group(4) : m.group(4).trim();
				int first = Integer.parseInt(m.group(1));
				int last = m.group(2) == null ? first : Integer.parseInt(m.group(2));
				// A range checks the same data in every slot: "3-5: text ..." checks slots 3, 4
				// and 5.
				for (int slot = first; slot <= last; slot++, checked++) {
					String where = "resource " + id + " slot " + slot;
					Object v = values[slot];
					if (kind.equals("text") || kind.equals("\"")) {
						assertEquals(where, unquote(data), text(v));
					} else if (kind.equals("bytes")) {
						int[] b = numbers(data);
						byte[] expected = new byte[b.length];
						for (int i = 0; i < b.length; i++) {
							expected[i] = (byte) b[i];
						}
						assertArrayEquals(where, expected, ((ByteKey) v).data);
					} else if (kind.equals("ints")) {
						ByteKey key = (ByteKey) v;
						assertArrayEquals(where, numbers(data), key.ints);
						assertEquals(where, key.ints.length, key.count);
					} else if (kind.equals("shorts")) {
						int[] n = numbers(data);
						short[] expected = new short[n.length];
						for (int i = 0; i < n.length; i++) {
							expected[i] = (short) n[i];
						}
						assertArrayEquals(where, expected, (short[]) v);
					} else {
						// Gives ["16", "16", "D02020"]: width, height and hex colour.
						String[] size = data.split("[ x#]+"); // "16x16 #D02020"
						Image image = ((ImageSprite) v).image;
						assertEquals(where, size[0] + "x" + size[1], image.getWidth() + "x" + image.getHeight());
						int[] pixel = new int[1];
						image.getRGB(pixel, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
						// Six hex digits get an opaque alpha, so D02020 becomes 0xFFD02020; the
						// pixel is masked to compare unsigned.
						long argb = Long.parseLong(size[2], 16) | (size[2].length() == 6 ? 0xFF000000L : 0);
						assertEquals(where, argb, pixel[0] & 0xFFFFFFFFL);
					}
				}
			}
		}
		// Fails if the pattern stops matching the sources, which would otherwise pass with nothing
		// checked.
		assertTrue("slots checked: " + checked, checked > 150);

		// 01-marker: an entity 10 showing a frame set cut from a 16x8 image in 8x8 cells (tag 5 in readFlags).
		Entity marker = (Entity) load(1)[0];
		assertEquals(10, marker.typeCode);
		assertEquals("the size of frame 0", "8x8", marker.width + "x" + marker.height);
		assertFalse("no tiling or flipping", marker.locked || marker.visible || marker.flipX || marker.flipY);
		Pack frames = (Pack) marker.drawable;
		// Two frames of eight shorts each; the second differs only in its source x of 8.
		assertArrayEquals(new short[] { 0, 0, 8, 8, 0, 0, 8, 8, 8, 0, 8, 8, 0, 0, 8, 8 }, frames.table);
		assertEquals(16, ((ImageSprite) frames.image).image.getWidth());

		// 22-fonts, the built-in 5x7 font: metrics [glyph height, line height, top gap], char map c -> c-31 for
		// 32..126 (else 0), glyph map k -> k-1 (0: none), 95 frames of 5x7 from a 96x48 sheet, 16 a row, advance 6x8.
		Object[] fonts = load(22);
		ObjectSlot font = (ObjectSlot) fonts[0];
		assertArrayEquals(new byte[] { 8, 9, 1 }, font.fontLayout.metrics);
		short[] chars = new short[256];
		for (int c = 32; c <= 126; c++) {
			chars[c] = (short) (c - 31);
		}
		assertArrayEquals(chars, font.fontLayout.charMap);
		short[] glyphs = new short[96];
		glyphs[0] = 255;
		for (int k = 1; k < 96; k++) {
			glyphs[k] = (short) (k - 1);
		}
		assertArrayEquals(glyphs, font.fontLayout.glyphMap);
		Pack sheet = font.glyphs;
		assertEquals(95 * 8, sheet.table.length);
		// Frame 33 sits in column 33 % 16 = 1 and row 2 of the sheet, so its source is 6,16 on the
		// 6x8 grid.
		assertArrayEquals(new short[] { 6, 16, 5, 7, 0, 0, 6, 8 }, Arrays.copyOfRange(sheet.table, 33 * 8, 34 * 8));
		Image image = ((ImageSprite) sheet.image).image;
		assertEquals("96x48", image.getWidth() + "x" + image.getHeight());
		assertNull("slot 2 unused", fonts[2]);
		assertEquals(8, ((ObjectSlot) fonts[7]).fontLayout.metrics[0]);

		// 05-sounds: silent sounds, a 44-byte WAV header and 800 bytes of 8-bit silence.
		ObjectSlot sound = (ObjectSlot) load(5)[1];
		assertEquals("audio/x-wav", sound.clip.mimeType);
		byte[] wav = sound.clip.data;
		// 44 header bytes plus 800 sample bytes; 0x80 is the zero level of 8-bit unsigned PCM.
		assertEquals(844, wav.length);
		assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.ISO_8859_1));
		assertEquals("WAVE", new String(wav, 8, 4, StandardCharsets.ISO_8859_1));
		assertEquals((byte) 0x80, wav[843]);
	}

	/**
	 * Entities (tag 8): every screen layout's tree, entity by entity, against its source lines; and the box and
	 * colour of every rectangle (type 19) that has a slot line of its own.
	 */
	@Test
	public void layoutTreesMatchTheSources() throws Exception {
		for (int id : LAYOUTS) {
			Object[] values = load(id);
			for (Line line : source(id)) {
				// Only top-level slot-0 entity lines start a tree; their indented lines are the
				// children.
				if (line.indent == 0 && line.text.startsWith("0: entity ")) {
					compare("resource " + id, line, (Entity) values[0], values);
				}
			}
		}
		int rects = 0;
		for (int id = 0; id < 26; id++) {
			for (Line line : source(id)) {
				Matcher m = Pattern.compile("(\\d+): entity 19 (.*)").matcher(line.text);
				if (line.indent == 0 && m.matches()) {
					List<String> attrs = tokens(m.group(2));
					Entity e = (Entity) load(id)[Integer.parseInt(m.group(1))];
					String where = "resource " + id + ", " + line.text;
					int[] rgb = numbers(value(attrs, "rgb").replace(',', ' '));
					assertArrayEquals(where, new short[] { (short) rgb[0], (short) rgb[1], (short) rgb[2] }, e.attributes);
					assertEquals(where, number(attrs, "x", 0) + "," + number(attrs, "y", 0) + " " + number(attrs, "w", 0)
							+ "x" + number(attrs, "h", 0), e.x + "," + e.y + " " + e.width + "x" + e.height);
					rects++;
				}
			}
		}
		assertTrue("rectangles checked: " + rects, rects > 0);
	}

	private static void compare(String resource, Line line, Entity e, Object[] values) throws Exception {
		List<String> attrs = tokens(line.text.substring(line.text.indexOf("entity ") + 7));
		int type = Integer.parseInt(attrs.get(0));
		String where = resource + ", " + line.text;
		boolean sprite = type == 10 || type == 15; // their flags byte (tilex, tiley) sets locked and visible too
		assertEquals(where + " type", type, e.typeCode);
		assertEquals(where + " x", number(attrs, "x", 0), e.x);
		assertEquals(where + " y", number(attrs, "y", 0), e.y);
		if (type != 8 && !sprite) { // a text may size itself to its lines, a sprite entity takes the sprite's size
			assertEquals(where + " w", number(attrs, "w", 0), e.width);
			assertEquals(where + " h", number(attrs, "h", 0), e.height);
		}
		// The source's attribute names map onto fields with other names; these asserts pin that
		// mapping.
		assertEquals(where + " hidden", attrs.contains("hidden"), !e.shown);
		assertEquals(where + " enabled", attrs.contains("enabled"), e.dirty);
		if (!sprite) {
			assertEquals(where + " clip/fill", attrs.contains("clip") || attrs.contains("fill"), e.visible);
			assertEquals(where + " on/wrap", attrs.contains(type == 8 ? "wrap" : "on"), e.locked);
		}
		assertEquals(where + " vertical", attrs.contains("vertical"), e.paused);
		assertEquals(where + " centered", attrs.contains("centered"), e.centered);
		assertEquals(where + " cmd", number(attrs, "cmd", 0), e.command);
		if (value(attrs, "stage") != null) {
			assertEquals(where + " stage", number(attrs, "stage", 0), e.stage);
		}
		if (type == 9) {
			assertEquals(where + " mode", number(attrs, "mode", -1), e.mode);
			assertEquals(where + " phase", number(attrs, "phase", 1), e.phase);
		}
		if (type == 8) {
			String text = value(attrs, "text");
			assertEquals(where + " text", text == null ? "" : unquote(text), text(e.text));
			String align = value(attrs, "align");
			assertEquals(where + " align", Math.max(0, Arrays.asList("left", "center", "right").indexOf(align)),
					e.align);
		}
		if (type == 19) {
			int[] rgb = numbers(value(attrs, "rgb").replace(',', ' '));
			assertArrayEquals(where + " rgb", new short[] { (short) rgb[0], (short) rgb[1], (short) rgb[2] },
					e.attributes);
		}
		if (type == 9 || type == 16) { // display child 0 = the viewport holding the entries, child 1 the two arrows
			Entity view = e.target;
			assertSame(where + " viewport", view, e.viewport);
			int n = 0;
			for (Entity entry = view.target; entry != null; entry = entry.nextSibling, n++) {
				assertSame(where + " entry " + n, entry, e.children[n]);
			}
			assertEquals(where + " entries", n, e.childCount);
			// The arrows are checked only when the second child line has exactly two lines under
			// it.
			if (line.kids.size() > 1 && line.kids.get(1).kids.size() == 2) {
				assertSame(where + " arrow 1", view.nextSibling.target, e.backArrow);
				assertSame(where + " arrow 2", view.nextSibling.target.nextSibling, e.forwardArrow);
			}
		}
		if (value(attrs, "export") != null) {
			// export=N means the same entity is also the value of slot N.
			assertSame(where + " export", values[number(attrs, "export", 0)], e);
		}
		Entity child = e.target;
		for (Line kid : line.kids) {
			assertTrue(where + " has a child for " + kid.text.trim(), child != null);
			compare(resource, kid, child, values);
			child = child.nextSibling;
		}
		// The entity may not have more children than the source has lines.
		assertNull(where + " has no more children", child);
	}

	// ---- loading through the game, reading the sources

	// The slot values of a resource, loaded at once (as while GameController loads a screen: AssetLoader.loadAtOnce).
	private static Object[] load(int id) {
		synchronized (GameUtil.lock) {
			AssetLoader assets = GameUtil.context.root.engine.assets;
			// Restored in finally, so the game's own loading mode is unchanged after the test.
			boolean deferred = assets.loadAtOnce;
			assets.loadAtOnce = true;
			try {
				Cell cell = ActorController.loadResource(id * 32769);
				assertTrue("resource " + id + " loaded", ActorController.isComplete(cell.node));
				Object[] values = new Object[cell.node.values.length];
				for (int i = 0; i < values.length; i++) {
					values[i] = ActorController.getSlotValue(i, cell.node);
				}
				// Released after the values are read out; the array keeps its references to them.
				ActorController.releaseCell(cell);
				return values;
			} finally {
				assets.loadAtOnce = deferred;
			}
		}
	}

	static final class Line {
		final String text;
		final int indent;
		final List<Line> kids = new ArrayList<>();

		Line(String text) {
			this.text = text.trim();
			// Only leading spaces count as indent.
			this.indent = text.length() - text.replaceAll("^ +", "").length();
		}
	}

	// The lines of src/main/pack/NN-*.txt without comments and blank lines, each with the lines indented under it.
	private static List<Line> source(int id) throws Exception {
		List<Line> top = new ArrayList<>();
		// Two-digit prefix: 5 becomes "05-" and 22 becomes "22-"; all matching files go into one
		// list.
		String prefix = (id < 10 ? "0" : "") + id + "-";
		for (File f : new File("src/main/pack").listFiles()) {
			if (!f.getName().startsWith(prefix) || !f.getName().endsWith(".txt")) {
				continue;
			}
			String all = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
			List<Line> open = new ArrayList<>();
			// A backslash at the end of a line joins the next line before the text is split.
			for (String raw : all.replace("\\\n", " ").split("\n")) {
				String s = uncomment(raw).replaceAll("\\s+$", "");
				if (s.trim().isEmpty()) {
					continue;
				}
				Line line = new Line(s);
				// Lines at the same or a deeper indent are closed, so the last open line is the
				// parent.
				while (!open.isEmpty() && open.get(open.size() - 1).indent >= line.indent) {
					open.remove(open.size() - 1);
				}
				(open.isEmpty() ? top : open.get(open.size() - 1).kids).add(line);
				open.add(line);
			}
		}
		return top;
	}

	// PackGen's comment rule: '#' at the start or after a space, followed by a space, '#' or the end, outside quotes.
	private static String uncomment(String s) {
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A quote after a backslash does not toggle quoting.
			if (c == '"' && (i == 0 || s.charAt(i - 1) != '\\')) {
				quoted = !quoted;
			} else if (c == '#' && !quoted && (i + 1 == s.length() || s.charAt(i + 1) == ' ' || s.charAt(i + 1) == '#')
					&& (i == 0 || s.charAt(i - 1) == ' ')) {
				return s.substring(0, i);
			}
		}
		return s;
	}

	private static List<String> tokens(String s) {
		List<String> t = new ArrayList<>();
		// A quoted value stays one token even with spaces, prefix included, as in text="a b".
		Matcher m = Pattern.compile("[^\\s\"]*\"(?:[^\"\\\\]|\\\\.)*\"|\\S+").matcher(s);
		while (m.find()) {
			t.add(m.group());
		}
		return t;
	}

	private static String value(List<String> attrs, String key) {
		for (String a : attrs) {
			if (a.startsWith(key + "=")) {
				// When a key appears more than once, the first occurrence wins.
				return a.substring(key.length() + 1);
			}
		}
		return null;
	}

	private static int number(List<String> attrs, String key, int otherwise) {
		String v = value(attrs, key);
		return v == null ? otherwise : Integer.parseInt(v);
	}

	private static int[] numbers(String s) {
		return Arrays.stream(s.trim().split("\\s+")).mapToInt(Integer::parseInt).toArray();
	}

	// A quoted source text with its escapes \n \" \\ \xNN resolved.
	private static String unquote(String q) {
		// Drops the first and the last char, so the text must be quoted.
		String s = q.trim().substring(1, q.trim().length() - 1);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				c = s.charAt(++i);
				if (c == 'n') {
					c = '\n';
				} else if (c == 'x') {
					// \x takes exactly two hex digits; any other escaped char, such as \" or \\,
					// stands for itself.
					c = (char) Integer.parseInt(s.substring(i + 1, i + 3), 16);
					i += 2;
				}
			}
			b.append(c);
		}
		return b.toString();
	}

	private static String text(Object key) {
		byte[] data = ((ByteKey) key).data;
		return new String(data, 0, GameUtil.sizeOf(data), StandardCharsets.ISO_8859_1);
	}
}
