public class ActorController {

    public static void handleInput(int tileIndex, GameState2 state) {
        if (state.moved) {
            return;
        }

        GameState game = ((Entity) Core.session.handle).engine.state;
        byte mode = game.stateCode;
        RenderFlags emptyFlags = game.flags[game.current];
        byte counterIndex = game.current;
        TileInfo tile = state.tiles[tileIndex];

        switch (mode) {
            case 4: {
                if (game.counts[game.current] == 0) {
                    return;
                }

                if (Core.isLocked(tile) && (!matchesOwner((int) counterIndex, tile) || !isFull(game))) {
                    Core.playSound(700);
                    return;
                }

                if (!game.flags[game.current].enabled) {
                    SettingsScreen settings = game.holder.settings;
                    game.phaseCode = 14;
                    Core.openPanel((byte) 3, settings);
                    settings.columns = game.current;
                    moveSelection(16, false, ((Entity) Core.session.handle).engine.cursor);
                }

                game.holder.settings.maxTimer = 6000;
                addToCounter((short) 1, tile);
                adjustRemaining(-1, game);
                linkItem(tile, emptyFlags);
                Core.refreshPanel(game.holder.settings);

                Core.advanceTurn(game);

                if (Core.checkWin(game) || isFull(game)) {
                    processState((byte) 42, game);
                }

                if (game.turns == 2 && game.passes[game.current] == 0) {
                    processState((byte) 55, game);
                }
                return;
            }
            case 6: {
                if (game.counts[game.current] == 0) {
                    return;
                }

                if (Core.isLocked(tile) && (!matchesOwner((int) counterIndex, tile) || !isFull(game))) {
                    Core.playSound(700);
                    return;
                }

                if (!game.flags[game.current].enabled) {
                    moveSelection(16, false, ((Entity) Core.session.handle).engine.cursor);
                }

                addToCounter((short) 1, tile);
                adjustRemaining(-1, game);
                linkItem(tile, emptyFlags);
                Core.refreshPanel(game.holder.settings);

                Core.advanceTurn(game);
                RenderFlags flags = game.flags[game.current];

                if (Core.checkWin(game)) {
                    processState((byte) 42, game);
                    return;
                }

                if (!flags.enabled) {
                    // True while the current player owns no cell holding more than one unit.
                    boolean onIce = true;
                    for (int i = 0; i < 42; i++) {
                        if ((game.owners[i] == game.current) && (game.values[i] > 1)) {
                            onIce = false;
                        }
                    }

                    if (onIce) {
                        processState((byte) 32, game);
                        return;
                    }
                }

                while (game.counts[game.current] == 0) {
                    Core.advanceTurn(game);
                }
                return;
            }
            case 12: {
                if (game.counts[game.current] == 0) {
                    return;
                }

                if (!isOwned(tile)) {
                    if (state.stage != 0) {
                        return;
                    }
                    Core.playSound(700);
                } else {
                    if (!game.flags[game.current].enabled) {
                        if (state.stage != 0) {
                            return;
                        }
                        moveSelection(16, false, ((Entity) Core.session.handle).engine.cursor);
                    }
                    addToCounter((short) 1, tile);
                    if (game.flags[game.current].enabled) {
                        game.bonusFlags[tile.index] = 1;
                    }
                    adjustRemaining(-1, game);
                    linkItem(tile, emptyFlags);
                    Core.refreshPanel(game.holder.settings);
                }

                if (game.counts[game.current] == 0) {
                    processState((byte) 42, game);
                }
                return;
            }
            case 21: {
                if (state.firstPick == null) {
                    if (isOwned(tile) && hasOtherSlot(tile)) {
                        if (getCellValue(tile) > 1) {
                            game.selected = tile.index;
                            state.firstPick = tile;
                            Core.setHighlighted(true, state.firstPick);
                            Core.setSelected(true, state.firstPick);
                            placeSprites(state.firstPick.index, true, true, state);
                        } else {
                            Core.playSound(700);
                        }
                    } else {
                        Core.playSound(700);
                    }
                } else if (state.firstPick == tile) {
                    Core.setHighlighted(false, state.firstPick);
                    Core.setSelected(false, state.firstPick);
                    placeSprites(state.firstPick.index, true, false, state);
                    state.firstPick = null;
                    game.selected = -1;
                } else {
                    int firstIndex = state.firstPick.index;
                    boolean adjacent = false;
                    for (int i = 0; i < tile.count; i++) {
                        int neighbor = tile.neighbors[i];
                        if (neighbor != -1 && Core.findEntity(neighbor, tile.board) != null && neighbor == firstIndex) {
                            adjacent = true;
                        }
                    }

                    if (adjacent && !isOwned(tile)) {
                        placeSprites(state.firstPick.index, true, false, state);
                        Core.setHighlighted(false, state.firstPick);
                        Core.setSelected(false, state.firstPick);
                        clearBuffers(game);
                        game.pendingIndex = tile.index;
                        state.secondPick = tile;
                        int firstValue = getCellValue(state.firstPick);
                        int secondValue = getCellValue(state.secondPick);
                        game.lastIndex = firstValue - 1;
                        game.lastValue = secondValue;
                        processState((byte) 42, game);
                    }
                }
                return;
            }
            case 36: {
                if (state.firstPick == null) {
                    if (isOwned(tile) && hasOwnSlot(tile)) {
                        if (getCellValue(tile) > 1) {
                            game.selected = tile.index;
                            state.firstPick = tile;
                            Core.setHighlighted(true, state.firstPick);
                            reachesSameGroup(state.firstPick.index, true, state.firstPick);
                            placeSprites(state.firstPick.index, false, true, state);
                            if (!emptyFlags.enabled) {
                                byte key = 0;
                                if (game.turns == 2) {
                                    key = game.current;
                                }

                                boolean ready;
                                if (game.initFlags[key]) {
                                    ready = false;
                                } else {
                                    game.initFlags[key] = true;
                                    ready = true;
                                }

                                if (ready) {
                                    game.stateCode = 34;
                                    Core.beginPlay(game.holder.settings);
                                }
                            }
                        } else {
                            Core.playSound(700);
                        }
                    } else {
                        Core.playSound(700);
                    }
                } else if (state.firstPick == tile) {
                    Core.setHighlighted(false, state.firstPick);
                    reachesSameGroup(state.firstPick.index, false, state.firstPick);
                    placeSprites(state.firstPick.index, false, false, state);
                    state.firstPick = null;
                    game.selected = -1;
                } else if (reachesSameGroup(state.firstPick.index, false, tile) && isOwned(tile)) {
                    game.pendingIndex = tile.index;
                    state.secondPick = tile;
                    if (!emptyFlags.enabled) {
                        processState((byte) 51, game);
                    } else {
                        // Move a fixed amount, or everything but one unit when no amount is set.
                        int delta = emptyFlags.offsetY;
                        GameState game2 = ((Entity) Core.session.handle).engine.state;
                        if (delta == 0) {
                            delta = getCellValue(state.firstPick) - 1;
                        }

                        int newA = getCellValue(state.secondPick) + delta;
                        int newB = getCellValue(state.firstPick) - delta;
                        game2.values[state.secondPick.index] = newA;
                        game2.values[state.firstPick.index] = newB;
                        showSlot(state.secondPick);
                        showSlot(state.firstPick);
                        Core.endTurn(state);
                        processState((byte) 42, game);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    public static void updatePhysics(int deltaTime, GameState2 state) {
        for (int i = 0; i < 6; i++) {
            int type = state.stats[i];
            short dx = (short) (state.swing);
            short dy = (short) (state.swing);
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
            Core.moveEntity(dx, dy, state.pieces[i]);
        }

        state.swing = (short) (state.swing + state.swingStep);
        if (((state.swingStep < 0) && (state.swing < -1))
                || ((state.swingStep > 0) && (state.swing > 1))) {
            state.swingStep = (short) (state.swingStep * -1);
            state.swing = (short) (state.swing + state.swingStep);
        }

        if (state.stage > 0) {
            if (state.stage < 3) {
                if ((state.stage == 1) && (state.dx == 0) && (state.dy == 0)) {
                    state.stage = 2;
                } else if (state.stage == 2) {
                    // Grow the ball by 40 per step up to 400 in both directions.
                    short currentX = state.ball.posY;
                    short currentY = state.ball.delay;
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
                        Link2 link = ((Entity) Core.session.handle).engine.link;
                        if (link.linked) {
                            Core.setLinkActive(false, link);
                        }
                        GameState game = ((Entity) Core.session.handle).engine.state;
                        if (game.finished) {
                            setVisible(true, (Entity) slotValue(5, getCurrentState(game)));
                            setVisible(true, state.partner);
                        } else {
                            setVisible(true, state.paddle);
                        }
                        Core.refreshEntity((Entity) slotValue(2, Core.buildWidget(game)));
                        state.stage = 3;
                    }
                    if (!state.ball.controlFlag) {
                        setVisible(true, state.ball);
                    }
                    setPosition(currentX, currentY, state.ball);
                } else {
                    state.moved = true;
                }
            }

            short epsX = (short) (state.paddle.posY / 2);
            short epsY = (short) (state.paddle.delay / 2);
            short leftX = (short) (state.minX + epsX);
            short rightX = (short) (state.mode - epsX);
            short topY = (short) (state.phase + epsY);
            short bottomY = (short) (state.maxY - epsY);

            if (state.moved) {
                // Shorten the pending move so the view ends inside its bounds.
                short nextX = (short) (state.posX - state.dx);
                short nextY = (short) (state.posY - state.dy);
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
                Core.moveBall(state.dx, state.dy, state);
                state.posX -= state.dx;
                state.posY -= state.dy;
                state.dx = 0;
                state.dy = 0;
                state.stepX = 0;
                state.stepY = 0;
                state.moved = false;
                return;
            }

            if ((state.stepX != 0) || (state.stepY != 0)) {
                Core.moveBall((short) state.stepX, (short) state.stepY, state);
                state.posX -= state.stepX;
                state.posY -= state.stepY;
                if (leftX < rightX) {
                    if (state.posX < leftX) {
                        Core.moveBall((short) (state.posX - leftX), (short) 0, state);
                        state.posX = leftX;
                    } else if (rightX < state.posX) {
                        Core.moveBall((short) (state.posX - rightX), (short) 0, state);
                        state.posX = rightX;
                    }
                } else {
                    Core.moveBall((short) (-state.stepX), (short) 0, state);
                    state.posX += state.stepX;
                }
                if (topY < bottomY) {
                    if (state.posY < topY) {
                        Core.moveBall((short) 0, (short) (state.posY - topY), state);
                        state.posY = topY;
                    } else if (bottomY < state.posY) {
                        Core.moveBall((short) 0, (short) (state.posY - bottomY), state);
                        state.posY = bottomY;
                    }
                } else {
                    Core.moveBall((short) 0, (short) (-state.stepY), state);
                    state.posY += state.stepY;
                }
            }
        } else if (state.stage < 0) {
            Core.resetTurn(state);
            if (state.moved) {
                Core.moveBall(state.dx, state.dy, state);
                state.offsetX -= state.dx;
                state.offsetY -= state.dy;
                Core.finishMove(true, state);
                state.dx = 0;
                state.dy = 0;
                state.stepX = 0;
                state.stepY = 0;
                state.moved = false;
            }
        } else {
            int currentSpeed = 14;

            GameState game = ((Entity) Core.session.handle).engine.state;
            if (state.delay > 0) {
                state.delay -= deltaTime;
                if (state.delay > 0) {
                    return;
                }

                selectTarget(-1, state);
                processState((byte) 47, game);
            }

            if (state.moved) {
                if ((state.stepX == 0) && (state.stepY == 0)
                        && !game.flags[game.current].enabled) {
                    Core.moveBall(state.dx, state.dy, state);
                    state.offsetX -= state.dx;
                    state.offsetY -= state.dy;
                    Core.finishMove(true, state);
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
                    processState((byte) 47, game);
                    return;
                }

                if (game.flags[game.current].enabled) {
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

                Core.moveBall(visited, currentStep, state);
                state.offsetX -= visited;
                state.offsetY -= currentStep;
                if ((state.dx == 0) && (state.dy == 0)) {
                    state.moved = false;
                    state.stepX = 0;
                    state.stepY = 0;
                }
            } else {
                Core.moveBall((short) state.stepX, (short) state.stepY, state);
                state.offsetX -= state.stepX;
                state.offsetY -= state.stepY;
            }

            if (state.kind == 2) {
                Core.finishMove(false, state);
            } else if (state.offsetX < state.round) {
                Core.moveBall((short) (state.offsetX - state.round), (short) 0, state);
                state.offsetX = state.round;
            } else if (state.winner < state.offsetX) {
                Core.moveBall((short) (state.offsetX - state.winner), (short) 0, state);
                state.offsetX = state.winner;
            }

            if (state.offsetY < state.turn) {
                Core.moveBall((short) 0, (short) (state.offsetY - state.turn), state);
                state.offsetY = state.turn;
            } else if (state.limitZ < state.offsetY) {
                Core.moveBall((short) 0, (short) (state.offsetY - state.limitZ), state);
                state.offsetY = state.limitZ;
            }
        }
    }

    public static void drawObject(AbstractSprite sprite, Entity entity) {
        byte typeCode = entity.typeCode;

        if (typeCode == 19) {
            sprite.drawImage(entity.timeout, entity.lifetime, entity.posY, entity.delay,
                    entity.visible, entity.attributes[0], entity.attributes[1], entity.attributes[2]);
            return;
        }

        if (typeCode == 15) {
            AbstractSprite overlay = entity.overlay;
            if (overlay == null) {
                return;
            }

            if (entity.locked || entity.visible) {
                drawClipped(overlay, overlay.originX, overlay.clipW,
                        (short) 0, (short) 0, (short) 0, (short) 0,
                        overlay.originX, overlay.clipW,
                        entity.timeout, entity.lifetime, entity.posY, entity.delay, sprite);
            } else {
                paintIntersect(overlay, entity.timeout, entity.lifetime,
                        (short) 0, (short) 0, entity.posY, entity.delay, entity.flipped, entity.alpha, sprite);
            }
            return;
        }

        if (typeCode == 8) {
            ByteKey messageBuffer = entity.buffer;
            ObjectSlot fontSlot = entity.itemSlot;
            boolean emptyMessage = messageBuffer.data[0] == 0;
            if (!emptyMessage) {
                if (fontSlot == null) {
                    return;
                }

                if (entity.locked && entity.speed > 1) {
                    // Multi-line text: draw only the rows that fall inside the clip area.
                    int[] rows = entity.counters;
                    short lineCount = entity.speed;
                    short x = entity.timeout;
                    short y = entity.lifetime;
                    short width = entity.posY;
                    short height = entity.delay;
                    short firstLine = entity.posX;
                    byte align = entity.colorIndex;
                    short[] lineWidths = entity.attributes;
                    if (fontSlot == null) {
                        return;
                    }

                    byte lineHeight = ((FontData) fontSlot.font).metrics[1];
                    int firstRowHeight = lineHeight - ((FontData) fontSlot.font).metrics[2];
                    short screenX = (short) (x + sprite.originX);
                    short originY = sprite.originY;
                    short screenY = (short) (y + originY);
                    boolean insideX;
                    if (screenX >= sprite.clipX
                            && (short) (screenX + width - 1) <= (short) (sprite.clipX + sprite.clipW - 1)) {
                        insideX = true;
                    } else {
                        insideX = false;
                    }
                    short clipTop = sprite.clipY;
                    short clipBottom = (short) (sprite.clipY + sprite.clipH - 1);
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
                        sprite.clipping = rowInside;
                        // Each row packs its last character index in the high half and its first in the low half.
                        int endChar = rows[line] >> 16;
                        int startChar = rows[line] & 0xFFFF;
                        drawText(sprite, messageBuffer,
                                (short) (x + computeDelta(align, width, lineWidths[line])),
                                drawY, startChar, endChar - startChar + 1, fontSlot);
                        drawY += lineHeight;
                        line++;
                        rowTop = rowBottom;
                        rowBottom += lineHeight;
                    } while (line < lineCount && rowTop <= bottomLimit);

                    sprite.clipping = false;
                    return;
                }

                short x = entity.timeout;
                short y = entity.lifetime;
                short width = entity.posY;
                short height = entity.delay;
                byte align = entity.colorIndex;
                int length = entity.mode;
                short lineWidth = entity.attributes[0];
                if (messageBuffer.data[0] == 0) {
                    return;
                }

                short ax = (short) (x + sprite.originX);
                short ay = (short) (y + sprite.originY);
                short clipX = sprite.clipX;
                short clipY = sprite.clipY;
                short clipW = sprite.clipW;
                short clipH = sprite.clipH;

                if (ax >= clipX
                        && ay >= clipY
                        && (short) (ax + width - 1) <= (short) (clipX + clipW - 1)
                        && (short) (ay + height - 1) <= (short) (clipY + clipH - 1)) {
                    sprite.clipping = true;
                } else {
                    boolean drawOnScreen = ax + width > clipX
                            && ay + height > clipY
                            && clipX + clipW > ax
                            && clipY + clipH > ay;
                    if (!drawOnScreen) {
                        return;
                    }
                }

                drawText(sprite, messageBuffer, (short) (x + computeDelta(align, width, lineWidth)),
                        y, 0, length, fontSlot);
                sprite.clipping = false;
            }
            return;
        }

        if (typeCode != 10) {
            short displayFrames = (short) (entity.timeout - entity.posX);
            short displayRows = (short) (entity.lifetime - entity.speed);
            translate(displayFrames, displayRows, sprite);
            boolean canDraw = entity.visible;
            if (!canDraw) {
                updateChildren(sprite, entity);
            } else {
                // Restrict the clip area to the part of the entity inside it while its children draw.
                short spriteLeft = (short) (sprite.clipX - sprite.originX);
                short spriteTop = (short) (sprite.clipY - sprite.originY);
                short clipWidth = sprite.clipW;
                short clipHeight = sprite.clipH;
                short drawLeft = entity.posX;
                short drawTop = entity.speed;
                short entityWidth = entity.posY;
                int spriteRight = spriteLeft + clipWidth;
                int entityRight = drawLeft + entityWidth;
                int spriteBottom = spriteTop + clipHeight;
                int entityBottom = drawTop + entity.delay;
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
                    Core.setClip(drawLeft, drawTop, ax, ay, sprite);
                    updateChildren(sprite, entity);
                    Core.setClip(spriteLeft, spriteTop, clipWidth, clipHeight, sprite);
                }
            }

            translate((short) (-displayFrames), (short) (-displayRows), sprite);
            return;
        }

        if (entity.drawable == null) {
            return;
        }

        entity.drawable.drawFrame(entity.mode, sprite, entity.timeout, entity.lifetime,
                entity.posY, entity.delay, entity.flipped, entity.alpha, entity.locked, entity.visible);
    }
}
