import javax.microedition.lcdui.Image;

/**
 * Base for both pixel sources and the screen. Every drawing or size call throws
 * IllegalStateException unless the subclass overrides it.
 */
public abstract class AbstractSprite
{
    public short originX;
    public short originY;
    public short clipX;
    public short[] bounds;
    public boolean insideClip;
    public short clipY;
    public short clipWidth;
    public short clipHeight;

    // Sources of pixels (ImageSprite, Pack) implement image, frameCount, frameWidth, frameHeight and drawFrame;
    // the screen (SpriteRenderer) implements drawRegion and drawRect. A sprite that is not of the kind throws.
    public Image image() { throw new IllegalStateException(); }

    /**
     * Sets bounds to a rectangle at 0,0 with width size[0] and height size[1]. size needs at least
     * two entries, and values above 32767 wrap when cast to short.
     */
    public AbstractSprite(int[] size, int mode)
    {
        bounds = GameUtil.rectOf((short)0, (short)0, (short)size[0], (short)size[1]);
    }

    /**
     * Leaves bounds null, so nothing may read bounds on a sprite built this way.
     */
    public AbstractSprite(int mode)
    {
    }

    public short frameWidth(int frame) { throw new IllegalStateException(); }

    public int frameCount() { throw new IllegalStateException(); }

    public short frameHeight(int frame) { throw new IllegalStateException(); }

    public void drawRegion(AbstractSprite source, int destX, int destY, int srcX, int srcY, int srcW, int srcH, byte transform) { throw new IllegalStateException(); }

    public void drawFrame(int frame, AbstractSprite target, short x, short y, short width, short height, boolean flipX, boolean flipY, boolean tileX, boolean tileY) { throw new IllegalStateException(); }

    public void drawRect(short x, short y, short width, short height, boolean fill, int red, int green, int blue) { throw new IllegalStateException(); }
}
