public class BlockGroup {


   public int saveCount;


   public ByteKey storeName;


   public int partCount;


   public Buffer[] parts = null;


   public BlockGroup( ByteKey store, Buffer[] parts, int partCount )
  {
    this.storeName = new ByteKey( store, 3 );
    this.partCount = partCount;
    // The array reference is stored, so later changes by the caller show here.
    this.parts = parts;
  }


}
