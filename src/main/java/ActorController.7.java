import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.media.Manager;

public class ActorController {

	/**
	 * <p>Shows the slots that match each paint and stores how many match it.</p>
	 */
	public static void refreshCounts(GameState2 state) {
		GameState gameState = ((Entity) GameUtil.game.root).engine.state;

		Entity[] slots = state.slots;

		for (int i=0; i<state.size; i++) {
			setVisible(false, slots[i]);
		}

		for (int j=0; j<6; j++) {
			int count = 0;
			for (int i=0; i<state.size; i++) {
				if (GameUtil.matches(j, state.items[i])) {
					count ++;
					setVisible(true, slots[i]);
				}
			}
			gameState.paintCounts[j] = count;
		}
	}

	public static void placeSprite(short value, GameState state) {
		byte paint = state.mode;
		short[] cell = new short[9];
		for (int i = 0; i < 9; i++) {
			cell[i] = (short) state.cells[paint][i];
		}
		cell[state.counter[paint]] = value;		
		boolean haveToSort = true;
		while (haveToSort) {
			haveToSort = false;
			int i = 0;
			while (i < 8) {
				if (cell[i+1] > cell[i]) {
					short a = cell[i+1];
					cell[i+1] = cell[i];
					cell[i] = a;
					haveToSort = true;
				}
                i ++;
			}
		}		
		state.counter[paint] ++;
		if (state.counter[paint] >= 5) {
			state.done[paint] = true;
		}
		for (int i = 0; i < 9; i++) {
			state.cells[paint][i] = cell[i]; 
		}
	}

	public static void clearCell(Cell cell) {
		WidgetNode node = cell.node;
		if (node != null) {
			if (isSelected(node) || node.kind != 6 && node.kind != 0) {
				if (node.kind != 6 && node.kind != 0) {
					GameUtil.game.list.removeElement(node);
					node.kind = 0;
				} else {
					node.parent = null;
					node.kind = 0;
				}
			}
			cell.node = null;
		}
		cell.state = 0;
	}

	public static void detachChild(Entity entity, Entity target) {
		if (target.typeCode != 12) {
			Vector children = target.events;
			for (int s = 0; s < children.size(); s++) {
				if ((Entity) children.elementAt(s) == entity) {
					children.setElementAt(null, s);
				}
			}
		} else {
			int idx = target.events.indexOf(entity);
			if (idx >= 0) {
				target.events.setElementAt(null, idx);
				target.locked = true;
			}
		}
	}

	public static void readFlags(WidgetNode node, Entity entity) {
		
		GameUtil.readNode(node, entity);

		entity.sprite = (AbstractSprite) GameUtil.readSprite((byte) -21, true, false, node);

		byte cFlags = GameUtil.readByte(node.flags);
		entity.locked = (cFlags & 1) != 0;
		entity.visible = (cFlags & 2) != 0;
		entity.flipped = (cFlags & 4) != 0;
		entity.paused = (cFlags & 8) != 0;

	}

	public static short readShort(WidgetNode node) {
        int s;
		byte b = GameUtil.readByte(node.flags);
		s = (b >> 1);
		if ((b & 1) != 0) {
			byte b2 = GameUtil.readByte(node.flags);
			s = (((b2<<6) & 0xffffff80) | (s & 0x0000007f));

			if ((b2 & 1) != 0) {
				b2 = GameUtil.readByte(node.flags);
				s = (((b2<<13) & 0xffffc000) | (s & 0x00003fff));
			}

		}
		return (short) s;
	}

	public static void setEnabled(boolean value, GameState state) {
        int i;
		GameController game = ((Entity) GameUtil.game.root).engine;
		Link2 arcade = game.link;
		if (state.active && !value) {
			state.active = value;
			for (i = 0; i<42; i++) {
				TileInfo tile = GameUtil.getTile(i, state.board.tiles);
				if (tile != null) {
					releaseTile(tile);
				}
			}
		}
		else {
			state.active = value;
		}
		if (value) {
			GameUtil.setEnabled(value, arcade);
		}
	}

