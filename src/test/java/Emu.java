import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Test harness: runs the MIDlet {@code risk} in MicroEmulator inside the test JVM, headless (no display needed),
 * and drives it as the phone does: key and pointer events go through MicroEmulator's DisplayAccess to the canvas
 * on the display. MIDlet and tests share one class loader (--usesystemclassloader), so the tests read the game's
 * own state, e.g. the screen on top of the navigation stack (root.engine.menus).
 */
final class Emu {

	/** Bound of every wait for the game to react. */
	static final long TIMEOUT = 10000;

	/** The MIDlet-Version the emulator gives the MIDlet (the pom's version, set by surefire in pom.xml). */
	static final String VERSION = System.getProperty("midlet.version", "1.0.0");

	/**
	 * Raw key codes of the emulated device's soft keys; they are not game actions, so tests press
	 * them directly.
	 */
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;

	static risk midlet;

	/** The record stores of the next boots: "memory" (new and empty each boot) or "file" (kept, MicroEmulator's home). */
	static String rms = "memory";

	/** The last exception that ended a thread of the game (shown when a wait times out). */
	static volatile String crash;

	interface Check {
		boolean ok() throws Exception;
	}

	private Emu() {
	}

	/** Starts a fresh MIDlet in a new emulator and waits until its canvas is on the display. */
	static risk boot() throws Exception {
		// Ends any previous MIDlet first, so GameUtil's static fields hold the new MIDlet alone.
		shutdown();
		System.setProperty("java.awt.headless", "true");
		Logger.setLocationEnabled(false);
		// Records the crash for waitFor's timeout message; crash is cleared only after the handler
		// is set.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			crash = t.getName() + ": " + e;
			e.printStackTrace();
		});
		crash = null;
		// The JAD gives the MIDlet its MIDlet-Version, which the About screen shows.
		File jad = File.createTempFile("risk", ".jad");
		jad.deleteOnExit();
		try (FileWriter w = new FileWriter(jad)) {
			w.write("MIDlet-1: Risk,,risk\nMIDlet-Name: Risk\nMIDlet-Vendor: Risk\nMIDlet-Version: " + VERSION
					+ "\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
		}
		// Kept so the wait can tell the new MIDlet from the previous one, whose static fields may
		// still be set.
		risk old = GameUtil.midlet;
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "400", "--rms", rms, "risk",
				"--propertiesjad", jad.getPath() });
		try {
			waitFor("the MIDlet shows its canvas", () -> GameUtil.midlet != old && GameUtil.canvas != null
					&& display(GameUtil.midlet).getCurrent() == GameUtil.canvas);
		} finally {
			// Set in finally so that shutdown in @After can still end a MIDlet that booted too
			// slowly; it stays null if no new MIDlet appeared.
			midlet = GameUtil.midlet != old ? GameUtil.midlet : null;
		}
		return midlet;
	}

	/**
	 * Ends the MIDlet as the application manager does (destroyApp, unless the game ended itself; then
	 * notifyDestroyed) and waits until its main thread has ended, so that GameUtil's static fields belong to the
	 * next MIDlet alone.
	 */
	static void shutdown() throws Exception {
		risk m = midlet;
		midlet = null;
		if (m == null) {
			return;
		}
		// destroyApp runs only if the game has not stopped itself; its exceptions are swallowed.
		if (!m.stopped) {
			try {
				m.destroyApp(true);
			} catch (Throwable e) {
				// a failing save must not hide the test's own result
			}
		}
		// notifyDestroyed runs only while the emulator still holds this MIDlet as current.
		if (MIDletBridge.getCurrentMIDlet() == m) {
			m.notifyDestroyed();
		}
		Thread worker = m.worker;
		if (worker != null) {
			worker.join(30000); // a loaded machine may take a few seconds to let the game loop see `stopped`
			if (worker.isAlive()) {
				worker.interrupt(); // as the application manager ends a destroyed MIDlet's threads: wakes a wait
				worker.join(10000);
			}
		}
		// If the MIDlet will not end, the failure message shows where the worker thread hangs.
		try {
			waitFor("the MIDlet ends", () -> m.stopped && (worker == null || !worker.isAlive()));
		} catch (AssertionError e) {
			StringBuilder where = new StringBuilder(e.getMessage()).append("; stopped ").append(m.stopped);
			for (StackTraceElement f : worker == null ? new StackTraceElement[0] : worker.getStackTrace()) {
				where.append("\n\tworker at ").append(f);
			}
			throw new AssertionError(where.toString());
		}
	}

	static DisplayAccess display(risk m) {
		return MIDletBridge.getMIDletAccess(m).getDisplayAccess();
	}

	/** The screen on top of the navigation stack (null before the first one). */
	static MenuState top() {
		// The lock keeps the game thread from changing the stack while it is read.
		synchronized (GameUtil.lock) {
			return GameUtil.firstEntry(GameUtil.context.root.engine.menus);
		}
	}

	/** Whether the screen of this kind is on top and shown: loaded, attached, no screen change going on. */
	static boolean shown(int kind) {
		synchronized (GameUtil.lock) {
			MenuState t = GameUtil.firstEntry(GameUtil.context.root.engine.menus);
			// The top screen and the loader are read under one lock, so they agree with each
			// other.
			return t != null && t.kind == kind && t.phase == 3 && !GameUtil.isBusy(GameUtil.context.root.engine.screenLoader);
		}
	}

	/** Waits until the screen of this kind is shown on top and returns it. */
	static MenuState waitShown(int kind) throws Exception {
		waitFor("screen " + kind + " shown on top", () -> shown(kind));
		return top();
	}

	/** Polls the check every 10 ms; fails after TIMEOUT, telling what is on top and how the game crashed. */
	static void waitFor(String what, Check check) throws Exception {
		// Exceptions from the check are kept and the check is retried; only the deadline fails the
		// wait.
		long end = System.currentTimeMillis() + TIMEOUT;
		Exception last = null;
		while (System.currentTimeMillis() < end) {
			try {
				if (check.ok()) {
					return;
				}
			} catch (Exception e) {
				last = e;
			}
			Thread.sleep(10);
		}
		MenuState t = null;
		// top() may throw before the game context exists; that must not hide the timeout message.
		try {
			t = top();
		} catch (RuntimeException e) {
		}
		fail("timed out waiting for: " + what + " (top: "
				+ (t == null ? "none" : t.getClass().getName() + " kind " + t.kind + " phase " + t.phase)
				+ (last != null ? "; check threw " + last : "") + (crash != null ? "; game thread died: " + crash : "")
				+ ")");
	}

	/** The key code of a game action (Canvas.UP, DOWN, FIRE...) on the emulated device. */
	static int keyOf(int gameAction) {
		return GameUtil.canvas.getKeyCode(gameAction);
	}

	/** Presses and releases a key. */
	static void press(int keyCode) {
		// Press and release go out back to back, so the game sees one whole key stroke.
		DisplayAccess d = display(midlet);
		d.keyPressed(keyCode);
		d.keyReleased(keyCode);
	}

	static void pressAction(int gameAction) {
		press(keyOf(gameAction));
	}

	/** Taps the middle of the entity: its box (x, y, width, height) moved by its ancestors. */
	static void tap(Entity e) {
		int x, y;
		synchronized (GameUtil.lock) {
			x = e.x + e.width / 2;
			y = e.y + e.height / 2;
			// Each ancestor adds its offset minus its scroll: width 40 at x 10, inside an anchor
			// at x 20 scrolled by 5, gives 10+20+20-5 = 45.
			for (Entity a = e.anchor; a != null; a = a.anchor) {
				x += a.x - a.scrollX;
				y += a.y - a.scrollY;
			}
		}
		DisplayAccess d = display(midlet);
		d.pointerPressed(x, y);
		d.pointerReleased(x, y);
	}

	/** Boots and answers the sound prompt with the left soft key (OK, on the preselected Yes); returns the main menu. */
	static MenuState bootToMainMenu() throws Exception {
		boot();
		// -2 is the sound prompt and -8 the main menu.
		waitShown(-2);
		press(SOFT_LEFT);
		return waitShown(-8);
	}
}
