public class SequenceState {


  public ByteKey name;


  /**
   * index starts at -1, below any array index.
   */
  public int index = -1;


  public int[] territories = new int[12];


  public int count;


  public BoardState board;


  public int mapIndex;


  public SequenceState()
  {

  }

}
