/**
 * Menu stack; depth above 1 means there is a screen to go back to.
 */
public class Link {


  public MenuState top;


  public int depth;


  public MenuState bottom;


}
