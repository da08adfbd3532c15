public class ActorController {

   public static boolean isEnabled() {
      return ((Entity) GameUtil.context.root).engine.settings.enabled;
   }

   private static boolean containsPoint(short x, short y, Entity entity) {
      return isInsideRect(entity.timeout, entity.lifetime, entity.posY, entity.delay, x, y);
   }

   private static boolean containsIndex(int value, SequenceState sequence) {
      for (int index = 0; index < sequence.phase; ++index) {
         if (sequence.history[index] == value) {
            return true;
         }
      }

      return false;
   }

   public static int countOccurrences(short value, GameState state) {
      int total = 0;

      for (int index = 0; index < state.counts[state.current]; ++index) {
         if (state.entries[state.current][index] == value) {
            ++total;
         }
      }

      return total;
   }

   public static int getCounter() {
      synchronized (GameUtil.lock) {
         GameUtil.counter = GameUtil.counter;
      }
      return GameUtil.counter;
   }

   public static void addToCounter(int increment, GameState state) {
      state.totals[state.current] += increment;
      markDirty(state.parent.view);
   }

   public static boolean isFull(GameState state) {
      int capacity = state.parent.config.capacity;
      int totalReady = 0;

      int index;
      for (index = 0; index < 42; ++index) {
         if (state.items[index] != -1) {
            ++totalReady;
         }
      }

      if (totalReady == capacity) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean isComplete(WidgetNode node) {
      return node.kind == 6;
   }

   public static void setFocus(boolean focused, Entity owner) {
      sendEvent(owner, -128, focused ? 1 : 0, owner);
   }

   public static void refresh(Entity owner) {
      if (owner.typeCode != 3) {
         ShortcutPair pair = owner.engine.shortcuts;
         GameUtil.applyShortcut(1, pair);
         updateShortcut(1, pair.linked);
      }
   }

   public static ByteKey copy(ByteKey source, ByteKey destination) {
      byte[] buffer = source.data;
      ByteKey temp = new ByteKey(destination.data, 3);
      appendBytes(buffer, temp);
      return temp;
   }

   public static void applyToAll(boolean flag, GameState2 state) {
      for (int index = 0; index < 42; ++index) {
         if (state.tiles[index] != null) {
            TileInfo tile = state.tiles[index];
            setVisible(flag, tile.primary);
            setVisible(flag, tile.secondary);
         }
      }
   }

   public static void stepPosition(GameState2 state) {
      if (state.y < state.range / 2) {
         state.y += state.step;
         state.score = 1;
      } else {
         state.y -= state.step;
         state.score = -1;
      }
   }

   public static ByteKey encodeString(String text) {
      byte[] bytes = text.getBytes();
      ByteKey key = new ByteKey(3);
      GameUtil.putBytes(bytes, 0, bytes.length, key);
      return key;
   }

   public static ByteKey writeTo(ByteKey source, ByteKey destination) {
      GameUtil.putBytes(source.data, 0, GameUtil.lengthOf(source.data), destination);
      return destination;
   }

   public static int readVarInt(ByteKey key, ObjectSlot slot) {
      return GameUtil.decode(key, 0, GameUtil.lengthOf(key.data), true, slot);
   }

   // Reads a big-endian 32-bit value and advances the offset.
   public static int readInt(SaveRecord record) {
      byte[] data = record.payload;
      int position = record.offset;
      record.offset += 4;
      return (data[position] & 255) << 24 | (data[position + 1] & 255) << 16 | (data[position + 2] & 255) << 8 | data[position + 3] & 255;
   }

   public static int extractBits(int value, int mask, int shift) {
      return (value & mask) >>> shift;
   }

   // Adds value to the bit field selected by mask and shift, keeping the other bits.
   public static int mergeBits(int destination, int value, int mask, int shift) {
      destination = destination & ~mask | value + extractBits(destination, mask, shift) << shift;
      return destination;
   }

   public static int computeOffset(Pack pack, byte group, boolean verticalLayout, boolean dense, boolean earlyStage, Palette palette) {
      short[] buffer = pack.table;
      int index = GameUtil.lookupIndex(GameUtil.resolveGroup(group, palette), palette);
      if (index == 255) {
         return 0;
      } else {
         index <<= 3;
         int offset;
         if (dense && earlyStage) {
            offset = buffer[index + 2];
         } else {
            offset = buffer[index + 6];
         }

         if (!verticalLayout) {
            offset += buffer[index + 4];
         }

         return offset;
      }
   }

   public static void writeByte(byte value, Buffer buffer) {
      int index = buffer.pos;
      if (buffer.bytes[index] != value) {
         buffer.bytes[index] = value;
         buffer.ready = true;
      }

      ++buffer.pos;
   }

   private static boolean containsValue(int value, int[] values, int length) {
      while(length-- > 0) {
         if (values[length] == value) {
            return true;
         }
      }

      return false;
   }

   private static void clearBuffers(GameState state) {
      for (int index = 0; index < 3; ++index) {
         state.selection[index] = -1;
      }

      for (int index = 0; index < 2; ++index) {
         state.pending[index] = -1;
      }
   }

   public static Buffer[] createBuffers(ShortcutPair pair) {
      Buffer[] buffers = new Buffer[3];
      buffers[2] = new Buffer(1832);
      buffers[0] = new Buffer(18);
      buffers[1] = new Buffer(4);
      return buffers;
   }

   public static void unlinkFirst(Link link) {
      MenuState first = link.target;
      if (first != null) {
         if (first == link.source) {
            link.target = null;
            link.source = null;
         } else {
            link.target = first.next;
            first.next = null;
         }

         --link.distance;
      }
   }

   private static short computeDelta(byte phase, short target, short current) {
      short delta = 0;
      if (phase != 0) {
         delta = (short)(target - current);
         if (phase == 1) {
            delta >>= 1;
         }
      }

      return delta;
   }

   public static int randomBelow(int values) {
      return nextRandom(false) % values;
   }

   private static int randomInRange(int lower, int upper) {
      return nextRandom(false) % (upper - lower + 1) + lower;
   }

   public static boolean isDescendantOf(Entity entity, Entity ancestor) {
      for (; entity != null; entity = entity.anchor) {
         if (entity == ancestor) {
            return true;
         }
      }

      return false;
   }

   public static int getCellValue(TileInfo tile) {
      return ((Entity) GameUtil.context.root).engine.grid.values[tile.index];
   }

   public static Entity getChild(int index, Entity parent) {
      return (Entity) parent.children[index];
   }

   private static void updateChildren(AbstractSprite g, Entity owner) {
      for (Entity node = owner.target; node != null; node = node.owner) {
         if (node.initialized) {
            drawObject(g, node);
         }
      }

   }

   public static void setLevel(short level, PlayerInput input) {
      if (level > 255) {
         level = 255;
      }

      if (level < 0) {
         level = 0;
      }

      input.lastKey = level;
      input.pendingKey = input.lastKey;

      for (int index = 0; index < 1; ++index) {
         GameUtil.updateVolume(input.slots[index].channel);
      }

   }

   public static void setEnabled(boolean enabled, Session session) {
      session.started = enabled;
      if (!enabled) {
         stopSound(session.player.clip);
      }

   }

   public static void refreshStatus(boolean hide, Holder holder) {
      if (holder.target2 != null && holder.target2.active) {
         GameUtil.setActive(hide, holder.target2);
      }

   }

   public static boolean hasChild(Entity owner, Entity child) {
      int result = child.events.indexOf(owner);
      return result >= 0;
   }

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

   public static Object getSlotValue(int index, WidgetNode node) {
      if (index == -1) {
         index = node.cursor++;
      }

      return node.values[index];
   }

   public static ItemBuffer getBuffer() {
      GameContext ctx = GameUtil.context;
      if (ctx.board == null) {
         ctx.board = new ItemBuffer();
      }

      return ctx.board;
   }

   public static int countActiveSlots(GameState state) {
      int total = 0;

      for (int index = 0; index < 3; ++index) {
         if (state.selection[index] != -1) {
            ++total;
         }
      }

      return total;
   }

   public static Cell createBuffer(int index) {
      return loadBranch(index, (short) 11, 0, ((Entity) GameUtil.context.root).engine.cellTable);
   }

   public static int readIntFromStream(Buffer buffer) {
      int high = readShort(buffer) << 16;
      int low = readShort(buffer) & '\uffff';
      return high | low;
   }

   public static short readShort(Buffer buffer) {
      return (short)(GameUtil.readByte(buffer) << 8 | GameUtil.readByte(buffer) & 255);
   }

   public static void writeInt(int value, Buffer buffer) {
      GameUtil.writeShort((short)(value >> 16), buffer);
      GameUtil.writeShort((short)(value & '\uffff'), buffer);
   }

   // Position relative to the root, accumulated through the anchor chain.
   public static short getAbsoluteX(Entity entity) {
      Entity anchor = entity.anchor;
      if (anchor != null) {
         return (short)(entity.lifetime + getAbsoluteX(anchor) - anchor.speed);
      }

      return entity.lifetime;
   }

   public static void enqueue(MenuState request, GameController controller) {
      if (!controller.dirty) {
         if (!GameUtil.isBusy(controller)) {
            setPair(request, controller.previousLoad, controller);
         } else {
            if (controller.queuedLoad != null) {
               controller.queuedLoad = request;
            } else {
               controller.queuedLoad = request;
            }

         }
      }
   }

   public static void dispatchEvent(int event, Entity surface) {
      if (surface.typeCode != 9) {
         moveSelection(event, true, surface);
      } else {
         moveSelection(event, true, surface);
      }

   }

   private static void stopPlayback(Slot slot) {
      try {
         synchronized (getTempBuffer()) {
            if (!GameUtil.isActive(slot)) {
               return;
            }

            slot.target.player.stop();
            slot.locked = true;
         }
      } catch (Throwable ignored) {
      }

   }

   public static boolean isLocked(Slot slot) {
      boolean locked;
      synchronized (getTempBuffer()) {
         locked = slot.locked;
      }
      return locked;
   }

   // Copies up to length bytes, stopping after the first zero byte.
   public static void copyString(byte[] destination, byte[] source, int destinationOffset, int sourceOffset, int length) {
      for (int index = 0; index < length; ++index) {
         destination[destinationOffset + index] = source[sourceOffset + index];
         if (source[sourceOffset + index] == 0) {
            break;
         }
      }
   }

   public static int getThreadState(SoundClip clip) {
      synchronized (getTempBuffer()) {
         if (clip.player != null) {
            return clip.player.getState();
         } else {
            return 0;
         }
      }
   }

   private static void translate(short deltaX, short deltaY, AbstractSprite g) {
      g.offsetX += deltaX;
      g.offsetY += deltaY;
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

   public static short getLayerIndex(Entity entity) {
      Palette palette = (Palette)entity.itemSlot.content;
      return (short)palette.rawData[1];
   }

   public static void setValue(ByteKey key, int index, int value) {
      key.ints[index * 3 + 0] = value;
   }

   public static short[] getBounds(Entity entity) {
      return GameUtil.makePoint(GameUtil.getBaseCoordinate(entity), getAbsoluteX(entity));
   }

   public static void release(Session session) {
      stopSound(session.player.clip);
      GameUtil.attach(null, session.player.clip);
   }

   public static PlayerInput getTempBuffer() {
      if (GameUtil.context.input == null) {
         GameUtil.context.input = new PlayerInput();
      }

      return GameUtil.context.input;
   }

   public static Buffer getSlot(int index, BlockGroup group) {
      Buffer buffer = group.parts[index];
      buffer.pos = 0;
      return buffer;
   }

   public static void pushEntry(MenuState menuState, Link commands) {
      if (commands.source == null) {
         commands.source = menuState;
         commands.target = menuState;
      } else {
         menuState.next = commands.target;
         commands.target = menuState;
      }

      ++commands.distance;
   }

   public static void storeAt(Widget widget, Widget[] widgets) {
      widgets[widget.opacity] = widget;
   }

   public static boolean isInsideRect(short x0, short y0, short width, short height, short x1, short y1) {
      return x0 <= x1 && x1 <= x0 + width - 1 && y0 <= y1 && y1 <= y0 + height - 1;
   }

   public static boolean hasValidTarget(SlotTriple triple) {
      return triple.secondary != null && GameUtil.isReady(triple.secondary);
   }

   public static short[] copyPoint(short[] source, short[] destination) {
      destination[0] = source[0];
      destination[1] = source[1];
      return destination;
   }

   public static void processEntry(CommandRouter router) {
      Link commands = router.commands;
      unlinkFirst(commands);
      MenuState menuState = GameUtil.firstEntry(commands);
      if (menuState != null) {
         pushEntry(menuState, router.history);
      }

   }

   public static int getFlagValue(Holder holder) {
      return holder.target2.flag;
   }

   public static void setFlag(int flag, Holder holder) {
      GameUtil.setHolderActive(flag != 0, holder);
      holder.target2.flag = (short)((byte)flag);
   }

   public static void resetSlots(byte codes, ItemBuffer buffer) {
      short[] coordinates = GameUtil.makePoint((short)-1, (short)-1);

      for (int index = 0; index < 1; ++index) {
         applyToGroup(buffer.groups[index], (byte)-114, GameUtil.selectPoint(coordinates, (byte)index), codes, buffer);
         if (codes == 0 || codes == 2) {
            buffer.groups[index] = null;
         }
      }

   }

   public static WidgetNode getCurrentState(GameState state) {
      return state.stage.node;
   }

   public static boolean hasFlag(int flag, MenuState request) {
      return (request.flags & flag) != 0;
   }
}
