import javax.microedition.lcdui.Image;

public class ImageSprite
extends AbstractSprite {


	/**
	 * image must be set before any size or draw call, or they throw.
	 */
	public ImageSprite() {
		super( 0 );
	}


	public Image image;


	public final Image image() { return image; }

	// A whole image is one frame.
	public final int frameCount() { return 1; }

	/**
	 * frame is ignored; the cast to short wraps sizes over 32767.
	 */
	public final short frameWidth(int frame) { return (short) image.getWidth(); }

	public final short frameHeight(int frame) { return (short) image.getHeight(); }

	// Draws the image at (x, y); with tileX or tileY it is tiled over width x height, unflipped, as Pack.drawFrame does.
	public final void drawFrame(int frame, AbstractSprite target, short x, short y, short width, short height,
			boolean flipX, boolean flipY, boolean tileX, boolean tileY) {
		short imageWidth = (short) image.getWidth();
		short imageHeight = (short) image.getHeight();
		// An untiled draw covers the whole image once; width and height are unused.
		if (!tileX && !tileY) {
			ActorController.paintIntersect(this, x, y, (short) 0, (short) 0, imageWidth, imageHeight, flipX, flipY, target);
			return;
		}
		ActorController.drawTiled(this, imageWidth, imageHeight, (short) 0, (short) 0, (short) 0, (short) 0,
				imageWidth, imageHeight, x, y, width, height, target);
	}

}
