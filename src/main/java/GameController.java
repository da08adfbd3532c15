public class GameController extends InputHandler {

    // Async level loading state
    public MenuState currentLoad;      // level currently being unloaded
    public MenuState pendingLoad;      // level being loaded
    public MenuState previousLoad;     // level whose loading finished last
    public MenuState queuedLoad;       // next level to chain-transfer

    public Entity engine;

    public boolean dirty;

    public GameController() {
        engine = new Entity(5);
        engine.handler = this;
    }

    // Engine tick callback: advances level unloading and loading.
    public final void onTick(int delta, int now) {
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

                Entity ec = (Entity) GameUtil.activeHandler.engine;
                boolean hasPending = gc.pendingLoad != null && !gc.pendingLoad.isEnabled();
                Link2 link = ec.world.link;
                if (hasPending && !link.linked) {
                    GameUtil.setLinked(true, link);
                } else {
                    MenuState cur = gc.currentLoad;
                    if (cur.attachment != null) {
                        GameUtil.refresh((Entity) null, cur.attachment);
                    }
                    cur.release();
                    cur.phase = 0;
                    cur.attachment = null;

                    boolean chainLoad = false;
                    if (cur.kind == 4) chainLoad = true;
                    System.gc();
                    if (chainLoad) {
                        GameState gs = ((Entity) GameUtil.activeHandler.engine).world.gameState;
                        gs.baseCell = ActorController.createBuffer(131076);
                        gs.loadingCell = ActorController.createBuffer(98307);
                        gs.extraCell = ActorController.createBuffer(589842);
                        ActorController.createBuffer(65538);
                        ActorController.createBuffer(163845);
                        ActorController.createBuffer(196614);
                        ActorController.createBuffer(229383);
                    }
                    gc.currentLoad = null;
                }
            }
        }

        if (gc.pendingLoad != null) {
            if (gc.currentLoad == null) {
                MenuState loadTarget = gc.pendingLoad;
                Entity ecb = (Entity) GameUtil.activeHandler.engine;

                if (loadTarget.phase == 0) {
                    AssetLoader loader = ecb.world.loader;
                    boolean savedLoaded = loader.loaded;
                    loader.loaded = true;
                    Counter counter = ((Entity) GameUtil.activeHandler.engine).world.counter;
                    if (ActorController.isFlagged(16, loadTarget)) {
                        ActorController.resetCounter(counter);
                    } else if (!ActorController.isFlagged(4, loadTarget)) {
                        if ((counter.value & 2) == 0) {
                            Entity entity = (Entity) GameUtil.activeHandler.engine;
                            AssetLoader loader2 = entity.world.loader;
                            GameUtil.addLevel(65538, loader2);
                            GameUtil.addLevel(786456, loader2);
                            GameUtil.addLevel(32769, loader2);
                            Session session = entity.world.session;
                            GameUtil.addLevel(196614, loader2);
                            SessionSlots cell = session.slots;
                            if (cell.secondary == null) {
                                cell.secondary = ActorController.createBuffer(196614);
                            }
                            counter.value |= 2;
                        }
                    } else {
                        ActorController.resetCounter(counter);
                    }
                    LifeCounter lives = ((Entity) GameUtil.activeHandler.engine).world.lives;
                    if (ActorController.isFlagged(16, loadTarget)) {
                        ActorController.applyLives(4, lives);
                    } else if (!ActorController.isFlagged(4, loadTarget)) {
                        if (ActorController.isFlagged(2, loadTarget)) {
                            ActorController.applyLives(2, lives);
                        } else {
                            ActorController.applyLives(3, lives);
                        }
                    } else {
                        ActorController.applyLives(1, lives);
                    }
                    loadTarget.prepare();
                    loadTarget.phase = 1;
                    loader.loaded = savedLoaded;
                }

                if (loadTarget.phase == 1 && loadTarget.isEnabled()) {
                    if (loadTarget.attachment == null) {
                        loadTarget.activate();
                        Entity newLevel = loadTarget.attachment;
                        newLevel.handler = loadTarget;
                        GameUtil.setLevel(ecb.timeout, ecb.lifetime, ecb.posY, ecb.target, newLevel);
                        loadTarget.refresh();
                    } else {
                        GameState gs3 = ((Entity) GameUtil.activeHandler.engine).world.gameState;
                        if (loadTarget.kind != 14 || GameUtil.isComplete(gs3.loadingCell)) {
                            Entity entity2 = (Entity) GameUtil.activeHandler.engine;
                            if (loadTarget.attachment != null) {
                                GameUtil.refresh(entity2, loadTarget.attachment);
                            }
                            loadTarget.deactivate();
                            loadTarget.phase = 2;
                            GameUtil.setLinked(false, ecb.world.link);
                        }
                    }
                } else if (loadTarget.phase == 2) {
                    ecb.mode = 0;
                    gc.previousLoad = loadTarget;
                    gc.pendingLoad = null;
                    loadTarget.phase = 3;
                    if (gc.queuedLoad != null) {
                        ActorController.transfer(gc.queuedLoad, loadTarget, gc);
                        gc.queuedLoad = null;
                    } else {
                        loadTarget.finish();
                    }
                }
            }
        }

        if (!GameUtil.isHandled(gc)) {
            ActorController.stepPosition(gc.engine, GameUtil.activeHandler.engine.children);
        }

    }
}
