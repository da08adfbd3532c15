import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/**
 * Playing: games started from the menus and played on the board of the MIDlet (MicroEmulator in this JVM, see Emu),
 * then the rules of the board's phase machine (ActorController.setState) on boards the tests arrange. Territories:
 * 1 Alaska, 0 Northwest Territory, 4 Greenland, 6 Western United States, 31 Kamchatka, 32 Japan (03-map.txt).
 */
public class PlayTest {

	static final int ALASKA = 1, NORTHWEST = 0, GREENLAND = 4, WESTERN_US = 6, KAMCHATKA = 31, JAPAN = 32;

	/**
	 * Each test boots its own game, so shutting down after each one means the next test starts
	 * from a new boot.
	 */
	@After
	public void end() throws Exception {
		Emu.shutdown();
	}

	interface Job<T> {
		T run() throws Exception;
	}

	/**
	 * Every read or change of the game's state in these tests runs as one step while holding
	 * GameUtil.lock.
	 */
	static <T> T locked(Job<T> job) throws Exception {
		synchronized (GameUtil.lock) {
			return job.run();
		}
	}

	static GameState game() {
		return GameUtil.context.root.engine.state;
	}

	static BoardState board() {
		return game().playScreen.level;
	}

	static int phase() throws Exception {
		return locked(() -> (int) game().phase);
	}

	static void waitPhase(int phase) throws Exception {
		Emu.waitFor("phase " + phase, () -> phase() == phase);
	}

	/** A quick game from the main menu of a new boot (no hints), on the board in its claim phase. */
	static void quickGame() throws Exception {
		quickGame(Emu.bootToMainMenu());
	}

	/** A quick game from the main menu shown (no hints), on the board in its claim phase. */
	static void quickGame(MenuState mainMenu) throws Exception {
		choose(mainMenu, 3);
		choose((Emu.waitShown(3)), -29);
		choose((Emu.waitShown(-29)), -30);
		Emu.waitShown(31);
		// Phase 4 is the claim phase. In it, play() looks for free territories, those with an
		// owner of -1.
		waitPhase(4);
	}

	/** Moves the map cursor onto the territory as a tap on it does (PlayScreen.onEvent). */
	static void cursorTo(int tile) throws Exception {
		locked(() -> {
			BoardState b = board();
			// Setting dirty and moved is what a tap does before the cursor is placed.
			b.dirty = true;
			b.moved = true;
			ActorController.selectTarget(tile, b);
			return null;
		});
		// Wait until the board clears moved, so that a following key acts on the territory that is
		// now under the cursor.
		Emu.waitFor("the cursor comes to " + tile, () -> locked(() -> !board().moved));
	}

	/** Moves the map cursor onto the territory, then presses fire. */
	static void fireAt(int tile) throws Exception {
		cursorTo(tile);
		press(Emu.keyOf(Canvas.FIRE));
	}

	/** Moves the selection of the menu shown to the entry of the command and chooses it (keys handled one by one). */
	static void choose(MenuState screen, int command) throws Exception {
		Entity list = MidletTest.menuList(screen);
		int key = Canvas.DOWN;
		// 2 * childCount + 1 keys are enough to walk down to the end of the list and then back up
		// the whole of it.
		for (int n = 0; n <= 2 * list.childCount; n++) {
			int now = locked(() -> list.mode);
			// A negative mode means no entry is selected yet, so a key is pressed first.
			if (now >= 0 && list.children[now].command == command) {
				press(Emu.keyOf(Canvas.FIRE));
				return;
			}
			press(Emu.keyOf(key));
			// If DOWN left the selection where it was, the end of the list has been reached, and
			// every key after this is UP.
			key = locked(() -> list.mode) == now ? Canvas.UP : key; // the end of the list: back up
		}
		throw new AssertionError("no entry for command " + command);
	}

	/** Presses and releases a key on the game's canvas and waits until the game has handled it (risk.run). */
	static void press(int keyCode) throws Exception {
		GameUtil.canvas.keyPressed(keyCode);
		GameUtil.canvas.keyReleased(keyCode);
		// The press counts as handled once the MIDlet's eventCount is back to zero.
		Emu.waitFor("the key is handled", () -> locked(() -> Emu.midlet.eventCount == 0));
	}

