public class GameController extends InputHandler {

    // Async level loading state
    public MenuState currentLoad;      // level currently being unloaded
    public MenuState pendingLoad;      // level being loaded
    public MenuState previousLoad;     // level whose loading finished last
    public MenuState queuedLoad;       // next level to chain-transfer

    public Entity ticker;

    public boolean dirty;

    public GameController() {
        ticker = new Entity(5);
        ticker.handler = this;
    }

    // Engine tick callback: advances level unloading and loading.
    public final void onTick(int now, int delta) {
        GameController gc = this;

        // Unload the current level once its transition has finished
        if (gc.currentLoad != null) {
            if (gc.currentLoad.phase == 3) {
                gc.currentLoad.phase = 4;
            }
            if (gc.currentLoad.phase == 4) {
                if (gc.queuedLoad != null) {
                    gc.pendingLoad = gc.queuedLoad;
                    gc.queuedLoad = null;
                }

                Entity ec = GameUtil.context.root;
                boolean hasPending = gc.pendingLoad != null && !gc.pendingLoad.isLoaded();
                LoadingState loadingState = ec.engine.loadingState;
                if (hasPending && !loadingState.active) {
                    GameUtil.setLinked(true, loadingState);
                } else {
                    MenuState cur = gc.currentLoad;
                    if (cur.rootEntity != null) {
                        GameUtil.link((Entity) null, cur.rootEntity);
                    }
                    cur.cleanup();
                    cur.phase = 0;
                    cur.rootEntity = null;

                    boolean chainLoad = false;
                    if (cur.kind == 4) chainLoad = true;
                    System.gc();
                    if (chainLoad) {
                        GameState gs = GameUtil.context.root.engine.state;
                        gs.hudCell = ActorController.loadResource(131076);
                        gs.mapCell = ActorController.loadResource(98307);
                        gs.statusBarCell = ActorController.loadResource(589842);
                        ActorController.loadResource(65538);
                        GameUtil.context.root.engine.session.soundCells.sounds = ActorController.loadResource(163845);
                        ActorController.loadResource(196614);
                        ActorController.loadResource(229383);
                    }
                    gc.currentLoad = null;
                }
            }
        }

        if (gc.pendingLoad != null) {
            if (gc.currentLoad == null) {
                MenuState loadTarget = gc.pendingLoad;
                Entity root = GameUtil.context.root;

                if (loadTarget.phase == 0) {
                    AssetLoader loader = root.engine.assets;
                    boolean savedLoaded = loader.loadAtOnce;
                    loader.loadAtOnce = true;
                    Counter counter = GameUtil.context.root.engine.counter;
                    if (ActorController.hasFlag(16, loadTarget)) {
                        ActorController.releaseResources(counter);
                    } else if (!ActorController.hasFlag(4, loadTarget)) {
                        if ((counter.value & 2) == 0) {
                            Entity entity = GameUtil.context.root;
                            AssetLoader loader2 = entity.engine.assets;
                            GameUtil.pinAsset(65538, loader2);
                            GameUtil.pinAsset(786456, loader2);
                            GameUtil.pinAsset(32769, loader2);
                            Session session = entity.engine.session;
                            GameUtil.pinAsset(196614, loader2);
                            SlotTriple soundCells = session.soundCells;
                            if (soundCells.music == null) {
                                soundCells.music = ActorController.loadResource(196614);
                            }
                            counter.value |= 2;
                        }
                    } else {
                        ActorController.releaseResources(counter);
                    }
                    LifeCounter lives = GameUtil.context.root.engine.lives;
                    if (ActorController.hasFlag(16, loadTarget)) {
                        ActorController.applyLives(4, lives);
                    } else if (!ActorController.hasFlag(4, loadTarget)) {
                        if (ActorController.hasFlag(2, loadTarget)) {
                            ActorController.applyLives(2, lives);
                        } else {
                            ActorController.applyLives(3, lives);
                        }
                    } else {
                        ActorController.applyLives(1, lives);
                    }
                    loadTarget.loadLayout();
                    loadTarget.phase = 1;
                    loader.loadAtOnce = savedLoaded;
                }

                if (loadTarget.phase == 1 && loadTarget.isLoaded()) {
                    if (loadTarget.rootEntity == null) {
                        loadTarget.createRoot();
                        Entity newRoot = loadTarget.rootEntity;
                        newRoot.handler = loadTarget;
                        GameUtil.setBounds(root.x, root.y, root.width, root.height, newRoot);
                        loadTarget.relink();
                    } else {
                        GameState state = GameUtil.context.root.engine.state;
                        if (loadTarget.kind != 14 || GameUtil.isLoaded(state.mapCell)) {
                            Entity entity2 = GameUtil.context.root;
                            if (loadTarget.rootEntity != null) {
                                GameUtil.link(entity2, loadTarget.rootEntity);
                            }
                            loadTarget.takeFocus();
                            loadTarget.phase = 2;
                            GameUtil.setLinked(false, root.engine.loadingState);
                        }
                    }
                } else if (loadTarget.phase == 2) {
                    root.mode = 0;
                    gc.previousLoad = loadTarget;
                    gc.pendingLoad = null;
                    loadTarget.phase = 3;
                    if (gc.queuedLoad != null) {
                        ActorController.startLoad(gc.queuedLoad, loadTarget, gc);
                        gc.queuedLoad = null;
                    } else {
                        loadTarget.show();
                    }
                }
            }
        }

        if (!GameUtil.isBusy(gc)) {
            ActorController.detachChild(gc.ticker, GameUtil.context.root.tickList);
        }

    }
}
