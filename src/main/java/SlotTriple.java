/**
 * Three cell references.
 */
public class SlotTriple {

  /** First cell */
  public Cell gameSounds;
  /** Second cell */
  public Cell music;
  /** Third cell */
  public Cell sounds;
}
