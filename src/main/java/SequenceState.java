public class SequenceState {


  public ByteKey text;


  public int index = -1;


  public int[] history = new int[12];


  public int count;


  public GameState2 task;


  public int length;


  public SequenceState()
  {

  }

}
