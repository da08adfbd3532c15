/*
 * Draws through a MIDP Graphics that GameCanvas.paint assigns before each frame. drawRegion clips
 * to the destination rectangle, then draws either a transformed region or the whole image shifted
 * under the clip. drawRect draws filled or outlined rectangles offset by the renderer origin.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteRenderer extends AbstractSprite
{
    public Graphics graphics;


    public SpriteRenderer(int[] size) {
        super(size, 1);
    }


    public final void drawRegion(AbstractSprite sprite, int destX, int destY, int srcX, int srcY, int srcW, int srcH, byte flip)
    {
        Image image = sprite.image();
        this.graphics.setClip(destX, destY, srcW, srcH);
        if (flip != 0) {
            // Anchor 20 is Graphics.TOP | LEFT, so destX and destY are the region's top-left
            // corner.
            graphics.drawRegion(image, srcX, srcY, srcW, srcH, flip, destX, destY, 20);
            return;
        }
        // The clip limits the full image to the srcW by srcH window. For example, source (16, 8)
        // drawn at (100, 50) places the image at (84, 42).
        graphics.drawImage(image, destX - srcX, destY - srcY, 20);
    }

	public final void drawRect(short x, short y, short w, short h, boolean fill, int red, int green, int blue)
	{
        graphics.setColor(red, green, blue);
        short left = (short) (x + originX);
        short top = (short) (y + originY);
        if (!fill) {
            // Draw only the edges that lie inside the clip area
            if (clipY <= top) {
                ActorController.fillRectClipped(left, top, w, (short) 1, this);
            }
            if (clipX <= left) {
                ActorController.fillRectClipped(left, top, (short) 1, h, this);
            }
            // The bottom and right edges sit at top + h - 1 and left + w - 1, so a box 10 high
            // starting at y 20 has its bottom line at 29.
            if (clipY + clipHeight >= top + h) {
                ActorController.fillRectClipped(left, (short) (top + h - 1), w, (short) 1, this);
            }
            if (clipX + clipWidth >= left + w) {
                ActorController.fillRectClipped((short) (left + w - 1), top, (short) 1, h, this);
                return;
            }
        } else {
            ActorController.fillRectClipped(left, top, w, h, this);
        }
	}

}
