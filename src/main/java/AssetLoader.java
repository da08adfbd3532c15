public class AssetLoader {


   public boolean loadAtOnce;


   public int[] pinCounts;


   public Cell[] cells = null;


   public SaveStore storage;


   public AssetLoader()
  {
    pinCounts = null;

    ByteKey store = new ByteKey( 3 );

    storage = new SaveStore( ActorController.appendToCopy( ActorController.encodeString( "gamelib" ), store ) );

    cells = new Cell[26];
    pinCounts = new int[26];
  }


}