	/** The human (player 0) claims free territories and places his armies until the phase is reached on his turn. */
	static void play(int until) throws Exception {
		long end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < end) {
			int[] now = locked(() -> {
				GameState g = game();
				int tile = -1;
				// The loop stops at the first match. In the claim phase a match is a free
				// territory; otherwise it is an own territory with fewer than 3 armies, so
				// placements spread out.
				for (int i = 0; i < 42 && tile < 0; i++) {
					tile = (g.phase == 4 ? g.owners[i] == -1 : g.owners[i] == 0 && g.armies[i] < 3) ? i : -1;
				}
				return new int[] { g.phase, g.currentPlayer, tile, g.armiesToPlace[0] };
			});
			if (now[0] == until && now[1] == 0) {
				return;
			}
			// Fire only on the human's turn, in phases 4, 6 or 12, and only when a territory was
			// found.
			if (now[1] == 0 && (now[0] == 4 || now[0] == 6 || now[0] == 12) && now[2] >= 0) {
				fireAt(now[2]);
				// Wait until the count differs from the one read before the fire, so the next pass
				// sees the board after the placement.
				Emu.waitFor("the army is placed", () -> locked(() -> game().armiesToPlace[0] != now[3]));
			}
			Thread.sleep(20);
		}
		throw new AssertionError("phase " + until + " not reached: " + phase());
	}

	/** Gives the territories to the player, each with the armies (the counts as takeTerritory keeps them). */
	static void own(int player, int armies, int... tiles) {
		GameState g = game();
		for (int t : tiles) {
			// This keeps territoryCounts in step with owners. A free territory (-1) has no count
			// to lower.
			if (g.owners[t] >= 0) {
				g.territoryCounts[g.owners[t]]--;
			}
			g.owners[t] = player;
			g.territoryCounts[player]++;
			g.armies[t] = armies;
			// Redraw the territory's colours and its army figure to match the new owner.
			ActorController.applyOwnerColors(board().tiles[t]);
			ActorController.showArmies(board().tiles[t]);
		}
	}

	static int[] all() {
		int[] tiles = new int[42];
		for (int i = 0; i < 42; i++) {
			tiles[i] = i;
		}
		return tiles;
	}

	/** A board with every army placed: player 1 holds it all with one army each, player 0 is on turn (phase). */
	static void arrange(int phase, Job<Void> more) throws Exception {
		locked(() -> {
			GameState g = game();
			// With nothing left to place for any of the six player slots, the phase set below is
			// not preceded by placing.
			for (int p = 0; p < 6; p++) {
				g.armiesToPlace[p] = 0;
			}
			// Player 1 gets everything first; `more` then hands out the territories the test
			// needs.
			own(1, 1, all());
			more.run();
			// The current player is set before setState, so the phase starts on player 0's turn.
			g.currentPlayer = 0;
			ActorController.setState((byte) phase, g);
			return null;
		});
	}

	/** Attacks the territory and rolls the dice (the left soft key in the battle) until the phase comes. */
	static void attack(int from, int to, int until) throws Exception {
		fireAt(from);
		fireAt(to);
		waitPhase(23);
		roll(until);
	}

	/** Rolls the dice (the left soft key in the battle) until the phase comes. */
	static void roll(int until) throws Exception {
		while (phase() != until) {
			// The roll key is pressed only in the battle phase (23); any other phase is waited
			// out.
			if (phase() == 23) {
				press(Emu.SOFT_LEFT);
			}
			Thread.sleep(100);
		}
	}

	static String text(ByteKey key) {
		// Only the bytes up to GameUtil.sizeOf count as the text. They are decoded with the
		// platform's default charset.
		return new String(key.data, 0, GameUtil.sizeOf(key.data));
	}

	static String panel() throws Exception {
		// Slot 239 of the HUD widgets is read as the entity that holds the panel's text.
		return locked(() -> text(((Entity) ActorController.getSlotValue(239, GameUtil.hudWidgets(game()))).text));
	}

	// ---- jobs ----

	/** Quick game: three players, the human first, then the computer players claim in turn. */
	@Test
	public void quickGameStartsWithTheHumanAndTwoComputerPlayers() throws Exception {
		quickGame();
		int claimed = locked(() -> {
			GameState g = game();
			assertEquals(3, g.playerCount);
			assertFalse(g.players[0].computer);
			assertTrue(g.players[1].computer && g.players[2].computer);
			assertNull(g.players[3]);
			assertEquals(3, new HashSet<Integer>(java.util.Arrays.asList(g.colors[0], g.colors[1], g.colors[2])).size());
			// Each player gets 35 armies in a three-player game; compare 30 for four players and
			// 40 for two.
			assertEquals(35, g.armiesToPlace[0]);
			return g.currentPlayer;
		});
		assertEquals(0, claimed);
		fireAt(ALASKA);
		// After the human claims, each computer player claims one territory, and the turn comes
		// back to player 0.
		Emu.waitFor("both computer players claimed after the human", () -> locked(() -> game().owners[ALASKA] == 0
				&& game().territoryCounts[1] == 1 && game().territoryCounts[2] == 1 && game().currentPlayer == 0));
		locked(() -> {
			WidgetNode hud = GameUtil.hudWidgets(game());
			// Slot 201 plus a colour holds that colour's image, and slot 213 is the HUD's image of
			// the player on turn.
			assertSame("the HUD shows the player on turn", ActorController.getSlotValue(201 + game().colors[0], hud),
					((Entity) ActorController.getSlotValue(213, hud)).image);
			return null;
		});
	}

	/** One player: the options screen's colour and number of players are those of the game; hints on: the turn hint
	 * and the fortify hint show with their panels. */
	@Test
	public void onePlayerGameTakesTheChosenOptions() throws Exception {
		choose((Emu.bootToMainMenu()), 3);
		choose((Emu.waitShown(3)), 8);
		MidletTest.menuList(Emu.waitShown(2));
		press(Emu.keyOf(Canvas.RIGHT)); // colour: grey (dealt) -> red
		press(Emu.keyOf(Canvas.DOWN));
		press(Emu.keyOf(Canvas.LEFT)); // players: 5 -> 4
		route(-29);
		choose((Emu.waitShown(-29)), -31);
		Emu.waitShown(31);
		waitPhase(5);
		locked(() -> {
			GameState g = game();
			assertEquals(4, g.playerCount);
			assertEquals(0, g.colors[0]);
			assertFalse(g.players[0].computer);
			assertTrue(g.players[3].computer);
			assertNull(g.players[4]);
			assertEquals(30, g.armiesToPlace[3]);
			return null;
		});
		// Phase 44 is the start of the human's turn. With hints on, fire leads to phase 38 and the
		// turn hint's panel (slot 238).
		arrange(44, () -> {
			own(0, 5, ALASKA);
			return null;
		});
		press(Emu.keyOf(Canvas.FIRE));
		waitPhase(38);
		Emu.waitFor("the turn hint's panel", () -> hudShown(238));
		assertTrue(panel(), panel().startsWith("Your turn: reinforce"));
		arrange(36, () -> {
			own(0, 5, ALASKA, NORTHWEST);
			return null;
		});
		fireAt(ALASKA);
		waitPhase(34);
		assertTrue(panel(), panel().startsWith("Now choose where"));
		press(Emu.keyOf(Canvas.FIRE));
		waitPhase(36);
		assertFalse(panel(), panel().startsWith("Now choose where"));
	}

	static void route(int command) throws Exception {
		locked(() -> GameUtil.context.root.engine.commands.route(command));
	}

	/** Two players on one phone: the chosen colours, 40 armies each, and the phone passes on after a claim. */
	@Test
	public void twoPlayersShareThePhone() throws Exception {
		choose((Emu.bootToMainMenu()), 3);
		choose((Emu.waitShown(3)), -5);
		SettingsScreen settings = (SettingsScreen) Emu.waitShown(-5);
		MidletTest.menuList(settings);
		for (int slot = 4; slot <= 5; slot++) { // a tap on each player's ">": red -> green, blue -> yellow (taken: skipped)
			Emu.tap(((Entity) ActorController.getSlotValue(slot, settings.root)).forwardArrow);
			int player = slot - 4;
			Emu.waitFor("player " + player + "'s colour", () -> locked(() -> game().chosenColors[player] == player + 2));
		}
		route(-29);
		choose((Emu.waitShown(-29)), -30);
		Emu.waitShown(31);
		waitPhase(4);
		locked(() -> {
			GameState g = game();
			assertArrayEquals(new int[] { 2, 3 }, new int[] { g.colors[0], g.colors[1] });
			assertFalse(g.players[0].computer || g.players[1].computer);
			assertNull(g.players[2]);
			assertEquals(40, g.armiesToPlace[1]);
			return null;
		});
		fireAt(ALASKA);
		// Phase 55 is the hand-over panel. It names the next player counted from 1, so it reads
		// "Player 2" for player 1.
		waitPhase(55);
		assertTrue(panel(), panel().endsWith("Player 2"));
		press(Emu.keyOf(Canvas.FIRE));
		waitPhase(4);
		assertEquals(1, (int) locked(() -> (int) game().currentPlayer));
	}

	/**
	 * A whole turn of the human after claiming and placing: his reinforcements, an attack with the dice, the end of
	 * the attacks and of the turn; then the computer players play theirs and the turn comes back to him.
	 */
	@Test
	public void aTurnGoesRoundThePlayers() throws Exception {
		quickGame();
		play(44);
		int owned = locked(() -> game().territoryCounts[0]);
		// With three players claiming in turn, 42 / 3 = 14 territories each.
		assertEquals(14, owned);
		press(Emu.keyOf(Canvas.FIRE));
		waitPhase(16);
		int armies = locked(() -> game().armiesToPlace[0]);
		// 14 territories / 3 = 4 armies, the least the count can be.
		assertTrue(armies >= 4);
		assertEquals("Reinforcements: " + armies, panel());
		press(Emu.keyOf(Canvas.FIRE));
		play(21);
		int[] attack = locked(() -> {
			for (int i = 0; i < 42; i++) {
				TileInfo t = board().tiles[i];
				// Only an own territory with more than one army is taken as the attack's source.
				for (int j = 0; j < t.neighbourCount && game().owners[i] == 0 && game().armies[i] > 1; j++) {
					if (game().owners[t.neighbours[j]] != 0) {
						return new int[] { i, t.neighbours[j] };
					}
				}
			}
			return null;
		});
		fireAt(attack[0]);
		fireAt(attack[1]);
		waitPhase(23);
		// The roll key is pressed only after the battle's delay has run out.
		Emu.waitFor("the battle's delay", () -> locked(() -> game().playScreen.battle.battleDelay <= 0));
		press(Emu.SOFT_LEFT); // roll
		// Wait until the dice hold values and the phase has left 24.
		Emu.waitFor("the dice are shown", () -> locked(() -> game().attackDice[0] != -1 && game().phase != 24));
		while (phase() != 21) {
			if (phase() == 25) {
				press(Emu.keyOf(Canvas.FIRE)); // move in
			} else if (phase() == 23) {
				press(Emu.keyOf(Canvas.LEFT)); // retreat; a battle that is decided goes on by itself
			}
			Thread.sleep(200);
		}
		// The first star ends the attacks and leads to fortify (36); the second one ends the turn.
		press(Canvas.KEY_STAR);
		waitPhase(36);
		press(Canvas.KEY_STAR);
		Emu.waitFor("a computer player is on turn", () -> locked(() -> game().currentPlayer != 0));
		long end = System.currentTimeMillis() + 180000;
		while (System.currentTimeMillis() < end && !(phase() == 44 && locked(() -> game().currentPlayer == 0))) {
			Thread.sleep(50);
		}
		assertEquals(44, phase());
	}

	/** The board is the classic world: 42 territories in six continents, with the links across the sea. */
	@Test
	public void theBoardIsTheWorldMap() throws Exception {
		quickGame();
		locked(() -> {
			BoardState b = board();
			assertEquals(42, b.tileCount);
			assertEquals(6, b.continentCount);
			int[] sizes = new int[6];
			Set<String> names = new HashSet<String>();
			for (int c = 0; c < 6; c++) {
				sizes[c] = b.continents[c].count;
				names.add(text(b.continents[c].name));
			}
			// The six continent sizes add up to 42.
			assertArrayEquals(new int[] { 9, 4, 7, 6, 12, 4 }, sizes);
			assertTrue(names.contains("Australia"));
			int links = 0;
			for (int i = 0; i < 42; i++) {
				TileInfo t = b.tiles[i];
				names.add(text(t.name));
				for (int j = 0; j < t.neighbourCount; j++) {
					// Each link must be listed from both ends.
					assertTrue(i + " - " + t.neighbours[j], contains(b.tiles[t.neighbours[j]], i));
					links++;
				}
			}
			// The 48 names are all distinct: 6 continents and 42 territories.
			assertEquals(6 + 42, names.size());
			// Each of the 83 links is counted once from each end.
			assertEquals(2 * 83, links);
			assertTrue(contains(b.tiles[ALASKA], KAMCHATKA) && text(b.tiles[KAMCHATKA].name).equals("Kamchatka"));
			assertTrue(contains(b.tiles[11], 21) && text(b.tiles[11].name).equals("Brazil"));
			return null;
		});
	}

	static boolean contains(TileInfo tile, int other) {
		for (int j = 0; j < tile.neighbourCount; j++) {
			if (tile.neighbours[j] == other) {
				return true;
			}
		}
		return false;
	}

	/** The in-game menu: resume returns to the game as it was, restart starts it anew, quit goes to the main menu. */
	@Test
	public void inGameMenuResumesRestartsAndQuits() throws Exception {
		quickGame();
		fireAt(ALASKA);
		Emu.waitFor("claimed", () -> locked(() -> game().owners[ALASKA] == 0));
		Emu.press(Emu.SOFT_RIGHT);
		choose((Emu.waitShown(-10)), -93);
		Emu.waitShown(31);
		assertEquals(0, (int) locked(() -> game().owners[ALASKA]));
		Emu.press(Emu.SOFT_RIGHT);
		// Restart is command -15 followed by -95. It clears the claims and keeps the three
		// players.
		choose((Emu.waitShown(-10)), -15);
		choose((Emu.waitShown(-15)), -95);
		Emu.waitShown(31);
		locked(() -> {
			assertEquals(4, game().phase);
			assertEquals(-1, game().owners[ALASKA]);
			assertEquals(3, game().playerCount);
			return null;
		});
		Emu.press(Emu.SOFT_RIGHT);
		// Quit is command -14 followed by -96, which leads to the main menu (-8).
		choose((Emu.waitShown(-10)), -14);
		choose((Emu.waitShown(-14)), -96);
		Emu.waitShown(-8);
	}

	/** Each territory's marker sits on its square of the map (the same place relative to the board, one wrap apart). */
	static void assertMarkersOnSquares() throws Exception {
		locked(() -> {
			BoardState b = board();
			for (int i = 0; i < 42; i++) {
				// Slot 36 + i of the map widgets holds territory i's square as an x, y pair.
				short[] square = (short[]) ActorController.getSlotValue(36 + i, ActorController.mapWidgets(game()));
				Entity marker = b.tiles[i].icon;
				int dx = GameUtil.originX(marker) - GameUtil.originX(b.anchorEntity) - square[0];
				int dy = ActorController.getAbsoluteY(marker) - ActorController.getAbsoluteY(b.anchorEntity) - square[1];
				// x is compared modulo wrapWidth because the map wraps sideways, so a marker a
				// whole wrap away is still on its square. y must match exactly.
				assertEquals("territory " + i + " x", 0, dx % b.wrapWidth);
				assertEquals("territory " + i + " y", 0, dy);
			}
			return null;
		});
	}

	/** Resume from the game menu: the board is loaded again. */
	static void resume() throws Exception {
		Emu.press(Emu.SOFT_RIGHT);
		choose((Emu.waitShown(-10)), -93);
		Emu.waitShown(31);
	}

	/** Whether one of the parts of the HUD and battle panel (GameUtil.hudWidgets) in the slots is shown. */
	static boolean hudShown(int... slots) throws Exception {
		return locked(() -> {
			for (int slot : slots) {
				if (((Entity) ActorController.getSlotValue(slot, GameUtil.hudWidgets(game()))).shown) {
					return true;
				}
			}
			return false;
		});
	}

	/** The board is drawn again as it was when it is loaded again (resume from the game menu): the markers on their
	 * squares, none on a free territory, the territories' markers in a battle and after a conquest, no dice after the
	 * battle. */
	@Test
	public void markersStayOnTheMap() throws Exception {
		quickGame();
		fireAt(ALASKA);
		resume();
		Emu.waitFor("the view comes to rest", () -> locked(() -> !board().moved));
		assertMarkersOnSquares();
		locked(() -> {
			for (int i = 0; i < 42; i++) {
				TileInfo t = board().tiles[i];
				// A territory shows its marker or its label exactly when it has an owner.
				assertEquals("territory " + i, game().owners[i] != -1, t.icon.shown || t.label.shown);
			}
			return null;
		});
		arrange(22, () -> {
			own(0, 10, ALASKA);
			return null;
		});
		fireAt(ALASKA);
		fireAt(KAMCHATKA);
		waitPhase(23);
		resume();
		assertTrue("in a battle", locked(() -> board().tiles[ALASKA].icon.shown));
		roll(25);
		resume();
		assertTrue("conquered", locked(() -> board().tiles[KAMCHATKA].icon.shown));
		press(Emu.keyOf(Canvas.FIRE));
		waitPhase(21);
		assertMarkersOnSquares();
		resume();
		assertFalse("the battle's dice (rolling or faces)", hudShown(0x83, 0x84, 0x85, 0x86, 0x87, 0x8D, 0x8E, 0x8F, 0x90, 0x91));
	}

	/** The view comes to rest with the cursor's territory under the cursor. */
	static void restsOnTheCursor() throws Exception {
		Emu.waitFor("at rest on the cursor's territory", () -> locked(() -> {
			BoardState b = board();
			TileInfo t = b.tiles[game().cursor];
			// stepX of 0 means no sideways step is pending. The cursor must also sit on the
			// territory's x and y.
			return !b.moved && b.stepX == 0 && t.x == b.cursorX && t.y == b.cursorY;
		}));
	}

	/** Map keys towards the board's edge and while a panel waits, a tap after the turn began, a digit key (3: up and
	 * right): the view comes to rest on the cursor's territory. */
	@Test
	public void theViewComesToRestOnATerritory() throws Exception {
		quickGame();
		cursorTo(40); // Western Australia, at the bottom of the board
		press(Emu.keyOf(Canvas.DOWN));
		restsOnTheCursor();
		arrange(44, () -> null);
		Thread.sleep(300); // "Your turn. Press OK." is read
		press(Emu.keyOf(Canvas.FIRE));
		waitPhase(16); // "Reinforcements: N"
		press(Emu.keyOf(Canvas.LEFT));
		restsOnTheCursor();
		cursorTo(40);
		cursorTo(20); // Congo, 160 to the west
		restsOnTheCursor();
		press(Canvas.KEY_NUM3);
		restsOnTheCursor();
		assertTrue("moved off Congo", locked(() -> game().cursor != 20));
	}

	// ---- rules ----

	/** Reinforcements: territories / 3, at least 3, plus the bonus of each whole continent. */
	@Test
	public void reinforcementsCountTerritoriesAndContinents() throws Exception {
		quickGame();
		int[] armies = locked(() -> {
			int[] got = new int[3];
			arrange(44, () -> {
				own(0, 1, 0, 2, 3, 13, 14, 20, 21, 26);
				return null;
			});
			// 8 territories give 8 / 3 = 2, which is raised to the minimum of 3. 14 territories
			// give 4. 22 territories give 7, plus 2 for South America (9 to 12) and 2 for
			// Australia (38 to 41).
			got[0] = reinforce();
			own(0, 1, 27, 28, 29, 30, 31, 32);
			got[1] = reinforce();
			own(0, 1, 38, 39, 40, 41, 9, 10, 11, 12);
			got[2] = reinforce();
			return got;
		});
		assertArrayEquals("8 territories; 14; 22 with South America and Australia", new int[] { 3, 4, 7 + 2 + 2 }, armies);
	}

	static int reinforce() {
		GameState g = game();
		g.currentPlayer = 0;
		// Zeroing first means the count read afterwards is only what phase 27 hands out.
		g.armiesToPlace[0] = 0;
		// Phase 27 counts the reinforcements and moves on to phase 16.
		ActorController.setState((byte) 27, g);
		assertEquals(16, g.phase);
		return g.armiesToPlace[0];
	}

	/** Cards: a set is offered and traded for 4, then 6 armies; a full hand (five cards) must trade. */
	@Test
	public void cardSetsAreTradedAndFiveCardsForceATrade() throws Exception {
		quickGame();
		arrange(44, () -> {
			own(0, 1, 0, 1, 2, 3, 4, 5, 6, 7, 8);
			hand(1, 1, 1);
			return null;
		});
		locked(() -> {
			// With a set in hand, phase 27 goes to the trade offer (13) first.
			ActorController.setState((byte) 27, game());
			return null;
		});
		waitPhase(13);
		press(Emu.SOFT_LEFT);
		waitPhase(16);
		locked(() -> {
			assertEquals("the HUD's card count", "0", text(((Entity) ActorController.getSlotValue(214, GameUtil.hudWidgets(game()))).text));
			assertEquals(0, game().cardCounts[0]);
			// 9 territories give 3, whole North America (0 to 8) gives 5, and the first set gives
			// 4.
			assertEquals(3 + 5 + 4, game().armiesToPlace[0]);
			// Five cards in hand set mustTrade.
			hand(1, 2, 3, 3, 2);
			assertTrue(game().mustTrade[0]);
			game().armiesToPlace[0] = 0;
			ActorController.setState((byte) 27, game());
			return null;
		});
		waitPhase(13);
		press(Canvas.KEY_STAR);
		Thread.sleep(300);
		assertEquals("a forced trade cannot be skipped", 13, phase());
		press(Emu.keyOf(Canvas.FIRE));
		waitPhase(16);
		locked(() -> {
			// 5 cards minus the 3 traded leaves 2.
			assertEquals(2, game().cardCounts[0]);
			// The second set traded is worth 6.
			assertEquals(3 + 5 + 6, game().armiesToPlace[0]);
			hand(1, 1, 2);
			assertFalse(GameUtil.canTradeCards(false, game()));
			hand(2, 2, 4);
			assertTrue(GameUtil.canTradeCards(false, game()));
			return null;
		});
	}

	static void hand(int... cards) {
		GameState g = game();
		g.cardCounts[0] = 0;
		g.mustTrade[0] = false;
		// Each hand has 9 slots, all cleared before the cards are added.
		for (int i = 0; i < 9; i++) {
			g.hands[0][i] = 0;
		}
		for (int c : cards) {
			ActorController.addCard((short) c, g);
		}
	}

	/** The dice: three attacking against two defending, the highest compared pairwise; ties go to the defender. */
	@Test
	public void diceTiesGoToTheDefender() throws Exception {
		quickGame();
		arrange(21, () -> null);
		// The dice are random, so the rule is checked over 200 rolls.
		for (int n = 0; n < 200; n++) {
			locked(() -> {
				GameState g = game();
				own(0, 4, ALASKA);
				own(1, 2, KAMCHATKA);
				BoardState b = board();
				b.sourceTile = b.tiles[ALASKA];
				b.targetTile = b.tiles[KAMCHATKA];
				g.selected = ALASKA;
				g.lastTarget = KAMCHATKA;
				g.attackArmies = 3;
				g.defendArmies = 2;
				g.attackDice[0] = -1;
				// A call may leave attackDice[0] at -1, so the roll is tried up to 20 times.
				for (int tries = 0; g.attackDice[0] == -1 && tries < 20; tries++) {
					ActorController.rollBattle(b);
				}
				int attackerLost = 0;
				for (int i = 0; i < 2; i++) {
					assertTrue(g.attackDice[i] >= g.attackDice[i + 1] && g.defendDice[0] >= g.defendDice[1]);
					// A tie counts as a loss for the attacker.
					attackerLost += g.attackDice[i] <= g.defendDice[i] ? 1 : 0;
				}
				// Two pairs are compared, so 2 armies are lost in total. Alaska keeps 4 - a, and
				// Kamchatka keeps 2 - (2 - a) = a.
				assertEquals(4 - attackerLost, g.armies[ALASKA]);
				assertEquals(attackerLost, g.armies[KAMCHATKA]);
				return null;
			});
		}
	}

	/** Conquest: the defender's last army lost, the territory changes hands and the attacker moves in at least as
	 * many armies as he rolled dice. */
	@Test
	public void aConquerorMovesIn() throws Exception {
		quickGame();
		arrange(22, () -> {
			own(0, 10, ALASKA);
			return null;
		});
		attack(ALASKA, KAMCHATKA, 25);
		// The names are in the order of the colour indices.
		String loser = new String[] { "Red", "Blue", "Green", "Yellow", "Purple", "Grey" }[locked(() -> game().colors[1])];
		Emu.waitFor("the message names the defender", () -> locked(() -> text(((Entity) ActorController
				.getSlotValue(196, GameUtil.hudWidgets(game()))).text).equals(loser + " lost an army")));
		int[] start = locked(() -> new int[] { game().owners[KAMCHATKA], game().armies[ALASKA],
				ActorController.countAttackDice(game()), game().players[0].armiesToMove });
		assertEquals(0, start[0]);
		// armiesToMove starts at all of the attacker's armies but one.
		assertEquals(start[1] - 1, start[3]);
		// 12 presses are more than enough to bring 9 down to the least allowed.
		for (int i = 0; i < 12; i++) {
			press(Emu.keyOf(Canvas.LEFT));
		}
		Emu.waitFor("down to the dice rolled", () -> locked(() -> game().players[0].armiesToMove == start[2]));
		press(Emu.SOFT_LEFT); // OK
		waitPhase(21);
		locked(() -> {
			assertEquals(start[2], game().armies[KAMCHATKA]);
			assertEquals(start[1] - start[2], game().armies[ALASKA]);
			return null;
		});
	}

	/** A lost attack: the attacker down to one army, both territories show their armies. */
	@Test
	public void aLostAttackShowsTheArmiesLeft() throws Exception {
		quickGame();
		arrange(22, () -> {
			own(0, 2, ALASKA);
			own(1, 30, KAMCHATKA);
			return null;
		});
		attack(ALASKA, KAMCHATKA, 21);
		locked(() -> {
			assertEquals("1", text(board().tiles[ALASKA].label.text));
			assertEquals("" + game().armies[KAMCHATKA], text(board().tiles[KAMCHATKA].label.text));
			return null;
		});
	}

	/** The battle: a key rolls the dice once; the battle waits for the next. */
	@Test
	public void aKeyRollsTheDiceOnce() throws Exception {
		quickGame();
		arrange(22, () -> {
			own(0, 10, ALASKA);
			own(1, 10, KAMCHATKA);
			return null;
		});
		fireAt(ALASKA);
		fireAt(KAMCHATKA);
		waitPhase(23);
		Emu.waitFor("the battle's delay", () -> locked(() -> game().playScreen.battle.battleDelay <= 0));
		press(Emu.keyOf(Canvas.FIRE));
		Job<Integer> armies = () -> locked(() -> game().armies[ALASKA] + game().armies[KAMCHATKA]);
		// 10 + 10 = 20 armies; one roll compares two pairs and takes away 2, leaving 18.
		Emu.waitFor("the dice rolled", () -> armies.run() == 18);
		Thread.sleep(3000); // the dice shown and the battle's delay over
		assertEquals(18, (int) armies.run());
		assertEquals(23, phase());
	}

	/** Fortify: armies move only to an own territory reached through own territories. */
	@Test
	public void fortifyGoesOnlyThroughOwnTerritories() throws Exception {
		quickGame();
		arrange(36, () -> {
			own(0, 5, ALASKA);
			own(0, 1, NORTHWEST, GREENLAND, WESTERN_US);
			return null;
		});
		fireAt(ALASKA);
		assertEquals("no hints: no fortify hint", 36, phase());
		locked(() -> {
			TileInfo from = board().tiles[ALASKA];
			assertFalse("behind enemy territory", ActorController.reachesSameGroup(WESTERN_US, true, from));
			assertTrue(ActorController.reachesSameGroup(GREENLAND, true, from));
			return null;
		});
		fireAt(GREENLAND);
		waitPhase(37);
		press(Emu.keyOf(Canvas.FIRE));
		Emu.waitFor("the turn ends", () -> locked(() -> game().currentPlayer != 0));
		// Greenland's 1 army plus the 4 moved from Alaska's 5 makes 5.
		assertEquals(5, (int) locked(() -> game().armies[GREENLAND]));
	}

	/** Elimination and the win: the last territory of a player takes him out with his cards passing on; the last
	 * territory of the board wins the game, and the game returns to the main menu. */
	@Test
	public void eliminationAndTheWin() throws Exception {
		quickGame();
		arrange(22, () -> {
			own(0, 1, all());
			// Everything else belongs to player 0, so taking Kamchatka and Japan wins the game.
			own(0, 30, ALASKA);
			own(1, 1, KAMCHATKA);
			own(2, 1, JAPAN);
			GameState g = game();
			// Player 1's two cards are to pass to the conqueror.
			g.cardCounts[1] = 2;
			g.hands[1][0] = 3;
			g.hands[1][1] = 2;
			return null;
		});
		attack(ALASKA, KAMCHATKA, 25);
		press(Emu.keyOf(Canvas.FIRE));
		// Phase 8 follows the elimination.
		waitPhase(8);
		locked(() -> {
			GameState g = game();
			assertFalse(g.players[1].alive);
			assertEquals(2, g.cardCounts[0]);
			assertEquals(0, g.cardCounts[1]);
			GameUtil.advanceTurn(g);
			assertEquals("player 1 is skipped", 2, g.currentPlayer);
			g.currentPlayer = 0;
			return null;
		});
		press(Emu.keyOf(Canvas.FIRE));
		waitPhase(21);
		// Phase 40 follows the win.
		attack(KAMCHATKA, JAPAN, 40);
		assertTrue(locked(() -> game().finished && game().territoryCounts[0] == 42));
		press(Emu.keyOf(Canvas.FIRE));
		quickGame(Emu.waitShown(-8)); // a new game: none of the last battle's marks (dice marks, the win's flash)
		Emu.waitFor("no marks on the new board", () -> !hudShown(0xD7, 0xD8, 0xDC));
	}

	/** Computer players alone play on to the end: one of them holds the world. */
	@Test
	public void computerPlayersPlayToTheEnd() throws Exception {
		quickGame();
		arrange(44, () -> {
			// With player 0 also a computer player, the game plays itself.
			game().players[0].computer = true;
			own(0, 3, all());
			own(1, 1, 9, 10, 11);
			own(2, 1, 38, 39, 40);
			return null;
		});
		long end = System.currentTimeMillis() + 180000;
		// Phase 30 is the end of the game.
		while (System.currentTimeMillis() < end && phase() != 30) {
			Thread.sleep(50);
		}
		locked(() -> {
			GameState g = game();
			assertEquals(30, g.phase);
			assertTrue(g.finished);
			assertEquals(42, g.territoryCounts[g.currentPlayer]);
			for (int p = 0; p < 3; p++) {
				assertEquals(p == g.currentPlayer, g.players[p].alive);
			}
			return null;
		});
	}
}
