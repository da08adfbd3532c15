import java.util.Vector;

public class ActorController {

    public static boolean reachesSameGroup(int targetId, boolean map, TileInfo root) {
        Applet app = GameUtil.app;
        GameState gs = ((Entity)app.root).engine.state;
        int groupId = gs.owners[root.index];
        boolean targetFound = false;
        int[] buf = new int[42];
        int bufSize = 0;
        for (int i = 0; i < root.count; i++) {
            int idx = root.neighbours[i];
            TileInfo e = GameUtil.getTile(idx, root.board);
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
                GameUtil.markTile(map, GameUtil.getTile(idx, root.board));
                while (scan < bufSize) {
                    int cur = buf[scan++];
                    TileInfo curEntity = GameUtil.getTile(cur, root.board);
                    for (int j = 0; j < curEntity.count; j++) {
                        int nb = curEntity.neighbours[j];
                        TileInfo nbEntity = GameUtil.getTile(nb, root.board);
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
                            GameUtil.markTile(map, GameUtil.getTile(nb, root.board));
                        }
                    }
                }
            }
        }
        return targetFound;
    }

    public static void applyMode(int index, boolean enterOrExit, Session session) {
        if (!session.started) return;
        release(session);
        ObjectSlot childEntity = session.player;
        SlotTriple led = session.input;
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
            dlgGroup = led.tertiary.panel;
        } else if (index >= 2 && index < 3) {
            dlgGroup = led.secondary.panel;
        } else if (index >= 3 && index < 17) {
            dlgGroup = led.primary.panel;
        }
        GameUtil.bindSlot((ObjectSlot)getSlotValue(slotId, dlgGroup), childEntity.viewPart);
        GameUtil.setSlotActive(enterOrExit, session.player.viewPart);
        GameUtil.refreshView(session.player.viewPart);
    }

    public static void resetState(GameState state) {
        state.turnStage = 0;
        state.phase = 0;
        state.currentPlayer = 0;
        state.sourceTile = -1;
        state.targetTile = -1;
        state.focusTile = -1;
        state.hoverTile = -1;
        state.inBattle = false;
        state.attackArmies = 0;
        state.defendArmies = 0;
        state.moveArmies = 0;
        state.lastAttacker = -1;
        state.lastDefender = -1;
        state.roundCount = 0;
        for (int i = 0; i < 6; i++) {
            state.reinforcements[i] = 0;
            state.bonusArmies[i] = 0;
            state.cardCounts[i] = 0;
            state.conquered[i] = false;
            for (int j = 0; j < 9; j++) {
                state.statistics[i][j] = 0;
            }
            state.scores[i] = 0;
            state.eliminated[i] = false;
            state.tradeCount = 0;
            state.tradeValue = 0;
        }
        for (int i = 0; i < 2; i++) {
            if (state.quickStart) {
                state.showDice[i] = false;
                state.animationSpeed[i] = 0;
                state.showMoves[i] = false;
                state.showHints[i] = false;
                state.animate[i] = false;
                state.soundOn[i] = false;
                state.confirmMoves[i] = false;
            } else {
                state.showDice[i] = true;
                state.animationSpeed[i] = 2;
                state.showMoves[i] = true;
                state.showHints[i] = true;
                state.animate[i] = true;
                state.soundOn[i] = true;
                state.confirmMoves[i] = true;
            }
        }
        for (int i = 0; i < 42; i++) {
            state.owners[i] = -1;
            state.armies[i] = 0;
            state.tileLinks[i] = -1;
        }
        state.centered = false;
        for (int i = 0; i < 6; i++) {
            state.playerOrder[i] = -1;
        }
        resetTurnData(state);
        for (int i = 0; i < 6; i++) {
            state.kills[i] = 0;
            state.losses[i] = 0;
            state.lastTile[i] = -1;
        }
        state.eventCount = 0;
    }

    public static void removeChildAt(Entity parent, int index) {
        setVisible(false, parent.children[index]);
        int n = parent.handle;
        int yy = parent.children[index].height;
        while (index < n - 1) {
            parent.children[index] = parent.children[index + 1];
            Entity e = parent.children[index];
            GameUtil.setPosition((short)0,(short)(index * yy), e);
            ++index;
        }
        parent.handle = n - 1;
        GameUtil.relayout(parent);
        if (parent.typeCode != 9) {
            relinkNeighbours(parent);
        } else {
            GameUtil.refreshScroll(parent);
        }
    }

    private static void linkItem(TileInfo tile, RenderFlags fl) {
        Applet app = GameUtil.app;
        GameState s = ((Entity)app.root).engine.state;
        if (!tile.visible) {
            tile.visible = true;
            if (!GameUtil.isTileLinked(tile)) {
                markUsed(tile.index, s);
            }
            updateLinkBounds(tile);
            applyOwnerColors(tile);
            setVisible(true, tile.target);
            setVisible(true, tile.marker);
            setVisible(true, tile.badge);
        } else {
            updateLinkBounds(tile);
        }
        GameState g = ((Entity)app.root).engine.state;
        byte cur = g.currentPlayer;
        int idx = tile.index;
        // Count consecutive moves made by computer players
        if (g.players[cur].isAi) {
            ++g.aiStreak;
        } else {
            g.aiStreak = 0;
        }
        g.lastTile[cur] = idx;
    }

    public static void readData(WidgetNode in, ByteKey out) {
        int n;
        int i;
        if (out.type != 3) {
            out.hash = GameUtil.readShort(in.reader);
            int sz = out.hash;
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
            short sz = ActorController.readLength(in);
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

    public static void computePosition(SaveIndex map) {
        GameState state = ((Entity)GameUtil.app.root).engine.state;
        short x;
        short y;
        if (state.centered) {
            byte phase = state.phase;
            if (map.docked) {
                x = (short) (map.centerX - map.width / 2 - map.marginX);
            } else if (phase == 44) {
                x = (short) (map.centerX - map.display.width / 2);
            } else {
                x = (short) (map.display.width / 2 - map.centerX);
            }
            y = (short) (map.centerY - map.height / 2);
        } else {
            map.zoom = 1;
            x = (short) (map.centerX - map.focusX * map.width / map.viewWidth);
            y = (short) (map.centerY - map.focusY * map.height / map.viewHeight);
        }
        map.positioned = true;
        map.offsetX = x;
        map.offsetY = y;
    }

    public static void buildPanel(Layout layout) {
        GameState state = ((Entity)GameUtil.app.root).engine.state;
        WidgetNode panel = GameUtil.getInfoPanel(state);
        Entity countLabel = (Entity) getSlotValue(214, panel);
        int cards = state.cardCounts[state.currentPlayer];
        GameUtil.setText(new ByteKey(cards, 3), countLabel);
        Entity colorIcon = (Entity) getSlotValue(213, panel);
        GameUtil.setImage((AbstractSprite) getSlotValue(201 + state.playerColors[state.currentPlayer], panel), colorIcon);
        Entity tradeButton = (Entity) getSlotValue(12, GameUtil.getStatusPanel(state));
        if (cards <= 0) {
            setVisible(false, tradeButton);
            return;
        }
        setVisible(true, tradeButton);
    }

    public static void releaseResources(Counter c) {
        if ((c.value & 2) != 0) {
            Applet app = GameUtil.app;
            Entity root = (Entity)app.root;
            AssetLoader am = root.engine.assets;
            GameUtil.unloadAsset(65538, am);
            GameUtil.unloadAsset(786456, am);
            GameUtil.unloadAsset(32769, am);
            Session s = root.engine.session;
            release(s);
            detachView(s.player.viewPart);
            GameUtil.bindSlot((ObjectSlot)null, s.player.viewPart);
            SlotTriple led = s.input;
            if (led.secondary != null) {
                releasePanel(led.secondary);
                led.secondary = null;
            }
            GameUtil.unloadAsset(196614, am);
            c.value = c.value & -3;
        }
    }

    public static void paintIntersect(AbstractSprite sprite, short x, short y, short w, short h, short x2, short y2, boolean drawing, boolean mask, AbstractSprite level) {
        short left = (short)(x + level.translateX);
        short top = (short)(y + level.translateY);
        short clipLeft = left;
        short clipTop = top;
        short clipW = x2;
        short clipH = y2;
        // Intersect the target rectangle with the current clip
        if (!level.unclipped) {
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

    public static void updateSlots(SettingsScreen scr) {
        Entity lm;

        Applet app = GameUtil.app;
        GameState gs = ((Entity)app.root).engine.state;
        int attacker = gs.playerColors[0];
        int defender = gs.playerColors[1];
        for (int i = 0; i < 6; i++) {
            if (attacker == i) {
                lm = (Entity)getSlotValue(14 + i, scr.panel);
                setEnabled(false, lm);
            } else if (defender == i) {
                lm = (Entity)getSlotValue(8 + i, scr.panel);
                setEnabled(false, lm);
            } else {
                lm = (Entity)getSlotValue(8 + i, scr.panel);
                setEnabled(true, lm);
                lm = (Entity)getSlotValue(14 + i, scr.panel);
                setEnabled(true, lm);
            }
        }
    }

    public static void initRoot(Entity root) {
        root.initialized = true;
        root.active = true;
        root.stage = -1;
        root.data = new short[28];
        root.dirty = true;
        root.mode = 0;
        root.locked = true;
        root.phase = 0;
        root.attributes = new short[2];
        root.next = new Entity(12);
        Applet app = GameUtil.app;
        app.root = root;
        root.sibling = root;
        short[] view = GameUtil.screen.viewport;
        GameUtil.setBounds(view[0], view[1], view[2], view[3], root);
        if (app.camera == null) {
            app.camera = new KeyBindings();
        }
    }

    public static Entity findAt(short x, short y, Entity entity) {
        int localX;
        int localY;

        if (entity.typeCode == 2 || entity.typeCode == 8 || entity.typeCode == 15 || entity.typeCode == 19 || entity.typeCode == 10) {
            return ActorController.findAt2(x, y, entity);
        }
        if (!entity.initialized || !ActorController.containsPoint(x, y, entity)) {
            return null;
        }

        // Отступ
        localX = x - entity.timeout + entity.posX;
        localY = y - entity.lifetime + entity.speed;
        // Рекурсивный поиск
        Entity z = entity.parent;
        while (z != null) {
            Entity tex = ActorController.findAt((short)localX, (short)localY, z);
            if (tex != null) {
                return tex;
            }
            z = GameUtil.nextSibling(z, entity);
        }
        return ActorController.findAt2(x, y, entity);
    }

    private static void drawText(AbstractSprite sprite, ByteKey text, short x, short y, int offset, int length, ObjectSlot data) {
        short leading;
        FontLayout layout = data.controlPart;
        Pack frBuffer = data.effectPart;

        int last = offset;

        if (length == 0) {
            return;
        }
        short[] table = frBuffer.table;

        if (length < 0) {
            length = GameUtil.textLength(text.data) - offset;
        }
        boolean firstSym = true;
        do {
            byte code = GameUtil.mapChar(text.data[last++], (Palette)layout);
            if (code == 0) continue;
            int idx = GameUtil.glyphIndex(code, (Palette)layout);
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
            store.reader = new ResourceReader(store.store);
            WidgetNode rd = new WidgetNode();
            rd.reader = store.reader;
            GameUtil.readShort(rd.reader);
            GameUtil.readShort(rd.reader);
            short n = ActorController.readLength(rd);
            store.records = new int[(n + 1)];
            for (int i = 0; i < n; ++i) {
                int rec = GameUtil.readShort(rd.reader);
                store.records[i] = rec;
            }
        }
    }

    public static void applySnapshot(ByteKey in, Layout settings) {
        Applet app;
        app = GameUtil.app;
        GameState gs = ((Entity)app.root).engine.state;
        byte difficulty = gs.difficulty;
        if (difficulty == 1 || difficulty == 2 || difficulty == 4 || difficulty == 16 || difficulty == 5 || difficulty == 14 || difficulty == 15) return;
        if (gs.players[gs.currentPlayer].isAi) return;
        WidgetNode dialog = GameUtil.getInfoPanel(gs);
        Entity closeButton = (Entity)getSlotValue(196, dialog);
        Entity testInSubTree = (Entity)getSlotValue(195, dialog);
        setVisible(false, testInSubTree);
        if (in != null) {
            GameUtil.setText(in, closeButton);
        }
    }

    public static void applyOwnerColors(TileInfo tile) {
        GameState state = ((Entity)GameUtil.app.root).engine.state;
        if (state.ownerColorsHidden) {
            return;
        }
        WidgetNode panel = getMapPanel(state);
        int owner = state.owners[tile.index];
        if (owner < 0) {
            return;
        }
        GameUtil.setImage((AbstractSprite) getSlotValue(8 + state.playerColors[owner], panel), tile.target);
        GameUtil.setImage((AbstractSprite) getSlotValue(120 + state.playerColors[owner], panel), tile.marker);
    }

    public static void setEnabled(boolean enabled, Entity e) {
        if (enabled == e.dirty) return;
        if (!enabled) {
            GameUtil.clearFocus(e);
            GameUtil.setPressed(false, false, e);
        }
        e.dirty = enabled;
        ActorController.dispatchEvent(e, -126, enabled ? 1 : 0, e);
        if (!e.dirty && isDescendantOf(GameUtil.app.root.sibling, e)) {
            relinkChain(e, GameUtil.app.root);
        }
    }

    public static void refreshBuffer(Cell cell) {
        AssetLoader am = ((Entity)GameUtil.app.root).engine.assets;
        cell.index = mergeBits(cell.index, -1, 16383, 0);
        int bufPos = extractBits(cell.index, 16383, 0);
        int li = cell.capacity;
        if (bufPos == 0 && extractBits(am.levels[extractBits(li, 32767, 0)], 65535, 0) <= 0) {
            ActorController.freeCell(cell);
        }
        int[] sids = new int[5];
        int count = GameUtil.collectDependents(li, sids, am);
        for (int i = 0; i < count; ++i) {
            releaseResource(GameUtil.getAsset(sids[i], am));
        }
    }

    public static void moveLinkBy(short dx, short dy, boolean flag, TileInfo target) {
        if (dx == 0 && dy == 0) return;
        if (flag) {
            GameUtil.moveBy(dx, dy, target.marker);
        } else {
            GameUtil.moveBy(dx, dy, target.target);
            GameUtil.setPosition(target.target.timeout, (short)(target.target.lifetime + (target.target.height - target.badge.height) / 2), target.badge);
        }
    }

    public static void setVisible(boolean v, Entity e) {
        if (e.initialized != v) {
            e.initialized = v;
            if (e.typeCode == 8 && e.initialized && e.locked) {
                GameUtil.app.root.dirty = true;
            }
            GameUtil.app.root.dirty = true;
        }
    }

    public static void relinkNeighbours(Entity parent) {
        short[] offset;
        if (parent.previousLink == null || parent.handle <= 0) {
            return;
        }
        offset = new short[2];
        Entity child = parent.left;
        GameUtil.measureScroll(offset, GameUtil.firstVisible(parent), false, child);
        Entity e2 = parent.up;
        boolean e2Enabled = offset[1] < 0;
        setEnabled(e2Enabled, e2);
        child = parent.left;
        GameUtil.measureScroll(offset, GameUtil.lastVisible(parent), true, child);
        e2 = parent.previousLink;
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
            if (!ActorController.applyAction(source, message, parameter, current)) continue;
            return;
        } while ((current = current.anchor) != null);
    }

    public static boolean findMatchingSlot(GameState state) {
        boolean matched = false;
        int hostSlot = state.selectedTile;
        SaveIndex manager = state.world.map;
        SequenceState v = null;
        // Find the group holding the selected tile
        for (int i = 0; i < manager.groupCount && !ActorController.containsIndex(hostSlot, v = manager.groups[i]); ++i) {
        }
        int phase = state.activeOwner;
        boolean ok = true;
        for (int i = 0; i < v.phase; ++i) {
            int taskSlot = v.history[i];
            if (taskSlot != hostSlot && !ActorController.matchesOwner(phase, GameUtil.getTile(taskSlot, v.task))) {
                ok = false;
            }
        }
        if (ok) {
            state.capturedGroup = v.index;
            matched = true;
        }
        return matched;
    }

    public static void storeSnapshot(short[] values, Entity entity) {
        if (entity.attributes[0] != values[0] || entity.attributes[1] != values[1] || entity.attributes[2] != values[2]) {
            entity.attributes[0] = values[0];
            entity.attributes[1] = values[1];
            entity.attributes[2] = values[2];
            GameUtil.app.root.dirty = true;
        }
    }
}