	public static void finishTurn(GameState2 state) {
		GameState gamestate = ((Entity) GameUtil.game.root).engine.state;
		if (gamestate.phase == 44) {
			if (gamestate.turn != 3) {
				GameUtil.setPhase((byte) 0, gamestate.board.players);
				gamestate.turn = 3;
			}
			applyPhase((byte) 27, gamestate);
		}
		state.last = -1;
		GameUtil.finish(state);
	}

	public static void dispatchAll(Entity entity, byte param, int extra, byte dest, ItemBuffer buffer) {
		if ((dest == 0 || dest == 2) && entity != null && buffer.flagA) {
			dispatchTo(null, param, extra, entity);
		}
		if (dest == 0 || dest == 1) {
			for (int j = 0; j < buffer.buffer.list.size(); j++) {
				dispatchTo(null, param, extra, (Entity) buffer.buffer.list.elementAt(j));
			}
		}
	}

	public static void resetTimed(TimedState state) {
		if (state.finished) {
			LifeCounter counter = ((Entity)GameUtil.game.root).engine.lives;
			if (counter.lives == 0) {
				state.result = readLives(state.result, counter);
			}
			state.finished = false;
		}
		state.phaseTick = 0;
		releaseHandle(state.world, GameUtil.game.root.layout);
	}

	public static int charWidth(byte chr) {
        int w = (chr & 255);
		return chr
		!= 0 ?
				(chr
						!= 32 && chr
						!= 9 ?
								(chr
										!= 13 && chr
										!= 10 && chr
										!= 13 ?
												(chr
														!= 13 ? (w
																<= 47 ? 2180 : (w
																<= 57 ? 1156
																		: (w <= 64 ? 2180 : (w
																				<= 90 ? 644 : (w
																				<= 96 ? 2180
																						: (w
																						<= 122 ? 644
																						: (w
																								<=
																								191
																								? 2180
																								: (w
																								<= 255
																								? 644
																								: 2180))))))))
														: 30)
												: 30)
								: 14)
				: 14;
	}

	public static boolean hasSelectedMatch(TileInfo tile) {
		GameState gameState = ((Entity) GameUtil.game.root).engine.state;
		boolean result = false;
		byte mode = gameState.mode;
		for (int c=0; c<tile.count; c++) {
			if (GameUtil.getTile(tile.selected[c], tile.target) != null) {
				if (gameState.items[tile.selected[c]] == mode) {
					result = true;
				}
			}
		}
		return result;
	}

	public static boolean hasOtherMatch(TileInfo tile) {
		GameState gameState = ((Entity) GameUtil.game.root).engine.state;
		boolean result = false;
		byte mode = gameState.mode;
		for (int c=0; c<tile.count; c++) {
			if (GameUtil.getTile(tile.selected[c], tile.target) != null) {
				if (gameState.items[tile.selected[c]] != mode) {
					result = true;
				}
			}
		}
		return result;
	}

	public static ByteKey appendString(byte[] b, ByteKey key) {
        int i;
		if (key.data == b) {
			return key;
		}
		int lengthBefore = GameUtil.length(key.data);
		int length = GameUtil.length(b);
		if (lengthBefore
                + length
                + 1 > GameUtil.capacity(key)) {
			byte[] data = key.data;
			int need = lengthBefore
                    + length;
			int alloc = (((need
                    + 1 >> 4)
                    + 1) << 4);
			key.data = new byte[alloc];
			i = 0;
			while (true) {
				byte d = data[i];
				key.data[i] = d;
				if (d == 0) {
					break;
				}
				i++;
			}
		}

		copyString(key.data, b, lengthBefore, 0, length + 1);

		return key;
	}

	public static void initList(Entity entity) {
		entity.tickCount = 65536;
		entity.index = 0;
		entity.events = new Vector(0, 32);
	}

