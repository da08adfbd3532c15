/**
 * Reset (-98) replaces Stats, so score restarts at 0.
 */
public class Stats {


  public int score;


}
