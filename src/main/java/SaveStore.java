public class SaveStore {


   public ResourceReader reader;


   public int[] startChunks = null;


   public ByteKey name;


   public SaveStore( ByteKey store )
  {
    this.name = new ByteKey( store, 3 );


    // name is set first because loadTable receives this.
    ActorController.loadTable( this );
  }


}
