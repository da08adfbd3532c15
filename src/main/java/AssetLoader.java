public class AssetLoader {


   public boolean spriteSet;


   public int[] levels;


   public Cell[] cells = null;


   public SaveStore storage;


   public AssetLoader()
  {
    levels = null;

    TextBuffer store = new TextBuffer( 3 );

    storage = new SaveStore( ActorController.lookup( ActorController.encodeString( "gamelib" ), store ) );

    cells = new Cell[26];
    levels = new int[26];
  }


}
