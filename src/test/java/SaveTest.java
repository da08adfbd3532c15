import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.Config;

/**
 * What the game keeps: the game in play (part 2 of the record store a1, ActorController.saveState / loadState), the
 * options (part 1), "Reset data", and the digit codes. The tests that restart the MIDlet keep the record stores in
 * MicroEmulator's files (Emu.rms), which they delete before and after.
 */
public class SaveTest {

	@After
	public void end() throws Exception {
		Emu.shutdown();
		// Only file-backed runs leave stores on disk. Going back to memory stores keeps the next
		// test from reading them.
		if (Emu.rms.equals("file")) {
			deleteStores();
			Emu.rms = "memory";
		}
	}

	static void deleteStores() {
		File[] suites = Config.getConfigPath().listFiles();
		// listFiles gives null while the config folder does not exist yet; then there is nothing
		// to delete.
		for (int i = 0; suites != null && i < suites.length; i++) {
			new File(suites[i], "a1.rs").delete();
			new File(suites[i], "a2.rs").delete();
		}
	}

	static MenuState bootWithFiles() throws Exception {
		// Stores are deleted only when switching to files. A later boot in the same test, after a
		// shutdown, finds what the earlier run wrote, which the restart tests rely on.
		if (!Emu.rms.equals("file")) {
			Emu.rms = "file";
			deleteStores();
		}
		return Emu.bootToMainMenu();
	}

	/** What a player sees of the game: phase, player on turn, owners, armies, hands, players and colours, cursor. */
	static String board() throws Exception {
		return PlayTest.locked(() -> {
			GameState g = PlayTest.game();
			StringBuilder b = new StringBuilder("phase " + g.phase + " mode " + g.currentPlayer + " cursor " + g.cursor);
			// Only the first card slot of each hand is part of the picture.
			for (int i = 0; i < 42; i++) {
				b.append(' ').append(g.owners[i]).append('/').append(g.armies[i]);
			}
			for (int p = 0; p < 6; p++) {
				b.append(" | ").append(g.colors[p]).append(' ').append(g.armiesToPlace[p]).append(' ').append(g.cardCounts[p]);
				b.append(' ').append(g.hands[p][0]).append(' ').append(g.players[p] != null && g.players[p].alive);
			}
			return b.toString();
		});
	}

	/** A quick game with one claim of the human and one of each computer player. */
	static String startAndClaim() throws Exception {
		PlayTest.quickGame();
		PlayTest.fireAt(PlayTest.ALASKA);
		// Territory count 1 for player 2 means the computer players have made their claims, so the
		// board no longer changes before it is read.
		Emu.waitFor("all three claimed", () -> PlayTest.locked(() -> PlayTest.game().territoryCounts[2] == 1));
		return board();
	}

	static boolean mainMenuHas(int command) throws Exception {
		Entity list = MidletTest.menuList(Emu.waitShown(-8));
		return PlayTest.locked(() -> {
			for (int i = 0; i < list.childCount; i++) {
				if (list.children[i].command == command) {
					return true;
				}
			}
			return false;
		});
	}

	/** Quit to the main menu: Continue is there and opens the board as it was. */
	@Test
	public void aGameLeftIsContinued() throws Exception {
		String before = startAndClaim();
		Emu.press(Emu.SOFT_RIGHT);
		PlayTest.choose((Emu.waitShown(-10)), -14);
		PlayTest.choose((Emu.waitShown(-14)), -96);
		assertTrue("Continue", mainMenuHas(6));
		PlayTest.locked(() -> {
			// Wipes the game in memory so the board after Continue can only come from what was
			// kept.
			GameState g = PlayTest.game(); // only the kept game is left
			ActorController.resetState(g);
			for (int p = 0; p < 6; p++) {
				g.players[p] = null;
				g.colors[p] = p;
			}
			return null;
		});
		PlayTest.choose((Emu.waitShown(-8)), 6);
		Emu.waitShown(31);
		assertEquals(before, board());
	}

	/** The game is kept when the MIDlet ends and continued after a new start. */
	@Test
	public void aGameIsContinuedAfterARestart() throws Exception {
		// The stores were just deleted, so the first boot has no game to continue.
		assertFalse(mainMenuHasAfterBoot(6));
		PlayTest.choose((Emu.top()), 3);
		PlayTest.choose((Emu.waitShown(3)), -29);
		PlayTest.choose((Emu.waitShown(-29)), -30);
		Emu.waitShown(31);
		PlayTest.waitPhase(4);
		PlayTest.fireAt(PlayTest.ALASKA);
		Emu.waitFor("all three claimed", () -> PlayTest.locked(() -> PlayTest.game().territoryCounts[2] == 1));
		String before = board();
		Emu.shutdown(); // destroyApp
		assertTrue("Continue", mainMenuHasAfterBoot(6));
		PlayTest.choose((Emu.top()), 6);
		Emu.waitShown(31);
		assertEquals(before, board());
	}

	static boolean mainMenuHasAfterBoot(int command) throws Exception {
		bootWithFiles();
		return mainMenuHas(command);
	}

