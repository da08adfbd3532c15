/*
 * Full-screen MIDP canvas that forwards input to the midlet's event queue and paints the root
 * entity through the shared SpriteRenderer. Hiding the canvas pauses the game and showing it
 * restarts it. paint runs under GameUtil.lock, records the renderer bounds as a fixed clip on its
 * first call, then draws the root and clears its dirty flag. If the midlet was marked dirty
 * meanwhile, paint flags another redraw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {

    public boolean initialized;

    public short savedY;
    public int frameTick;
    public short savedX;
    public SpriteRenderer renderer;
    public short clipHeight;
    public short clipWidth;

    public GameCanvas() {
        setFullScreenMode(true);
        renderer = GameUtil.renderer;
    }

    public final void hideNotify() {
        GameUtil.pause(GameUtil.midlet);
        // Set after pausing, so the game resumes when the canvas is shown again.
        GameUtil.midlet.resumeOnShow = true;
    }

    public final void showNotify() {
        GameUtil.midlet.startGame();
        GameUtil.context.root.dirty = true;
    }

    public final void sizeChanged(int w, int h) {

    }

    // Pointer events pack both coordinates into one int
    public final void pointerDragged(int posX, int posY) {
        // X goes in the high 16 bits and Y in the low 16, so (3, 5) becomes 0x00030005. Drags post
        // event 5, releases 6 and presses 7.
        ActorController.postEvent((short) posX << 16 | posY & 0xFFFF, 5, GameUtil.midlet);
    }

    public final void pointerPressed(int posX, int posY) {
        ActorController.postEvent((short) posX << 16 | (short) posY, 7, GameUtil.midlet);
    }

    public final void pointerReleased(int posX, int posY) {
        ActorController.postEvent((short) posX << 16 | posY & 0xFFFF, 6, GameUtil.midlet);
    }

    public final void keyPressed(int keyCode) {
        // Keys post event 0 on press and 1 on release, with the raw key code as the value.
        ActorController.postEvent(keyCode, 0, GameUtil.midlet);
    }

    public final void keyReleased(int keyCode) {
        ActorController.postEvent(keyCode, 1, GameUtil.midlet);
    }

    public final void paint(Graphics graphics) {
        synchronized (GameUtil.lock) {
            if (!initialized) {
                short[] bounds = GameUtil.renderer.bounds;
                // Captured on the first paint only, and later paints reuse these values.
                savedX = bounds[0];
                savedY = bounds[1];
                clipWidth = bounds[2];
                clipHeight = bounds[3];
                initialized = true;
            }

            GameUtil.setClip(savedX, savedY, clipWidth, clipHeight, renderer);
            renderer.graphics = graphics;

            ActorController.drawObject(GameUtil.renderer, GameUtil.context.root);
            GameUtil.context.root.dirty = false;
        }
        GameUtil.pendingRedraw = false;
        if (GameUtil.midlet.dirty) {
            GameUtil.pendingRedraw = true;
            GameUtil.context.root.dirty = true;
            GameUtil.midlet.dirty = false;
        }
    }

}
