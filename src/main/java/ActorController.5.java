import java.util.Vector;
import javax.microedition.rms.RecordStore;

public class ActorController {

    // Moves the selection of a list entity one step: dir == 1 moves forward, any other value backward.
    // Type-9 entities keep an index cursor (optionally wrapping and skipping entries whose pending flag is clear);
    // the others select the next child lying in that direction relative to ent.left.
    private static void moveSelection(int dir, boolean doIt, Entity ent) {
        if (ent.typeCode != 9) {

            int foundChild = -1;       // index of the child we will end up selecting
            short ss[] = new short[2]; // reused result buffer for measureChild

            Entity[] children = ent.children;

            if (dir == 1) {
                // Scan forward, looking for the first child that passes all filters.
                for (int i = 0; i < ent.handle; i++) {
                    GameUtil.measureChild(ss, children[i], true, ent.left);

                    boolean visInRange = (ent.paused && ss[1] > 0) || (!ent.paused && ss[0] > 0);
                    if (visInRange && children[i].initialized) {
                        foundChild = i;
                        break;
                    }
                }

            } else {
                // Scan backward, looking for the first child that passes all filters.
                for (int i = ent.handle - 1; i >= 0; i--) {
                    GameUtil.measureChild(ss, children[i], false, ent.left);

                    boolean visInRange = (ent.paused && ss[1] < 0) || (!ent.paused && ss[0] < 0);
                    if (visInRange && children[i].initialized) {
                        foundChild = i;
                        break;
                    }
                }
            }

            if (foundChild >= 0) {
                Entity selected = children[foundChild];
                if (selected instanceof Entity && GameUtil.hasBit(((Entity) selected).typeCode, (byte) 8)) {
                    moveBy((short) 0, (short) (dir * getLayerIndex((Entity) children[foundChild])), ent.left);
                } else {
                    GameUtil.setOwner(children[foundChild], dir == 1, ent.left);
                }

                if (ent.typeCode != 9) {
                    relinkNeighbours(ent);
                } else {
                    GameUtil.relink(ent);
                }

                dispatchEvent(ent, -106, 0, ent);
            }

            return;
        }

        // Type-9 branch: advance an integer cursor while respecting wrap-around and skip flags.
        int start = ent.mode; // remember the starting index so we can detect full wrap-around
        int index = start;
        int count = ent.handle;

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
                if (skipOn && !((Entity) ent.children[index]).pending) {
                    index = ent.mode;
                }
                break;
            }
        } while (skipOn && !((Entity) ent.children[index]).pending);

        if (doIt) {
            if (ent.tickCount != ent.mode) {
                ent.mode = ent.tickCount;
            }

            GameUtil.placeSprites(index, true, true, false, ent);
        } else {
            ent.mode = index;
        }
    }

    // Lays out a horizontal strip: the children sit side by side in the first container, and the two
    // markers of the second container are centred vertically at its left and right ends.
    // Wires ent.left to the strip, ent.right to the left marker and ent.previousLink to the right marker,
    // then applies the selection step given by selection.
    public static void layoutNodes(Entity ent, int selection) {

        Entity strip = (Entity) GameUtil.childAt(0, ent);
        Entity frame = (Entity) GameUtil.childAt(1, ent);
        Entity first = getChild(0, ent);

        Entity leftMarker = (Entity) GameUtil.childAt(0, frame);
        Entity rightMarker = (Entity) GameUtil.childAt(1, frame);

        short width = ent.width;
        short height = ent.height;
        short itemHeight = first.height;
        short itemY = first.lifetime;

        short markerWidth = leftMarker.width;
        short markerHeight = leftMarker.height;
        int itemWidth = width - 2 * markerWidth;                      // width of one item between the markers
        int markerY = itemY + (itemHeight - markerHeight) / 2;       // vertical centre offset for the markers

        GameUtil.setPosition(markerWidth, itemY, strip);
        setSize((short) itemWidth, itemHeight, strip);

        ent.previousLink = rightMarker;
        ent.right = leftMarker;
        ent.left = strip;

        setSize(width, height, frame);
        GameUtil.setPosition((short) 0, (short) 0, frame);

        GameUtil.setPosition((short) 0, (short) markerY, leftMarker);
        GameUtil.setPosition((short) (width - markerWidth), (short) markerY, rightMarker);

        int count = ent.handle;
        int x = 0;

        for (int i = 0; i < count; i++) {
            Entity item = getChild(i, ent);
            setSize((short) itemWidth, itemHeight, item);
            GameUtil.setPosition((short) x, itemY, item);
            GameUtil.linkItem(strip, item);
            Entity label = (Entity) GameUtil.childAt(0, item);
            setSize((short) itemWidth, label.height, label);

            GameUtil.setPosition(label.timeout, (short) ((itemHeight - label.height) / 2), label);

            x += itemWidth;
        }

        arrange(ent);

        GameUtil.moveSelection(selection, false, ent);
    }

    /**
     * Positions and shows the six markers in {@code state.arrows} for the entries linked from entry {@code slot}.
     * @param slot     index of the entry in state.children[]
     * @param foreign  if true, mark linked entries with another owner; if false, those with the same owner
     * @param visible  master gate; when false, all markers are hidden
     */
    public static void placeSprites(int slot, boolean foreign, boolean visible, GameState2 state) {
        int otherOwner = 0;

        int owner = GameUtil.ownerId(state.children[slot]);

        WidgetNode node = readNode(((Entity) GameUtil.engine.handle).engine.gameState);

        state.active = visible;

        ByteKey offsets = (ByteKey) resourceAt(140 + slot, node);
        ByteKey frames = (ByteKey) resourceAt(182 + slot, node);

        state.arrowOffset = 1;
        state.arrowStep = 1;

        for (int i = 0; i < 6; i++) {

            int lastFrame = state.stats[i];
            int link = state.children[slot].handle2[i];

            if (link >= 0 && state.children[link] != null) {
                otherOwner = GameUtil.ownerId(state.children[link]);
            }

            if (visible && link >= 0 && state.children[link] != null && (!foreign || owner != otherOwner)
                    && (foreign || owner == otherOwner)) {

                int shiftX;
                if (state.score < 0) {
                    shiftX = -state.shift;
                } else if (state.score > 0) {
                    shiftX = state.shift;
                } else {
                    shiftX = 0;
                }

                short x = (short) (state.viewport.width / 2 - (state.scrollX - offsets.data[i * 2]) + shiftX);
                short y = (short) (state.viewport.height / 2 - (state.scrollY - offsets.data[i * 2 + 1]));
                short frame = (short) frames.data[i];

                GameUtil.drawAt((AbstractSprite) resourceAt(28 + frame, node), state.arrows[i]);

                short dx = (short) state.arrowOffset;
                short dy = (short) state.arrowOffset;

                if (lastFrame == 1 || lastFrame == 5) {
                    dx = 0;
                } else if (lastFrame == 3 || lastFrame == 7) {
                    dy = 0;
                }

                if (lastFrame == 0 || lastFrame == 1 || lastFrame == 2) {
                    dy = (short) (state.arrowOffset * -1);
                }

                if (lastFrame == 0 || lastFrame == 6 || lastFrame == 7) {
                    dx = (short) (state.arrowOffset * -1);
                }

                GameUtil.placeAt((short) (x + dx), (short) (y + dy), state.arrows[i]);
                setVisible(true, state.arrows[i]);
                state.stats[i] = frame;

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
    //   interrupted, the current menu has flag 2, its action is not 5, 6, 24, 7 or 14, and isFull holds.
    public static void setFocused(boolean flag, Entity ent) {
        if (ent.paused == flag) {
            return;
        }

        ent.paused = flag; // store the new flag

        if (flag) {
            resetActor(ent);

            short[] bounds = ent.attributes;
            copyPoint(GameUtil.pointOf(ent.width, ent.height), bounds);

            if (ent.typeCode != 3) { // non-type-3 entities need extra initialisation

                resetActor(ent);

                toggle(ent.engine.session);

                ent.engine.gameState.cursorInterrupted = false;
                ent.engine.queue.post(-94);
            }
        } else {

            if (ent.typeCode != 3) {

                MenuState menu = GameUtil.stateOf(ent.engine.currentMenu);

                if (canPlay() && !ent.engine.gameState.cursorInterrupted && menu != null &&
                        hasFlag(2, menu) &&
                        menu.action != 5 && menu.action != 6 && menu.action != 24 &&
                        menu.action != 7 && menu.action != 14 && isFull(ent.engine.session.gameState)) {

                    ent.engine.gameState.cursorInterrupted = true;

                    applyMode(2, true, ent.engine.session);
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

        if (risk.finished) {
            return; // discard the event and return immediately
        }

        switch (c) {
            case 0:
            case 1:
                if (risk.wait) {
                    risk.wait = false;
                    if (c == 1) {
                        if (risk.lastKey != 0) {
                            risk.lastKey = c;
                            return;
                        }
                    }
                }
                break;

            case 2:
                risk.interrupted = true;

                input();
                risk.sound = input().held;

                if (input().pressed) {
                    PlayerInput current = input();
                    synchronized (input()) {
                        for (int i = 0; i < 1; i++) {
                            readNode(current.slots[i].target);
                        }
                    }
                } else {
                    input();
                    input().held = true;
                    GameUtil.pause(input());
                }

                GameUtil.postKey(0, GameUtil.ready());

                synchronized (risk.keys) {
                    risk.pending = 0;
                }
                break;

            case 4:
                if (input().pressed) {
                    PlayerInput current = input();
                    synchronized (input()) {
                        for (int i = 0; i < 1; i++) {
                            if (isFull(current.slots[i].target)) {
                                GameUtil.release(current.slots[i].target);
                            }
                        }
                    }
                }

                input();
                input().held = false;
                risk.finished = true;
                break;

            default:
                break;
        }

        int maxCap;

        synchronized (risk.keys) {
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
            if (risk.pending >= maxCap) {
                ok = false;
            }

            if (ok) {
                long packed = (code & 0xffffffffL) | ((long) c << 32);
                risk.lastKey = c;
                risk.keys[risk.pending++] = packed;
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
    public static void drawClipped(AbstractSprite source, short tileWidth, short tileHeight, short insetX,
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

                    target.tiling = true;

                    paintIntersect(source, (short) (colX + padLeft), (short) (rowY + padTop),
                            (short) (srcX + srcOffsetX), (short) (srcY + srcOffsetY), (short) colWidth,
                            (short) rowHeight, false, false, target);
                }
            }

            target.tiling = false;
        }
    }

    /**
     * With a non-zero {@code mode}, writes all parts of {@code group} to its record store when any part is marked,
     * clearing the marks. With {@code mode == 0}, reads the parts back if the record store exists.
     */
    public static boolean persistState(int mode, BlockGroup group) {
        if (mode != 0) {

            boolean writing = false;
            for (int i = 0; i < group.size; i++) {
                if (group.parts[i].ready) {
                    writing = true;
                    break;
                }
            }

            if (writing) {
                SaveRecord record = new SaveRecord(group.store, (byte) 1, GameUtil.sizeOf(group));
                GameUtil.writeInt(268681216, record);
                GameUtil.writeInt(++group.groupId, record);

                for (int i = 0; i < group.size; i++) {
                    Buffer part = group.parts[i];
                    part.pos = 0;
                    GameUtil.writeInt(part.full ? 1 : 0, record);
                    GameUtil.writeBytes(part.bytes, part.capacity, record);
                    part.ready = false;
                }

                writeRecord(record);
            }

            int status = 0;

        } else {

            ByteKey storeName = group.store;
            RecordStore store = null;
            boolean exists = true;
            try {
                store = RecordStore.openRecordStore(toStr(storeName), false);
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
                SaveRecord record = new SaveRecord(group.store, (byte) 0, GameUtil.sizeOf(group));
                GameUtil.closeStream(group);

                if (record.valid && readInt(record) == 268681216) {
                    group.groupId = readInt(record);

                    for (int i = 0; i < group.size; i++) {
                        Buffer part = group.parts[i];
                        part.pos = 0;
                        GameUtil.setFull(readInt(record) == 1, part);

                        byte[] payload = record.payload;
                        int offset = record.offset;
                        byte[] bytes = part.bytes;
                        int capacity = part.capacity;
                        System.arraycopy(payload, offset, bytes, 0, capacity);

                        record.offset += capacity;
                        part.ready = false;
                    }
                }

                writeRecord(record);
            }

            int status = 0;
        }

        return true;
    }

    /* Lazily build and cache the node tree rooted at {@code key} in {@code list}. */
    private static ObjectSlot loadBranch(int key, short tag, int context, ObjectList list) {
        int[] childKeys = new int[5];
        int childCount = GameUtil.countChildren(key, childKeys, list);

        ObjectSlot slot = GameUtil.slotAt(key, list);

        int cached = slot != null && slot.kind != null ? 1 : 0;
        WidgetNode node;

        if (cached == 0) {
            ResourceStore source = list.store;
            int id = extractBits(key, 1073709056, 15);
            node = new WidgetNode();
            node.source = source;
            node.id = (short) id;
            node.childCount = childCount;
            node.children = new WidgetNode[childCount];

        } else {
            node = slot.kind;
        }

        for (int i = 0; i < childCount; i++) {
            ObjectSlot child = loadBranch(childKeys[i], tag, context, list);
            if (cached == 0) {
                node.children[i] = child.kind;
            }
        }

        if (!isComplete(node)) {

            boolean needsLoad = (node.state == 6 || node.state == 0);
            if (needsLoad) {

                boolean deferred = !list.loaded;

                WidgetNode pendingNode = node;

                boolean isDebug = GameUtil.debug;

                if (isDebug) {
                    Runtime.getRuntime().gc();
                }

                if (deferred) {
                    // queue for later loading
                    Vector queue = GameUtil.engine.loadQueue;
                    pendingNode.state = 1;
                    queue.addElement(pendingNode);
                } else {
                    // load immediately
                    pendingNode.state = 1;
                    GameUtil.loadNow(pendingNode);
                }
            }
        }

        if (cached == 0) {

            int index = extractBits(key, 32767, 0);
            slot = list.cells[index];

            if (slot == null) {
                ObjectSlot created = new ObjectSlot();
                slot = created;
                list.cells[index] = created;
            }
            slot.kind = node;
            slot.viewPart = key;
        }
        slot.controlPart = updateBits(slot.controlPart, 1, 16383, 0);
        return slot;
    }

    // Lays out the children as rows spaced by gap inside the first container (ent.left).
    // When the rows do not fit, the container height is cut down to whole rows and the second
    // container is moved to the bottom. Wires ent.right and ent.previousLink to the two markers
    // inside the second container.
    public static void layoutRows(Entity ent, int gap) {

        Entity labelRef = (Entity) GameUtil.childAt(0, ent);
        Entity markerRef = (Entity) GameUtil.childAt(1, ent);

        Entity firstMarker = (Entity) GameUtil.childAt(0, markerRef);
        Entity secondMarker = (Entity) GameUtil.childAt(1, markerRef);

        short width = ent.width;
        short height = ent.height;
        int visibleHeight = height;
        short markerHeight = markerRef.height;

        ent.previousLink = secondMarker;
        ent.right = firstMarker;

        ent.left = labelRef;

        int count = ent.handle;
        short rowHeight = getChild(0, ent).height;
        int totalRowHeight = count * rowHeight + (count - 1) * gap;

        if (totalRowHeight > height) {
            int step = rowHeight + gap;
            visibleHeight = (height - markerHeight) / step * step;

            GameUtil.setPosition(markerRef.timeout, (short) (height - markerHeight), markerRef);
        }

        setSize(width, (short) visibleHeight, labelRef);

        int y = 0;

        for (int i = 0; i < count; i++) {
            Entity row = getChild(i, ent);
            GameUtil.setPosition((short) 0, (short) y, row);
            GameUtil.linkItem(labelRef, row);

            y += rowHeight + gap;
        }

        arrange(ent);
    }

    /**
     * Handle a key action for {@code state}, depending on its move state {@code state.moveState}.
     * Returns true if the key was handled.
     */
    public static boolean handleKeyAction(int key, GameState2 state) {
        boolean handled = false;
        GameState game = ((Entity) GameUtil.engine.handle).engine.gameState;
        if (key >= 7 && key <= 16) {
            return false;
        }
        if (game.turns[game.turnIndex].locked) {
            return false;
        }

        int step = state.moveState > 0 ? 20 : 7;

        if (key == 8) {
            GameUtil.moveBy(false, step, step, state);
            handled = true;

        } else if (key == 9 || key == 1) {
            GameUtil.moveBy(false, 0, step, state);
            handled = true;

        } else if (key == 10) {
            GameUtil.moveBy(false, -step, step, state);
            handled = true;

        } else if (key == 11 || key == 3) {
            GameUtil.moveBy(false, step, 0, state);
            handled = true;

        } else if (key == 13 || key == 4) {
            GameUtil.moveBy(false, -step, 0, state);
            handled = true;

        } else if (key == 14) {
            GameUtil.moveBy(false, step, -step, state);
            handled = true;

        } else if (key == 15 || key == 2) {
            GameUtil.moveBy(false, 0, -step, state);
            handled = true;

        } else if (key == 16) {
            GameUtil.moveBy(false, -step, -step, state);
            handled = true;

        } else if (key == 20) {

            game.hud.timer.remaining = 20000;

            if (state.moveState == 3) {
                state.moveState = -1;
            } else if (state.moveState == 0) {
                setLevel(game.level, state);
            }

            handled = true;

        } else if (key == 5 && state.selection != null) {

            game.hud.timer.remaining = 20000;

            if (state.moveState == 3) {
                state.moveState = -1;
            } else if (state.moveState == 0) {
                setLevel(game.level, state);
            }

            handled = true;

        } else if (key == 18 && !game.turns[game.turnIndex].locked) {

            if (state.moveState == 3) {
                state.moveState = -1;
            } else if (state.moveState == 0) {
                computePosition(state);
            }

            handled = true;
        }

        return handled;
    }
}
