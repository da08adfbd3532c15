public class SaveStore {


   public ResourceReader reader;


   public int[] data = null;


   public ByteKey store;


   public SaveStore( ByteKey store )
  {
    this.store = new ByteKey( store, 3 );


    ActorController.loadTable( this );
  }


}
