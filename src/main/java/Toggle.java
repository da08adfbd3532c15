public class Toggle
{
  public boolean appear;

}