	public static int readFully(byte[] b, int off, int len, ResourceReader resource) {
		int remaining = len;
		int lengthBefore = off
                + len;
		while (true) {
			int stillAmount = resource.chunkSize
                    - resource.readCount;
			if (stillAmount <= 0) {
				GameUtil.closeStream(resource);
				resource.length ++;
				GameUtil.openStream(resource.length, resource);
				stillAmount = resource.chunkSize;
			}
			if (remaining < stillAmount) {
				stillAmount = remaining;
			}
			read: {
				try {
					int dealtAmount = 0;
					do {
						dealtAmount += resource.stream.read(b, lengthBefore
	                            - remaining
	                            + dealtAmount, stillAmount
	                            - dealtAmount);
						if (dealtAmount == stillAmount) {
							break read;
						}
					} while (dealtAmount >= 0);
					throw new IOException();
				} catch (Exception e) {
					// a failed read still counts the chunk as consumed
				}
			}
			resource.readCount += stillAmount;
			remaining -= stillAmount;
			if (remaining <= 0) {
				return len;
			}
		}
	}

	public static int computePercent(int value, int nextLevel, LookupTables tables) {
		if (value >= 5) {
			if (value >= nextLevel) {
				return 100;
			} else {
				return ((value * 100) / nextLevel);
			}
		}

		final int i = ((value < 3) ? value : 3) - 1;
		final int j = ((nextLevel < 2) ? nextLevel : 2) - 1;

		int current = tables.cells[j][i];
		int step = tables.steps[j][i];
		int total = (current + step);

		if (value > nextLevel) {
			return (total - ((step * nextLevel) / value));
		} else {
			return (current * value)
					/ nextLevel;
		}
	}

	public static void moveSiblings(Entity parent, Entity entity) {
        int relinked;
        Entity last = GameUtil.getLast(parent);
		Entity sibling = entity.sibling;
		entity.sibling = last;
		int count = 0;
		do {
			count++;
			if (last.next == null) {
				break;
			}
			last = last.next;
		} while (true);
		last = sibling;
		int len = 0;
		do {
			len++;
			if (last.next == null) {
				break;
			}
			last = last.next;
		} while (true);
		int newPrevious = count
                - len;
		relinked = newPrevious;
		GameUtil.relink(sibling, entity.sibling, relinked);
	}

	public static void setPosition(short x, short y, Entity entity) {
		GameUtil.game.root.dirty = true;
		entity.posX = x;
		entity.posY = y;
		updateMovement(entity);
		GameUtil.game.root.dirty = true;
	}

	public static void setLevel(TileInfo tile) {
		ByteKey k = new ByteKey(((Entity) GameUtil.game.root).engine.state.layout[tile.index], 3);
		GameUtil.setLevel(k, tile.level);
	}

	public static void growKey(ByteKey k, int count) {
		int min = GameUtil.capacity(k);
		int needed = count * 3;
		if (min <= needed) {
			min = needed;
		}
		int newCount = min;
		int alloc = min;
		int length = GameUtil.capacity(k);
		if (length < min) {
			if (min - length < k.size) {
				alloc = length + k.size;
			}
			int[] ints = new int[alloc];
			for (int i = 0; i < k.hash; i++) {
				ints[i] = k.ints[i];
			}
			k.ints = ints;
		}
		k.hash = newCount;
	}

	public static void fillRectClipped(short x, short y, short w, short h, Renderer renderer) {
		int currentClipX2 = renderer.clipX + renderer.clipWidth;
		int newClipX2 = x
                + w;
		int currentClipY2 = renderer.clipHeight + renderer.clipY;
		int newClipY2 = y
                + h;
		if (renderer.clipX > x) x = renderer.clipX;
		if (renderer.clipY > y) y = renderer.clipY;
		if (currentClipX2 < newClipX2) newClipX2 = currentClipX2;
		if (currentClipY2 < newClipY2) newClipY2 = currentClipY2;
        short _w = (short) (newClipX2
                - x);
        short _h = (short) (newClipY2
                - y);
		renderer.graphics.setClip(x, y, _w, _h);
		renderer.graphics.fillRect(x, y, _w, _h);
	}

