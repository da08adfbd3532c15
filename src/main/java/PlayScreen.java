/**
 * Runs one match on a screen derived from MenuState. loadLayout builds the battle HUD state
 * (battle) and the board (level) from widget slots and points the engine state's playScreen back
 * at this object, and createRoot announces the phase it finds. onTick then advances, once per
 * frame, board panning, dice and hint animations, status and ticker messages, the computer
 * player's moves and the soft key labels. Key and pointer handlers offer input first to the battle
 * HUD and then to the board, and hold the board back while battle.battleDelay is above zero.
 * onTick, createRoot and the input handlers read battle, level and textsCell, which loadLayout
 * sets and cleanup clears, so loadLayout must run before them.
 */
public class PlayScreen extends MenuState {
  /**
   * Guard for onEvent: it is set while a pointer event of type -118 to -114 is handled and cleared
   * afterwards, so any such event arriving meanwhile skips this screen's handling and goes to
   * MenuState.onEvent.
   */
  public boolean busy;
  /**
   * Battle HUD state, created by loadLayout and set back to null by cleanup; onTick also reaches
   * it as gameState.playScreen.battle, which names the same object while this screen is the
   * engine's play screen.
   */
  public GameSettings battle;
  /**
   * Board state: tiles, continents, cursor and pan values. loadLayout creates it together with
   * battle, and cleanup unlinks its entities before dropping it.
   */
  public BoardState level;
  /**
   * Resource cell whose node holds the soft key texts that onTick reads on every call; it is
   * loaded last in loadLayout and released in cleanup.
   */
  public Cell textsCell;
  
  /**
   * kind and layoutKey go unchanged to MenuState; flags is set to 4 only after the superclass
   * constructor has run, so this value replaces whatever that constructor stored.
   */
  public PlayScreen(int kind, int layoutKey) {
    super(kind, layoutKey);
    flags = 4;
  }

  // Release everything the match created
  public final void cleanup() {
    // Base cleanup runs first. The rest works through the session's sound, then battle, then
    // level, each behind a null check, so parts that are already cleared are skipped.
    super.cleanup();
    Session session = GameUtil.context.root.engine.session;
    GameUtil.vibrateDisplay(0, GameUtil.getDisplay());
    ActorController.stopSound(session);
    SlotTriple soundCells = session.soundCells;
    // The sound cell lives on the session, not on this screen; nulling it after release makes
    // isLoaded report false and makes the next loadLayout load it again.
    if (soundCells.gameSounds != null) {
      ActorController.releaseCell(soundCells.gameSounds);
      soundCells.gameSounds = null;
    }
    // Detaches from the root tick list the same HUD slots (136–138, 139–140, 217–218, 224 and 221)
    // that loadLayout started ticking, and hides status bar slot 4, before dropping battle.
    if (battle != null) {
      GameState state = GameUtil.context.root.engine.state;
      WidgetNode hud = GameUtil.hudWidgets(state);
      for (int x = 0; x < 3; x++) { ActorController.detachChild((Entity) ActorController.getSlotValue(136+x, hud), GameUtil.context.root.tickList); }
      for (int x = 0; x < 2; x++) { ActorController.detachChild((Entity) ActorController.getSlotValue(139+x, hud), GameUtil.context.root.tickList); }
      ActorController.setVisible(false, (Entity) ActorController.getSlotValue(4, GameUtil.statusBarWidgets(state)));
      for (int x = 0; x < 2; x++) { ActorController.detachChild((Entity) ActorController.getSlotValue(217+x, hud), GameUtil.context.root.tickList); }
      ActorController.detachChild((Entity) ActorController.getSlotValue(224, hud), GameUtil.context.root.tickList);
      ActorController.detachChild((Entity) ActorController.getSlotValue(221, hud), GameUtil.context.root.tickList);
      battle = null;
    }
    // Board teardown detaches map slot 139 and clears the name and slot of each continent built in
    // loadLayout. For every non-null tile it unlinks the three entities loadLayout created
    // (sourceEntity, icon, label) by linking each to a null parent.
    if (this.level != null) {
      BoardState lv = this.level;
      WidgetNode ws = ActorController.mapWidgets(GameUtil.context.root.engine.state);
      ActorController.detachChild((Entity) ActorController.getSlotValue(139, ws), GameUtil.context.root.tickList);
      for (int i = 0; i < lv.continentCount; i++) {
        lv.continents[i].name = null;
        lv.continents[i] = null;
      }
      // All 42 slots are scanned because inactive tiles were stored as null, and those are
      // skipped.
      for (int i = 0; i < 42; i++) {
        if (lv.tiles[i] != null) {
          TileInfo tile = lv.tiles[i];
          if (tile.sourceEntity != null) {
            GameUtil.link((Entity) null, tile.sourceEntity);
            tile.sourceEntity = null;
          }
          if (tile.icon != null) {
            GameUtil.link((Entity) null, tile.icon);
            tile.icon = null;
          }
          if (tile.label != null) {
            GameUtil.link((Entity) null, tile.label);
            tile.label = null;
          }
          lv.tiles[i] = null;
        }
      }
      // Detaches map slots 233–236, which loadLayout started ticking.
      for (int i = 0; i < 4; i++) {
        ActorController.detachChild((Entity) ActorController.getSlotValue(233+i, ws), GameUtil.context.root.tickList);
      }
      lv.anchorEntity = null;
      lv.current = null;
      lv.cursor = null;
      lv.hud = null;
      this.level = null;
    }
    // The screen root leaves the tick list, and the engine's back-pointer to this screen is
    // cleared, so nothing holding the engine state reaches this screen through it.
    ActorController.detachChild(rootEntity, GameUtil.context.root.tickList);
    GameUtil.context.root.engine.state.playScreen = null;
    if (textsCell != null) {
      ActorController.releaseCell(textsCell);
      textsCell = null;
    }
    // saveAll and System.gc run after every reference above has been dropped.
    ActorController.saveAll(GameUtil.context.root);
    System.gc();
  }

  /**
   * True only when MenuState reports its layout loaded and the session's game sound cell is both
   * present and loaded; a null cell, which cleanup leaves behind, gives false.
   */
  public final boolean isLoaded() {
    if (super.isLoaded()) {
      SlotTriple soundCells = GameUtil.context.root.engine.session.soundCells;
      if (soundCells.gameSounds != null && GameUtil.isLoaded(soundCells.gameSounds)) {
        return true;
      }
    }
    return false;
  }