	/** Options: left/right on a row switch sound and vibration at once, and the choice is kept over a restart. */
	@Test
	public void optionsAreSwitchedAndKept() throws Exception {
		PlayTest.choose((bootWithFiles()), -12);
		ActionScene options = (ActionScene) Emu.waitShown(-12);
		MidletTest.menuList(options);
		assertArrayEquals("in force", new int[] { 1, 1 }, rows(options));
		PlayTest.press(Emu.keyOf(Canvas.RIGHT)); // the sound row
		assertFalse(ActorController.isSoundOn());
		Entity sound = PlayTest.locked(() -> (Entity) ActorController.getSlotValue(4, options.root));
		Emu.tap(sound.backArrow); // its "<": on again
		Emu.waitFor("sound on again", () -> PlayTest.locked(() -> ActorController.isSoundOn() && sound.mode == 1));
		PlayTest.press(Emu.keyOf(Canvas.RIGHT));
		assertFalse(ActorController.isSoundOn());
		PlayTest.press(Emu.keyOf(Canvas.DOWN));
		PlayTest.press(Emu.keyOf(Canvas.LEFT)); // the vibration row
		assertFalse(GameUtil.options().vibration);
		assertArrayEquals(new int[] { 0, 0 }, rows(options));
		PlayTest.press(Emu.keyOf(Canvas.RIGHT));
		assertTrue(GameUtil.options().vibration);
		PlayTest.press(Emu.keyOf(Canvas.LEFT));
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitShown(-8);
		// Ending the MIDlet before the next boot makes the options come from the files, not from
		// memory.
		Emu.shutdown();
		PlayTest.choose((bootWithFiles()), -12);
		assertArrayEquals("kept", new int[] { 1, 0 }, rows((ActionScene) Emu.waitShown(-12)));
		assertFalse(GameUtil.options().vibration);
	}

	// The values the sound and vibration rows show (their selectors, slots 4 and 5).
	static int[] rows(ActionScene options) throws Exception {
		return PlayTest.locked(() -> new int[] { ((Entity) ActorController.getSlotValue(4, options.root)).mode,
				((Entity) ActorController.getSlotValue(5, options.root)).mode });
	}

	/** Reset data asks, then wipes the kept game and the options, also over a restart. */
	@Test
	public void resetDataWipesWhatIsKept() throws Exception {
		PlayTest.choose((bootWithFiles()), 3);
		PlayTest.choose((Emu.waitShown(3)), -29);
		PlayTest.choose((Emu.waitShown(-29)), -30);
		Emu.waitShown(31);
		PlayTest.route(-96);
		assertTrue(mainMenuHas(6));
		PlayTest.route(-88); // vibration off
		PlayTest.choose((Emu.waitShown(-8)), -12);
		PlayTest.choose((Emu.waitShown(-12)), -17);
		PlayTest.choose((Emu.waitShown(-17)), -93);
		Emu.waitShown(-12);
		assertFalse("no: nothing changed", GameUtil.options().vibration);
		PlayTest.choose((Emu.top()), -17);
		PlayTest.choose((Emu.waitShown(-17)), -98);
		Emu.waitShown(-12);
		assertTrue("defaults", GameUtil.options().vibration);
		Emu.press(Emu.SOFT_RIGHT);
		assertFalse(mainMenuHas(6));
		Emu.shutdown();
		assertFalse(mainMenuHasAfterBoot(6));
		assertTrue(GameUtil.options().vibration);
	}

	/** Reset data from the game menu: the game on the board goes on, Resume shows it as it was. */
	@Test
	public void resetDataInAGameThenResume() throws Exception {
		String before = startAndClaim();
		Emu.press(Emu.SOFT_RIGHT);
		PlayTest.choose((Emu.waitShown(-10)), -12);
		PlayTest.choose((Emu.waitShown(-12)), -17);
		PlayTest.choose((Emu.waitShown(-17)), -98);
		Emu.waitShown(-12);
		Emu.press(Emu.SOFT_RIGHT);
		// Reset data wipes only what is kept, so the game on the board must come back unchanged.
		PlayTest.choose((Emu.waitShown(-10)), -93);
		Emu.waitShown(31);
		assertEquals(before, board());
	}

	/** A damaged store (its checksum, SaveChecksumTest) is not read: no game to continue. */
	@Test
	public void aDamagedStoreIsNotRead() throws Exception {
		bootWithFiles();
		PlayTest.route(7);
		Emu.waitShown(31);
		Emu.shutdown();
		File[] suites = Config.getConfigPath().listFiles();
		for (int i = 0; i < suites.length; i++) {
			File store = new File(suites[i], "a1.rs");
			if (store.exists()) {
				try (RandomAccessFile f = new RandomAccessFile(store, "rw")) {
					// Flips one byte 100 bytes before the end of the file. XOR with 0x55 always
					// changes the byte, so the stored checksum no longer matches. This assumes the
					// store is longer than 100 bytes.
					f.seek(f.length() - 100);
					int b = f.read();
					f.seek(f.length() - 100);
					f.write(b ^ 0x55);
				}
			}
		}
		assertFalse(mainMenuHasAfterBoot(6));
	}

