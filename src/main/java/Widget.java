public class Widget {


   public int id;


   public int layer;


   public int[] actions = null;


   public int alphaValue = 15;


   public boolean enabled;


  public void activate( int type )
  {
    enabled = true;
  }


  public void deactivate()
  {
    enabled = false;
  }


}