  // Load the battle values and set up stuff for the match
  public final void loadLayout() {
    // The base layout loads first; everything after reads widget slots of the engine state and of
    // root.
    super.loadLayout();
    
    SlotTriple soundCells = GameUtil.context.root.engine.session.soundCells;
    // Loaded only when the session does not already hold it, so the sound cell is kept across
    // loads until cleanup releases it.
    if (soundCells.gameSounds == null) { 
      soundCells.gameSounds = ActorController.loadResource(0x0003_8007);
    }
    
    // A fresh GameSettings is made on each load, and state.playScreen is pointed here at once so
    // code reaching gameState.playScreen.battle sees this new object.
    battle = new GameSettings();
    GameSettings s = battle;
    GameState state = GameUtil.context.root.engine.state;
    state.playScreen = this;
    WidgetNode hud = GameUtil.hudWidgets(state);
    // Each of these starts is undone slot for slot in cleanup; a slot added here needs the
    // matching detach there.
    for (int x = 0; x < 3; x++) { GameUtil.startTicking((Entity) ActorController.getSlotValue(136+x, hud)); }
    for (int x = 0; x < 2; x++) { GameUtil.startTicking((Entity) ActorController.getSlotValue(139+x, hud)); }
    for (int x = 0; x < 2; x++) { GameUtil.startTicking((Entity) ActorController.getSlotValue(217+x, hud)); }
    GameUtil.startTicking((Entity) ActorController.getSlotValue(224, hud));
    GameUtil.startTicking((Entity) ActorController.getSlotValue(221, hud));
    ActorController.releaseResources(GameUtil.context.root.engine.counter);
    // For each of the four columns i, the sprite in HUD slot 155+i is set on both entity 147+i and
    // entity 151+i, so the two rows show the same sprite.
    for (int i3 = 0; i3 < 4; i3++) { 
      Entity secondRowIcon = (Entity) ActorController.getSlotValue(151+i3, hud);
      Entity firstRowIcon = (Entity) ActorController.getSlotValue(147+i3, hud);
      AbstractSprite sprite = (AbstractSprite) ActorController.getSlotValue(155+i3, hud);
      GameUtil.setSprite(sprite, secondRowIcon);
      GameUtil.setSprite(sprite, firstRowIcon);
      }
    // Battle values are reset. A battleDelay of 0 lets keys through to the board at once, and
    // lives of 0 makes onTick set the right soft key command to -10 on a human turn until
    // something raises lives above zero.
    GameUtil.clearBattle(s);
    ActorController.setVisible(false, (Entity) ActorController.getSlotValue(197, hud));
    ActorController.setVisible(false, (Entity) ActorController.getSlotValue(198, hud));
    s.battleDelay = 0;
    s.lives = 0;
    GameUtil.resetHintTimers(s);
    ActorController.updatePlayerBar(s);
    GameUtil.showRollingDice(true, s);
    
    // Load map data and create tile blocks, slots, sprites, and other entities
    level = new BoardState();
    BoardState lv = level;
    WidgetNode ws = ActorController.mapWidgets(state);
    // The anchor sits at the origin with the map background linked under it; scrollBounds is also
    // hung from it further down.
    lv.anchorEntity = (Entity) ActorController.getSlotValue(0, ws);
    ActorController.setPosition((short)0, (short)0, lv.anchorEntity);  // the map back where the new territories start
    lv.background = (Entity) ActorController.getSlotValue(20, ws);
    GameUtil.link(lv.anchorEntity, lv.background);
    lv.current = (Entity) ActorController.getSlotValue(2, ws);
    lv.cursor = (Entity) ActorController.getSlotValue(3, ws);
    lv.hud = (Entity) ActorController.getSlotValue(4, ws);
    lv.spare = (Entity) ActorController.getSlotValue(21, ws);
    // The board layer of the screen (its layout's slot 3, under the soft keys): map, tile layer, HUD
    Entity layer = (Entity) ActorController.getSlotValue(3, root);
    // The anchor, the map tile layer (map slot 1) and HUD slot 1 are all linked under the screen's
    // board layer, in this order.
    GameUtil.link(layer, lv.anchorEntity);
    GameUtil.link(layer, (Entity) ActorController.getSlotValue(1, ws));
    GameUtil.link(layer, (Entity) ActorController.getSlotValue(1, hud));
    GameUtil.link(lv.current, lv.spare);
    GameUtil.clipChildren(lv.current);
    GameUtil.clipChildren(lv.cursor);
    GameUtil.clipChildren(lv.hud);
    GameUtil.clipChildren((Entity) ActorController.getSlotValue(5, ws));
    Entity frame = (Entity) ActorController.getSlotValue(6, ws);
    GameUtil.clipChildren(frame);
    // The frame (map slot 6) starts hidden; the phase-45 branch of onTick shows it during the
    // placement countdown and hides it when the countdown ends.
    ActorController.setVisible(false, frame);
    WidgetNode statusBar = GameUtil.statusBarWidgets(state);
    GameUtil.clipChildren((Entity) ActorController.getSlotValue(6, statusBar));
    GameUtil.clipChildren((Entity) ActorController.getSlotValue(5, statusBar));
    GameUtil.clipChildren((Entity) ActorController.getSlotValue(7, ws));
    // For each of the four positions i, slot 233+i starts ticking and slot 229+i is hidden; onTick
    // later checks the mode of slot 229+countB-1 and, when it is 9, shows marker 233+countB-1.
    for (int i2 = 0; i2 < 4; i2++) {
      GameUtil.startTicking((Entity) ActorController.getSlotValue(233+i2, ws));
      ActorController.setVisible(false, (Entity) ActorController.getSlotValue(229+i2, ws));
      }
    // This value selects row 2 of continentOf, the variant-2 list of key territories, the
    // wrapWidth used for wrap-around distances in onEvent, and the start at tile 26 when no cursor
    // is set.
    lv.variant = 2;  // Board variant
    
    // Board layout data: -1 = inactive tile
    ByteKey present = (ByteKey) ActorController.getSlotValue(15, ws);
    lv.continentCount = 6;  // Number of sequences to process
    ByteKey memberData = (ByteKey) ActorController.getSlotValue(16, ws);
    
    // 6 sequences × 13 steps
    int[][] members = new int[6][13];
    // Rows are filled in row-major order from one flat list, members[z][xx] =
    // memberData.ints[z*13+xx], so members[2][0] reads ints[26]. Each row needs a -1 within its 13
    // entries, because the copy into seq.territories below stops only at -1.
    int y = 0;
    for (int z = 0; z < 6; z++) { for (int xx = 0; xx < 13; xx++) { members[z][xx] = memberData.ints[y]; y += 1; } }
    
    // Sequence index per variant and slot
    ByteKey continentData = (ByteKey) ActorController.getSlotValue(17, ws);
    // Same row-major read, with three rows of six: continentOf[v][i] = ints[v*6+i], so with
    // variant 2 continent slot 0 reads ints[12].
    int[][] continentOf = new int[3][6];
    int y1 = 0;
    for (int z2 = 0; z2 < 3; z2++) {
      for (int x2 = 0; x2 < 6; x2++) { continentOf[z2][x2] = continentData.ints[y1]; y1 += 1; }
    }
    
    // Initialize sequence tracking structures
    for (int i6 = 0; i6 < 6; i6++) { lv.continentMarks[i6] = null; }
    // Each of the six continent slots gets a SequenceState whose mapIndex is the data row that
    // continentOf picks for the current variant. That row selects the member list, the name (names
    // cell slot 10+mapIndex), the mark entity (map slot 132+mapIndex) and the mark's offset (map
    // slot 126+mapIndex).
    for (int i7 = 0; i7 < lv.continentCount; i7++) {
      lv.continents[i7] = new SequenceState();
      lv.continents[i7].board = lv;
      int seqIndex = continentOf[lv.variant][i7];
      SequenceState seq = lv.continents[i7];
      int[] steps = members[seqIndex];
      // The names cell is loaded and released once per continent rather than kept across the loop.
      Cell continentNames = ActorController.loadResource(0x000C_8019);
      // Get sequence data
      seq.name = (ByteKey) ActorController.getSlotValue(10+seqIndex, continentNames.node);
      seq.index = i7;
      seq.mapIndex = seqIndex;
      // Copies member territory indices up to the -1 terminator, counting them into seq.count; a
      // row that starts with -1 leaves the continent with no members.
      for (int step = 0; steps[step] != -1; step += 1) { seq.territories[seq.count++] = steps[step]; }
      if (continentNames != null) { ActorController.releaseCell(continentNames); }
      // Each mark is linked under lv.current, hidden, and placed at offset[0], offset[1].
      lv.continentMarks[i7] = (Entity) ActorController.getSlotValue(132+seqIndex, ws);
      short[] offset = (short[]) ActorController.getSlotValue(126+seqIndex, ws);
      GameUtil.link(lv.current, lv.continentMarks[i7]);
      ActorController.setVisible(false, lv.continentMarks[i7]);
      ActorController.setPosition(offset[0], offset[1], lv.continentMarks[i7]);
      }
    // scrollBounds hangs from the anchor at the origin; its absolute origin and size give the
    // scroll limits computed inside the tile loop.
    lv.scrollBounds = (Entity) ActorController.getSlotValue(224, ws);
    GameUtil.link(lv.anchorEntity, lv.scrollBounds);
    ActorController.setPosition((short)0, (short)0, lv.scrollBounds);
    lv.leftEntity = (Entity) ActorController.getSlotValue(225, ws);
    GameUtil.link(lv.current, lv.leftEntity);
    ActorController.setPosition((short)0, (short)0, lv.leftEntity);
    
    // -1 = inactive tile position
    for (int i4 = 0; i4 < 42; i4++) {
      if (present.ints[i4] == -1) {
        lv.tiles[i4] = null;
      } else {
        // tileCount counts only active slots, while tiles keeps all 42 positions so its indices
        // match state.owners, state.armies and the neighbour data.
        lv.tileCount++;
        lv.tiles[i4] = new TileInfo();
        lv.tiles[i4].state = lv;
        short[] iconPos = (short[]) ActorController.getSlotValue(36+i4, ws);
        // The icon position comes from map slot 36+i and the source entity's position from map
        // slot 78+i.
        short[] targetPos = (short[]) ActorController.getSlotValue(78+i4, ws);
        TileInfo territory = lv.tiles[i4];
        short iconX = iconPos[0];
        short iconY = iconPos[1];
        short targetX = targetPos[0];
        short targetY = targetPos[1];
        // The names cell is loaded for each tile and released at the end of the same pass; the
        // tile name is its slot 16+i.
        Cell territoryNames = ActorController.loadResource(0x000C_8019);
        // Get tile data
        territory.name = (ByteKey) ActorController.getSlotValue(16+i4, territoryNames.node);
        territory.index = i4;
        territory.x = iconX;
        territory.y = iconY;
        
        // Map tile position to color slot
        int owner = state.owners[territory.index];
        Entity tileLayer = (Entity) ActorController.getSlotValue(1, ws);
        // -1 uses special background
        AbstractSprite iconSprite;
        if (owner == -1) iconSprite = (AbstractSprite) ActorController.getSlotValue(14, ws);
        else iconSprite = (AbstractSprite) ActorController.getSlotValue(8+state.colors[owner], ws);
        
        // Create visual entity and attach sprite
        territory.icon = new Entity(0x0000_000F);
        GameUtil.setSprite(iconSprite, territory.icon);
        ActorController.setPosition(iconX, iconY, territory.icon);
        GameUtil.link(tileLayer, territory.icon);
        int armies = state.armies[i4];
        // A tile with zero armies has its icon, label and source entity hidden, but all three are
        // still created and linked.
        if (armies == 0) { ActorController.setVisible(false, territory.icon); }
        
        territory.label = new Entity(0x0000_0008);
        Cell fontCell = ActorController.loadResource(0x000B_0016);
        ObjectSlot font = (ObjectSlot) ActorController.getSlotValue(7, fontCell.node);
        Entity icon = territory.icon;
        // The label box copies the icon's rectangle, moves its top down by half the gap between
        // icon height and font height, and sets its height to the font height. An icon at y 40
        // with height 20 and font height 12 gives a label at y 44, 12 high.
        short[] box = GameUtil.copyRect(GameUtil.rectOf(icon.x, icon.y, icon.width, icon.height));
        // Center the label vertically on the icon
        box[1] = (short)((short)((territory.icon.height-font.fontLayout.metrics[1])/2)+box[1]);
        box[3] = (short)font.fontLayout.metrics[1];
        GameUtil.setBounds(box[0], box[1], box[2], box[3], territory.label);
        Entity label = territory.label;
        // The root is marked dirty only when the label's phase actually changes to 1.
        if (label.phase != 1) { label.phase = 1; GameUtil.context.root.dirty = true; }
        GameUtil.link(tileLayer, territory.label);
        ActorController.setFont(font, territory.label);
        ActorController.showArmies(territory);
        if (armies == 0) { ActorController.setVisible(false, territory.label); }
        
        // Get action sprite for this tile
        AbstractSprite targetSprite;
        // Source sprites come from map slot 0x78 plus the owner's color, or from slot 0x78 itself
        // for an unowned tile.
        if (owner == -1) targetSprite = (AbstractSprite) ActorController.getSlotValue(0x78, ws);
        else targetSprite = (AbstractSprite) ActorController.getSlotValue(0x78+state.colors[owner], ws);
        territory.sourceEntity = new Entity(0x0000_000F);
        GameUtil.setSprite(targetSprite, territory.sourceEntity);
        ActorController.setPosition(targetX, targetY, territory.sourceEntity);
        GameUtil.link((Entity) ActorController.getSlotValue(2, ws), territory.sourceEntity);
        if (armies == 0) ActorController.setVisible(false, territory.sourceEntity);
        
        if (territoryNames != null) { ActorController.releaseCell(territoryNames); }
        if (fontCell != null) { ActorController.releaseCell(fontCell); }
        // The scroll limits are recomputed on every active tile pass from scrollBounds alone, so
        // each pass writes the same values: the absolute left and top of scrollBounds, and those
        // plus its width and height.
        lv.scrollMinX = GameUtil.originX(lv.scrollBounds);
        lv.scrollMaxX = (short) (lv.scrollMinX + lv.scrollBounds.width);
        lv.scrollMinY = ActorController.getAbsoluteY(lv.scrollBounds);
        lv.scrollMaxY = (short) (lv.scrollMinY + lv.scrollBounds.height);
        }
      }
    
    // Neighbour counts per territory and the neighbours they list
    ByteKey neighbourCounts = (ByteKey) ActorController.getSlotValue(18, ws);
    ByteKey neighbours = (ByteKey) ActorController.getSlotValue(19, ws);
    // start is the running offset into the flat neighbours list. Each slot's count is consumed
    // whether or not its tile is active, so later offsets stay aligned: with counts 3 and 2 for
    // slots 0 and 1, slot 0 reads ints[0..2] and slot 1 reads ints[3..4].
    int start = 0;
    for (int i5 = 0; i5 < 42; i5++) {
      int count = neighbourCounts.ints[i5];
      if (lv.tiles[i5] == null) {
        // Skip the neighbours of a territory not on this board
        start = start+count;
      } else {
        for (int n = start; n < start+count; n++) {
          TileInfo tileInfo = lv.tiles[i5];
          int neighbour = neighbours.ints[n];
          
          // -1 = a neighbour not on this board
          tileInfo.neighbours[tileInfo.neighbourCount++]  = GameUtil.tileAt(neighbour, tileInfo.state) == null ? -1 : neighbour;
          
          // Key territories depend on the variant. The flag is set inside the neighbour loop, so a
          // listed tile with a neighbour count of 0 is never flagged.
          if (
              (lv.variant == 0 && (i5 == 5 || i5 == 37)) ||
              (lv.variant == 1 && (i5 == 21 || i5 == 31 || i5 == 35)) ||
              (lv.variant == 2 && (i5 == 1 || i5 == 4 || i5 == 5 || i5 == 13 || i5 == 14 || i5 == 19 || i5 == 21 || i5 == 24 || i5 == 31 || i5 == 35 || i5 == 37))
          ) {
            lv.tiles[i5].keyTerritory = true;
            }
          }
        start = start+count;
        }
      }
    // Six arrow entities (map slots 22–27) join the tile layer, each with rowIndex -1 until arrows
    // are placed.
    Entity g2 = (Entity) ActorController.getSlotValue(1, ws);
    for (int i6 = 0; i6 < 6; i6++) {
      lv.arrows[i6] = (Entity) ActorController.getSlotValue(22+i6, ws);
      GameUtil.link(g2, lv.arrows[i6]);
      lv.rowIndex[i6] = -1;  // -1 = unassigned row index
    }
    
    // The board's extent comes from the scroll limits found in the tile loop.
    lv.boardWidthX = (short) (lv.scrollMaxX-lv.scrollMinX);
    lv.boardHeightY = (short) (lv.scrollMaxY-lv.scrollMinY);
    
    // halfStep is a quarter of the anchor width. wrapWidth is set only for variant 2, as half the
    // anchor width plus the board width: an anchor 480 wide over a board 400 wide gives halfStep
    // 120 and wrapWidth 640.
    short halfWidth = (short)(lv.anchorEntity.width/2);
    lv.halfStep = (short)(halfWidth/2);
    lv.wrapWidth = 0;  // Wrap-around width for variant 2
    if (lv.variant == 2) { lv.wrapWidth = (short)(halfWidth+lv.boardWidthX); }
    
    // The cursor limits are fixed, so spanX is 306 and spanY is 203.
    lv.cursorMinX = 0;
    lv.cursorMaxX = 306;
    lv.cursorMinY = 0;
    lv.cursorMaxY = 203;
    
    // Calculate viewport span
    lv.spanX = (short) (lv.cursorMaxX-lv.cursorMinX);
    lv.spanY = (short) (lv.cursorMaxY-lv.cursorMinY);
    
    // The same 120 and 200 appear in onEvent, where a tile's screen position is taken as its map
    // position minus (cursorX-120, cursorY-200).
    lv.targetX = 120;
    lv.targetY = 200;
    
    // With the fixed limits above, spanX is 306, so this test does not set locked; locked keeps
    // whatever value BoardState starts with.
    if (240 > lv.spanX) { lv.locked = true; }
    byte phase = state.phase;
    Entity cursorBox = (Entity) ActorController.getSlotValue(9, GameUtil.hudWidgets(state));
    
    // Start at the center of the cursor widget
    short yC = (short) (cursorBox.y+cursorBox.height/2);
    lv.cursorX = (short) (cursorBox.x+cursorBox.width/2);
    lv.cursorY = yC;
    lv.dirty = true;
    
    int cursor = state.cursor;
    // With no cursor tile, variant 2 first selects tile 26; then arrows are placed for the
    // negative cursor with both flags false.
    if (cursor < 0) {
      if (lv.variant == 2) { ActorController.selectTarget(26, lv); }
      ActorController.placeArrows(state.cursor, false, false, lv);
    } else {
      // Saved selections are restored from the engine state: lastTarget becomes targetTile and
      // selected becomes sourceTile, and a -1 leaves the matching field unset.
      int focusTile = state.lastTarget;
      int tileTarget = state.selected;
      int focusIndex = state.selectedIndex;
      
      // Assign current focus tile
      if (focusTile != -1) { lv.targetTile = lv.tiles[focusTile]; }
      
      // Assign secondary focus tile if present
      if (tileTarget != -1) { lv.sourceTile = lv.tiles[tileTarget]; }
      // Outside phase 36 the focus follows lastTarget, then selected, then the cursor; in phase 36
      // it keeps state.selectedIndex. For example, in phase 21 with lastTarget -1 and selected 7,
      // focusIndex is 7.
      if (phase != 36) { 
        if (focusTile != -1) { focusIndex = focusTile; }
        else if (tileTarget != -1) { focusIndex = tileTarget; }
        else { focusIndex = cursor; }  // Fallback to current index
        }
      
      // A source tile is redrawn as selected when one exists and either no target is set yet or
      // the computer is on turn; otherwise arrows are placed for the cursor only.
      if (tileTarget != -1 && (focusTile == -1 || state.players[state.currentPlayer].computer)) {
        // Phases 36 and 34 mark the tiles reachable within the source's group; other phases mark
        // attack targets instead.
        if (phase == 36 || phase == 34) {
          GameUtil.selectTile(true, lv.sourceTile);
          ActorController.reachesSameGroup(lv.sourceTile.index, true, lv.sourceTile);
          ActorController.placeArrows(lv.sourceTile.index, false, true, lv);
        } else {
          GameUtil.selectTile(true, lv.sourceTile);
          GameUtil.markAttackTargets(true, lv.sourceTile);
          // The computer, with a target already chosen, gets the arrow flags (true, false); every
          // other case in this branch gets (true, true).
          if (focusTile != -1 && state.players[state.currentPlayer].computer) {
            ActorController.placeArrows(lv.sourceTile.index, true, false, lv);
          } else {
            ActorController.placeArrows(lv.sourceTile.index, true, true, lv);
          }
          }
      } else {
        ActorController.placeArrows(state.cursor, false, false, lv);
      }
      
      // Only this branch, which has a cursor tile set, selects the focus tile, shows markers and
      // calls finishBoardLoad.
      ActorController.selectTarget(focusIndex, lv);
      ActorController.showTileMarkers(true, lv);
      ActorController.finishBoardLoad(lv);
      }
    
    // moved starts true; the battle block of onTick reads it to keep its cursor animation in mode
    // 2 while the board moves.
    lv.moved = true;
    Entity br = (Entity) ActorController.getSlotValue(0x8A, ws);
    ActorController.setPosition(lv.cursorX, lv.cursorY, br);
    ActorController.setVisible(false, br);
    // Only a shown board gets a start mode. In play it is 1 and moves to the target, and it
    // becomes 3 when lv.current measures exactly 400 by 400, which the phase-45 branch of onTick
    // requires. Out of play it is -2, with panning stopped and the HUD hidden.
    if (lv.current.shown) {
      if (state.inPlay) {
        lv.mode = 1;
        ActorController.setMoveToTarget(lv);
        ActorController.updateBoardView(0, lv);
        short wx = lv.current.width;
        short wy = lv.current.height;
        if (wx == 400 && wy == 400) { lv.mode = 3; }
      } else {
        lv.mode = -2;
        GameUtil.stopPan(lv);
        if (lv.hud.shown) { ActorController.setVisible(false, lv.hud); }
        }
      }
    // Loaded last; onTick reads textsCell.node on every call, so it needs this cell loaded.
    textsCell = ActorController.loadResource(0x000B_8017);
  }

