public class Widget {


   public int id;


   public int codeLength;


   public int[] code = null;


   /**
    * digitCount starts at 15; activate ignores its value and only sets enabled.
    */
   public int digitCount = 15;


   public boolean enabled;


  public void activate( int value )
  {
    enabled = true;
  }


  public void deactivate()
  {
    enabled = false;
  }


}
