import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

public class ActorController {
   public static boolean isSoundOn() {
      return GameUtil.context.root.engine.session.soundOn;
   }

   private static boolean containsPoint(short x, short y, Entity entity) {
      return isInsideRect(entity.x, entity.y, entity.width, entity.height, x, y);
   }

   private static boolean containsIndex(int value, SequenceState sequence) {
      for (int index = 0; index < sequence.count; ++index) {
         if (sequence.territories[index] == value) {
            return true;
         }
      }

      return false;
   }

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

   public static void addArmiesToPlace(int increment, GameState state) {
      state.armiesToPlace[state.currentPlayer] += increment;
      GameUtil.context.root.dirty = true;
   }

   public static boolean allClaimed(GameState state) {
      int capacity = state.playScreen.level.tileCount;
      int totalReady = 0;

      int index;
      for (index = 0; index < 42; ++index) {
         if (state.owners[index] != -1) {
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
      return node.loadState == 6;
   }

   public static void setFocus(boolean focused, Entity owner) {
      dispatchEvent(owner, -128, focused ? 1 : 0, owner);
   }

   public static void saveAll(Entity owner) {
      if (owner.typeCode != 3) {
         ShortcutPair pair = owner.engine.shortcut;
         GameState game = owner.engine.state;
         // a game in play is kept in part 2 of the save (Continue); an ended one is dropped
         if (game.finished) {
            GameUtil.setFull(false, getPart(2, pair.second));
         } else if (game.phase != 0) {
            saveState(getPart(2, pair.second), game);
         }
         GameUtil.applyShortcut(1, pair);
         persistState(1, pair.first);
      }
   }

   public static ByteKey appendToCopy(ByteKey source, ByteKey destination) {
      byte[] buffer = source.data;
      ByteKey temp = new ByteKey(destination.data, 3);
      appendString(buffer, temp);
      return temp;
   }

   public static void showTileMarkers(boolean flag, BoardState state) {
      for (int index = 0; index < 42; ++index) {
         if (state.tiles[index] != null) {
            TileInfo tile = state.tiles[index];
            boolean shown = flag && GameUtil.ownerOf(tile) != -1; // a free territory has no marker
            setVisible(shown, tile.icon);
            setVisible(shown, tile.label);
         }
      }
   }

   public static void stepPosition(BoardState state) {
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
      GameUtil.initBytes(bytes, 0, bytes.length, key);
      return key;
   }

   public static ByteKey writeTo(ByteKey source, ByteKey destination) {
      appendString(source.data, destination);
      return destination;
   }

   public static int textWidth(ByteKey key, ObjectSlot slot) {
      return GameUtil.textWidth(key, 0, GameUtil.sizeOf(key.data), true, slot);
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
   public static int addToBitField(int destination, int value, int mask, int shift) {
      destination = destination & ~mask | value + extractBits(destination, mask, shift) << shift;
      return destination;
   }

   public static int charAdvance(Pack pack, byte group, boolean verticalLayout, boolean dense, boolean earlyStage, Palette palette) {
      short[] buffer = pack.table;
      int index = GameUtil.glyphIndex(GameUtil.mapChar(group, palette), palette);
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
         buffer.changed = true;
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

   private static void clearDice(GameState state) {
      for (int index = 0; index < 3; ++index) {
         state.attackDice[index] = -1;
      }

      for (int index = 0; index < 2; ++index) {
         state.defendDice[index] = -1;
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

   private static short alignOffset(byte phase, short target, short current) {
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
      return randomStep(false) % values;
   }

   public static int randomInRange(int lower, int upper) {
      return randomStep(false) % (upper - lower + 1) + lower;
   }

   public static boolean isDescendantOf(Entity entity, Entity ancestor) {
      for (; entity != null; entity = entity.anchor) {
         if (entity == ancestor) {
            return true;
         }
      }

      return false;
   }

   public static int getArmies(TileInfo tile) {
      return GameUtil.context.root.engine.state.armies[tile.index];
   }

   public static Entity getChild(int index, Entity parent) {
      return parent.children[index];
   }

   private static void drawChildren(AbstractSprite g, Entity owner) {
      for (Entity node = owner.target; node != null; node = node.nextSibling) {
         if (node.shown) {
            drawObject(g, node);
         }
      }

   }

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

   public static void setSoundOn(boolean enabled, Session session) {
      session.soundOn = enabled;
      GameUtil.keepOptions();
      if (!enabled) {
         stopTrack(session.player.track);
      }

   }

   public static void pressSoftKey(boolean hide, Holder holder) {
      if (holder.softKey != null && holder.softKey.active) {
         GameUtil.pressButton(hide, holder.softKey);
      }

   }

   public static boolean hasChild(Entity owner, Entity child) {
      int result = child.items.indexOf(owner);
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
         index = node.nextSlot++;
      }

      return node.values[index];
   }

   public static ItemBuffer getPointer() {
      GameContext ctx = GameUtil.context;
      if (ctx.pointer == null) {
         ctx.pointer = new ItemBuffer();
      }

      return ctx.pointer;
   }

   public static int countAttackDice(GameState state) {
      int total = 0;

      for (int index = 0; index < 3; ++index) {
         if (state.attackDice[index] != -1) {
            ++total;
         }
      }

      return total;
   }

   public static Cell loadResource(int index) {
      return loadBranch(index, (short) 11, 0, GameUtil.context.root.engine.assets);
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
   public static short getAbsoluteY(Entity entity) {
      Entity anchor = entity.anchor;
      if (anchor != null) {
         return (short)(entity.y + getAbsoluteY(anchor) - anchor.scrollY);
      }

      return entity.y;
   }

   public static void enqueue(MenuState request, GameController controller) {
      if (!controller.dirty) {
         if (!GameUtil.isBusy(controller)) {
            startLoad(request, controller.previousLoad, controller);
         } else {
            if (controller.queuedLoad != null) {
               controller.queuedLoad = request;
            } else {
               controller.queuedLoad = request;
            }

         }
      }
   }

   public static void stepSelection(int event, Entity surface) {
      if (surface.typeCode != 9) {
         moveSelection(event, true, surface);
      } else {
         moveSelection(event, true, surface);
      }

   }

   private static void stopPlayback(Slot slot) {
      try {
         synchronized (getPlayerInput()) {
            if (!GameUtil.isActive(slot)) {
               return;
            }

            slot.clip.player.stop();
            slot.paused = true;
         }
      } catch (Throwable ignored) {
      }

   }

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
         if (source[sourceOffset + index] == 0) {
            break;
         }
      }
   }

   public static int getPlayerState(SoundClip clip) {
      synchronized (getPlayerInput()) {
         if (clip.player != null) {
            return clip.player.getState();
         } else {
            return 0;
         }
      }
   }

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

   public static short getLineHeight(Entity entity) {
      Palette palette = entity.font.fontLayout;
      return (short)palette.metrics[1];
   }

   public static void setValue(ByteKey key, int index, int value) {
      key.ints[index * 3 + 0] = value;
   }

   public static short[] getAbsolutePosition(Entity entity) {
      return GameUtil.makePoint(GameUtil.originX(entity), getAbsoluteY(entity));
   }

   public static void stopSound(Session session) {
      stopTrack(session.player.track);
      GameUtil.bindSlot((ObjectSlot) null, session.player.track);
   }

   public static PlayerInput getPlayerInput() {
      if (GameUtil.context.input == null) {
         GameUtil.context.input = new PlayerInput();
      }

      return GameUtil.context.input;
   }

   public static Buffer getPart(int index, BlockGroup group) {
      Buffer buffer = group.parts[index];
      buffer.pos = 0;
      return buffer;
   }

   public static void pushEntry(MenuState menuState, Link commands) {
      if (commands.bottom == null) {
         commands.bottom = menuState;
         commands.top = menuState;
      } else {
         menuState.next = commands.top;
         commands.top = menuState;
      }

      ++commands.depth;
   }

   public static void storeAt(Widget widget, Widget[] widgets) {
      widgets[widget.id] = widget;
   }

   public static boolean isInsideRect(short x0, short y0, short width, short height, short x1, short y1) {
      return x0 <= x1 && x1 <= x0 + width - 1 && y0 <= y1 && y1 <= y0 + height - 1;
   }

   public static boolean isMusicLoaded(SlotTriple triple) {
      return triple.music != null && GameUtil.isLoaded(triple.music);
   }

   public static short[] copyPoint(short[] source, short[] destination) {
      destination[0] = source[0];
      destination[1] = source[1];
      return destination;
   }

   public static void popScreen(CommandRouter router) {
      Link commands = router.menus;
      unlinkFirst(commands);
      MenuState menuState = GameUtil.firstEntry(commands);
      if (menuState != null) {
         enqueue(menuState, router.loader);
      }

   }

   public static int getSoftKeyCommand(Holder holder) {
      return holder.softKey.command;
   }

   public static void setSoftKeyCommand(int flag, Holder holder) {
      GameUtil.setHolderActive(flag != 0, holder);
      holder.softKey.command = (short)((byte)flag);
   }

   public static void cancelPointer(byte codes, ItemBuffer buffer) {
      short[] coordinates = GameUtil.makePoint((short)-1, (short)-1);

      for (int index = 0; index < 1; ++index) {
         dispatchAll(buffer.captured[index], (byte)-114, GameUtil.packPointer(coordinates, (byte)index), codes, buffer);
         if (codes == 0 || codes == 2) {
            buffer.captured[index] = null;
         }
      }

   }

   public static WidgetNode mapWidgets(GameState state) {
      return state.mapCell.node;
   }

   public static boolean hasFlag(int flag, MenuState request) {
      return (request.flags & flag) != 0;
   }

  public static int planTurn(BoardState grid, int mode, int gain, int needed, LookupTables lookup) {
    lookup.state = grid;
    GameState xt = GameUtil.context.root.engine.state;
    int level = xt.players[xt.currentPlayer].aiProfile;
    for (int i = 0; i < 6; i++) {
      lookup.armyTotals[i] = 0;
    }
    for (int i = 0; i < 42; i++) {
      TileInfo ti = GameUtil.tileAt(i, lookup.state);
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
    for (int i = 0; i < 5; i++) {
      lookup.profile[i] = lookup.profiles[level][i];
    }
    if (mode == 6) {
      lookup.turnCounts[gain] = 0;
      lookup.placementsLeft = 0;
      return 0;
      // Claim an empty cell
    } else if (mode == 0) {
      int[] a = new int[6];
      int[] nx = new int[42];
      int[] b = new int[42];
      boolean dr = true;
      for (int i = 0; i < 42; i++) {
        nx[i] = 0;
        if (!GameUtil.isBlocked(i, lookup) && lookup.owners[i] == -1) {
          dr = false;
        }
      }
      if (dr) {
        return 0;
      }
      for (int i = 0; i < 5; i++) {
        int z = lookup.profile[i];
        if (z == 0) {
          continue;
        }
        for (int j = 0; lookup.tripleTable[i][0][j] != 0; j++) {
          int s = lookup.tripleTable[i][0][j];
          // Prefer sequences mostly held by one owner
          if (s == 1) {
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
              if (empty == 0 || last == -1) {
                continue;
              }
              if (a[last] >= (n - 1) - ((n - 1) - (n / 2)) * z / 100) {
                int v = z * 5;
                for (int l = 0; l < n; l++) {
                  int y = h.territories[l];
                  if (lookup.owners[y] == -1) {
                    nx[y] += v;
                  }
                }
              }
            }
            // Prefer weakly sided seq
          } else if (s == 2) {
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
                } else if (lookup.owners[x] == gain) {
                  own++;
                } else {
                  enemy++;
                }
              }
              if (empty == 0) {
                continue;
              }

              int v = z - z * enemy / (own + empty);
              if (v <= 1) {
                v = 1;
              }
              for (int l = 0; l < n; l++) {
                int x = h.territories[l];
                if (lookup.owners[x] == -1) {
                  nx[x] += v;
                }
              }
            }
            // Spread over empty bonus cells
          } else if (s == 3) {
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
              nx[b[n]] += v;
            }
            // Pick our cluster and add around
          } else if (s == 4) {
            for (int k = 0; k < 42; k++) {
              if (!GameUtil.isBlocked(k, lookup) && lookup.owners[k] == gain) {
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
                  nx[b[n]] += v;
                }
              }
            }
          }
        }
      }
      int y = 0;
      int w = 1;
      for (int i = 0; i < 42; i++) {
        if (nx[i] >= w) {
          if (nx[i] > w) {
            w = nx[i];
            y = 0;
          }
          nx[y++] = i;
        }
      }
      if (y > 0) {
        int n = nx[randomBelow(y)];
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
      if (needed > 1) {
        lookup.turnCounts[gain]++;
        if (lookup.turnCounts[gain] > 15) {
          int nx = (lookup.turnCounts[gain] - 15) * 5;
          lookup.profile[0] = Math.min(100, lookup.profile[0] + nx);
          lookup.profile[2] = Math.max(10, lookup.profile[2] - nx);
          lookup.profile[3] = Math.min(100, lookup.profile[3] + nx);
          lookup.profile[4] = Math.max(10, lookup.profile[4] - nx);
        }
      }
      int[] nx = new int[42];
      int[] e = new int[42];
      int[] b = new int[42];
      int[] w = new int[42];
      int[] y = new int[42];
      int x = 0;
      int u = 0;
      int[] a = new int[42];
      GameState ctx = GameUtil.context.root.engine.state;
      boolean spf = lookup.enabled && (ctx.turn > 3);
      for (int i = 0; i < 42; i++) {
        nx[i] = 0;
        e[i] = 0;
        lookup.placements[i] = 0;
      }
      for (int i = 0; i < 42; i++) {
        if (lookup.owners[i] != gain) {
          continue;
        }
        TileInfo ti = GameUtil.tileAt(i, lookup.state);
        for (int j = 0; j < ti.neighbourCount; j++) {
          lookup.attacked[i][j] = false;
        }
        b[u] = 0;
        boolean f = true;
        for (int j = 0; j < ti.neighbourCount; j++) {
          int k = ti.neighbours[j];
          if (GameUtil.isBlocked(k, lookup) || lookup.owners[k] == gain) {
            continue;
          }
          b[u] += lookup.armies[k];
          f = false;
        }
        if (f) {
          y[x++] = i;
        } else {
          w[u++] = i;
        }
      }
      int v = 5;
      // Reinforce cells bordering player 0
      if (spf && gain != 0) {
        for (int i = 0; i < u; i++) {
          int k = w[i];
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
            if (g <= needed) {
              q = needed;
              z = 100;
            } else {
              q = 1;
              z = 12;
            }
            nx[k] += z;
            e[k] = Math.max(q, e[k]);
            v = 0;
          }
        }
      }
      // Reinforce contested sequence cells
      for (int s = 0; s < lookup.state.continentCount; s++) {
        if (v <= 0) {
          break;
        }
        SequenceState h = lookup.state.continents[s];
        int n = 0;
        int in = 0;
        int o = 0;
        int l = h.count;
        for (int c = 0; c < l; c++) {
          int k = h.territories[c];
          if (lookup.owners[k] != gain) {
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
              if (containsIndex(m, seq) && lookup.owners[m] != gain) {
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
        if (o == 0 || n == 0 || in >= o * 2 || (in + needed) <= o) {
          continue;
        }
        int z = ((in + needed - o) / n) + 1;
        int q = 100;
        int zz = q / z;
        if (zz <= 1) {
          zz = 1;
        }
        q = zz * needed / (in + needed - o);
        if (q >= 100) {
          q = 100;
        }
        while (n-- > 0) {
          int k = a[n];
          nx[k] += q;
          e[k] = Math.max(e[k], z);
        }
      }
      for (int ri = 0; ri < v; ri++) {
        int p = lookup.profile[ri];
        if (p == 0) {
          continue;
        }
        for (int j = 0; lookup.tripleTable[ri][1][j] != 0; j++) {
          int s = lookup.tripleTable[ri][1][j];
          // Reinforce cells in and around contested sequences
          if (s == 5) {
            for (int k = 0; k < lookup.state.continentCount; k++) {
              SequenceState h = lookup.state.continents[k];
              int n = 0;
              int in = 0;
              int o = 0;
              int z = h.count;
              for (int l = 0; l < z; l++) {
                int c = h.territories[l];
                if (lookup.owners[c] != gain) {
                  o += lookup.armies[c] * 2;
                  TileInfo ti = GameUtil.tileAt(c, lookup.state);
                  for (int j1 = 0; j1 < ti.neighbourCount; j1++) {
                    int p1 = ti.neighbours[j1];
                    if (containsIndex(p1, h)) {
                      continue;
                    }
                    if (GameUtil.isBlocked(p1, lookup) || lookup.owners[p1] != gain) {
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
              if ((o - in) <= 0 || n == 0) {
                continue;
              }
              int fr = ((o - in) / n) + 1;
              int zz = p / fr;
              if (zz <= 1) {
                zz = 1;
              }
              int f = zz * needed / (o - in);
              if (f >= 100) {
                f = 100;
              }
              while (n-- > 0) {
                int i1 = a[n];
                nx[i1] += f;
                e[i1] = Math.max(fr, e[i1]);
              }
            }
            // Fill up to 3
          } else if (s == 6) {
            for (int k = 0; k < u; k++) {
              int Xr = lookup.armies[w[k]] / b[k];
              int Ar = (lookup.armies[w[k]] + needed) / b[k];
              if (Xr >= 3 || Ar < 3) {
                continue;
              }

              int v1 = b[k] * 3 - lookup.armies[w[k]];
              if (v1 <= 0) {
                continue;
              }
              int q = p / v1;
              if (q <= 1) {
                q = 1;
              }
              nx[w[k]] += q;
              e[w[k]] = Math.max(v1, e[w[k]]);
            }
            // Match adjacent enemy strength
          } else if (s == 7) {
            for (int k = 0; k < u; k++) {
              int l = b[k] - lookup.armies[w[k]];
              if (l > 0) {
                int q = p / l;
                if (q <= 1) {
                  q = 1;
                }
                nx[w[k]] += q;
                e[w[k]] = Math.max(l, e[w[k]]);
              }
            }
            // Even out weak interior cells
          } else if (s == 8) {
            if (x == 0) {
              continue;
            }
            int l = needed / 2;
            if (l <= 1) {
              l = 1;
            }
            for (int k = 0; k < x; k++) {
              l += lookup.armies[y[k]];
            }
            int z = (l / x) + 1;
            int o = 0;
            for (int k = 0; k < x; k++) {
              if (lookup.armies[y[k]] < z) {
                o = p / (k + 1);
              }
            }
            if (o == 0) {
              continue;
            }
            for (int k = 0; k < x; k++) {
              if (lookup.armies[y[k]] < z) {
                int i = y[k];
                nx[i] += o;
                e[i] = Math.max(e[i], z - lookup.armies[i]);
              }
            }
          } else if (s == 9) {
            int v1 = 0;
            for (int k = 0; k < 42; k++) {
              if (GameUtil.isBonusCell(k, lookup) && lookup.owners[k] == gain) {
                if (containsValue(k, w, u)) {
                  a[v1++] = k;
                }
              }
            }
            if (v1 == 0) {
              continue;
            }
            int l = needed / 2;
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
                if (containsValue(i, w, u)) {
                  nx[i] += o;
                } else {
                  nx[i] += (o / 2);
                }
                e[i] = Math.max(z - lookup.armies[i], e[i]);
              }
            }
            v1 = 0;
            for (int k = 0; k < 42; k++) {
              if (!GameUtil.isBonusCell(k, lookup) || lookup.owners[k] != gain) {
                continue;
              }
              TileInfo ti = GameUtil.tileAt(k, lookup.state);
              for (int j1 = 0; j1 < ti.neighbourCount; j1++) {
                int m = ti.neighbours[j1];
                if (GameUtil.isBlocked(m, lookup) || lookup.owners[m] != gain) {
                  continue;
                }
                boolean u1 = false;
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
            l = needed / 2;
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
                if (containsValue(i, w, u)) {
                  nx[i] += o;
                } else {
                  nx[i] += (o / 2);
                }
                e[i] = Math.max(z - lookup.armies[i], e[i]);
              }
            }
          }
        }
      }
      int k = 0;
      int[] b1 = new int[42];
      for (int i = 0; i < 42; i++) {
        int l = nx[i];
        if (l == 0) {
          continue;
        }
        b1[k++] = i;
        for (int j = k - 2; j >= 0; j--) {
          if (nx[b1[j]] <= l && (nx[b1[j]] != l || e[b1[j]] < e[b1[j + 1]])) {
            int d = b1[j];
            b1[j] = b1[j + 1];
            b1[j + 1] = d;
          } else {
            break;
          }
        }
      }
      for (int macro = 0; macro < k && needed > 0; macro++) {
        lookup.target = b1[macro];
        int micro = e[lookup.target];
        if (needed < micro) {
          micro = needed;
        }
        lookup.placements[lookup.target] = micro;
        lookup.placementsLeft += micro;
        needed -= micro;
      }
      while (needed > 0) {
        int micro = randomInRange(1, needed);
        do {
          lookup.target = randomBelow(42);
        } while (GameUtil.isBlocked(lookup.target, lookup) || lookup.owners[lookup.target] != gain);

        lookup.placements[lookup.target] += micro;
        lookup.placementsLeft += micro;
        needed -= micro;
      }
      lookup.attackCount = 0;
      return 1;
      // Pick an attacking cell and its target
    } else if (mode == 2) {
      int n = 0;
      int x = 0;
      int[] nx = new int[42];
      int[] src = new int[42];
      int[] e = new int[42];
      int[] b = new int[42];
      GameState ctx = GameUtil.context.root.engine.state;
      boolean spf = lookup.enabled && (ctx.turn > 3);
      for (int i = 0; i < 42; i++) {
        nx[i] = 0;
        b[i] = 0;
      }
      for (int i = 0; i < 42; i++) {
        if (lookup.owners[i] != gain) {
          continue;
        }
        boolean f = false;
        TileInfo ti = GameUtil.tileAt(i, lookup.state);
        for (int j = 0; j < ti.neighbourCount; j++) {
          int k = ti.neighbours[j];
          if (GameUtil.isBlocked(k, lookup) || lookup.owners[k] == gain) {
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
      if (spf && gain != 0) {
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
          nx[e[n]] += 100;
          v = 0;
        }
      }
      boolean minims;
      while (true) {
        if (v > 0) {
          int z = (spf && gain != 0) ? 2 : 1;
          if ((lookup.profile[4] >= 90 && lookup.attackCount >= 2 * z) ||
              (lookup.profile[4] >= 60 && lookup.attackCount >= 3 * z) ||
              (lookup.profile[4] >= 40 && lookup.attackCount >= 4 * z)) {
            return 0;
          }
        }
        minims = lookup.attackCount == 0;
        for (int ri = 0; ri < v; ri++) {
          int p = lookup.profile[ri];
          if (p == 0) {
            continue;
          }
          for (int j = 0; lookup.tripleTable[ri][2][j] != 0; j++) {
            int s = lookup.tripleTable[ri][2][j];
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
                  boolean allow = false;
                  for (int k1 = 0; k1 < lookup.state.continentCount; k1++) {
                    SequenceState seq = lookup.state.continents[k1];
                    if (!containsIndex(p1, seq)) {
                      continue;
                    }
                    allow = true;
                    for (int u = 0; u < seq.count; u++) {
                      int m = seq.territories[u];
                      if (lookup.owners[m] == gain || m == p1) {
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
                  nx[k] += p;
                  n++;
                }
              }
              if (n > 0) {
                minims = false;
              }
            } else if (s == 11) {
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
                nx[e[n]] += p;
              }
            } else if (s == 12) {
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
                nx[e[n]] += p / 2;
              }
            } else if (s == 13) {
              if (gain == 0) {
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
                  nx[k] += p;
                  n++;
                }
              }
              if (n > 0) {
                minims = false;
              }
            } else if (s == 14) {
              if (gain == 0) {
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
                  nx[k] += p;
                  n++;
                }
              }
              if (n > 0) {
                minims = false;
              }
            } else if (s == 15) {
              n = 0;
              int p1 = 1;
              for (int i = 0; i < x; i++) {
                int k = src[i];
                boolean f = false;
                for (int k1 = 0; k1 < lookup.state.continentCount; k1++) {
                  SequenceState seq = lookup.state.continents[k1];
                  if (containsIndex(k, seq)) {
                    f = GameUtil.holdsContinent(gain, seq);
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
                nx[e[n]] += p;
              }
            }
          }
        }
        n = 0;
        int w = 1;
        for (int i = 0; i < 42; i++) {
          if (nx[i] >= w) {
            if (nx[i] > w) {
              w = nx[i];
              n = 0;
            }
            nx[n++] = i;
          }
        }
        lookup.target = -1;
        lookup.source = -1;
        if (n > 0) {
          for (int i = 0; i < x && v > 0; i++) {
            int k = src[i];
            int l = lookup.armies[k] - 1;
            TileInfo ti = GameUtil.tileAt(k, lookup.state);
            for (int j = 0; j < ti.neighbourCount; j++) {
              int macro = ti.neighbours[j];
              if (GameUtil.isBlocked(macro, lookup)) {
                continue;
              }
              boolean fr = true;
              if (b[macro] != lookup.armyTotals[lookup.owners[macro]]) {
                if (b[macro] <= 0) {
                  fr = false;
                } else {
                  int micro = 0;
                  for (int k1 = 0; k1 < lookup.state.continentCount; k1++) {
                    SequenceState h = lookup.state.continents[k1];
                    if (!containsIndex(macro, h)) {
                      continue;
                    }
                    TileInfo ti2 = GameUtil.tileAt(macro, lookup.state);
                    for (int m = 0; m < ti2.neighbourCount; m++) {
                      int z = ti2.neighbours[m];
                      if (!containsIndex(z, h)) {
                        continue;
                      }
                      if (lookup.owners[z] != gain) {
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
              if (computePercent(l, b[macro], lookup) <= 50) {
                continue;
              }
              lookup.target = macro;
              lookup.source = k;
              GameUtil.onStateChanged(xt);
              return 1;
            }
          }
          int k = nx[randomBelow(n)];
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
            if (GameUtil.isBonusCell(p1, lookup)) {
              int gg = lookup.profile[2];
              gg = Math.max(gg, lookup.profile[0]);
              g += (g * gg / 100);
            }
            if (g < b1) {
              continue;
            }
            if (g > b1 || w1 == -1) {
              w1 = 0;
            }
            e[w1++] = p1;
            b1 = g;
          }
          if (w1 <= 0) {
            break;
          }
          if (spf) {
            int lol = 0;
            for (; lol < w1; lol++) {
              if (lookup.owners[e[lol]] == 0) {
                lookup.target = e[lol];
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
        GameUtil.onStateChanged(xt);
      }
      return ret ? 1 : 0;
      // Pick an amount up to the given limit
    } else if (mode == 3) {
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

      if (n > x) {
        TileInfo ti = GameUtil.tileAt(lookup.target, lookup.state);
        for (int j = 0; j < ti.neighbourCount; j++) {
          int k = ti.neighbours[j];
          if (GameUtil.isBlocked(k, lookup) || lookup.owners[k] == gain) {
            continue;
          }
          lookup.amount = randomInRange(needed - needed / 3, needed);
          break;
        }
      } else {
        if (x > 0) {
          int k = needed / 3;
          if (k <= 1) {
            k = 1;
          }
          lookup.amount = randomBelow(k);
        } else {
          lookup.amount = randomBelow(needed);
        }
      }
      if (needed > 3) {
        lookup.amount = Math.max(3, lookup.amount);
      } else {
        lookup.amount = needed;
      }
      return lookup.amount;
      // Pick a move between connected own cells
    } else if (mode == 4) {
      GameState ctx = GameUtil.context.root.engine.state;
      boolean spf = lookup.enabled && (ctx.turn > 3) && (gain != 0);
      int n = 0;
      int[] nx = new int[42];
      for (int i = 0; i < 42; i++) {
        if (lookup.owners[i] != gain) {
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
        while (last < w) {
          k = e[last++];
          TileInfo ti = GameUtil.tileAt(k, lookup.state);
          for (int j = 0; j < ti.neighbourCount; j++) {
            int m = ti.neighbours[j];
            if (GameUtil.isBlocked(m, lookup) || lookup.owners[m] != gain) {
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
      if (w > lookup.lists[x - 1] + 1) {
        e[w] = -1;
      } else {
        x--;
      }
      if (x == 0) {
        return 0;
      }

      int[] a = new int[42];
      for (int i = 0; i < x; i++) {
        lookup.sequence[i] = 0;
        lookup.order[i] = 0;
        for (int j = lookup.lists[i]; e[j] != -1; j++) {
          int k = e[j];
          a[k] = 0;
          TileInfo ti = GameUtil.tileAt(k, lookup.state);
          for (int j1 = 0; j1 < ti.neighbourCount; j1++) {
            int m = ti.neighbours[j1];
            if (GameUtil.isBlocked(m, lookup) || lookup.owners[m] == gain) {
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
      int[] fr = new int[42];
      int[] k1 = new int[42];
      int[] p1 = new int[42];
      for (int ri = 0; ri < 5; ri++) {
        int p = lookup.profile[ri];
        if (p == 0) {
          continue;
        }
        for (int j = 0; lookup.tripleTable[ri][4][j] != 0; j++) {
          int s = lookup.tripleTable[ri][4][j];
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
                  fr[c] = k;
                }
              }
              if (l == 0) {
                continue;
              }
              int h = 0;
              for (int j1 = 0; j1 < lookup.order[i]; j1++) {
                int k = e[j1 + lookup.lists[i] + lookup.sequence[i]];
                int macro = (!spf || lookup.owners[k] != 0) ? 2 : 1000;
                int s1 = (a[k] * macro) - lookup.armies[k];
                if (s1 > h) {
                  h = s1;
                  k1[c] = k;
                }
              }
              if (h == 0) {
                continue;
              }
              p1[c] = Math.min(h, l);
              int mappings = p - p / p1[c];
              int j2 = 0;
              while (j2 < c) {
                if (fr[j2] == fr[c] && k1[j2] == k1[c] && p1[j2] == p1[c]) {
                  break;
                }
                j2++;
              }
              if (j2 != c) {
                nx[j2] += mappings;
                continue;
              }
              c++;
              nx[c - 1] = mappings;
            }
          } else if (s == 19) {
            for (int i = 0; i < x; i++) {
              int l = Integer.MAX_VALUE;
              for (int j1 = 0; j1 < lookup.order[i]; j1++) {
                int k = e[j1 + lookup.lists[i] + lookup.sequence[i]];
                int h = a[k] - (lookup.armies[k] - 1);
                if (h < l && lookup.armies[k] > 1) {
                  l = h;
                  fr[c] = k;
                }
              }
              if (l >= 0) {
                continue;
              }
              int h = 0;
              for (int j1 = 0; j1 < lookup.order[i]; j1++) {
                int k = e[j1 + lookup.lists[i] + lookup.sequence[i]];
                int macro = (!spf || lookup.owners[k] != 0) ? 1 : 1000;
                int s1 = (a[k] * macro) - lookup.armies[k];
                if (s1 > h && k != fr[c]) {
                  h = s1;
                  k1[c] = k;
                }
              }
              if (h == 0) {
                continue;
              }

              p1[c] = -l;
              if (p1[c] >= h) {
                p1[c] = h;
              }
              int mappings = p - p / p1[c];
              int j2 = 0;
              while (j2 < c) {
                if (fr[j2] == fr[c] && k1[j2] == k1[c] && p1[j2] == p1[c]) {
                  break;
                }
                j2++;
              }
              if (j2 != c) {
                nx[j2] += mappings;
                continue;
              }

              c++;
              nx[c - 1] = mappings;
            }
          } else if (s == 20) {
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
                  k1[c] = k;
                }
              }
              l = 0;
              for (int j1 = 0; j1 < lookup.order[i]; j1++) {
                int k = e[j1 + lookup.lists[i] + lookup.sequence[i]];
                int h = a[k] - (lookup.armies[k] - 1);
                if (h > l && lookup.armies[k] > 1) {
                  l = h;
                  fr[c] = k;
                }
              }
              if (l == 0) {
                continue;
              }

              p1[c] = lookup.armies[fr[c]] / 2;
              int mappings = p - p / p1[c];
              int j2 = 0;
              while (j2 < c) {
                if (fr[j2] == fr[c] && k1[j2] == k1[c] && p1[j2] == p1[c]) {
                  break;
                }
                j2++;
              }
              if (j2 != c) {
                nx[j2] += mappings;
                continue;
              }
              c++;
              nx[c - 1] = mappings;
            }
          }
        }
      }
      if (c == 0) {
        return 0;
      }

      boolean fr0 = false;
      if (spf) {
        for (int i = 0; i < c && !fr0; i++) {
          fr0 = (lookup.owners[k1[i]] == 0);
        }
      }
      n = 0;
      int macro = 0;
      for (int i = 0; i < c; i++) {
        if (!((nx[i] >= macro) && !(fr0 && (lookup.owners[k1[i]] != 0)))) {
          continue;
        }
        if (nx[i] > macro) {
          n = 0;
          macro = nx[i];
        }
        k1[n] = k1[i];
        fr[n] = fr[i];
        p1[n] = p1[i];
        n++;
      }
      n = randomBelow(n);
      lookup.target = k1[n];
      lookup.source = fr[n];
      lookup.amount = p1[n];
      return lookup.amount;
    }
    return 0;
  }

    public static void handleInput(int tileIndex, BoardState state) {
        if (state.moved) {
            return;
        }

        GameState game = GameUtil.context.root.engine.state;
        byte mode = game.phase;
        RenderFlags emptyFlags = game.players[game.currentPlayer];
        byte counterIndex = game.currentPlayer;
        TileInfo tile = state.tiles[tileIndex];

        switch (mode) {
            case 4: {
                if (game.armiesToPlace[game.currentPlayer] == 0) {
                    return;
                }

                if (GameUtil.isTaken(tile) && (!isOwnedBy((int) counterIndex, tile) || !allClaimed(game))) {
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
                addArmies((short) 1, tile);
                addArmiesToPlace(-1, game);
                game.claimArmiesLeft = game.armiesToPlace[game.currentPlayer]; // told after a human's claim (PlayScreen, message 15)
                showPlacement(tile, emptyFlags);
                updatePlayerBar(game.playScreen.battle);

                GameUtil.advanceTurn(game);

                if (GameUtil.allArmiesPlaced(game) || allClaimed(game)) {
                    setState((byte) 42, game);
                }

                if (game.gameMode == 2 && game.passes[game.currentPlayer] == 0) {
                    setState((byte) 55, game);
                }
                return;
            }
            case 6: {
                if (game.armiesToPlace[game.currentPlayer] == 0) {
                    return;
                }

                if (GameUtil.isTaken(tile) && (!isOwnedBy((int) counterIndex, tile) || !allClaimed(game))) {
                    GameUtil.vibrate(700);
                    return;
                }

                if (!game.players[game.currentPlayer].computer) {
                    playSound(16, false, GameUtil.context.root.engine.session);
                }

                addArmies((short) 1, tile);
                addArmiesToPlace(-1, game);
                showPlacement(tile, emptyFlags);
                updatePlayerBar(game.playScreen.battle);

                GameUtil.advanceTurn(game);
                RenderFlags flags = game.players[game.currentPlayer];

                if (GameUtil.allArmiesPlaced(game)) {
                    setState((byte) 42, game);
                    return;
                }

                if (!flags.computer) {
                    // True while the current player owns no cell holding more than one unit.
                    boolean onIce = true;
                    for (int i = 0; i < 42; i++) {
                        if ((game.owners[i] == game.currentPlayer) && (game.armies[i] > 1)) {
                            onIce = false;
                        }
                    }

                    if (onIce) {
                        setState((byte) 32, game);
                        return;
                    }
                }

                while (game.armiesToPlace[game.currentPlayer] == 0) {
                    GameUtil.advanceTurn(game);
                }
                return;
            }
            case 12: {
                if (game.armiesToPlace[game.currentPlayer] == 0) {
                    return;
                }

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
                    if (game.players[game.currentPlayer].computer) {
                        game.history[tile.index] = 1;
                    }
                    addArmiesToPlace(-1, game);
                    showPlacement(tile, emptyFlags);
                    updatePlayerBar(game.playScreen.battle);
                }

                if (game.armiesToPlace[game.currentPlayer] == 0) {
                    setState((byte) 42, game);
                }
                return;
            }
            case 21: {
                if (state.sourceTile == null) {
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
                    int firstIndex = state.sourceTile.index;
                    boolean adjacent = false;
                    for (int i = 0; i < tile.neighbourCount; i++) {
                        int neighbor = tile.neighbours[i];
                        if (neighbor != -1 && GameUtil.tileAt(neighbor, tile.state) != null && neighbor == firstIndex) {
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
                        int firstValue = getArmies(state.sourceTile);
                        int secondValue = getArmies(state.targetTile);
                        game.attackArmies = firstValue - 1;
                        game.defendArmies = secondValue;
                        setState((byte) 42, game);
                    }
                }
                return;
            }
            case 36: {
                if (state.sourceTile == null) {
                    if (isOwned(tile) && hasOwnNeighbour(tile)) {
                        if (getArmies(tile) > 1) {
                            game.selected = tile.index;
                            state.sourceTile = tile;
                            GameUtil.selectTile(true, state.sourceTile);
                            reachesSameGroup(state.sourceTile.index, true, state.sourceTile);
                            placeArrows(state.sourceTile.index, false, true, state);
                            if (!emptyFlags.computer) {
                                byte key = 0;
                                if (game.gameMode == 2) {
                                    key = game.currentPlayer;
                                }

                                boolean ready;
                                if (game.fortifyHintShown[key]) {
                                    ready = false;
                                } else {
                                    game.fortifyHintShown[key] = true;
                                    ready = true;
                                }

                                if (ready) {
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
                    game.lastTarget = tile.index;
                    state.targetTile = tile;
                    if (!emptyFlags.computer) {
                        setState((byte) 51, game);
                    } else {
                        // Move a fixed amount, or everything but one unit when no amount is set.
                        int delta = emptyFlags.armiesToMove;
                        GameState game2 = GameUtil.context.root.engine.state;
                        if (delta == 0) {
                            delta = getArmies(state.sourceTile) - 1;
                        }

                        int newA = getArmies(state.targetTile) + delta;
                        int newB = getArmies(state.sourceTile) - delta;
                        game2.armies[state.targetTile.index] = newA;
                        game2.armies[state.sourceTile.index] = newB;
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

    public static void updateBoardView(int deltaTime, BoardState state) {
        for (int i = 0; i < 6; i++) {
            int type = state.arrowFrames[i];
            short dx = state.swing;
            short dy = state.swing;
            if (type == 1 || type == 5) {
                dx = 0;
            }
            if (type == 3 || type == 7) {
                dy = 0;
            }
            if (type == 0 || type == 1 || type == 2) {
                dy = (short) (dy * -1);
            }
            if (type == 0 || type == 6 || type == 7) {
                dx = (short) (dx * -1);
            }
            GameUtil.moveEntity(dx, dy, state.arrows[i]);
        }

        state.swing = (short) (state.swing + state.swingStep);
        if (((state.swingStep < 0) && (state.swing < -1))
                || ((state.swingStep > 0) && (state.swing > 1))) {
            state.swingStep = (short) (state.swingStep * -1);
            state.swing = (short) (state.swing + state.swingStep);
        }

        if (state.mode > 0) {
            if (state.mode < 3) {
                if ((state.mode == 1) && (state.dx == 0) && (state.dy == 0)) {
                    state.mode = 2;
                } else if (state.mode == 2) {
                    // Grow the ball by 40 per step up to 400 in both directions.
                    short currentX = state.current.width;
                    short currentY = state.current.height;
                    short maxValue = 400;

                    if (currentX < maxValue) {
                        currentX = (short) (currentX + 40);
                        if (currentX > maxValue) {
                            currentX = maxValue;
                        }
                    }
                    if (currentY < maxValue) {
                        currentY = (short) (currentY + 40);
                        if (currentY > maxValue) {
                            currentY = maxValue;
                        }
                    }
                    if ((currentX == maxValue) && (currentY == maxValue)) {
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
                    setSize(currentX, currentY, state.current);
                } else {
                    state.moved = true;
                }
            }

            short epsX = (short) (state.cursor.width / 2);
            short epsY = (short) (state.cursor.height / 2);
            short leftX = (short) (state.cursorMinX + epsX);
            short rightX = (short) (state.cursorMaxX - epsX);
            short topY = (short) (state.cursorMinY + epsY);
            short bottomY = (short) (state.cursorMaxY - epsY);

            if (state.moved) {
                // Shorten the pending move so the view ends inside its bounds.
                short nextX = (short) (state.cursorX - state.dx);
                short nextY = (short) (state.cursorY - state.dy);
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
            int currentSpeed = 14;

            GameState game = GameUtil.context.root.engine.state;
            if (state.delay > 0) {
                state.delay -= deltaTime;
                if (state.delay > 0) {
                    return;
                }

                selectTarget(-1, state);
                setState((byte) 47, game);
            }

            if (state.moved) {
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
                    if (state.ready) {
                        state.ready = false;
                        state.ended = true;
                        state.moved = true;
                        selectTarget(-1, state);
                    }
                    return;
                }

                if ((state.dx == 0) && (state.dy == 0)) {
                    setState((byte) 47, game);
                }

                if (game.players[game.currentPlayer].computer) {
                    currentSpeed = 28;
                }

                // Scroll towards the target by at most currentSpeed per axis.
                short visited;
                if (state.dx < 0) {
                    if (state.dx + currentSpeed <= 0) {
                        visited = (short) (-currentSpeed);
                        state.dx += currentSpeed;
                    } else {
                        visited = state.dx;
                        state.dx = 0;
                    }
                } else if (state.dx - currentSpeed >= 0) {
                    visited = (short) currentSpeed;
                    state.dx -= currentSpeed;
                } else {
                    visited = state.dx;
                    state.dx = 0;
                }

                short currentStep;
                if (state.dy < 0) {
                    if (state.dy + currentSpeed <= 0) {
                        currentStep = (short) (-currentSpeed);
                        state.dy += currentSpeed;
                    } else {
                        currentStep = state.dy;
                        state.dy = 0;
                    }
                } else if (state.dy - currentSpeed >= 0) {
                    currentStep = (short) currentSpeed;
                    state.dy -= currentSpeed;
                } else {
                    currentStep = state.dy;
                    state.dy = 0;
                }

                GameUtil.moveMap(visited, currentStep, state);
                state.offsetX -= visited;
                state.offsetY -= currentStep;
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

    public static void drawObject(AbstractSprite sprite, Entity entity) {
        byte typeCode = entity.typeCode;

        if (typeCode == 19) {
            sprite.drawRect(entity.x, entity.y, entity.width, entity.height,
                    entity.visible, entity.attributes[0], entity.attributes[1], entity.attributes[2]);
            return;
        }

        if (typeCode == 15) {
            AbstractSprite overlay = entity.image;
            if (overlay == null) {
                return;
            }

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
            boolean emptyMessage = messageBuffer.data[0] == 0;
            if (!emptyMessage) {
                if (fontSlot == null) {
                    return;
                }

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
                    if (hidden > 0) {
                        visibleTop = screenY + hidden;
                        if (hidden > firstRowHeight) {
                            startLine = firstLine + 1 + (hidden - firstRowHeight) / lineHeight;
                            firstRowHeight = lineHeight;
                        }
                    }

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

                    sprite.insideClip = false;
                    return;
                }

                short x = entity.x;
                short y = entity.y;
                short width = entity.width;
                short height = entity.height;
                byte align = entity.align;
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

        if (typeCode != 10) {
            short displayFrames = (short) (entity.x - entity.scrollX);
            short displayRows = (short) (entity.y - entity.scrollY);
            translate(displayFrames, displayRows, sprite);
            boolean canDraw = entity.visible;
            if (!canDraw) {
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

                short ax = (short) (entityRight - drawLeft);
                short ay = (short) (entityBottom - drawTop);
                if (ax > 0 && ay > 0) {
                    GameUtil.setClip(drawLeft, drawTop, ax, ay, sprite);
                    drawChildren(sprite, entity);
                    GameUtil.setClip(spriteLeft, spriteTop, clipWidth, clipHeight, sprite);
                }
            }

            translate((short) (-displayFrames), (short) (-displayRows), sprite);
            return;
        }

        if (entity.drawable == null) {
            return;
        }

        entity.drawable.drawFrame(entity.mode, sprite, entity.x, entity.y,
                entity.width, entity.height, entity.flipX, entity.flipY, entity.locked, entity.visible);
    }

    public static boolean handleEvent(Entity rootActor,int e,int n,Entity rootActor2)
    {
        switch(rootActor2.typeCode)
        {
            case 16:
                return GameUtil.handleEvent(rootActor,e,n,rootActor2);

            case 6:
            {
                // -121 deselects, -120 and -119 select, but only for argument 5
                if(e >= -121 && e <= -119 && n == 5)
                {
                    GameUtil.setPressed(e != -121,rootActor2);
                    return true;
                }

                switch(e)
                {
                    case -118:
                    {
                        if(rootActor2.active)
                            if(rootActor2.paused)
                                GameUtil.setPressed(false,rootActor2);

                        return true;
                    }

                    case -117:
                    case -116:
                    {
                        if(rootActor2.active)
                        {
                            GameUtil.setSelectionFlags(true, true, rootActor2);
                            GameUtil.setPressed(true,rootActor2);
                        }
                        return true;
                    }

                    case -115:
                    case -114:
                    {
                        GameUtil.clearSelection(rootActor2);
                        return true;
                    }

                    case -128:
                    {
                        // the focused button is the selected one (-127); losing the focus lets it go without a click
                        if(n == 1)
                            GameUtil.setPressed(true,rootActor2);
                        else
                            GameUtil.clearSelection(rootActor2);
                        return true;
                    }

                    default:
                        return false;
                }
            }

            case 18:
            {
                switch(e)
                {
                    case -113:
                    {
                        GameUtil.link((Entity)null,rootActor);
                        return true;
                    }

                    case -112:
                    {
                        Entity ion = GameUtil.context.root;
                        byte mode = ion.flags;
                        Entity axis = (mode == 1)  ? ion.next : rootActor2.next;
                        Entity world = null;

                        if(axis != null)
                        {
                            if(rootActor2.link == null)
                                world = axis.link;
                            if(mode == 1)
                            {
                                dispatchEvent(axis,-111,-1,rootActor2);
                                ion.next = rootActor2;
                            }else
                                if(mode == 2)
                                    GameUtil.link((Entity)null,axis);

                            if(world != null)
                                GameUtil.link(world,rootActor2);
                        }
                        ion.step = 0;
                        giveFocus(rootActor2, GameUtil.context.root);
                        getPointer().enabled = true;
                        ion.flags = 0;
                        return true;
                    }

                    case -111:
                    {
                        // unlinks the chain from rootActor up to rootActor2
                        for(Entity child = rootActor; child != rootActor2;)
                        {
                            Entity child2 = child.next;
                            child.next = null;
                            dispatchEvent(child,-113,-1,child2);
                            child = child2;
                        }

                        return true;
                    }

                    case -110:
                    {
                        if(rootActor2.next != null)
                        {
                            GameUtil.link((Entity)null,rootActor2);
                            dispatchEvent(rootActor,e,n,rootActor2.next);
                        }else
                        {
                            Entity w = GameUtil.context.root;
                            dispatchEvent(w.next,-111,-1,rootActor2);
                            w.next = rootActor2;
                            w.flags = 0;

                            Entity top = GameUtil.context.root;
                            Entity head = top.next;
                            Entity wid = head.next;
                            if(wid != null)
                            {
                                Entity root = GameUtil.context.root;
                                root.flags = 1;
                                giveFocus(root, GameUtil.context.root);
                                ItemBuffer kbad = getPointer();

                                kbad.enabled = false;
                                cancelPointer((byte)0,kbad);
                                dispatchEvent(root.next,-112,-3,wid);
                            }else
                            {
                                giveFocus(top, GameUtil.context.root);
                                ItemBuffer kbad = getPointer();

                                kbad.enabled = false;
                                cancelPointer((byte)0,kbad);
                                top.next = null;
                                GameUtil.link((Entity)null,head);
                            }
                        }
                        return true;
                    }

                    default:
                        return false;
                }
            }

            case 9:
            {
                if(e == -124)
                {
                    for(int i=0; i < rootActor2.childCount; i++)
                    {
                        if(isDescendantOf(rootActor,getChild(i, rootActor2)))
                        {
                            GameUtil.moveSelection(i,(rootActor2.phase & 4)!=0, rootActor2);
                            dispatchEvent(rootActor2,-106,n, rootActor2);

                            i = rootActor2.childCount;
                        }
                    }
                }

                return GameUtil.handleEvent(rootActor,e,n,rootActor2);
            }
        }
        return false;
    }



    public static void loadState(Buffer d, GameState p)
        {
            if(d.full)
            {

                p.gameId = readIntFromStream(d);
                p.playerCount = (byte)readIntFromStream(d);
                p.phase = (byte)readIntFromStream(d);
                p.chosenPlayerCount = (byte)readIntFromStream(d);
                p.selected = readIntFromStream(d);
                p.lastTarget = readIntFromStream(d);
                p.gameMode = (byte)readIntFromStream(d);
                p.currentPlayer = GameUtil.readByte(d);
                p.round = readIntFromStream(d);
                p.cursor = readIntFromStream(d);
                p.finished = (GameUtil.readByte(d) == 1);
                p.attackArmies = readIntFromStream(d);
                p.defendArmies = readIntFromStream(d);
                p.reinforcements = readIntFromStream(d);
                p.bonusArmies = readIntFromStream(d);

                p.outcome = readIntFromStream(d);
                p.tradeCount = readIntFromStream(d);


                for(int i=0; i < 6; i++)
                {
                    p.armiesToPlace[i] = readIntFromStream(d);
                    p.cardCounts[i] = readIntFromStream(d);

                    p.territoryCounts[i] = readIntFromStream(d);
                    p.continentCounts[i] = readIntFromStream(d);

                    p.mustTrade[i] = GameUtil.readByte(d) == 1;

                    for(int j=0; j < 9; j++)
                        p.hands[i][j] = readIntFromStream(d);


                    p.colors[i] = readIntFromStream(d);
                    p.fortifyHintShown[i] = GameUtil.readByte(d) == 1;
                    p.turnTimer = readIntFromStream(d);
                    p.turnCount = readIntFromStream(d);
                }
                for(int i=0; i < 2; ++i)
                {
                    p.goalHintDue[i] = GameUtil.readByte(d)==1;
                    p.turnHintDue[i] = (byte)readIntFromStream(d);

                    p.claimHintDue[i] = GameUtil.readByte(d)==1;

                    p.placeHintDue[i] = GameUtil.readByte(d)==1;
                    p.tradeHintDue[i] = GameUtil.readByte(d)==1;
                    p.reinforceHintDue[i] = GameUtil.readByte(d)==1;
                    p.diceHintDue[i] = GameUtil.readByte(d)==1;
                }

                for(int i=0; i < 42; ++i)
                {
                    p.owners[i] = readIntFromStream(d);
                    p.armies[i] = readIntFromStream(d);
                    p.history[i] = readIntFromStream(d);
                }
                p.cardEarned = GameUtil.readByte(d)==1;

                p.deckPosition = readIntFromStream(d);

                for(int i=0; i < 6; i++)
                {
                    p.armiesPlaced[i] = readIntFromStream(d);
                    p.armiesLost[i] = readIntFromStream(d);

                    p.attacksMade[i] = readIntFromStream(d);
                }


                for(int i=0; i < 3; i++)
                    p.attackDice[i] = readIntFromStream(d);

                for(int i=0; i < 2; i++)
                    p.defendDice[i] = readIntFromStream(d);

                p.lastTradeValue = readIntFromStream(d);

                for(int i =0 ; i < 44; ++i)
                    p.deck[i] = (short)readIntFromStream(d);


                p.deckSize = (short)readIntFromStream(d);

                for(int i=0; i < 6; i++)
                {
                    if(p.players[i] != null)
                        p.players[i] = null;

                    p.players[i] = new RenderFlags();

                    RenderFlags b = p.players[i];

                    b.computer = !(GameUtil.readByte(d)==1);
                    b.aiProfile = readIntFromStream(d);
                    b.armiesToMove = readIntFromStream(d);
                    b.alive = (GameUtil.readByte(d)==1);
                }


                p.turn = readIntFromStream(d);
                p.interruptedPhase = readIntFromStream(d);
                for(int i=0; i < 6; i++)
                {
                    p.kills[i] = readIntFromStream(d);
                    p.losses[i] = readIntFromStream(d);
                }


                p.seed = readIntFromStream(d);
                p.fogOfWar = (GameUtil.readByte(d)==1);
                p.moveDelay = readIntFromStream(d);
                p.elapsed = readIntFromStream(d);

                for(int i = 0; i < 42; ++i)
                {
                    for(int j = 0; j < 10; j++)
                    {
                        p.lookup.attacked[i][j] = (GameUtil.readByte(d) == 1);
                    }
                }

                p.totalAttacks = readIntFromStream(d);
                p.totalMoves = readIntFromStream(d);
                p.totalTrades = readIntFromStream(d);
                p.totalTurns = readIntFromStream(d);
                p.lastBattleResult = (byte)readIntFromStream(d);
            }
        }



    // The game part of the save (the reverse of loadState, field by field in its order and encoding): marks it full.
    public static void saveState(Buffer d, GameState p)
    {
        d.pos = 0;
        int[] ints = { p.gameId, p.playerCount, p.phase, p.chosenPlayerCount, p.selected, p.lastTarget, p.gameMode };
        for (int i = 0; i < ints.length; i++)
            writeInt(ints[i], d);
        writeByte(p.currentPlayer, d);
        writeInt(p.round, d);
        writeInt(p.cursor, d);
        writeByte((byte) (p.finished ? 1 : 0), d);
        ints = new int[] { p.attackArmies, p.defendArmies, p.reinforcements, p.bonusArmies, p.outcome, p.tradeCount };
        for (int i = 0; i < ints.length; i++)
            writeInt(ints[i], d);
        for (int i = 0; i < 6; i++)
        {
            writeInt(p.armiesToPlace[i], d);
            writeInt(p.cardCounts[i], d);
            writeInt(p.territoryCounts[i], d);
            writeInt(p.continentCounts[i], d);
            writeByte((byte) (p.mustTrade[i] ? 1 : 0), d);
            for (int j = 0; j < 9; j++)
                writeInt(p.hands[i][j], d);
            writeInt(p.colors[i], d);
            writeByte((byte) (p.fortifyHintShown[i] ? 1 : 0), d);
            writeInt(p.turnTimer, d);
            writeInt(p.turnCount, d);
        }
        for (int i = 0; i < 2; i++)
        {
            writeByte((byte) (p.goalHintDue[i] ? 1 : 0), d);
            writeInt(p.turnHintDue[i], d);
            boolean[] flags = { p.claimHintDue[i], p.placeHintDue[i], p.tradeHintDue[i], p.reinforceHintDue[i], p.diceHintDue[i] };
            for (int j = 0; j < flags.length; j++)
                writeByte((byte) (flags[j] ? 1 : 0), d);
        }
        for (int i = 0; i < 42; i++)
        {
            writeInt(p.owners[i], d);
            writeInt(p.armies[i], d);
            writeInt(p.history[i], d);
        }
        writeByte((byte) (p.cardEarned ? 1 : 0), d);
        writeInt(p.deckPosition, d);
        for (int i = 0; i < 6; i++)
        {
            writeInt(p.armiesPlaced[i], d);
            writeInt(p.armiesLost[i], d);
            writeInt(p.attacksMade[i], d);
        }
        for (int i = 0; i < 3; i++)
            writeInt(p.attackDice[i], d);
        for (int i = 0; i < 2; i++)
            writeInt(p.defendDice[i], d);
        writeInt(p.lastTradeValue, d);
        for (int i = 0; i < 44; i++)
            writeInt(p.deck[i], d);
        writeInt(p.deckSize, d);
        for (int i = 0; i < 6; i++)
        {
            RenderFlags b = p.players[i];
            writeByte((byte) (b != null && !b.computer ? 1 : 0), d);
            writeInt(b == null ? 0 : b.aiProfile, d);
            writeInt(b == null ? 0 : b.armiesToMove, d);
            writeByte((byte) (b != null && b.alive ? 1 : 0), d);
        }
        writeInt(p.turn, d);
        writeInt(p.interruptedPhase, d);
        for (int i = 0; i < 6; i++)
        {
            writeInt(p.kills[i], d);
            writeInt(p.losses[i], d);
        }
        writeInt(p.seed, d);
        writeByte((byte) (p.fogOfWar ? 1 : 0), d);
        writeInt(p.moveDelay, d);
        writeInt(p.elapsed, d);
        for (int i = 0; i < 42; i++)
            for (int j = 0; j < 10; j++)
                writeByte((byte) (p.lookup.attacked[i][j] ? 1 : 0), d);
        ints = new int[] { p.totalAttacks, p.totalMoves, p.totalTrades, p.totalTurns, p.lastBattleResult };
        for (int i = 0; i < ints.length; i++)
            writeInt(ints[i], d);
        GameUtil.setFull(true, d);
    }

    public static void selectTarget(int i,BoardState p)
    {
        int tpr=0,spl=-1,mdst=-1;
        int dst=0,ddst=0;


        int dfs=0,et=0;

        int prt = 0;
        GameState gs = GameUtil.context.root.engine.state;
        int smi = gs.cursor;

        int tpl = smi;

        int ini = 0;
        int end = 0;

        if(i < 0)
        {
            ini = 0;
            end = 42;
        }else if(p.tiles[i] == null)
        {
            ini = 0;
            end = 42;
        }else
        {
            ini = i;
            end = ini+1;
        }

        for(i=ini;i<end;i++)
        {

            if(
                  p.tiles[i] != null
               && (
                      p.sourceTile == null
                   || p.targetTile != null
                   || p.tiles[i].reachable
                  )
              )
            {
                int tdfs=0;
                int pe = 0,ge = 0;

                if(p.cursorX < p.tiles[i].x)
                    pe = p.tiles[i].x - p.cursorX;
                else
                    pe = p.cursorX - p.tiles[i].x;

                // on a wrapping map the distance may be shorter across the edge
                if(
                       p.variant == 2
                    && pe > (p.boardWidthX/2)
                  )
                {
                    tdfs=1;
                    if(i == smi)
                        et = 1;
                    pe = p.wrapWidth - pe;
                }

                if(p.cursorY < p.tiles[i].y)
                    ge = p.tiles[i].y - p.cursorY;
                else
                    ge = p.cursorY - p.tiles[i].y;


                int tdst = ((pe *pe) + (ge*ge));

                if(  spl == -1 || (tdst < dst) )
                {
                    tpr = tdfs;
                    spl = i;
                    dst = tdst;
                }

                int sam = 0;

                // checks whether the territory lies in the current moving direction
                if(i != smi)
                {
                    GameState tgdsc = GameUtil.context.root.engine.state;
                    TileInfo argMainMovable = p.tiles[i];

                    int scn = 0;

                    int gwm = p.boardWidthX;
                    int grm = p.boardHeightY;

                    if(
                          p.sourceTile != null
                       && !!tgdsc.players[tgdsc.currentPlayer].computer
                      )
                    {
                        gwm = p.boardWidthX;
                        grm = p.boardHeightY;
                    }

                    if(p.stepY > 0)
                    {
                        if(argMainMovable.y <= p.cursorY)
                            scn = 1;
                    }else if(
                          p.stepY < 0
                       && argMainMovable.y >= p.cursorY
                      )
                    {
                        scn = 1;
                    }

                    if(p.stepX > 0)
                    {
                        if(argMainMovable.x <= p.cursorX)
                            scn = 1;

                        if(tdfs != 0)
                        {
                            if(scn != 0)
                                scn = 0;
                            else
                                scn = 1;
                        }

                    }else if(p.stepX < 0)
                    {
                        if(argMainMovable.x >= p.cursorX)
                            scn = 1;

                        if(tdfs != 0)
                        {
                            if(scn != 0)
                                scn = 0;
                            else
                                scn = 1;
                        }
                    }


                    if(scn != 0)
                    {
                        if(p.stepY != 0)
                        {
                            if(argMainMovable.x > p.cursorX - gwm
                               &&
                               argMainMovable.x < p.cursorX + gwm
                               )

                                sam = 1;

                        }else if(
                                p.stepX != 0
                             && argMainMovable.y > p.cursorY - grm
                             && argMainMovable.y < p.cursorY + grm
                             )
                        {
                            sam = 1;
                        }
                    }
                }

                if(
                      sam != 0
                   &&
                      (
                          mdst == -1
                       || (tdst < ddst)
                       )
                  )
                {
                     dfs = tdfs;
                     mdst = i;
                     ddst = tdst;
                }
            }
        }


        if(
             p.stepsLeft > 0
             ||
             p.dirty
          )
        {
            p.stepsLeft = 0;
            p.dirty = false;

            if(mdst != -1)
            {
                prt = dfs;
                tpl = mdst;
            }else if(spl != -1)
            {
                prt = tpr;
                tpl = spl;
            }
        }else if(mdst != -1)
        {
                prt = dfs;
                tpl = mdst;
        }else
            prt = et;

        if(
              gs.phase == 36
           && p.sourceTile != null
          )
            placeArrows(tpl, false, true, p);

        if(prt != 0)
        {
            if(p.cursorX < p.tiles[tpl].x)
                p.dx = (short)(p.cursorX +p.wrapWidth -p.tiles[tpl].x);
            else
                p.dx = (short)(p.cursorX - p.wrapWidth -p.tiles[tpl].x);

            if(
                  p.multiplier != 0
                  && !gs.players[gs.currentPlayer].computer
              )
                p.dx *= p.multiplier;

        }else
        {
            p.dx = (short)(p.cursorX-p.tiles[tpl].x);
        }

        p.dy = (short)(p.cursorY-p.tiles[tpl].y);
        gs.cursor = tpl;

        if(gs.playScreen != null)
            GameUtil.refresh(gs.playScreen.rootEntity);
    }

    public static boolean rollBattle(BoardState p)
    {
        boolean et = false;

        GameState gs = GameUtil.context.root.engine.state;

        if(
              !gs.enabled
           &&
               (
                   p.cursorX != p.targetTile.x
                || p.cursorY != p.targetTile.y)
             )
        {
            p.dirty = true;
            selectTarget(gs.lastTarget, p);
            p.moved = true;
            updateBoardView(0,p);
            return false;

        }

        if(
               !gs.players[gs.currentPlayer].computer
            && !p.skipped
            && !gs.enabled
          )
        {
            p.skipped = true;

            WidgetNode tst = GameUtil.hudWidgets(gs);
            setEnabled(true, (Entity)getSlotValue(138,tst));
            GameUtil.startTicking((Entity)getSlotValue(139,tst));
        }

        int usi =0,cmast=0;

        int ps = gs.attackArmies;
        int siat = gs.defendArmies;

        int[] siStor = new int[3];
        siStor[0] = -1;
        siStor[1] = -1;
        siStor[2] = -1;
        int[] siTurn = new int[2];
        siTurn[0] = -1;
        siTurn[1] = -1;


        clearDice(gs);

        if(ps < 3)
           usi = ps;
        else
            usi = 3;

        if(siat <= 1)
            cmast = 1;
        else
            cmast = 2;

        for(int i=0; i < usi; i++)
            siStor[i] = randomInRange(1, 6);

        short drim;

        drim = (short) randomInRange(1, 6);

        if(cmast == 1)
        {
            siTurn[0] = drim;
        }else
        {
            short dot2 = (short) randomInRange(1, 6);

            // defender rolls are kept in descending order
            if(drim < dot2)
            {
                siTurn[0] = dot2;
                siTurn[1] = drim;
            }else
            {
                siTurn[0] = drim;
                siTurn[1] = dot2;
            }
        }


        boolean swapped = true;

        while(swapped)
        {
           swapped = false;

           for(int i=0; i < (usi-1); i++)
               if(siStor[i+1] > siStor[i])
               {
                  int tmp = siStor[i+1];

                  siStor[i+1] = siStor[i];
                  siStor[i] = tmp;

                  swapped = true;
               }
        }

        for(int i=0; i < usi; i++)
            gs.attackDice[i] = siStor[i];

        for(int i=0; i < cmast; i++)
            gs.defendDice[i] = siTurn[i];

        TileInfo ks = p.sourceTile;
        TileInfo ksd = p.targetTile;

        gs.outcome = -1;

        if(usi == 1)
            cmast = 1;

        for(int i=0; i < cmast; i++)
        {
            int iTurn = siTurn[i];

            // ties go to the defender
            if(iTurn >= siStor[i])
            {
                addArmies((short)-1,ks);
                int b = GameUtil.ownerOf(ksd);
                gs.kills[b] = gs.kills[b]+1;
                b = GameUtil.ownerOf(ks);
                gs.losses[b] = gs.losses[b]+1;
                b = getArmies(ks);

                if(b-1 == 0)
                {
                   gs.outcome = 1;

                   gs.lastBattleResult = 1;
                   et = true;
                   break;
                }
            }else
            {
                addArmies((short)-1, ksd);
                int b = GameUtil.ownerOf(ks);
                gs.kills[b] = gs.kills[b]+1;
                b = GameUtil.ownerOf(ksd);
                gs.losses[b] = gs.losses[b]+1;
                b = getArmies(ksd);

                if(b == 0)
                {
                   gs.outcome = 0;
                   gs.lastBattleResult = 0;
                   gs.history[ksd.index] = 1;
                   et = true;
                   break;
                }
                GameUtil.refresh(gs.playScreen.rootEntity);
            }
        }

        if(gs.outcome != 0) // a conquest redraws in conquer
        {
            showArmies(ks);
            showArmies(ksd);
        }

        return et;
    }


    public static int setPhase(int f, Entity p)
    {
        int tmp = p.phase;
        p.phase = (byte) f;

        Entity prod = GameUtil.context.root;

        switch(p.phase)
        {
            case 1:
            {
                GameUtil.bindKey(20, 0, prod);

                GameUtil.bindKey(7, -1, prod);
                GameUtil.bindKey(8, -1, prod);
                GameUtil.bindKey(9, -1, prod);
                GameUtil.bindKey(10, -1, prod);
                GameUtil.bindKey(11, -1, prod);
                GameUtil.bindKey(12, -1, prod);
                GameUtil.bindKey(13, -1, prod);
                GameUtil.bindKey(14, -1, prod);
                GameUtil.bindKey(15, -1, prod);
                GameUtil.bindKey(16, -1, prod);
                GameUtil.bindKey(17, -1, prod);
                GameUtil.bindKey(18, -1, prod);

                GameUtil.bindKey(6, 0, prod);
                GameUtil.bindKey(22, 0, prod);
                GameUtil.bindKey(23, 0, prod);

                GameUtil.bindKey(22, 6, prod);
                GameUtil.bindKey(23, 6, prod);
            }
            break;

            case 2:

                 GameUtil.bindKey(11, 0, prod);
                 GameUtil.bindKey(12, 0, prod);
                 GameUtil.bindKey(13, 0, prod);
                 GameUtil.bindKey(15, 0, prod);

                 GameUtil.bindKey(7, -1, prod);
                 GameUtil.bindKey(8, -1, prod);
                 GameUtil.bindKey(9, -1, prod);
                 GameUtil.bindKey(10, -1, prod);
                 GameUtil.bindKey(11, -1, prod);
                 GameUtil.bindKey(12, -1, prod);
                 GameUtil.bindKey(13, -1, prod);
                 GameUtil.bindKey(14, -1, prod);
                 GameUtil.bindKey(15, -1, prod);
                 GameUtil.bindKey(16, -1, prod);
                 GameUtil.bindKey(17, -1, prod);
                 GameUtil.bindKey(18, -1, prod);

                 GameUtil.bindKey(20, 5, prod);
                 GameUtil.bindKey(27, 0, prod);

                 GameUtil.bindKey(6, 0, prod);
                 GameUtil.bindKey(22, 0, prod);
                 GameUtil.bindKey(23, 0, prod);

                 GameUtil.bindKey(6, 27, prod);
                 GameUtil.bindKey(22, 27, prod);
                 GameUtil.bindKey(23, 27, prod);
                break;


            case 3:

                GameUtil.bindKey(20, 5, prod);

                GameUtil.bindKey(6, 0, prod);
                GameUtil.bindKey(22, 0, prod);
                GameUtil.bindKey(23, 0, prod);

                GameUtil.bindKey(22, 6, prod);
                GameUtil.bindKey(23, 6, prod);

                GameUtil.bindKey(27, 5, prod);
                break;

            default:
                break;
        }

        return tmp;
    }



    public static void arrange(Entity rootActor)
    {
        if(rootActor.childCount > 0)
        {
            Entity prj = GameUtil.firstChild(rootActor);
            Entity prk = GameUtil.lastChild(rootActor);

            Entity wno = rootActor.viewport;

            boolean gh = false;

            // true when the children do not fit into the viewport
            if( rootActor.paused )
            {
                Entity tail = GameUtil.lastChild(rootActor);
                short top = getAbsoluteY(tail);

                gh = (short)(tail.height + top - getAbsoluteY(GameUtil.firstChild(rootActor))) >
                    wno.height;
            }else
            {
                Entity tail = GameUtil.lastChild(rootActor);
                short left = GameUtil.originX(tail);

                gh = (short)( tail.width + left -
                              GameUtil.originX(GameUtil.firstChild(rootActor))) >
                                wno.width;
            }


            short widen = wno.scrollX;
            short height = wno.scrollY;

            if(rootActor.centered && !gh)
            {
                if(rootActor.paused)
                        height = (short)(- ( wno.height
                                                 +prj.y
                                                 -(short)( prk.y
                                                        +prk.height
                                                        -1
                                                   )
                                                 ) /2);
                else
                        widen = (short)(-( wno.width
                                             +prj.x
                                             -(short)( prk.x
                                                    +prk.width
                                                    -1
                                              )
                                             ) /2);
            }else
            {
                if(rootActor.paused)
                        height = prj.y;
                else
                        widen = prj.x;
            }


            wno.scrollX = widen;
            wno.scrollY = height;

            GameUtil.context.root.active = true;
        }

        GameUtil.updateBounds(rootActor);

        if(rootActor.typeCode != 9)
            updateScrollArrows(rootActor);
        else
            GameUtil.refreshList(rootActor);
    }

    // Moves the selection of a list entity one step: dir == 1 moves forward, any other value backward.
    // Type-9 entities keep an index cursor (optionally wrapping and skipping entries whose pending flag is clear);
    // the others select the next child lying in that direction relative to ent.viewport.
    private static void moveSelection(int dir, boolean doIt, Entity ent) {
        if (ent.typeCode != 9) {

            int foundChild = -1;       // index of the child we will end up selecting
            short ss[] = new short[2]; // reused result buffer for measureChild

            Entity[] children = ent.children;

            if (dir == 1) {
                // Scan forward, looking for the first child that passes all filters.
                for (int i = 0; i < ent.childCount; i++) {
                    GameUtil.measureChild(ss, children[i], true, ent.viewport);

                    boolean visInRange = (ent.paused && ss[1] > 0) || (!ent.paused && ss[0] > 0);
                    if (visInRange && children[i].shown) {
                        foundChild = i;
                        break;
                    }
                }

            } else {
                // Scan backward, looking for the first child that passes all filters.
                for (int i = ent.childCount - 1; i >= 0; i--) {
                    GameUtil.measureChild(ss, children[i], false, ent.viewport);

                    boolean visInRange = (ent.paused && ss[1] < 0) || (!ent.paused && ss[0] < 0);
                    if (visInRange && children[i].shown) {
                        foundChild = i;
                        break;
                    }
                }
            }

            if (foundChild >= 0) {
                Entity selected = children[foundChild];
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
        boolean skipOn = (ent.phase & 1) != 0; // bit 0: skip entries whose pending flag is clear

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

        if (doIt) {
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

        arrange(ent);

        GameUtil.moveSelection(selection, false, ent);
    }

    /**
     * Positions and shows the six markers in {@code state.arrows} for the entries linked from entry {@code slot}.
     * @param slot     index of the entry in state.tiles[]
     * @param foreign  if true, mark linked entries with another owner; if false, those with the same owner
     * @param visible  master gate; when false, all markers are hidden
     */
    public static void placeArrows(int slot, boolean foreign, boolean visible, BoardState state) {
        int otherOwner = 0;

        int owner = GameUtil.ownerOf(state.tiles[slot]);

        WidgetNode node = mapWidgets(GameUtil.context.root.engine.state);

        state.active = visible;

        ByteKey offsets = (ByteKey) getSlotValue(140 + slot, node);
        ByteKey frames = (ByteKey) getSlotValue(182 + slot, node);

        state.swing = 1;
        state.swingStep = 1;

        for (int i = 0; i < 6; i++) {

            int lastFrame = state.arrowFrames[i];
            int link = state.tiles[slot].neighbours[i];

            if (link >= 0 && state.tiles[link] != null) {
                otherOwner = GameUtil.ownerOf(state.tiles[link]);
            }

            if (visible && link >= 0 && state.tiles[link] != null && (!foreign || owner != otherOwner)
                    && (foreign || owner == otherOwner)) {

                int shiftX;
                if (state.score < 0) {
                    shiftX = -state.y;
                } else if (state.score > 0) {
                    shiftX = state.y;
                } else {
                    shiftX = 0;
                }

                short x = (short) (state.anchorEntity.width / 2 - (state.cursorX - offsets.data[i * 2]) + shiftX);
                short y = (short) (state.anchorEntity.height / 2 - (state.cursorY - offsets.data[i * 2 + 1]));
                short frame = (short) frames.data[i];

                GameUtil.setSprite((AbstractSprite) getSlotValue(28 + frame, node), state.arrows[i]);

                short dx = state.swing;
                short dy = state.swing;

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

    // Sets an entity's focus flag and, when it changes, runs the matching enter or leave handling.
    //
    // When turning it on (flag=true):
    //   - resets the entity and copies its size into ent.attributes
    //   - for non-type-3 entities: resets again, toggles the engine session, clears the
    //     cursorInterrupted flag and posts -94 to the engine queue
    //
    // When turning it off (flag=false), only for non-type-3 entities:
    //   applies mode 2 to the engine session when play is possible, the cursor is not yet
    //   interrupted, the current menu has flag 2, its action is not 5, 6, 24, 7 or 14, and allClaimed holds.
    public static void setPaused(boolean flag, Entity ent) {
        if (ent.paused == flag) {
            return;
        }

        ent.paused = flag; // store the new flag

        if (flag) {
            releaseHeldKey(ent);

            short[] bounds = ent.attributes;
            copyPoint(GameUtil.makePoint(ent.width, ent.height), bounds);

            if (ent.typeCode != 3) { // non-type-3 entities need extra initialisation

                releaseHeldKey(ent);

                stopSound(ent.engine.session);

                ent.engine.state.cursorInterrupted = false;
                ent.engine.commands.route(-94);
            }
        } else {

            if (ent.typeCode != 3) {

                MenuState menu = GameUtil.firstEntry(ent.engine.menus);

                if (isSoundOn() && !ent.engine.state.cursorInterrupted && menu != null &&
                        hasFlag(2, menu) &&
                        menu.kind != 5 && menu.kind != 6 && menu.kind != 24 &&
                        menu.kind != 7 && menu.kind != 14 && isMusicLoaded(ent.engine.session.soundCells)) {

                    ent.engine.state.cursorInterrupted = true;

                    playSound(2, true, ent.engine.session);
                }
            }

        }
    }

    // Queues an input event of type c with the given code. The stored long holds the code in its
    // low 32 bits and the type in its high 32 bits.
    //
    // While interrupted or suspended only type 4 is accepted; nothing is accepted once finished.
    //   Types 0 and 1 clear the wait flag; a type-1 event that clears it while lastKey is non-zero
    //   only updates lastKey and is not queued.
    //   Type 2 marks the input as interrupted and empties the queue before adding itself.
    //   Type 4 releases the held slots and marks the input as finished.
    //
    // The queue takes at most 5 pending events for types 0 and 7, 8 for types 2 and 4, and 6 otherwise.
    public static void postEvent(int code, int c, risk risk) {

        if ((risk.interrupted || risk.suspended) &&
                c != 4) {
            return; // discard the event and return immediately
        }

        if (risk.resumePending) {
            return; // discard the event and return immediately
        }

        switch (c) {
            case 0:
            case 1:
                if (risk.wait) {
                    risk.wait = false;
                    if (c == 1) {
                        if (risk.lastEventType != 0) {
                            risk.lastEventType = c;
                            return;
                        }
                    }
                }
                break;

            case 2:
                risk.interrupted = true;

                getPlayerInput();
                risk.sound = getPlayerInput().enabled;

                if (getPlayerInput().lastFlag) {
                    PlayerInput current = getPlayerInput();
                    synchronized (getPlayerInput()) {
                        for (int i = 0; i < 1; i++) {
                            stopPlayback(current.slots[i].track);
                        }
                    }
                } else {
                    getPlayerInput();
                    getPlayerInput().enabled = true;
                    GameUtil.stopAllSounds(getPlayerInput());
                }

                GameUtil.vibrateDisplay(0, GameUtil.getDisplay());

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

                getPlayerInput();
                getPlayerInput().enabled = false;
                risk.resumePending = true;
                break;

            default:
                break;
        }

        int maxCap;

        synchronized (risk.events) {
            switch (c) {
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

            boolean ok = true;
            if (risk.eventCount >= maxCap) {
                ok = false;
            }

            if (ok) {
                long packed = (code & 0xffffffffL) | ((long) c << 32);
                risk.lastEventType = c;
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
                int tileOffsetY = (rowY - y) % tileHeight;
                int tileEndY = endY - rowY + tileOffsetY;
                if (tileHeight < tileEndY) {
                    tileEndY = tileHeight;
                }
                rowStep = tileEndY - tileOffsetY;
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
                SaveRecord record = new SaveRecord(group.storeName, (byte) 1, GameUtil.sizeOf(group));
                GameUtil.writeInt(268681216, record);
                GameUtil.writeInt(++group.saveCount, record);

                for (int i = 0; i < group.partCount; i++) {
                    Buffer part = group.parts[i];
                    part.pos = 0;
                    GameUtil.writeInt(part.full ? 1 : 0, record);
                    GameUtil.writeBytes(part.bytes, part.capacity, record);
                    part.changed = false;
                }

                finishSave(record);
            }

            int status = 0;

        } else {

            ByteKey storeName = group.storeName;
            RecordStore store = null;
            boolean exists = true;
            try {
                store = RecordStore.openRecordStore(decodeString(storeName), false);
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

                if (record.valid && readInt(record) == 268681216) {
                    group.saveCount = readInt(record);

                    for (int i = 0; i < group.partCount; i++) {
                        Buffer part = group.parts[i];
                        part.pos = 0;
                        GameUtil.setFull(readInt(record) == 1, part);

                        byte[] payload = record.payload;
                        int offset = record.offset;
                        byte[] bytes = part.bytes;
                        int capacity = part.capacity;
                        System.arraycopy(payload, offset, bytes, 0, capacity);

                        record.offset += capacity;
                        part.changed = false;
                    }
                }

                finishSave(record);
            }

            int status = 0;
        }

        return true;
    }

    /* Lazily build and cache the node tree rooted at {@code key} in {@code list}. */
    private static Cell loadBranch(int key, short tag, int context, AssetLoader list) {
        int[] childKeys = new int[5];
        int childCount = GameUtil.listDependencies(key, childKeys, list);

        Cell slot = GameUtil.slotAt(key, list);

        int cached = slot != null && slot.node != null ? 1 : 0;
        WidgetNode node;

        if (cached == 0) {
            SaveStore source = list.storage;
            int id = extractBits(key, 1073709056, 15);
            node = new WidgetNode();
            node.store = source;
            node.resourceId = (short) id;
            node.limit = childCount;
            node.children = new WidgetNode[childCount];

        } else {
            node = slot.node;
        }

        for (int i = 0; i < childCount; i++) {
            Cell child = loadBranch(childKeys[i], tag, context, list);
            if (cached == 0) {
                node.children[i] = child.node;
            }
        }

        if (!isComplete(node)) {

            boolean needsLoad = (node.loadState == 6 || node.loadState == 0);
            if (needsLoad) {

                boolean deferred = !list.loadAtOnce;

                WidgetNode pendingNode = node;

                boolean isDebug = GameUtil.debug;

                if (isDebug) {
                    Runtime.getRuntime().gc();
                }

                if (deferred) {
                    // queue for later loading
                    Vector queue = GameUtil.context.loadQueue;
                    pendingNode.loadState = 1;
                    queue.addElement(pendingNode);
                } else {
                    // load immediately
                    pendingNode.loadState = 1;
                    GameUtil.loadNow(pendingNode);
                }
            }
        }

        if (cached == 0) {

            int index = extractBits(key, 32767, 0);
            slot = list.cells[index];

            if (slot == null) {
                Cell created = new Cell();
                slot = created;
                list.cells[index] = created;
            }
            slot.node = node;
            slot.key = key;
        }
        slot.refCount = addToBitField(slot.refCount, 1, 16383, 0);
        return slot;
    }

    // Lays out the children as rows spaced by gap inside the first container (ent.viewport).
    // When the rows do not fit, the container height is cut down to whole rows and the second
    // container is moved to the bottom. Wires ent.backArrow and ent.forwardArrow to the two markers
    // inside the second container.
    public static void layoutRows(Entity ent, int gap) {

        Entity labelRef = GameUtil.childAt(0, ent);
        Entity markerRef = GameUtil.childAt(1, ent);

        Entity firstMarker = GameUtil.childAt(0, markerRef);
        Entity secondMarker = GameUtil.childAt(1, markerRef);

        short width = ent.width;
        short height = ent.height;
        int visibleHeight = height;
        short markerHeight = markerRef.height;

        ent.forwardArrow = secondMarker;
        ent.backArrow = firstMarker;

        ent.viewport = labelRef;

        int count = ent.childCount;
        short rowHeight = getChild(0, ent).height;
        int totalRowHeight = count * rowHeight + (count - 1) * gap;

        if (totalRowHeight > height) {
            int step = rowHeight + gap;
            visibleHeight = (height - markerHeight) / step * step;

            setPosition(markerRef.x, (short) (height - markerHeight), markerRef);
        }

        setSize(width, (short) visibleHeight, labelRef);

        int y = 0;

        for (int i = 0; i < count; i++) {
            Entity row = getChild(i, ent);
            setPosition((short) 0, (short) y, row);
            GameUtil.link(labelRef, row);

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
        if (game.players[game.currentPlayer].computer) {
            return false;
        }

        int step = state.mode > 0 ? 20 : 7;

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

            game.playScreen.level.remaining = 20000;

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
                computePosition(state);
            }

            handled = true;
        }

        return handled;
    }
    // Places an entity at (x, y) in its parent.
    public static void setPosition(short x, short y, Entity entity) {
        GameUtil.context.root.dirty = true;
        entity.x = x;
        entity.y = y;
        GameUtil.context.root.dirty = true;
    }

    // Lets go of the held key when the game is interrupted: the key repeat of risk.run stops.
    private static void releaseHeldKey(Entity root) {
        root.mode = 0;
        root.tickCount = 0;
    }

    public static boolean reachesSameGroup(int targetId, boolean map, TileInfo root) {
        GameContext app = GameUtil.context;
        GameState gs = app.root.engine.state;
        int groupId = gs.owners[root.index];
        boolean targetFound = false;
        int[] buf = new int[42];
        int bufSize = 0;
        for (int i = 0; i < root.neighbourCount; i++) {
            int idx = root.neighbours[i];
            TileInfo e = GameUtil.tileAt(idx, root.state);
            if (e == null) continue;
            if (gs.owners[idx] != groupId) continue;
            if (idx == targetId) {
                targetFound = true;
            }
            boolean visited = false;
            for (int vi = 0; vi < bufSize; vi++) {
                if (buf[vi] == idx) { visited = true; break; }
            }
            if (!visited) {
                int bufEnd = bufSize;
                buf[bufSize++] = idx;
                // Breadth-first walk over neighbours with the same owner
                int scan = bufEnd;
                GameUtil.markTile(map, GameUtil.tileAt(idx, root.state));
                while (scan < bufSize) {
                    int cur = buf[scan++];
                    TileInfo curEntity = GameUtil.tileAt(cur, root.state);
                    for (int j = 0; j < curEntity.neighbourCount; j++) {
                        int nb = curEntity.neighbours[j];
                        TileInfo nbEntity = GameUtil.tileAt(nb, root.state);
                        if (nbEntity == null) continue;
                        if (nb == targetId) {
                            targetFound = true;
                        }
                        if (gs.owners[nb] != groupId) continue;
                        boolean nbVisited = false;
                        for (int k = 0; k < bufSize; k++) {
                            if (buf[k] == nb) { nbVisited = true; break; }
                        }
                        if (!nbVisited) {
                            buf[bufSize++] = nb;
                            GameUtil.markTile(map, GameUtil.tileAt(nb, root.state));
                        }
                    }
                }
            }
        }
        return targetFound;
    }

    public static void playSound(int index, boolean enterOrExit, Session session) {
        if (!session.soundOn) return;
        stopSound(session);
        ObjectSlot childEntity = session.player;
        SlotTriple led = session.soundCells;
        int slotId = -1;
        switch (index) {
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
        WidgetNode dlgGroup = null;
        if (index >= 0 && index < 2) {
            dlgGroup = led.sounds.node;
        } else if (index >= 2 && index < 3) {
            dlgGroup = led.music.node;
        } else if (index >= 3 && index < 17) {
            dlgGroup = led.gameSounds.node;
        }
        GameUtil.bindSlot((ObjectSlot)getSlotValue(slotId, dlgGroup), childEntity.track);
        GameUtil.setLooping(enterOrExit, session.player.track);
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
        state.attackArmies = 0;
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
        int yy = parent.children[index].height;
        while (index < n - 1) {
            parent.children[index] = parent.children[index + 1];
            Entity e = parent.children[index];
            ActorController.setPosition((short)0,(short)(index * yy), e);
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
        GameState g = app.root.engine.state;
        byte cur = g.currentPlayer;
        int idx = tile.index;
        // Count consecutive moves made by computer players
        if (g.players[cur].computer) {
            ++g.streak;
        } else {
            g.streak = 0;
        }
        g.lastPlaced[cur] = idx;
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
                int aux = b[p++] & 255;
                int aux1 = b[p++] & 255;
                int aux2 = b[p++] & 255;
                arr[i] = (b[p++] & 255) | (aux << 24) | (aux1 << 16) | (aux2 << 8);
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
            AssetLoader am = root.engine.assets;
            GameUtil.unloadAsset(65538, am);
            GameUtil.unloadAsset(786456, am);
            GameUtil.unloadAsset(32769, am);
            Session s = root.engine.session;
            stopSound(s);
            closeSound(s.player.track);
            GameUtil.bindSlot((ObjectSlot)null, s.player.track);
            SlotTriple led = s.soundCells;
            if (led.music != null) {
                releaseCell(led.music);
                led.music = null;
            }
            GameUtil.unloadAsset(196614, am);
            c.value = c.value & -3;
        }
    }

    public static void paintIntersect(AbstractSprite sprite, short x, short y, short w, short h, short x2, short y2, boolean drawing, boolean mask, AbstractSprite level) {
        short left = (short)(x + level.originX);
        short top = (short)(y + level.originY);
        short clipLeft = left;
        short clipTop = top;
        short clipW = x2;
        short clipH = y2;
        // Intersect the target rectangle with the current clip
        if (!level.insideClip) {
            short cx = level.clipX;
            short cy = level.clipY;
            int clipRight = cx + level.clipWidth;
            int right = left + x2;
            int clipBottom = cy + level.clipHeight;
            int bottom = top + y2;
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
            if (drawing) {
                flags = 2;
                srcX = w + (left + x2 - (clipLeft + clipW));
            } else {
                srcX = w + (clipLeft - left);
            }
            int srcY;
            if (mask) {
                flags |= 1;
                srcY = h + (top + y2 - (clipTop + clipH));
            } else {
                srcY = h + (clipTop - top);
            }
            level.drawRegion(sprite, clipLeft, clipTop, srcX, srcY, clipW, clipH, flags);
        }
    }

    public static void disableTakenColors(SettingsScreen scr) {
        Entity lm;

        GameContext app = GameUtil.context;
        GameState gs = app.root.engine.state;
        int attacker = gs.chosenColors[0];
        int defender = gs.chosenColors[1];
        for (int i = 0; i < 6; i++) {
            if (attacker == i) {
                lm = (Entity)getSlotValue(14 + i, scr.root);
                setEnabled(false, lm);
            } else if (defender == i) {
                lm = (Entity)getSlotValue(8 + i, scr.root);
                setEnabled(false, lm);
            } else {
                lm = (Entity)getSlotValue(8 + i, scr.root);
                setEnabled(true, lm);
                lm = (Entity)getSlotValue(14 + i, scr.root);
                setEnabled(true, lm);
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

        // Отступ
        localX = x - entity.x + entity.scrollX;
        localY = y - entity.y + entity.scrollY;
        // Рекурсивный поиск
        Entity z = GameUtil.nextSibling(null, entity);
        while (z != null) {
            Entity tex = ActorController.findAt((short)localX, (short)localY, z);
            if (tex != null) {
                return tex;
            }
            z = GameUtil.nextSibling(z, entity);
        }
        return ActorController.hitIfEnabled(x, y, entity);
    }

    private static void drawText(AbstractSprite sprite, ByteKey text, short x, short y, int offset, int length, ObjectSlot data) {
        short leading;
        Palette layout = data.fontLayout;
        Pack frBuffer = data.glyphs;

        int last = offset;

        if (length == 0) {
            return;
        }
        short[] table = frBuffer.table;

        if (length < 0) {
            length = GameUtil.sizeOf(text.data) - offset;
        }
        boolean firstSym = true;
        do {
            byte code = GameUtil.mapChar(text.data[last++], layout);
            if (code == 0) continue;
            int idx = GameUtil.glyphIndex(code, layout);
            if (idx == 255) continue;
            int best = idx;
            short tx = table[idx * 8 + 6];
            leading = table[idx * 8 + 4];
            // The first glyph is shifted left by its leading
            short drawX = x;
            if (firstSym) {
                drawX = (short)(x - leading);
            }
            frBuffer.drawFrame(best, sprite, drawX, y, tx, table[idx * 8 + 7], false,false,false,false);
            x = (short)(drawX + tx + leading);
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
                int rec = GameUtil.readShort(rd.reader);
                store.startChunks[i] = rec;
            }
        }
    }

    public static void showStatusLine(ByteKey in, GameSettings settings) {
        GameContext app;
        app = GameUtil.context;
        GameState gs = app.root.engine.state;
        byte difficulty = gs.phase;
        if (difficulty == 1 || difficulty == 2 || difficulty == 4 || difficulty == 16 || difficulty == 5 || difficulty == 14 || difficulty == 15) return;
        if (gs.players[gs.currentPlayer].computer) return;
        WidgetNode dialog = GameUtil.hudWidgets(gs);
        Entity closeButton = (Entity)getSlotValue(196, dialog);
        Entity testInSubTree = (Entity)getSlotValue(195, dialog);
        setVisible(false, testInSubTree);
        if (in != null) {
            GameUtil.setText(in, closeButton);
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
        AssetLoader am = GameUtil.context.root.engine.assets;
        cell.refCount = addToBitField(cell.refCount, -1, 16383, 0);
        int bufPos = extractBits(cell.refCount, 16383, 0);
        int li = cell.key;
        if (bufPos == 0 && extractBits(am.pinCounts[extractBits(li, 32767, 0)], 65535, 0) <= 0) {
            ActorController.clearCell(cell);
        }
        int[] sids = new int[5];
        int count = GameUtil.listDependencies(li, sids, am);
        for (int i = 0; i < count; ++i) {
            releaseCell(GameUtil.slotAt(sids[i], am));
        }
    }

    public static void moveLinkBy(short dx, short dy, boolean flag, TileInfo target) {
        if (dx == 0 && dy == 0) return;
        if (flag) {
            ActorController.setPosition((short)(target.sourceEntity.x + dx), (short)(target.sourceEntity.y + dy), target.sourceEntity);
        } else {
            ActorController.setPosition((short)(target.icon.x + dx), (short)(target.icon.y + dy), target.icon);
            ActorController.setPosition(target.icon.x, (short)(target.icon.y + (target.icon.height - target.label.height) / 2), target.label);
        }
    }

    public static void setVisible(boolean v, Entity e) {
        if (e.shown != v) {
            e.shown = v;
            if (e.typeCode == 8 && e.shown && e.locked) {
                GameUtil.context.root.dirty = true;
            }
            GameUtil.context.root.dirty = true;
        }
    }

    public static void updateScrollArrows(Entity parent) {
        short[] offset;
        if (parent.forwardArrow == null || parent.childCount <= 0) {
            return;
        }
        offset = new short[2];
        Entity child = parent.viewport;
        GameUtil.measureChild(offset, GameUtil.firstChild(parent), false, child);
        Entity e2 = parent.backArrow;
        boolean e2Enabled = offset[1] < 0;
        setEnabled(e2Enabled, e2);
        child = parent.viewport;
        GameUtil.measureChild(offset, GameUtil.lastChild(parent), true, child);
        e2 = parent.forwardArrow;
        e2Enabled = offset[1] > 0;
        setEnabled(e2Enabled, e2);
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
        int hostSlot = state.capturedTile;
        BoardState manager = state.playScreen.level;
        SequenceState v = null;
        // Find the group holding the selected tile
        for (int i = 0; i < manager.continentCount && !ActorController.containsIndex(hostSlot, v = manager.continents[i]); ++i) {
        }
        int phase = state.conqueror;
        boolean ok = true;
        for (int i = 0; i < v.count; ++i) {
            int taskSlot = v.territories[i];
            if (taskSlot != hostSlot && !ActorController.isOwnedBy(phase, GameUtil.tileAt(taskSlot, v.board))) {
                ok = false;
            }
        }
        if (ok) {
            state.capturedContinent = v.index;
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
	 * <p>Shows the slots that match each paint and stores how many match it.</p>
	 */
	public static void refreshCounts(BoardState state) {
		GameState gameState = GameUtil.context.root.engine.state;

		Entity[] slots = state.continentMarks;

		for (int i=0; i<state.continentCount; i++) {
			setVisible(false, slots[i]);
		}

		for (int j=0; j<6; j++) {
			int count = 0;
			for (int i=0; i<state.continentCount; i++) {
				if (GameUtil.holdsContinent(j, state.continents[i])) {
					count ++;
					setVisible(true, slots[i]);
				}
			}
			gameState.continentCounts[j] = count;
		}
	}

	public static void addCard(short value, GameState state) {
		byte paint = state.currentPlayer;
		short[] cell = new short[9];
		for (int i = 0; i < 9; i++) {
			cell[i] = (short) state.hands[paint][i];
		}
		cell[state.cardCounts[paint]] = value;		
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
		state.cardCounts[paint] ++;
		if (state.cardCounts[paint] >= 5) {
			state.mustTrade[paint] = true;
		}
		for (int i = 0; i < 9; i++) {
			state.hands[paint][i] = cell[i]; 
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
		Engine game = GameUtil.context.root.engine;
		LoadingState arcade = game.loadingState;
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
			GameUtil.setLinked(value, arcade);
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

	public static void dispatchAll(Entity entity, byte param, int extra, byte dest, ItemBuffer buffer) {
		if ((dest == 0 || dest == 2) && entity != null && buffer.flagA) {
			dispatchEvent((Entity) null, param, extra, entity);
		}
		if (dest == 0 || dest == 1) {
			for (int j = 0; j < buffer.buffer.items.size(); j++) {
				dispatchEvent((Entity) null, param, extra, (Entity) buffer.buffer.items.elementAt(j));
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

	public static boolean hasOwnNeighbour(TileInfo tile) {
		GameState gameState = GameUtil.context.root.engine.state;
		boolean result = false;
		byte mode = gameState.currentPlayer;
		for (int c=0; c<tile.neighbourCount; c++) {
			if (GameUtil.tileAt(tile.neighbours[c], tile.state) != null) {
				if (gameState.owners[tile.neighbours[c]] == mode) {
					result = true;
				}
			}
		}
		return result;
	}

	public static boolean hasEnemyNeighbour(TileInfo tile) {
		GameState gameState = GameUtil.context.root.engine.state;
		boolean result = false;
		byte mode = gameState.currentPlayer;
		for (int c=0; c<tile.neighbourCount; c++) {
			if (GameUtil.tileAt(tile.neighbours[c], tile.state) != null) {
				if (gameState.owners[tile.neighbours[c]] != mode) {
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

	public static int readFully(byte[] b, int off, int len, ResourceReader resource) {
		int remaining = len;
		int lengthBefore = off
                + len;
		while (true) {
			int stillAmount = resource.chunkSize
                    - resource.readCount;
			if (stillAmount <= 0) {
				GameUtil.closeStream(resource);
				resource.chunk ++;
				GameUtil.openStream(resource.chunk, resource);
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

		int current = tables.attackerOdds[j][i];
		int step = tables.defenderOdds[j][i];
		int total = (current + step);

		if (value > nextLevel) {
			return (total - ((step * nextLevel) / value));
		} else {
			return (current * value)
					/ nextLevel;
		}
	}

	public static void giveFocus(Entity parent, Entity entity) {
        int relinked;
        Entity last = GameUtil.focusTarget(parent);
		Entity sibling = entity.focus;
		entity.focus = last;
		int count = 0;
		do {
			count++;
			if (last.anchor == null) {
				break;
			}
			last = last.anchor;
		} while (true);
		last = sibling;
		int len = 0;
		do {
			len++;
			if (last.anchor == null) {
				break;
			}
			last = last.anchor;
		} while (true);
		int newPrevious = count
                - len;
		relinked = newPrevious;
		GameUtil.notifyFocusChange(sibling, entity.focus, relinked);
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
		int newCount = min;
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
		k.count = newCount;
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
        short _w = (short) (newClipX2
                - x);
        short _h = (short) (newClipY2
                - y);
		renderer.graphics.setClip(x, y, _w, _h);
		renderer.graphics.fillRect(x, y, _w, _h);
	}

	public static boolean applyMatches(GameState state) {
		boolean result = false;
		int paint = state.conqueror;
		int index = state.capturedTile;
		BoardState tiles = state.playScreen.level;
		for (int j = 0; j < tiles.continentCount; j++) {
			SequenceState se = tiles.continents[j];
			if (containsIndex(index, se)) {
				if (GameUtil.holdsContinent(paint, se)) {
					state.capturedContinent = se.index;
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
	
	public static void takeTerritory(int index, GameState state) {
		int oldPaint = state.owners[index];
		if (oldPaint == -1) state.territoryCounts[state.currentPlayer] ++;
		else {
			state.territoryCounts[oldPaint] --;
			if (state.territoryCounts[oldPaint] == 0) {
				state.playerOut = oldPaint;
				state.players[oldPaint].alive = false;
			}
			state.territoryCounts[state.currentPlayer] ++;
		}
		state.owners[index] = state.currentPlayer;
	}

	public static void addArmies(short amount, TileInfo tile) {
		GameState gstate = GameUtil.context.root.engine.state;
		int newAmount = gstate.armies[tile.index] + amount;
		gstate.armies[tile.index] = newAmount;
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
		int[] ww = new int[6];
		for (int i=0; i<ww.length; i++) ww[i] = i;
		for (int i=0; i<ww.length; i++) {
			short j = (short) randomInRange(0, 5);
			if (i != j) {
				int temp = ww[i];
				ww[i] = ww[j];
				ww[j] = temp;
			}
		}
		for (int i=0; i<ww.length; i++) {
			if (ww[i] != 5) {
				gstate.colors[index] = ww[i];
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
            entity.mode = frame;
            short dx = spr.frameWidth(frame);
            short dy = spr.frameHeight(frame);
            if (entity.locked) dx = entity.width;
            if (entity.visible) dy = entity.height;
            setSize(dx, dy, entity);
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

	public static boolean isOwnedBy(int index, TileInfo tile) {
		if (GameUtil.context.root.engine.state.owners[tile.index] == index) return true;
		return false;
	}

	public static int glyphWidth(byte b, boolean none, boolean flipped, ObjectSlot objSlot) {
		return charAdvance(objSlot.glyphs, b, none, flipped, true, objSlot.fontLayout);
	}

	public static int findIndex(Entity splitter, int refValue) {
		int count = splitter.childCount;
		for (int i = 0; i < count; i++) {
			if (getChild(i, splitter).command == refValue) {
				return i;
			}
		}
		return -1;
	}
	
	private static void releaseCursor(Entity entity) {
		moveSelection(entity.mode, true, entity);
	}

	public static void setFont(ObjectSlot slot, Entity entity) {
		if (entity.font != slot) {
			entity.font = slot;
			if (slot == null) {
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