  public final void relink() { super.relink(); }

  // Per-frame update of the map, the battle and the soft keys
  public final void onTick(int now, int delta) {
    // Soft key defaults: both commands start as they are now and both labels as null, and a null
    // label leaves that key's text unchanged unless a branch below picks one.
    boolean leftEnabled = true;
    int leftCommand = ActorController.getSoftKeyCommand(leftSoftKey);
    int rightCommand = ActorController.getSoftKeyCommand(rightSoftKey);
    ByteKey leftLabel = null;
    ByteKey rightLabel = null;
    
    /** Handle map state **/
    if (level != null) {
      BoardState lv = level;
      GameState gam = GameUtil.context.root.engine.state;
      // Board automation runs only while the match is in play, and stepPosition advances only in
      // mode 0.
      if (gam.inPlay) {
        byte phase = gam.phase;
        if (lv.mode == 0) ActorController.stepPosition(lv);
        
        // Phase 44 pans across the board while the HUD is shown. It continues until targetX
        // reaches the right limit minus half the cursor width (306 minus 20 for a 40-wide cursor
        // gives 286), or, when locked, until a frame number divisible by 50.
        if (phase == 44) {
          if (lv.hud.shown) {
            if (lv.targetX != lv.cursorMaxX-lv.cursor.width/2
              && (!lv.locked || lv.frameCount%50 != 0)) {
              if (!lv.locked) {
                lv.cursorMode = -3;
                lv.cursorStage = 0;
                lv.moved = true;
                }
              // Tiles flash on a 20-frame cycle: frames divisible by 20 hide the player's tiles,
              // and the other multiples of 10 show them.
              if (lv.frameCount%20 == 0) GameUtil.showPlayerTiles(false, false, lv);
              else if (lv.frameCount%10 == 0) GameUtil.showPlayerTiles(true, false, lv);
              }
            else {
              // When the pan ends, a nonzero countA moves the game to phase 38 and announces it;
              // otherwise the state becomes 27, and for a human player the pan is stopped with
              // mode -1.
              if (gam.countA != 0) { gam.phase = 38; GameUtil.announcePhase(gam.playScreen.battle); }
              else {
                ActorController.setState((byte) 27, gam);
                if (!gam.players[gam.currentPlayer].computer) {
                  lv.mode = -1;
                  GameUtil.stopPan(lv);
                  }
                }
              }
            }
          }
          
        else if (phase == 38) {
          // With countB of 1, this checks map slot 229 and, if its mode is 9, shows marker 233.
          if (gam.countB > 0){
            WidgetNode wf36 = ActorController.mapWidgets(gam);
            if (((Entity) ActorController.getSlotValue(229+gam.countB-1, wf36)).mode == 9) {
              Entity marker = (Entity) ActorController.getSlotValue(233+gam.countB-1, wf36);
              marker.mode = 0;
              marker.visible = true;
              }
            }
          }
          
        else if (phase == 12) {
          // Phase 12 switches to 45 once the player has no armies left to place; otherwise a human
          // player leaves the automatic view.
          if (gam.armiesToPlace[gam.currentPlayer] == 0) {
            gam.phase = 45;
            }
          else if (!gam.players[gam.currentPlayer].computer) ActorController.leaveAutoView(lv);
          }
        
        else if (phase == 45 && lv.mode == 3) {
          // Runs only in mode 3, which loadLayout sets for a 400 by 400 board. The message 3
          // announcement starts here only when some message other than 3 or 0 is showing.
          if (gam.armiesToPlace[gam.currentPlayer] == 0) {
            WidgetNode wf40 = ActorController.mapWidgets(gam);
            if (gam.message != 3 && gam.message != 0) {
              GameUtil.startMessage((byte) 0, gam.playScreen.battle);
              gam.message = 3;
              }
            // The badge takes the sprite at map slot 237 plus the current player's color, and the
            // frame is shown for the countdown.
            Entity badge = (Entity) ActorController.getSlotValue(227, wf40);
            GameUtil.setSprite((AbstractSprite) ActorController.getSlotValue(237+gam.colors[gam.currentPlayer], wf40), badge);
            Entity frame = (Entity) ActorController.getSlotValue(6, wf40);
            ActorController.setVisible(true, frame);
            
            // The pan ends at the left limit plus half the cursor width for variants other than 0,
            // or, when locked, on a frame divisible by 50.
            if ((lv.variant != 0 && lv.targetX == lv.cursorMinX+lv.cursor.width/2)
              || (lv.locked && lv.frameCount%50 == 0)) {
              lv.mode = -1;
              GameUtil.stopPan(lv);
              }
              
            else {
              // count down before animating
              if (lv.pause > 0) {
                // pause drops by one every 10 frames and its value is shown on map slot 0xE4, so a
                // pause of 3 takes 30 frames to reach 0.
                if (lv.frameCount%10 == 0) {
                  lv.pause -= 1;
                  Entity counter = (Entity) ActorController.getSlotValue(0xE4, wf40);
                  GameUtil.setText(new ByteKey(lv.pause, 3), counter);
                  }
                }
              else {
                // After the countdown the frame hides and, unless locked, the cursor is set to
                // move in mode 3.
                ActorController.setVisible(false, frame);
                if (!lv.locked) {
                  lv.cursorMode = 3;
                  lv.cursorStage = 0;
                  lv.moved = true;
                  }
                }
              if (lv.frameCount%20 == 0) GameUtil.showPlayerTiles(false, false, lv);
              else if (lv.frameCount%10 == 0) GameUtil.showPlayerTiles(true, false, lv);
              }
          } 
        }
        
        else if (phase == 13) {
          if (!gam.players[gam.currentPlayer].computer && lv.mode != -1) {
            ActorController.leaveAutoView(lv);
            }
          }
        // frameCount advances only while in play, so the 10-, 20- and 50-frame cadences above stop
        // when play stops.
        lv.frameCount += 1;
        }
      // updateBoardView runs every frame with the frame's delta, in play or not.
      ActorController.updateBoardView(delta, lv);
      byte phaseNow = gam.phase;
      WidgetNode ws3 = GameUtil.hudWidgets(gam);
      // battle.bonus drives a short highlight on the three HUD arrows (0xEB, 0xEC, 0xED). A value
      // of 1 to 3 lights one arrow and becomes 3+bonus, a value above 3 is negated, and a value
      // below 0 resets all three frames and returns to 0. Starting from 1 this gives 4, then -4,
      // then 0 over three frames.
      int e = gam.playScreen.battle.bonus;
      switch (phaseNow) {
        
        case 21: { 
          if (e != 0) {
            Entity first = (Entity) ActorController.getSlotValue(0xEB, ws3);
            if (e < 0) {
              Entity second = (Entity) ActorController.getSlotValue(0xEC, ws3);
              Entity third = (Entity) ActorController.getSlotValue(0xED, ws3);
              ActorController.setFrame(0, first);
              ActorController.setFrame(0, second);
              ActorController.setFrame(0, third);
              gam.playScreen.battle.bonus = 0;
              }
            else if (e > 3) { gam.playScreen.battle.bonus = -e; }
            else {
              ActorController.setFrame(2, first);
              gam.playScreen.battle.bonus = 3+e;
              }
            }
          break;
        }
          
        // Phase 23 follows the same cycle but lights the third arrow.
        case 23: {
          if (e != 0) {
            Entity third = (Entity) ActorController.getSlotValue(0xED, ws3);
            if (e < 0) {
              Entity second = (Entity) ActorController.getSlotValue(0xEC, ws3);
              ActorController.setFrame(0, (Entity) ActorController.getSlotValue(0xEB, ws3));
              ActorController.setFrame(0, second);
              ActorController.setFrame(0, third);
              gam.playScreen.battle.bonus = 0;
              }
            else if (e > 3) { gam.playScreen.battle.bonus = -e; }
            else {
              ActorController.setFrame(2, third);
              gam.playScreen.battle.bonus = 3+e;
              }
            }
          break;
        }
          
        // Phase 24 lights nothing: a positive bonus is negated and a negative one resets the
        // arrows, and both steps are skipped while the game is paused.
        case 24: {
          if (e != 0 && !gam.paused) {
            Entity second = (Entity) ActorController.getSlotValue(0xEC, ws3);
            if (e < 0) {
              Entity first = (Entity) ActorController.getSlotValue(0xEB, ws3);
              Entity third = (Entity) ActorController.getSlotValue(0xED, ws3);
              ActorController.setFrame(0, first);
              ActorController.setFrame(0, second);
              ActorController.setFrame(0, third);
              gam.playScreen.battle.bonus = 0;
              }
            else gam.playScreen.battle.bonus = -e;
            }
          break;
        }
                
        default: break;
        
        }
      }
      
    /** Update battle state **/
    if (battle != null) {
      GameSettings s = battle;
      GameState gameState = GameUtil.context.root.engine.state;
      byte phase = gameState.phase;
      RenderFlags playerOnTurn = gameState.players[gameState.currentPlayer];
      WidgetNode ws6 = GameUtil.hudWidgets(gameState);
      // lives counts down by the frame delta and is not clamped, so it can go below zero; the soft
      // key code treats any value of 0 or less the same way.
      if (s.lives > 0) s.lives -= delta;
      
      // Phase 4 claim hint: once claimHintDelay has run out while message 4 is not showing,
      // message 4 (the open-continents ticker) starts.
      if (phase == 4 && gameState.message != 4) {
        if (s.claimHintDelay > 0) s.claimHintDelay -= delta;
        else {
          gameState.message = 4;
          GameUtil.startMessage((byte) 2, s);
          }
        }
      
      else if (phase == 12 && gameState.message != 16) {
        // Phase 12 hint after placeHintDelay runs out; it starts only once the board is no longer
        // panning (mode 0 or less).
        if (s.placeHintDelay > 0) s.placeHintDelay -= delta;
        else if (gameState.playScreen.level.mode <= 0) {
          gameState.message = 16;
          GameUtil.startMessage((byte) 5, s);
          }
        }
      
      // States 21 and 36 have idle limits
      else if ((phase == 21 || phase == 36)
          && (gameState.message != 6 && playerOnTurn.computer == false)) {
        // Either timer reaching zero resets both, idleLimit to 7000 and minTimer to 20000. Unless
        // something else resets them, the hint therefore repeats every 7000 ms spent in these
        // phases while message 6 is not showing, and it shows only while the board is not panning.
        boolean shouldReset = false;
        if (s.idleLimit > 0) s.idleLimit -= delta;
        else shouldReset = true;
        if (s.minTimer > 0) s.minTimer -= delta;
        else shouldReset = true;
        if (shouldReset) {
          s.idleLimit = 7000;
          s.minTimer = 20000;
          if (gameState.playScreen.level.mode <= 0) {
            if (phase == 36) {
              gameState.message = 7;
              GameUtil.startMessage((byte) 1, s);
              }
            else {
              gameState.message = 6;
              GameUtil.startMessage((byte) 0, s);
              }
            }
          }
        }
        
      // The battle cursors are HUD slots 0xD7 and 0xD8. Cursor i hides when either die of pair i
      // is -1, in phases 25 and 21, or, for the second cursor, once finished is set.
      Entity[] cursors = ActorController.createLayers(2);
      for (int i7 = 0; i7 < 2; i7++) {
        cursors[i7] = (Entity) ActorController.getSlotValue(0xD7+i7, ws6);
        if (gameState.attackDice[i7] == -1 || gameState.defendDice[i7] == -1 || phase == 25 || phase == 21
          || (i7 == 1 && s.finished == true)) {
          ActorController.setVisible(false, cursors[i7]);
          }
        else ActorController.setVisible(true, cursors[i7]);
        }
      Entity flash = (Entity) ActorController.getSlotValue(0xDC, ws6);
      Entity flashFrame = (Entity) ActorController.getSlotValue(0xDD, ws6);
      
      // Attack dice use three marks and slots (0x8D–0x8F and 0x83–0x85) and defend dice use two
      // (0x90–0x91 and 0x86–0x87), indexed like attackDice and defendDice.
      Entity[] homeMarks = ActorController.createLayers(3);
      Entity[] homeSlots = ActorController.createLayers(3);
      for (int i8 = 0; i8 < 3; i8++) {
        homeMarks[i8] = (Entity) ActorController.getSlotValue(0x8D+i8, ws6);
        homeSlots[i8] = (Entity) ActorController.getSlotValue(0x83+i8, ws6);
        }
      
      Entity[] awayMarks = ActorController.createLayers(2);
      Entity[] awaySlots = ActorController.createLayers(2);
      for (int i9 = 0; i9 < 2; i9++) {
        awayMarks[i9] = (Entity) ActorController.getSlotValue(0x90+i9, ws6);
        awaySlots[i9] = (Entity) ActorController.getSlotValue(0x86+i9, ws6);
        }
      Entity hitAnchor = (Entity) ActorController.getSlotValue(0xDE, ws6);
      Entity hitSpark = (Entity) ActorController.getSlotValue(0xDF, ws6);
      // Spark position: the anchor's offset made positive, plus 20, plus a random amount. An
      // anchor offset of (-30, 50) with random values 10 and 5 gives a spark at (60, 75).
      short[] anchorPos = GameUtil.toPoint(GameUtil.offsetOf(GameUtil.boundsOf(hitAnchor.drawable), hitAnchor));
      
      // Random spark position near the anchor
      short ax = anchorPos[0];
      short absX = ax;
      if (ax < 0) absX = (short) -ax;
      short sparkX = (short) (absX + 20);
      short ay = anchorPos[1];
      short absY = ay;
      if (ay < 0) absY = (short) -ay;
      short hitX = (short) (sparkX + ActorController.randomInRange((short)0, (short)41));
      short hitY = (short) ((short) (absY + 20) + ActorController.randomInRange((short)0, (short)40));
      
      // While the board moves, the cursor animation holds mode 2; when it stops, mode 2 drops back
      // to mode 0 starting from stage 0.
      if (gameState.playScreen.level.moved) {
        if (s.mode != 2) { s.mode = 2; }
      }
      else {
        if (s.mode == 2) {
          s.stage = 0;
          s.mode = 0;
          }
        }
      
      Entity cursorBox = (Entity) ActorController.getSlotValue(9, ws6);
      int frameIndex = 0;
      // Mode 0 alternates frames 0 and 1 every three stages through stage 14 and holds frame 0 for
      // stages 15 to 20. At stage 21 the stage resets to 0, so after the increment below the cycle
      // restarts at 1.
      if (s.mode == 0) {
        if (s.stage < 3) frameIndex = 0;
        else if (s.stage < 6) frameIndex = 1;
        else if (s.stage < 9) frameIndex = 0;
        else if (s.stage < 12) frameIndex = 1;
        else if (s.stage < 15) frameIndex = 0;
        else if (s.stage == 21) s.stage = 0;
      }
      else if (s.mode == 1) {
        // blinking
        frameIndex = 2;
        // Mode 1 uses frame 2 and blinks the cursor widget every three stages, keeping it shown
        // from stage 12 on.
        if (s.stage < 3) ActorController.setVisible(true, cursorBox);
        else if (s.stage < 6) ActorController.setVisible(false, cursorBox);
        else if (s.stage < 9) ActorController.setVisible(true, cursorBox);
        else if (s.stage < 12) ActorController.setVisible(false, cursorBox);
        else if (s.stage >= 12) ActorController.setVisible(true, cursorBox);
      }
      else { s.stage = 0; frameIndex = 0; }
      s.stage += 1;
      ActorController.setFrame(frameIndex, cursorBox);
      
      switch (phase) {
        
        case 0: break;
        
        // Phase 1 moves straight to state 0.
        case 1: { ActorController.setState((byte) 0, gameState); break; }
        
        case 2: case 3: case 5: case 7: case 8: case 9: case 11: case 13: case 14: case 15: case 16: case 17: case 18:
        case 19: case 20: case 22: case 25: case 26: case 27: case 28: case 29: case 33: case 34: case 35: case 37:
        case 46: case 47: case 48: case 49: {
          // In phases 25 and 37 the arrow bonus runs as a two-step cycle. A positive value is
          // negated; on the next frame the negative value greys both arrows (type 19) or resets
          // their frame (type 10), and the bonus is cleared.
          if (s.bonus != 0 && (phase == 25 || phase == 37)) {
            if (s.bonus < 0) {
              Entity leftArrow = (Entity) ActorController.getSlotValue(0xA8, ws6);
              Entity rightArrow = (Entity) ActorController.getSlotValue(0xA9, ws6);
              
              if (leftArrow instanceof Entity
                  && GameUtil.hasType(leftArrow.typeCode, (byte) 19)) {
                ActorController.setColor(GameUtil.rgb(0x78, 0x78, 0x78), leftArrow);
                ActorController.setColor(GameUtil.rgb(0x78, 0x78, 0x78), rightArrow);
                }
              else if (leftArrow instanceof Entity
                  && GameUtil.hasType(leftArrow.typeCode, (byte) 10)) {
                ActorController.setFrame(0, leftArrow);
                ActorController.setFrame(0, rightArrow);
                }
                
              s.bonus = 0;
              }
            else s.bonus *= -1;
            }
          // Only a human player gets the second HUD button shown.
          if (playerOnTurn.computer == false) { GameUtil.showHudButtons(false, true, false, false, s); }
          else {
            GameUtil.showHudButtons(false, false, false, false, s);
            }
          break;
          
        }
        
        case 10: case 30: case 40: case 41: case 53: case 54: {
          GameUtil.showHudButtons(false, true, false, false, s);
          // While flashTime runs, the flash restarts once when the time is 0x672 (1650) or more
          // and the flash is not already shown, and it is made visible except in phases 10 and 41.
          // When the time runs out, those two phases hide it, and the frame entity shows with
          // flash frame 0x10.
          if (s.flashTime > 0) {
            if (s.flashTime >= 0x672 && flash.shown == false) {
              flashFrame.visible = false;
              flashFrame.mode = 0;
              GameUtil.setScroll(0, 0, flashFrame);
              GameUtil.startTicking(flashFrame);
              ActorController.setFrame(0, flash);
              if (phase != 10 && phase != 41) ActorController.setVisible(true, flash);
              }
            s.flashTime -= delta;
            break;
          }
          if (phase == 10 || phase == 41) ActorController.setVisible(false, flash);
          flashFrame.mode = 0;
          flashFrame.visible = true;
          ActorController.setFrame(0x10, flash);
          break;
        }
        
        case 12: {
          GameUtil.showEndButton(false, s);
          GameUtil.showPhasePanel(true,s);
          if (playerOnTurn.computer == false) { GameUtil.showBadgeButton(true,s); }
          break;
        }

        case 21: { GameUtil.showHudButtons(true, false, false, true, s); break; }
        
        // The end button is offered only to a human player without a shield.
        case 23: {
          if (!s.hasShield && playerOnTurn.computer == false) { GameUtil.showEndButton(true,s); }
          else GameUtil.showEndButton(false, s);
          GameUtil.showPhasePanel(false, s);
          ActorController.showTradeButton(false);
          GameUtil.showBadgeButton(true,s);
          // A paused battle is resumed once. For a human player the first cursor goes to the
          // centre of the target tile's icon and battleDelay is set to 700; an icon at x 100 that
          // is 20 wide centres at 110.
          if (gameState.paused) {
            if (gameState.players[gameState.currentPlayer].computer == false) {
              s.battleDelay = 700;
              
              // Put the first cursor on the center of the focused tile
              TileInfo targetTile = GameUtil.tileAt(gameState.lastTarget, gameState.playScreen.level);
              short left = targetTile.icon.x;
              short centerX = (short) ((short) (targetTile.icon.width/2) + left);
              short top = targetTile.icon.y;
              short centerY = (short) ((short) (targetTile.icon.height/2) + top);
              
              ActorController.setVisible(true, cursors[0]);
              ActorController.setPosition(centerX, centerY, cursors[0]);
              ActorController.setFrame(0, cursors[0]);
              
              ActorController.setVisible(false, cursors[1]);
              ActorController.setFrame(0, cursors[1]);
              }
            gameState.paused = false;
            s.finished = true;
          }
          
          // When the delay runs out, both cursors hide, and for each pair the away mark hides when
          // defend is lower and the home mark hides otherwise. A human player with a set outcome
          // then sends key 20 to the board.
          if (s.battleDelay <= 0) {
            for (int i12 = 0; i12 < 2; i12++) ActorController.setVisible(false, cursors[i12]);
            for (int i13 = 0; i13 < 2; i13++) {
              if (gameState.defendDice[i13] < gameState.attackDice[i13]) ActorController.setVisible(false, awayMarks[i13]);
              else ActorController.setVisible(false, homeMarks[i13]);
              }
            s.battleDelay = 0;
            if (gameState.players[gameState.currentPlayer].computer == false && gameState.outcome != -1) {
              GameUtil.tryLevelKey(20, gameState.playScreen.level);
              }
            }
          // The delay is decreased after the check above, so the frame that sets 700 does not also
          // end it.
          if (s.battleDelay > 0) s.battleDelay -= delta;
          
          if (cursors[0].shown && cursors[1].shown) { GameUtil.showPhasePanel(false, s); }
          break;
        }
        
        case 24: {
          if (s.tickCount > 0) s.tickCount -= delta;
          // A countdown that lands exactly on 0 is pushed to -10, so it is not mistaken for the
          // not-started value of 0 and the reveal below does not rerun.
          if (s.combo > 0) {
            s.combo -= delta;
            if (s.combo == 0) s.combo -= 10;
          }
          for (int i14 = 0; i14 < 2; i14++) ActorController.setVisible(false, cursors[i14]);
          
          // The reveal sets combo to 1000 and restarts every die animation hidden at scroll 0.
          // Each die that is not -1 shows its mark at frame value-1, so a 6 shows frame 5.
          if (s.tickCount <= 0 && s.combo == 0) {
            s.combo = 1000;
            for (int i15 = 0; i15 < 3; i15++) {
              Entity homeDie = (Entity) ActorController.getSlotValue(0x88+i15, ws6);
              homeDie.visible = false;
              homeDie.mode = 0;
              GameUtil.setScroll(0, 0, homeDie);
              GameUtil.startTicking(homeDie);
              ActorController.setVisible(false, homeSlots[i15]);
              }
            for (int i16 = 0; i16 < 2; i16++) {
              Entity awayDie = (Entity) ActorController.getSlotValue(0x8B+i16, ws6);
              awayDie.visible = false;
              awayDie.mode = 0;
              GameUtil.setScroll(0, 0, awayDie);
              GameUtil.startTicking(awayDie);
              ActorController.setVisible(false, awaySlots[i16]);
              }
            for (int i17 = 0; i17 < 3; i17++) {
              int score = gameState.attackDice[i17];
              if (score != -1) {
                ActorController.setFrame(score-1, homeMarks[i17]);
                ActorController.setVisible(true, homeMarks[i17]);
              }
            }
            for (int i18 = 0; i18 < 2; i18++) {
              int score = gameState.defendDice[i18];
              if (score != -1) {
                ActorController.setFrame(score-1, awayMarks[i18]);
                ActorController.setVisible(true, awayMarks[i18]);
              }
            }
          }
          
          // Both conditions fail on the reveal frame because combo was just set to 1000; the
          // results run once combo has counted down to 0 or below.
          if (s.tickCount <= 0 && s.combo <= 0) {
            s.combo = 0;
            s.battleDelay = 700;
            int homeWins = 0;
            int awayWins = 0;
            int x2 = 0;
            int y2 = 0;
            // Each pair moves its cursor to a fixed point. A defend die lower than the attack die
            // counts toward awayWins (if the defend die is not -1); otherwise the pair counts
            // toward homeWins (if the attack die is not -1). Attack 5,3 against defend 4,3 gives
            // one of each and message 9.
            for (int i19 = 0; i19 < 2; i19++) {
              int away = gameState.defendDice[i19];
              int home = gameState.attackDice[i19];
              if (away < home) {
                if (i19 == 0) { x2 = 0x8A; y2 = 0x88; }
                else if (i19 == 1) { x2 = 0x9E; y2 = 0xB2; }
                ActorController.setPosition((short) x2, (short) y2, cursors[i19]);
                if (away != -1) awayWins += 1;
                }
              else {
                if (i19 == 0) { x2 = 0x68; y2 = 0xA2; }
                else if (i19 == 1) { x2 = 0x82; y2 = 0xC4; }
                ActorController.setPosition((short) x2, (short) y2, cursors[i19]);
                if (home != -1) homeWins += 1;
                }
              ActorController.setVisible(true, cursors[i19]);
              ActorController.setFrame(0, cursors[i19]);
              }
            // Only a human player gets a result message, codes 9 to 13 chosen by the win counts;
            // the sound and state 42 follow in every case.
            if (gameState.players[gameState.currentPlayer].computer == false) {
              if (homeWins == 1 && awayWins == 1) {
                GameUtil.startMessage((byte) 0, gameState.playScreen.battle);
                gameState.message = 9;
              } else if (homeWins == 2) {
                GameUtil.startMessage((byte) 0, gameState.playScreen.battle);
                gameState.message = 10;
              } else if (awayWins == 2) {
                GameUtil.startMessage((byte) 0, gameState.playScreen.battle);
                gameState.message = 11;
              } else if (homeWins == 1) {
                GameUtil.startMessage((byte) 0, gameState.playScreen.battle);
                gameState.message = 12;
              } else if (awayWins == 1) {
                GameUtil.startMessage((byte) 0, gameState.playScreen.battle);
                gameState.message = 13;
                }
              }
            ActorController.playSound(8, false, GameUtil.context.root.engine.session);
            ActorController.setState((byte) 42, gameState);
          }
          break;
        }
        
        // Multi-hit sparks with a pause between hits
        case 31: {
          // While paused, each spark lasts battleDelay (700) milliseconds at a new random point,
          // and score counts the sparks. Once the delay ends with score at 2, the spark hides and
          // score becomes 3, with no new spark that frame.
          GameUtil.showHudButtons(false, true, false, false, s);
          
          if (s.paused) {
            if (s.battleDelay > 0) { s.battleDelay -= delta; ActorController.setVisible(true, hitSpark); }
            if (s.battleDelay <= 0 && s.score == 2) {
              ActorController.setVisible(false, hitSpark);
              ActorController.setFrame(0, hitSpark);
              s.score += 1;
              break;
            }
            if (s.battleDelay <= 0) {
              s.score += 1;
              s.battleDelay = 700;
              ActorController.setFrame(0, hitSpark);
              ActorController.setPosition(hitX, hitY, hitSpark);
              }
            }
          break;
        }
        
        // The phase panel shows only in phase 38. A human player with countB above 0 gets the end
        // button and the same marker reveal as onTick's board branch, since 0xE5 is 229 and 0xE9
        // is 233.
        case 38: case 39: case 50: case 51: case 52: {
          GameUtil.showPhasePanel(phase == 38,s); // the turn hint's panel waits for its OK
          if (playerOnTurn.computer == false && gameState.countB > 0) {
            GameUtil.showEndButton(true,s);
            WidgetNode bg = ActorController.mapWidgets(gameState);
            if (((Entity) ActorController.getSlotValue(0xE5+gameState.countB-1, bg)).mode == 9) {
              Entity marker = (Entity) ActorController.getSlotValue(0xE9+gameState.countB-1, bg);
              marker.mode = 0;
              marker.visible = true;
              }
            }
          else GameUtil.showEndButton(false, s);
          ActorController.showTradeButton(false);
          GameUtil.showBadgeButton(false, s);
          break;
        }
        
        case 44: case 45: {
          GameUtil.showEndButton(false, s);
          GameUtil.showBadgeButton(true, s);
          break;
        }
        
        // Fallback state
        default: {
          // Fallback phases reset the end button and show the phase panel only when no arrow
          // highlight is running.
          if (s.bonus == 0) {
            GameUtil.showEndButton(false, s);
            GameUtil.showPhasePanel(true,s);
            }
          break;
        }
      }
      // At the end of each phase-12 frame a human player's battleDelay is 0, which lets
      // onKeyPressed pass keys to the board.
      if (playerOnTurn.computer == false && phase == 12 && s.battleDelay > 0) { s.battleDelay = 0; }
      
      // Status line and scrolling ticker messages
      if (!gameState.enabled) {
        // All messages share one status line and one ticker. Each code either blinks the status
        // line for timeLimit milliseconds or scrolls a built text through the ticker, then resets
        // message to 0 and puts the cursor tile's name back.
        byte currentPhase = gameState.phase;
        WidgetNode hud = GameUtil.hudWidgets(gameState);
        Entity statusLine = (Entity) ActorController.getSlotValue(196, hud);
        Entity ticker = (Entity) ActorController.getSlotValue(195, hud);
        byte message = gameState.message;
        // Message 1 shows a text chosen by phase. In phase 44 the text is the player's name,
        // followed by the joiner for a computer player only, then the suffix.
        if (message == 1) {
          ByteKey text = null;
          if (currentPhase == 4) {
            text = (ByteKey) ActorController.getSlotValue(25, hud);
          } else if (currentPhase == 6) {
            text = (ByteKey) ActorController.getSlotValue(28, hud);
          } else if (currentPhase == 12) {
            text = (ByteKey) ActorController.getSlotValue(39, hud);
          } else if (currentPhase == 21) {
            text = (ByteKey) ActorController.getSlotValue(44, hud);
          } else if (currentPhase == 36) {
            text = (ByteKey) ActorController.getSlotValue(63, hud);
          } else if (currentPhase == 44) {
            // Name source: a human player gets a per-player name from the 0x000B_8017 cell in game
            // mode 2 and HUD slot 99 otherwise, while a computer player gets the color name at HUD
            // slot 17 plus its color.
            byte player = gameState.currentPlayer;
            RenderFlags flags = gameState.players[player];
            ByteKey name;
            if (!flags.computer) {
              if (gameState.gameMode == 2) {
                Cell cell = ActorController.loadResource(0x000B_8017);
                name = (ByteKey) ActorController.getSlotValue(5 + player, cell.node);
                ActorController.releaseCell(cell);
              } else {
                name = (ByteKey) ActorController.getSlotValue(99, hud);
              }
            } else {
              name = (ByteKey) ActorController.getSlotValue(17 + gameState.colors[player], hud);
            }
            ByteKey joiner = (ByteKey) ActorController.getSlotValue(103, hud);
            ByteKey suffix = (ByteKey) ActorController.getSlotValue(109, hud);
            ByteKey line = new ByteKey(name, 3);
            text = line;
            if (flags.computer) {
              ActorController.writeTo(joiner, line);
            }
            ActorController.writeTo(suffix, line);
          }
          if (text != null) {
            GameUtil.setText(text, statusLine);
            ActorController.setVisible(true, statusLine);
          }
          // Blink timing: while timeLimit lasts, rows counts 100 ms gaps, and each gap toggles the
          // status line until spawnCount is spent, after which the line stays shown. A spawnCount
          // of 4 gives four toggles 100 ms apart.
          if (s.timeLimit > 0) {
            s.timeLimit -= delta;
            if (s.rows > 0) {
              s.rows -= delta;
            } else if (s.spawnCount > 0) {
              if (statusLine.shown) {
                ActorController.setVisible(false, statusLine);
              } else {
                ActorController.setVisible(true, statusLine);
              }
              s.rows = 100;
              s.spawnCount--;
            } else {
              ActorController.setVisible(true, statusLine);
            }
          } else {
            s.timeLimit = 0;
            s.spawnCount = 0;
            gameState.message = 0;
            ActorController.setVisible(false, ticker);
            ActorController.setVisible(true, statusLine);
            // Phase 44 keeps its own text instead of the cursor tile's name.
            if (currentPhase != 44) {
              PlayScreen ak = gameState.playScreen;
              GameSettings pool = ak.battle;
              ActorController.showStatusLine(GameUtil.cursorTileName(ak.level), pool);
            }
          }
        } else if (message == 2) {
          ActorController.setVisible(true, statusLine);
          // Message 2 scrolls the text "name verb tile", built once on the first frame while
          // messageText is null.
          if (s.timeLimit > 0) {
            s.timeLimit -= delta;
            int actor = gameState.previousIndex;
            RenderFlags flags = gameState.players[actor];
            byte kind = gameState.kind;
            ByteKey tileName = gameState.playScreen.level.tiles[gameState.lastMove].name;
            int color = gameState.colors[actor];
            ByteKey name;
            if (!flags.computer) {
              if (gameState.gameMode == 2) {
                Cell cell = ActorController.loadResource(0x000B_8017);
                name = (ByteKey) ActorController.getSlotValue(5 + actor, cell.node);
                ActorController.releaseCell(cell);
              } else {
                name = (ByteKey) ActorController.getSlotValue(99, hud);
              }
            } else {
              name = (ByteKey) ActorController.getSlotValue(17 + color, hud);
            }
            ByteKey verb;
            // When kind is 0, the verb is HUD slot 100 for a human player outside game mode 2 and
            // slot 101 otherwise; any other kind uses slot 102.
            if (kind == 0) {
              if (!flags.computer && gameState.gameMode != 2) {
                verb = (ByteKey) ActorController.getSlotValue(100, hud);
              } else {
                verb = (ByteKey) ActorController.getSlotValue(101, hud);
              }
            } else {
              verb = (ByteKey) ActorController.getSlotValue(102, hud);
            }
            if (s.messageText == null) {
              s.messageText = new ByteKey(name, 3);
              ActorController.writeTo(verb, s.messageText);
              ActorController.writeTo(tileName, s.messageText);
              // The ticker starts at x 240 and scrolls left until it reaches minus the text's
              // width, that is, until the text has left the screen. It moves 6 a frame on a
              // computer turn and 3 on a human one, so a 300-wide text takes 90 or 180 frames.
              s.tickerEndX = (short) -ActorController.textWidth(s.messageText, ticker.font);
              GameUtil.setText(s.messageText, ticker);
              ActorController.setVisible(true, ticker);
              s.tickerX = 240;
              ActorController.setPosition(s.tickerX, (short) 0, ticker);
            }
            if (s.tickerX > s.tickerEndX) {
              if (gameState.players[gameState.currentPlayer].computer) {
                s.tickerX -= 6;
              } else {
                s.tickerX -= 3;
              }
              ActorController.setPosition(s.tickerX, (short) 0, ticker);
            } else {
              // Reaching the end sets timeLimit to 0, so the next frame runs the cleanup branch.
              s.timeLimit = 0;
            }
            ActorController.setVisible(false, statusLine);
          } else {
            s.messageText = null;
            s.timeLimit = 0;
            gameState.message = 0;
            ActorController.setVisible(false, ticker);
            ActorController.setVisible(true, statusLine);
            PlayScreen ak = gameState.playScreen;
            GameSettings pool = ak.battle;
            ActorController.showStatusLine(GameUtil.cursorTileName(ak.level), pool);
          }
        } else if (message == 3) {
          // Message 3 reports the current player's slotTargets amount. An amount of 0 or more
          // outside game mode 2 shows only the color name; otherwise the text is the name, then in
          // game mode 2 the joiner and HUD slot 98, then the color name.
          ActorController.setVisible(true, statusLine);
          int[] bonus = gameState.slotTargets;
          byte player = gameState.currentPlayer;
          int amount = bonus[player];
          int color = gameState.colors[player];
          ByteKey name = null;
          ByteKey joiner = (ByteKey) ActorController.getSlotValue(103, hud);
          ByteKey colorName = (ByteKey) ActorController.getSlotValue(17 + color, hud);
          if (amount < 0) {
            if (gameState.gameMode == 2) {
              Cell cell = ActorController.loadResource(0x000B_8017);
              name = (ByteKey) ActorController.getSlotValue(5 + gameState.currentPlayer, cell.node);
              ActorController.releaseCell(cell);
            } else {
              name = (ByteKey) ActorController.getSlotValue(121, hud);
            }
          }
          if (s.messageText == null) {
            if (amount >= 0 && gameState.gameMode != 2) {
              s.messageText = new ByteKey(colorName, 3);
            } else {
              s.messageText = new ByteKey(name, 3);
              if (gameState.gameMode == 2) {
                ActorController.writeTo(joiner, s.messageText);
                ActorController.writeTo((ByteKey) ActorController.getSlotValue(98, hud), s.messageText);
              }
              ActorController.writeTo(colorName, s.messageText);
            }
            GameUtil.setText(s.messageText, statusLine);
            ActorController.setVisible(true, statusLine);
          }
          if (s.timeLimit > 0) {
            s.timeLimit -= delta;
            if (s.rows > 0) {
              s.rows -= delta;
            } else if (s.spawnCount > 0) {
              if (statusLine.shown) {
                ActorController.setVisible(false, statusLine);
              } else {
                ActorController.setVisible(true, statusLine);
              }
              s.rows = 100;
              s.spawnCount--;
            } else {
              ActorController.setVisible(true, statusLine);
            }
          } else {
            s.messageText = null;
            s.timeLimit = 0;
            s.spawnCount = 0;
            gameState.message = 0;
            ActorController.setVisible(false, ticker);
            ActorController.setVisible(true, statusLine);
            // When done, a non-negative amount shows HUD slot 108, and a negative one chains to
            // message 1 through startMessage 0.
            if (amount >= 0) {
              GameUtil.setText((ByteKey) ActorController.getSlotValue(108, hud), statusLine);
            } else {
              GameUtil.startMessage((byte) 0, s);
              gameState.message = 1;
            }
          }
        } else if (message == 4) {
          ActorController.setVisible(true, statusLine);
          if (s.timeLimit > 0) {
            s.timeLimit -= delta;
            BoardState board = gameState.playScreen.level;
            int count = board.continentCount;
            int open = 0;
            int[] openIds = new int[6];
            // A continent is open when any of its member territories has owner -1. The scan
            // repeats every frame, but only the first frame's result is written into messageText.
            for (int i8 = 0; i8 < count; i8++) {
              SequenceState seq = board.continents[i8];
              int complete = 1;
              for (int i10 = 0; i10 < seq.count; i10++) {
                if (gameState.owners[seq.territories[i10]] == -1) {
                  complete = 0;
                  break;
                }
              }
              if (complete == 0) {
                openIds[open] = i8;
                open++;
              }
            }
            ByteKey head = (ByteKey) ActorController.getSlotValue(104, hud);
            ByteKey unit;
            // The text reads head, count, unit, then the open continents' names joined by the
            // separator. With continents 0 and 3 open it is head, "2", unit 106, name 0,
            // separator, name 3; a single open continent uses unit 105.
            if (open > 1) {
              unit = (ByteKey) ActorController.getSlotValue(106, hud);
            } else {
              unit = (ByteKey) ActorController.getSlotValue(105, hud);
            }
            ByteKey separator = (ByteKey) ActorController.getSlotValue(107, hud);
            if (s.messageText == null) {
              s.messageText = new ByteKey(head, 3);
              ActorController.writeTo(new ByteKey(open, 3), s.messageText);
              ActorController.writeTo(unit, s.messageText);
              for (int i8 = 0; i8 < open; i8++) {
                ActorController.writeTo(board.continents[openIds[i8]].name, s.messageText);
                if (i8 != open - 1) {
                  ActorController.writeTo(separator, s.messageText);
                }
              }
              s.tickerEndX = (short) -ActorController.textWidth(s.messageText, ticker.font);
              GameUtil.setText(s.messageText, ticker);
              ActorController.setVisible(true, ticker);
              s.tickerX = 240;
              ActorController.setPosition(s.tickerX, (short) 0, ticker);
            }
            if (s.tickerX > s.tickerEndX) {
              if (gameState.players[gameState.currentPlayer].computer) {
                s.tickerX -= 6;
              } else {
                s.tickerX -= 3;
              }
              ActorController.setPosition(s.tickerX, (short) 0, ticker);
            } else {
              s.timeLimit = 0;
            }
            ActorController.setVisible(false, statusLine);
          } else {
            // claimHintDelay is reset to 6000, so the phase-4 hint in the battle block waits
            // another 6 seconds before it shows again.
            s.claimHintDelay = 6000;
            s.messageText = null;
            s.timeLimit = 0;
            gameState.message = 0;
            ActorController.setVisible(false, ticker);
            ActorController.setVisible(true, statusLine);
            PlayScreen ak = gameState.playScreen;
            GameSettings pool = ak.battle;
            ActorController.showStatusLine(GameUtil.cursorTileName(ak.level), pool);
          }
        } else if (message == 16) {
          ActorController.setVisible(true, statusLine);
          if (s.timeLimit > 0) {
            s.timeLimit -= delta;
            if (s.messageText == null) {
              // Message 16 scrolls the fixed text at HUD slot 122; when it is done, placeHintDelay
              // restarts at 5000.
              s.messageText = (ByteKey) ActorController.getSlotValue(122, hud);
              s.tickerEndX = (short) -ActorController.textWidth(s.messageText, ticker.font);
              GameUtil.setText(s.messageText, ticker);
              ActorController.setVisible(true, ticker);
              s.tickerX = 240;
              ActorController.setPosition(s.tickerX, (short) 0, ticker);
            }
            if (s.tickerX > s.tickerEndX) {
              if (gameState.players[gameState.currentPlayer].computer) {
                s.tickerX -= 6;
              } else {
                s.tickerX -= 3;
              }
              ActorController.setPosition(s.tickerX, (short) 0, ticker);
            } else {
              s.timeLimit = 0;
            }
            ActorController.setVisible(false, statusLine);
          } else {
            s.placeHintDelay = 5000;
            s.messageText = null;
            s.timeLimit = 0;
            gameState.message = 0;
            ActorController.setVisible(false, ticker);
            ActorController.setVisible(true, statusLine);
            PlayScreen ak = gameState.playScreen;
            GameSettings pool = ak.battle;
            ActorController.showStatusLine(GameUtil.cursorTileName(ak.level), pool);
          }
        } else if (message == 6) {
          // Message 6 blinks HUD slot 123 in phase 21 and slot 124 otherwise; message 7 scrolls
          // slot 124 instead.
          ByteKey text;
          if (currentPhase == 21) {
            text = (ByteKey) ActorController.getSlotValue(123, hud);
          } else {
            text = (ByteKey) ActorController.getSlotValue(124, hud);
          }
          if (text != null) {
            GameUtil.setText(text, statusLine);
            ActorController.setVisible(true, statusLine);
          }
          if (s.timeLimit > 0) {
            s.timeLimit -= delta;
            if (s.rows > 0) {
              s.rows -= delta;
            } else if (s.spawnCount > 0) {
              if (statusLine.shown) {
                ActorController.setVisible(false, statusLine);
              } else {
                ActorController.setVisible(true, statusLine);
              }
              s.rows = 100;
              s.spawnCount--;
            } else {
              ActorController.setVisible(true, statusLine);
            }
          } else {
            s.timeLimit = 0;
            s.spawnCount = 0;
            gameState.message = 0;
            ActorController.setVisible(false, ticker);
            ActorController.setVisible(true, statusLine);
            PlayScreen ak = gameState.playScreen;
            GameSettings pool = ak.battle;
            ActorController.showStatusLine(GameUtil.cursorTileName(ak.level), pool);
          }
        } else if (message == 7) {
          ActorController.setVisible(true, statusLine);
          if (s.timeLimit > 0) {
            s.timeLimit -= delta;
            if (s.messageText == null) {
              s.messageText = (ByteKey) ActorController.getSlotValue(124, hud);
              s.tickerEndX = (short) -ActorController.textWidth(s.messageText, ticker.font);
              GameUtil.setText(s.messageText, ticker);
              ActorController.setVisible(true, ticker);
              s.tickerX = 240;
              ActorController.setPosition(s.tickerX, (short) 0, ticker);
            }
            if (s.tickerX > s.tickerEndX) {
              if (gameState.players[gameState.currentPlayer].computer) {
                s.tickerX -= 6;
              } else {
                s.tickerX -= 3;
              }
              ActorController.setPosition(s.tickerX, (short) 0, ticker);
            } else {
              s.timeLimit = 0;
            }
            ActorController.setVisible(false, statusLine);
          } else {
            s.messageText = null;
            s.timeLimit = 0;
            s.spawnCount = 0;
            gameState.message = 0;
            ActorController.setVisible(false, ticker);
            ActorController.setVisible(true, statusLine);
            PlayScreen ak = gameState.playScreen;
            GameSettings pool = ak.battle;
            ActorController.showStatusLine(GameUtil.cursorTileName(ak.level), pool);
          }
        } else if (message != 9 && message != 10 && message != 11 && message != 12 && message != 13) {
          // Codes other than 9 to 13 reach here. Codes 14 and 15 are handled, and any other value
          // is left as it is.
          if (message == 14) {
            ActorController.setVisible(true, statusLine);
            if (s.timeLimit > 0) {
              s.timeLimit -= delta;
              ByteKey head = (ByteKey) ActorController.getSlotValue(115, hud);
              // The tile name comes from lastPlaced for battle.messagePlayer and is looked up on
              // each frame the message runs.
              ByteKey tileName = GameUtil.tileAt(gameState.lastPlaced[s.messagePlayer], gameState.playScreen.level).name;
              if (s.messageText == null) {
                s.messageText = new ByteKey(head, 3);
                ActorController.writeTo(tileName, s.messageText);
                s.tickerEndX = (short) -ActorController.textWidth(s.messageText, ticker.font);
                GameUtil.setText(s.messageText, ticker);
                ActorController.setVisible(true, ticker);
                s.tickerX = 240;
                ActorController.setPosition(s.tickerX, (short) 0, ticker);
              }
              if (s.tickerX > s.tickerEndX) {
                if (gameState.players[gameState.currentPlayer].computer) {
                  s.tickerX -= 6;
                } else {
                  s.tickerX -= 3;
                }
                ActorController.setPosition(s.tickerX, (short) 0, ticker);
              } else {
                s.timeLimit = 0;
              }
              ActorController.setVisible(false, statusLine);
            } else {
              s.claimHintDelay = 6000;
              s.messageText = null;
              s.timeLimit = 0;
              ActorController.setVisible(false, ticker);
              ActorController.setVisible(true, statusLine);
              PlayScreen ak = gameState.playScreen;
              GameSettings pool = ak.battle;
              ActorController.showStatusLine(GameUtil.cursorTileName(ak.level), pool);
              // Outside game mode 2, message 14 chains into message 15 through startMessage 4
              // instead of clearing; in game mode 2 it clears to 0 and restores the tile name.
              if (gameState.gameMode != 2) {
                gameState.message = 15;
                GameUtil.startMessage((byte) 4, s);
              } else {
                gameState.message = 0;
                PlayScreen ak1 = gameState.playScreen;
                GameSettings pool1 = ak1.battle;
                ActorController.showStatusLine(GameUtil.cursorTileName(ak1.level), pool1);
              }
            }
          } else if (message == 15) {
            ActorController.setVisible(true, statusLine);
            if (s.timeLimit > 0) {
              s.timeLimit -= delta;
              ByteKey head = (ByteKey) ActorController.getSlotValue(116, hud);
              ByteKey tail = (ByteKey) ActorController.getSlotValue(117, hud);
              // Message 15's count is claimArmiesLeft, read every frame but written into the text
              // only once.
              int reward = gameState.claimArmiesLeft;
              if (s.messageText == null) {
                s.messageText = new ByteKey(head, 3);
                ActorController.writeTo(new ByteKey(reward, 3), s.messageText);
                ActorController.writeTo(tail, s.messageText);
                s.tickerEndX = (short) -ActorController.textWidth(s.messageText, ticker.font);
                GameUtil.setText(s.messageText, ticker);
                ActorController.setVisible(true, ticker);
                s.tickerX = 240;
                ActorController.setPosition(s.tickerX, (short) 0, ticker);
              }
              if (s.tickerX > s.tickerEndX) {
                if (gameState.players[gameState.currentPlayer].computer) {
                  s.tickerX -= 6;
                } else {
                  s.tickerX -= 3;
                }
                ActorController.setPosition(s.tickerX, (short) 0, ticker);
              } else {
                s.timeLimit = 0;
              }
              ActorController.setVisible(false, statusLine);
            } else {
              s.claimHintDelay = 6000;
              s.messageText = null;
              s.timeLimit = 0;
              gameState.message = 0;
              ActorController.setVisible(false, ticker);
              ActorController.setVisible(true, statusLine);
              PlayScreen ak = gameState.playScreen;
              GameSettings pool = ak.battle;
              ActorController.showStatusLine(GameUtil.cursorTileName(ak.level), pool);
            }
          }
        } else {
          // Codes 9 to 13 blink a battle result; codes 11 and 13 put the losing player's color
          // name before their HUD text.
          ByteKey text = null;
          if (message == 9) {
            text = (ByteKey) ActorController.getSlotValue(110, hud);
          } else if (message == 10) {
            text = (ByteKey) ActorController.getSlotValue(111, hud);
          } else if (message == 11) {
            // The tile is lastTarget, or selectedIndex when no target is set.
            int tile = gameState.lastTarget;
            if (tile == -1) {
              tile = gameState.selectedIndex;
            }
            int loser = gameState.owners[tile] == gameState.currentPlayer ? gameState.lastDefender : gameState.owners[tile]; // taken: its last owner
            ByteKey line = new ByteKey((ByteKey) ActorController.getSlotValue(17 + gameState.colors[loser], hud), 3);
            text = line;
            ActorController.writeTo((ByteKey) ActorController.getSlotValue(112, hud), line);
          } else if (message == 12) {
            text = (ByteKey) ActorController.getSlotValue(113, hud);
          } else if (message == 13) {
            int tile = gameState.lastTarget;
            if (tile == -1) {
              tile = gameState.selectedIndex;
            }
            int loser = gameState.owners[tile] == gameState.currentPlayer ? gameState.lastDefender : gameState.owners[tile]; // taken: its last owner
            ByteKey line = new ByteKey((ByteKey) ActorController.getSlotValue(17 + gameState.colors[loser], hud), 3);
            text = line;
            ActorController.writeTo((ByteKey) ActorController.getSlotValue(114, hud), line);
          }
          if (text != null) {
            GameUtil.setText(text, statusLine);
            ActorController.setVisible(true, statusLine);
          }
          if (s.timeLimit > 0) {
            s.timeLimit -= delta;
            if (s.rows > 0) {
              s.rows -= delta;
            } else if (s.spawnCount > 0) {
              if (statusLine.shown) {
                ActorController.setVisible(false, statusLine);
              } else {
                ActorController.setVisible(true, statusLine);
              }
              s.rows = 100;
              s.spawnCount--;
            } else {
              ActorController.setVisible(true, statusLine);
            }
          } else {
            s.timeLimit = 0;
            s.spawnCount = 0;
            gameState.message = 0;
            ActorController.setVisible(false, ticker);
            ActorController.setVisible(true, statusLine);
            PlayScreen ak = gameState.playScreen;
            GameSettings pool = ak.battle;
            ActorController.showStatusLine(GameUtil.cursorTileName(ak.level), pool);
          }
        }
      }
      }
    
    /** Let the computer play its turn **/
    GameState state = GameUtil.context.root.engine.state;
    // phase is read once here. The computer's phase table, the return to the map and the soft keys
    // below all use this value, even when code above changed state.phase during this frame.
    byte phase = state.phase;
    BoardState lv = level;
    // Computer moves go through planTurn with a mode set by phase: 0 for phase 4, 1 for phases 6
    // and 12, 2 for 21, 3 for 23 and 4 for 36. A result above 0 is taken as a move to play through
    // handleInput.
    if (lv != null && state.players[state.currentPlayer].computer) {
      if (state.phase == 4) {
        if (ActorController.planTurn(lv, 0, state.currentPlayer, 1, state.lookup) > 0) {
          ActorController.handleInput(state.lookup.target, lv);
          }
        }
      else if (state.phase == 6) {
        if (ActorController.planTurn(lv, 1, state.currentPlayer, 1, state.lookup) > 0) {
          ActorController.handleInput(state.lookup.target, lv);
          }
        }
      else if (state.phase == 12) {
        // With no armies left the state moves to 42; otherwise the plan fills lookup.placements
        // with a count per tile.
        if (state.armiesToPlace[state.currentPlayer] <= 0) {
          ActorController.setState((byte) 42, state);
          }
        else if (ActorController.planTurn(lv, 1, state.currentPlayer, state.armiesToPlace[state.currentPlayer], state.lookup) > 0) {
          // Each pass takes the lowest tile index with a positive count, clears it, subtracts it
          // from placementsLeft and presses that tile that many times. Placements of 2 at tile 3
          // and 1 at tile 10 give two presses on 3, then one on 10. The loop ends when
          // placementsLeft is 0 or no positive entry remains.
          while (true) {
            // Take the next tile that still has hits left
            boolean empty = true;
            if (state.lookup.placementsLeft != 0) {
              state.lookup.amount = 0;
              for (int i21 = 0; i21 < 42; i21++) {
                if (state.lookup.placements[i21] > 0) {
                  state.lookup.target = i21;
                  state.lookup.amount = state.lookup.placements[i21];
                  state.lookup.placements[i21] = 0;
                  state.lookup.placementsLeft -= state.lookup.amount;
                  break;
                  }
                }
              if (state.lookup.amount > 0) empty = false;
              }
            if (empty == true) break;
            int tile = state.lookup.target;
            int hits = state.lookup.amount;
            while (hits-- > 0) {
              ActorController.handleInput(tile, lv);
              }
            }
          }
        }
      else if (state.phase == 21) {
        // Phase 21 runs as a step machine in state.step, one step per frame: select the source,
        // wait for the cursor to reach it, press it, wait moveDelay ticks and select the target,
        // wait for the cursor, wait again and press it, then decide what comes next. A source of
        // -1 restarts at step 0.
        int from = state.lookup.source;
        if (from == -1) { state.step = 0; }
        int to = state.lookup.target;
        short cursorX = lv.cursorX;
        short cursorY = lv.cursorY;
        // At step 0 with state.enabled set, the plan is played at once as two presses. In either
        // step-0 path a missing plan moves the state to 52, marks the board not ready and disables
        // input.
        if (state.enabled && state.step == 0) {
          if (ActorController.planTurn(lv, 2, state.currentPlayer, 0, state.lookup) > 0) {
            int first = state.lookup.source;
            int second = state.lookup.target;
            ActorController.handleInput(first, lv);
            ActorController.handleInput(second, lv);
            }
          else {
            state.step = 0;
            ActorController.setState((byte) 52, state);
            lv.ready = false;
            ActorController.setEnabled(false, state);
            }
          }
        else if (state.step == 0 && lv.mode == 0) {
          if (ActorController.planTurn(lv, 2, state.currentPlayer, 0, state.lookup) > 0) {
            ActorController.selectTarget(state.lookup.source, lv);
            PlayScreen ak = state.playScreen;
            GameSettings pool = ak.battle;
            ActorController.showStatusLine(GameUtil.cursorTileName(ak.level), pool);
            lv.dirty = true;
            lv.moved = true;
            state.step++;
            }
          else {
            state.step = 0;
            ActorController.setState((byte) 52, state);
            lv.ready = false;
            ActorController.setEnabled(false, state);
          }
        }
        else if (state.step == 1) {
          if (state.cursor != from) ActorController.selectTarget(from, lv);
          PlayScreen ak = state.playScreen;
          GameSettings pool = ak.battle;
          ActorController.showStatusLine(GameUtil.cursorTileName(ak.level), pool);
          lv.dirty = true;
          lv.moved = true;
          // cursorX and cursorY were read at the start of this phase branch, so arrival is judged
          // on the position from before this frame's selectTarget.
          if (cursorX == GameUtil.tileAt(from, lv).x
              && cursorY == GameUtil.tileAt(from, lv).y) {
            lv.dirty = false;
            lv.moved = false;
            state.step++;
          }
        }
        else if (state.step == 2) { ActorController.handleInput(from, lv); state.step += 1; }
        else if (state.step == 3) {
          // Waits until ticks exceeds moveDelay; the wait is skipped when state.enabled is set.
          if (state.ticks <= state.moveDelay && !state.enabled) {
            state.ticks++;
          }
          else {
            state.ticks = 0;
            ActorController.selectTarget(to, lv);
            PlayScreen ak = state.playScreen;
            GameSettings pool = ak.battle;
            ActorController.showStatusLine(GameUtil.cursorTileName(ak.level), pool);
            lv.dirty = true;
            lv.moved = true;
            state.step++;
          }
        }
        else if (state.step == 4) {
          ActorController.selectTarget(to, lv);
          PlayScreen ak = state.playScreen;
          GameSettings pool = ak.battle;
          ActorController.showStatusLine(GameUtil.cursorTileName(ak.level), pool);
          lv.dirty = true;
          lv.moved = true;
          if (cursorX == GameUtil.tileAt(to, lv).x
            && cursorY == GameUtil.tileAt(to, lv).y) {
            lv.dirty = false;
            lv.moved = false;
            state.step += 1;
          }
        }
        else if (state.step == 5) {
          if (state.ticks <= state.moveDelay && !state.enabled) state.ticks += 1;
          else {
            state.ticks = 0;
            ActorController.handleInput(to, lv);
            state.step += 1;
          }
        }
        else if (state.step == 6) {
          // After the press, no selection restarts at step 0 without a source or at step 1 with
          // one, and a selection without a target goes back to step 3. With both set, the target
          // is pressed again with moved cleared.
          if (state.selected == -1) {
            if (from == -1) state.step = 0;
            else state.step = 1;
          }
          else if (state.lastTarget == -1) state.step = 3;
          else {
            lv.moved = false;
            ActorController.handleInput(to, lv);
            }
          }
        }
      else if (state.phase == 23) {
        if (state.outcome == 0) {
          // After outcome 0, the plan sizes the move from the source's armies minus one, and
          // lookup.amount becomes the player's armiesToMove.
          ActorController.planTurn(lv, 3, state.currentPlayer, state.armies[state.lookup.source] - 1, state.lookup);
          state.players[state.currentPlayer].armiesToMove = state.lookup.amount;
          }
        }
      else if (state.phase == 36) {
        // Phase 36 stores the planned amount in armiesToMove before pressing source and target;
        // with no plan the state moves to 42.
        if (ActorController.planTurn(lv, 4, state.currentPlayer, 0, state.lookup) > 0) {
          int first = state.lookup.source;
          int second = state.lookup.target;
          state.players[state.currentPlayer].armiesToMove = state.lookup.amount;
          ActorController.handleInput(first, lv);
          ActorController.handleInput(second, lv);
          }
        else {
          ActorController.setState((byte) 42, state);
          }
        }
      }
    
    // On a computer turn, waiting phases advance by a fixed table, for example 5 to 3 and 7 to 4.
    // Phase 13 sends battle key 5, and phase 23 sends board key 4 for outcome -1 or key 20 for
    // outcomes 0 and 1, marking the board checked for these three outcomes.
    RenderFlags turnPlayer = state.players[state.currentPlayer];
    if (turnPlayer.computer) {
      switch (phase) {
        case 5: ActorController.setState((byte) 3, state); break;
        case 7: ActorController.setState((byte) 4, state); break;
        case 9: ActorController.setState((byte) 6, state); break;
        case 11: ActorController.setState((byte) 8, state); break;
        case 13: { GameUtil.handleBattleKey(5, this.battle); break; }
        case 15: ActorController.setState((byte) 11, state); break;
        case 16: ActorController.setState((byte) 12, state); break;
        case 17: ActorController.setState((byte) 13, state); break;
        case 18: ActorController.setState((byte) 14, state); break;
        case 19: ActorController.setState((byte) 15, state); break;
        case 20: ActorController.setState((byte) 16, state); break;
        case 23:
          if (state.outcome == -1) {
            this.level.checked = true;
            GameUtil.tryLevelKey(4, this.level);
            break;
          }
          if (state.outcome == 0) {
            this.level.checked = true;
            GameUtil.tryLevelKey(20, this.level);
            break;
          }
          if (state.outcome == 1) {
            this.level.checked = true;
            GameUtil.tryLevelKey(20, this.level);
          }
          break;
        case 33: case 34: case 35: ActorController.setState((byte) 24, state); break;
        case 38: ActorController.setState((byte) 27, state); break;
        case 39: ActorController.setState((byte) 28, state); break;
        default: break;
      }
    }
    // Return from battle to map when the battle delay is over
    else if (this.level != null) {
      // For a human player, once battleDelay has run out with finished set, an in-play game stops
      // the pan with mode -1; otherwise key 20 goes to the board, except in phase 12. finished is
      // cleared either way.
      int showing = (this.battle.battleDelay > 0 ? 1 : 0);
      if (showing == 0 && this.battle.finished) {
        if (state.inPlay) {
          this.battle.finished = false;
          this.level.mode = -1;
          GameUtil.stopPan(this.level);
        }
        else { this.battle.finished = false; if (phase != 12) GameUtil.tryLevelKey(20, this.level); }
        }
      }
    
    // Outside play, the board's stepping in the map block does not run, so phase 44 steps the
    // position here.
    if (phase == 44 && !state.inPlay) {
      ActorController.stepPosition(this.level);
      }
    
    /** Set up the soft key labels **/
    
    WidgetNode texts = textsCell.node;
    // Each label is read from textsCell by a fixed slot on every frame.
    ByteKey backText = (ByteKey) ActorController.getSlotValue(123, texts);
    ByteKey okText = (ByteKey) ActorController.getSlotValue(2, texts);
    ByteKey endTurnText = (ByteKey) ActorController.getSlotValue(124, texts);
    ByteKey doneText = (ByteKey) ActorController.getSlotValue(125, texts);
    ByteKey tradeText = (ByteKey) ActorController.getSlotValue(126, texts);
    ByteKey rollText = (ByteKey) ActorController.getSlotValue(127, texts);
    ByteKey menuText = (ByteKey) ActorController.getSlotValue(129, texts);
    
    // These four phases get OK and Back with left command -32 for both kinds of player; the
    // computer branch below keeps the Back label but replaces the left text.
    if (phase == 30 || phase == 40 || phase == 41 || phase == 31) { leftLabel = okText; rightLabel = backText; leftCommand = -32; }
    // On a computer turn the left key shows the menu text, or OK in phases 10, 30, 40 and 41, and
    // always gets command -32; the method returns before the human rules.
    if (turnPlayer.computer) {
      ByteKey label;
      if (phase != 10 && phase != 30 && phase != 40 && phase != 41) label = menuText;
      else label = okText;
      if (label != null) GameUtil.setText(label, GameUtil.labelOf(leftSoftKey));
      if (rightLabel != null) GameUtil.setText(rightLabel, GameUtil.labelOf(rightSoftKey));
      ActorController.setSoftKeyCommand(-32, leftSoftKey);
      ActorController.setSoftKeyCommand(rightCommand, rightSoftKey);
      GameUtil.setHolderActive(true, leftSoftKey);
      GameUtil.setHolderActive(true, rightSoftKey);
      return;
      }
    // The right key's command becomes -10 whenever battle.lives has run down to 0 or below.
    if (this.battle.lives <= 0) rightCommand = -10;
    
    // Human rules: phase 43, or phase 36 with no source chosen, shows End turn and Back. Otherwise
    // phase 21 without a source, or phase 23 with an outcome, shows Done; phase 23 without an
    // outcome shows Roll. Any other phase except 24, once no battle delay runs (or in phase 31),
    // shows OK and Back; phase 13 shows Trade when trading is possible and disables the left key
    // when it is not.
    if (phase != 43 && (phase != 36 || this.level.sourceTile != null)) {
      if ((phase == 21 && this.level.sourceTile == null) || (phase == 23 && state.outcome != -1)) { rightLabel = backText; leftLabel = doneText; leftCommand = -32; }
      else if (phase == 23 && state.outcome == -1) { leftLabel = rollText; rightLabel = backText; leftCommand = -32; }
      else if (phase != 24 && (this.battle.battleDelay <= 0 || phase == 31)) {
        if (phase == 13) {
          if (GameUtil.canTradeCards(false, state)) { leftLabel = tradeText; leftCommand = -32; }
          else leftEnabled = false;
          }
        else { leftLabel = okText; rightLabel = backText; leftCommand = -32; }
        }
      }
    else { leftLabel = endTurnText; rightLabel = backText; leftCommand = -32; }
    // A null label leaves the previous text on the key, while the commands and active flags are
    // set on every frame.
    if (leftLabel != null) GameUtil.setText(leftLabel, GameUtil.labelOf(leftSoftKey));
    if (rightLabel != null) GameUtil.setText(rightLabel, GameUtil.labelOf(rightSoftKey));
    ActorController.setSoftKeyCommand(leftCommand, leftSoftKey);
    ActorController.setSoftKeyCommand(rightCommand, rightSoftKey);
    GameUtil.setHolderActive(leftEnabled, leftSoftKey);
    GameUtil.setHolderActive(true, rightSoftKey);
  }

