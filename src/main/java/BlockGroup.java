public class BlockGroup {


   public int grabX;


   public ByteKey store;


   public int gapY;


   public Buffer[] parts = null;


   public BlockGroup( ByteKey store, Buffer[] parts, int gapY )
  {
    this.store = new ByteKey( store, 3 );
    this.gapY = gapY;
    this.parts = parts;
  }


}
