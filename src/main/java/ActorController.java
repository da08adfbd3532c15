/*
 * Static helpers for a turn-based territory game and its entity-based interface. Computer players
 * decide through planTurn, which scores territories with weighted rules and leaves its choice in
 * LookupTables. Human keys arrive through handleKeyAction and handleInput, and handleInput drives
 * setState, the phase machine over GameState.phase. The board view is moved by selectTarget and
 * updateBoardView through BoardState. Entities are drawn by drawObject and get messages through
 * dispatchEvent and handleEvent along their anchor chain, while saveState, loadState and
 * persistState move the game between Buffer parts and a record store. Most methods reach shared
 * state through GameUtil.context.root.engine, so that root and engine must exist first, and all
 * randomness comes from the one seed that randomStep advances.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static. The only fields are the two constant tables near the end, so everything
 * a method changes lives in the objects passed in or in those reached through GameUtil.context.
 */
public class ActorController {
   /**
    * Reads the flag that setSoundOn writes. playSound checks the same session flag itself before
    * it plays anything.
    */
   public static boolean isSoundOn() {
      return GameUtil.context.root.engine.session.soundOn;
   }

   /**
    * x and y must be in the same coordinates as entity.x and entity.y, which are the parent's.
    * findAt converts them before it recurses into the children.
    */
   private static boolean containsPoint(short x, short y, Entity entity) {
      return isInsideRect(entity.x, entity.y, entity.width, entity.height, x, y);
   }

   /**
    * Only the first count entries of territories are searched, so slots past the continent's size
    * never match.
    */
   private static boolean containsIndex(int value, SequenceState sequence) {
      for (int index = 0; index < sequence.count; ++index) {
         if (sequence.territories[index] == value) {
            return true;
         }
      }

      return false;
   }

   /**
    * Only the first cardCounts[currentPlayer] slots are read, so emptied slots past the count
    * never match, whatever they hold.
    */
   public static int countOccurrences(short value, GameState state) {
      int total = 0;

      for (int index = 0; index < state.cardCounts[state.currentPlayer]; ++index) {
         if (state.hands[state.currentPlayer][index] == value) {
            ++total;
         }
      }

      return total;
   }

   public static int getMaxFrameStep() {
      synchronized (GameUtil.lock) {
         // longest frame step in ms: a longer gap means the application was suspended (risk.run, TickThread)
         GameUtil.maxFrameStep = 1000;
      }
      return GameUtil.maxFrameStep;
   }

   /**
    * The increment is signed. handleInput passes -1 for each army placed and setState adds the
    * reinforcements. The root is marked dirty, as the other setters here do.
    */
   public static void addArmiesToPlace(int increment, GameState state) {
      state.armiesToPlace[state.currentPlayer] += increment;
      GameUtil.context.root.dirty = true;
   }