  /**
   * The root starts ticking after the base show; cleanup detaches the same root.
   */
  public final void show() { super.show(); GameUtil.startTicking(rootEntity); }

  // Start the match
  public final void createRoot() {
    // A new root replaces any earlier one, and both the context root and the new entity are marked
    // dirty.
    rootEntity = new Entity(0x0000_0001);
    GameUtil.context.root.dirty = true;
    rootEntity.dirty = true; // enabled: the board takes the keys (MenuState.takeFocus)
    GameState state = GameUtil.context.root.engine.state;
    // Points the engine state here again, then shows the cursor tile name on the status line and
    // resets the hint timers, so it needs level and battle from loadLayout.
    state.playScreen = this;
    ActorController.showStatusLine(GameUtil.cursorTileName(level), battle);
    GameUtil.resetHintTimers(battle);
    // The cursor blinks only when a cursor tile is set and that tile has armies.
    if (state.cursor > -1 && ActorController.getArmies(level.tiles[GameUtil.context.root.engine.state.cursor]) > 0) {
      GameUtil.blinkCursor(battle);
      }
    state.ready = false;
    ActorController.showPanel(state.phase, state);
    // The listed phases announce and return at once; phase 24 also sets won before announcing, and
    // any other phase announces nothing.
    switch (state.phase) {
      case 2: case 3: case 5: case 7: case 8: case 9: case 10: case 11: case 13: case 14: case 15: case 16: case 17:
      case 18: case 19: case 20: case 22: case 23: case 25: case 26: case 27: case 28: case 29: case 30: case 31:
      case 33: case 34: case 35: case 37: case 38: case 39: case 40: case 41: case 46: case 47: case 48: case 49:
      case 50: case 51: case 52: case 53: case 54:
        GameUtil.announcePhase(battle);
        return;
      case 24: { battle.won = true; GameUtil.announcePhase(battle); break; } 
      default: break;
      }
  }

