import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameUtil {
	public static GameContext context;

	public static risk midlet;

	public static SpriteRenderer renderer;

	public static GameCanvas canvas;

	public static final Object lock = new Object();

	public static boolean pendingRedraw;

	public static int maxFrameStep;

	public static boolean debug;

	// The parent of each entity type 0-19 (and of the ByteKey types); -1: no type derives from another.
	public static byte[] parentTypes = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	// The widget node of the board's HUD and battle panel (GameState.hudCell, resource 4).
	public static WidgetNode hudWidgets(GameState state) {
		return state.hudCell.node;
	}

	// The widget node of the board's status bar (GameState.statusBarCell, resource 18).
	public static WidgetNode statusBarWidgets(GameState state) {
		return state.statusBarCell.node;
	}

	// Hangs child under parent as its last child (drawn over the others); a null parent only takes it off.
	// Children hang from parent.target and are chained through nextSibling; anchor is the parent.
	public static void link(Entity parent, Entity child) {
		// Linking to the current parent returns at once, so the child keeps its place and is not
		// moved to the top.
		Entity old = child.anchor;
		if (old == parent) {
			return;
		}
		if (old != null) {
			if (old.target == child) {
				old.target = child.nextSibling;
			} else {
				Entity node = old.target;
				// Walks to the sibling before child. If child is not found under its old anchor,
				// only child's own links are cleared.
				while (node != null && node.nextSibling != child) {
					node = node.nextSibling;
				}
				if (node != null) {
					node.nextSibling = child.nextSibling;
				}
			}
			child.nextSibling = null;
			child.anchor = null;
		}
		if (parent != null) {
			child.anchor = parent;
			if (parent.target == null) {
				parent.target = child;
			} else {
				Entity last = parent.target;
				while (last.nextSibling != null) {
					last = last.nextSibling;
				}
				last.nextSibling = child;
			}
		}
		// Marks the root dirty even when parent is null and the child was only taken off.
		context.root.dirty = true;
	}

	// Shows the sprite in the entity: the frames of an animation (type 10), else its image. The entity takes
	// the size of the first frame, except in the directions it tiles the image (locked: across, visible: down).
	public static void setSprite(AbstractSprite sprite, Entity entity) {
		if (entity.typeCode == 10) {
			entity.drawable = sprite;
			ActorController.setFrame(entity.mode, entity);
		} else {
			entity.image = sprite;
			if (sprite != null) {
				short width = sprite.frameWidth(0);
				short height = sprite.frameHeight(0);
				if (entity.locked) {
					width = entity.width;
				}
				if (entity.visible) {
					height = entity.height;
				}
				ActorController.setSize(width, height, entity);
			}
		}
		context.root.dirty = true;
	}

	// Puts the entity on the tick list (root.tickList) so that it is ticked every frame; once only.
	public static void startTicking(Entity entity) {
		Vector list = context.root.tickList.items;
		// Without this check an entity added twice would be ticked twice a frame.
		if (!list.contains(entity)) {
			list.addElement(entity);
		}
	}

	// Makes a container clip its children to its bounds (drawObject draws them clipped when visible is set),
	// e.g. the board panel that grows over the map when a match opens.
	public static void clipChildren(Entity entity) {
		if (!entity.visible) {
			entity.visible = true;
			context.root.dirty = true;
		}
	}

	// Sets the scroll offset of the entity's content.
	public static void setScroll(int x, int y, Entity entity) {
		entity.scrollX = (short) x;
		entity.scrollY = (short) y;
		context.root.dirty = true;
	}

	// X position relative to the root, accumulated through the anchor chain (ActorController.getAbsoluteY is the y).
	public static short originX(Entity entity) {
		Entity anchor = entity.anchor;
		if (anchor != null) {
			// The anchor's scroll shifts its children: child x 10 under an anchor at 50 scrolled
			// by 20 gives 40.
			return (short) (entity.x + originX(anchor) - anchor.scrollX);
		}
		return entity.x;
	}

	// A rectangle {x, y, width, height}.
	public static short[] rectOf(short x, short y, short width, short height) {
		short[] rect = new short[4];
		rect[0] = x;
		rect[1] = y;
		rect[2] = width;
		rect[3] = height;
		return rect;
	}

	// A copy of a rectangle.
	public static short[] copyRect(short[] rect) {
		return rectOf(rect[0], rect[1], rect[2], rect[3]);
	}

	// A copy of the point {x, y} at the start of the values.
	public static short[] toPoint(short[] values) {
		return makePoint(values[0], values[1]);
	}

	// A copy of the values.
	public static short[] copyOf(short[] values) {
		short[] copy = new short[values.length];
		System.arraycopy(values, 0, copy, 0, values.length);
		return copy;
	}

	// Copies the values of source over the start of target.
	public static void copyBox(short[] source, short[] target) {
		int n = source.length;
		if (target.length < n) {
			n = target.length;
		}
		System.arraycopy(source, 0, target, 0, n);
	}

	// The centre of a rectangle.
	public static short[] centerOf(short[] rect) {
		// Integer halves round down: {10, 10, 5, 5} has centre {12, 12}.
		return makePoint((short) (rect[0] + rect[2] / 2), (short) (rect[1] + rect[3] / 2));
	}

	// Moves the rectangle so that its centre is the point.
	public static void centerOn(short[] centre, short[] rect) {
		rect[0] = (short) (centre[0] - rect[2] / 2);
		rect[1] = (short) (centre[1] - rect[3] / 2);
	}

	// The rectangle of the sprite's first frame, at 0, 0.
	public static short[] boundsOf(AbstractSprite sprite) {
		return rectOf((short) 0, (short) 0, sprite.frameWidth(0), sprite.frameHeight(0));
	}

	// The rectangle moved to the entity's position on the screen.
	public static short[] offsetOf(short[] rect, Entity entity) {
		short[] moved = copyRect(rect);
		moved[0] = (short) (moved[0] + originX(entity));
		moved[1] = (short) (moved[1] + ActorController.getAbsoluteY(entity));
		return moved;
	}

	// The name of the territory under the board cursor, null when the cursor is on none.
	public static ByteKey cursorTileName(BoardState level) {
		int index = context.root.engine.state.cursor;
		// A negative cursor means no territory is under it.
		if (index < 0 || level.tiles[index] == null) {
			return null;
		}
		return level.tiles[index].name;
	}

	// Sets the text of a text entity (a copy of text) and lays it out again.
	public static void setText(ByteKey text, Entity entity) {
		entity.text = new ByteKey(text, 3);
		relayout(entity);
		context.root.dirty = true;
	}

	// Raises the territory picked as source (its colour sprite and army label) by 3 pixels, or lowers it back.
	public static void selectTile(boolean picked, TileInfo tile) {
		// Screen y grows downward, so -3 raises the tile and +3 lowers it.
		short dy = 3;
		if (picked) {
			dy = -3;
		}
		ActorController.moveLinkBy((short) 0, dy, false, tile);
	}

	// Marks the enemy neighbours of the source territory as the ones it may attack, or clears the marks.
	public static void markAttackTargets(boolean marked, TileInfo tile) {
		GameState gs = context.root.engine.state;
		int owner = gs.owners[tile.index];
		for (int i = 0; i < tile.neighbourCount; i++) {
			int n = tile.neighbours[i];
			// -1 marks an unused neighbour slot.
			if (n == -1) {
				continue;
			}
			TileInfo other = tileAt(n, tile.state);
			// A free territory (owner -1) also differs from the owner and is marked.
			if (other != null && gs.owners[n] != owner) {
				markTile(marked, other);
			}
		}
	}

	// Starts the status message that GameState.message names: kind 0 is a line that blinks a few times,
	// the other kinds are tickers that scroll through the status bar (the time is only an upper bound:
	// PlayScreen.onTick ends them when the text has passed).
	public static void startMessage(byte kind, GameSettings s) {
		s.messageText = null;
		s.rows = 0;
		if (kind == 0) {
			// Kind 0 gets a short limit and six blinks. Tickers get a long limit and no blinks.
			s.timeLimit = 1500;
			s.spawnCount = 6;
		} else {
			s.timeLimit = 30000;
			s.spawnCount = 0;
		}
	}

	// Shows or hides the HUD button that ends the phase (key 17 when touched).
	public static void showEndButton(boolean shown, GameSettings s) {
		ActorController.setVisible(shown, (Entity) ActorController.getSlotValue(0xF1, hudWidgets(context.root.engine.state)));
	}

	// Shows or hides the HUD panel that confirms the cursor's territory (key 20 when touched).
	public static void showPhasePanel(boolean shown, GameSettings s) {
		ActorController.setVisible(shown, (Entity) ActorController.getSlotValue(0xEE, hudWidgets(context.root.engine.state)));
	}

	// Shows or hides the HUD badge button (key 18 when touched).
	public static void showBadgeButton(boolean shown, GameSettings s) {
		ActorController.setVisible(shown, (Entity) ActorController.getSlotValue(0xE3, hudWidgets(context.root.engine.state)));
	}

	// The HUD buttons of a phase at once: end-phase button, confirm panel, badge, card-trade button.
	public static void showHudButtons(boolean endShown, boolean panelShown, boolean badgeShown, boolean tradeShown, GameSettings s) {
		showEndButton(endShown, s);
		showPhasePanel(panelShown, s);
		showBadgeButton(badgeShown, s);
		ActorController.showTradeButton(tradeShown);
	}

	// Forgets what the HUD was showing: message, ticker, blink, button feedback, sparks, battle display.
	public static void clearBattle(GameSettings s) {
		s.messageText = null;
		s.timeLimit = 0;
		s.spawnCount = 0;
		s.rows = 0;
		s.tickerX = 0;
		s.tickerEndX = 0;
		s.bonus = 0;
		s.score = 0;
		s.paused = false;
		s.finished = false;
		s.won = false;
		s.mode = 0;
		s.stage = 0;
		s.flashTime = 0;
		s.combo = 0;
		s.tickCount = 0;
		s.lastTick = 0;
	}

	// Starts the idle hints over: claim hint after 6 s, reinforcement hint after 5 s, attack/fortify hints after 7 s
	// without a key and 20 s in all.
	public static void resetHintTimers(GameSettings s) {
		s.claimHintDelay = 6000;
		s.placeHintDelay = 5000;
		s.idleLimit = 7000;
		s.minTimer = 20000;
	}

	// Sets the dice of the battle panel rolling: the rolling die of every die in play (GameState.attackDice for the
	// attacker, GameState.defendDice for the defender, -1 = not rolled) is shown when show is set; the faces are hidden.
	public static void showRollingDice(boolean show, GameSettings s) {
		GameState gs = context.root.engine.state;
		WidgetNode node = hudWidgets(gs);
		for (int i = 0; i < 3; i++) {
			// Dice slots 0x83-0x85 and 0x86-0x87 are the rolling dice. The face slots 0x8D-0x8F
			// and 0x90-0x91 are always hidden here.
			ActorController.setVisible(show && gs.attackDice[i] != -1, (Entity) ActorController.getSlotValue(0x83 + i, node));
			ActorController.setVisible(false, (Entity) ActorController.getSlotValue(0x8D + i, node));
		}
		for (int i = 0; i < 2; i++) {
			ActorController.setVisible(show && gs.defendDice[i] != -1, (Entity) ActorController.getSlotValue(0x86 + i, node));
			ActorController.setVisible(false, (Entity) ActorController.getSlotValue(0x90 + i, node));
		}
	}

	// The match goes on with the cursor on a claimed territory: the board cursor blinks over it.
	public static void blinkCursor(GameSettings s) {
		s.mode = 1;
		s.stage = 0;
	}

	// Announces the phase the game is in: the phase line of the status bar blinks (message 1).
	public static void announcePhase(GameSettings s) {
		GameState gs = context.root.engine.state;
		gs.message = 1;
		startMessage((byte) 0, s);
	}

	// Whether the current player holds a set of cards to trade (three of a symbol or one of each; values 1-3 are
	// symbols, 4 is a joker). forced: only when the hand is full enough that the set must be traded (GameState.mustTrade).
	public static boolean canTradeCards(boolean forced, GameState gs) {
		if (forced && !gs.mustTrade[gs.currentPlayer]) {
			return false;
		}
		// Jokers fill either kind of set. {1, 1, 4}: 2 + 1 reaches 3. {1, 2, 4}: no symbol reaches
		// 3, but 2 kinds + 1 joker does. {4, 4}: 0 + 2 and 0 + 2 both fail.
		int jokers = ActorController.countOccurrences((short) 4, gs);
		int kinds = 0;
		for (short v = 1; v <= 3; v++) {
			int n = ActorController.countOccurrences(v, gs);
			if (n + jokers >= 3) {
				return true;
			}
			if (n > 0) {
				kinds++;
			}
		}
		return kinds + jokers >= 3;
	}

	// A key for the HUD of the board (not the map cursor). Returns true when the key was used.
	// The panels and intros (ActorController.INTRO, 44 a turn, 55 the phone passed on) go on with the confirm keys (20
	// a tap, 5 fire or the left soft key) the way the computer players go on (PlayScreen.onTick); 34 (the fortify hint)
	// returns to the fortify move; the end of the game (30, 40, 41) returns to the main menu. 13 (card trade) trades
	// with 5 and skips with 17 unless the trade is forced; 25 and 37 choose the number of armies to move with 3/4 (and
	// the keys 13/11) and move them with the confirm keys.
	public static boolean handleBattleKey(int key, GameSettings s) {
		GameState gs = context.root.engine.state;
		boolean confirm = key == 20 || key == 5;
		byte next = -1;
		// INTRO holds (phase, next phase) pairs. If a phase appears twice, the last pair wins.
		for (int i = 0; i < ActorController.INTRO.length; i += 2) {
			if (ActorController.INTRO[i] == gs.phase) {
				next = ActorController.INTRO[i + 1];
			}
		}
		switch (gs.phase) {
			case 34:
				if (confirm) {
					gs.phase = 36;
					ActorController.showPanel(36, gs);
				}
				return confirm;
			// Phase 44 goes on to 38 whatever INTRO says, and 55 goes back to the phase it
			// interrupted.
			case 44: next = 38; break;
			case 55: next = (byte) gs.interruptedPhase; break;
			case 30: case 40: case 41:
				if (confirm) {
					context.root.engine.commands.route(-96);
				}
				return confirm;
			case 13: {
				// Key 5 trades whenever a set exists, forced or not.
				if (key == 5 && canTradeCards(false, gs)) {
					tradeSet(gs);
					ActorController.updatePlayerBar(s); // the HUD's card count
					// The phase stays 13 while another trade is still forced, otherwise it moves
					// on to 16.
					ActorController.setState(canTradeCards(true, gs) ? (byte) 13 : (byte) 16, gs);
					return true;
				}
				if (key == 17) {
					if (canTradeCards(true, gs)) {
						// A forced trade cannot be skipped: 17 only vibrates.
						vibrate(700);
					} else {
						ActorController.setState((byte) 16, gs);
					}
					return true;
				}
				return false;
			}
			case 25: case 37: {
				RenderFlags player = gs.players[gs.currentPlayer];
				// One army always stays behind, so most is the territory's armies minus one.
				int most = ActorController.getArmies(tileAt(gs.selected, gs.playScreen.level)) - 1;
				// a conqueror moves in at least as many armies as he rolled dice with
				int least = gs.phase == 25 ? Math.min(ActorController.countAttackDice(gs), most) : 1;
				WidgetNode node = hudWidgets(gs);
				if (key == 3 || key == 13 || key == 4 || key == 11) {
					boolean less = key == 3 || key == 13;
					// armiesToMove is kept between least and most. With most below least in phase
					// 37 it only goes down to least.
					if (less && player.armiesToMove > least) {
						player.armiesToMove--;
					} else if (!less && player.armiesToMove < most) {
						player.armiesToMove++;
					}
					ActorController.showPanel(gs.phase, gs);
					// Press feedback on the arrow; PlayScreen.onTick puts it back
					Entity arrow = (Entity) ActorController.getSlotValue(less ? 0xA8 : 0xA9, node);
					if (hasType(arrow.typeCode, (byte) 19)) {
						ActorController.setColor(rgb(200, 0, 0), arrow);
					} else {
						ActorController.setFrame(1, arrow);
					}
					s.bonus = 1;
					return true;
				}
				if (confirm) {
					moveArmies(player.armiesToMove, gs);
					ActorController.setState((byte) 42, gs);
					return true;
				}
				return false;
			}
			default:
				break;
		}
		// Phases without a case of their own go on to INTRO's next phase on a confirm key; other
		// keys and phases without an INTRO entry are not used.
		if (!confirm || next == -1) {
			return false;
		}
		ActorController.setState(next, gs);
		return true;
	}

	// Moves armies from the selected territory to the target (GameState.selected, lastTarget); an amount outside
	// 1 .. all but one moves all but one.
	private static void moveArmies(int amount, GameState gs) {
		TileInfo from = tileAt(gs.selected, gs.playScreen.level);
		TileInfo to = tileAt(gs.lastTarget, gs.playScreen.level);
		int most = ActorController.getArmies(from) - 1;
		// An amount out of range moves most. Example: 5 armies and amount 7 moves 4. With one
		// army, most is 0 and nothing moves.
		if (amount <= 0 || amount > most) {
			amount = most;
		}
		gs.armies[to.index] += amount;
		gs.armies[from.index] -= amount;
		ActorController.showArmies(to);
		ActorController.showArmies(from);
	}

	// A key for the board (PlayScreen): the keys of the battle panel in the battle (23), the end of a phase, else the
	// map (ActorController.handleKeyAction; fire 5 and the 5 key 12 confirm at the cursor like a tap on it, 20). The
	// left soft key 26 (CommandRouter -32) does what fire does: the panel's key (handleBattleKey 5) first, then these.
	// In the battle 4 (fire, the 5 key and the left soft key too) rolls the dice once while it goes on (33); it and 20
	// (a tap, and the end of the battle's delay) go on once it is decided: the conqueror moves in (25; a computer
	// player at once, his RenderFlags.armiesToMove armies), else the attacks go on (22); 3 retreats. 17 (the end button, the star
	// key), and the left soft key while nothing is selected, end a human's attacks (21) or his turn (36).
	public static boolean tryLevelKey(int key, BoardState level) {
		GameState gs = context.root.engine.state;
		RenderFlags player = gs.players[gs.currentPlayer];
		// end is worked out before key 26 is turned into 20 below; afterwards it could not be told
		// apart from a tap.
		boolean end = key == 17 || key == 26 && level.sourceTile == null;
		// The panel sees the left soft key as fire (5) and gets it before the map does.
		if (key == 26 && handleBattleKey(5, gs.playScreen.battle)) {
			return true;
		}
		if (key == 5 || key == 12 || key == 26) {
			// Fire-like keys roll the dice (4) in the battle and act as a tap (20) everywhere
			// else.
			key = gs.phase == 23 ? 4 : 20;
		}
		if (gs.phase == 23) {
			// In the battle, 4 always passes, 20 only once the outcome is decided, and 3 only
			// while undecided and for a human player.
			if (key != 4 && (key != 20 || gs.outcome == -1) && (key != 3 || gs.outcome != -1 || player.computer)) {
				return false;
			}
			// A retreat, or outcome 1, goes back to attacking (22). Undecided rolls again (33).
			// Otherwise the territory was taken and the conqueror moves in.
			if (key == 3 || gs.outcome == 1) {
				ActorController.setState((byte) 22, gs);
			} else if (gs.outcome == -1) {
				ActorController.setState((byte) 33, gs);
			} else if (!player.computer) {
				ActorController.setState((byte) 25, gs);
			} else {
				moveArmies(player.armiesToMove, gs);
				ActorController.setState((byte) 26, gs);
			}
			return true;
		}
		// Only a human player outside the automatic view (mode at or below 0) can end phases 21
		// and 36 with these keys.
		if (end && !player.computer && level.mode <= 0 && (gs.phase == 21 || gs.phase == 36)) {
			ActorController.setState(gs.phase == 21 ? (byte) 52 : (byte) 42, gs);
			return true;
		}
		return ActorController.handleKeyAction(key, level);
	}

	// Trades a set of the current player's cards (see canTradeCards): the three cards leave the hand and the
	// player gets the trade's armies to place (4, 6, 8, 10, 12, 15, then 5 more for every further trade).
	private static void tradeSet(GameState gs) {
		int p = gs.currentPlayer;
		short[] take = new short[3];
		int jokers = ActorController.countOccurrences((short) 4, gs);
		int found = 0;
		// Takes the first symbol that reaches three with jokers, using n of that symbol and jokers
		// for the rest. Two 2s and a joker give {2, 2, 4}. With n at 3 or more, all three are the
		// symbol.
		for (short v = 1; v <= 3 && found == 0; v++) {
			int n = ActorController.countOccurrences(v, gs);
			if (n + jokers >= 3) {
				for (int i = 0; i < 3; i++) {
					take[i] = i < n ? v : (short) 4;
				}
				found = 3;
			}
		}
		if (found == 0) {
			// One of each symbol, with a joker standing in for the missing one.
			for (short v = 1; v <= 3; v++) {
				take[found++] = ActorController.countOccurrences(v, gs) > 0 ? v : (short) 4;
			}
		}
		// Each taken value is removed once and the rest of the hand shifts left. The hand needs 9
		// slots, and slot 8 is cleared after each shift.
		for (int t = 0; t < 3; t++) {
			int count = gs.cardCounts[p];
			for (int i = 0; i < count; i++) {
				if (gs.hands[p][i] == take[t]) {
					for (int j = i; j < 8; j++) {
						gs.hands[p][j] = gs.hands[p][j + 1];
					}
					gs.hands[p][8] = 0;
					gs.cardCounts[p]--;
					break;
				}
			}
		}
		// Below five cards the next trade is no longer forced.
		if (gs.cardCounts[p] < 5) {
			gs.mustTrade[p] = false;
		}
		gs.tradeCount++;
		int value;
		if (gs.tradeCount <= 5) {
			// Trade 1 gives 4 armies, 5 gives 12, 6 gives 15 and 7 gives 20.
			value = 2 + 2 * gs.tradeCount;
		} else {
			value = 15 + 5 * (gs.tradeCount - 6);
		}
		gs.lastTradeValue = value;
		gs.armiesToPlace[p] += value;
	}

	// Blinks the current player's territories (their colour sprites; all territories with all) while the board
	// pans at the start of a turn.
	public static void showPlayerTiles(boolean shown, boolean all, BoardState level) {
		GameState gs = context.root.engine.state;
		for (int i = 0; i < 42; i++) {
			TileInfo tile = level.tiles[i];
			if (tile != null && (all || gs.owners[i] == gs.currentPlayer)) {
				ActorController.setVisible(shown, tile.icon);
			}
		}
	}

	// Selects entry index of a list: scrolled to and drawn; with notify the list also hears of it (-106, not chosen).
	// An index of -1 (nothing chosen yet, as OptionsScene's colour) is only remembered.
	public static void moveSelection(int index, boolean notify, Entity list) {
		if (index < 0) {
			list.mode = index;
		} else {
			selectEntry(index, true, notify, false, list);
		}
	}

	// The board leaves the turn pan (level.mode set below 0 by the caller): the pan stops and the blinking
	// territories of the current player are shown again.
	public static void stopPan(BoardState level) {
		level.cursorMode = 0;
		level.cursorStage = 0;
		showPlayerTiles(true, false, level);
	}

	// The territory at index i of the board, or null where the map has none (i = -1 is an unused neighbour slot).
	public static TileInfo tileAt(int i, BoardState board) {
		// Only negative indices are checked; i must stay below 42.
		if (i < 0) {
			return null;
		}
		return board.tiles[i];
	}

	// The player owning the territory, -1 while it is free.
	public static int ownerOf(TileInfo tile) {
		return GameUtil.context.root.engine.state.owners[tile.index];
	}

	// True when the territory is taken by some player.
	public static boolean isTaken(TileInfo tile) {
		return ownerOf(tile) != -1;
	}

	// True where the AI's board has no territory at index i.
	public static boolean isBlocked(int i, LookupTables lookup) {
		return tileAt(i, lookup.state) == null;
	}

	// True for the key territories of the map variant (flagged when the board is loaded).
	public static boolean isBonusCell(int i, LookupTables lookup) {
		TileInfo tile = tileAt(i, lookup.state);
		return tile != null && tile.keyTerritory;
	}

	// True when the player owns every territory of the continent.
	public static boolean holdsContinent(int player, SequenceState continent) {
		int[] owners = GameUtil.context.root.engine.state.owners;
		for (int i = 0; i < continent.count; i++) {
			if (owners[continent.territories[i]] != player) {
				return false;
			}
		}
		return true;
	}

	// The AI has picked its move: the board has to be drawn again.
	public static void onStateChanged(GameState state) {
		GameUtil.context.root.dirty = true;
	}

	// Buzz for the given time (the refusal of an illegal move), when vibration is switched on.
	public static void vibrate(int duration) {
		if (GameUtil.options().vibration) {
			GameUtil.vibrateDisplay(duration, GameUtil.getDisplay());
		}
	}

	// Sets the clip rectangle of the sprite; x and y are relative to its origin.
	public static void setClip(short x, short y, short width, short height, AbstractSprite sprite) {
		sprite.clipX = (short) (x + sprite.originX);
		sprite.clipY = (short) (y + sprite.originY);
		sprite.clipWidth = width;
		sprite.clipHeight = height;
	}

	// Moves the entity by (dx, dy) from where it is (its x, y in the parent).
	public static void moveEntity(short dx, short dy, Entity entity) {
		entity.x = (short) (entity.x + dx);
		entity.y = (short) (entity.y + dy);
		GameUtil.context.root.dirty = true;
	}

	// Moves the map of the board by (dx, dy) on the screen; the callers keep its scroll position. The territories
	// (TileInfo x, y: their place on the screen; icon and label on the screen's tile layer) move with it; on the
	// wrapping map (variant 2) each one takes, of its places one wrap width (wrapWidth) apart, the one nearest to the
	// cursor (cursorX).
	public static void moveMap(short dx, short dy, BoardState state) {
		moveEntity(dx, dy, state.anchorEntity);
		for (int i = 0; i < 42; i++) {
			TileInfo tile = state.tiles[i];
			if (tile == null) {
				continue;
			}
			int x = tile.x + dx;
			// Example: wrapWidth 400, cursorX 100, new x 350: 350 - 100 = 250 > 200, so x becomes
			// -50.
			if (state.variant == 2 && x - state.cursorX > state.wrapWidth / 2) {
				x -= state.wrapWidth;
			} else if (state.variant == 2 && state.cursorX - x > state.wrapWidth / 2) {
				x += state.wrapWidth;
			}
			// moved covers both dx and any wrap jump. It is taken before tile.x is overwritten, so
			// icon and label follow exactly.
			short moved = (short) (x - tile.x);
			tile.x = (short) x;
			tile.y = (short) (tile.y + dy);
			moveEntity(moved, dy, tile.icon);
			moveEntity(moved, dy, tile.label);
		}
	}

	// Keeps the scroll position of the map inside its bounds. The wrapping map (variant 2) is shifted by
	// its width instead of stopping at the sides. With all = false only the horizontal wrap is done.
	public static void clampScroll(boolean all, BoardState state) {
		if (state.variant == 2) {
			// One wrap per call keeps offsetX in [scrollMinX, scrollMinX + wrapWidth). With
			// scrollMinX 0 and width 400, -10 becomes 390 and the map moves along with it.
			if (state.offsetX < state.scrollMinX) {
				moveMap((short) (-state.wrapWidth), (short) 0, state);
				state.offsetX += state.wrapWidth;
			} else if (state.offsetX >= state.scrollMinX + state.wrapWidth) {
				moveMap((short) state.wrapWidth, (short) 0, state);
				state.offsetX -= state.wrapWidth;
			}
		} else if (all) {
			if (state.offsetX < state.scrollMinX) {
				// The map moves by the overshoot, so map and offsetX agree again at the bound.
				moveMap((short) (state.offsetX - state.scrollMinX), (short) 0, state);
				state.offsetX = state.scrollMinX;
			} else if (state.scrollMaxX < state.offsetX) {
				moveMap((short) (state.offsetX - state.scrollMaxX), (short) 0, state);
				state.offsetX = state.scrollMaxX;
			}
		}
		if (all) {
			if (state.offsetY < state.scrollMinY) {
				moveMap((short) 0, (short) (state.offsetY - state.scrollMinY), state);
				state.offsetY = state.scrollMinY;
			} else if (state.scrollMaxY < state.offsetY) {
				moveMap((short) 0, (short) (state.offsetY - state.scrollMaxY), state);
				state.offsetY = state.scrollMaxY;
			}
		}
	}

	// Ends the automatic view of the board (mode < 0, see ActorController.leaveAutoView): the view jumps to the
	// territory nearest to the cursor (done by updateBoardView right after) and the board is in map mode (0) again.
	public static void endAutoView(BoardState state) {
		ActorController.selectTarget(-1, state);
		state.moved = true;
		state.mode = 0;
	}

	// Phase machine: the turn passes to the next player still in the game (players without RenderFlags do not play).
	public static void advanceTurn(GameState state) {
		// At most six steps. When no player is alive, six steps bring currentPlayer back to where
		// it started.
		for (int i = 0; i < 6; i++) {
			state.currentPlayer = (byte) ((state.currentPlayer + 1) % 6);
			RenderFlags player = state.players[state.currentPlayer];
			if (player != null && player.alive) {
				break;
			}
		}
		ActorController.updatePlayerBar(state.playScreen.battle);
	}

	// Phase machine: true when no player has armies left to place (ends the claiming and the first placement).
	public static boolean allArmiesPlaced(GameState state) {
		for (int p = 0; p < 6; p++) {
			if (state.armiesToPlace[p] > 0) {
				return false;
			}
		}
		return true;
	}

	// The computer's fortify move is done: its source and target are no longer selected (the marks of the
	// reachable territories and the arrows go, as when a player takes the source back).
	public static void deselectSource(BoardState state) {
		// sourceTile must be set; it is used before being cleared.
		TileInfo source = state.sourceTile;
		selectTile(false, source);
		ActorController.reachesSameGroup(source.index, false, source);
		ActorController.placeArrows(source.index, false, false, state);
		state.sourceTile = null;
		state.targetTile = null;
		GameUtil.context.root.engine.state.selected = -1;
	}

	// Binds a key of the entity's key table (the root's keyCommands, 28 entries): while the key is held,
	// the repeat loop in risk.run sends this command instead of the key itself (0 = the key).
	public static void bindKey(int key, int command, Entity entity) {
		entity.keyCommands[key] = (short) command;
	}

	// Writes a big-endian 32-bit value at the record's offset and advances it (the reverse of ActorController.readInt).
	public static void writeInt(int value, SaveRecord record) {
		byte[] data = record.payload;
		int position = record.offset;
		// The payload must have 4 bytes free at offset. Example: 0x01020304 is written as 01 02 03
		// 04.
		record.offset += 4;
		data[position] = (byte) (value >> 24);
		data[position + 1] = (byte) (value >> 16);
		data[position + 2] = (byte) (value >> 8);
		data[position + 3] = (byte) value;
	}

	// Copies the first length bytes into the record at its offset and advances it.
	public static void writeBytes(byte[] bytes, int length, SaveRecord record) {
		System.arraycopy(bytes, 0, record.payload, record.offset, length);
		record.offset += length;
	}

	// Marks whether the part holds saved data.
	public static void setFull(boolean full, Buffer part) {
		part.full = full;
		part.changed = true;
	}

	// Fills keys with the resources the resource of key needs loaded first and returns their number.
	// The screen layouts (8-19) need the fonts (22): MenuState.onEvent and ActionScene.onTick read them while the screen is shown.
	public static int listDependencies(int key, int[] keys, AssetLoader loader) {
		// The resource index is the low 15 bits of the key. Only ids 8-19 have a dependency.
		int id = ActorController.extractBits(key, 32767, 0);
		if (id < 8 || id > 19) {
			return 0;
		}
		// The low 15 bits of this key are 22.
		keys[0] = 720918;
		return 1;
	}

	// The cache cell of a resource key (index = low 15 bits); null until loadBranch has created it.
	public static Cell slotAt(int key, AssetLoader loader) {
		return loader.cells[ActorController.extractBits(key, 32767, 0)];
	}

	// Reads the resource node.resourceId of the pack into node.values and marks the node complete (kind 6).
	// A resource starts at byte 0 of the chunk the table of the store gives for it: a varint slot count,
	// a varint entry count, then per entry a varint slot and the object that goes there (readObject).
	public static void loadNow(WidgetNode node) {
		SaveStore store = node.store;
		ActorController.loadTable(store);
		ResourceReader reader = store.reader;
		node.reader = reader;
		// Any stream still open is closed before the resource's chunk is opened.
		closeStream(reader);
		openStream(store.startChunks[node.resourceId], reader);
		node.values = new Object[ActorController.readVarShort(node)];
		for (int entries = ActorController.readVarShort(node); entries > 0; entries--) {
			int slot = ActorController.readVarShort(node);
			// A slot may be left null when no entry names it.
			node.values[slot] = readObject(node);
		}
		closeStream(reader);
		node.nextSlot = 0;
		node.loadState = 6;
	}

	// The display of the MIDlet (vibration).
	public static Display getDisplay() {
		return Display.getDisplay(GameUtil.midlet);
	}

	// Vibrates for the given time; 0 stops a running vibration.
	public static void vibrateDisplay(int duration, Display display) {
		display.vibrate(duration);
	}

	// Stops every sound slot of the input for good (rewound, not resumed when the game comes back).
	public static void stopAllSounds(PlayerInput input) {
		for (int i = 0; i < input.slots.length; i++) {
			ActorController.stopTrack(input.slots[i].track);
		}
	}

	// Restarts a track that the pause stopped (ActorController.stopPlayback) and clears its stop mark.
	public static void resumeTrack(Slot slot) {
		try {
			synchronized (ActorController.getPlayerInput()) {
				// If start throws, the exception is dropped and paused stays set.
				slot.clip.player.start();
				slot.paused = false;
			}
		} catch (Throwable ignored) {
		}
	}

	// Key handling of scrolling boxes (type 16) and lists (type 9), after their own handling:
	// a press or repeat of an arrow key of the box's axis (up/down when vertical, left/right otherwise)
	// steps the selection (lists) or the scroll (boxes); releasing select (command 5) on a list commits its entry.
	// A click (-124) of an entry ends at its list, which has chosen the entry (ActorController.handleEvent, -106).
	public static boolean handleEvent(Entity source, int event, int key, Entity box) {
		Entity selector = null;
		ItemBuffer pointer = ActorController.getPointer();
		int dir = 0;
		// -120 is a press and -119 a repeat. box.paused holds flag 8 (vertical) from readNode.
		if (event == -120 || event == -119) {
			if (box.paused) {
				if (key == 1) {
					dir = -1;
				} else if (key == 2) {
					dir = 1;
				}
			} else if (key == 3) {
				dir = -1;
			} else if (key == 4) {
				dir = 1;
			}
			if (dir != 0) {
				ActorController.stepSelection(dir, box);
				return true;
			}
			// left / right on a list's entry that holds a selector (an option row): the selector steps and chooses
			if (box.typeCode == 9 && box.mode >= 0 && (key == 3 || key == 4)) {
				// Child 1 of the entry is taken as its selector; it only steps when it is a list.
				selector = childAt(1, box.children[box.mode]);
				dir = key == 3 ? -1 : 1;
			}
		} else if (event == -117 && box.typeCode == 9 && !box.paused && (pointer.captured[0] == box.backArrow || pointer.captured[0] == box.forwardArrow)) {
			// a tap on an arrow of a selector: its row becomes the current one (as a click on it), then it steps
			ActorController.dispatchEvent(box, -124, 1, box.anchor);
			selector = box;
			dir = pointer.captured[0] == box.backArrow ? -1 : 1;
		} else if (event == -121 && key == 5 && box.typeCode == 9 && box.mode >= 0) {
			ActorController.dispatchEvent(box, -106, 1, box);
			return true;
		}
		if (selector != null && selector.typeCode == 9) {
			ActorController.stepSelection(dir, selector);
			ActorController.dispatchEvent(selector, -106, 1, selector);
			return true;
		}
		// A click is consumed by a list, so it goes no further up.
		return event == -124 && box.typeCode == 9;
	}

	// Presses (true) or releases a button; a button also counts as pressed while it has the focus (ActorController.handleEvent -128).
	// The button shows it (-127, detail 1 = pressed); a release is a click: -124 climbs to the list holding the button, which
	// selects and commits that entry (-106), or else to the screen, which runs the button's command (MenuState.onEvent).
	public static void setPressed(boolean pressed, Entity button) {
		// Nothing is sent when the state does not change, so a repeated press cannot click twice.
		if (button.paused == pressed) {
			return;
		}
		button.paused = pressed;
		context.root.dirty = true;
		// The released look is shown before the click, whose command may change the screen.
		ActorController.dispatchEvent(button, -127, pressed ? 1 : 0, button);
		if (!pressed) {
			ActorController.dispatchEvent(button, -124, 1, button);
		}
	}

	// A pointer is on the button: with focus it takes the input focus, with capture it becomes
	// the entity the pointer holds (ItemBuffer.captured[0]); false lets go of them.
	public static void setSelectionFlags(boolean focus, boolean capture, Entity button) {
		if (focus) {
			ActorController.giveFocus(button, context.root);
		}
		ItemBuffer pointer = ActorController.getPointer();
		if (capture) {
			pointer.captured[0] = button;
		} else if (pointer.captured[0] == button) {
			pointer.captured[0] = null;
		}
	}

	// The pointer left the button or was reset: the button lets go without a click.
	public static void clearSelection(Entity button) {
		if (button.paused) {
			button.paused = false;
			context.root.dirty = true;
			ActorController.dispatchEvent(button, -127, 0, button);
		}
	}

	// The first and the last entry of a list.
	public static Entity firstChild(Entity list) {
		return list.children[0];
	}

	public static Entity lastChild(Entity list) {
		// An empty list (childCount 0) fails here; the caller must make sure there are entries.
		return list.children[list.childCount - 1];
	}

	// The index-th child in the entity tree (first child target, then each child's nextSibling, as they are drawn).
	public static Entity childAt(int index, Entity parent) {
		Entity child = parent.target;
		for (int i = 0; i < index; i++) {
			// index must be below the number of children, otherwise a null child is dereferenced.
			child = child.nextSibling;
		}
		return child;
	}

	// The list's container has scrolled: the screen is drawn again.
	public static void updateBounds(Entity list) {
		context.root.dirty = true;
	}

	// The screen showing entity has changed and is drawn again.
	public static void refresh(Entity entity) {
		context.root.dirty = true;
	}

	// The arrows of a list (type 9): backArrow steps back, forwardArrow forward; they are enabled while there is
	// an entry that way (always with two entries or more when the list wraps, phase bit 2).
	public static void refreshList(Entity list) {
		if (list.forwardArrow == null || list.childCount <= 0) {
			return;
		}
		boolean wrap = (list.phase & 2) != 0;
		int count = list.childCount;
		// Without wrap, mode 0 of 3 entries turns the back arrow off and the forward arrow on.
		ActorController.setEnabled(wrap ? count > 1 : list.mode > 0, list.backArrow);
		ActorController.setEnabled(wrap ? count > 1 : list.mode < count - 1, list.forwardArrow);
	}

	// Selects entry index of a list (type 9). With show its container scrolls to the entry, the arrows follow
	// and the focus, when it is in the list, goes to the entry; with notify the list tells -106 (detail 1 = commit).
	public static void selectEntry(int index, boolean show, boolean notify, boolean commit, Entity list) {
		list.mode = index;
		list.index = index;
		Entity entry = list.children[index];
		if (show) {
			// The near edge is shown first and then the far edge, so an entry larger than the view
			// ends up showing its right and bottom.
			scrollIntoView(entry, false, list.viewport);
			scrollIntoView(entry, true, list.viewport);
			refreshList(list);
			Entity root = context.root;
			if (ActorController.isDescendantOf(root.focus, list)) {
				ActorController.giveFocus(entry, root);
			}
		}
		if (notify) {
			ActorController.dispatchEvent(list, -106, commit ? 1 : 0, list);
		}
	}

	// How far a child of a scrolled container lies outside its view, {x, y}: with far the part beyond the right
	// and bottom edges (> 0 = hidden there), else the offset from the left and top edges (< 0 = hidden there).
	public static void measureChild(short[] out, Entity child, boolean far, Entity container) {
		if (far) {
			// Example: child x 120, width 30, in a view at scrollX 0 with width 100 gives 50
			// hidden on the right.
			out[0] = (short) (child.x + child.width - (container.scrollX + container.width));
			out[1] = (short) (child.y + child.height - (container.scrollY + container.height));
		} else {
			out[0] = (short) (child.x - container.scrollX);
			out[1] = (short) (child.y - container.scrollY);
		}
	}

	// Scrolls the container just enough to show the child at its far (right/bottom) or near edge.
	public static void scrollIntoView(Entity child, boolean far, Entity container) {
		short[] offset = new short[2];
		measureChild(offset, child, far, container);
		short dx = 0;
		short dy = 0;
		if (far) {
			if (offset[0] > 0) {
				dx = offset[0];
			}
			if (offset[1] > 0) {
				dy = offset[1];
			}
		} else {
			if (offset[0] < 0) {
				dx = offset[0];
			}
			if (offset[1] < 0) {
				dy = offset[1];
			}
		}
		if (dx != 0 || dy != 0) {
			ActorController.scrollBy(dx, dy, container);
		}
	}

	// Free scrolling of the board while a direction key is held: the view moves by (x, y) each frame
	// (updateBoardView); moving = scroll to the selected tile instead.
	public static void setScrollStep(boolean moving, int x, int y, BoardState board) {
		board.moved = moving;
		board.stepX = (short) x;
		board.stepY = (short) y;
	}

	// The focus moved from previous to focus (diff = depth of focus - depth of previous in the anchor tree):
	// the entities that lost it, up to the common ancestor, hear -128 with 0, those that got it -128 with 1
	// (outermost first).
	public static void notifyFocusChange(Entity previous, Entity focus, int diff) {
		Vector gained = new Vector();
		Entity lost = previous;
		Entity got = focus;
		// The deeper side climbs first until both are at the same depth, then both climb together
		// up to the common ancestor. diff must match the real depths, otherwise a null anchor is
		// reached.
		for (; diff < 0; diff++) {
			ActorController.setFocus(false, lost);
			lost = lost.anchor;
		}
		for (; diff > 0; diff--) {
			gained.addElement(got);
			got = got.anchor;
		}
		while (lost != got) {
			ActorController.setFocus(false, lost);
			lost = lost.anchor;
			gained.addElement(got);
			got = got.anchor;
		}
		// gained is collected inner-first, so walking it backwards tells the outermost first.
		for (int i = gained.size() - 1; i >= 0; i--) {
			ActorController.setFocus(true, (Entity) gained.elementAt(i));
		}
		context.root.dirty = true;
	}

	// Reads one byte of the pack stream.
	public static byte readByte(ResourceReader reader) {
		byte[] bytes = reader.headerBuffer;
		ActorController.readFully(bytes, 0, 1, reader);
		return bytes[0];
	}

	// Reads one byte of the buffer at its position and advances it.
	public static byte readByte(Buffer buffer) {
		return buffer.bytes[buffer.pos++];
	}

	// Reads a big-endian 16-bit value of the pack stream.
	public static short readShort(ResourceReader reader) {
		byte[] bytes = reader.headerBuffer;
		ActorController.readFully(bytes, 0, 2, reader);
		// The high byte's sign shifts out of the short; the low byte is masked so it does not
		// spread its sign.
		return (short) ((bytes[0] << 8) | (bytes[1] & 255));
	}

	// Opens chunk number chunk of the pack: the resource named by the reader's path followed by the number
	// ("/gamelib.0", "/gamelib.1", ...). The reader keeps the chunk number (readFully goes on with the next
	// chunk when this one is used up) and counts the bytes read in the chunk from 0 again.
	public static void openStream(int chunk, ResourceReader reader) {
		String name = ActorController.decodeString(reader.sourcePath) + chunk;
		// Named chunks are looked up through the class's resources.
		reader.stream = reader.getClass().getResourceAsStream(name);
		reader.chunk = chunk;
		reader.readCount = 0;
	}

	public static void closeStream(ResourceReader reader) {
		try {
			if (reader.stream != null) {
				reader.stream.close();
			}
		} catch (Exception e) {
		}
		reader.stream = null;
	}

	// Skips count bytes of the pack stream.
	public static void skipBytes(int count, ResourceReader reader) {
		ActorController.readFully(new byte[count], 0, count, reader);
	}

	// Reads the base part of an entity record of the pack (varints unless marked): x, y, width, height;
	// a flag byte (1 hidden, 2 enabled, 4 clips its children / fills, 8 vertical, 16 centred, 32 on);
	// a stage byte, only for the types whose constructor sets stage -1; the command (weight); the mode;
	// the export (k + 1: the entity also goes into slot k; 0: none); the number of children and the children.
	public static void readNode(WidgetNode node, Entity entity) {
		ResourceReader reader = node.reader;
		entity.x = ActorController.readVarShort(node);
		entity.y = ActorController.readVarShort(node);
		entity.width = ActorController.readVarShort(node);
		entity.height = ActorController.readVarShort(node);
		byte flags = readByte(reader);
		if ((flags & 1) != 0) {
			// Flag 1 only hides. An entity without it keeps whatever shown its constructor gave.
			entity.shown = false;
		}
		entity.dirty = (flags & 2) != 0;
		entity.visible = (flags & 4) != 0;
		entity.paused = (flags & 8) != 0;
		entity.centered = (flags & 16) != 0;
		entity.locked = (flags & 32) != 0;
		// The stage byte is present only for types whose constructor set -1; reading it for other
		// types would shift all the following fields.
		if (entity.stage == -1) {
			entity.stage = readByte(reader);
		}
		entity.command = ActorController.readVarShort(node);
		entity.mode = ActorController.readVarShort(node);
		int exported = ActorController.readVarShort(node);
		if (exported != 0) {
			// An export of k + 1 fills slot k, so 0 can mean none.
			node.values[exported - 1] = entity;
		}
		for (int count = ActorController.readVarShort(node); count > 0; count--) {
			// Children are appended in record order, so the first one read is drawn first.
			link(entity, (Entity) readObject(node));
		}
	}

	// Reads an entity of the pack (type -1: any entity; readObject reads whatever object comes).
	public static Object readWidget(byte type, boolean create, boolean shared, WidgetNode node) {
		return readObject(node);
	}

	// Reads a sprite of the pack (type -21: an image or a frame set; null when there is none).
	public static Object readSprite(byte type, boolean create, boolean shared, WidgetNode node) {
		return readObject(node);
	}

	// Reads one object of the pack: a tag byte, then its data.
	// 0 null; 1 text or bytes (varint length, the bytes; a text ends with its 0) -> ByteKey type 3;
	// 2 int array (u16 count, big-endian ints) -> ByteKey type 2; 3 short[] (varint count, varints);
	// 4 image (int length, PNG bytes) -> ImageSprite; 5 frame set (the image object, varint frame count, 8 varints
	// a frame: source x, y, w, h, offset x, y, advance x, y) -> Pack; 6 font (varint length and metric bytes,
	// 256 bytes char -> glyph code, varint count and varints glyph code -> frame, the frame set object) -> ObjectSlot 2;
	// 7 sound (varint length and MIME type bytes, int length and data bytes) -> ObjectSlot 0;
	// 8 entity (readEntity); 9 reference (varint slot: an object read before).
	private static Object readObject(WidgetNode node) {
		ResourceReader reader = node.reader;
		switch (readByte(reader)) {
		case 1: {
			ByteKey text = new ByteKey(3);
			ActorController.readData(node, text);
			return text;
		}
		case 2: {
			ByteKey values = new ByteKey(2);
			ActorController.readData(node, values);
			return values;
		}
		case 3: {
			short[] values = new short[ActorController.readVarShort(node)];
			for (int i = 0; i < values.length; i++) {
				values[i] = ActorController.readVarShort(node);
			}
			return values;
		}
		case 4: {
			int length = readSize(reader);
			byte[] png = new byte[length];
			ActorController.readFully(png, 0, length, reader);
			ImageSprite sprite = new ImageSprite();
			sprite.image = Image.createImage(png, 0, length);
			return sprite;
		}
		case 5: {
			Pack frames = new Pack();
			frames.image = (AbstractSprite) readObject(node);
			// Eight values per frame: 3 frames give 24 shorts.
			short[] table = new short[ActorController.readVarShort(node) << 3];
			for (int i = 0; i < table.length; i++) {
				table[i] = ActorController.readVarShort(node);
			}
			frames.table = table;
			return frames;
		}
		case 6: {
			ObjectSlot font = new ObjectSlot(2);
			Palette layout = new Palette();
			layout.metrics = new byte[ActorController.readVarShort(node)];
			ActorController.readFully(layout.metrics, 0, layout.metrics.length, reader);
			byte[] chars = new byte[256];
			ActorController.readFully(chars, 0, 256, reader);
			layout.charMap = new short[256];
			for (int i = 0; i < 256; i++) {
				// Masking keeps bytes 128-255 positive, so they index glyph codes 128-255.
				layout.charMap[i] = (short) (chars[i] & 255);
			}
			layout.glyphMap = new short[ActorController.readVarShort(node)];
			for (int i = 0; i < layout.glyphMap.length; i++) {
				layout.glyphMap[i] = ActorController.readVarShort(node);
			}
			font.fontLayout = layout;
			font.glyphs = (Pack) readObject(node);
			return font;
		}
		case 7: {
			ObjectSlot sound = new ObjectSlot(0);
			byte[] type = new byte[ActorController.readVarShort(node)];
			ActorController.readFully(type, 0, type.length, reader);
			sound.clip.mimeType = new String(type);
			byte[] data = new byte[readSize(reader)];
			ActorController.readFully(data, 0, data.length, reader);
			sound.clip.data = data;
			return sound;
		}
		case 8:
			return readEntity(node);
		case 9:
			// A reference must point to a slot filled earlier. loadNow stores an entry only after
			// it is fully read, so a reference to the entry itself gives null.
			return node.values[ActorController.readVarShort(node)];
		}
		return null;
	}

	// Reads an entity record of the pack: its type byte, then the parts of that type. Sprites (10, 15):
	// readFlags, and the entity shows the sprite (setSprite). Lists 12, 14: the base part, then readChildren.
	// Text (8): the base part, the text object, the font object, the alignment byte (0 left, 1 centre, 2 right)
	// and the wrap byte, then it is laid out. Rectangle (19): the base part and the colour bytes r, g, b.
	// List (9): the base part and its phase byte; a list (9) or scroll box (16) steps through the children of its
	// first child (the viewport), and the two children of its second child, when there, are its arrows.
	private static Entity readEntity(WidgetNode node) {
		ResourceReader reader = node.reader;
		Entity entity = new Entity(readByte(reader));
		switch (entity.typeCode) {
		case 10:
		case 15:
			ActorController.readFlags(node, entity);
			setSprite(entity.drawable, entity);
			break;
		case 12:
		case 14:
			readNode(node, entity);
			ActorController.readChildren(node, entity);
			break;
		case 8: {
			readNode(node, entity);
			ByteKey text = (ByteKey) readObject(node);
			ObjectSlot font = (ObjectSlot) readObject(node);
			entity.align = readByte(reader);
			entity.locked = readByte(reader) != 0;
			// setText lays the text out, but relayout returns at once while the font is still
			// unset.
			if (text != null) {
				setText(text, entity);
			}
			ActorController.setFont(font, entity);
			break;
		}
		case 19:
			readNode(node, entity);
			entity.attributes[0] = (short) (readByte(reader) & 255);
			entity.attributes[1] = (short) (readByte(reader) & 255);
			entity.attributes[2] = (short) (readByte(reader) & 255);
			break;
		case 9:
		case 16: {
			readNode(node, entity);
			if (entity.typeCode == 9) {
				entity.phase = readByte(reader);
			}
			// A list or scroll box must have a first child, otherwise view is null here.
			Entity view = entity.target;
			entity.viewport = view;
			int count = 0;
			for (Entity child = view.target; child != null; child = child.nextSibling) {
				count++;
			}
			entity.childCount = count;
			entity.children = new Entity[count];
			for (int i = 0; i < count; i++) {
				entity.children[i] = childAt(i, view);
			}
			Entity arrows = view.nextSibling;
			// Arrows are taken only when the second child has at least two children.
			if (arrows != null && arrows.target != null && arrows.target.nextSibling != null) {
				entity.backArrow = arrows.target;
				entity.forwardArrow = arrows.target.nextSibling;
			}
			break;
		}
		default:
			readNode(node, entity);
		}
		return entity;
	}

	// Reads a big-endian 32-bit value of the pack stream.
	private static int readSize(ResourceReader reader) {
		// Calls run left to right, so the high half is read first. The low half is masked against
		// sign extension.
		return readShort(reader) << 16 | readShort(reader) & 65535;
	}

	// Stores length bytes of data as the newest record of the record store name (created when create is set).
	public static void writeRecord(ByteKey name, byte[] data, int length, boolean create) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(ActorController.decodeString(name), create);
			if (store.getNumRecords() > 0) {
				// The newest record id is overwritten. Any failure, including a missing store, is
				// dropped silently.
				store.setRecord(store.getNextRecordID() - 1, data, 0, length);
			} else {
				store.addRecord(data, 0, length);
			}
		} catch (Exception e) {
		}
		// The store is closed whether or not the write succeeded.
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	// How many values the key can hold without growing: bytes of a text key (type 3), ints otherwise.
	public static int capacity(ByteKey key) {
		if (key.type == 3) {
			return key.data == null ? 0 : key.data.length;
		}
		return key.ints == null ? 0 : key.ints.length;
	}

	// Unpins the resource of key (the reverse of pinAsset); its cell is freed when no screen holds it either.
	public static void unloadAsset(int key, AssetLoader loader) {
		int index = ActorController.extractBits(key, 32767, 0);
		// Pins are counted in the low 16 bits. The cell is freed only when both pins and the low
		// 14 bits of refCount are zero.
		loader.pinCounts[index] = ActorController.addToBitField(loader.pinCounts[index], -1, 65535, 0);
		Cell cell = loader.cells[index];
		if (cell != null && ActorController.extractBits(loader.pinCounts[index], 65535, 0) <= 0
				&& ActorController.extractBits(cell.refCount, 16383, 0) == 0) {
			ActorController.clearCell(cell);
		}
	}

	// Binds a sound (an ObjectSlot of kind 0, or null) to a playback slot: the player of the sound
	// bound before is closed, the one of the new sound is created.
	public static void bindSlot(ObjectSlot sound, Slot slot) {
		ActorController.closeSound(slot);
		slot.owner = sound;
		slot.paused = false;
		// slot.clip is replaced only when a player could be created for the new sound.
		if (sound != null && ActorController.createSound(sound.clip)) {
			slot.clip = sound.clip;
		}
	}

	// Whether the slot plays its sound in a loop (true) or once.
	public static void setLooping(boolean loop, Slot slot) {
		slot.loop = loop;
	}

	// Starts the sound of the slot, looping or once, at the volume level of the input.
	public static void startTrack(Slot slot) {
		SoundClip clip = slot.clip;
		if (clip == null || clip.player == null) {
			return;
		}
		try {
			synchronized (ActorController.getPlayerInput()) {
				// A loop count of -1 makes the player repeat without end.
				clip.player.setLoopCount(slot.loop ? -1 : 1);
				slot.paused = false;
			}
			// The volume is applied before start so the track begins at the right level.
			updateVolume(slot);
			synchronized (ActorController.getPlayerInput()) {
				clip.player.start();
			}
		} catch (Throwable e) {
		}
	}

	// The root's answer to -104, which its first tick sends (Entity(4) puts itself on the tick list): it leaves
	// the tick list and boots, -102 opens the start-up screens.
	public static void activate(Entity root) {
		// Leaving the tick list first stops -104 from being sent again on the next frame.
		ActorController.detachChild(root, root.tickList);
		root.engine.commands.route(-102);
	}

	// Sets position and size of an entity.
	public static void setBounds(short x, short y, short width, short height, Entity entity) {
		ActorController.setPosition(x, y, entity);
		ActorController.setSize(width, height, entity);
	}

	// The entity that takes the focus when entity is asked to: entity itself, or else its nearest
	// ancestor that is enabled and shown (the root at the latest).
	public static Entity focusTarget(Entity entity) {
		// dirty is the enabled flag (readNode flag 2).
		while (entity.anchor != null && (!entity.dirty || !entity.shown)) {
			entity = entity.anchor;
		}
		return entity;
	}

	// The child of parent drawn just before child (children are hit-tested from the top one down):
	// null when child is the first one; the last child when child is null.
	public static Entity nextSibling(Entity child, Entity parent) {
		Entity node = parent.target;
		if (node == child) {
			return null;
		}
		while (node != null && node.nextSibling != child) {
			node = node.nextSibling;
		}
		return node;
	}

	// The glyph code of a character in the font; 0 = the character is not drawn.
	public static byte mapChar(byte c, Palette font) {
		// Masking makes characters 128-255 index the table instead of going negative.
		return (byte) font.charMap[c & 255];
	}

	// The frame of a glyph code in the glyph Pack of the font; 255 = no glyph.
	public static int glyphIndex(byte code, Palette font) {
		return font.glyphMap[code & 255];
	}

	// Marks a territory as one the selected army may move to (the fortify reach), or clears the mark.
	public static void markTile(boolean marked, TileInfo tile) {
		tile.reachable = marked;
	}

	// Lays an entity out again. A text (type 8) is measured for its text, font and width: on one line
	// (mode = length, attributes[0] = width), or, when it wraps (locked), in rows (counters: last character
	// << 16 | first character, attributes: widths, scrollY: number of rows) broken after spaces and at line
	// ends. Other entities update the bounds of their children.
	public static void relayout(Entity entity) {
		if (entity.typeCode != 8) {
			updateBounds(entity);
			return;
		}
		ObjectSlot font = entity.font;
		if (font == null) {
			return;
		}
		ByteKey text = entity.text;
		int length = sizeOf(text.data);
		entity.mode = length;
		// Example without wrap: "abc" gives mode 3 and attributes[0] = the width of the three
		// characters.
		if (!entity.locked) {
			if (entity.attributes == null) {
				entity.attributes = new short[1];
			}
			entity.attributes[0] = (short) textWidth(text, 0, length, true, font);
		} else {
			int maxWidth = entity.width;
			int[] rows = new int[length + 1];
			short[] widths = new short[length + 1];
			int count = 0;
			int start = 0;
			while (start < length) {
				int i = start;
				int lastSpace = -1;
				boolean lineEnd = false;
				while (i < length) {
					int kind = ActorController.charClass(text.data[i]);
					if ((kind & 16) != 0) {
						lineEnd = true;
						break;
					}
					if ((kind & 2) != 0) {
						lastSpace = i;
					}
					// i > start puts at least one character in each row, so a character wider than
					// the entity cannot stall the loop.
					if (i > start && textWidth(text, start, i - start + 1, true, font) > maxWidth) {
						break;
					}
					i++;
				}
				int end;
				int next;
				if (lineEnd) {
					end = i;
					next = i + 1;
				} else if (i >= length) {
					end = length;
					next = length;
				} else if (lastSpace > start) {
					end = lastSpace;
					next = lastSpace + 1;
				} else {
					// With no space to break at, the word is cut and character i starts the next
					// row.
					end = i;
					next = i;
				}
				// Trailing spaces do not count in the row's end or width.
				while (end > start && (ActorController.charClass(text.data[end - 1]) & 2) != 0) {
					end--;
				}
				// Characters 0-4 give 4 << 16 | 0 = 262144. An empty row stores start - 1 as its
				// last character.
				rows[count] = ((end - 1) << 16) | start;
				widths[count] = (short) textWidth(text, start, end - start, true, font);
				count++;
				start = next;
			}
			int[] lines = new int[count];
			short[] lineWidths = new short[count];
			System.arraycopy(rows, 0, lines, 0, count);
			System.arraycopy(widths, 0, lineWidths, 0, count);
			entity.counters = lines;
			entity.attributes = lineWidths;
			entity.scrollY = (short) count;
			// A scrollX past the last row goes back to 0.
			if (entity.scrollX > count - 1) {
				entity.scrollX = 0;
			}
		}
		entity.layoutWidth = entity.width;
		context.root.dirty = true;
	}

	// Saves (mode 1) or reads back (mode 0) the profile store "a1" of the pair.
	public static void applyShortcut(int mode, ShortcutPair pair) {
		ActorController.persistState(mode, pair.second);
	}

	// Packs a pointer position and the pointer number into one event argument:
	// x in bits 18-31, y in bits 4-17, the pointer in bits 0-3 (PlayScreen.onEvent unpacks it).
	public static int packPointer(short[] point, byte pointer) {
		// Coordinates keep 14 bits (0-16383). Example: x 100, y 50, pointer 1 gives 26214400 + 800
		// + 1 = 26215201.
		return (point[0] & 0x3fff) << 18 | (point[1] & 0x3fff) << 4 | pointer & 15;
	}

	public static short[] makePoint(short x, short y) {
		short[] point = new short[2];
		point[0] = x;
		point[1] = y;
		return point;
	}

	// The newest screen of the navigation stack.
	public static MenuState firstEntry(Link link) {
		return link.top;
	}

	// Sets the text to length bytes of bytes from offset, followed by the terminating 0.
	public static void initBytes(byte[] bytes, int offset, int length, ByteKey key) {
		// The extra byte stays 0 and ends the text.
		byte[] data = new byte[length + 1];
		System.arraycopy(bytes, offset, data, 0, length);
		key.data = data;
	}

	// Sets the text to the decimal digits of value.
	public static void initNumber(int value, ByteKey key) {
		byte[] digits = Integer.toString(value).getBytes();
		initBytes(digits, 0, digits.length, key);
	}

	// A text of the single character c.
	public static ByteKey textOf(byte c) {
		ByteKey key = new ByteKey(3);
		byte[] chars = new byte[1];
		chars[0] = c;
		initBytes(chars, 0, 1, key);
		return key;
	}

	// Length of a 0-terminated text.
	public static int sizeOf(byte[] text) {
		int length = 0;
		// Stops at the first 0 or at the end of the array.
		while (length < text.length && text[length] != 0) {
			++length;
		}
		return length;
	}

	// Size of the record of a group: the magic and the group id, then each part as its full flag and its bytes.
	public static int sizeOf(BlockGroup group) {
		// Example: two parts of capacity 10 and 20 give 8 + 14 + 24 = 46 bytes.
		int size = 8;
		for (int i = 0; i < group.partCount; i++) {
			size += 4 + group.parts[i].capacity;
		}
		return size;
	}

	// Registers a cheat code: id = slot in engine.widgets, code = the key codes, codeLength = their number,
	// digitCount = the number of digits typed after them (the widget's argument).
	public static void initWidget(int id, int[] code, int codeLength, int digitCount, Widget widget) {
		widget.id = id;
		widget.code = code;
		widget.codeLength = codeLength;
		widget.digitCount = digitCount;
	}

	// Whether the track of the slot is playing.
	public static boolean isActive(Slot slot) {
		return slot.clip != null && ActorController.getPlayerState(slot.clip) == Player.STARTED;
	}

	// Whether a screen change is in progress (a screen loading or one being unloaded).
	public static boolean isBusy(GameController controller) {
		return controller.pendingLoad != null || controller.currentLoad != null;
	}

	// The application loses the screen: freezes the game clock and queues the pause event.
	public static void pause(risk app) {
		// A second pause keeps the time of the first.
		if (app.pauseStart == -1) {
			app.pauseStart = (int) System.currentTimeMillis();
		}
		ActorController.postEvent(-1, 2, app);
	}

	// Reads a big-endian int from the stream into the header buffer (the pack header, before the chunk count applies).
	public static int readInt(ResourceReader reader) {
		byte[] bytes = reader.headerBuffer;
		try {
			int done = 0;
			while (done < 4) {
				int read = reader.stream.read(bytes, done, 4 - done);
				// On end of stream, the bytes not read keep their earlier values.
				if (read < 0) {
					break;
				}
				done += read;
			}
		} catch (Exception e) {
		}
		return (bytes[0] & 255) << 24 | (bytes[1] & 255) << 16 | (bytes[2] & 255) << 8 | bytes[3] & 255;
	}

	// The newest record of the record store, read into into at offset (a new array when into is null);
	// null when the store or the record does not exist.
	public static byte[] readRecord(ByteKey name, byte[] into, int offset, boolean create) {
		RecordStore store = null;
		byte[] data = null;
		try {
			store = RecordStore.openRecordStore(ActorController.decodeString(name), create);
			// Assumes the newest id still exists. A deleted record throws and gives null.
			int id = store.getNextRecordID() - 1;
			if (into == null) {
				data = store.getRecord(id);
			} else {
				store.getRecord(id, into, offset);
				data = into;
			}
		} catch (Exception e) {
			data = null;
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
		return data;
	}

	// After an interruption: applies the volume level again to the sound slots.
	public static void refreshSound(PlayerInput input) {
		ActorController.setVolume(input.volume, input);
	}

	// Applies the volume level (0-255) of the input to the player of the slot.
	public static void updateVolume(Slot slot) {
		PlayerInput input = ActorController.getPlayerInput();
		synchronized (input) {
			SoundClip clip = slot.clip;
			if (clip != null && clip.player != null) {
				VolumeControl control = (VolumeControl) clip.player.getControl("VolumeControl");
				if (control != null) {
					// Level 255 gives 100, and 128 gives 50.
					control.setLevel(input.volume * 100 / 255);
				}
			}
		}
	}

	// Soft key feedback: pressing shows the item selected, releasing lets it go (as select does on a menu item).
	public static void pressButton(boolean pressed, Entity item) {
		ActorController.dispatchEvent(item, pressed ? -120 : -121, 5, item);
	}

	// Shows the soft key of the holder and lets its key press it (hidden and inactive while it has no command).
	public static void setHolderActive(boolean active, Holder holder) {
		holder.softKey.active = active;
		ActorController.setVisible(active, holder.softKey);
	}

	// Key press (released false) or release of a key cell: remembers the held key for the repeat in risk.run
	// (which repeats the key as its binding, keyCommands[key]) and sends -120 / -121 with the key to the focus.
	public static void dispatchKey(int key, boolean released, Entity root) {
		if (key == 0) {
			return;
		}
		if (!released) {
			root.mode = key;
			// Only a release of the held key stops the repeat; releasing another key leaves it
			// running.
			root.tickCount = Integer.MAX_VALUE;
		} else if (root.mode == key) {
			root.mode = 0;
		}
		ActorController.dispatchEvent(root.focus, released ? -121 : -120, key, root.focus);
	}

	// Key cell of a key code: 1-4 up/down/left/right, 5 fire, 7-16 digits 0-9, 17 star, 18 pound,
	// 22 clear, 23 back, 26 left soft key, 27 right soft key; 0 = not used.
	public static int toCell(int keyCode, GameCanvas canvas) {
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			// KEY_NUM0 to KEY_NUM9 map to cells 7 to 16.
			return keyCode - Canvas.KEY_NUM0 + 7;
		}
		switch (keyCode) {
			case Canvas.KEY_STAR:
				return 17;
			case Canvas.KEY_POUND:
				return 18;
			// These negative codes are mapped before getGameAction, which may throw for codes it
			// does not know.
			case -6:
			case -21:
				return 26;
			case -7:
			case -22:
				return 27;
			case -8:
				return 22;
			case -11:
				return 23;
			default:
				break;
		}
		int action = 0;
		try {
			action = canvas.getGameAction(keyCode);
		} catch (Exception e) {
		}
		switch (action) {
			case Canvas.UP:
				return 1;
			case Canvas.DOWN:
				return 2;
			case Canvas.LEFT:
				return 3;
			case Canvas.RIGHT:
				return 4;
			case Canvas.FIRE:
				return 5;
			default:
				return 0;
		}
	}

	// Writes a big-endian short at the buffer position.
	public static void writeShort(short value, Buffer buffer) {
		ActorController.writeByte((byte) (value >> 8), buffer);
		ActorController.writeByte((byte) value, buffer);
	}

	// Width in pixels of length characters of the text from offset in the font: each character advances by its
	// advance width, plus its leading after the first one; with trimLast the last one counts its glyph width only.
	public static int textWidth(ByteKey text, int offset, int length, boolean trimLast, ObjectSlot font) {
		int width = 0;
		for (int i = 0; i < length; i++) {
			width += ActorController.glyphWidth(text.data[offset + i], i == 0, trimLast && i == length - 1, font);
		}
		return width;
	}

	// A new random key sequence for the key tester: each key drawn from its key set.
	public static void randomizeKeys(PulseTimer timer) {
		int[] keys = timer.sequences[0];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = timer.keyPool[ActorController.randomBelow(timer.keyPool.length)];
		}
	}

	// Ticks every entity of the tick list (root.tickList) that has a handler; the root (type 4) is told -104. Entities removed meanwhile
	// are left as null (ActorController.detachChild marks the list locked) and dropped afterwards.
	public static void advanceFrame(int now, int delta, Entity list) {
		Vector entities = list.items;
		// size() is read on every pass, so entities added during a tick are ticked in the same
		// frame.
		for (int i = 0; i < entities.size(); i++) {
			Entity entity = (Entity) entities.elementAt(i);
			if (entity != null && entity.handler != null) {
				entity.handler.onTick(now, delta);
			} else if (entity != null && entity.typeCode == 4) {
				ActorController.dispatchEvent(entity, -104, 0, entity);
			}
		}
		// Nulls are removed only after the loop, so the indices stay valid while ticking.
		if (list.locked) {
			for (int i = entities.size() - 1; i >= 0; i--) {
				if (entities.elementAt(i) == null) {
					entities.removeElementAt(i);
				}
			}
			list.locked = false;
		}
	}

	// The screen that command id opens (registered in the CommandHandler constructor), or null when there is none.
	// A screen's kind is its own number, not the command: the board (-9) is 31 and the first splash (-1) is 4.
	public static MenuState find(int id, CommandRouter router) {
		return (MenuState) router.screens.get(new Integer(id));
	}

	// Pops screens off the navigation stack until depth of them are left.
	public static void popTo(int depth, Link link) {
		while (link.depth > depth) {
			ActorController.unlinkFirst(link);
		}
	}

	// Opens a screen: it goes on top of the navigation stack and the GameController loads it. The screen on top stays
	// as it is (pushed again, its next would be itself).
	public static void openScreen(MenuState screen, CommandRouter router) {
		if (firstEntry(router.menus) == screen) {
			return;
		}
		ActorController.pushEntry(screen, router.menus);
		ActorController.enqueue(screen, router.loader);
	}

	// Leaves the game: saves as destroyApp does, then ends the MIDlet.
	public static void quit(Entity root) {
		if (!midlet.stopped) {
			// stopped makes sure the save runs only once.
			midlet.stopped = true;
			ActorController.saveAll(root);
		}
		midlet.notifyDestroyed();
	}

	// The option settings (Toggle: the vibration switch), made on first use.
	public static Toggle options() {
		if (context.toggle == null) {
			context.toggle = new Toggle();
		}
		return context.toggle;
	}

	// Turns the vibration option on or off (-87 / -88).
	public static void setVibration(boolean enabled) {
		options().vibration = enabled;
		keepOptions();
	}

	// Keeps the sound and the vibration switch in the profile, part 1 of the save store (1 on, 0 off), which is written
	// with the rest (ActorController.saveAll) and put in force again at the next start (ShortcutPair).
	public static void keepOptions() {
		Entity root = context.root;
		Buffer part = ActorController.getPart(1, root.engine.shortcut.second);
		// Sound comes first and vibration second; a reader of part 1 must take the bytes in this
		// order.
		ActorController.writeByte((byte) (root.engine.session.soundOn ? 1 : 0), part);
		ActorController.writeByte((byte) (options().vibration ? 1 : 0), part);
		setFull(true, part);
	}

	// Wipes a record store group: every part loses its data and is written out at the next save.
	public static void clear(BlockGroup group) {
		for (int i = 0; i < group.parts.length; i++) {
			Buffer part = group.parts[i];
			part.pos = 0;
			part.full = false;
			part.changed = true;
		}
	}

	// Whether an entity type is type or derives from it (parentTypes holds each type's parent, -1 at the top).
	public static boolean hasType(byte type, byte parent) {
		byte kind = type;
		// Every entry of parentTypes is -1, so a type matches only itself. A parent of -1 always
		// matches. Types of 20 or more would index past the table.
		while (kind != parent && kind != -1) {
			kind = parentTypes[kind];
		}
		return kind == parent;
	}

	// A colour as the short[3] {r, g, b} that ActorController.setColor sets.
	public static short[] rgb(int r, int g, int b) {
		short[] colour = new short[3];
		colour[0] = (short) r;
		colour[1] = (short) g;
		colour[2] = (short) b;
		return colour;
	}

	public static int[] toIntArray(short[] values) {
		int[] result = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i];
		}
		return result;
	}

	// Whether the resource of a cell has been read.
	public static boolean isLoaded(Cell cell) {
		return ActorController.isComplete(cell.node);
	}

	// The label of the soft key a holder shows (the button's first child).
	public static Entity labelOf(Holder holder) {
		return childAt(0, holder.softKey);
	}

	// Whether an entity is in the root's tick list.
	public static boolean isTicking(Entity entity) {
		return ActorController.hasChild(entity, context.root.tickList);
	}

	// Shows (true) or hides the loading state while a screen is being swapped.
	public static void setLinked(boolean shown, LoadingState loading) {
		loading.active = shown;
		context.root.dirty = true;
	}

	// Pins a resource so that it stays loaded while no screen uses it, and loads it now.
	public static void pinAsset(int key, AssetLoader loader) {
		int index = ActorController.extractBits(key, 32767, 0);
		loader.pinCounts[index] = ActorController.addToBitField(loader.pinCounts[index], 1, 65535, 0);
		// Loading and releasing at once leaves the pin as the only thing holding the resource.
		ActorController.releaseCell(ActorController.loadResource(key));
	}

	// Clears the entity's counters from..to-1.
	public static void resetRange(int from, int to, Entity entity) {
		for (int i = from; i < to; i++) {
			entity.counters[i] = 0;
		}
	}

	// Sends entity to target with the given mode; at once puts it on target's position.
	public static void moveFocus(int mode, boolean atOnce, Entity entity, Entity target) {
		entity.target = target;
		entity.mode = mode;
		if (atOnce) {
			ActorController.setPosition(target.x, target.y, entity);
		}
	}

	// Sets up the players of a game mode and starts the game (ActorController.setState 0): chosenPlayerCount players, in mode 0
	// (quick game) and 1 (one player, OptionsScene) the human first and computer players after him, each with a row of
	// the AI table LookupTables.profiles; in mode 2 two humans with the colours chosen on SettingsScreen. A colour of -1
	// (colors[0]) is not chosen yet: ActorController.dealColors deals the colours. speed is how long a computer
	// player waits between its moves (GameState.moveDelay: 0 fast, 1 normal, 2 slow).
	public static void setMode(byte mode, GameState state) {
		if (mode == 2) {
			state.colors[0] = state.chosenColors[0];
			state.colors[1] = state.chosenColors[1];
		} else if (state.colors[0] == -1) {
			ActorController.dealColors(state);
		}
		state.gameMode = mode;
		state.playerCount = state.chosenPlayerCount;
		// Speed 0, 1 and 2 give 0, 25 and 50.
		state.moveDelay = 25 * state.speed;
		for (int p = 0; p < 6; p++) {
			RenderFlags player = null;
			if (p < state.playerCount) {
				player = new RenderFlags();
				// Player 0 is always human; in mode 2 every player is.
				player.computer = p > 0 && mode != 2;
				// Every player, human or not, draws a profile.
				player.aiProfile = ActorController.randomBelow(state.lookup.profiles.length);
			}
			state.players[p] = player;
		}
		ActorController.setState((byte) 0, state);
	}
}