   /**
    * Counts owned slots over all 42 entries and compares the count with the level's tileCount.
    * Slots that a smaller map does not use stay at -1 from resetState, so they never count.
    */
   public static boolean allClaimed(GameState state) {
      int capacity = state.playScreen.level.tileCount;
      int claimed = 0;

      int index;
      for (index = 0; index < 42; ++index) {
         if (state.owners[index] != -1) {
            ++claimed;
         }
      }

      if (claimed == capacity) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * loadBranch starts no load for a node in this state, and clearCell drops the values of such a
    * node.
    */
   public static boolean isComplete(WidgetNode node) {
      return node.loadState == 6;
   }

   /**
    * Sends -128 up from owner, with 1 when focus is gained and 0 when it is lost. A type-6 button
    * answers in handleEvent by pressing itself or clearing its selection.
    */
   public static void setFocus(boolean focused, Entity owner) {
      dispatchEvent(owner, -128, focused ? 1 : 0, owner);
   }

   /**
    * Type-3 roots save nothing. Otherwise the game goes into part 2 of pair.second, and then
    * pair.first is written to its record store.
    */
   public static void saveAll(Entity root) {
      if (root.typeCode != 3) {
         ShortcutPair pair = root.engine.shortcut;
         GameState game = root.engine.state;
         // a game in play is kept in part 2 of the save (Continue); an ended one is dropped
         if (game.finished) {
            // Marking the part empty is enough: hasSavedGame reads only the full flag, and
            // loadState reads nothing from an empty part.
            GameUtil.setFull(false, getPart(2, pair.second));
         } else if (game.phase != 0) {
            // Phase 0 is what resetState leaves before any game starts. In that phase the part
            // keeps whatever it held before.
            saveState(getPart(2, pair.second), game);
         }
         GameUtil.applyShortcut(1, pair);
         // Mode 1 writes the group only when one of its parts has its changed flag set.
         persistState(1, pair.first);
      }
   }

   /**
    * The result starts from prefix.data, and suffix is appended to it. appendString may give the
    * result a larger array when both do not fit.
    */
   public static ByteKey appendToCopy(ByteKey suffix, ByteKey prefix) {
      ByteKey result = new ByteKey(prefix.data, 3);
      appendString(suffix.data, result);
      return result;
   }

   /**
    * Null slots are skipped, since a map may use fewer than 42 territories.
    */
   public static void showTileMarkers(boolean visible, BoardState state) {
      for (int index = 0; index < 42; ++index) {
         if (state.tiles[index] != null) {
            TileInfo tile = state.tiles[index];
            boolean shown = visible && GameUtil.ownerOf(tile) != -1; // a free territory has no marker
            setVisible(shown, tile.icon);
            setVisible(shown, tile.label);
         }
      }
   }

   /**
    * Moves y toward range/2 by step and records the direction in score: +1 when y grew, -1 when it
    * shrank. With range 10, step 2 and y 3, y becomes 5 and score 1. The next call sees 5, which
    * is not below 5, so y goes back to 3 with score -1. placeArrows shifts arrows by y with that
    * sign.
    */
   public static void stepPosition(BoardState state) {
      if (state.y < state.range / 2) {
         state.y += state.step;
         state.score = 1;
      } else {
         state.y -= state.step;
         state.score = -1;
      }
   }

   /**
    * String.getBytes uses the platform's default encoding. GameUtil.initBytes then copies the
    * bytes into a new key.
    */
   public static ByteKey encodeString(String text) {
      byte[] bytes = text.getBytes();
      ByteKey key = new ByteKey(3);
      GameUtil.initBytes(bytes, 0, bytes.length, key);
      return key;
   }

   /**
    * Appends in place and returns destination. showPanel builds its panel line through repeated
    * calls on the same key.
    */
   public static ByteKey writeTo(ByteKey source, ByteKey destination) {
      appendString(source.data, destination);
      return destination;
   }

   /**
    * Measures the whole string, from offset 0 up to the length that sizeOf reports.
    */
   public static int textWidth(ByteKey text, ObjectSlot font) {
      return GameUtil.textWidth(text, 0, GameUtil.sizeOf(text.data), true, font);
   }

   // Reads a big-endian 32-bit value and advances the offset.
   public static int readInt(SaveRecord record) {
      byte[] data = record.payload;
      int position = record.offset;
      // The offset moves on before the four bytes are combined; position keeps where they start.
      record.offset += 4;
      // Each byte is masked with 255 so that its sign does not spread into the higher bits. Bytes
      // FF 00 00 01 give 0xFF000001, not -1.
      return (data[position] & 255) << 24 | (data[position + 1] & 255) << 16 | (data[position + 2] & 255) << 8 | data[position + 3] & 255;
   }

   /**
    * Masks first, then shifts without sign. Value 0x12345 with mask 0x7F00 and shift 8 gives 0x23.
    */
   public static int extractBits(int value, int mask, int shift) {
      return (value & mask) >>> shift;
   }

   // Adds value to the bit field selected by mask and shift, keeping the other bits.
   public static int addToBitField(int destination, int value, int mask, int shift) {
      // By precedence, the sum is computed first, then shifted, then ORed into the cleared field:
      // (destination & ~mask) | ((value + field) << shift). The sum is not masked again, so it has
      // to fit the field. Example: refCount's low 14 bits (mask 16383, shift 0) holding 5, plus 1,
      // give 6 with the upper bits kept.
      destination = destination & ~mask | value + extractBits(destination, mask, shift) << shift;
      return destination;
   }

   /**
    * Each glyph takes eight shorts in glyphs.table, so the index is multiplied by 8. Entry 6 is
    * the normal advance. Entry 2 replaces it for the last character when trimLast is set. Entry 4,
    * the leading, is added for every character except the first. drawText reads entries 4 and 6
    * the same way.
    */
   public static int charAdvance(Pack glyphs, byte ch, boolean first, boolean last, boolean trimLast, Palette font) {
      short[] table = glyphs.table;
      int index = GameUtil.glyphIndex(GameUtil.mapChar(ch, font), font);
      // 255 is the glyph index of a character with no glyph, and such a character takes no width.
      if (index == 255) {
         return 0;
      } else {
         index <<= 3;
         int advance;
         if (last && trimLast) {
            advance = table[index + 2];
         } else {
            advance = table[index + 6];
         }

         if (!first) {
            advance += table[index + 4];
         }

         return advance;
      }
   }

   /**
    * pos must lie inside bytes. changed is set only when the stored byte differs, so rewriting
    * identical data leaves the part unchanged and persistState skips the write. pos advances
    * either way.
    */
   public static void writeByte(byte value, Buffer buffer) {
      int index = buffer.pos;
      if (buffer.bytes[index] != value) {
         buffer.bytes[index] = value;
         buffer.changed = true;
      }

      ++buffer.pos;
   }

   /**
    * Scans from the last entry down to index 0. A length of 0 returns false.
    */
   private static boolean containsValue(int value, int[] values, int length) {
      while(length-- > 0) {
         if (values[length] == value) {
            return true;
         }
      }

      return false;
   }

   /**
    * -1 marks a die that was not rolled. countAttackDice counts only the other entries, and
    * rollBattle clears the dice before it stores new rolls.
    */
   private static void clearDice(GameState state) {
      for (int index = 0; index < 3; ++index) {
         state.attackDice[index] = -1;
      }

      for (int index = 0; index < 2; ++index) {
         state.defendDice[index] = -1;
      }
   }

   /**
    * The 1832 bytes of buffer 2 equal what saveState writes, at four bytes per int and one per
    * flag. For example, the 42 territories alone take 42 × 3 ints × 4 = 504 bytes, and the attack
    * marks take 42 × 10 = 420. A change to saveState's layout changes this size.
    */
   public static Buffer[] createBuffers(ShortcutPair pair) {
      Buffer[] buffers = new Buffer[3];
      buffers[2] = new Buffer(1832);
      buffers[0] = new Buffer(18);
      buffers[1] = new Buffer(4);
      return buffers;
   }

   /**
    * Removes the newest entry, since pushEntry adds at the top. When the head is also the bottom,
    * both ends are cleared and the list is empty. An empty list is left as it is, with depth
    * unchanged.
    */
   public static void unlinkFirst(Link link) {
      MenuState first = link.top;
      if (first != null) {
         if (first == link.bottom) {
            link.top = null;
            link.bottom = null;
         } else {
            link.top = first.next;
            first.next = null;
         }

         --link.depth;
      }
   }

   /**
    * align 0 draws at the left, 1 centres by halving the spare width, and any other value aligns
    * right. With width 100 and lineWidth 40, align 0 gives 0, 1 gives 30 and 2 gives 60.
    */
   private static short alignOffset(byte align, short width, short lineWidth) {
      short delta = 0;
      if (align != 0) {
         delta = (short)(width - lineWidth);
         if (align == 1) {
            delta >>= 1;
         }
      }

      return delta;
   }

   /**
    * randomStep(false) never returns a negative value, so the result lies in 0..bound-1. A bound
    * of 0 throws ArithmeticException.
    */
   public static int randomBelow(int bound) {
      return randomStep(false) % bound;
   }

   /**
    * Inclusive at both ends: randomInRange(1, 6) gives 1 to 6, which is how rollBattle rolls dice.
    */
   public static int randomInRange(int lower, int upper) {
      return randomStep(false) % (upper - lower + 1) + lower;
   }

   /**
    * Walks up the anchor chain from entity. An entity counts as its own descendant, and a null
    * entity gives false.
    */
   public static boolean isDescendantOf(Entity entity, Entity ancestor) {
      for (; entity != null; entity = entity.anchor) {
         if (entity == ancestor) {
            return true;
         }
      }

      return false;
   }

   /**
    * Armies are kept in GameState.armies by territory index, not in the tile, so this reads the
    * shared game state.
    */
   public static int getArmies(TileInfo tile) {
      return GameUtil.context.root.engine.state.armies[tile.index];
   }

   public static Entity getChild(int index, Entity parent) {
      return parent.children[index];
   }

   /**
    * Draws shown children in sibling order from owner.target, so a later sibling paints over an
    * earlier one. A hidden child is skipped together with its whole subtree.
    */
   private static void drawChildren(AbstractSprite g, Entity owner) {
      for (Entity node = owner.target; node != null; node = node.nextSibling) {
         if (node.shown) {
            drawObject(g, node);
         }
      }

   }

   /**
    * Clamps level to 0..255, so 300 becomes 255 and -4 becomes 0. handlerMaxCount takes the same
    * value. The loop covers slot 0 only.
    */
   public static void setVolume(short level, PlayerInput input) {
      if (level > 255) {
         level = 255;
      }

      if (level < 0) {
         level = 0;
      }

      input.volume = level;
      input.handlerMaxCount = input.volume;

      for (int index = 0; index < 1; ++index) {
         GameUtil.updateVolume(input.slots[index].track);
      }

   }

   /**
    * The flag is stored before keepOptions runs, so it sees the new value. Turning sound off stops
    * the current track; turning it on starts nothing until the next playSound.
    */
   public static void setSoundOn(boolean enabled, Session session) {
      session.soundOn = enabled;
      GameUtil.keepOptions();
      if (!enabled) {
         stopTrack(session.player.track);
      }

   }

   /**
    * Ignored when there is no soft key or it is inactive, so a hidden command cannot be triggered.
    */
   public static void pressSoftKey(boolean pressed, Holder holder) {
      if (holder.softKey != null && holder.softKey.active) {
         GameUtil.pressButton(pressed, holder.softKey);
      }

   }

   /**
    * Vector.indexOf compares with equals; a negative index means the entity is absent.
    */
   public static boolean hasChild(Entity entity, Entity list) {
      return list.items.indexOf(entity) >= 0;
   }

   /**
    * Locks the bank so that another thread cannot change the clips array during the scan. Only the
    * first of the four slots holding clip is cleared.
    */
   public static void removeListener(SoundClip clip, SoundBank bank) {
      synchronized (bank) {
         for (int index = 0; index < 4; ++index) {
            if (bank.clips[index] == clip) {
               bank.clips[index] = null;
               break;
            }
         }

      }
   }

   /**
    * Index -1 reads the next slot in order and advances node.nextSlot. Any other index reads that
    * slot directly and leaves nextSlot as it is.
    */
   public static Object getSlotValue(int index, WidgetNode node) {
      if (index == -1) {
         index = node.nextSlot++;
      }

      return node.values[index];
   }

   /**
    * Created on first use and kept in GameUtil.context, so every caller shares the same pointer
    * state.
    */
   public static ItemBuffer getPointer() {
      GameContext ctx = GameUtil.context;
      if (ctx.pointer == null) {
         ctx.pointer = new ItemBuffer();
      }

      return ctx.pointer;
   }

   /**
    * Counts the rolled attack dice, those that are not -1, among the three slots.
    */
   public static int countAttackDice(GameState state) {
      int total = 0;

      for (int index = 0; index < 3; ++index) {
         if (state.attackDice[index] != -1) {
            ++total;
         }
      }

      return total;
   }

   /**
    * Every call adds a reference to the cell and to each dependency (loadBranch). Each call
    * therefore needs a matching releaseCell, as showPanel does.
    */
   public static Cell loadResource(int key) {
      return loadBranch(key, (short) 11, 0, GameUtil.context.root.engine.assets);
   }

   /**
    * The low half is masked to 16 bits so that its sign does not overwrite the high half. Shorts
    * 0x0001 and 0xFFFF give 0x0001FFFF.
    */
   public static int readIntFromStream(Buffer buffer) {
      int high = readShort(buffer) << 16;
      int low = readShort(buffer) & '\uffff';
      return high | low;
   }

   /**
    * Java evaluates left to right, so the first byte read is the high byte. The second is masked
    * so that its sign does not spread.
    */
   public static short readShort(Buffer buffer) {
      return (short)(GameUtil.readByte(buffer) << 8 | GameUtil.readByte(buffer) & 255);
   }

   /**
    * The high short goes first, then the low one, the order in which readIntFromStream reads them
    * back.
    */
   public static void writeInt(int value, Buffer buffer) {
      GameUtil.writeShort((short)(value >> 16), buffer);
      GameUtil.writeShort((short)(value & '\uffff'), buffer);
   }

   // Position relative to the root, accumulated through the anchor chain.
   public static short getAbsoluteY(Entity entity) {
      Entity anchor = entity.anchor;
      if (anchor != null) {
         // Each anchor's scrollY is subtracted because drawObject draws children shifted by their
         // parent's y minus its scroll.
         return (short)(entity.y + getAbsoluteY(anchor) - anchor.scrollY);
      }

      return entity.y;
   }

   /**
    * While controller.dirty is set, the request is dropped. While the controller is busy, the
    * request waits in queuedLoad and replaces any earlier waiting request. Otherwise it starts at
    * once, with the previous load as the current one.
    */
   public static void enqueue(MenuState request, GameController controller) {
      if (!controller.dirty) {
         if (!GameUtil.isBusy(controller)) {
            startLoad(request, controller.previousLoad, controller);
         } else {
            controller.queuedLoad = request;

         }
      }
   }

   /**
    * Same as moveSelection with select set, so the list both moves and selects the new entry.
    */
   public static void stepSelection(int dir, Entity list) {
      moveSelection(dir, true, list);

   }

   /**
    * Any Throwable from the player is swallowed, so a failed stop leaves paused as it was. paused
    * is set only after a successful stop, and postEvent type 4 resumes only tracks whose paused is
    * set (isLocked).
    */
   private static void stopPlayback(Slot slot) {
      try {
         synchronized (getPlayerInput()) {
            // With nothing active in the slot, returning here keeps paused false, so the slot is
            // not resumed later.
            if (!GameUtil.isActive(slot)) {
               return;
            }

            slot.clip.player.stop();
            slot.paused = true;
         }
      } catch (Throwable ignored) {
      }

   }

   /**
    * Reads under the PlayerInput lock, the same lock that stopPlayback and stopTrack hold when
    * they write paused.
    */
   public static boolean isLocked(Slot slot) {
      boolean locked;
      synchronized (getPlayerInput()) {
         locked = slot.paused;
      }
      return locked;
   }

   // Copies up to length bytes, stopping after the first zero byte.
   public static void copyString(byte[] destination, byte[] source, int destinationOffset, int sourceOffset, int length) {
      for (int index = 0; index < length; ++index) {
         destination[destinationOffset + index] = source[sourceOffset + index];
         // The zero byte is copied before the loop stops, so the destination ends terminated
         // whenever the source does within length bytes.
         if (source[sourceOffset + index] == 0) {
            break;
         }
      }
   }

   /**
    * Without a player this returns 0, the value of Player.CLOSED in the media API, so callers read
    * it as closed.
    */
   public static int getPlayerState(SoundClip clip) {
      synchronized (getPlayerInput()) {
         if (clip.player != null) {
            return clip.player.getState();
         } else {
            return 0;
         }
      }
   }

   /**
    * Shifts the drawing origin. drawObject undoes each shift with the negated deltas once the
    * children are drawn.
    */
   private static void translate(short deltaX, short deltaY, AbstractSprite g) {
      g.originX += deltaX;
      g.originY += deltaY;
   }

   public static Entity[] createLayers(int length) {
      Entity[] layers = new Entity[length];

      for (int index = 0; index < length; ++index) {
         layers[index] = new Entity(10);
      }

      return layers;
   }

   public static ByteKey[] createKeys(int length) {
      ByteKey[] keys = new ByteKey[length];

      for (int index = 0; index < length; ++index) {
         keys[index] = new ByteKey(3);
      }

      return keys;
   }

   /**
    * metrics[1] is the line height. drawObject steps multi-line text by the same value, and
    * moveSelection scrolls a text child by it.
    */
   public static short getLineHeight(Entity entity) {
      Palette palette = entity.font.fontLayout;
      return (short)palette.metrics[1];
   }

   /**
    * Entries take three ints each, and only the first of the three is written.
    */
   public static void setValue(ByteKey key, int index, int value) {
      key.ints[index * 3 + 0] = value;
   }

   /**
    * x comes from GameUtil.originX and y from the anchor chain, returned as a new two-element
    * point.
    */
   public static short[] getAbsolutePosition(Entity entity) {
      return GameUtil.makePoint(GameUtil.originX(entity), getAbsoluteY(entity));
   }

   /**
    * Unbinding after the stop leaves the track empty; the next playSound binds a new clip to it.
    */
   public static void stopSound(Session session) {
      stopTrack(session.player.track);
      GameUtil.bindSlot((ObjectSlot) null, session.player.track);
   }

   /**
    * Created on first use and kept in GameUtil.context. The instance is also the lock for every
    * media call in this class, so every such call reaches it through this method.
    */
   public static PlayerInput getPlayerInput() {
      if (GameUtil.context.input == null) {
         GameUtil.context.input = new PlayerInput();
      }

      return GameUtil.context.input;
   }

   /**
    * Rewinds pos to 0 so that reading or writing starts at the front. The bytes and the flags are
    * not touched.
    */
   public static Buffer getPart(int index, BlockGroup group) {
      Buffer buffer = group.parts[index];
      buffer.pos = 0;
      return buffer;
   }

   /**
    * Adds on top. On an empty list the entry becomes both top and bottom, and its next field is
    * left as it was.
    */
   public static void pushEntry(MenuState menuState, Link menus) {
      if (menus.bottom == null) {
         menus.bottom = menuState;
         menus.top = menuState;
      } else {
         menuState.next = menus.top;
         menus.top = menuState;
      }

      ++menus.depth;
   }

   /**
    * widget.id must be a valid index into widgets. An entry already at that index is replaced.
    */
   public static void storeAt(Widget widget, Widget[] widgets) {
      widgets[widget.id] = widget;
   }

   /**
    * Includes the last pixel: a rectangle 10 wide at x0 5 contains x1 from 5 to 14.
    */
   public static boolean isInsideRect(short x0, short y0, short width, short height, short x1, short y1) {
      return x0 <= x1 && x1 <= x0 + width - 1 && y0 <= y1 && y1 <= y0 + height - 1;
   }

   /**
    * A music cell counts only when present and loaded. setPaused asks this before starting music.
    */
   public static boolean isMusicLoaded(SlotTriple triple) {
      return triple.music != null && GameUtil.isLoaded(triple.music);
   }

   public static short[] copyPoint(short[] source, short[] destination) {
      destination[0] = source[0];
      destination[1] = source[1];
      return destination;
   }

   /**
    * Drops the top screen, then loads the one that is now on top. An emptied stack loads nothing.
    */
   public static void popScreen(CommandRouter router) {
      Link menus = router.menus;
      unlinkFirst(menus);
      MenuState menuState = GameUtil.firstEntry(menus);
      if (menuState != null) {
         enqueue(menuState, router.loader);
      }

   }

   public static int getSoftKeyCommand(Holder holder) {
      return holder.softKey.command;
   }

   /**
    * A command of 0 deactivates the holder. The command passes through a byte cast, so only
    * -128..127 keep their value: 200 becomes -56.
    */
   public static void setSoftKeyCommand(int command, Holder holder) {
      GameUtil.setHolderActive(command != 0, holder);
      holder.softKey.command = (short)((byte)command);
   }

   /**
    * Sends -114 at position (-1, -1) for pointer 0, the only one. targets 0 reaches both the
    * captured entity and every item, 1 only the items, and 2 only the captured entity. Targets 0
    * and 2 also forget the captured entity.
    */
   public static void cancelPointer(byte targets, ItemBuffer buffer) {
      short[] coordinates = GameUtil.makePoint((short)-1, (short)-1);

      for (int index = 0; index < 1; ++index) {
         dispatchAll(buffer.captured[index], (byte)-114, GameUtil.packPointer(coordinates, (byte)index), targets, buffer);
         if (targets == 0 || targets == 2) {
            buffer.captured[index] = null;
         }
      }

   }

   public static WidgetNode mapWidgets(GameState state) {
      return state.mapCell.node;
   }

   /**
    * True when any bit of flag is set in request.flags.
    */
   public static boolean hasFlag(int flag, MenuState request) {
      return (request.flags & flag) != 0;
   }

  /**
   * Plans one decision of a computer player and returns it through lookup. Mode 0 picks a free
   * territory to claim (target). Mode 1 spreads armies over placements. Mode 2 picks an attack
   * (source, target). Mode 3 picks how many armies move in. Mode 4 picks a fortify move (source,
   * target, amount). Mode 6 resets the per-player counters. Rules are weighted by the player's
   * aiProfile row, and tripleTable[row][mode] lists the rule numbers for that row, ended by 0.
   */
  public static int planTurn(BoardState board, int mode, int player, int armies, LookupTables lookup) {
    // The board is copied into lookup first, so all rules read one snapshot: the owner and armies
    // per slot, plus armyTotals, each owner's armies over the whole board.
    lookup.state = board;
    GameState game = GameUtil.context.root.engine.state;
    int level = game.players[game.currentPlayer].aiProfile;
    for (int i = 0; i < 6; i++) {
      lookup.armyTotals[i] = 0;
    }
    for (int i = 0; i < 42; i++) {
      TileInfo ti = GameUtil.tileAt(i, lookup.state);
      // A missing tile reads as unowned with no armies, so the rules treat it like a free slot
      // unless isBlocked excludes it.
      if (ti == null) {
        lookup.owners[i] = -1;
        lookup.armies[i] = 0;
      } else {
        lookup.owners[i] = GameUtil.ownerOf(ti);
        lookup.armies[i] = getArmies(ti);
        if (lookup.owners[i] != -1) {
          lookup.armyTotals[lookup.owners[i]] += lookup.armies[i];
        }
      }
    }
    // The profile is copied fresh on every call, so the shift that mode 1 applies never builds up
    // beyond what turnCounts gives.
    for (int i = 0; i < 5; i++) {
      lookup.profile[i] = lookup.profiles[level][i];
    }
    // Mode 6 resets this player's turn counter and the placements still pending, then returns 0.
    if (mode == 6) {
      lookup.turnCounts[player] = 0;
      lookup.placementsLeft = 0;
      return 0;
      // Claim an empty cell
    } else if (mode == 0) {
      // a counts one continent's territories per owner, scores holds a weight per slot, and b
      // collects candidate slots.
      int[] a = new int[6];
      int[] scores = new int[42];
      int[] b = new int[42];
      boolean allTaken = true;
      // The claim needs at least one free, unblocked slot. If there is none, 0 is returned before
      // any rule runs, which also keeps the random choice below from looping.
      for (int i = 0; i < 42; i++) {
        scores[i] = 0;
        if (!GameUtil.isBlocked(i, lookup) && lookup.owners[i] == -1) {
          allTaken = false;
        }
      }
      if (allTaken) {
        return 0;
      }
      // Each of the five profile rows adds its weight z through the claim rules listed for it; a
      // row with weight 0 is skipped.
      for (int i = 0; i < 5; i++) {
        int z = lookup.profile[i];
        if (z == 0) {
          continue;
        }
        for (int j = 0; lookup.tripleTable[i][0][j] != 0; j++) {
          int s = lookup.tripleTable[i][0][j];
          // Prefer sequences mostly held by one owner
          if (s == 1) {
            // For each continent, counts the owned territories per owner and the free ones, and
            // remembers the owner of the last owned territory in list order.
            for (int k = 0; k < lookup.state.continentCount; k++) {
              SequenceState h = lookup.state.continents[k];
              int empty = 0;
              int last = -1;
              int n = h.count;
              for (int l = 0; l < 6; l++) {
                a[l] = 0;
              }
              for (int l = 0; l < n; l++) {
                int y = h.territories[l];
                if (lookup.owners[y] != -1) {
                  a[lookup.owners[y]]++;
                  last = lookup.owners[y];
                } else {
                  empty++;
                }
              }
              // A continent with no free territory, or with no owned one, adds nothing.
              if (empty == 0 || last == -1) {
                continue;
              }
              // The owner found last must hold at least a threshold that falls from n-1 at weight
              // 0 to n/2 at weight 100. With n 6 and z 50 the threshold is 5 - (5 - 3) × 50 / 100
              // = 4 territories. When it holds, every free territory of the continent gains z × 5.
              if (a[last] >= (n - 1) - ((n - 1) - (n / 2)) * z / 100) {
                int v = z * 5;
                for (int l = 0; l < n; l++) {
                  int y = h.territories[l];
                  if (lookup.owners[y] == -1) {
                    scores[y] += v;
                  }
                }
              }
            }
            // Prefer weakly sided seq
          } else if (s == 2) {
            // Counts free, own and enemy territories per continent; a continent with nothing free
            // is skipped.
            for (int k = 0; k < lookup.state.continentCount; k++) {
              SequenceState h = lookup.state.continents[k];
              int empty = 0;
              int enemy = 0;
              int own = 0;
              int n = h.count;
              for (int l = 0; l < n; l++) {
                int x = h.territories[l];
                if (lookup.owners[x] == -1) {
                  empty++;
                } else if (lookup.owners[x] == player) {
                  own++;
                } else {
                  enemy++;
                }
              }
              if (empty == 0) {
                continue;
              }

              // The weight shrinks with the enemy share: z 60 with 2 enemy, 1 own and 3 free gives
              // 60 - 120 / 4 = 30. It never drops below 1, and own + empty is at least 1 here
              // because a free territory exists.
              int v = z - z * enemy / (own + empty);
              if (v <= 1) {
                v = 1;
              }
              for (int l = 0; l < n; l++) {
                int x = h.territories[l];
                if (lookup.owners[x] == -1) {
                  scores[x] += v;
                }
              }
            }
            // Spread over empty bonus cells
          } else if (s == 3) {
            // Splits z evenly over the free bonus cells. Integer division leaves each share at 0
            // when there are more cells than weight.
            int n = 0;
            for (int k = 0; k < 42; k++) {
              if (!GameUtil.isBonusCell(k, lookup) || lookup.owners[k] != -1) {
                continue;
              }
              b[n++] = k;
            }
            if (n == 0) {
              continue;
            }
            int v = z / n;
            while (n-- > 0) {
              scores[b[n]] += v;
            }
            // Pick our cluster and add around
          } else if (s == 4) {
            // For each own territory, splits z over its free, unblocked neighbours, so a slot next
            // to several own territories collects several shares.
            for (int k = 0; k < 42; k++) {
              if (!GameUtil.isBlocked(k, lookup) && lookup.owners[k] == player) {
                int n = 0;
                TileInfo ti = GameUtil.tileAt(k, lookup.state);
                for (int l = 0; l < ti.neighbourCount; l++) {
                  int y = ti.neighbours[l];
                  if (!GameUtil.isBlocked(y, lookup) && lookup.owners[y] == -1) {
                    b[n++] = y;
                  }
                }
                if (n == 0) {
                  continue;
                }
                int v = z / n;
                while (n-- > 0) {
                  scores[b[n]] += v;
                }
              }
            }
          }
        }
      }
      // Keeps every slot with the highest score of at least 1 and writes their indices over the
      // start of scores. The write position y never passes the slot being read, so no unread score
      // is lost. Example: scores 0, 3, 5, 5 leave y at 2 with slots 2 and 3 at the front.
      int y = 0;
      int w = 1;
      for (int i = 0; i < 42; i++) {
        if (scores[i] >= w) {
          if (scores[i] > w) {
            w = scores[i];
            y = 0;
          }
          scores[y++] = i;
        }
      }
      // A tie is broken at random. When no slot scored, a random free, unblocked slot is taken,
      // and the check above guarantees one exists.
      if (y > 0) {
        int n = scores[randomBelow(y)];
        lookup.target = n;
      } else {
        int n = 0;
        do {
          n = randomBelow(42);
        } while (GameUtil.isBlocked(n, lookup) || lookup.owners[n] != -1);
        lookup.target = n;
      }
      return 1;
    } else if (mode == 1) {
      // Shift the weights after many turns
      if (armies > 1) {
        lookup.turnCounts[player]++;
        if (lookup.turnCounts[player] > 15) {
          // After 15 counted turns, each further turn moves the weights by 5 points. At turn 18
          // the shift is 15, which raises rows 0 and 3 toward 100 and lowers rows 2 and 4 toward
          // 10.
          int shift = (lookup.turnCounts[player] - 15) * 5;
          lookup.profile[0] = Math.min(100, lookup.profile[0] + shift);
          lookup.profile[2] = Math.max(10, lookup.profile[2] - shift);
          lookup.profile[3] = Math.min(100, lookup.profile[3] + shift);
          lookup.profile[4] = Math.max(10, lookup.profile[4] - shift);
        }
      }
      // amounts holds the armies wanted per slot. enemyArmies runs parallel to border and holds
      // the enemy armies next to each border territory.
      int[] scores = new int[42];
      int[] amounts = new int[42];
      int[] enemyArmies = new int[42];
      int[] border = new int[42];
      int[] interior = new int[42];
      int interiorCount = 0;
      int borderCount = 0;
      int[] a = new int[42];
      // Targeting player 0 starts only after the third turn, and only when lookup.enabled is set.
      boolean targetFirstPlayer = lookup.enabled && (game.turn > 3);
      for (int i = 0; i < 42; i++) {
        scores[i] = 0;
        amounts[i] = 0;
        lookup.placements[i] = 0;
      }
      // Sorts the own territories into border territories, which touch a non-own unblocked slot,
      // and interior ones, and sums the armies across each border.
      for (int i = 0; i < 42; i++) {
        if (lookup.owners[i] != player) {
          continue;
        }
        TileInfo ti = GameUtil.tileAt(i, lookup.state);
        // Clearing the attack marks of every own territory lets mode 2 try each attack again in
        // the new turn.
        for (int j = 0; j < ti.neighbourCount; j++) {
          lookup.attacked[i][j] = false;
        }
        enemyArmies[borderCount] = 0;
        boolean f = true;
        for (int j = 0; j < ti.neighbourCount; j++) {
          int k = ti.neighbours[j];
          if (GameUtil.isBlocked(k, lookup) || lookup.owners[k] == player) {
            continue;
          }
          enemyArmies[borderCount] += lookup.armies[k];
          f = false;
        }
        if (f) {
          interior[interiorCount++] = i;
        } else {
          border[borderCount++] = i;
        }
      }
      // v is the number of profile rows applied below. Setting it to 0 turns those rows off, and
      // the contested-continent pass with them.
      int v = 5;
      // Reinforce cells bordering player 0
      if (targetFirstPlayer && player != 0) {
        // For each border territory next to player 0: when the gap between its armies and player
        // 0's adjacent armies is within the armies to place, it wants all of them at weight 100;
        // otherwise it wants one army at weight 12. With 3 own, 8 adjacent and 6 to place, the gap
        // of 5 fits, so it wants 6.
        for (int i = 0; i < borderCount; i++) {
          int k = border[i];
          int l = lookup.armies[k];
          int o = 0;
          TileInfo ti = GameUtil.tileAt(k, lookup.state);
          for (int j = 0; j < ti.neighbourCount; j++) {
            int m = ti.neighbours[j];
            if (GameUtil.isBlocked(m, lookup) || lookup.owners[m] != 0) {
              continue;
            }
            o += lookup.armies[m];
          }
          if (o > 0) {
            int g = o - l;
            if (g < 0) {
              g = -g;
            }
            int z;
            int q;
            if (g <= armies) {
              q = armies;
              z = 100;
            } else {
              q = 1;
              z = 12;
            }
            scores[k] += z;
            amounts[k] = Math.max(q, amounts[k]);
            v = 0;
          }
        }
      }
      // Reinforce contested sequence cells
      for (int s = 0; s < lookup.state.continentCount; s++) {
        if (v <= 0) {
          break;
        }
        // o sums the armies in this continent that the player does not own. Own territories that
        // border a non-own territory of a continent holding them are collected in a, and in sums
        // the armies of those holding more than one.
        SequenceState h = lookup.state.continents[s];
        int n = 0;
        int in = 0;
        int o = 0;
        int l = h.count;
        for (int c = 0; c < l; c++) {
          int k = h.territories[c];
          if (lookup.owners[k] != player) {
            o += lookup.armies[k];
            continue;
          }
          boolean p = false;
          chk: for (int k1 = 0; k1 < lookup.state.continentCount; k1++) {
            SequenceState seq = lookup.state.continents[k1];
            if (!containsIndex(k, seq)) {
              continue;
            }
            TileInfo ti = GameUtil.tileAt(k, lookup.state);
            for (int j = 0; j < ti.neighbourCount; j++) {
              int m = ti.neighbours[j];
              if (containsIndex(m, seq) && lookup.owners[m] != player) {
                p = true;
                break chk;
              }
            }
          }
          if (p) {
            if (lookup.armies[k] > 1) {
              in += lookup.armies[k];
            }
            a[n++] = k;
          }
        }
        // Skips a continent that is all own or has no front, that is already held at twice the
        // enemy's strength, or that cannot be outnumbered even with every army placed.
        if (o == 0 || n == 0 || in >= o * 2 || (in + armies) <= o) {
          continue;
        }
        // z is the number of armies each front territory wants, and q falls as z grows or as the
        // margin grows. With in 4, armies 6, o 5 and n 2: z = 5 / 2 + 1 = 3, zz = 100 / 3 = 33, q
        // = 33 × 6 / 5 = 39.
        int z = ((in + armies - o) / n) + 1;
        int q = 100;
        int zz = q / z;
        if (zz <= 1) {
          zz = 1;
        }
        q = zz * armies / (in + armies - o);
        if (q >= 100) {
          q = 100;
        }
        while (n-- > 0) {
          int k = a[n];
          scores[k] += q;
          amounts[k] = Math.max(amounts[k], z);
        }
      }
      // Applies the placement rules of each profile row. Rows with weight 0 are skipped, and v 0
      // skips all of them.
      for (int ri = 0; ri < v; ri++) {
        int p = lookup.profile[ri];
        if (p == 0) {
          continue;
        }
        for (int j = 0; lookup.tripleTable[ri][1][j] != 0; j++) {
          int s = lookup.tripleTable[ri][1][j];
          // Reinforce cells in and around contested sequences
          if (s == 5) {
            // For each continent, o is twice the enemy armies in it. The front collects the own
            // territories inside it and the own territories outside it that touch its enemy
            // territories.
            for (int k = 0; k < lookup.state.continentCount; k++) {
              SequenceState h = lookup.state.continents[k];
              int n = 0;
              int in = 0;
              int o = 0;
              int z = h.count;
              for (int l = 0; l < z; l++) {
                int c = h.territories[l];
                if (lookup.owners[c] != player) {
                  o += lookup.armies[c] * 2;
                  TileInfo ti = GameUtil.tileAt(c, lookup.state);
                  for (int j1 = 0; j1 < ti.neighbourCount; j1++) {
                    int p1 = ti.neighbours[j1];
                    if (containsIndex(p1, h)) {
                      continue;
                    }
                    if (GameUtil.isBlocked(p1, lookup) || lookup.owners[p1] != player) {
                      continue;
                    }
                    if (p1 == c) {
                      continue;
                    }
                    a[n++] = p1;
                    in += lookup.armies[p1];
                  }
                  continue;
                }
                a[n++] = c;
                in += lookup.armies[c];
              }
              // Nothing is added when the own side already matches the doubled enemy strength.
              if ((o - in) <= 0 || n == 0) {
                continue;
              }
              // fr is the number of armies each collected territory wants, and f grows with the
              // armies to place. With o - in 10, n 3 and p 60: fr is 4, zz is 15, and 6 armies
              // give f = 15 × 6 / 10 = 9.
              int fr = ((o - in) / n) + 1;
              int zz = p / fr;
              if (zz <= 1) {
                zz = 1;
              }
              int f = zz * armies / (o - in);
              if (f >= 100) {
                f = 100;
              }
              while (n-- > 0) {
                int i1 = a[n];
                scores[i1] += f;
                amounts[i1] = Math.max(fr, amounts[i1]);
              }
            }
            // Fill up to 3
          } else if (s == 6) {
            // A border territory below three times its adjacent enemy armies, which can reach that
            // with the armies to place, wants the difference. With own 4, enemy 2 and 3 to place,
            // the ratio is 2 and becomes 7 / 2 = 3, so it wants 6 - 4 = 2 at weight p / 2.
            for (int k = 0; k < borderCount; k++) {
              int ratio = lookup.armies[border[k]] / enemyArmies[k];
              int ratioAfter = (lookup.armies[border[k]] + armies) / enemyArmies[k];
              if (ratio >= 3 || ratioAfter < 3) {
                continue;
              }

              int v1 = enemyArmies[k] * 3 - lookup.armies[border[k]];
              if (v1 <= 0) {
                continue;
              }
              int q = p / v1;
              if (q <= 1) {
                q = 1;
              }
              scores[border[k]] += q;
              amounts[border[k]] = Math.max(v1, amounts[border[k]]);
            }
            // Match adjacent enemy strength
          } else if (s == 7) {
            // Each border territory weaker than its adjacent enemies wants the difference,
            // weighted p divided by that difference.
            for (int k = 0; k < borderCount; k++) {
              int l = enemyArmies[k] - lookup.armies[border[k]];
              if (l > 0) {
                int q = p / l;
                if (q <= 1) {
                  q = 1;
                }
                scores[border[k]] += q;
                amounts[border[k]] = Math.max(l, amounts[border[k]]);
              }
            }
            // Even out weak interior cells
          } else if (s == 8) {
            // Lifts weak interior territories toward their average, counting half the armies to
            // place.
            if (interiorCount == 0) {
              continue;
            }
            // With 4 to place and interior armies 1 and 5: l = 2 + 6 = 8 and z = 8 / 2 + 1 = 5, so
            // only the first territory is below z.
            int l = armies / 2;
            if (l <= 1) {
              l = 1;
            }
            for (int k = 0; k < interiorCount; k++) {
              l += lookup.armies[interior[k]];
            }
            int z = (l / interiorCount) + 1;
            int o = 0;
            // o ends as p divided by the position, counted from 1, of the last territory below z,
            // so a later position gives a smaller weight to all of them.
            for (int k = 0; k < interiorCount; k++) {
              if (lookup.armies[interior[k]] < z) {
                o = p / (k + 1);
              }
            }
            if (o == 0) {
              continue;
            }
            for (int k = 0; k < interiorCount; k++) {
              if (lookup.armies[interior[k]] < z) {
                int i = interior[k];
                scores[i] += o;
                amounts[i] = Math.max(amounts[i], z - lookup.armies[i]);
              }
            }
          } else if (s == 9) {
            // Collects the own bonus cells on the border and lifts those below their average, as
            // the interior rule does.
            int v1 = 0;
            for (int k = 0; k < 42; k++) {
              if (GameUtil.isBonusCell(k, lookup) && lookup.owners[k] == player) {
                if (containsValue(k, border, borderCount)) {
                  a[v1++] = k;
                }
              }
            }
            if (v1 == 0) {
              continue;
            }
            int l = armies / 2;
            if (l <= 1) {
              l = 1;
            }
            for (int k = 0; k < v1; k++) {
              l += lookup.armies[a[k]];
            }
            int z = (l / v1) + 1;
            int o = 0;
            for (int k = 0; k < v1; k++) {
              if (lookup.armies[a[k]] < z) {
                o = p / (k + 1);
              }
            }
            for (int k = 0; k < v1; k++) {
              int i = a[k];
              if (lookup.armies[i] < z) {
                if (containsValue(i, border, borderCount)) {
                  scores[i] += o;
                } else {
                  scores[i] += (o / 2);
                }
                amounts[i] = Math.max(z - lookup.armies[i], amounts[i]);
              }
            }
            // Then does the same for the own neighbours of own bonus cells that are not bonus
            // cells themselves. Interior ones among them get half the weight.
            v1 = 0;
            for (int k = 0; k < 42; k++) {
              if (!GameUtil.isBonusCell(k, lookup) || lookup.owners[k] != player) {
                continue;
              }
              TileInfo ti = GameUtil.tileAt(k, lookup.state);
              for (int j1 = 0; j1 < ti.neighbourCount; j1++) {
                int m = ti.neighbours[j1];
                if (GameUtil.isBlocked(m, lookup) || lookup.owners[m] != player) {
                  continue;
                }
                boolean u1 = false;
                // A neighbour already collected is skipped. The following scan checks whether it
                // is a bonus cell itself.
                for (int k1 = 0; k1 < v1 && !u1; k1++) {
                  u1 = a[k1] == m;
                }
                if (!u1) {
                  for (int k1 = 0; k1 < 42 && !u1; k1++) {
                    if (!GameUtil.isBonusCell(k1, lookup)) {
                      continue;
                    }
                    u1 = k1 == m;
                  }
                  if (!u1) {
                    a[v1++] = m;
                  }
                }
              }
            }
            if (v1 == 0) {
              continue;
            }
            l = armies / 2;
            if (l <= 1) {
              l = 1;
            }
            for (int k = 0; k < v1; k++) {
              l += lookup.armies[a[k]];
            }
            z = (l / v1) + 1;
            o = 0;
            for (int k = 0; k < v1; k++) {
              if (lookup.armies[a[k]] < z) {
                o = p / (k + 1);
              }
            }
            for (int k = 0; k < v1; k++) {
              int i = a[k];
              if (lookup.armies[i] < z) {
                if (containsValue(i, border, borderCount)) {
                  scores[i] += o;
                } else {
                  scores[i] += (o / 2);
                }
                amounts[i] = Math.max(z - lookup.armies[i], amounts[i]);
              }
            }
          }
        }
      }
      // Insertion sort of every slot with a nonzero score: higher score first, and for equal
      // scores the larger wanted amount first.
      int k = 0;
      int[] sorted = new int[42];
      for (int i = 0; i < 42; i++) {
        int l = scores[i];
        if (l == 0) {
          continue;
        }
        sorted[k++] = i;
        for (int j = k - 2; j >= 0; j--) {
          if (scores[sorted[j]] <= l && (scores[sorted[j]] != l || amounts[sorted[j]] < amounts[sorted[j + 1]])) {
            int d = sorted[j];
            sorted[j] = sorted[j + 1];
            sorted[j + 1] = d;
          } else {
            break;
          }
        }
      }
      // Hands out the armies in rank order, each slot taking its wanted amount or what is left.
      // placementsLeft keeps growing across calls until mode 6 resets it.
      for (int rank = 0; rank < k && armies > 0; rank++) {
        lookup.target = sorted[rank];
        int amount = amounts[lookup.target];
        if (armies < amount) {
          amount = armies;
        }
        lookup.placements[lookup.target] = amount;
        lookup.placementsLeft += amount;
        armies -= amount;
      }
      // Leftover armies go in random chunks of 1..armies to random unblocked own territories. The
      // loop needs the player to own at least one such territory.
      while (armies > 0) {
        int amount = randomInRange(1, armies);
        do {
          lookup.target = randomBelow(42);
        } while (GameUtil.isBlocked(lookup.target, lookup) || lookup.owners[lookup.target] != player);

        lookup.placements[lookup.target] += amount;
        lookup.placementsLeft += amount;
        armies -= amount;
      }
      // Resets the attack count that the limit in mode 2 reads.
      lookup.attackCount = 0;
      return 1;
      // Pick an attacking cell and its target
    } else if (mode == 2) {
      // src collects the own territories that have an adjacent non-own slot and more than one
      // army. b holds the armies of each non-own slot next to an own territory and 0 everywhere
      // else, so b above 0 marks an attackable neighbour.
      int n = 0;
      int x = 0;
      int[] scores = new int[42];
      int[] src = new int[42];
      int[] e = new int[42];
      int[] b = new int[42];
      boolean targetFirstPlayer = lookup.enabled && (game.turn > 3);
      for (int i = 0; i < 42; i++) {
        scores[i] = 0;
        b[i] = 0;
      }
      for (int i = 0; i < 42; i++) {
        if (lookup.owners[i] != player) {
          continue;
        }
        boolean f = false;
        TileInfo ti = GameUtil.tileAt(i, lookup.state);
        for (int j = 0; j < ti.neighbourCount; j++) {
          int k = ti.neighbours[j];
          if (GameUtil.isBlocked(k, lookup) || lookup.owners[k] == player) {
            continue;
          }
          b[k] = lookup.armies[k];
          f = true;
        }
        if (!f || (lookup.armies[i] <= 1)) {
          continue;
        }
        src[x++] = i;
      }
      int v = 5;
      // When targeting player 0, every source with the best odds against an adjacent player-0
      // territory gains 100. Setting v to 0 turns off the profile rules and the attack limit.
      if (targetFirstPlayer && player != 0) {
        n = 0;
        int p = -9000;
        for (int i = 0; i < x; i++) {
          int k = src[i];
          int l = lookup.armies[k] - 1;
          TileInfo ti = GameUtil.tileAt(k, lookup.state);
          for (int j = 0; j < ti.neighbourCount; j++) {
            int m = ti.neighbours[j];
            if (GameUtil.isBlocked(m, lookup) || b[m] <= 0 || lookup.owners[m] != 0) {
              continue;
            }
            if (lookup.attacked[k][j]) {
              continue;
            }
            if (l <= 0) {
              continue;
            }
            // computePercent gives the odds of l attacking armies against b[m]. The sources with
            // the best value are kept, ties included.
            int o = computePercent(l, b[m], lookup);
            if (o < p) {
              continue;
            }
            if (o > p) {
              n = 0;
            }
            e[n++] = k;
            p = o;
          }
        }
        while (n-- > 0) {
          scores[e[n]] += 100;
          v = 0;
        }
      }
      boolean minims;
      // Every path through the body returns or breaks, so it runs once.
      while (true) {
        if (v > 0) {
          // Stops attacking after a number of attacks set by row 4: at 90 or more after 2, at 60
          // or more after 3, at 40 or more after 4, with each count doubled when targeting player
          // 0. With row 4 at 70 and no targeting, the call returns 0 once attackCount is 3.
          int z = (targetFirstPlayer && player != 0) ? 2 : 1;
          if ((lookup.profile[4] >= 90 && lookup.attackCount >= 2 * z) ||
              (lookup.profile[4] >= 60 && lookup.attackCount >= 3 * z) ||
              (lookup.profile[4] >= 40 && lookup.attackCount >= 4 * z)) {
            return 0;
          }
        }
        // minims stays true only while no attack has been counted and no rule except 12 finds one.
        // An attack chosen in that state is not counted.
        minims = lookup.attackCount == 0;
        for (int ri = 0; ri < v; ri++) {
          int p = lookup.profile[ri];
          if (p == 0) {
            continue;
          }
          for (int j = 0; lookup.tripleTable[ri][2][j] != 0; j++) {
            int s = lookup.tripleTable[ri][2][j];
            // Rule 10: an attack at over 50% odds on a territory that is the last one this player
            // lacks in its continent adds p to its source.
            if (s == 10) {
              n = 0;
              for (int i = 0; i < x; i++) {
                int k = src[i];
                int l = lookup.armies[k] - 1;
                TileInfo ti = GameUtil.tileAt(k, lookup.state);
                for (int j1 = 0; j1 < ti.neighbourCount; j1++) {
                  int p1 = ti.neighbours[j1];
                  if (GameUtil.isBlocked(p1, lookup) || b[p1] <= 0) {
                    continue;
                  }
                  // allow holds when every other territory of the first continent containing the
                  // target is own.
                  boolean allow = false;
                  for (int k1 = 0; k1 < lookup.state.continentCount; k1++) {
                    SequenceState seq = lookup.state.continents[k1];
                    if (!containsIndex(p1, seq)) {
                      continue;
                    }
                    allow = true;
                    for (int u = 0; u < seq.count; u++) {
                      int m = seq.territories[u];
                      if (lookup.owners[m] == player || m == p1) {
                        continue;
                      }
                      allow = false;
                      break;
                    }
                    break;
                  }
                  if (!allow) {
                    continue;
                  }
                  if (lookup.attacked[k][j1]) {
                    continue;
                  }
                  if (computePercent(l, b[p1], lookup) <= 50) {
                    continue;
                  }
                  scores[k] += p;
                  n++;
                }
              }
              if (n > 0) {
                minims = false;
              }
            } else if (s == 11) {
              // Rule 11: the sources of the best attacks in which the attackers at least equal the
              // defenders gain p.
              n = 0;
              int p1 = 1;
              for (int i = 0; i < x; i++) {
                int k = src[i];
                int l = lookup.armies[k] - 1;
                TileInfo ti = GameUtil.tileAt(k, lookup.state);
                for (int j1 = 0; j1 < ti.neighbourCount; j1++) {
                  int m = ti.neighbours[j1];
                  if (GameUtil.isBlocked(m, lookup) || b[m] <= 0) {
                    continue;
                  }
                  if (lookup.attacked[k][j1]) {
                    continue;
                  }
                  if (l < b[m]) {
                    continue;
                  }
                  int o = computePercent(l, b[m], lookup);
                  if (o < p1) {
                    continue;
                  }
                  if (o > p1) {
                    n = 0;
                  }
                  e[n++] = k;
                  p1 = o;
                }
              }

              if (n > 0) {
                minims = false;
              }
              while (n-- > 0) {
                scores[e[n]] += p;
              }
            } else if (s == 12) {
              // Rule 12, only while minims holds: the sources of the best attacks below 40% odds
              // gain p / 2.
              if (!minims) {
                continue;
              }
              n = 0;
              int p1 = 1;
              for (int i = 0; i < x; i++) {
                int k = src[i];
                int l = lookup.armies[k] - 1;
                TileInfo ti = GameUtil.tileAt(k, lookup.state);
                for (int j1 = 0; j1 < ti.neighbourCount; j1++) {
                  int m = ti.neighbours[j1];
                  if (GameUtil.isBlocked(m, lookup) || b[m] <= 0) {
                    continue;
                  }
                  if (lookup.attacked[k][j1]) {
                    continue;
                  }
                  int o = computePercent(l, b[m], lookup);
                  if (o >= 40) {
                    continue;
                  }
                  if (o < p1) {
                    continue;
                  }
                  if (o > p1) {
                    n = 0;
                  }
                  e[n++] = k;
                  p1 = o;
                }
              }
              while (n-- > 0) {
                scores[e[n]] += p / 2;
              }
            } else if (s == 13) {
              // Rules 13 and 14, for players other than player 0: each attack at over 50% odds on
              // a player-0 territory adds p.
              if (player == 0) {
                continue;
              }
              n = 0;
              for (int i = 0; i < x; i++) {
                int k = src[i];
                int l = lookup.armies[k] - 1;
                TileInfo ti = GameUtil.tileAt(k, lookup.state);
                for (int j1 = 0; j1 < ti.neighbourCount; j1++) {
                  int m = ti.neighbours[j1];
                  if (GameUtil.isBlocked(m, lookup) || b[m] <= 0) {
                    continue;
                  }
                  if (lookup.owners[m] != 0) {
                    continue;
                  }
                  if (lookup.attacked[k][j1]) {
                    continue;
                  }
                  if (computePercent(l, b[m], lookup) <= 50) {
                    continue;
                  }
                  scores[k] += p;
                  n++;
                }
              }
              if (n > 0) {
                minims = false;
              }
            } else if (s == 14) {
              if (player == 0) {
                continue;
              }
              n = 0;
              for (int i = 0; i < x; i++) {
                int k = src[i];
                int l = lookup.armies[k] - 1;
                TileInfo ti = GameUtil.tileAt(k, lookup.state);
                for (int j1 = 0; j1 < ti.neighbourCount; j1++) {
                  int m = ti.neighbours[j1];
                  if (GameUtil.isBlocked(m, lookup) || b[m] <= 0) {
                    continue;
                  }
                  if (lookup.owners[m] != 0) {
                    continue;
                  }
                  if (lookup.attacked[k][j1]) {
                    continue;
                  }
                  if (computePercent(l, b[m], lookup) <= 50) {
                    continue;
                  }
                  scores[k] += p;
                  n++;
                }
              }
              if (n > 0) {
                minims = false;
              }
            } else if (s == 15) {
              // Rule 15: among sources outside continents this player fully holds, the best
              // attacks at over 50% odds add p.
              n = 0;
              int p1 = 1;
              for (int i = 0; i < x; i++) {
                int k = src[i];
                boolean f = false;
                for (int k1 = 0; k1 < lookup.state.continentCount; k1++) {
                  SequenceState seq = lookup.state.continents[k1];
                  if (containsIndex(k, seq)) {
                    f = GameUtil.holdsContinent(player, seq);
                    break;
                  }
                }
                if (f) {
                  continue;
                }

                int l = lookup.armies[k] - 1;
                TileInfo ti = GameUtil.tileAt(k, lookup.state);
                for (int j1 = 0; j1 < ti.neighbourCount; j1++) {
                  int m = ti.neighbours[j1];
                  if (GameUtil.isBlocked(m, lookup) || b[m] <= 0) {
                    continue;
                  }
                  if (lookup.attacked[k][j1]) {
                    continue;
                  }
                  int o = computePercent(l, b[m], lookup);
                  if (o < p1) {
                    continue;
                  }
                  if (o <= 50) {
                    continue;
                  }
                  if (o > p1) {
                    n = 0;
                  }
                  e[n++] = k;
                  p1 = o;
                }
              }
              if (n > 0) {
                minims = false;
              }
              while (n-- > 0) {
                scores[e[n]] += p;
              }
            }
          }
        }
        // Keeps the sources with the highest score, reusing the front of scores as in mode 0.
        n = 0;
        int w = 1;
        for (int i = 0; i < 42; i++) {
          if (scores[i] >= w) {
            if (scores[i] > w) {
              w = scores[i];
              n = 0;
            }
            scores[n++] = i;
          }
        }
        lookup.target = -1;
        lookup.source = -1;
        if (n > 0) {
          // Before the random pick, and only while the profile rules are on, the first attack at
          // over 50% odds is taken whose target either holds all of its owner's armies or does not
          // border exactly one non-own territory within its continents. This path returns at once,
          // without marking or counting the attack.
          for (int i = 0; i < x && v > 0; i++) {
            int k = src[i];
            int l = lookup.armies[k] - 1;
            TileInfo ti = GameUtil.tileAt(k, lookup.state);
            for (int j = 0; j < ti.neighbourCount; j++) {
              int target = ti.neighbours[j];
              if (GameUtil.isBlocked(target, lookup)) {
                continue;
              }
              boolean fr = true;
              if (b[target] != lookup.armyTotals[lookup.owners[target]]) {
                if (b[target] <= 0) {
                  fr = false;
                } else {
                  int micro = 0;
                  for (int k1 = 0; k1 < lookup.state.continentCount; k1++) {
                    SequenceState h = lookup.state.continents[k1];
                    if (!containsIndex(target, h)) {
                      continue;
                    }
                    TileInfo ti2 = GameUtil.tileAt(target, lookup.state);
                    for (int m = 0; m < ti2.neighbourCount; m++) {
                      int z = ti2.neighbours[m];
                      if (!containsIndex(z, h)) {
                        continue;
                      }
                      if (lookup.owners[z] != player) {
                        micro++;
                      }
                    }
                  }
                  fr = (micro != 1);
                }
              }
              if (!fr) {
                continue;
              }
              if (computePercent(l, b[target], lookup) <= 50) {
                continue;
              }
              lookup.target = target;
              lookup.source = k;
              GameUtil.onStateChanged(game);
              return 1;
            }
          }
          // Otherwise a top source is drawn at random and its best neighbour picked. With v at 0,
          // only player 0's territories qualify.
          int k = scores[randomBelow(n)];
          lookup.source = k;
          int l = lookup.armies[k] - 1;
          int w1 = -1;
          int b1 = 0;
          TileInfo ti = GameUtil.tileAt(k, lookup.state);
          for (int j = 0; j < ti.neighbourCount; j++) {
            int p1 = ti.neighbours[j];
            if (GameUtil.isBlocked(p1, lookup) || (v == 0 && lookup.owners[p1] != 0) || b[p1] <= 0) {
              continue;
            }

            if (lookup.attacked[lookup.source][j]) {
              continue;
            }
            int g = computePercent(l, b[p1], lookup);
            // A bonus cell's odds rise by the larger of rows 2 and 0, taken as a percentage: 60
            // with rows at 50 and 30 becomes 90.
            if (GameUtil.isBonusCell(p1, lookup)) {
              int gg = lookup.profile[2];
              gg = Math.max(gg, lookup.profile[0]);
              g += (g * gg / 100);
            }
            if (g < b1) {
              continue;
            }
            // w1 at -1 means the list is still empty; a better value restarts the list.
            if (g > b1 || w1 == -1) {
              w1 = 0;
            }
            e[w1++] = p1;
            b1 = g;
          }
          if (w1 <= 0) {
            break;
          }
          // When targeting, the first tied neighbour owned by player 0 wins; otherwise one is
          // drawn at random.
          if (targetFirstPlayer) {
            int index = 0;
            for (; index < w1; index++) {
              if (lookup.owners[e[index]] == 0) {
                lookup.target = e[index];
                break;
              }
            }
            if (lookup.target == -1) {
              lookup.target = e[randomBelow(w1)];
            }
          } else {
            n = randomBelow(w1);
            lookup.target = e[n];
          }
          break;
        } else {
          break;
        }
      }
      // Marks the chosen pair so that later calls in this turn skip it. Mode 1 clears the marks.
      if (lookup.target != -1 && lookup.source != -1) {
        TileInfo ti = GameUtil.tileAt(lookup.source, lookup.state);
        for (int j = 0; j < ti.neighbourCount; j++) {
          if (ti.neighbours[j] == lookup.target) {
            lookup.attacked[lookup.source][j] = true;
          }
        }
        if (!minims) {
          lookup.attackCount++;
        }
      }
      boolean ret = lookup.target != -1 && lookup.source != -1;
      if (ret) {
        GameUtil.onStateChanged(game);
      }
      return ret ? 1 : 0;
      // Pick an amount up to the given limit
    } else if (mode == 3) {
      // n collects rule 16's weight and x rule 17's, each drawn between two thirds of z and z.
      int n = 0;
      int x = 0;
      for (int i = 0; i < 5; i++) {
        int z = lookup.profile[i];
        if (z == 0) {
          continue;
        }

        for (int j = 0; lookup.tripleTable[i][3][j] != 0; j++) {
          int m = lookup.tripleTable[i][3][j];
          if (m == 16) {
            n += randomInRange(z - z / 3, z);
          } else if (m == 17) {
            x += randomInRange(z - z / 3, z);
          }
        }
      }
      lookup.amount = 0;

      // When rule 16 outweighs rule 17 and the target borders a non-own territory, most armies go:
      // with 9, between 6 and 9. Otherwise a smaller random share goes, below a third when rule 17
      // has weight.
      if (n > x) {
        TileInfo ti = GameUtil.tileAt(lookup.target, lookup.state);
        for (int j = 0; j < ti.neighbourCount; j++) {
          int k = ti.neighbours[j];
          if (GameUtil.isBlocked(k, lookup) || lookup.owners[k] == player) {
            continue;
          }
          lookup.amount = randomInRange(armies - armies / 3, armies);
          break;
        }
      } else {
        if (x > 0) {
          int k = armies / 3;
          if (k <= 1) {
            k = 1;
          }
          lookup.amount = randomBelow(k);
        } else {
          lookup.amount = randomBelow(armies);
        }
      }
      // More than 3 armies move at least 3. With 3 or fewer, all of them move, whatever was drawn.
      if (armies > 3) {
        lookup.amount = Math.max(3, lookup.amount);
      } else {
        lookup.amount = armies;
      }
      return lookup.amount;
      // Pick a move between connected own cells
    } else if (mode == 4) {
      // Targeting player 0 here also needs the player not to be player 0.
      boolean targetFirstPlayer = lookup.enabled && (game.turn > 3) && (player != 0);
      int n = 0;
      // nx first lists the own territories. After grouping, it is reused for the candidate scores.
      int[] nx = new int[42];
      for (int i = 0; i < 42; i++) {
        if (lookup.owners[i] != player) {
          continue;
        }
        nx[n++] = i;
      }
      int x = 0;
      int[] e = new int[84];
      int w = 0;
      // Collect connected groups of own cells, each ended by -1
      for (int i = 0; i < n; i++) {
        int k = nx[i];
        boolean f = false;
        for (int j = 0; j < w && !f; j++) {
          f = (e[j] == k);

        }
        if (f) {
          continue;
        }
        // Before a new group starts, the previous one is closed with -1 when it holds two or more
        // territories and dropped otherwise, since a single territory has nowhere to move armies.
        // e has 84 slots, enough for 42 territories and 42 ends.
        if (w > 0) {
          if (w > lookup.lists[x - 1] + 1) {
            e[w++] = -1;
          } else {
            w = lookup.lists[--x];
          }
        }
        int last = w;
        lookup.lists[x++] = w;
        e[w++] = k;
        // Breadth-first walk: last reads the queue while new own, unblocked neighbours are
        // appended to it.
        while (last < w) {
          k = e[last++];
          TileInfo ti = GameUtil.tileAt(k, lookup.state);
          for (int j = 0; j < ti.neighbourCount; j++) {
            int m = ti.neighbours[j];
            if (GameUtil.isBlocked(m, lookup) || lookup.owners[m] != player) {
              continue;
            }
            f = false;
            for (int j1 = 0; j1 < w && !f; j1++) {
              f = (e[j1] == m);
            }
            if (f) {
              continue;
            }
            e[w++] = m;
          }
        }
      }
      // Closes or drops the last group in the same way.
      if (w > lookup.lists[x - 1] + 1) {
        e[w] = -1;
      } else {
        x--;
      }
      if (x == 0) {
        return 0;
      }

      int[] a = new int[42];
      // Within each group, territories with no adjacent enemy armies are swapped to the front.
      // sequence[i] counts those interior ones and order[i] the frontier ones after them. Each
      // swap moves an entry that was already visited, so none is read twice.
      for (int i = 0; i < x; i++) {
        lookup.sequence[i] = 0;
        lookup.order[i] = 0;
        for (int j = lookup.lists[i]; e[j] != -1; j++) {
          int k = e[j];
          a[k] = 0;
          TileInfo ti = GameUtil.tileAt(k, lookup.state);
          for (int j1 = 0; j1 < ti.neighbourCount; j1++) {
            int m = ti.neighbours[j1];
            if (GameUtil.isBlocked(m, lookup) || lookup.owners[m] == player) {
              continue;
            }
            a[k] += lookup.armies[m];
          }
          if (a[k] == 0) {
            int q = e[j];
            e[j] = e[lookup.sequence[i] + lookup.lists[i]];
            e[lookup.sequence[i] + lookup.lists[i]] = q;
            lookup.sequence[i]++;
          } else {
            lookup.order[i]++;
          }
        }
      }
      int c = 0;
      int[] sources = new int[42];
      int[] targets = new int[42];
      int[] moveAmounts = new int[42];
      for (int ri = 0; ri < 5; ri++) {
        int p = lookup.profile[ri];
        if (p == 0) {
          continue;
        }
        for (int j = 0; lookup.tripleTable[ri][4][j] != 0; j++) {
          int s = lookup.tripleTable[ri][4][j];
          // Rule 18 moves armies from the interior territory with the most spare to the frontier
          // territory with the greatest need, at most the spare. The score p - p / amount grows
          // with the amount: p 60 and amount 4 give 45.
          if (s == 18) {
            for (int i = 0; i < x; i++) {
              if (lookup.sequence[i] == 0) {
                continue;
              }
              int l = 0;
              for (int j1 = 0; j1 < lookup.sequence[i]; j1++) {
                int k = e[j1 + lookup.lists[i]];
                if ((lookup.armies[k] - 1) > l) {
                  l = lookup.armies[k] - 1;
                  // sources and targets at index c are scratch until c is incremented, so the next
                  // candidate overwrites a rejected one.
                  sources[c] = k;
                }
              }
              if (l == 0) {
                continue;
              }
              int h = 0;
              for (int j1 = 0; j1 < lookup.order[i]; j1++) {
                int k = e[j1 + lookup.lists[i] + lookup.sequence[i]];
                int weight = (!targetFirstPlayer || lookup.owners[k] != 0) ? 2 : 1000;
                int s1 = (a[k] * weight) - lookup.armies[k];
                if (s1 > h) {
                  h = s1;
                  targets[c] = k;
                }
              }
              if (h == 0) {
                continue;
              }
              moveAmounts[c] = Math.min(h, l);
              int score = p - p / moveAmounts[c];
              int j2 = 0;
              while (j2 < c) {
                // A candidate equal to an earlier one in source, target and amount adds its score
                // to that one instead of being listed again.
                if (sources[j2] == sources[c] && targets[j2] == targets[c] && moveAmounts[j2] == moveAmounts[c]) {
                  break;
                }
                j2++;
              }
              if (j2 != c) {
                nx[j2] += score;
                continue;
              }
              c++;
              nx[c - 1] = score;
            }
          } else if (s == 19) {
            // Rule 19 moves surplus armies from the frontier territory with the most armies above
            // its adjacent enemies to the frontier territory with the greatest need.
            for (int i = 0; i < x; i++) {
              int l = Integer.MAX_VALUE;
              for (int j1 = 0; j1 < lookup.order[i]; j1++) {
                int k = e[j1 + lookup.lists[i] + lookup.sequence[i]];
                int h = a[k] - (lookup.armies[k] - 1);
                if (h < l && lookup.armies[k] > 1) {
                  l = h;
                  sources[c] = k;
                }
              }
              // A surplus shows as a negative l; without a surplus nothing moves.
              if (l >= 0) {
                continue;
              }
              int h = 0;
              for (int j1 = 0; j1 < lookup.order[i]; j1++) {
                int k = e[j1 + lookup.lists[i] + lookup.sequence[i]];
                int weight = (!targetFirstPlayer || lookup.owners[k] != 0) ? 1 : 1000;
                int s1 = (a[k] * weight) - lookup.armies[k];
                if (s1 > h && k != sources[c]) {
                  h = s1;
                  targets[c] = k;
                }
              }
              if (h == 0) {
                continue;
              }

              moveAmounts[c] = -l;
              if (moveAmounts[c] >= h) {
                moveAmounts[c] = h;
              }
              int score = p - p / moveAmounts[c];
              int j2 = 0;
              while (j2 < c) {
                if (sources[j2] == sources[c] && targets[j2] == targets[c] && moveAmounts[j2] == moveAmounts[c]) {
                  break;
                }
                j2++;
              }
              if (j2 != c) {
                nx[j2] += score;
                continue;
              }

              c++;
              nx[c - 1] = score;
            }
          } else if (s == 20) {
            // Rule 20 moves half the armies of the most threatened frontier territory to the
            // strongest interior territory.
            for (int i = 0; i < x; i++) {
              if (lookup.sequence[i] == 0) {
                continue;
              }
              int l = 0;
              for (int j1 = 0; j1 < lookup.sequence[i]; j1++) {
                int k = e[j1 + lookup.lists[i]];
                int h = lookup.armies[k];
                if (h > l) {
                  l = h;
                  targets[c] = k;
                }
              }
              l = 0;
              for (int j1 = 0; j1 < lookup.order[i]; j1++) {
                int k = e[j1 + lookup.lists[i] + lookup.sequence[i]];
                int h = a[k] - (lookup.armies[k] - 1);
                if (h > l && lookup.armies[k] > 1) {
                  l = h;
                  sources[c] = k;
                }
              }
              if (l == 0) {
                continue;
              }

              moveAmounts[c] = lookup.armies[sources[c]] / 2;
              int score = p - p / moveAmounts[c];
              int j2 = 0;
              while (j2 < c) {
                if (sources[j2] == sources[c] && targets[j2] == targets[c] && moveAmounts[j2] == moveAmounts[c]) {
                  break;
                }
                j2++;
              }
              if (j2 != c) {
                nx[j2] += score;
                continue;
              }
              c++;
              nx[c - 1] = score;
            }
          }
        }
      }
      if (c == 0) {
        return 0;
      }

      // When targeting player 0 and some candidate's target belongs to player 0, only such
      // candidates compete.
      boolean fr0 = false;
      if (targetFirstPlayer) {
        for (int i = 0; i < c && !fr0; i++) {
          fr0 = (lookup.owners[targets[i]] == 0);
        }
      }
      // Keeps the candidates with the best score, ties included, and draws one. best starts at 0
      // and no score is negative, so at least one candidate stays.
      n = 0;
      int best = 0;
      for (int i = 0; i < c; i++) {
        if (!((nx[i] >= best) && !(fr0 && (lookup.owners[targets[i]] != 0)))) {
          continue;
        }
        if (nx[i] > best) {
          n = 0;
          best = nx[i];
        }
        targets[n] = targets[i];
        sources[n] = sources[i];
        moveAmounts[n] = moveAmounts[i];
        n++;
      }
      n = randomBelow(n);
      lookup.target = targets[n];
      lookup.source = sources[n];
      lookup.amount = moveAmounts[n];
      return lookup.amount;
    }
    return 0;
  }

    /**
     * Handles a selection of territory tileIndex for the phase the game is in. Input is ignored
     * while the map is moving (state.moved).
     */
    public static void handleInput(int tileIndex, BoardState state) {
        if (state.moved) {
            return;
        }

        GameState game = GameUtil.context.root.engine.state;
        byte phase = game.phase;
        RenderFlags player = game.players[game.currentPlayer];
        byte playerIndex = game.currentPlayer;
        TileInfo tile = state.tiles[tileIndex];

        switch (phase) {
            case 4: {
                // Claiming needs armies left to place.
                if (game.armiesToPlace[game.currentPlayer] == 0) {
                    return;
                }

                // A territory held by another player is always refused, and an own one until every
                // territory is claimed; a free one is accepted.
                if (GameUtil.isTaken(tile) && (!isOwnedBy((int) playerIndex, tile) || !allClaimed(game))) {
                    GameUtil.vibrate(700);
                    return;
                }

                if (!game.players[game.currentPlayer].computer) {
                    GameSettings settings = game.playScreen.battle;
                    game.message = 14;
                    GameUtil.startMessage((byte) 3, settings);
                    settings.messagePlayer = game.currentPlayer;
                    playSound(16, false, GameUtil.context.root.engine.session);
                }

                game.playScreen.battle.claimHintDelay = 6000;
                // One army goes on the tile. showPlacement claims the tile on its first placement,
                // because the tile is shown from then on.
                addArmies((short) 1, tile);
                addArmiesToPlace(-1, game);
                game.claimArmiesLeft = game.armiesToPlace[game.currentPlayer]; // told after a human's claim (PlayScreen, message 15)
                showPlacement(tile, player);
                updatePlayerBar(game.playScreen.battle);

                // The turn passes after each claim.
                GameUtil.advanceTurn(game);

                // Step 42 decides what follows (stepDone). It runs once every army is placed or
                // every territory claimed.
                if (GameUtil.allArmiesPlaced(game) || allClaimed(game)) {
                    setState((byte) 42, game);
                }

                // In the two-player mode (gameMode 2), the handover panel 55 follows when the
                // player now on turn has passes at 0.
                if (game.gameMode == 2 && game.passes[game.currentPlayer] == 0) {
                    setState((byte) 55, game);
                }
                return;
            }
            case 6: {
                // The remaining starting armies are placed one per turn, by the same rules as
                // claiming.
                if (game.armiesToPlace[game.currentPlayer] == 0) {
                    return;
                }

                if (GameUtil.isTaken(tile) && (!isOwnedBy((int) playerIndex, tile) || !allClaimed(game))) {
                    GameUtil.vibrate(700);
                    return;
                }

                if (!game.players[game.currentPlayer].computer) {
                    playSound(16, false, GameUtil.context.root.engine.session);
                }

                addArmies((short) 1, tile);
                addArmiesToPlace(-1, game);
                showPlacement(tile, player);
                updatePlayerBar(game.playScreen.battle);

                GameUtil.advanceTurn(game);
                RenderFlags nextPlayer = game.players[game.currentPlayer];

                // With every army placed, stepDone starts the first turn with player 0.
                if (GameUtil.allArmiesPlaced(game)) {
                    setState((byte) 42, game);
                    return;
                }

                // A human whose every territory holds a single army goes to phase 32.
                if (!nextPlayer.computer) {
                    // True while the current player owns no cell holding more than one unit.
                    boolean noArmyToMove = true;
                    for (int i = 0; i < 42; i++) {
                        if ((game.owners[i] == game.currentPlayer) && (game.armies[i] > 1)) {
                            noArmyToMove = false;
                        }
                    }

                    if (noArmyToMove) {
                        setState((byte) 32, game);
                        return;
                    }
                }

                // Players with nothing left to place are skipped. The loop ends because not every
                // army is placed yet, so someone still has armies.
                while (game.armiesToPlace[game.currentPlayer] == 0) {
                    GameUtil.advanceTurn(game);
                }
                return;
            }
            // Reinforcing: only own territories take armies.
            case 12: {
                if (game.armiesToPlace[game.currentPlayer] == 0) {
                    return;
                }

                // While the view moves automatically (mode not 0), a wrong tile is ignored
                // quietly; otherwise the device vibrates.
                if (!isOwned(tile)) {
                    if (state.mode != 0) {
                        return;
                    }
                    GameUtil.vibrate(700);
                } else {
                    if (!game.players[game.currentPlayer].computer) {
                        if (state.mode != 0) {
                            return;
                        }
                        playSound(16, false, GameUtil.context.root.engine.session);
                    }
                    addArmies((short) 1, tile);
                    // A computer player's placement is marked in history.
                    if (game.players[game.currentPlayer].computer) {
                        game.history[tile.index] = 1;
                    }
                    addArmiesToPlace(-1, game);
                    showPlacement(tile, player);
                    updatePlayerBar(game.playScreen.battle);
                }

                // The last army placed ends the reinforcement through step 42.
                if (game.armiesToPlace[game.currentPlayer] == 0) {
                    setState((byte) 42, game);
                }
                return;
            }
            // Attack selection: the first tap chooses the source, a tap on it again lets it go,
            // and a tap on another tile tries that tile as the target.
            case 21: {
                if (state.sourceTile == null) {
                    // A source must be own, border a territory the player does not own, and hold
                    // more than one army.
                    if (isOwned(tile) && hasEnemyNeighbour(tile)) {
                        if (getArmies(tile) > 1) {
                            game.selected = tile.index;
                            state.sourceTile = tile;
                            GameUtil.selectTile(true, state.sourceTile);
                            GameUtil.markAttackTargets(true, state.sourceTile);
                            placeArrows(state.sourceTile.index, true, true, state);
                        } else {
                            GameUtil.vibrate(700);
                        }
                    } else {
                        GameUtil.vibrate(700);
                    }
                } else if (state.sourceTile == tile) {
                    GameUtil.selectTile(false, state.sourceTile);
                    GameUtil.markAttackTargets(false, state.sourceTile);
                    placeArrows(state.sourceTile.index, true, false, state);
                    state.sourceTile = null;
                    game.selected = -1;
                } else {
                    // The target must list the source among its neighbours and must not be own.
                    int sourceIndex = state.sourceTile.index;
                    boolean adjacent = false;
                    for (int i = 0; i < tile.neighbourCount; i++) {
                        int neighbor = tile.neighbours[i];
                        if (neighbor != -1 && GameUtil.tileAt(neighbor, tile.state) != null && neighbor == sourceIndex) {
                            adjacent = true;
                        }
                    }

                    if (adjacent && !isOwned(tile)) {
                        placeArrows(state.sourceTile.index, true, false, state);
                        GameUtil.selectTile(false, state.sourceTile);
                        GameUtil.markAttackTargets(false, state.sourceTile);
                        clearDice(game);
                        game.lastTarget = tile.index;
                        state.targetTile = tile;
                        int sourceArmies = getArmies(state.sourceTile);
                        int targetArmies = getArmies(state.targetTile);
                        // The attacker fights with all armies but one. Step 42 then enters the
                        // battle phase 23.
                        game.attackArmies = sourceArmies - 1;
                        game.defendArmies = targetArmies;
                        setState((byte) 42, game);
                    }
                }
                return;
            }
            // Fortify selection works as attack selection does, but with own neighbours.
            case 36: {
                if (state.sourceTile == null) {
                    if (isOwned(tile) && hasOwnNeighbour(tile)) {
                        if (getArmies(tile) > 1) {
                            game.selected = tile.index;
                            state.sourceTile = tile;
                            GameUtil.selectTile(true, state.sourceTile);
                            reachesSameGroup(state.sourceTile.index, true, state.sourceTile);
                            placeArrows(state.sourceTile.index, false, true, state);
                            if (!player.computer) {
                                // The fortify hint shows once per key: per player in the
                                // two-player mode, and once for everyone otherwise.
                                byte key = 0;
                                if (game.gameMode == 2) {
                                    key = game.currentPlayer;
                                }

                                boolean showHint;
                                if (game.fortifyHintShown[key]) {
                                    showHint = false;
                                } else {
                                    game.fortifyHintShown[key] = true;
                                    showHint = true;
                                }

                                if (showHint) {
                                    game.phase = 34;
                                    showPanel(34, game);
                                    GameUtil.announcePhase(game.playScreen.battle);
                                }
                            }
                        } else {
                            GameUtil.vibrate(700);
                        }
                    } else {
                        GameUtil.vibrate(700);
                    }
                } else if (state.sourceTile == tile) {
                    GameUtil.selectTile(false, state.sourceTile);
                    reachesSameGroup(state.sourceTile.index, false, state.sourceTile);
                    placeArrows(state.sourceTile.index, false, false, state);
                    state.sourceTile = null;
                    game.selected = -1;
                } else if (reachesSameGroup(state.sourceTile.index, false, tile) && isOwned(tile)) {
                    // reachesSameGroup also reports a target that merely borders the group, so the
                    // isOwned test in the condition is needed too.
                    game.lastTarget = tile.index;
                    state.targetTile = tile;
                    if (!player.computer) {
                        // A human chooses the amount in phase 51.
                        setState((byte) 51, game);
                    } else {
                        // Move a fixed amount, or everything but one unit when no amount is set.
                        int delta = player.armiesToMove;
                        if (delta == 0) {
                            delta = getArmies(state.sourceTile) - 1;
                        }

                        // The computer's move is applied at once, and the turn ends through step
                        // 42.
                        int newTargetArmies = getArmies(state.targetTile) + delta;
                        int newSourceArmies = getArmies(state.sourceTile) - delta;
                        game.armies[state.targetTile.index] = newTargetArmies;
                        game.armies[state.sourceTile.index] = newSourceArmies;
                        showArmies(state.targetTile);
                        showArmies(state.sourceTile);
                        GameUtil.deselectSource(state);
                        setState((byte) 42, game);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Advances the board view by one frame. The arrows swing, then the view moves by state.mode:
     * above 0 it is the automatic opening view, below 0 a return to normal, and at 0 the cursor
     * follows chosen territories and scroll keys.
     */
    public static void updateBoardView(int deltaTime, BoardState state) {
        // Frames 0 to 7 name eight directions. Frames 1 and 5 move only vertically, 3 and 7 only
        // horizontally, 0 to 2 upward, and 0, 6 and 7 leftward. Each arrow moves by swing along
        // its direction.
        for (int i = 0; i < 6; i++) {
            int frame = state.arrowFrames[i];
            short dx = state.swing;
            short dy = state.swing;
            if (frame == 1 || frame == 5) {
                dx = 0;
            }
            if (frame == 3 || frame == 7) {
                dy = 0;
            }
            if (frame == 0 || frame == 1 || frame == 2) {
                dy = (short) (dy * -1);
            }
            if (frame == 0 || frame == 6 || frame == 7) {
                dx = (short) (dx * -1);
            }
            GameUtil.moveEntity(dx, dy, state.arrows[i]);
        }

        // swing bounces between -1 and 1. From 1 with step 1 it reaches 2, reverses and returns to
        // 1, then goes through 0 and -1 to -2, reverses and returns to -1. Since the arrows move
        // by swing every frame, they oscillate around their place.
        state.swing = (short) (state.swing + state.swingStep);
        if (((state.swingStep < 0) && (state.swing < -1))
                || ((state.swingStep > 0) && (state.swing > 1))) {
            state.swingStep = (short) (state.swingStep * -1);
            state.swing = (short) (state.swing + state.swingStep);
        }

        if (state.mode > 0) {
            if (state.mode < 3) {
                // Mode 1 with no pending move goes on to mode 2, mode 2 grows the view, and mode 1
                // with a pending move sets moved so that the move is applied at once below.
                if ((state.mode == 1) && (state.dx == 0) && (state.dy == 0)) {
                    state.mode = 2;
                } else if (state.mode == 2) {
                    // Grow state.current by 40 per step up to 400 in both directions.
                    short width = state.current.width;
                    short height = state.current.height;
                    short maxValue = 400;

                    if (width < maxValue) {
                        width = (short) (width + 40);
                        if (width > maxValue) {
                            width = maxValue;
                        }
                    }
                    if (height < maxValue) {
                        height = (short) (height + 40);
                        if (height > maxValue) {
                            height = maxValue;
                        }
                    }
                    // Once the view reaches 400 by 400 the zoom is done. The loading link ends, a
                    // finished game shows slot 5 of the map widgets and the HUD, a running game
                    // shows the cursor, and mode 3 follows.
                    if ((width == maxValue) && (height == maxValue)) {
                        LoadingState link = GameUtil.context.root.engine.loadingState;
                        if (link.active) {
                            GameUtil.setLinked(false, link);
                        }
                        GameState game = GameUtil.context.root.engine.state;
                        if (game.finished) {
                            setVisible(true, (Entity) getSlotValue(5, mapWidgets(game)));
                            setVisible(true, state.hud);
                        } else {
                            setVisible(true, state.cursor);
                        }
                        GameUtil.startTicking((Entity) getSlotValue(2, GameUtil.hudWidgets(game)));
                        state.mode = 3;
                    }
                    if (!state.current.shown) {
                        setVisible(true, state.current);
                    }
                    // A view 80 wide reaches 400 after eight steps of 40; the size is set each
                    // frame until then.
                    setSize(width, height, state.current);
                } else {
                    state.moved = true;
                }
            }

            // The cursor stays at least half its size inside the cursor bounds.
            short halfWidth = (short) (state.cursor.width / 2);
            short halfHeight = (short) (state.cursor.height / 2);
            short leftX = (short) (state.cursorMinX + halfWidth);
            short rightX = (short) (state.cursorMaxX - halfWidth);
            short topY = (short) (state.cursorMinY + halfHeight);
            short bottomY = (short) (state.cursorMaxY - halfHeight);

            if (state.moved) {
                // Shorten the pending move so the view ends inside its bounds.
                short nextX = (short) (state.cursorX - state.dx);
                short nextY = (short) (state.cursorY - state.dy);
                // Example: leftX 40, cursorX 60 and dx 30 give nextX 30, so dx shrinks by 10 to 20
                // and the cursor ends at 40.
                if (nextX < leftX) {
                    state.dx = (short) (state.dx - (leftX - nextX));
                } else if (rightX < nextX) {
                    state.dx = (short) (state.dx - (rightX - nextX));
                }
                if (nextY < topY) {
                    state.dy = (short) (state.dy - (topY - nextY));
                } else if (bottomY < nextY) {
                    state.dy = (short) (state.dy - (bottomY - nextY));
                }
                GameUtil.moveMap(state.dx, state.dy, state);
                state.cursorX -= state.dx;
                state.cursorY -= state.dy;
                state.dx = 0;
                state.dy = 0;
                state.stepX = 0;
                state.stepY = 0;
                state.moved = false;
                return;
            }

            if ((state.stepX != 0) || (state.stepY != 0)) {
                GameUtil.moveMap(state.stepX, state.stepY, state);
                state.cursorX -= state.stepX;
                state.cursorY -= state.stepY;
                // When the bounds are narrower than the cursor, the step is undone on that axis.
                if (leftX < rightX) {
                    if (state.cursorX < leftX) {
                        GameUtil.moveMap((short) (state.cursorX - leftX), (short) 0, state);
                        state.cursorX = leftX;
                    } else if (rightX < state.cursorX) {
                        GameUtil.moveMap((short) (state.cursorX - rightX), (short) 0, state);
                        state.cursorX = rightX;
                    }
                } else {
                    GameUtil.moveMap((short) (-state.stepX), (short) 0, state);
                    state.cursorX += state.stepX;
                }
                if (topY < bottomY) {
                    if (state.cursorY < topY) {
                        GameUtil.moveMap((short) 0, (short) (state.cursorY - topY), state);
                        state.cursorY = topY;
                    } else if (bottomY < state.cursorY) {
                        GameUtil.moveMap((short) 0, (short) (state.cursorY - bottomY), state);
                        state.cursorY = bottomY;
                    }
                } else {
                    GameUtil.moveMap((short) 0, (short) (-state.stepY), state);
                    state.cursorY += state.stepY;
                }
            }
        } else if (state.mode < 0) {
            // A mode below 0 leaves the automatic view. A pending move is applied at once and
            // clamped.
            GameUtil.endAutoView(state);
            if (state.moved) {
                GameUtil.moveMap(state.dx, state.dy, state);
                state.offsetX -= state.dx;
                state.offsetY -= state.dy;
                GameUtil.clampScroll(true, state);
                state.dx = 0;
                state.dy = 0;
                state.stepX = 0;
                state.stepY = 0;
                state.moved = false;
            }
        } else {
            // Normal mode: the map scrolls 14 per frame toward the chosen territory, or 28 on a
            // computer player's turn.
            int currentSpeed = 14;

            GameState game = GameUtil.context.root.engine.state;
            // A countdown, in the units of deltaTime, delays the next target choice and the status
            // line (phase 47).
            if (state.delay > 0) {
                state.delay -= deltaTime;
                if (state.delay > 0) {
                    return;
                }

                selectTarget(-1, state);
                setState((byte) 47, game);
            }

            if (state.moved) {
                // A human's pending move with no scroll key held is applied at once.
                if ((state.stepX == 0) && (state.stepY == 0)
                        && !game.players[game.currentPlayer].computer) {
                    GameUtil.moveMap(state.dx, state.dy, state);
                    state.offsetX -= state.dx;
                    state.offsetY -= state.dy;
                    GameUtil.clampScroll(true, state);
                    state.dx = 0;
                    state.dy = 0;
                    state.stepX = 0;
                    state.stepY = 0;
                    state.moved = false;
                    // ready turns into ended, with a fresh target choice and another pending move.
                    if (state.ready) {
                        state.ready = false;
                        state.ended = true;
                        state.moved = true;
                        selectTarget(-1, state);
                    }
                    return;
                }

                // A move that is already at zero shows the status line at once.
                if ((state.dx == 0) && (state.dy == 0)) {
                    setState((byte) 47, game);
                }

                if (game.players[game.currentPlayer].computer) {
                    currentSpeed = 28;
                }

                // Scroll towards the target by at most currentSpeed per axis.
                short moveX;
                // Example with dx -30 and speed 14: the map moves -14, then -14, then the last -2,
                // after which the move is over.
                if (state.dx < 0) {
                    if (state.dx + currentSpeed <= 0) {
                        moveX = (short) (-currentSpeed);
                        state.dx += currentSpeed;
                    } else {
                        moveX = state.dx;
                        state.dx = 0;
                    }
                } else if (state.dx - currentSpeed >= 0) {
                    moveX = (short) currentSpeed;
                    state.dx -= currentSpeed;
                } else {
                    moveX = state.dx;
                    state.dx = 0;
                }

                short moveY;
                if (state.dy < 0) {
                    if (state.dy + currentSpeed <= 0) {
                        moveY = (short) (-currentSpeed);
                        state.dy += currentSpeed;
                    } else {
                        moveY = state.dy;
                        state.dy = 0;
                    }
                } else if (state.dy - currentSpeed >= 0) {
                    moveY = (short) currentSpeed;
                    state.dy -= currentSpeed;
                } else {
                    moveY = state.dy;
                    state.dy = 0;
                }

                GameUtil.moveMap(moveX, moveY, state);
                state.offsetX -= moveX;
                state.offsetY -= moveY;
                if ((state.dx == 0) && (state.dy == 0)) {
                    state.moved = false;
                    state.stepX = 0;
                    state.stepY = 0;
                }
            } else {
                GameUtil.moveMap(state.stepX, state.stepY, state);
                state.offsetX -= state.stepX;
                state.offsetY -= state.stepY;
            }

            // On the wrapping map (variant 2), clampScroll handles x. y is clamped here for every
            // variant.
            if (state.variant == 2) {
                GameUtil.clampScroll(false, state);
            } else if (state.offsetX < state.scrollMinX) {
                GameUtil.moveMap((short) (state.offsetX - state.scrollMinX), (short) 0, state);
                state.offsetX = state.scrollMinX;
            } else if (state.scrollMaxX < state.offsetX) {
                GameUtil.moveMap((short) (state.offsetX - state.scrollMaxX), (short) 0, state);
                state.offsetX = state.scrollMaxX;
            }

            if (state.offsetY < state.scrollMinY) {
                GameUtil.moveMap((short) 0, (short) (state.offsetY - state.scrollMinY), state);
                state.offsetY = state.scrollMinY;
            } else if (state.scrollMaxY < state.offsetY) {
                GameUtil.moveMap((short) 0, (short) (state.offsetY - state.scrollMaxY), state);
                state.offsetY = state.scrollMaxY;
            }
        }
    }

    /**
     * Draws one entity by its typeCode. 19 is a filled rectangle, 15 an image tiled over or cut to
     * the entity, 8 text and 10 a frame of its drawable. Any other type is a container whose
     * children are drawn shifted by its position minus its scroll.
     */
    public static void drawObject(AbstractSprite sprite, Entity entity) {
        byte typeCode = entity.typeCode;

        if (typeCode == 19) {
            // attributes 0 to 2 hold the colour that setColor writes, and visible is passed along
            // too.
            sprite.drawRect(entity.x, entity.y, entity.width, entity.height,
                    entity.visible, entity.attributes[0], entity.attributes[1], entity.attributes[2]);
            return;
        }

        if (typeCode == 15) {
            AbstractSprite overlay = entity.image;
            if (overlay == null) {
                return;
            }

            // locked or visible (flag bits 1 and 2 in readFlags) fill the entity by tiling the
            // image's first frame. Otherwise one copy is drawn, cut to the entity and honouring
            // the flip flags.
            if (entity.locked || entity.visible) {
                drawTiled(overlay, overlay.frameWidth(0), overlay.frameHeight(0),
                        (short) 0, (short) 0, (short) 0, (short) 0,
                        overlay.frameWidth(0), overlay.frameHeight(0),
                        entity.x, entity.y, entity.width, entity.height, sprite);
            } else {
                paintIntersect(overlay, entity.x, entity.y,
                        (short) 0, (short) 0, entity.width, entity.height, entity.flipX, entity.flipY, sprite);
            }
            return;
        }

        if (typeCode == 8) {
            ByteKey messageBuffer = entity.text;
            ObjectSlot fontSlot = entity.font;
            // Text starting with a zero byte draws nothing.
            boolean emptyMessage = messageBuffer.data[0] == 0;
            if (!emptyMessage) {
                if (fontSlot == null) {
                    return;
                }

                // For wrapped text, scrollY holds the number of lines and scrollX the first line
                // shown. counters hold one packed entry per line, and attributes hold each line's
                // width.
                if (entity.locked && entity.scrollY > 1) {
                    // Multi-line text: draw only the rows that fall inside the clip area.
                    int[] rows = entity.counters;
                    short lineCount = entity.scrollY;
                    short x = entity.x;
                    short y = entity.y;
                    short width = entity.width;
                    short height = entity.height;
                    short firstLine = entity.scrollX;
                    byte align = entity.align;
                    short[] lineWidths = entity.attributes;
                    if (fontSlot == null) {
                        return;
                    }

                    // The first row is shorter than the others by metrics[2]: with line height 12
                    // and metrics[2] at 2, it is 10 high.
                    byte lineHeight = fontSlot.fontLayout.metrics[1];
                    int firstRowHeight = lineHeight - fontSlot.fontLayout.metrics[2];
                    short screenX = (short) (x + sprite.originX);
                    short originY = sprite.originY;
                    short screenY = (short) (y + originY);
                    boolean insideX;
                    if (screenX >= sprite.clipX
                            && (short) (screenX + width - 1) <= (short) (sprite.clipX + sprite.clipWidth - 1)) {
                        insideX = true;
                    } else {
                        insideX = false;
                    }
                    short clipTop = sprite.clipY;
                    short clipBottom = (short) (sprite.clipY + sprite.clipHeight - 1);
                    short textBottom = (short) (screenY + height - 1);
                    int hidden = clipTop - screenY;
                    int startLine = firstLine;
                    int visibleTop = screenY;
                    // When the clip cuts off the top, the whole rows above it are skipped. With
                    // rows 10 and then 12 high and 25 pixels hidden, startLine is first + 1 + (25
                    // - 10) / 12 = first + 2.
                    if (hidden > 0) {
                        visibleTop = screenY + hidden;
                        if (hidden > firstRowHeight) {
                            startLine = firstLine + 1 + (hidden - firstRowHeight) / lineHeight;
                            firstRowHeight = lineHeight;
                        }
                    }

                    // Nothing is drawn when the clip hides every line.
                    if (startLine > lineCount - 1) {
                        return;
                    }

                    short visibleBottom = textBottom;
                    if (textBottom > clipBottom) {
                        visibleBottom = clipBottom;
                    }

                    int skipped = (startLine - firstLine) * lineHeight;
                    short drawY = (short) (screenY - sprite.originY + skipped);
                    int topLimit = visibleTop - originY;
                    int bottomLimit = visibleBottom - originY;
                    int line = startLine;
                    int rowTop = y + skipped;
                    int rowBottom = rowTop + firstRowHeight;

                    do {
                        boolean rowInside;
                        // A row wholly inside the clip lets drawing skip its own clip test
                        // (insideClip).
                        if (insideX && rowTop >= topLimit && rowBottom - 1 <= bottomLimit) {
                            rowInside = true;
                        } else {
                            rowInside = false;
                        }
                        sprite.insideClip = rowInside;
                        // Each row packs its last character index in the high half and its first in the low half.
                        int endChar = rows[line] >> 16;
                        int startChar = rows[line] & 0xFFFF;
                        drawText(sprite, messageBuffer,
                                (short) (x + alignOffset(align, width, lineWidths[line])),
                                drawY, startChar, endChar - startChar + 1, fontSlot);
                        drawY += lineHeight;
                        line++;
                        rowTop = rowBottom;
                        rowBottom += lineHeight;
                    } while (line < lineCount && rowTop <= bottomLimit);

                    // insideClip is reset so that later drawing clips again.
                    sprite.insideClip = false;
                    return;
                }

                short x = entity.x;
                short y = entity.y;
                short width = entity.width;
                short height = entity.height;
                byte align = entity.align;
                // For single-line text the length is kept in mode. drawText treats a negative
                // length as the whole string.
                int length = entity.mode;
                short lineWidth = entity.attributes[0];
                if (messageBuffer.data[0] == 0) {
                    return;
                }

                short ax = (short) (x + sprite.originX);
                short ay = (short) (y + sprite.originY);
                short clipX = sprite.clipX;
                short clipY = sprite.clipY;
                short clipW = sprite.clipWidth;
                short clipH = sprite.clipHeight;

                // Text wholly inside the clip is drawn without clip tests, text wholly outside is
                // skipped, and partly visible text is drawn with tests.
                if (ax >= clipX
                        && ay >= clipY
                        && (short) (ax + width - 1) <= (short) (clipX + clipW - 1)
                        && (short) (ay + height - 1) <= (short) (clipY + clipH - 1)) {
                    sprite.insideClip = true;
                } else {
                    boolean drawOnScreen = ax + width > clipX
                            && ay + height > clipY
                            && clipX + clipW > ax
                            && clipY + clipH > ay;
                    if (!drawOnScreen) {
                        return;
                    }
                }

                drawText(sprite, messageBuffer, (short) (x + alignOffset(align, width, lineWidth)),
                        y, 0, length, fontSlot);
                sprite.insideClip = false;
            }
            return;
        }

        // A container draws its children at its position minus its scroll, and the translation is
        // undone after them.
        if (typeCode != 10) {
            short shiftX = (short) (entity.x - entity.scrollX);
            short shiftY = (short) (entity.y - entity.scrollY);
            translate(shiftX, shiftY, sprite);
            // A set visible flag makes the container clip its children to its own area.
            boolean clips = entity.visible;
            if (!clips) {
                drawChildren(sprite, entity);
            } else {
                // Restrict the clip area to the part of the entity inside it while its children draw.
                short spriteLeft = (short) (sprite.clipX - sprite.originX);
                short spriteTop = (short) (sprite.clipY - sprite.originY);
                short clipWidth = sprite.clipWidth;
                short clipHeight = sprite.clipHeight;
                short drawLeft = entity.scrollX;
                short drawTop = entity.scrollY;
                short entityWidth = entity.width;
                int spriteRight = spriteLeft + clipWidth;
                int entityRight = drawLeft + entityWidth;
                int spriteBottom = spriteTop + clipHeight;
                int entityBottom = drawTop + entity.height;
                if (spriteLeft > drawLeft) {
                    drawLeft = spriteLeft;
                }
                if (spriteTop > drawTop) {
                    drawTop = spriteTop;
                }
                if (spriteRight < entityRight) {
                    entityRight = spriteRight;
                }
                if (spriteBottom < entityBottom) {
                    entityBottom = spriteBottom;
                }

                short visibleWidth = (short) (entityRight - drawLeft);
                short visibleHeight = (short) (entityBottom - drawTop);
                // A container lying fully outside the clip draws no children. Otherwise the
                // previous clip is restored after them.
                if (visibleWidth > 0 && visibleHeight > 0) {
                    GameUtil.setClip(drawLeft, drawTop, visibleWidth, visibleHeight, sprite);
                    drawChildren(sprite, entity);
                    GameUtil.setClip(spriteLeft, spriteTop, clipWidth, clipHeight, sprite);
                }
            }

            translate((short) (-shiftX), (short) (-shiftY), sprite);
            return;
        }

        // A type-10 entity without a drawable draws nothing.
        if (entity.drawable == null) {
            return;
        }

        entity.drawable.drawFrame(entity.mode, sprite, entity.x, entity.y,
                entity.width, entity.height, entity.flipX, entity.flipY, entity.locked, entity.visible);
    }

    /**
     * Answers a message sent to target according to target's typeCode and returns true when it was
     * handled. dispatchEvent calls this for each entity up the anchor chain until one returns
     * true.
     */
    public static boolean handleEvent(Entity source,int message,int parameter,Entity target)
    {
        switch(target.typeCode)
        {
            case 16:
                // Type 16 is left to GameUtil entirely.
                return GameUtil.handleEvent(source,message,parameter,target);

            case 6:
            {
                // -121 deselects, -120 and -119 select, but only for argument 5
                if(message >= -121 && message <= -119 && parameter == 5)
                {
                    GameUtil.setPressed(message != -121,target);
                    return true;
                }

                switch(message)
                {
                    // -118 releases a button that is active and paused.
                    case -118:
                    {
                        if(target.active)
                            if(target.paused)
                                GameUtil.setPressed(false,target);

                        return true;
                    }

                    // -117 and -116 mark an active button selected and press it.
                    case -117:
                    case -116:
                    {
                        if(target.active)
                        {
                            GameUtil.setSelectionFlags(true, true, target);
                            GameUtil.setPressed(true,target);
                        }
                        return true;
                    }

                    // -115 and -114 clear the selection; cancelPointer sends -114 when the pointer
                    // is cancelled.
                    case -115:
                    case -114:
                    {
                        GameUtil.clearSelection(target);
                        return true;
                    }

                    case -128:
                    {
                        // the focused button is the selected one (-127); losing the focus lets it go without a click
                        if(parameter == 1)
                            GameUtil.setPressed(true,target);
                        else
                            GameUtil.clearSelection(target);
                        return true;
                    }

                    default:
                        return false;
                }
            }

            // Type-18 entities form a chain through next, with the root's next as its head. These
            // messages link, unlink and activate chain members.
            case 18:
            {
                switch(message)
                {
                    case -113:
                    {
                        // -113 unlinks source.
                        GameUtil.link((Entity)null,source);
                        return true;
                    }

                    case -112:
                    {
                        // -112 activates target. In root mode 1, the chain from the old head up to
                        // target is unlinked and target becomes the head; in mode 2, the entity
                        // after target is unlinked. A target without a link takes over that
                        // entity's link. Focus then goes to target, the pointer is enabled again
                        // and the mode is cleared.
                        Entity rootEntity = GameUtil.context.root;
                        byte mode = rootEntity.flags;
                        Entity axis = (mode == 1)  ? rootEntity.next : target.next;
                        Entity world = null;

                        if(axis != null)
                        {
                            if(target.link == null)
                                world = axis.link;
                            if(mode == 1)
                            {
                                dispatchEvent(axis,-111,-1,target);
                                rootEntity.next = target;
                            }else
                                if(mode == 2)
                                    GameUtil.link((Entity)null,axis);

                            if(world != null)
                                GameUtil.link(world,target);
                        }
                        rootEntity.step = 0;
                        giveFocus(target, GameUtil.context.root);
                        getPointer().enabled = true;
                        rootEntity.flags = 0;
                        return true;
                    }

                    case -111:
                    {
                        // unlinks the chain from source up to target
                        for(Entity child = source; child != target;)
                        {
                            // Each entity cut off is sent -113 through its successor, which
                            // unlinks it. target must be reachable through next from source.
                            Entity next = child.next;
                            child.next = null;
                            dispatchEvent(child,-113,-1,next);
                            child = next;
                        }

                        return true;
                    }

                    // -110 unlinks entities down the chain until the last one, which becomes the
                    // head. If the head has a successor, mode 1 starts and -112 goes to it;
                    // otherwise the head is cleared and unlinked. Either way focus goes to the
                    // root and the pointer is disabled and cancelled.
                    case -110:
                    {
                        if(target.next != null)
                        {
                            GameUtil.link((Entity)null,target);
                            dispatchEvent(source,message,parameter,target.next);
                        }else
                        {
                            Entity rootEntity = GameUtil.context.root;
                            dispatchEvent(rootEntity.next,-111,-1,target);
                            rootEntity.next = target;
                            rootEntity.flags = 0;

                            Entity head = rootEntity.next;
                            Entity wid = head.next;
                            if(wid != null)
                            {
                                rootEntity.flags = 1;
                                giveFocus(rootEntity, GameUtil.context.root);
                                ItemBuffer pointer = getPointer();

                                pointer.enabled = false;
                                cancelPointer((byte)0,pointer);
                                dispatchEvent(rootEntity.next,-112,-3,wid);
                            }else
                            {
                                giveFocus(rootEntity, GameUtil.context.root);
                                ItemBuffer pointer = getPointer();

                                pointer.enabled = false;
                                cancelPointer((byte)0,pointer);
                                rootEntity.next = null;
                                GameUtil.link((Entity)null,head);
                            }
                        }
                        return true;
                    }

                    default:
                        return false;
                }
            }

            // Type-9 lists: -124 coming from inside a child selects that child and reports -106.
            // Setting i to childCount ends the loop after the first match.
            case 9:
            {
                if(message == -124)
                {
                    for(int i=0; i < target.childCount; i++)
                    {
                        if(isDescendantOf(source,getChild(i, target)))
                        {
                            GameUtil.moveSelection(i,(target.phase & 4)!=0, target);
                            dispatchEvent(target,-106,parameter, target);

                            i = target.childCount;
                        }
                    }
                }

                // GameUtil also sees every message sent to a list, including -124 after the
                // selection.
                return GameUtil.handleEvent(source,message,parameter,target);
            }
        }
        return false;
    }



    /**
     * Reads a saved game back in the exact order and encoding that saveState writes. An empty part
     * leaves the game untouched.
     */
    public static void loadState(Buffer part, GameState game)
        {
            if(part.full)
            {

                // Every int is two big-endian shorts, and each flag is one byte read as true when
                // it is 1.
                game.gameId = readIntFromStream(part);
                game.playerCount = (byte)readIntFromStream(part);
                game.phase = (byte)readIntFromStream(part);
                game.chosenPlayerCount = (byte)readIntFromStream(part);
                game.selected = readIntFromStream(part);
                game.lastTarget = readIntFromStream(part);
                game.gameMode = (byte)readIntFromStream(part);
                game.currentPlayer = GameUtil.readByte(part);
                game.round = readIntFromStream(part);
                game.cursor = readIntFromStream(part);
                game.finished = (GameUtil.readByte(part) == 1);
                game.attackArmies = readIntFromStream(part);
                game.defendArmies = readIntFromStream(part);
                game.reinforcements = readIntFromStream(part);
                game.bonusArmies = readIntFromStream(part);

                game.outcome = readIntFromStream(part);
                game.tradeCount = readIntFromStream(part);


                for(int i=0; i < 6; i++)
                {
                    game.armiesToPlace[i] = readIntFromStream(part);
                    game.cardCounts[i] = readIntFromStream(part);

                    game.territoryCounts[i] = readIntFromStream(part);
                    game.continentCounts[i] = readIntFromStream(part);

                    game.mustTrade[i] = GameUtil.readByte(part) == 1;

                    for(int j=0; j < 9; j++)
                        game.hands[i][j] = readIntFromStream(part);


                    game.colors[i] = readIntFromStream(part);
                    game.fortifyHintShown[i] = GameUtil.readByte(part) == 1;
                    // turnTimer and turnCount are stored once per player in the loop, and each
                    // read overwrites the one before; all six copies were written from the same
                    // value.
                    game.turnTimer = readIntFromStream(part);
                    game.turnCount = readIntFromStream(part);
                }
                for(int i=0; i < 2; ++i)
                {
                    game.goalHintDue[i] = GameUtil.readByte(part)==1;
                    game.turnHintDue[i] = (byte)readIntFromStream(part);

                    game.claimHintDue[i] = GameUtil.readByte(part)==1;

                    game.placeHintDue[i] = GameUtil.readByte(part)==1;
                    game.tradeHintDue[i] = GameUtil.readByte(part)==1;
                    game.reinforceHintDue[i] = GameUtil.readByte(part)==1;
                    game.diceHintDue[i] = GameUtil.readByte(part)==1;
                }

                for(int i=0; i < 42; ++i)
                {
                    game.owners[i] = readIntFromStream(part);
                    game.armies[i] = readIntFromStream(part);
                    game.history[i] = readIntFromStream(part);
                }
                game.cardEarned = GameUtil.readByte(part)==1;

                game.deckPosition = readIntFromStream(part);

                for(int i=0; i < 6; i++)
                {
                    game.armiesPlaced[i] = readIntFromStream(part);
                    game.armiesLost[i] = readIntFromStream(part);

                    game.attacksMade[i] = readIntFromStream(part);
                }


                for(int i=0; i < 3; i++)
                    game.attackDice[i] = readIntFromStream(part);

                for(int i=0; i < 2; i++)
                    game.defendDice[i] = readIntFromStream(part);

                game.lastTradeValue = readIntFromStream(part);

                for(int i =0 ; i < 44; ++i)
                    game.deck[i] = (short)readIntFromStream(part);


                game.deckSize = (short)readIntFromStream(part);

                for(int i=0; i < 6; i++)
                {
                    // The players are created anew. computer is stored inverted, with a 1 byte
                    // meaning human.
                    game.players[i] = new RenderFlags();

                    RenderFlags player = game.players[i];

                    player.computer = !(GameUtil.readByte(part)==1);
                    player.aiProfile = readIntFromStream(part);
                    player.armiesToMove = readIntFromStream(part);
                    player.alive = (GameUtil.readByte(part)==1);
                }


                game.turn = readIntFromStream(part);
                game.interruptedPhase = readIntFromStream(part);
                for(int i=0; i < 6; i++)
                {
                    game.kills[i] = readIntFromStream(part);
                    game.losses[i] = readIntFromStream(part);
                }


                game.seed = readIntFromStream(part);
                game.fogOfWar = (GameUtil.readByte(part)==1);
                game.moveDelay = readIntFromStream(part);
                game.elapsed = readIntFromStream(part);

                // planTurn's attack marks are restored too, 42 territories by 10 neighbour slots.
                for(int i = 0; i < 42; ++i)
                {
                    for(int j = 0; j < 10; j++)
                    {
                        game.lookup.attacked[i][j] = (GameUtil.readByte(part) == 1);
                    }
                }

                game.totalAttacks = readIntFromStream(part);
                game.totalMoves = readIntFromStream(part);
                game.totalTrades = readIntFromStream(part);
                game.totalTurns = readIntFromStream(part);
                game.lastBattleResult = (byte)readIntFromStream(part);
            }
        }



    // The game part of the save (the reverse of loadState, field by field in its order and encoding): marks it full.
    public static void saveState(Buffer part, GameState game)
    {
        // Writing starts at the front of the part, and writeByte marks the part changed only where
        // a byte differs.
        part.pos = 0;
        int[] ints = { game.gameId, game.playerCount, game.phase, game.chosenPlayerCount, game.selected, game.lastTarget, game.gameMode };
        for (int i = 0; i < ints.length; i++)
            writeInt(ints[i], part);
        writeByte(game.currentPlayer, part);
        writeInt(game.round, part);
        writeInt(game.cursor, part);
        writeByte((byte) (game.finished ? 1 : 0), part);
        ints = new int[] { game.attackArmies, game.defendArmies, game.reinforcements, game.bonusArmies, game.outcome, game.tradeCount };
        for (int i = 0; i < ints.length; i++)
            writeInt(ints[i], part);
        for (int i = 0; i < 6; i++)
        {
            writeInt(game.armiesToPlace[i], part);
            writeInt(game.cardCounts[i], part);
            writeInt(game.territoryCounts[i], part);
            writeInt(game.continentCounts[i], part);
            writeByte((byte) (game.mustTrade[i] ? 1 : 0), part);
            for (int j = 0; j < 9; j++)
                writeInt(game.hands[i][j], part);
            writeInt(game.colors[i], part);
            writeByte((byte) (game.fortifyHintShown[i] ? 1 : 0), part);
            writeInt(game.turnTimer, part);
            writeInt(game.turnCount, part);
        }
        for (int i = 0; i < 2; i++)
        {
            writeByte((byte) (game.goalHintDue[i] ? 1 : 0), part);
            writeInt(game.turnHintDue[i], part);
            boolean[] flags = { game.claimHintDue[i], game.placeHintDue[i], game.tradeHintDue[i], game.reinforceHintDue[i], game.diceHintDue[i] };
            for (int j = 0; j < flags.length; j++)
                writeByte((byte) (flags[j] ? 1 : 0), part);
        }
        for (int i = 0; i < 42; i++)
        {
            writeInt(game.owners[i], part);
            writeInt(game.armies[i], part);
            writeInt(game.history[i], part);
        }
        writeByte((byte) (game.cardEarned ? 1 : 0), part);
        writeInt(game.deckPosition, part);
        for (int i = 0; i < 6; i++)
        {
            writeInt(game.armiesPlaced[i], part);
            writeInt(game.armiesLost[i], part);
            writeInt(game.attacksMade[i], part);
        }
        for (int i = 0; i < 3; i++)
            writeInt(game.attackDice[i], part);
        for (int i = 0; i < 2; i++)
            writeInt(game.defendDice[i], part);
        writeInt(game.lastTradeValue, part);
        for (int i = 0; i < 44; i++)
            writeInt(game.deck[i], part);
        writeInt(game.deckSize, part);
        for (int i = 0; i < 6; i++)
        {
            RenderFlags player = game.players[i];
            // A missing player is written as a computer with profile 0, no move amount and not
            // alive, and loads back that way.
            writeByte((byte) (player != null && !player.computer ? 1 : 0), part);
            writeInt(player == null ? 0 : player.aiProfile, part);
            writeInt(player == null ? 0 : player.armiesToMove, part);
            writeByte((byte) (player != null && player.alive ? 1 : 0), part);
        }
        writeInt(game.turn, part);
        writeInt(game.interruptedPhase, part);
        for (int i = 0; i < 6; i++)
        {
            writeInt(game.kills[i], part);
            writeInt(game.losses[i], part);
        }
        writeInt(game.seed, part);
        writeByte((byte) (game.fogOfWar ? 1 : 0), part);
        writeInt(game.moveDelay, part);
        writeInt(game.elapsed, part);
        for (int i = 0; i < 42; i++)
            for (int j = 0; j < 10; j++)
                writeByte((byte) (game.lookup.attacked[i][j] ? 1 : 0), part);
        ints = new int[] { game.totalAttacks, game.totalMoves, game.totalTrades, game.totalTurns, game.lastBattleResult };
        for (int i = 0; i < ints.length; i++)
            writeInt(ints[i], part);
        // The full flag is what hasSavedGame and loadState check.
        GameUtil.setFull(true, part);
    }

    /**
     * Picks the territory the cursor moves to and sets the pending move (dx, dy) toward it. A tile
     * index restricts the choice to that tile; -1 or a missing tile searches all 42.
     */
    public static void selectTarget(int tile,BoardState board)
    {
        int nearestWraps=0,nearest=-1,nearestAhead=-1;
        int nearestDist=0,nearestAheadDist=0;


        int nearestAheadWraps=0,currentWraps=0;

        int wraps = 0;
        GameState gs = GameUtil.context.root.engine.state;
        int current = gs.cursor;

        int chosen = current;

        int from = 0;
        int to = 0;

        if(tile < 0)
        {
            from = 0;
            to = 42;
        }else if(board.tiles[tile] == null)
        {
            from = 0;
            to = 42;
        }else
        {
            from = tile;
            to = from+1;
        }

        for(tile=from;tile<to;tile++)
        {

            // During a selection that has no target yet, only territories marked reachable
            // qualify.
            if(
                  board.tiles[tile] != null
               && (
                      board.sourceTile == null
                   || board.targetTile != null
                   || board.tiles[tile].reachable
                  )
              )
            {
                int tileWraps=0;
                int distX = 0,distY = 0;

                if(board.cursorX < board.tiles[tile].x)
                    distX = board.tiles[tile].x - board.cursorX;
                else
                    distX = board.cursorX - board.tiles[tile].x;

                // on a wrapping map the distance may be shorter across the edge
                if(
                       board.variant == 2
                    && distX > (board.boardWidthX/2)
                  )
                {
                    tileWraps=1;
                    if(tile == current)
                        currentWraps = 1;
                    distX = board.wrapWidth - distX;
                }

                if(board.cursorY < board.tiles[tile].y)
                    distY = board.tiles[tile].y - board.cursorY;
                else
                    distY = board.cursorY - board.tiles[tile].y;


                // Squared distance is enough for comparing, so no square root is taken.
                int dist = ((distX *distX) + (distY*distY));

                if(  nearest == -1 || (dist < nearestDist) )
                {
                    nearestWraps = tileWraps;
                    nearest = tile;
                    nearestDist = dist;
                }

                int inDirection = 0;

                // checks whether the territory lies in the current moving direction
                if(tile != current)
                {
                    TileInfo tileInfo = board.tiles[tile];

                    int ahead = 0;

                    int rangeX = board.boardWidthX;
                    int rangeY = board.boardHeightY;

                    if(
                          board.sourceTile != null
                       && !!gs.players[gs.currentPlayer].computer
                      )
                    {
                        rangeX = board.boardWidthX;
                        rangeY = board.boardHeightY;
                    }

                    // The map moves by stepX and stepY while the cursor goes the other way
                    // (updateBoardView), so a positive step looks for territories at or before the
                    // cursor. A territory reached across the wrap lies the other way, so the test
                    // flips.
                    if(board.stepY > 0)
                    {
                        if(tileInfo.y <= board.cursorY)
                            ahead = 1;
                    }else if(
                          board.stepY < 0
                       && tileInfo.y >= board.cursorY
                      )
                    {
                        ahead = 1;
                    }

                    if(board.stepX > 0)
                    {
                        if(tileInfo.x <= board.cursorX)
                            ahead = 1;

                        if(tileWraps != 0)
                        {
                            if(ahead != 0)
                                ahead = 0;
                            else
                                ahead = 1;
                        }

                    }else if(board.stepX < 0)
                    {
                        if(tileInfo.x >= board.cursorX)
                            ahead = 1;

                        if(tileWraps != 0)
                        {
                            if(ahead != 0)
                                ahead = 0;
                            else
                                ahead = 1;
                        }
                    }


                    // A territory ahead counts only within a band as wide as the board's width or
                    // height across the moving axis.
                    if(ahead != 0)
                    {
                        if(board.stepY != 0)
                        {
                            if(tileInfo.x > board.cursorX - rangeX
                               &&
                               tileInfo.x < board.cursorX + rangeX
                               )

                                inDirection = 1;

                        }else if(
                                board.stepX != 0
                             && tileInfo.y > board.cursorY - rangeY
                             && tileInfo.y < board.cursorY + rangeY
                             )
                        {
                            inDirection = 1;
                        }
                    }
                }

                if(
                      inDirection != 0
                   &&
                      (
                          nearestAhead == -1
                       || (dist < nearestAheadDist)
                       )
                  )
                {
                     nearestAheadWraps = tileWraps;
                     nearestAhead = tile;
                     nearestAheadDist = dist;
                }
            }
        }


        // A forced choice (stepsLeft or dirty) takes the nearest territory ahead, or else the
        // nearest overall. Otherwise the cursor moves only to a territory ahead and stays where it
        // is when there is none.
        if(
             board.stepsLeft > 0
             ||
             board.dirty
          )
        {
            board.stepsLeft = 0;
            board.dirty = false;

            if(nearestAhead != -1)
            {
                wraps = nearestAheadWraps;
                chosen = nearestAhead;
            }else if(nearest != -1)
            {
                wraps = nearestWraps;
                chosen = nearest;
            }
        }else if(nearestAhead != -1)
        {
                wraps = nearestAheadWraps;
                chosen = nearestAhead;
        }else
            wraps = currentWraps;

        if(
              gs.phase == 36
           && board.sourceTile != null
          )
            placeArrows(chosen, false, true, board);

        // Across the wrap the move goes the short way. With cursor 20, territory 340 and wrapWidth
        // 360, dx = 20 + 360 - 340 = 40 instead of -320.
        if(wraps != 0)
        {
            if(board.cursorX < board.tiles[chosen].x)
                board.dx = (short)(board.cursorX +board.wrapWidth -board.tiles[chosen].x);
            else
                board.dx = (short)(board.cursorX - board.wrapWidth -board.tiles[chosen].x);

            // A human's wrapped move is scaled by multiplier when that is set.
            if(
                  board.multiplier != 0
                  && !gs.players[gs.currentPlayer].computer
              )
                board.dx *= board.multiplier;

        }else
        {
            board.dx = (short)(board.cursorX-board.tiles[chosen].x);
        }

        board.dy = (short)(board.cursorY-board.tiles[chosen].y);
        // gs.cursor records the choice for the next search and for handleInput.
        gs.cursor = chosen;

        if(gs.playScreen != null)
            GameUtil.refresh(gs.playScreen.rootEntity);
    }

    /**
     * Rolls one round of dice between BoardState's source and target and returns true once the
     * battle is decided. outcome becomes 0 when the defender is wiped out, 1 when the attacker is
     * down to one army, and stays -1 otherwise.
     */
    public static boolean rollBattle(BoardState board)
    {
        boolean ended = false;

        GameState gs = GameUtil.context.root.engine.state;

        // Unless enabled is set, the cursor first travels to the target, and the call returns
        // false so it can be repeated.
        if(
              !gs.enabled
           &&
               (
                   board.cursorX != board.targetTile.x
                || board.cursorY != board.targetTile.y)
             )
        {
            board.dirty = true;
            selectTarget(gs.lastTarget, board);
            board.moved = true;
            updateBoardView(0,board);
            return false;

        }

        // The first round a human watches enables HUD widget 138 and starts widget 139 ticking.
        if(
               !gs.players[gs.currentPlayer].computer
            && !board.skipped
            && !gs.enabled
          )
        {
            board.skipped = true;

            WidgetNode widgets = GameUtil.hudWidgets(gs);
            setEnabled(true, (Entity)getSlotValue(138,widgets));
            GameUtil.startTicking((Entity)getSlotValue(139,widgets));
        }

        int attackDiceCount =0,defendDiceCount=0;

        int attackArmies = gs.attackArmies;
        int defendArmies = gs.defendArmies;

        int[] attackRolls = new int[3];
        attackRolls[0] = -1;
        attackRolls[1] = -1;
        attackRolls[2] = -1;
        int[] defendRolls = new int[2];
        defendRolls[0] = -1;
        defendRolls[1] = -1;


        clearDice(gs);

        // The attacker rolls one die per army, at most three. The defender rolls two, or one when
        // he has a single army.
        if(attackArmies < 3)
           attackDiceCount = attackArmies;
        else
            attackDiceCount = 3;

        if(defendArmies <= 1)
            defendDiceCount = 1;
        else
            defendDiceCount = 2;

        for(int i=0; i < attackDiceCount; i++)
            attackRolls[i] = randomInRange(1, 6);

        short firstRoll;

        firstRoll = (short) randomInRange(1, 6);

        if(defendDiceCount == 1)
        {
            defendRolls[0] = firstRoll;
        }else
        {
            short secondRoll = (short) randomInRange(1, 6);

            // defender rolls are kept in descending order
            if(firstRoll < secondRoll)
            {
                defendRolls[0] = secondRoll;
                defendRolls[1] = firstRoll;
            }else
            {
                defendRolls[0] = firstRoll;
                defendRolls[1] = secondRoll;
            }
        }


        boolean swapped = true;

        // A bubble sort puts the attacker's highest roll first, so that rolls compare pairwise
        // with the defender's.
        while(swapped)
        {
           swapped = false;

           for(int i=0; i < (attackDiceCount-1); i++)
               if(attackRolls[i+1] > attackRolls[i])
               {
                  int tmp = attackRolls[i+1];

                  attackRolls[i+1] = attackRolls[i];
                  attackRolls[i] = tmp;

                  swapped = true;
               }
        }

        for(int i=0; i < attackDiceCount; i++)
            gs.attackDice[i] = attackRolls[i];

        for(int i=0; i < defendDiceCount; i++)
            gs.defendDice[i] = defendRolls[i];

        TileInfo sourceTile = board.sourceTile;
        TileInfo targetTile = board.targetTile;

        gs.outcome = -1;

        // A single attack die fights only the defender's highest.
        if(attackDiceCount == 1)
            defendDiceCount = 1;

        // With rolls 5 and 3 against 4 and 4, the first pair costs the defender an army and the
        // second costs the attacker one.
        for(int i=0; i < defendDiceCount; i++)
        {
            int defendRoll = defendRolls[i];

            // ties go to the defender
            if(defendRoll >= attackRolls[i])
            {
                addArmies((short)-1,sourceTile);
                int b = GameUtil.ownerOf(targetTile);
                gs.kills[b] = gs.kills[b]+1;
                b = GameUtil.ownerOf(sourceTile);
                gs.losses[b] = gs.losses[b]+1;
                b = getArmies(sourceTile);

                // The attacker stops once the source is down to one army, which cannot attack.
                if(b-1 == 0)
                {
                   gs.outcome = 1;

                   gs.lastBattleResult = 1;
                   ended = true;
                   break;
                }
            }else
            {
                addArmies((short)-1, targetTile);
                int b = GameUtil.ownerOf(sourceTile);
                gs.kills[b] = gs.kills[b]+1;
                b = GameUtil.ownerOf(targetTile);
                gs.losses[b] = gs.losses[b]+1;
                b = getArmies(targetTile);

                // With the defender's last army lost, the territory is conquered and marked in
                // history.
                if(b == 0)
                {
                   gs.outcome = 0;
                   gs.lastBattleResult = 0;
                   gs.history[targetTile.index] = 1;
                   ended = true;
                   break;
                }
                GameUtil.refresh(gs.playScreen.rootEntity);
            }
        }

        if(gs.outcome != 0) // a conquest redraws in conquer
        {
            showArmies(sourceTile);
            showArmies(targetTile);
        }

        return ended;
    }


    /**
     * Stores phase on entity and rebinds the root's key commands for phases 1 to 3; any other
     * phase keeps the bindings as they are. Returns the previous phase so a caller can restore it.
     */
    public static int setPhase(int phase, Entity entity)
    {
        int previous = entity.phase;
        entity.phase = (byte) phase;

        Entity root = GameUtil.context.root;

        switch(entity.phase)
        {
            case 1:
            {
                GameUtil.bindKey(20, 0, root);

                GameUtil.bindKey(7, -1, root);
                GameUtil.bindKey(8, -1, root);
                GameUtil.bindKey(9, -1, root);
                GameUtil.bindKey(10, -1, root);
                GameUtil.bindKey(11, -1, root);
                GameUtil.bindKey(12, -1, root);
                GameUtil.bindKey(13, -1, root);
                GameUtil.bindKey(14, -1, root);
                GameUtil.bindKey(15, -1, root);
                GameUtil.bindKey(16, -1, root);
                GameUtil.bindKey(17, -1, root);
                GameUtil.bindKey(18, -1, root);

                GameUtil.bindKey(6, 0, root);
                GameUtil.bindKey(22, 0, root);
                GameUtil.bindKey(23, 0, root);

                GameUtil.bindKey(22, 6, root);
                GameUtil.bindKey(23, 6, root);
            }
            break;

            case 2:

                 GameUtil.bindKey(11, 0, root);
                 GameUtil.bindKey(12, 0, root);
                 GameUtil.bindKey(13, 0, root);
                 GameUtil.bindKey(15, 0, root);

                 GameUtil.bindKey(7, -1, root);
                 GameUtil.bindKey(8, -1, root);
                 GameUtil.bindKey(9, -1, root);
                 GameUtil.bindKey(10, -1, root);
                 GameUtil.bindKey(11, -1, root);
                 GameUtil.bindKey(12, -1, root);
                 GameUtil.bindKey(13, -1, root);
                 GameUtil.bindKey(14, -1, root);
                 GameUtil.bindKey(15, -1, root);
                 GameUtil.bindKey(16, -1, root);
                 GameUtil.bindKey(17, -1, root);
                 GameUtil.bindKey(18, -1, root);

                 GameUtil.bindKey(20, 5, root);
                 GameUtil.bindKey(27, 0, root);

                 GameUtil.bindKey(6, 0, root);
                 GameUtil.bindKey(22, 0, root);
                 GameUtil.bindKey(23, 0, root);

                 GameUtil.bindKey(6, 27, root);
                 GameUtil.bindKey(22, 27, root);
                 GameUtil.bindKey(23, 27, root);
                break;


            case 3:

                GameUtil.bindKey(20, 5, root);

                GameUtil.bindKey(6, 0, root);
                GameUtil.bindKey(22, 0, root);
                GameUtil.bindKey(23, 0, root);

                GameUtil.bindKey(22, 6, root);
                GameUtil.bindKey(23, 6, root);

                GameUtil.bindKey(27, 5, root);
                break;

            default:
                break;
        }

        return previous;
    }



    /**
     * Sets a list's viewport scroll. When list.centered is set and the children fit, they are
     * centred; otherwise the scroll starts at the first child. paused selects the vertical axis,
     * otherwise the horizontal one is used.
     */
    public static void arrange(Entity list)
    {
        if(list.childCount > 0)
        {
            Entity first = GameUtil.firstChild(list);
            Entity last = GameUtil.lastChild(list);

            Entity viewport = list.viewport;

            boolean overflows = false;

            // true when the children do not fit into the viewport
            if( list.paused )
            {
                Entity tail = GameUtil.lastChild(list);
                short top = getAbsoluteY(tail);

                overflows = (short)(tail.height + top - getAbsoluteY(GameUtil.firstChild(list))) >
                    viewport.height;
            }else
            {
                Entity tail = GameUtil.lastChild(list);
                short left = GameUtil.originX(tail);

                overflows = (short)( tail.width + left -
                              GameUtil.originX(GameUtil.firstChild(list))) >
                                viewport.width;
            }


            short scrollX = viewport.scrollX;
            short scrollY = viewport.scrollY;

            if(list.centered && !overflows)
            {
                // Example: viewport height 100 with children from y 0 to 59 gives scrollY -(100 +
                // 0 - 59) / 2 = -20, so the content moves 20 down.
                if(list.paused)
                        scrollY = (short)(- ( viewport.height
                                                 +first.y
                                                 -(short)( last.y
                                                        +last.height
                                                        -1
                                                   )
                                                 ) /2);
                else
                        scrollX = (short)(-( viewport.width
                                             +first.x
                                             -(short)( last.x
                                                    +last.width
                                                    -1
                                              )
                                             ) /2);
            }else
            {
                if(list.paused)
                        scrollY = first.y;
                else
                        scrollX = first.x;
            }


            viewport.scrollX = scrollX;
            viewport.scrollY = scrollY;

            GameUtil.context.root.active = true;
        }

        GameUtil.updateBounds(list);

        // A type-9 list refreshes its entries; other lists update their scroll arrows.
        if(list.typeCode != 9)
            updateScrollArrows(list);
        else
            GameUtil.refreshList(list);
    }

    // Moves the selection of a list entity one step: dir == 1 moves forward, any other value backward.
    // Type-9 entities keep an index cursor (optionally wrapping and skipping entries whose dirty flag is clear);
    // the others select the next child lying in that direction relative to ent.viewport.
    private static void moveSelection(int dir, boolean select, Entity ent) {
        if (ent.typeCode != 9) {

            int foundChild = -1;       // index of the child we will end up selecting
            short offset[] = new short[2]; // reused result buffer for measureChild

            Entity[] children = ent.children;

            if (dir == 1) {
                // Scan forward, looking for the first child that passes all filters.
                for (int i = 0; i < ent.childCount; i++) {
                    GameUtil.measureChild(offset, children[i], true, ent.viewport);

                    // paused selects the vertical offset, as in arrange, and the child must be
                    // shown as well.
                    boolean visInRange = (ent.paused && offset[1] > 0) || (!ent.paused && offset[0] > 0);
                    if (visInRange && children[i].shown) {
                        foundChild = i;
                        break;
                    }
                }

            } else {
                // Scan backward, looking for the first child that passes all filters.
                for (int i = ent.childCount - 1; i >= 0; i--) {
                    GameUtil.measureChild(offset, children[i], false, ent.viewport);

                    boolean visInRange = (ent.paused && offset[1] < 0) || (!ent.paused && offset[0] < 0);
                    if (visInRange && children[i].shown) {
                        foundChild = i;
                        break;
                    }
                }
            }

            if (foundChild >= 0) {
                Entity selected = children[foundChild];
                // A text child scrolls one line in the direction of travel; any other child is
                // scrolled into view.
                if (selected instanceof Entity && GameUtil.hasType(selected.typeCode, (byte) 8)) {
                    scrollBy((short) 0, (short) (dir * getLineHeight(children[foundChild])), ent.viewport);
                } else {
                    GameUtil.scrollIntoView(children[foundChild], dir == 1, ent.viewport);
                }

                if (ent.typeCode != 9) {
                    updateScrollArrows(ent);
                } else {
                    GameUtil.refreshList(ent);
                }

                dispatchEvent(ent, -106, 0, ent);
            }

            return;
        }

        // Type-9 branch: advance an integer cursor while respecting wrap-around and skip flags.
        int start = ent.mode; // remember the starting index so we can detect full wrap-around
        int index = start;
        int count = ent.childCount;

        boolean wrapOn = (ent.phase & 2) != 0; // bit 1: allow wrapping past the ends
        boolean skipOn = (ent.phase & 1) != 0; // bit 0: skip entries whose dirty flag is clear

        // Example with 5 entries, index 4 and dir 1: with wrapping the index goes to 0, without it
        // stays at 4. With wrapping, the loop stops when it comes back to start, so a list whose
        // entries are all skipped returns to start.
        do {
            index += dir;
            int unwrapped = index;

            if (index < 0) {
                index = count - 1;
            }

            if (index >= count) {
                index = 0;
            }

            if (wrapOn) {
                if (index == start) {
                    break;
                }
            } else if (index != unwrapped) {
                // Without wrapping, stay on the last entry before the end.
                index = unwrapped - dir;
                if (skipOn && !ent.children[index].dirty) {
                    index = ent.mode;
                }
                break;
            }
        } while (skipOn && !ent.children[index].dirty);

        // With select, mode is first reset to the current index and selectEntry then moves to the
        // new one. Without it, only the cursor moves.
        if (select) {
            if (ent.index != ent.mode) {
                ent.mode = ent.index;
            }

            GameUtil.selectEntry(index, true, true, false, ent);
        } else {
            ent.mode = index;
        }
    }

    // Lays out a horizontal strip: the children sit side by side in the first container, and the two
    // markers of the second container are centred vertically at its left and right ends.
    // Wires ent.viewport to the strip, ent.backArrow to the left marker and ent.forwardArrow to the right marker,
    // then applies the selection step given by selection.
    public static void layoutNodes(Entity ent, int selection) {

        Entity strip = GameUtil.childAt(0, ent);
        Entity frame = GameUtil.childAt(1, ent);
        Entity first = getChild(0, ent);

        Entity leftMarker = GameUtil.childAt(0, frame);
        Entity rightMarker = GameUtil.childAt(1, frame);

        short width = ent.width;
        short height = ent.height;
        short itemHeight = first.height;
        short itemY = first.y;

        short markerWidth = leftMarker.width;
        short markerHeight = leftMarker.height;
        int itemWidth = width - 2 * markerWidth;                      // width of one item between the markers
        int markerY = itemY + (itemHeight - markerHeight) / 2;       // vertical centre offset for the markers

        setPosition(markerWidth, itemY, strip);
        setSize((short) itemWidth, itemHeight, strip);

        ent.forwardArrow = rightMarker;
        ent.backArrow = leftMarker;
        ent.viewport = strip;

        setSize(width, height, frame);
        setPosition((short) 0, (short) 0, frame);

        setPosition((short) 0, (short) markerY, leftMarker);
        setPosition((short) (width - markerWidth), (short) markerY, rightMarker);

        int count = ent.childCount;
        int x = 0;

        // Items sit side by side in the strip at multiples of itemWidth. With width 200 and
        // markers 20 wide, items are 160 wide at x 0, 160 and 320, and the markers sit at 0 and
        // 180.
        for (int i = 0; i < count; i++) {
            Entity item = getChild(i, ent);
            setSize((short) itemWidth, itemHeight, item);
            setPosition((short) x, itemY, item);
            GameUtil.link(strip, item);
            Entity label = GameUtil.childAt(0, item);
            setSize((short) itemWidth, label.height, label);

            setPosition(label.x, (short) ((itemHeight - label.height) / 2), label);

            x += itemWidth;
        }

        // arrange then scrolls the strip to the first item, and GameUtil.moveSelection applies
        // selection without selecting.
        arrange(ent);

        GameUtil.moveSelection(selection, false, ent);
    }

    /**
     * Positions and shows the six markers in {@code state.arrows} for the entries linked from entry {@code tile}.
     * @param tile     index of the entry in state.tiles[]
     * @param foreign  if true, mark linked entries with another owner; if false, those with the same owner
     * @param visible  master gate; when false, all markers are hidden
     */
    public static void placeArrows(int tile, boolean foreign, boolean visible, BoardState state) {
        int otherOwner = 0;

        int owner = GameUtil.ownerOf(state.tiles[tile]);

        WidgetNode node = mapWidgets(GameUtil.context.root.engine.state);

        state.active = visible;

        // Slots 140 + tile and 182 + tile hold per-tile tables of 42 entries each. offsets keeps
        // an x and y per neighbour slot, and frames keeps a direction per slot, which also picks
        // the sprite at slot 28 + frame.
        ByteKey offsets = (ByteKey) getSlotValue(140 + tile, node);
        ByteKey frames = (ByteKey) getSlotValue(182 + tile, node);

        // Each placement restarts the swing at its upper extent.
        state.swing = 1;
        state.swingStep = 1;

        for (int i = 0; i < 6; i++) {

            int lastFrame = state.arrowFrames[i];
            int neighbour = state.tiles[tile].neighbours[i];

            // otherOwner keeps the owner of the last valid neighbour; it is read only when the
            // current neighbour is valid.
            if (neighbour >= 0 && state.tiles[neighbour] != null) {
                otherOwner = GameUtil.ownerOf(state.tiles[neighbour]);
            }

            if (visible && neighbour >= 0 && state.tiles[neighbour] != null && (!foreign || owner != otherOwner)
                    && (foreign || owner == otherOwner)) {

                int shiftX;
                if (state.score < 0) {
                    shiftX = -state.y;
                } else if (state.score > 0) {
                    shiftX = state.y;
                } else {
                    shiftX = 0;
                }

                // The position is relative to the centred cursor: the anchor's centre minus the
                // cursor's distance to the arrow point, shifted horizontally by stepPosition's y
                // with its sign.
                short x = (short) (state.anchorEntity.width / 2 - (state.cursorX - offsets.data[i * 2]) + shiftX);
                short y = (short) (state.anchorEntity.height / 2 - (state.cursorY - offsets.data[i * 2 + 1]));
                short frame = (short) frames.data[i];

                GameUtil.setSprite((AbstractSprite) getSlotValue(28 + frame, node), state.arrows[i]);

                short dx = state.swing;
                short dy = state.swing;

                // The swing offset uses the arrow's previous frame, matching the swing that
                // updateBoardView applied to it.
                if (lastFrame == 1 || lastFrame == 5) {
                    dx = 0;
                } else if (lastFrame == 3 || lastFrame == 7) {
                    dy = 0;
                }

                if (lastFrame == 0 || lastFrame == 1 || lastFrame == 2) {
                    dy = (short) (state.swing * -1);
                }

                if (lastFrame == 0 || lastFrame == 6 || lastFrame == 7) {
                    dx = (short) (state.swing * -1);
                }

                setPosition((short) (x + dx), (short) (y + dy), state.arrows[i]);
                setVisible(true, state.arrows[i]);
                state.arrowFrames[i] = frame;

            } else {
                setVisible(false, state.arrows[i]);
            }
        }
    }

    // Sets the root's paused flag and, when it changes, runs the matching enter or leave handling.
    //
    // When turning it on (paused=true):
    //   - resets the entity and copies its size into root.attributes
    //   - for non-type-3 entities: resets again, toggles the engine session, clears the
    //     cursorInterrupted flag and posts -94 to the engine queue
    //
    // When turning it off (paused=false), only for non-type-3 entities:
    //   applies mode 2 to the engine session when play is possible, the cursor is not yet
    //   interrupted, the current menu has flag 2, its action is not 5, 6, 24, 7 or 14, and allClaimed holds.
    public static void setPaused(boolean paused, Entity root) {
        // Setting the same value again does nothing.
        if (root.paused == paused) {
            return;
        }

        root.paused = paused; // store the new flag

        if (paused) {
            releaseHeldKey(root);

            short[] bounds = root.attributes;
            // The root's size at the moment it is paused is kept in root.attributes.
            copyPoint(GameUtil.makePoint(root.width, root.height), bounds);

            if (root.typeCode != 3) { // non-type-3 entities need extra initialisation

                releaseHeldKey(root);

                stopSound(root.engine.session);

                root.engine.state.cursorInterrupted = false;
                root.engine.commands.route(-94);
            }
        } else {

            if (root.typeCode != 3) {

                MenuState menu = GameUtil.firstEntry(root.engine.menus);

                // Music restarts, looped, only when sound is on and it has not already restarted,
                // the top menu has flag 2 and is none of the five excluded kinds, and the music is
                // loaded.
                if (isSoundOn() && !root.engine.state.cursorInterrupted && menu != null &&
                        hasFlag(2, menu) &&
                        menu.kind != 5 && menu.kind != 6 && menu.kind != 24 &&
                        menu.kind != 7 && menu.kind != 14 && isMusicLoaded(root.engine.session.soundCells)) {

                    root.engine.state.cursorInterrupted = true;

                    playSound(2, true, root.engine.session);
                }
            }

        }
    }

    // Queues an input event of the given type with the given code. The stored long holds the code in its
    // low 32 bits and the type in its high 32 bits.
    //
    // While interrupted or suspended only type 4 is accepted; nothing is accepted once resumePending is set.
    //   Types 0 and 1 clear the wait flag; a type-1 event that clears it while lastEventType is non-zero
    //   only updates lastEventType and is not queued.
    //   Type 2 marks the input as interrupted and empties the queue before adding itself.
    //   Type 4 resumes the paused tracks and sets resumePending.
    //
    // The queue takes at most 5 pending events for types 0 and 7, 8 for types 2 and 4, and 6 otherwise.
    public static void postEvent(int code, int type, risk risk) {

        if ((risk.interrupted || risk.suspended) &&
                type != 4) {
            return; // discard the event and return immediately
        }

        if (risk.resumePending) {
            return; // discard the event and return immediately
        }

        switch (type) {
            case 0:
            case 1:
                if (risk.wait) {
                    risk.wait = false;
                    if (type == 1) {
                        if (risk.lastEventType != 0) {
                            risk.lastEventType = type;
                            return;
                        }
                    }
                }
                break;

            case 2:
                risk.interrupted = true;

                // The sound state is kept in risk.sound before the sound is stopped.
                risk.sound = getPlayerInput().enabled;

                if (getPlayerInput().lastFlag) {
                    PlayerInput current = getPlayerInput();
                    synchronized (getPlayerInput()) {
                        for (int i = 0; i < 1; i++) {
                            stopPlayback(current.slots[i].track);
                        }
                    }
                } else {
                    getPlayerInput().enabled = true;
                    GameUtil.stopAllSounds(getPlayerInput());
                }

                GameUtil.vibrateDisplay(0, GameUtil.getDisplay());

                // An interruption drops the waiting events and then queues itself.
                synchronized (risk.events) {
                    risk.eventCount = 0;
                }
                break;

            case 4:
                if (getPlayerInput().lastFlag) {
                    PlayerInput current = getPlayerInput();
                    synchronized (getPlayerInput()) {
                        for (int i = 0; i < 1; i++) {
                            if (isLocked(current.slots[i].track)) {
                                GameUtil.resumeTrack(current.slots[i].track);
                            }
                        }
                    }
                }

                getPlayerInput().enabled = false;
                risk.resumePending = true;
                break;

            default:
                break;
        }

        int maxCap;

        synchronized (risk.events) {
            switch (type) {
                case 0:
                case 7:
                    maxCap = 5;
                    break;

                case 2:
                case 4:
                    maxCap = 8;
                    break;

                default:
                    maxCap = 6;
                    break;
            }

            boolean hasRoom = true;
            // A full queue drops the event silently.
            if (risk.eventCount >= maxCap) {
                hasRoom = false;
            }

            if (hasRoom) {
                // The code is masked to 32 bits so that a negative code cannot fill the type half:
                // code -1 and type 2 pack to 0x00000002FFFFFFFF.
                long packed = (code & 0xffffffffL) | ((long) type << 32);
                risk.lastEventType = type;
                risk.events[risk.eventCount++] = packed;
            }
        }
    }

    /**
     * Tiles a framed image from {@code source} over the area at ({@code x}, {@code y}) of size
     * {@code width} x {@code height} in {@code target}, clipped to the target's clip rectangle.
     * Each tile is {@code tileWidth} x {@code tileHeight}; its visible part starts at
     * ({@code insetX}, {@code insetY}) inside the tile and is taken from ({@code srcX}, {@code srcY})
     * with at most {@code innerWidth} x {@code innerHeight} pixels.
     */
    public static void drawTiled(AbstractSprite source, short tileWidth, short tileHeight, short insetX,
            short insetY, short srcX, short srcY, short innerWidth, short innerHeight, short x, short y,
            short width, short height, AbstractSprite target) {
        short originX = target.originX;
        short originY = target.originY;
        short left = (short) (x + originX);
        short top = (short) (y + originY);
        int clipRight = target.clipX + target.clipWidth;
        int right = left + width;
        int clipBottom = target.clipY + target.clipHeight;
        int bottom = top + height;
        // The area is first clipped to the target's clip rectangle. Nothing is drawn when no width
        // or height is left.
        if (target.clipX > left) {
            left = target.clipX;
        }
        if (target.clipY > top) {
            top = target.clipY;
        }
        if (clipRight < right) {
            right = clipRight;
        }
        if (clipBottom < bottom) {
            bottom = clipBottom;
        }
        short visibleWidth = (short) (right - left);
        short visibleHeight = (short) (bottom - top);

        if (visibleWidth > 0) {
            if (visibleHeight <= 0) {
                return;
            }

            int startX = left - originX;
            int endX = startX + visibleWidth;
            int rowY = top - originY;
            int endY = rowY + visibleHeight;
            int rowStep;
            for (; rowY < endY; rowY += rowStep) {
                // Each row and column starts at its offset inside the tile, so the first step may
                // be partial. With tileWidth 16, x 0 and the clip starting at 20, the first column
                // is 12 wide and the rest are 16.
                int tileOffsetY = (rowY - y) % tileHeight;
                int tileEndY = endY - rowY + tileOffsetY;
                if (tileHeight < tileEndY) {
                    tileEndY = tileHeight;
                }
                rowStep = tileEndY - tileOffsetY;
                // padTop pushes the image down to insetY within the tile, srcOffsetY skips the
                // part of the image above a cut tile, and rowHeight is 0 where the tile part shows
                // no image.
                int padTop = insetY - tileOffsetY;
                if (padTop < 0) {
                    padTop = 0;
                }
                int srcOffsetY = tileOffsetY - insetY;
                if (srcOffsetY < 0) {
                    srcOffsetY = 0;
                }
                int innerEndY = tileEndY - insetY;
                if (innerHeight < innerEndY) {
                    innerEndY = innerHeight;
                }
                int rowHeight = innerEndY - srcOffsetY;
                if (rowHeight < 0) {
                    rowHeight = 0;
                }
                int colStep;
                for (int colX = startX; colX < endX; colX += colStep) {
                    int tileOffsetX = (colX - x) % tileWidth;
                    int tileEndX = endX - colX + tileOffsetX;
                    if (tileWidth < tileEndX) {
                        tileEndX = tileWidth;
                    }
                    colStep = tileEndX - tileOffsetX;
                    int padLeft = insetX - tileOffsetX;
                    if (padLeft < 0) {
                        padLeft = 0;
                    }
                    int srcOffsetX = tileOffsetX - insetX;
                    if (srcOffsetX < 0) {
                        srcOffsetX = 0;
                    }
                    int innerEndX = tileEndX - insetX;
                    if (innerWidth < innerEndX) {
                        innerEndX = innerWidth;
                    }
                    int colWidth = innerEndX - srcOffsetX;
                    if (colWidth < 0) {
                        colWidth = 0;
                    }

                    // The area is already clipped, so paintIntersect may skip its own clip test.
                    target.insideClip = true;

                    paintIntersect(source, (short) (colX + padLeft), (short) (rowY + padTop),
                            (short) (srcX + srcOffsetX), (short) (srcY + srcOffsetY), (short) colWidth,
                            (short) rowHeight, false, false, target);
                }
            }

            target.insideClip = false;
        }
    }

    /**
     * With a non-zero {@code mode}, writes all parts of {@code group} to its record store when any part is marked,
     * clearing the marks. With {@code mode == 0}, reads the parts back if the record store exists.
     */
    public static boolean persistState(int mode, BlockGroup group) {
        if (mode != 0) {

            boolean writing = false;
            for (int i = 0; i < group.partCount; i++) {
                if (group.parts[i].changed) {
                    writing = true;
                    break;
                }
            }

            if (writing) {
                // The record holds a magic int, the save count, then for each part a full flag
                // followed by its whole capacity of bytes. finishSave puts a CRC-32 of the payload
                // from byte 4 into its first four bytes.
                SaveRecord record = new SaveRecord(group.storeName, (byte) 1, GameUtil.sizeOf(group));
                GameUtil.writeInt(268681216, record);
                GameUtil.writeInt(++group.saveCount, record);

                for (int i = 0; i < group.partCount; i++) {
                    Buffer part = group.parts[i];
                    part.pos = 0;
                    GameUtil.writeInt(part.full ? 1 : 0, record);
                    GameUtil.writeBytes(part.bytes, part.capacity, record);
                    // The changed marks are cleared only as each part is written.
                    part.changed = false;
                }

                finishSave(record);
            }

        } else {

            RecordStore store = null;
            boolean exists = true;
            try {
                // Opening with createIfNecessary false throws when the store is missing, which
                // marks it absent. The store is closed again at once.
                store = RecordStore.openRecordStore(decodeString(group.storeName), false);
            } catch (Exception e) {
                exists = false;
            }
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                exists = false;
            }

            if (exists) {
                SaveRecord record = new SaveRecord(group.storeName, (byte) 0, GameUtil.sizeOf(group));
                GameUtil.clear(group);

                // A record that is not valid, or carries another magic value, leaves the cleared
                // parts as they are.
                if (record.valid && readInt(record) == 268681216) {
                    group.saveCount = readInt(record);

                    for (int i = 0; i < group.partCount; i++) {
                        Buffer part = group.parts[i];
                        part.pos = 0;
                        GameUtil.setFull(readInt(record) == 1, part);

                        int capacity = part.capacity;
                        // Copies the part's whole capacity, and the offset then moves past it.
                        System.arraycopy(record.payload, record.offset, part.bytes, 0, capacity);

                        record.offset += capacity;
                        part.changed = false;
                    }
                }

                finishSave(record);
            }
        }

        return true;
    }

    /* Lazily build and cache the node tree rooted at {@code key} in {@code assets}. */
    private static Cell loadBranch(int key, short tag, int context, AssetLoader assets) {
        // Up to five dependencies are loaded first, recursively. Each recursion adds its own
        // reference, which releaseCell's recursion removes again.
        int[] childKeys = new int[5];
        int childCount = GameUtil.listDependencies(key, childKeys, assets);

        Cell slot = GameUtil.slotAt(key, assets);

        int cached = slot != null && slot.node != null ? 1 : 0;
        WidgetNode node;

        if (cached == 0) {
            SaveStore source = assets.storage;
            // The mask 1073709056 is 0x3FFF8000, so bits 15 to 29 of the key give the resource id
            // and bits 0 to 14 give the cell index used below. Key (5 << 15) | 12 gives id 5 and
            // cell 12.
            int id = extractBits(key, 1073709056, 15);
            node = new WidgetNode();
            node.store = source;
            node.resourceId = (short) id;
            node.limit = childCount;
            node.children = new WidgetNode[childCount];

        } else {
            node = slot.node;
        }

        // Children are linked only into a new node. A cached node keeps its links, but each child
        // still gains a reference.
        for (int i = 0; i < childCount; i++) {
            Cell child = loadBranch(childKeys[i], tag, context, assets);
            if (cached == 0) {
                node.children[i] = child.node;
            }
        }

        if (!isComplete(node)) {

            // Only a node in state 0 is loaded here; a node already queued or loading keeps its
            // state.
            boolean needsLoad = (node.loadState == 6 || node.loadState == 0);
            if (needsLoad) {

                boolean deferred = !assets.loadAtOnce;

                if (GameUtil.debug) {
                    Runtime.getRuntime().gc();
                }

                // With loadAtOnce clear, the node joins the context's load queue; otherwise it
                // loads now.
                if (deferred) {
                    // queue for later loading
                    Vector queue = GameUtil.context.loadQueue;
                    node.loadState = 1;
                    queue.addElement(node);
                } else {
                    // load immediately
                    node.loadState = 1;
                    GameUtil.loadNow(node);
                }
            }
        }

        if (cached == 0) {

            int index = extractBits(key, 32767, 0);
            slot = assets.cells[index];

            if (slot == null) {
                Cell created = new Cell();
                slot = created;
                assets.cells[index] = created;
            }
            slot.node = node;
            slot.key = key;
        }
        // The low 14 bits of refCount count references, and releaseCell counts them down.
        slot.refCount = addToBitField(slot.refCount, 1, 16383, 0);
        return slot;
    }

    // Lays out the children as rows spaced by gap inside the first container (ent.viewport).
    // When the rows do not fit, the container height is cut down to whole rows and the second
    // container is moved to the bottom. Wires ent.backArrow and ent.forwardArrow to the two markers
    // inside the second container.
    public static void layoutRows(Entity ent, int gap) {

        Entity viewport = GameUtil.childAt(0, ent);
        Entity arrowBox = GameUtil.childAt(1, ent);

        Entity backArrow = GameUtil.childAt(0, arrowBox);
        Entity forwardArrow = GameUtil.childAt(1, arrowBox);

        short width = ent.width;
        short height = ent.height;
        int visibleHeight = height;
        short markerHeight = arrowBox.height;

        ent.forwardArrow = forwardArrow;
        ent.backArrow = backArrow;

        ent.viewport = viewport;

        int count = ent.childCount;
        short rowHeight = getChild(0, ent).height;
        // Rows that do not fit shrink the viewport to whole rows above the arrow box. With height
        // 100, an arrow box 20 high and 6 rows of 18 with gap 2, the rows need 118, so the
        // viewport becomes (100 - 20) / 20 × 20 = 80 high and the box moves to y 80.
        int totalRowHeight = count * rowHeight + (count - 1) * gap;

        if (totalRowHeight > height) {
            int step = rowHeight + gap;
            visibleHeight = (height - markerHeight) / step * step;

            setPosition(arrowBox.x, (short) (height - markerHeight), arrowBox);
        }

        setSize(width, (short) visibleHeight, viewport);

        int y = 0;

        // Rows are stacked from y 0, every rowHeight + gap, and linked into the viewport; arrange
        // then sets its scroll.
        for (int i = 0; i < count; i++) {
            Entity row = getChild(i, ent);
            setPosition((short) 0, (short) y, row);
            GameUtil.link(viewport, row);

            y += rowHeight + gap;
        }

        arrange(ent);
    }

    /**
     * Handle a key action for {@code state}, depending on its move state {@code state.mode}.
     * Returns true if the key was handled.
     */
    public static boolean handleKeyAction(int key, BoardState state) {
        boolean handled = false;
        GameState game = GameUtil.context.root.engine.state;
        // Computer turns take no keys.
        if (game.players[game.currentPlayer].computer) {
            return false;
        }

        // Keys scroll 20 per step in the automatic view and 7 otherwise.
        int step = state.mode > 0 ? 20 : 7;

        // Keys 8 to 16 form a keypad: 8, 10, 14 and 16 are the diagonals, 9, 11, 13 and 15 the
        // straight directions, and 1 to 4 repeat the straight ones.
        if (key == 8) {
            GameUtil.setScrollStep(false, step, step, state);
            handled = true;

        } else if (key == 9 || key == 1) {
            GameUtil.setScrollStep(false, 0, step, state);
            handled = true;

        } else if (key == 10) {
            GameUtil.setScrollStep(false, -step, step, state);
            handled = true;

        } else if (key == 11 || key == 3) {
            GameUtil.setScrollStep(false, step, 0, state);
            handled = true;

        } else if (key == 13 || key == 4) {
            GameUtil.setScrollStep(false, -step, 0, state);
            handled = true;

        } else if (key == 14) {
            GameUtil.setScrollStep(false, step, -step, state);
            handled = true;

        } else if (key == 15 || key == 2) {
            GameUtil.setScrollStep(false, 0, -step, state);
            handled = true;

        } else if (key == 16) {
            GameUtil.setScrollStep(false, -step, -step, state);
            handled = true;

        } else if (key == 20) {

            // Selecting resets the level's remaining time to 20000.
            game.playScreen.level.remaining = 20000;

            // In mode 3 the key ends the automatic view; in mode 0 it acts on the territory under
            // the cursor.
            if (state.mode == 3) {
                state.mode = -1;
            } else if (state.mode == 0) {
                handleInput(game.cursor, state);
            }

            handled = true;

        } else if (key == 5 && state.sourceTile != null) {

            game.playScreen.level.remaining = 20000;

            if (state.mode == 3) {
                state.mode = -1;
            } else if (state.mode == 0) {
                handleInput(game.cursor, state);
            }

            handled = true;

        } else if (key == 18 && !game.players[game.currentPlayer].computer) {

            if (state.mode == 3) {
                state.mode = -1;
            } else if (state.mode == 0) {
                // Key 18 re-centres the board view (computePosition).
                computePosition(state);
            }

            handled = true;
        }

        return handled;
    }
    // Places an entity at (x, y) in its parent.
    public static void setPosition(short x, short y, Entity entity) {
        entity.x = x;
        entity.y = y;
        GameUtil.context.root.dirty = true;
    }

    // Lets go of the held key when the game is interrupted: the key repeat of risk.run stops.
    private static void releaseHeldKey(Entity root) {
        root.mode = 0;
        root.tickCount = 0;
    }

    /**
     * Walks breadth-first from start's neighbours of the same owner through that owner's
     * territories, marking or unmarking each one reached. Returns whether targetId was reached or
     * borders the group.
     */
    public static boolean reachesSameGroup(int targetId, boolean mark, TileInfo start) {
        GameContext app = GameUtil.context;
        GameState gs = app.root.engine.state;
        int owner = gs.owners[start.index];
        boolean targetFound = false;
        int[] reached = new int[42];
        int reachedCount = 0;
        // start itself is reached again through any own neighbour that lists it, so it is marked
        // too.
        for (int i = 0; i < start.neighbourCount; i++) {
            int idx = start.neighbours[i];
            if (GameUtil.tileAt(idx, start.state) == null) continue;
            if (gs.owners[idx] != owner) continue;
            if (idx == targetId) {
                targetFound = true;
            }
            boolean visited = false;
            for (int vi = 0; vi < reachedCount; vi++) {
                if (reached[vi] == idx) { visited = true; break; }
            }
            if (!visited) {
                int bufEnd = reachedCount;
                reached[reachedCount++] = idx;
                // Breadth-first walk over neighbours with the same owner
                int scan = bufEnd;
                GameUtil.markTile(mark, GameUtil.tileAt(idx, start.state));
                while (scan < reachedCount) {
                    int cur = reached[scan++];
                    TileInfo curTile = GameUtil.tileAt(cur, start.state);
                    for (int j = 0; j < curTile.neighbourCount; j++) {
                        int nb = curTile.neighbours[j];
                        TileInfo nbTile = GameUtil.tileAt(nb, start.state);
                        if (nbTile == null) continue;
                        // The target is noted before the owner test, so a neighbour held by
                        // another owner still counts as found.
                        if (nb == targetId) {
                            targetFound = true;
                        }
                        if (gs.owners[nb] != owner) continue;
                        boolean nbVisited = false;
                        for (int k = 0; k < reachedCount; k++) {
                            if (reached[k] == nb) { nbVisited = true; break; }
                        }
                        if (!nbVisited) {
                            reached[reachedCount++] = nb;
                            GameUtil.markTile(mark, GameUtil.tileAt(nb, start.state));
                        }
                    }
                }
            }
        }
        return targetFound;
    }

    public static void playSound(int sound, boolean loop, Session session) {
        if (!session.soundOn) return;
        stopSound(session);
        ObjectSlot player = session.player;
        SlotTriple soundCells = session.soundCells;
        int slotId = -1;
        switch (sound) {
            case 0:
            case 12:
                slotId = 0;
                break;
            case 1:
            case 5:
                slotId = 1;
                break;
            case 2:
                slotId = 0;
                break;
            case 3:
                slotId = 7;
                break;
            case 4:
                slotId = 6;
                break;
            case 6:
                slotId = 3;
                break;
            case 7:
                slotId = 4;
                break;
            case 8:
                slotId = 5;
                break;
            case 13:
                slotId = 2;
                break;
            case 11:
                slotId = 8;
                break;
            case 14:
                slotId = 9;
                break;
            case 15:
                slotId = 10;
                break;
            case 16:
                slotId = 11;
                break;
        }
        WidgetNode pack = null;
        if (sound >= 0 && sound < 2) {
            pack = soundCells.sounds.node;
        } else if (sound >= 2 && sound < 3) {
            pack = soundCells.music.node;
        } else if (sound >= 3 && sound < 17) {
            pack = soundCells.gameSounds.node;
        }
        GameUtil.bindSlot((ObjectSlot)getSlotValue(slotId, pack), player.track);
        GameUtil.setLooping(loop, session.player.track);
        GameUtil.startTrack(session.player.track);
    }

    public static void resetState(GameState state) {
        state.level = 0;
        state.phase = 0;
        state.currentPlayer = 0;
        state.selected = -1;
        state.lastMove = -1;
        state.lastTarget = -1;
        state.cursor = -1;
        state.inBattle = false;
        state.attackArmies = 0;
        state.defendArmies = 0;
        state.previousIndex = -1;
        state.lastDefender = -1;
        state.round = 0;
        for (int i = 0; i < 6; i++) {
            state.armiesToPlace[i] = 0;
            state.slotTargets[i] = 0;
            state.cardCounts[i] = 0;
            state.mustTrade[i] = false;
            for (int j = 0; j < 9; j++) {
                state.hands[i][j] = 0;
            }
            state.territoryCounts[i] = 0;
            state.slotLocked[i] = false;
            state.tradeCount = 0;
            state.lastTradeValue = 0;
        }
        for (int i = 0; i < 2; i++) {
            state.fortifyHintShown[i] = state.hintsOff; // the fortify hint (34) is shown when its flag is not set
            if (state.hintsOff) {
                state.goalHintDue[i] = false;
                state.turnHintDue[i] = 0;
                state.claimHintDue[i] = false;
                state.placeHintDue[i] = false;
                state.tradeHintDue[i] = false;
                state.reinforceHintDue[i] = false;
                state.diceHintDue[i] = false;
            } else {
                state.goalHintDue[i] = true;
                state.turnHintDue[i] = 2;
                state.claimHintDue[i] = true;
                state.placeHintDue[i] = true;
                state.tradeHintDue[i] = true;
                state.reinforceHintDue[i] = true;
                state.diceHintDue[i] = true;
            }
        }
        for (int i = 0; i < 42; i++) {
            state.owners[i] = -1;
            state.armies[i] = 0;
            state.history[i] = -1;
        }
        state.over = false;
        for (int i = 0; i < 6; i++) {
            state.sequence[i] = -1;
        }
        clearDice(state);
        for (int i = 0; i < 6; i++) {
            state.kills[i] = 0;
            state.losses[i] = 0;
            state.lastPlaced[i] = -1;
        }
        state.retries = 0;
    }

    public static void removeChildAt(Entity parent, int index) {
        setVisible(false, parent.children[index]);
        int n = parent.childCount;
        int rowHeight = parent.children[index].height;
        while (index < n - 1) {
            parent.children[index] = parent.children[index + 1];
            ActorController.setPosition((short)0,(short)(index * rowHeight), parent.children[index]);
            ++index;
        }
        parent.childCount = n - 1;
        GameUtil.relayout(parent);
        if (parent.typeCode != 9) {
            updateScrollArrows(parent);
        } else {
            GameUtil.refreshList(parent);
        }
    }

    private static void showPlacement(TileInfo tile, RenderFlags fl) {
        GameContext app = GameUtil.context;
        GameState s = app.root.engine.state;
        if (!tile.visible) {
            tile.visible = true;
            if (!isOwned(tile)) {
                takeTerritory(tile.index, s);
            }
            showArmies(tile);
            applyOwnerColors(tile);
            setVisible(true, tile.icon);
            setVisible(true, tile.sourceEntity);
            setVisible(true, tile.label);
        } else {
            showArmies(tile);
        }
        byte player = s.currentPlayer;
        // Count consecutive moves made by computer players
        if (s.players[player].computer) {
            ++s.streak;
        } else {
            s.streak = 0;
        }
        s.lastPlaced[player] = tile.index;
    }

    public static void readData(WidgetNode in, ByteKey out) {
        int n;
        int i;
        if (out.type != 3) {
            out.count = GameUtil.readShort(in.reader);
            int sz = out.count;
            byte[] b = new byte[(sz << 2)];
            ActorController.readFully(b, 0, (sz << 2), in.reader);
            int[] arr = new int[sz];
            int p = 0;
            i = 0;

            n = sz << 2;
            // Big-endian 32-bit values
            while (p < n) {
                int b0 = b[p++] & 255;
                int b1 = b[p++] & 255;
                int b2 = b[p++] & 255;
                arr[i] = (b[p++] & 255) | (b0 << 24) | (b1 << 16) | (b2 << 8);
                ++i;
            }
            out.ints = arr;
        } else {
            short sz = ActorController.readVarShort(in);
            out.data = null;
            byte[] arr = new byte[sz];
            ActorController.readFully(arr, 0, sz, in.reader);
            out.data = arr;
        }
    }

    public static void readChildren(WidgetNode node, Entity entity) {
        entity.mode = GameUtil.readShort(node.reader);
        entity.scrollable = GameUtil.readByte(node.reader) != 0;
        entity.spacing = GameUtil.readShort(node.reader);
        Vector items = entity.items;
        int count = GameUtil.readShort(node.reader);
        items.removeAllElements();
        items.ensureCapacity(count);
        for (int i = 0; i < count; i++) {
            items.addElement((Entity) GameUtil.readWidget((byte) -1, true, false, node));
        }
        entity.locked = false;
    }

    public static void computePosition(BoardState map) {
        GameState state = GameUtil.context.root.engine.state;
        short x;
        short y;
        if (state.over) {
            byte phase = state.phase;
            if (map.locked) {
                x = (short) (map.cursorX - map.spanX / 2 - map.cursorMinX);
            } else if (phase == 44) {
                x = (short) (map.cursorX - map.anchorEntity.width / 2);
            } else {
                x = (short) (map.anchorEntity.width / 2 - map.cursorX);
            }
            y = (short) (map.cursorY - map.spanY / 2);
        } else {
            map.scale = 1;
            x = (short) (map.cursorX - map.targetX * map.spanX / map.boardWidthX);
            y = (short) (map.cursorY - map.targetY * map.spanY / map.boardHeightY);
        }
        map.dirty = true;
        map.offsetX = x;
        map.offsetY = y;
    }

    public static void updatePlayerBar(GameSettings layout) {
        GameState state = GameUtil.context.root.engine.state;
        WidgetNode panel = GameUtil.hudWidgets(state);
        Entity countLabel = (Entity) getSlotValue(214, panel);
        int cards = state.cardCounts[state.currentPlayer];
        GameUtil.setText(new ByteKey(cards, 3), countLabel);
        Entity colorIcon = (Entity) getSlotValue(213, panel);
        GameUtil.setSprite((AbstractSprite) getSlotValue(201 + state.colors[state.currentPlayer], panel), colorIcon);
        Entity tradeButton = (Entity) getSlotValue(12, GameUtil.statusBarWidgets(state));
        if (cards <= 0) {
            setVisible(false, tradeButton);
            return;
        }
        setVisible(true, tradeButton);
    }

    public static void releaseResources(Counter c) {
        if ((c.value & 2) != 0) {
            GameContext app = GameUtil.context;
            Entity root = app.root;
            AssetLoader assets = root.engine.assets;
            GameUtil.unloadAsset(65538, assets);
            GameUtil.unloadAsset(786456, assets);
            GameUtil.unloadAsset(32769, assets);
            Session session = root.engine.session;
            stopSound(session);
            closeSound(session.player.track);
            GameUtil.bindSlot((ObjectSlot)null, session.player.track);
            SlotTriple soundCells = session.soundCells;
            if (soundCells.music != null) {
                releaseCell(soundCells.music);
                soundCells.music = null;
            }
            GameUtil.unloadAsset(196614, assets);
            c.value = c.value & -3;
        }
    }

    public static void paintIntersect(AbstractSprite sprite, short x, short y, short imageX, short imageY, short width, short height, boolean flipX, boolean flipY, AbstractSprite target) {
        short left = (short)(x + target.originX);
        short top = (short)(y + target.originY);
        short clipLeft = left;
        short clipTop = top;
        short clipW = width;
        short clipH = height;
        // Intersect the target rectangle with the current clip
        if (!target.insideClip) {
            short cx = target.clipX;
            short cy = target.clipY;
            int clipRight = cx + target.clipWidth;
            int right = left + width;
            int clipBottom = cy + target.clipHeight;
            int bottom = top + height;
            if (cx > left) {
                clipLeft = cx;
            }
            if (cy > top) {
                clipTop = cy;
            }
            if (clipRight < right) {
                right = clipRight;
            }
            if (clipBottom < bottom) {
                bottom = clipBottom;
            }
            clipW = (short)(right - clipLeft);
            clipH = (short)(bottom - clipTop);
        }
        if (clipW > 0) {
            if (clipH <= 0) {
                return;
            }
            byte flags = 0;
            int srcX;
            if (flipX) {
                flags = 2;
                srcX = imageX + (left + width - (clipLeft + clipW));
            } else {
                srcX = imageX + (clipLeft - left);
            }
            int srcY;
            if (flipY) {
                flags |= 1;
                srcY = imageY + (top + height - (clipTop + clipH));
            } else {
                srcY = imageY + (clipTop - top);
            }
            target.drawRegion(sprite, clipLeft, clipTop, srcX, srcY, clipW, clipH, flags);
        }
    }

    public static void disableTakenColors(SettingsScreen scr) {
        Entity button;

        GameContext app = GameUtil.context;
        GameState gs = app.root.engine.state;
        int firstColor = gs.chosenColors[0];
        int secondColor = gs.chosenColors[1];
        for (int i = 0; i < 6; i++) {
            if (firstColor == i) {
                button = (Entity)getSlotValue(14 + i, scr.root);
                setEnabled(false, button);
            } else if (secondColor == i) {
                button = (Entity)getSlotValue(8 + i, scr.root);
                setEnabled(false, button);
            } else {
                button = (Entity)getSlotValue(8 + i, scr.root);
                setEnabled(true, button);
                button = (Entity)getSlotValue(14 + i, scr.root);
                setEnabled(true, button);
            }
        }
    }

    public static void initRoot(Entity root) {
        root.shown = true;
        root.active = true;
        root.stage = -1;
        root.keyCommands = new short[28];
        root.dirty = true;
        root.mode = 0;
        root.locked = true;
        root.phase = 0;
        root.attributes = new short[2];
        root.tickList = new Entity(12);
        GameContext app = GameUtil.context;
        app.root = root;
        root.focus = root;
        short[] view = GameUtil.renderer.bounds;
        GameUtil.setBounds(view[0], view[1], view[2], view[3], root);
        if (app.keyBindings == null) {
            app.keyBindings = new KeyBindings();
        }
    }

    public static Entity findAt(short x, short y, Entity entity) {
        int localX;
        int localY;

        if (entity.typeCode == 2 || entity.typeCode == 8 || entity.typeCode == 15 || entity.typeCode == 19 || entity.typeCode == 10) {
            return ActorController.hitIfEnabled(x, y, entity);
        }
        if (!entity.shown || !ActorController.containsPoint(x, y, entity)) {
            return null;
        }

        // The point in the entity's own (scrolled) coordinates
        localX = x - entity.x + entity.scrollX;
        localY = y - entity.y + entity.scrollY;
        // Search the children recursively
        Entity child = GameUtil.nextSibling(null, entity);
        while (child != null) {
            Entity hit = ActorController.findAt((short)localX, (short)localY, child);
            if (hit != null) {
                return hit;
            }
            child = GameUtil.nextSibling(child, entity);
        }
        return ActorController.hitIfEnabled(x, y, entity);
    }

    private static void drawText(AbstractSprite sprite, ByteKey text, short x, short y, int offset, int length, ObjectSlot font) {
        short leading;
        Palette layout = font.fontLayout;
        Pack glyphs = font.glyphs;

        int pos = offset;

        if (length == 0) {
            return;
        }
        short[] table = glyphs.table;

        if (length < 0) {
            length = GameUtil.sizeOf(text.data) - offset;
        }
        boolean firstSym = true;
        do {
            byte code = GameUtil.mapChar(text.data[pos++], layout);
            if (code == 0) continue;
            int idx = GameUtil.glyphIndex(code, layout);
            if (idx == 255) continue;
            short width = table[idx * 8 + 6];
            leading = table[idx * 8 + 4];
            // The first glyph is shifted left by its leading
            short drawX = x;
            if (firstSym) {
                drawX = (short)(x - leading);
            }
            glyphs.drawFrame(idx, sprite, drawX, y, width, table[idx * 8 + 7], false,false,false,false);
            x = (short)(drawX + width + leading);
            firstSym = false;
        } while (--length != 0);
    }

    public static void loadTable(SaveStore store) {
        if (store.reader == null) {
            store.reader = new ResourceReader(store.name);
            WidgetNode rd = new WidgetNode();
            rd.reader = store.reader;
            GameUtil.readShort(rd.reader);
            GameUtil.readShort(rd.reader);
            short n = ActorController.readVarShort(rd);
            store.startChunks = new int[(n + 1)];
            for (int i = 0; i < n; ++i) {
                store.startChunks[i] = GameUtil.readShort(rd.reader);
            }
        }
    }

    public static void showStatusLine(ByteKey text, GameSettings settings) {
        GameContext app;
        app = GameUtil.context;
        GameState gs = app.root.engine.state;
        byte phase = gs.phase;
        if (phase == 1 || phase == 2 || phase == 4 || phase == 16 || phase == 5 || phase == 14 || phase == 15) return;
        if (gs.players[gs.currentPlayer].computer) return;
        WidgetNode hud = GameUtil.hudWidgets(gs);
        Entity statusLine = (Entity)getSlotValue(196, hud);
        Entity ticker = (Entity)getSlotValue(195, hud);
        setVisible(false, ticker);
        if (text != null) {
            GameUtil.setText(text, statusLine);
        }
    }

    public static void applyOwnerColors(TileInfo tile) {
        GameState state = GameUtil.context.root.engine.state;
        if (state.ownerColorsHidden) {
            return;
        }
        WidgetNode panel = mapWidgets(state);
        int owner = state.owners[tile.index];
        if (owner < 0) {
            return;
        }
        GameUtil.setSprite((AbstractSprite) getSlotValue(8 + state.colors[owner], panel), tile.icon);
        GameUtil.setSprite((AbstractSprite) getSlotValue(120 + state.colors[owner], panel), tile.sourceEntity);
    }

    public static void setEnabled(boolean enabled, Entity e) {
        if (enabled == e.dirty) return;
        if (!enabled) {
            GameUtil.clearSelection(e);
            GameUtil.setSelectionFlags(false, false, e);
        }
        e.dirty = enabled;
        ActorController.dispatchEvent(e, -126, enabled ? 1 : 0, e);
        if (!e.dirty && isDescendantOf(GameUtil.context.root.focus, e)) {
            giveFocus(e, GameUtil.context.root);
        }
    }

    public static void releaseCell(Cell cell) {
        AssetLoader assets = GameUtil.context.root.engine.assets;
        cell.refCount = addToBitField(cell.refCount, -1, 16383, 0);
        int uses = extractBits(cell.refCount, 16383, 0);
        int key = cell.key;
        if (uses == 0 && extractBits(assets.pinCounts[extractBits(key, 32767, 0)], 65535, 0) <= 0) {
            ActorController.clearCell(cell);
        }
        int[] childKeys = new int[5];
        int count = GameUtil.listDependencies(key, childKeys, assets);
        for (int i = 0; i < count; ++i) {
            releaseCell(GameUtil.slotAt(childKeys[i], assets));
        }
    }

    public static void moveLinkBy(short dx, short dy, boolean sourceOnly, TileInfo tile) {
        if (dx == 0 && dy == 0) return;
        if (sourceOnly) {
            ActorController.setPosition((short)(tile.sourceEntity.x + dx), (short)(tile.sourceEntity.y + dy), tile.sourceEntity);
        } else {
            ActorController.setPosition((short)(tile.icon.x + dx), (short)(tile.icon.y + dy), tile.icon);
            ActorController.setPosition(tile.icon.x, (short)(tile.icon.y + (tile.icon.height - tile.label.height) / 2), tile.label);
        }
    }

    public static void setVisible(boolean v, Entity e) {
        if (e.shown != v) {
            e.shown = v;
            GameUtil.context.root.dirty = true;
        }
    }

    public static void updateScrollArrows(Entity parent) {
        short[] offset;
        if (parent.forwardArrow == null || parent.childCount <= 0) {
            return;
        }
        offset = new short[2];
        Entity viewport = parent.viewport;
        GameUtil.measureChild(offset, GameUtil.firstChild(parent), false, viewport);
        Entity arrow = parent.backArrow;
        boolean enabled = offset[1] < 0;
        setEnabled(enabled, arrow);
        viewport = parent.viewport;
        GameUtil.measureChild(offset, GameUtil.lastChild(parent), true, viewport);
        arrow = parent.forwardArrow;
        enabled = offset[1] > 0;
        setEnabled(enabled, arrow);
    }

    public static void dispatchEvent(Entity source, int message, int parameter, Entity target) {
        Entity current = target;
        do {
            boolean handled = false;
            int typeCode = current.typeCode;
            if (typeCode == 5 || typeCode == 7 || typeCode == 1) {
                handled = current.handler.onEvent(source, message, parameter);
            } else if (typeCode == 4 && message == -104) {
                GameUtil.activate(current);
                handled = true;
            }
            if (handled) return;
            if (!ActorController.handleEvent(source, message, parameter, current)) continue;
            return;
        } while ((current = current.anchor) != null);
    }

    public static boolean completesContinent(GameState state) {
        boolean matched = false;
        int captured = state.capturedTile;
        BoardState level = state.playScreen.level;
        SequenceState continent = null;
        // Find the group holding the selected tile
        for (int i = 0; i < level.continentCount && !ActorController.containsIndex(captured, continent = level.continents[i]); ++i) {
        }
        int conqueror = state.conqueror;
        boolean ok = true;
        for (int i = 0; i < continent.count; ++i) {
            int territory = continent.territories[i];
            if (territory != captured && !ActorController.isOwnedBy(conqueror, GameUtil.tileAt(territory, continent.board))) {
                ok = false;
            }
        }
        if (ok) {
            state.capturedContinent = continent.index;
            matched = true;
        }
        return matched;
    }

    public static void setColor(short[] values, Entity entity) {
        if (entity.attributes[0] != values[0] || entity.attributes[1] != values[1] || entity.attributes[2] != values[2]) {
            entity.attributes[0] = values[0];
            entity.attributes[1] = values[1];
            entity.attributes[2] = values[2];
            GameUtil.context.root.dirty = true;
        }
    }

	/**
	 * <p>Shows the mark of each continent that a player holds, and stores per player how many continents he holds (GameState.continentCounts).</p>
	 */
	public static void refreshCounts(BoardState state) {
		GameState gameState = GameUtil.context.root.engine.state;

		Entity[] marks = state.continentMarks;

		for (int i=0; i<state.continentCount; i++) {
			setVisible(false, marks[i]);
		}

		for (int j=0; j<6; j++) {
			int count = 0;
			for (int i=0; i<state.continentCount; i++) {
				if (GameUtil.holdsContinent(j, state.continents[i])) {
					count ++;
					setVisible(true, marks[i]);
				}
			}
			gameState.continentCounts[j] = count;
		}
	}

	public static void addCard(short card, GameState state) {
		byte player = state.currentPlayer;
		short[] hand = new short[9];
		for (int i = 0; i < 9; i++) {
			hand[i] = (short) state.hands[player][i];
		}
		hand[state.cardCounts[player]] = card;		
		boolean haveToSort = true;
		while (haveToSort) {
			haveToSort = false;
			int i = 0;
			while (i < 8) {
				if (hand[i+1] > hand[i]) {
					short a = hand[i+1];
					hand[i+1] = hand[i];
					hand[i] = a;
					haveToSort = true;
				}
                i ++;
			}
		}		
		state.cardCounts[player] ++;
		if (state.cardCounts[player] >= 5) {
			state.mustTrade[player] = true;
		}
		for (int i = 0; i < 9; i++) {
			state.hands[player][i] = hand[i]; 
		}
	}

	public static void clearCell(Cell cell) {
		WidgetNode node = cell.node;
		if (node != null) {
			if (isComplete(node) || node.loadState != 6 && node.loadState != 0) {
				if (node.loadState != 6 && node.loadState != 0) {
					GameUtil.context.loadQueue.removeElement(node);
					node.loadState = 0;
				} else {
					node.values = null;
					node.loadState = 0;
				}
			}
			cell.node = null;
		}
		cell.refCount = 0;
	}

	public static void detachChild(Entity entity, Entity target) {
		if (target.typeCode != 12) {
			Vector children = target.items;
			for (int s = 0; s < children.size(); s++) {
				if ((Entity) children.elementAt(s) == entity) {
					children.setElementAt(null, s);
				}
			}
		} else {
			int idx = target.items.indexOf(entity);
			if (idx >= 0) {
				target.items.setElementAt(null, idx);
				target.locked = true;
			}
		}
	}

	public static void readFlags(WidgetNode node, Entity entity) {
		
		GameUtil.readNode(node, entity);

		entity.drawable = (AbstractSprite) GameUtil.readSprite((byte) -21, true, false, node);

		byte cFlags = GameUtil.readByte(node.reader);
		entity.locked = (cFlags & 1) != 0;
		entity.visible = (cFlags & 2) != 0;
		entity.flipX = (cFlags & 4) != 0;
		entity.flipY = (cFlags & 8) != 0;

	}

	public static short readVarShort(WidgetNode node) {
        int s;
		byte b = GameUtil.readByte(node.reader);
		s = (b >> 1);
		if ((b & 1) != 0) {
			byte b2 = GameUtil.readByte(node.reader);
			s = (((b2<<6) & 0xffffff80) | (s & 0x0000007f));

			if ((b2 & 1) != 0) {
				b2 = GameUtil.readByte(node.reader);
				s = (((b2<<13) & 0xffffc000) | (s & 0x00003fff));
			}

		}
		return (short) s;
	}

	public static void setEnabled(boolean value, GameState state) {
        int i;
		LoadingState loading = GameUtil.context.root.engine.loadingState;
		if (state.active && !value) {
			state.active = value;
			for (i = 0; i<42; i++) {
				TileInfo tile = GameUtil.tileAt(i, state.playScreen.level);
				if (tile != null) {
					releaseTile(tile);
				}
			}
		}
		else {
			state.active = value;
		}
		if (value) {
			GameUtil.setLinked(value, loading);
		}
	}

	public static void finishBoardLoad(BoardState state) {
		GameState gamestate = GameUtil.context.root.engine.state;
		if (gamestate.phase == 44) {
			if (gamestate.turn != 3) {
				setPhase(0, GameUtil.context.root);
				gamestate.turn = 3;
			}
			setState((byte) 27, gamestate);
		}
		state.lastPlayer = -1;
		refreshCounts(state);
	}

	public static void dispatchAll(Entity entity, byte message, int parameter, byte targets, ItemBuffer buffer) {
		if ((targets == 0 || targets == 2) && entity != null && buffer.flagA) {
			dispatchEvent((Entity) null, message, parameter, entity);
		}
		if (targets == 0 || targets == 1) {
			for (int j = 0; j < buffer.buffer.items.size(); j++) {
				dispatchEvent((Entity) null, message, parameter, (Entity) buffer.buffer.items.elementAt(j));
			}
		}
	}

	public static void resetTimed(TimedState state) {
		if (state.finished) {
			LifeCounter counter = GameUtil.context.root.engine.lives;
			if (counter.length == 0) {
				state.result = applyLives(state.result, counter);
			}
			state.finished = false;
		}
		state.phaseTick = 0;
		detachChild(state.node, GameUtil.context.root.tickList);
	}

	public static int charClass(byte chr) {
        int code = (chr & 255);
		return chr
		!= 0 ?
				(chr
						!= 32 && chr
						!= 9 ?
								(chr
										!= 13 && chr
										!= 10 ?
												(chr
														!= 13 ? (code
																<= 47 ? 2180 : (code
																<= 57 ? 1156
																		: (code <= 64 ? 2180 : (code
																				<= 90 ? 644 : (code
																				<= 96 ? 2180
																						: (code
																						<= 122 ? 644
																						: (code
																								<=
																								191
																								? 2180
																								: (code
																								<= 255
																								? 644
																								: 2180))))))))
														: 30)
												: 30)
								: 14)
				: 14;
	}

	public static boolean hasOwnNeighbour(TileInfo tile) {
		GameState gameState = GameUtil.context.root.engine.state;
		boolean result = false;
		byte player = gameState.currentPlayer;
		for (int c=0; c<tile.neighbourCount; c++) {
			if (GameUtil.tileAt(tile.neighbours[c], tile.state) != null) {
				if (gameState.owners[tile.neighbours[c]] == player) {
					result = true;
				}
			}
		}
		return result;
	}

	public static boolean hasEnemyNeighbour(TileInfo tile) {
		GameState gameState = GameUtil.context.root.engine.state;
		boolean result = false;
		byte player = gameState.currentPlayer;
		for (int c=0; c<tile.neighbourCount; c++) {
			if (GameUtil.tileAt(tile.neighbours[c], tile.state) != null) {
				if (gameState.owners[tile.neighbours[c]] != player) {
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
		int lengthBefore = GameUtil.sizeOf(key.data);
		int length = GameUtil.sizeOf(b);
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
		entity.items = new Vector(0, 32);
	}

	public static int readFully(byte[] b, int off, int len, ResourceReader reader) {
		int remaining = len;
		int end = off
                + len;
		while (true) {
			int toRead = reader.chunkSize
                    - reader.readCount;
			if (toRead <= 0) {
				GameUtil.closeStream(reader);
				reader.chunk ++;
				GameUtil.openStream(reader.chunk, reader);
				toRead = reader.chunkSize;
			}
			if (remaining < toRead) {
				toRead = remaining;
			}
			read: {
				try {
					int done = 0;
					do {
						done += reader.stream.read(b, end
	                            - remaining
	                            + done, toRead
	                            - done);
						if (done == toRead) {
							break read;
						}
					} while (done >= 0);
					throw new IOException();
				} catch (Exception e) {
					// a failed read still counts the chunk as consumed
				}
			}
			reader.readCount += toRead;
			remaining -= toRead;
			if (remaining <= 0) {
				return len;
			}
		}
	}

	public static int computePercent(int attackers, int defenders, LookupTables tables) {
		if (attackers >= 5) {
			if (attackers >= defenders) {
				return 100;
			} else {
				return ((attackers * 100) / defenders);
			}
		}

		final int i = ((attackers < 3) ? attackers : 3) - 1;
		final int j = ((defenders < 2) ? defenders : 2) - 1;

		int current = tables.attackerOdds[j][i];
		int step = tables.defenderOdds[j][i];
		int total = (current + step);

		if (attackers > defenders) {
			return (total - ((step * defenders) / attackers));
		} else {
			return (current * attackers)
					/ defenders;
		}
	}

	public static void giveFocus(Entity target, Entity root) {
        Entity last = GameUtil.focusTarget(target);
		Entity previous = root.focus;
		root.focus = last;
		int depth = 0;
		do {
			depth++;
			if (last.anchor == null) {
				break;
			}
			last = last.anchor;
		} while (true);
		last = previous;
		int previousDepth = 0;
		do {
			previousDepth++;
			if (last.anchor == null) {
				break;
			}
			last = last.anchor;
		} while (true);
		GameUtil.notifyFocusChange(previous, root.focus, depth - previousDepth);
	}

	public static void setSize(short width, short height, Entity entity) {
		GameUtil.context.root.dirty = true;
		entity.width = width;
		entity.height = height;
		rewrapText(entity);
		GameUtil.context.root.dirty = true;
	}

	public static void showArmies(TileInfo tile) {
		ByteKey k = new ByteKey(GameUtil.context.root.engine.state.armies[tile.index], 3);
		GameUtil.setText(k, tile.label);
	}

	public static void growKey(ByteKey k, int count) {
		int min = GameUtil.capacity(k);
		int needed = count * 3;
		if (min <= needed) {
			min = needed;
		}
		int alloc = min;
		int length = GameUtil.capacity(k);
		if (length < min) {
			if (min - length < k.size) {
				alloc = length + k.size;
			}
			int[] ints = new int[alloc];
			for (int i = 0; i < k.count; i++) {
				ints[i] = k.ints[i];
			}
			k.ints = ints;
		}
		k.count = min;
	}

	public static void fillRectClipped(short x, short y, short w, short h, SpriteRenderer renderer) {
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
        short width = (short) (newClipX2
                - x);
        short height = (short) (newClipY2
                - y);
		renderer.graphics.setClip(x, y, width, height);
		renderer.graphics.fillRect(x, y, width, height);
	}

	public static boolean applyMatches(GameState state) {
		boolean result = false;
		int conqueror = state.conqueror;
		int index = state.capturedTile;
		BoardState level = state.playScreen.level;
		for (int j = 0; j < level.continentCount; j++) {
			SequenceState continent = level.continents[j];
			if (containsIndex(index, continent)) {
				if (GameUtil.holdsContinent(conqueror, continent)) {
					state.capturedContinent = continent.index;
					result = true;
				}
			}
		}
		return result;
	}
	
	private static void finishSave(SaveRecord record) {
		if (record.mode != 0) {
			// append checksum
			long crc = checksum(record.payload, 4, record.length
                    - 4);
			record.offset = 0;
			GameUtil.writeInt((int) crc, record);
			
			GameUtil.writeRecord(record.recordName, record.payload,
					record.length, true);
		}
		record.payload = null;
		record.header = null;
	}
	
	public static String decodeString(ByteKey s) {
		// copy each byte into a char, keeping only its low 8 bits
        int max = GameUtil.sizeOf(s.data);
		char[] chars = new char[max];
		for (int i=0; i<max; i++) {
			chars[i] = (char) (s.data[i] & 0xFF);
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
	
	public static void takeTerritory(int index, GameState state) {
		int oldOwner = state.owners[index];
		if (oldOwner == -1) state.territoryCounts[state.currentPlayer] ++;
		else {
			state.territoryCounts[oldOwner] --;
			if (state.territoryCounts[oldOwner] == 0) {
				state.playerOut = oldOwner;
				state.players[oldOwner].alive = false;
			}
			state.territoryCounts[state.currentPlayer] ++;
		}
		state.owners[index] = state.currentPlayer;
	}

	public static void addArmies(short amount, TileInfo tile) {
		GameState gstate = GameUtil.context.root.engine.state;
		gstate.armies[tile.index] += amount;
	}

	public static void startLoad(MenuState nextState, MenuState newState, GameController controller) {
		giveFocus(GameUtil.context.root, GameUtil.context.root);
		controller.pendingLoad = nextState;
		controller.currentLoad = newState;
		controller.queuedLoad = null;
		GameUtil.startTicking(controller.ticker);
	}

	public static void dealColors(GameState gstate) {
		gstate.colors[0] = 5;
		int index = 1;
		int[] shuffled = new int[6];
		for (int i=0; i<shuffled.length; i++) shuffled[i] = i;
		for (int i=0; i<shuffled.length; i++) {
			short j = (short) randomInRange(0, 5);
			if (i != j) {
				int temp = shuffled[i];
				shuffled[i] = shuffled[j];
				shuffled[j] = temp;
			}
		}
		for (int i=0; i<shuffled.length; i++) {
			if (shuffled[i] != 5) {
				gstate.colors[index] = shuffled[i];
				index ++;
			}
		}
	}
	
	public static boolean createSound(SoundClip sound) {
		try {
            synchronized (getPlayerInput()) {
                sound.player = Manager.createPlayer(
                        new ByteArrayInputStream(sound.data), sound.mimeType);
                sound.player.realize();
            }
        }
		catch (Throwable e) {
			if (sound.player != null) {
				sound.player.close();
			}
			sound.player = null;
		}
		return sound.player != null;
	}

	public static void setFrame(int frame, Entity entity) {
        AbstractSprite spr = entity.drawable;
        if (spr != null) {
            frame %= spr.frameCount();
            entity.mode = frame;
            short width = spr.frameWidth(frame);
            short height = spr.frameHeight(frame);
            if (entity.locked) width = entity.width;
            if (entity.visible) height = entity.height;
            setSize(width, height, entity);
        }
	}

	public static boolean isOwned(TileInfo tile) {
		GameState gstate = GameUtil.context.root.engine.state;
		if (gstate.owners[tile.index] == gstate.currentPlayer) {
			return true;
		}
		return false;
	}

	public static short[] getBounds(Entity entity) {
		int[] rects = entity.counters;
		if (entity.phase == 0) {
			return GameUtil.rectOf((short) (rects[0]), (short) (rects[1]), (short) (rects[2]), (short) (rects[3]));
		}
		return GameUtil.rectOf((short) (rects[0] + rects[4]), (short) (rects[1] + rects[5]), (short) (rects[2] + rects[6]), (short) (rects[3] + rects[7]));
	}

	public static void showTradeButton(boolean visibility) {
		setVisible(visibility, (Entity) getSlotValue(12, GameUtil.statusBarWidgets(GameUtil.context.root.engine.state)));
	}
	
	private static Entity hitIfEnabled(short x, short y, Entity entity) {
		boolean disabled = (!entity.dirty);
		if (!disabled && entity.shown && containsPoint(x, y, entity)) {
			return entity;
		}
		return null;
	}

	public static void rewrapText(Entity entity) {
		if (entity.typeCode != 8) return;
		if (entity.locked) {
			if (entity.layoutWidth != entity.width) {
				GameUtil.relayout(entity);
			}
		}
	}

	public static int randomStep(boolean small) {
		int seed = GameUtil.context.randomSeed;
		int result;
		if (!small) {
			long mul = 214013L;
			long inc = 2531011L;
			long next = (mul * seed) + inc;
			result = (int)(next >> 32) & 0x7FFFFFFF;
			GameUtil.context.randomSeed = (int) next;
		} else {
			int mul = 214013;
			int inc = 2531011;
			int next = (mul * seed) + inc;
			result = next >> 16 & 0x00007FFF;
			GameUtil.context.randomSeed = next;
		}
		return result;
	}

	public static boolean isOwnedBy(int player, TileInfo tile) {
		if (GameUtil.context.root.engine.state.owners[tile.index] == player) return true;
		return false;
	}

	public static int glyphWidth(byte chr, boolean first, boolean last, ObjectSlot font) {
		return charAdvance(font.glyphs, chr, first, last, true, font.fontLayout);
	}

	public static int findIndex(Entity list, int command) {
		int count = list.childCount;
		for (int i = 0; i < count; i++) {
			if (getChild(i, list).command == command) {
				return i;
			}
		}
		return -1;
	}
	
	private static void releaseCursor(Entity entity) {
		moveSelection(entity.mode, true, entity);
	}

	public static void setFont(ObjectSlot font, Entity entity) {
		if (entity.font != font) {
			entity.font = font;
			if (font == null) {
				return;
			}
			GameUtil.relayout(entity);
			GameUtil.context.root.dirty = true;
		}
	}

	public static void stopTrack(Slot track) {
		SoundClip sound = track.clip;
		if (sound == null || sound.player == null) return;
		stopPlayback(track);
		try {
			synchronized (getPlayerInput()) {
				track.paused = false;
                sound.player.setMediaTime(0L);
            }
		} catch (Throwable t) { }
	}

	public static void scrollBy(short dx, short dy, Entity entity) {
		entity.scrollX += dx;
		entity.scrollY += dy;
		GameUtil.context.root.dirty = true;
	}

	// Closes the player of the slot's sound (its pack is about to be unloaded) and forgets the sound.
	public static void closeSound(Slot slot) {
		SoundClip clip = slot.clip;
		slot.clip = null;
		if (clip != null && clip.player != null) {
			try {
				synchronized (getPlayerInput()) {
					clip.player.close();
				}
			} catch (Throwable t) { }
			clip.player = null;
		}
	}

	// Clears the marks a territory may carry from a selection: the highlight and the fortify reach mark.
	public static void releaseTile(TileInfo tile) {
		GameUtil.selectTile(false, tile);
		GameUtil.markTile(false, tile);
	}

	// Intro phases and the phase each leads to: a human reads the panel and goes on (GameUtil.handleBattleKey), a
	// computer player goes on at once (PlayScreen.onTick). 8 and 14 are shown to a human only, then lead on.
	static final byte[] INTRO = { 5, 3, 7, 4, 9, 6, 11, 8, 15, 11, 16, 12, 17, 13, 18, 14, 19, 15, 20, 16, 33, 24,
			34, 24, 35, 24, 38, 27, 39, 28, 8, 26, 14, 22 };

	// Armies for holding a whole continent, by continent (SequenceState.mapIndex): North America, South America,
	// Europe, Africa, Asia, Australia.
	private static final int[] CONTINENT_BONUS = { 5, 2, 5, 3, 7, 2 };

	// The board's phase machine: enters phase (GameState.phase) for the player on turn (GameState.currentPlayer). The phases in
	// which a player acts or reads a panel stay until his input goes on: claim 4, place 6, trade cards 13, reinforce
	// 12, attack 21, battle 23, dice 24, move in 25, fortify 36 and 37, the panels 16 (reinforcements), 44 (a turn
	// begins), 8 (a player is out), 14 (a continent taken), 55 (the phone goes to the other player) and the hints of
	// INTRO (shown once per human when hints are on). The others do their step and enter the next phase at once:
	//  0 a new game: board, hands and counts cleared     2 starting armies (50 - 5 per player) and the card deck
	//  3 claiming begins with player 0                   32 a human places his first army (handleInput)
	//  42 a step is done: decides what follows            47 the cursor came to rest: the status line names its territory
	//  22 the attacks begin (nothing selected)            26 a territory is conquered and moved into
	//  27 the turn begins: reinforcements                 28 the turn ends: a card for a conquest, the next player
	//  51 the fortify target is chosen: amount 37         52 the attacks are over: fortify 36
	//  45 all reinforcements placed: as 42 after 12       1 a new game starts on the board's next frame
	// (55 keeps the phase it interrupts in GameState.interruptedPhase.)
	// The game ends with 40 (a human player won), 30 (a computer player won) or 41 (the last human player is out).
	public static void setState(byte phase, GameState state) {
		PlayScreen board = state.playScreen;
		BoardState level = board == null ? null : board.level;
		RenderFlags player = state.players[state.currentPlayer];
		switch (phase) {
			case 0:
				resetState(state);
				setVisible(false, (Entity) getSlotValue(0xDC, GameUtil.hudWidgets(state))); // the last game's win flash
				state.lookup = new LookupTables();
				state.finished = false;
				state.cardEarned = false;
				setState((byte) 2, state);
				return;
			case 2:
				for (int p = 0; p < 6; p++) {
					if (state.players[p] != null) {
						state.armiesToPlace[p] = 50 - 5 * state.playerCount;
						state.players[p].alive = true;
					}
				}
				shuffleDeck(state);
				setState((byte) 5, state);
				return;
			case 3:
				state.currentPlayer = 0;
				setState((byte) 7, state);
				return;
			case 32:
				setState((byte) 9, state);
				return;
			case 42:
				stepDone(level, state);
				return;
			case 47:
				showStatusLine(GameUtil.cursorTileName(level), board.battle);
				return;
			case 45:
				setState((byte) 22, state);
				return;
			case 22:
			case 52:
				if (phase == 22 && level.sourceTile != null) {
					GameUtil.selectTile(true, level.sourceTile); // let go at the attack (handleInput): deselectSource lowers it once
				}
				clearSelection(level, state);
				setState(phase == 22 ? (byte) 21 : (byte) 36, state);
				return;
			case 26:
				refreshCounts(level);
				state.capturedTile = state.lastTarget;
				state.conqueror = state.currentPlayer;
				setState(state.playerOut != -1 ? (byte) 8 : completesContinent(state) ? (byte) 14 : (byte) 22, state);
				return;
			case 27: {
				int owned = state.territoryCounts[state.currentPlayer];
				state.reinforcements = owned < 9 ? 3 : owned / 3;
				state.bonusArmies = 0;
				for (int i = 0; i < level.continentCount; i++) {
					if (GameUtil.holdsContinent(state.currentPlayer, level.continents[i])) {
						state.bonusArmies += CONTINENT_BONUS[level.continents[i].mapIndex];
					}
				}
				state.armiesToPlace[state.currentPlayer] += state.reinforcements + state.bonusArmies;
				refreshCounts(level);
				setState(GameUtil.canTradeCards(false, state) ? (byte) 17 : (byte) 20, state);
				return;
			}
			case 28:
				clearSelection(level, state);
				if (state.cardEarned) {
					if (state.deckPosition >= state.deckSize) {
						shuffleDeck(state);
					}
					if (state.cardCounts[state.currentPlayer] < 9) {
						addCard(state.deck[state.deckPosition++], state);
					}
					state.cardEarned = false;
				}
				GameUtil.advanceTurn(state);
				setState((byte) 44, state);
				return;
			case 44:
				updatePlayerBar(board.battle);
				if (player.computer) {
					setState((byte) 27, state);
					return;
				}
				break;
			case 51:
				player.armiesToMove = getArmies(level.sourceTile) - 1;
				setState((byte) 37, state);
				return;
			case 36:
				clearSelection(level, state);
				break;
			case 23:
				state.outcome = -1;
				state.paused = true;
				break;
			case 24:
				state.attackArmies = getArmies(level.sourceTile) - 1;
				state.defendArmies = getArmies(level.targetTile);
				rollBattle(level);
				board.battle.tickCount = 500;
				GameUtil.showRollingDice(true, board.battle);
				break;
			case 25:
				player.armiesToMove = getArmies(level.sourceTile) - 1;
				break;
			case 55:
				state.interruptedPhase = state.phase;
				break;
			case 30:
			case 40:
			case 41:
				state.finished = true;
				board.battle.flashTime = 2000;
				break;
			default:
				break;
		}
		for (int i = 0; i < INTRO.length; i += 2) {
			if (INTRO[i] == phase && (player.computer || phase != 8 && phase != 14 && phase != 16 && !hintDue(phase, state))) {
				if (phase == 8) {
					state.playerOut = -1;
				}
				setState(INTRO[i + 1], state);
				return;
			}
		}
		state.phase = phase;
		if (board != null) {
			showPanel(phase, state);
			level.remaining = 0;
			GameUtil.announcePhase(board.battle);
		}
	}

	// Step 42 of setState: what follows the step done in the phase the game is in.
	private static void stepDone(BoardState level, GameState state) {
		switch (state.phase) {
			case 4: // the last free territory was claimed
				if (!GameUtil.allArmiesPlaced(state)) {
					setState((byte) 32, state);
					return;
				}
			case 6: // every starting army is placed: player 0 begins
				state.currentPlayer = 0;
				setState((byte) 44, state);
				return;
			case 12:
				setState((byte) 22, state);
				return;
			case 21: // attacker and defender chosen
				setState((byte) 23, state);
				return;
			case 24: // the dice were shown
				if (state.outcome == 0) {
					conquer(level, state);
				} else {
					backToBattle(state);
				}
				return;
			case 25:
				setState((byte) 26, state);
				return;
			default: // the fortify move (36, 37) or none: the turn ends
				setState((byte) 39, state);
				return;
		}
	}

	// The defender of the battle (BoardState.targetTile) has lost his last army: the territory goes to the player on turn,
	// with a card at the end of the turn. A player without territories is out (takeTerritory) and his cards go to the
	// conqueror; the game ends when the conqueror holds every territory or no human player is left.
	private static void conquer(BoardState level, GameState state) {
		TileInfo tile = level.targetTile;
		int loser = GameUtil.ownerOf(tile);
		state.lastDefender = loser;
		state.playerOut = -1;
		takeTerritory(tile.index, state);
		applyOwnerColors(tile);
		showArmies(tile);
		state.cardEarned = true;
		if (state.playerOut != -1) {
			for (int i = 0; i < state.cardCounts[loser]; i++) {
				if (state.cardCounts[state.currentPlayer] < 9) {
					addCard((short) state.hands[loser][i], state);
				}
				state.hands[loser][i] = 0;
			}
			state.cardCounts[loser] = 0;
			state.mustTrade[loser] = false;
		}
		boolean human = false;
		for (int p = 0; p < 6; p++) {
			RenderFlags other = state.players[p];
			human |= other != null && other.alive && !other.computer;
		}
		if (state.territoryCounts[state.currentPlayer] == level.tileCount) {
			setState(state.players[state.currentPlayer].computer ? (byte) 30 : (byte) 40, state);
		} else if (!human && !state.players[loser].computer) {
			setState((byte) 41, state);
		} else {
			backToBattle(state);
		}
	}

	// The battle panel again after the dice: roll on, or go on once the battle is decided (GameState.outcome).
	private static void backToBattle(GameState state) {
		state.phase = 23;
		state.paused = true;
		showPanel(23, state);
	}

	// Ends a selection of the attack or fortify phase: source and target are no longer marked; the dice go, and so do
	// the delay of the battle panel (GameSettings.battleDelay, which holds the map keys back) and its going on after
	// the delay (finished).
	private static void clearSelection(BoardState level, GameState state) {
		clearDice(state); // no dice rolled: none shown when the board is loaded again (PlayScreen)
		GameUtil.showRollingDice(false, state.playScreen.battle);
		state.playScreen.battle.battleDelay = 0;
		state.playScreen.battle.finished = false;
		if (level.sourceTile != null) {
			GameUtil.markAttackTargets(false, level.sourceTile);
			GameUtil.deselectSource(level); // the source let go, as after the computer's fortify move
		}
		level.targetTile = null;
		state.selected = -1;
		state.lastTarget = -1;
		state.step = 0;
	}

	// The card deck (GameState.deck): 14 cards of each symbol 1-3 and 2 jokers (4), shuffled.
	private static void shuffleDeck(GameState state) {
		for (int i = 0; i < 44; i++) {
			state.deck[i] = (short) (i < 42 ? i % 3 + 1 : 4);
		}
		for (int i = 43; i > 0; i--) {
			int j = randomBelow(i + 1);
			short card = state.deck[i];
			state.deck[i] = state.deck[j];
			state.deck[j] = card;
		}
		state.deckSize = 44;
		state.deckPosition = 0;
	}

	// Whether the hint of an intro phase is still to be shown to the human on turn, and marks it shown. Each hint has a
	// flag per human (two in a game of two players): set by resetState when hints are on (GameState.hintsOff false).
	private static boolean hintDue(int phase, GameState state) {
		int side = state.gameMode == 2 ? state.currentPlayer : 0;
		boolean[] flags = null;
		switch (phase) {
			case 5: flags = state.goalHintDue; break;
			case 7: flags = state.claimHintDue; break;
			case 9: flags = state.placeHintDue; break;
			case 17: flags = state.tradeHintDue; break;
			case 20: flags = state.reinforceHintDue; break;
			case 33: flags = state.diceHintDue; break;
			case 38: {
				boolean due = state.turnHintDue[side] != 0;
				state.turnHintDue[side] = 0;
				return due;
			}
			default: return false;
		}
		boolean due = flags[side];
		flags[side] = false;
		return due;
	}

	// The text of the board's phase panel (slot 239 of the HUD): text 30 + phase of resource 23, with the armies to
	// place (16) or to move (25, 37), the player who is out (8), the continent taken (14), the winner (30) or the next
	// player (55).
	static void showPanel(int phase, GameState state) {
		Cell texts = loadResource(0x000B_8017);
		WidgetNode hud = GameUtil.hudWidgets(state);
		ByteKey text = (ByteKey) getSlotValue(30 + phase, texts.node);
		ByteKey line = new ByteKey(3);
		if (phase == 8 || phase == 30) {
			writeTo((ByteKey) getSlotValue(17 + state.colors[phase == 8 ? state.playerOut : state.currentPlayer], hud), line);
		} else if (phase == 14) {
			writeTo(state.playScreen.level.continents[state.capturedContinent].name, line);
		}
		if (text != null) {
			writeTo(text, line);
		}
		if (phase == 16) {
			writeTo(new ByteKey(state.armiesToPlace[state.currentPlayer], 3), line);
		} else if (phase == 25 || phase == 37) {
			writeTo(new ByteKey(state.players[state.currentPlayer].armiesToMove, 3), line);
		} else if (phase == 55) {
			writeTo((ByteKey) getSlotValue(5 + state.currentPlayer, texts.node), line);
		}
		GameUtil.setText(line, (Entity) getSlotValue(239, hud));
		releaseCell(texts);
		if (phase == 8) {
			state.playerOut = -1; // told: going on checks the continent (26)
		}
	}

	// A human player has to act (placing armies, a prompt): the board leaves its automatic view mode
	// (turn pan, opening zoom) and the player gets the map cursor (mode -1 ends in the normal mode 0).
	public static void leaveAutoView(BoardState level) {
		if (level.mode != 0 && level.mode != -1) {
			level.mode = -1;
			GameUtil.stopPan(level);
		}
	}

	// The move that brings the board view to its target position (targetX, targetY: the screen centre) before
	// the opening zoom; updateBoardView clamps it to the board and zooms once it is done.
	public static void setMoveToTarget(BoardState level) {
		level.dx = (short) (level.cursorX - level.targetX);
		level.dy = (short) (level.cursorY - level.targetY);
		level.moved = true;
	}

	// Sets the level of the life counter and returns the one it had.
	public static int applyLives(int level, LifeCounter counter) {
		int previous = counter.length;
		counter.length = level;
		return previous;
	}

	// Whether a saved game is present (part 2 of the current save store holds data).
	public static boolean hasSavedGame() {
		return getPart(2, GameUtil.context.root.engine.shortcut.second).full;
	}

	// Ends the code entry: the typed keys are dropped and the entry closes.
	public static void endCodeEntry(EffectPool pool) {
		pool.typedCount = 0;
		pool.entryOpen = false;
	}
}