  /**
   * The battle HUD sees a key first. The board sees it only when the battle did not use it and no
   * battleDelay is running, so keys do nothing on the board during a delay.
   */
  public final boolean onKeyPressed(int btn) {
    if (battle != null) {
      if (GameUtil.handleBattleKey(btn, battle)) return true;
    }
    if (level != null) {
      BoardState lv = level;
      int active = (battle.battleDelay > 0 ? 1 : 0);
      if (active == 0 && GameUtil.tryLevelKey(btn, lv)) return true;
    }
    return false;
  }

  public final boolean onKeyReleased(int btn) {
    if (battle != null) {
      boolean handled = false;
      switch (GameUtil.context.root.engine.state.phase) {
        // In phase 13 a release of key 27 is consumed. Every release resets battle.lastTick, so
        // onKeyRepeated's repeat count starts over with the next hold.
        case 13: { if (btn == 27) { handled = true; } break; }
        default: break;
      }
      battle.lastTick = 0;
      if (handled) return true;
    }
    
    if (level != null) {
      BoardState lv = level;
      boolean handled = false;
      GameState state = GameUtil.context.root.engine.state;
      byte phase = state.phase;
      // Board release handling is for a human player only, and it covers every phase through the
      // default label.
      boolean computer = state.players[state.currentPlayer].computer;
      if (computer == false) {
        switch (phase) {
          default:  // a panel waits: the map took the key too (handleKeyAction pans in any phase); it stops when let go
          case 4: case 6: case 12: case 21: case 36: case 42: {
            if (
              (btn >= 7 && btn <= 11) ||
              (btn >= 13 && btn <= 17) || 
              (btn >= 1 && btn <= 4) 
            ) {
              // Releasing one of the listed keys while the board pans clears delay, timer and both
              // cursor counts. When the board is still, it sets moved and a delay of 5 if the key
              // had repeated more than once (timer above 1), or else a delay of 1 with the timer
              // cleared.
              if (lv.mode != 0) { lv.delay = 0; lv.timer = 0; lv.cursorCount = 0; lv.cursorDelay = 0; }
              else { 
                lv.moved = true;
                if (lv.timer > 1) { lv.delay = 5; }
                else { lv.delay = 1; lv.timer = 0; }
                }
              handled = true;
              } else if (phase == 12) {
                // In phase 12, releasing key 20, 5 or 12 only clears the timer, and the release is
                // not consumed.
                if (btn == 20 || btn == 5 || btn == 12) lv.timer = 0;
                }
            break;
          }
        }
      }
      if (handled) return true;
    }
    return false;
  }

