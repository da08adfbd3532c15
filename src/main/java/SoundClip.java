import javax.microedition.media.Player;

public class SoundClip {


   /**
    * mimeType starts empty, not null; data starts null.
    */
   public String mimeType = new String();


   public byte[] data = null;


   public Player player;


}
