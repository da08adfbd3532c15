public class Toggle
{
  public boolean vibration;

}