	public static boolean applyMatches(GameState state) {
		boolean result = false;
		int paint = state.matchPaint;
		int index = state.matchIndex;
		GameState2 tiles = state.board.tiles;
		for (int j = 0; j < tiles.size; j++) {
			SequenceState se = tiles.items[j];
			if (matchesIndex(index, se)) {
				if (GameUtil.matches(paint, se)) {
					state.matchedId = se.id;
					result = true;
				}
			}
		}
		return result;
	}
	
	private static void finishSave(SaveRecord record) {
		if (record.kind != 0) {
			// append checksum
			long crc = checksum(record.payload, 4, record.length
                    - 4);
			record.offset = 0;
			GameUtil.writeInt((int) crc, record);
			
			GameUtil.writeBytes(record.header, record.payload,
					record.length, true);
		}
		record.payload = null;
		record.header = null;
	}
	
	public static String encodeString(ByteKey s) {
		// copy each byte into a char, keeping only its low 8 bits
        int max = GameUtil.length(s.data);
		char[] chars = new char[max];
        int index = 0;
		for (int i=0; i<max; i++) {
			chars[i] = (char) (s.data[index ++] & 0xFF);
		}
		return new String(chars);
	}
	
	// CRC-32 checksum computation
	public static long checksum(byte[] data, int offset, int len) {
		long[] crctable = new long[256];
		for (int i = 0; i < crctable.length; i++) {
			long c = i;
			for (int j = 0; j < 8; j++) {
                if ((c & 1) != 0) {
                    c = 0xedb88320L ^ (c >> 1);
                } else {
                    c = c >> 1;
                }
            }
			crctable[i] = c;
		}
		
		long crc = 0xffffffffL; // initial checksum value
		for (int i = offset; i<(offset+len); i++) {
        	int index = (int) (crc ^ data[i]) & 0xff;
            crc = (crc >> 8) ^ crctable[index];
        }
		return crc ^ 0xffffffffL; 
	}
	
	public static void markUsed(int index, GameState state) {
		int oldPaint = state.items[index];
		if (oldPaint == -1) state.counts[state.mode] ++;
		else {
			state.counts[oldPaint] --;
			if (state.counts[oldPaint] == 0) {
				state.last = oldPaint;
				state.slots[oldPaint].flag = false;
			}
			state.counts[state.mode] ++;
		}
		state.items[index] = state.mode;
	}

	public static void addToCounter(short amount, TileInfo tile) {
		GameState gstate = ((Entity) GameUtil.game.root).engine.state;
		int newAmount = gstate.layout[tile.index] + amount;
		gstate.layout[tile.index] = newAmount;
	}

	public static boolean isCurrentTurn() {
		return ((Entity) GameUtil.game.root).engine.board.turns.slots[2].enabled;
	}
	
	public static void startLoad(MenuState nextState, MenuState newState, MenuController controller) {
		moveSiblings((Entity) GameUtil.game.root, GameUtil.game.root);
		controller.next = nextState;
		controller.current = newState;
		controller.pending = null;
		GameUtil.unload(controller.resources);
	}

	public static void shuffleLayout(GameState gstate) {
		gstate.order[0] = 5;
		int index = 1;
		int[] ww = new int[6];
		for (int i=0; i<ww.length; i++) ww[i] = i;
		for (int i=0; i<ww.length; i++) {
			short j = GameUtil.randomBetween((short) 0, (short) 5);
			if (i != j) {
				int temp = ww[i];
				ww[i] = ww[j];
				ww[j] = temp;
			}
		}
		for (int i=0; i<ww.length; i++) {
			if (ww[i] != 5) {
				gstate.order[index] = ww[i];
				index ++;
			}
		}
	}
	
	public static boolean createSound(SoundClip sound) {
		try {
            synchronized (getThreadState()) {
                sound.player = Manager.createPlayer(
                        new ByteArrayInputStream(sound.data), sound.name);
                sound.player.realize();
            }
        }
		catch (Throwable e) {
			if (sound.player != null) {
				sound.player.close();
			}
			sound.player = null;
		}
		boolean b;
		if (sound.player != null) {
			b = true;
		}
		else {
			b = false;
		}
		return b;
	}

