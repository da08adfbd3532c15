import javax.microedition.lcdui.Image;

public class ImageSprite
extends AbstractSprite {


	public ImageSprite() {
		super( 0 );
	}


	public Image image;


	public final Image getImage() { return image; }

}