  public final boolean onKeyRepeated(int btn) {
    if (battle != null) {
      byte b = GameUtil.context.root.engine.state.phase;
      boolean hit = false;
      // In phases 37 and 25, holding key 4, 3, 11 or 13 counts repeats in lastTick and forwards
      // the key to the battle from the second repeat on; any other key resets the count.
      if (b == 37 || b == 25) {
        if (btn == 4 || btn == 3 || btn == 11 || btn == 13) {
          battle.lastTick += 1;
          if (battle.lastTick > 1) { GameUtil.handleBattleKey(btn, battle); hit = true; }
          }
        else battle.lastTick = 0;
        }
      if (hit) return true;
    }
    if (level != null) {
      BoardState lv = level;
      boolean handled = false;
      // Board repeats count only on a human turn, when the board is still and no source tile is
      // chosen.
      if (lv.mode == 0 && lv.sourceTile == null) {
        GameState state = GameUtil.context.root.engine.state;
        byte phase = state.phase;
        boolean computer = state.players[state.currentPlayer].computer;
        if (computer == false) {
          switch (phase) {
            case 4: case 6: case 12: case 21: case 36: {
              // The listed keys raise timer, which the release handler reads to choose a delay of
              // 5 after more than one repeat.
              if (btn == 8 || btn == 9 || btn == 1 || btn == 10 || btn == 11 || btn == 3 || btn == 13 || btn == 4
                  || btn == 14 || btn == 15 || btn == 2 || btn == 16) {
                lv.timer += 1;
                }
              else if (phase == 12 && (btn == 20 || btn == 5 || btn == 12)) {
                // In phase 12, keys 20, 5 and 12 raise the timer too and, from the second repeat
                // on, go to the board as key presses; the repeat is consumed only if the board
                // used it.
                lv.timer += 1;
                handled = ( (lv.timer > 1) ? GameUtil.tryLevelKey(btn, lv) : false);
                }
              else lv.timer = 0;
              break;
              }
            default: break;
            }
          }
        }
      if (handled) return true;
      }
    return false;
  }

