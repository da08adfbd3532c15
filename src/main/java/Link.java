public class Link {


  public MenuScene top;


  public int length;


  public MenuScene main;


}
