import java.util.Vector;
import javax.microedition.lcdui.Display;

public class GameContext {


  public Entity root;


  public Display display;


  public PlayerInput input;


  public Toggle toggle;


  public risk core;


  public int randomSeed;


  /**
   * Starts with capacity 0 and grows in steps of 32.
   */
  public Vector loadQueue = new Vector( 0, 32 );


  public ItemBuffer pointer;


  public KeyBindings keyBindings;


}