  // Handle pointer input on the main screens
  public final boolean onEvent(Entity source, int type, int data) {
    boolean acted = false;
    // data packs two 14-bit coordinates, x in bits 18 to 31 and y in bits 4 to 17, so data = (100
    // << 18) | (50 << 4) gives the point (100, 50).
    short[] pos = GameUtil.toPoint(GameUtil.makePoint((short) (data >> 18 & 0x3fff), (short) (data >> 4 & 0x3fff)));
    GameState state = GameUtil.context.root.engine.state;
    // Only types -118 and -117 do work here. Types -116 to -114 pass the busy guard with no
    // matching case and fall to MenuState.onEvent because acted stays false.
    if (type >= -118 && type <= -114 && busy == false) {
      busy = true;
      switch (type) {
        // -118 clears the stored touch point to (-1, -1); -117 first stores the pressed point,
        // which the nearest-tile search reads back.
        case -118: { state.touchPoint[0] = -1; state.touchPoint[1] = -1; break; }
        case -117: {
          ActorController.copyPoint(pos, state.touchPoint);
          if (battle != null) {
            boolean hit = false;
            byte code = state.phase;
            // During a battle delay a touch is absorbed; otherwise the phase decides which key the
            // touch stands for.
            if (battle.battleDelay > 0) hit = true;
            else {
              switch (code) {
                case 2: case 3: case 5: case 7: case 8: case 9: case 10: case 11: case 14: case 15: case 16: case 17:
                case 18: case 19: case 20: case 22: case 26: case 27: case 28: case 29: case 30: case 31: case 33:
                case 34: case 35: case 38: case 39: case 40: case 41: case 46: case 47: case 48: case 49: case 50:
                case 51: case 52: case 53: case 54: { 
                  GameUtil.handleBattleKey(20, battle); 
                  hit = true; 
                  break;
                }
                case 13: { 
                  GameUtil.handleBattleKey(17, battle); 
                  hit = true; 
                  break; 
                }
                // Phase 23 tests the middle arrow first, then the first and the last, sending keys
                // 20, 3 and 4 to the board; the touch is consumed even when it lands outside all
                // three.
                case 23: {
                  WidgetNode widgets = GameUtil.hudWidgets(state);
                  short[] middle = new short[4]; 
                  short[] first = new short[4]; 
                  short[] last = new short[4];
                  Entity firstArrow = (Entity) ActorController.getSlotValue(0xEB, widgets); 
                  Entity middleArrow = (Entity) ActorController.getSlotValue(0xEC, widgets);
                  Entity lastArrow = (Entity) ActorController.getSlotValue(0xED, widgets);
                  GameUtil.copyBox(ActorController.getAbsolutePosition(firstArrow), first); first[2] = firstArrow.width; first[3] = firstArrow.height;
                  GameUtil.copyBox(ActorController.getAbsolutePosition(middleArrow), middle); middle[2] = middleArrow.width; middle[3] = middleArrow.height;
                  GameUtil.copyBox(ActorController.getAbsolutePosition(lastArrow), last); last[2] = lastArrow.width; last[3] = lastArrow.height;
                  if (ActorController.isInsideRect(middle[0], middle[1], middle[2], middle[3], pos[0], pos[1])) GameUtil.tryLevelKey(20, state.playScreen.level);
                  else if (ActorController.isInsideRect(first[0], first[1], first[2], first[3], pos[0], pos[1])) GameUtil.tryLevelKey(3, state.playScreen.level);
                  else if (ActorController.isInsideRect(last[0], last[1], last[2], last[3], pos[0], pos[1])) GameUtil.tryLevelKey(4, state.playScreen.level);
                  hit = true;
                  break; 
                }
                // Phase 24 ignores touches but still consumes them.
                case 24: { hit = true; break; }
                // OK is tested before either arrow and sends battle key 20, while the arrows send
                // 3 and 4; any touch in these two phases is consumed.
                case 25: case 37: {
                  WidgetNode widgets = GameUtil.hudWidgets(state);
                  short[] okBox = new short[4]; short[] leftBox = new short[4]; short[] rightBox = new short[4];
                  Entity okButton = (Entity) ActorController.getSlotValue(0xDB, widgets); okBox[0] = GameUtil.originX(okButton); okBox[1] = ActorController.getAbsoluteY(okButton); okBox[2] = okButton.width; okBox[3] = okButton.height;
                  Entity leftArrow = (Entity) ActorController.getSlotValue(0xA8, widgets); leftBox[0] = GameUtil.originX(leftArrow); leftBox[1] = ActorController.getAbsoluteY(leftArrow); leftBox[2] = leftArrow.width; leftBox[3] = leftArrow.height;
                  Entity rightArrow = (Entity) ActorController.getSlotValue(0xA9, widgets); rightBox[0] = GameUtil.originX(rightArrow); rightBox[1] = ActorController.getAbsoluteY(rightArrow); rightBox[2] = rightArrow.width; rightBox[3] = rightArrow.height;
                  // Enlarge the arrow boxes so they are easier to hit
                  short[] leftGrown = GameUtil.toPoint(GameUtil.centerOf(leftBox)); leftBox[2] = (short)(leftBox[2]+15); leftBox[3] = (short)(leftBox[3]+15);
                  GameUtil.centerOn(leftGrown, leftBox);
                  short[] rightGrown = GameUtil.toPoint(GameUtil.centerOf(rightBox)); rightBox[2] = (short)(rightBox[2]+15); rightBox[3] = (short)(rightBox[3]+15);
                  GameUtil.centerOn(rightGrown, rightBox);
                  if (ActorController.isInsideRect(okBox[0], okBox[1], okBox[2], okBox[3], pos[0], pos[1])) GameUtil.handleBattleKey(20, battle);
                  else if (ActorController.isInsideRect(leftBox[0], leftBox[1], leftBox[2], leftBox[3], pos[0], pos[1])) GameUtil.handleBattleKey(3, battle);
                  else if (ActorController.isInsideRect(rightBox[0], rightBox[1], rightBox[2], rightBox[3], pos[0], pos[1])) GameUtil.handleBattleKey(4, battle);
                  hit = true;
                  break;
                }
                default: break;
                }
              }
            // A consumed touch stops here, so the board never sees it.
            if (hit) { acted = true; break; }
          }
            
          if (level != null) {
            BoardState lv = level;
            boolean handled = false;
            boolean computer = state.players[state.currentPlayer].computer;
            if (computer == false) {
              // A touch after a key hold (timer above 0) clears the selection with
              // selectTarget(-1) and refreshes the status line instead of hit-testing.
              if (lv.timer > 0) {
                PlayScreen active = state.playScreen;
                GameSettings s4 = active.battle;
                ActorController.showStatusLine(GameUtil.cursorTileName(active.level), s4);
                lv.dirty = true;
                lv.moved = true;
                ActorController.selectTarget(-1, lv);
                }
              else {
                WidgetNode widgets = GameUtil.hudWidgets(state);
                Entity cursorWidget = (Entity) ActorController.getSlotValue(0x9, widgets);
                short[] cursorBox = GameUtil.copyRect(GameUtil.rectOf(cursorWidget.x, cursorWidget.y, cursorWidget.width, cursorWidget.height));
                Entity panel = (Entity) ActorController.getSlotValue(0xEE, widgets);
                short[] panelBox = GameUtil.copyRect(GameUtil.rectOf(panel.x, panel.y, panel.width, panel.height));
                short height = panelBox[3];
                Entity endButton = (Entity) ActorController.getSlotValue(0xF1, widgets);
                short[] buttonBox = GameUtil.copyRect(GameUtil.rectOf(endButton.x, endButton.y, endButton.width, endButton.height));
                // The panel's hit box leaves out the end button's height, and the end button's box
                // grows by 5 in each dimension. The tests run in the order cursor, end button,
                // panel, badge, so the first match wins.
                panelBox[3] = (short)(height-buttonBox[3]);
                short buttonHeight = buttonBox[3];
                buttonBox[2] = (short)(buttonBox[2]+5);
                buttonBox[3] = (short)(buttonHeight+5);
                Entity badge = (Entity) ActorController.getSlotValue(0xE3, widgets);
                short[] badgeBox = new short[4]; GameUtil.copyBox(ActorController.getAbsolutePosition(badge), badgeBox); badgeBox[2] = badge.width; badgeBox[3] = badge.height;
                short[] badgeGrown = GameUtil.toPoint(GameUtil.centerOf(badgeBox)); badgeBox[2] = (short)(badgeBox[2]+5); badgeBox[3] = (short)(badgeBox[3]+5);
                GameUtil.centerOn(badgeGrown, badgeBox);
                // Buttons other than the cursor box act only while the board is not panning (mode
                // 0 or less); a touch on them while panning does nothing but is still consumed.
                boolean idle = false;
                if (state.playScreen.level.mode <= 0) idle = true;
                if (ActorController.isInsideRect(cursorBox[0], cursorBox[1], cursorBox[2], cursorBox[3], pos[0], pos[1])) GameUtil.tryLevelKey(20, lv);
                else if (ActorController.isInsideRect(buttonBox[0], buttonBox[1], buttonBox[2], buttonBox[3], pos[0], pos[1])) { if (idle) GameUtil.tryLevelKey(17, lv); }
                else if (ActorController.isInsideRect(panelBox[0], panelBox[1], panelBox[2], panelBox[3], pos[0], pos[1])) { if (idle) GameUtil.tryLevelKey(20, lv); }
                else if (ActorController.isInsideRect(badgeBox[0], badgeBox[1], badgeBox[2], badgeBox[3], pos[0], pos[1])) { if (idle) GameUtil.tryLevelKey(18, lv); }
                else {
                  // Move towards the tile nearest to the touched point
                  lv.keyHeld = true;
                  lv.dirty = true;
                  lv.moved = true;
                  int bestDistance = 0;
                  int bestTile = -1;
                  short[] pos2 = GameUtil.copyOf(state.touchPoint);
                  // Candidates skip empty slots and the cursor's own tile; while a source is
                  // chosen without a target, only reachable tiles count.
                  for (int i29 = 0; i29 < 42; i29++) {
                    TileInfo candidate = lv.tiles[i29];
                    if (candidate == null) continue;
                    if (i29 == state.cursor) continue;
                    if ((lv.sourceTile == null || lv.targetTile != null
                      || (candidate.reachable == true))) {
                      // A tile's screen position is its map position minus (cursorX-120,
                      // cursorY-200). With cursorX at 300, a tile at x 340 is at 160, and a touch
                      // at 150 is 10 away.
                      int xTile = candidate.x - (lv.cursorX-120);
                      int yTile = candidate.y - (lv.cursorY-200);
                      int xDiff;
                      if (pos2[0] < xTile) { xDiff = xTile-pos2[0]; }
                      else xDiff = pos2[0]-xTile;
                      // On variant 2, a horizontal gap larger than half the board width is
                      // replaced by wrapWidth minus that gap.
                      if (lv.variant == 2 && xDiff > lv.boardWidthX/2) xDiff = lv.wrapWidth-xDiff;
                      int yDiff;
                      if (pos2[1] < yTile) { yDiff = yTile-pos2[1]; }
                      else yDiff = pos2[1]-yTile;
                      // Distances are compared squared, the first candidate seeds the best, and
                      // ties keep the lower index.
                      int distance = xDiff*xDiff+yDiff*yDiff;
                      if (bestTile == -1 || (distance < bestDistance)) { bestTile = i29; bestDistance = distance; }
                      }
                    }
                  TileInfo nearest = lv.tiles[bestTile];
                  // cursorCount and cursorDelay hold the horizontal and vertical distance from the
                  // cursor to the chosen tile, with the same variant-2 wrap rule, before
                  // selectTarget moves there.
                  if (lv.cursorX < nearest.x) { lv.cursorCount = nearest.x-lv.cursorX; }
                  else lv.cursorCount = lv.cursorX-nearest.x;
                  if (lv.variant == 2 && lv.cursorCount > lv.boardWidthX/2) lv.cursorCount = lv.wrapWidth-lv.cursorCount;
                  if (lv.cursorY < nearest.y) { lv.cursorDelay = nearest.y-lv.cursorY; }
                  else lv.cursorDelay = lv.cursorY-nearest.y;
                  ActorController.selectTarget(bestTile, lv);
                  PlayScreen active = state.playScreen;
                  GameSettings pool = active.battle;
                  ActorController.showStatusLine(GameUtil.cursorTileName(active.level), pool);
                  }
                }
              // Any touch on a human turn counts as handled, whether or not a button or tile
              // acted.
              handled = true;
              }
            if (handled) acted = true;
            }
            
          break;
        }
        default: break;
      }
      // busy is cleared after every event in the range, including one that ends in the battle
      // branch's break.
      busy = false;
      }
    // Anything not handled here, including events skipped by the busy guard, goes to
    // MenuState.onEvent.
    if (!acted) acted = super.onEvent(source, type, data);
    return acted;
  }
  }
