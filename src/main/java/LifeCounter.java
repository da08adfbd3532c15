public class LifeCounter {

  /**
   * length starts at 2 for each new LifeCounter.
   */
  public int length = 2;

}