	/** The writer is the reverse of loadState: a game written, read back and written again gives the same bytes. */
	@Test
	public void theSaveWriterAndLoadStateAgree() throws Exception {
		Emu.bootToMainMenu();
		// A fixed seed makes the random game the same on every run.
		Random random = new Random(5);
		GameState g = PlayTest.locked(() -> new GameState());
		// Only public fields are filled. Fields of other types keep what the constructor gave
		// them, so players and hands are filled by hand below.
		for (java.lang.reflect.Field f : GameState.class.getFields()) {
			Class<?> t = f.getType();
			if (t == int.class) {
				f.setInt(g, random.nextInt(1000));
			} else if (t == byte.class) {
				f.setByte(g, (byte) random.nextInt(100));
			} else if (t == short.class) {
				f.setShort(g, (short) random.nextInt(1000));
			} else if (t == boolean.class) {
				f.setBoolean(g, random.nextBoolean());
			} else if (t == int[].class) {
				int[] a = (int[]) f.get(g);
				for (int i = 0; a != null && i < a.length; i++) {
					a[i] = random.nextInt(1000);
				}
			} else if (t == boolean[].class) {
				boolean[] a = (boolean[]) f.get(g);
				for (int i = 0; a != null && i < a.length; i++) {
					a[i] = random.nextBoolean();
				}
			}
		}
		for (int p = 0; p < 6; p++) {
			g.players[p] = new RenderFlags();
			g.players[p].computer = p % 2 == 0;
			g.players[p].aiProfile = p + 3;
			g.players[p].alive = p != 1;
			for (int j = 0; j < 9; j++) {
				g.hands[p][j] = random.nextInt(5);
			}
		}
		g.turnHintDue[1] = 2;
		// Kept small because the field is compared directly at the end; a random value up to 999
		// would not survive a byte.
		g.gameMode = 2; // read back as a byte
		g.lastBattleResult = 1;
		g.lookup.attacked[7][3] = true;
		// Part 2 must be exactly 1832 bytes: the writer has to fill it to the end, with nothing
		// left over.
		Buffer first = new Buffer(1832);
		ActorController.saveState(first, g);
		assertEquals("the whole part", 1832, first.pos);
		first.pos = 0;
		GameState read = new GameState();
		ActorController.loadState(first, read);
		Buffer again = new Buffer(1832);
		ActorController.saveState(again, read);
		// Comparing the bytes of two writes covers every field the writer keeps, including ones
		// loadState reads into a narrower type, where a value out of range would come back
		// changed.
		assertArrayEquals(first.bytes, again.bytes);
		assertEquals(g.armiesToPlace[4], read.armiesToPlace[4]);
		assertEquals(g.gameMode, read.gameMode);
		assertEquals(g.moveDelay, read.moveDelay);
		assertTrue(read.players[2].computer && !read.players[1].alive);
	}

	/** Digit codes (hold the star key, then the digits): 8790 and a command routes it, 8791 runs StartupTask, 8799
	 * starts the key tester; a wrong code does nothing. */
	@Test
	public void digitCodes() throws Exception {
		Emu.bootToMainMenu();
		code(1, 2, 3, 4);
		// Gives a wrong code time to act before checking that the main menu is still on top.
		Thread.sleep(300);
		assertEquals("a wrong code", -8, Emu.top().kind);
		code(8, 7, 9, 1);
		Emu.waitFor("StartupTask", () -> PlayTest.locked(
				() -> ActorController.getPart(0, GameUtil.context.root.engine.shortcut.second).full));
		PlayTest.choose((Emu.waitShown(-8)), -12); // random keys do no harm here
		Emu.waitShown(-12);
		code(8, 7, 9, 9);
		Emu.waitFor("the key tester runs", () -> GameUtil.context.root.engine.pulseTimer.started);
		PlayTest.locked(() -> {
			// Stops the key tester so the following key presses reach the screens again.
			GameUtil.context.root.engine.widgets[9].deactivate(); // (typing 8799 again stops it)
			return null;
		});
		code(8, 7, 9, 0, 0, 0, 3);
		Emu.waitShown(3);
		// The same code again while its own screen is shown must leave that screen; Back then
		// returns to the options.
		code(8, 7, 9, 0, 0, 0, 3); // again, on the screen it opens: stays as it is
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitShown(-12);
		code(8, 7, 9, 0, 0, 0, 3);
		Emu.waitShown(3);
	}

	static void code(int... digits) throws Exception {
		int star = Canvas.KEY_STAR;
		GameUtil.canvas.keyPressed(star);
		// The star key is held for 1.3 s so it counts as held, not tapped, before the digits
		// follow.
		Thread.sleep(1300);
		GameUtil.canvas.keyReleased(star);
		for (int d : digits) {
			PlayTest.press(Canvas.KEY_NUM0 + d);
		}
	}
}
