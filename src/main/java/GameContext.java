import java.util.Vector;

public class GameContext {


  public Entity handle;


  public Scheduler scheduler;


  public Display display;


  public PlayerInput input;


  public Toggle toggle;


  public risk core;


  public int tickCount;


  public Vector messages = new Vector( 0, 32 );


}
