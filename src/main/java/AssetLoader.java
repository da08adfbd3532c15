public class AssetLoader {


   public boolean spriteSet;


   public int[] levels;


   public Cell[] cells = null;


   public SaveStore storage;


   public AssetLoader()
  {
    levels = null;

    ByteKey store = new ByteKey( 3 );

    storage = new SaveStore( ActorController.copy( ActorController.encodeString( "gamelib" ), store ) );

    cells = new Cell[26];
    levels = new int[26];
  }


}
