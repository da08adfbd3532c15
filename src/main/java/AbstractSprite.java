import javax.microedition.lcdui.Image;

public abstract class AbstractSprite
{
    public short originX;
    public short originY;
    public short anchorX;
    public short[] clipRect;
    public boolean mirrored;
    public short anchorY;
    public short frameWidth;
    public short frameHeight;

    public abstract Image image();

    public AbstractSprite(int[] size, int mode)
    {
        int[] copy = new int[3];
        copy[0] = size[0];
        copy[1] = size[1];
        copy[2] = size[2];
        clipRect = GameUtil.rect((short)0, (short)0, (short)size[0], (short)size[1]);
    }

    public AbstractSprite(int mode)
    {
        if(mode != 2)
            return;
    }

    public abstract short valueAt(int i);

    public abstract int width2();

    public abstract short offsetAt(int i);

    public abstract void drawTo(AbstractSprite canvas, int originX, int originY, int rotation, int delay, int secs, int layout, byte color);

    public abstract void paintInto(int sx, AbstractSprite extras, short canvas, short dimension, short item, short height, boolean flipX, boolean flipY, boolean dirty, boolean useR);

    public abstract void fillArea(short x, short canvas, short dimension, short item, boolean outline, int color, int alpha, int dirty);
}
