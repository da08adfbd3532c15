public class SequenceState {


  public TextBuffer text;


  public int index = -1;


  public int[] history = new int[12];


  public int count;


  public Track track;


  public int length;


  public SequenceState()
  {

  }

}
