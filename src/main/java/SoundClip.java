import javax.microedition.media.Player;

public class SoundClip {


   public String name = new String();


   public byte[] data = null;


   public Player player;


}
