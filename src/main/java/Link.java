public class Link {


  public MenuState target;


  public int distance;


  public MenuState source;


}
