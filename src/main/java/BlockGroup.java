public class BlockGroup {


   public int grabX;


   public TextBuffer store;


   public int gapY;


   public Buffer[] parts = null;


   public BlockGroup( TextBuffer store, Buffer[] parts, int gapY )
  {
    this.store = new TextBuffer( store, 3 );
    this.gapY = gapY;
    this.parts = parts;
  }


}
