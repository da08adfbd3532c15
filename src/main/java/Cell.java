public class Cell {


   public WidgetNode node;


   /**
    * 26 equals the length of AssetLoader.cells, so it indexes no slot.
    */
   public int key = 26;


   public int refCount;


}
