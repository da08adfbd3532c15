import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The MIDlet in MicroEmulator (headless, in this JVM; see Emu): each test boots a fresh MIDlet, drives keys or the
 * pointer on its canvas and checks the screen then on top of the navigation stack (MenuState.kind = its command,
 * but 4 for the splash).
 */
public class MidletTest {

	/**
	 * Every test ends its MIDlet, so the next boot starts fresh and a hung game fails here.
	 */
	@After
	public void end() throws Exception {
		Emu.shutdown();
	}

	/** (1) Start: the splash, then the sound prompt; answering it leads to the main menu. */
	@Test
	public void startShowsSplashThenSoundPromptThenMainMenu() throws Exception {
		Emu.boot();
		Emu.waitShown(4);
		Emu.waitShown(-2);
		Emu.press(Emu.SOFT_LEFT);
		Emu.waitShown(-8);
	}

	/** (2) Menus by keys: down moves the selection, fire opens the chosen entry's screen, back returns. */
	@Test
	public void menuByKeys() throws Exception {
		Entity list = menuList(Emu.bootToMainMenu());
		int first = selected(list);
		Emu.pressAction(Canvas.DOWN);
		// A wait rather than an assert, because the game handles the key on its own thread.
		Emu.waitFor("down moves the selection", () -> selected(list) == first + 1);
		choose(list, -12);
		Emu.waitShown(-12);
		// The right soft key goes back to the main menu.
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitShown(-8);
	}

	/** (3) Menus by pointer: a tap on an entry opens its screen. */
	@Test
	public void menuByPointer() throws Exception {
		Entity list = menuList(Emu.bootToMainMenu());
		Emu.tap(entry(list, -11));
		Emu.waitShown(-11);
	}

	/** (4) Help: the down key scrolls the page. */
	@Test
	public void helpPageScrolls() throws Exception {
		ComboScreen help = (ComboScreen) openFromMainMenu(-11);
		// A snapshot of every position and scroll offset in the page, so any scrolling changes the
		// string.
		String before = layout(help.content);
		Emu.pressAction(Canvas.DOWN);
		Emu.waitFor("the help page scrolls", () -> !layout(help.content).equals(before));
	}

	/** (5) About shows the MIDlet-Version. */
	@Test
	public void aboutShowsMidletVersion() throws Exception {
		ComboScreen about = (ComboScreen) openFromMainMenu(-13);
		byte[] text = about.content.text.data;
		// Only the first sizeOf bytes are text; ISO-8859-1 maps each byte to one char.
		String shown = new String(text, 0, GameUtil.sizeOf(text), "ISO-8859-1");
		assertTrue("About says: " + shown, shown.contains("Version " + Emu.VERSION));
	}

	/** (6) Exit ends the MIDlet: the game saves, stops and calls notifyDestroyed (the emulator drops it). */
	@Test
	public void exitEndsMidlet() throws Exception {
		Entity list = menuList(Emu.bootToMainMenu());
		risk m = Emu.midlet;
		choose(list, -92);
		// The MIDlet must both have stopped and no longer be the emulator's current MIDlet.
		Emu.waitFor("the MIDlet ends", () -> m.stopped && MIDletBridge.getCurrentMIDlet() != m);
	}

	/**
	 * (7) Pause and resume, both ways a phone does it: the application manager pauses and restarts the MIDlet
	 * (pauseApp/startApp), and another screen covers the canvas and goes (hideNotify/showNotify). While paused
	 * the frame clock stands still; after resuming it runs again.
	 */
	@Test
	public void pauseStopsFramesResumeRestartsThem() throws Exception {
		risk m = Emu.boot();
		Emu.waitShown(-2);
		MIDletAccess app = MIDletBridge.getMIDletAccess(m);
		pauseAndResume(m, () -> app.pauseApp(), () -> app.startApp());
		Display display = Display.getDisplay(m);
		Canvas canvas = GameUtil.canvas;
		// Showing a Form covers the canvas, which triggers hideNotify; setting the canvas back
		// triggers showNotify.
		pauseAndResume(m, () -> display.setCurrent(new Form("Incoming call")), () -> display.setCurrent(canvas));
	}

	interface Action {
		void run() throws Exception;
	}

	private static void pauseAndResume(risk m, Action pause, Action resume) throws Exception {
		// First proves that the clock runs, so the standstill checked below means something.
		waitFrames();
		pause.run();
		Emu.waitFor("the game is suspended", () -> m.suspended);
		// Read only after suspended is seen, so a frame already under way cannot move it later.
		int paused = GameUtil.canvas.frameTick;
		// Any frame ticked in these 300 ms breaks the equality below.
		Thread.sleep(300);
		assertEquals("frame time while paused", paused, GameUtil.canvas.frameTick);
		resume.run();
		waitFrames();
	}

	private static void waitFrames() throws Exception {
		int now = GameUtil.canvas.frameTick;
		Emu.waitFor("frames advance", () -> GameUtil.canvas.frameTick > now);
	}

	// The list of a menu (ActionScene.list, slot 3: a type-9 list, mode = the selected entry), once its entries
	// have stepped in.
	static Entity menuList(MenuState screen) throws Exception {
		ActionScene menu = (ActionScene) screen;
		Emu.waitFor("the menu entries stepped in", () -> {
			synchronized (GameUtil.lock) {
				// While the entries step in, their positions are still moving, so tapping or
				// choosing has to wait for every entry.
				return menu.list != null && menu.list.childCount > 0
						&& (!menu.stepIn || menu.stepCount >= menu.list.childCount);
			}
		});
		return menu.list;
	}

	private static int selected(Entity list) {
		synchronized (GameUtil.lock) {
			return list.mode;
		}
	}

	private static Entity entry(Entity list, int command) {
		synchronized (GameUtil.lock) {
			for (int i = 0; i < list.childCount; i++) {
				if (list.children[i].command == command) {
					return list.children[i];
				}
			}
		}
		throw new AssertionError("the menu has no entry for command " + command);
	}

	// Moves the selection down to the entry of the command, then presses fire.
	static void choose(Entity list, int command) throws Exception {
		Entity target = entry(list, command);
		// Bounded by the entry count, so a selection that never reaches the target fails instead
		// of looping forever.
		for (int n = 0; n < list.childCount; n++) {
			int now = selected(list);
			// mode can be negative, which must not index children.
			if (now >= 0 && list.children[now] == target) {
				Emu.pressAction(Canvas.FIRE);
				return;
			}
			Emu.pressAction(Canvas.DOWN);
			// Each press waits for its effect, so key presses never queue up ahead of the game.
			Emu.waitFor("the selection moves down", () -> selected(list) != now);
		}
		throw new AssertionError("the down key never reached the entry of command " + command);
	}

	private static MenuState openFromMainMenu(int command) throws Exception {
		choose(menuList(Emu.bootToMainMenu()), command);
		return Emu.waitShown(command);
	}

	// Positions and scroll offsets of the entity and everything in it.
	private static String layout(Entity e) {
		synchronized (GameUtil.lock) {
			StringBuilder b = new StringBuilder();
			layout(e, b);
			return b.toString();
		}
	}

	private static void layout(Entity e, StringBuilder b) {
		b.append(e.x).append(',').append(e.y).append(',').append(e.scrollX).append(',').append(e.scrollY);
		b.append(' ');
		// Walks the display tree through target and nextSibling, not the children array.
		for (Entity c = e.target; c != null; c = c.nextSibling) {
			layout(c, b);
		}
	}
}
