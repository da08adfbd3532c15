public class AssetLoader {


   public boolean loadAtOnce;


   public int[] pinCounts;


   public Cell[] cells = null;


   public SaveStore storage;


   public AssetLoader()
  {
    storage = new SaveStore( ActorController.appendToCopy( ActorController.encodeString( "gamelib" ), new ByteKey( 3 ) ) );

    // cells and pinCounts have the same length, 26 slots each.
    cells = new Cell[26];
    pinCounts = new int[26];
  }


}