	public static void setFrame(int frame, Entity entity) {
        AbstractSprite spr = entity.drawable;
        if (spr != null) {
            frame %= spr.frameCount();
            entity.cursor = frame;
            short dx = spr.frameX(frame);
            short dy = spr.frameY(frame);
            if (entity.locked) dx = entity.posX;
            if (entity.visible) dy = entity.posY;
            setPosition(dx, dy, entity);
        }
	}

	public static boolean isOwned(TileInfo tile) {
		GameState gstate = ((Entity) GameUtil.game.root).engine.state;
		if (gstate.items[tile.index] == gstate.mode) {
			return true;
		}
		return false;
	}

	public static short[] getBounds(Entity entity) {
		int[] rects = entity.counters;
		if (entity.phase == 0) {
			return GameUtil.makeBounds((short) (rects[0]), (short) (rects[1]), (short) (rects[2]), (short) (rects[3]));
		}
		return GameUtil.makeBounds((short) (rects[0] + rects[4]), (short) (rects[1] + rects[5]), (short) (rects[2] + rects[6]), (short) (rects[3] + rects[7]));
	}

	public static void setFlagged(boolean visibility) {
		setVisible(visibility, (Entity) getChild(12, GameUtil.getButtonsRoot(((Entity) GameUtil.game.root).engine.state)));
	}
	
	private static Entity findFree(short x, short y, Entity entity) {
		boolean disabled = (entity.disabled);
		if (!disabled && entity.initialized && containsPoint(x, y, entity)) {
			return entity;
		}
		return null;
	}

	public static void updateMovement(Entity entity) {
		if (entity.typeCode != 8) return;
		if (entity.locked) {
			if (entity.anchorX != entity.posX) {
				GameUtil.relayout(entity);
			}
		}
	}

	public static int randomStep(boolean small) {
		int seed = GameUtil.game.frame;
		int result;
		if (!small) {
			long mul = 214013L;
			long inc = 2531011L;
			long next = (mul * seed) + inc;
			result = (int)(next >> 32) & 0x7FFFFFFF;
			GameUtil.game.frame = (int) next;
		} else {
			int mul = 214013;
			int inc = 2531011;
			int next = (mul * seed) + inc;
			result = next >> 16 & 0x00007FFF;
			GameUtil.game.frame = next;
		}
		return result;
	}

	public static boolean isPlaying(int index, TileInfo tile) {
		if (((Entity) GameUtil.game.root).engine.state.items[tile.index] == index) return true;
		return false;
	}

	public static int computeFor(byte b, boolean none, boolean flipped, ObjectSlot objSlot) {
		return computeOffset(objSlot.data, b, none, flipped, true, (Palette) objSlot.controlPart);
	}

	public static void setTarget(int paint, GameState2 dragon) {
		if (dragon.done) return;
		((Entity) GameUtil.game.root).engine.state.selectedPaint = paint;
		applyTarget(paint, dragon);
	}

	public static int findIndex(Entity splitter, int refValue) {
		int count = splitter.count;
		for (int i = 0; i < count; i++) {
			if (getSlot(i, splitter).anchorX == refValue) {
				return i;
			}
		}
		return -1;
	}
	
	private static void releaseCursor(Entity entity) {
		GameUtil.moveSelection(entity.cursor, true, entity);
	}

	public static void setItemSlot(ObjectSlot slot, Entity entity) {
		if (entity.itemSlot != slot) {
			entity.itemSlot = slot;
			if (slot == null) {
				return;
			}
			GameUtil.relayout(entity);
			GameUtil.game.root.dirty = true;
		}
	}

	public static void stopTrack(Slot track) {
		SoundClip sound = track.sound;
		if (sound == null || sound.player == null) return;
		releaseTrack(track);
		try {
			synchronized (getThreadState()) {
				track.locked = false;
                sound.player.setMediaTime(0L);
            }
		} catch (Throwable t) { }
	}

	public static void moveBy(short dx, short dy, Entity entity) {
		entity.offsetX += dx;
		entity.offsetY += dy;
		GameUtil.game.root.dirty = true;
	}
}
