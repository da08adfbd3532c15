/**
 * Three cell references.
 */
public class SlotTriple {

  /** First cell */
  public Cell primary;
  /** Second cell */
  public Cell secondary;
  /** Third cell */
  public Cell tertiary;
}
