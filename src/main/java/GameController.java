/**
 * Drives screen transitions from the engine tick. It first unloads currentLoad, then loads
 * pendingLoad through numbered phases, and detaches its own ticker when GameUtil.isBusy is false.
 * A screen moves through phase 0 (idle), 1 (layout requested), 2 (attached and focused), 3 (shown)
 * and 4 (leaving), then back to 0 once unloaded. pendingLoad is only worked on while currentLoad
 * is null, so a new screen never attaches while the old one is still linked. queuedLoad holds a
 * further screen to load after the pending one.
 */
public class GameController extends InputHandler {

    // Async screen loading state
    public MenuState currentLoad;      // screen currently being unloaded
    public MenuState pendingLoad;      // screen being loaded
    public MenuState previousLoad;     // screen whose loading finished last
    public MenuState queuedLoad;       // next screen to load after this one

    public Entity ticker;

    public boolean dirty;

    public GameController() {
        ticker = new Entity(5);
        ticker.handler = this;
    }

    // Engine tick callback: advances screen unloading and loading.
    public final void onTick(int now, int delta) {
        // Unload the current screen once its transition has finished
        if (currentLoad != null) {
            // A shown screen handed over as currentLoad moves straight to phase 4, so it is
            // unloaded in this tick unless it has to wait for the loading display.
            if (currentLoad.phase == 3) {
                currentLoad.phase = 4;
            }
            if (currentLoad.phase == 4) {
                // A queued screen becomes the pending one before the old screen is freed.
                if (queuedLoad != null) {
                    pendingLoad = queuedLoad;
                    queuedLoad = null;
                }

                boolean hasPending = pendingLoad != null && !pendingLoad.isLoaded();
                LoadingState loadingState = GameUtil.context.root.engine.loadingState;
                // If the next screen still needs loading, the loading display is turned on and the
                // old screen is kept for one more tick. The next tick finds loadingState.active
                // and unloads it.
                if (hasPending && !loadingState.active) {
                    GameUtil.setLinked(true, loadingState);
                } else {
                    MenuState cur = currentLoad;
                    if (cur.rootEntity != null) {
                        GameUtil.link((Entity) null, cur.rootEntity);
                    }
                    cur.cleanup();
                    cur.phase = 0;
                    cur.rootEntity = null;

                    boolean chainLoad = false;
                    if (cur.kind == 4) chainLoad = true;
                    // System.gc runs after cleanup, so the old screen's memory can be reclaimed
                    // before the chain load below allocates.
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
                    currentLoad = null;
                }
            }
        }

        if (pendingLoad != null) {
            if (currentLoad == null) {
                MenuState loadTarget = pendingLoad;
                Entity root = GameUtil.context.root;

                if (loadTarget.phase == 0) {
                    AssetLoader loader = root.engine.assets;
                    // loadAtOnce is forced on for this step and restored afterwards.
                    boolean savedLoaded = loader.loadAtOnce;
                    loader.loadAtOnce = true;
                    Counter counter = GameUtil.context.root.engine.counter;
                    // Flag 16 or flag 4 releases the counter's resources. Otherwise the common
                    // assets are pinned, and bit 2 of counter.value records this so later screens
                    // skip the pinning.
                    if (ActorController.hasFlag(16, loadTarget)) {
                        ActorController.releaseResources(counter);
                    } else if (!ActorController.hasFlag(4, loadTarget)) {
                        if ((counter.value & 2) == 0) {
                            GameUtil.pinAsset(65538, loader);
                            GameUtil.pinAsset(786456, loader);
                            GameUtil.pinAsset(32769, loader);
                            Session session = root.engine.session;
                            GameUtil.pinAsset(196614, loader);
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
                    // Flag 16 gives lives mode 4, flag 4 gives 1, flag 2 gives 2 and no flag gives
                    // 3. The tests run in that order, so a screen with both 16 and 4 gets 4.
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

                // The root is built on the first tick the layout is ready, and attached on a later
                // tick.
                if (loadTarget.phase == 1 && loadTarget.isLoaded()) {
                    if (loadTarget.rootEntity == null) {
                        loadTarget.createRoot();
                        Entity newRoot = loadTarget.rootEntity;
                        newRoot.handler = loadTarget;
                        GameUtil.setBounds(root.x, root.y, root.width, root.height, newRoot);
                        loadTarget.relink();
                    } else {
                        GameState state = GameUtil.context.root.engine.state;
                        // A screen of kind 14 also waits for the map resource before it is
                        // attached.
                        if (loadTarget.kind != 14 || GameUtil.isLoaded(state.mapCell)) {
                            if (loadTarget.rootEntity != null) {
                                GameUtil.link(root, loadTarget.rootEntity);
                            }
                            loadTarget.takeFocus();
                            loadTarget.phase = 2;
                            GameUtil.setLinked(false, root.engine.loadingState);
                        }
                    }
                } else if (loadTarget.phase == 2) {
                    root.mode = 0;
                    previousLoad = loadTarget;
                    pendingLoad = null;
                    loadTarget.phase = 3;
                    // With another screen queued, the loaded one is not shown; instead startLoad
                    // is called with the queued screen and this one.
                    if (queuedLoad != null) {
                        ActorController.startLoad(queuedLoad, loadTarget, this);
                        queuedLoad = null;
                    } else {
                        loadTarget.show();
                    }
                }
            }
        }

        // Removing the ticker ends these callbacks until something attaches it to the tick list
        // again.
        if (!GameUtil.isBusy(this)) {
            ActorController.detachChild(ticker, GameUtil.context.root.tickList);
        }

    }
}
