import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {

    public boolean initialized;

    public short savedY;
    public int frameTick;
    public short savedX;
    public SpriteRenderer renderer;
    public short width;
    public short height;

    public GameCanvas() {
        setFullScreenMode(true);
        renderer = (SpriteRenderer) GameUtil.renderer;
    }

    public final void hideNotify() {
        GameUtil.pause(GameUtil.scene);
        GameUtil.scene.paused = true;
    }

    public final void showNotify() {
        GameUtil.scene.activate();
        GameUtil.activeHandler.engine.dirty = true;
    }

    public final void sizeChanged(int w, int h) {

    }

    // Pointer events pack both coordinates into one int
    public final void pointerDragged(int posX, int posY) {
        ActorController.postEvent((short) posX << 16 | (short) posY, 5, GameUtil.scene);
    }

    public final void pointerPressed(int posX, int posY) {
        ActorController.postEvent((short) posX << 16 | (short) posY, 7, GameUtil.scene);
    }

    public final void pointerReleased(int posX, int posY) {
        ActorController.postEvent((short) posX << 16 | (short) posY, 6, GameUtil.scene);
    }

    public final void keyPressed(int keyCode) {
        ActorController.postEvent(keyCode, 0, GameUtil.scene);
    }

    public final void keyReleased(int keyCode) {
        ActorController.postEvent(keyCode, 1, GameUtil.scene);
    }

    public final void paint(Graphics graphics) {
        synchronized (GameUtil.lock) {
            if (!initialized) {
                short[] ss = GameUtil.renderer.bounds;
                savedX = ss[0];
                savedY = ss[1];
                height = ss[2];
                width = ss[3];
                initialized = true;
            }

            GameUtil.setClip(savedX, savedY, height, width, renderer);
            renderer.graphics = graphics;

            ActorController.render(GameUtil.renderer, GameUtil.activeHandler.engine);
            GameUtil.activeHandler.engine.dirty = false;
        }
        GameUtil.pendingRedraw = false;
        if (GameUtil.scene.active) {
            GameUtil.pendingRedraw = true;
            GameUtil.activeHandler.engine.dirty = true;
            GameUtil.scene.active = false;
        }
    }

}
