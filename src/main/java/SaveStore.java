public class SaveStore {


   public Link2 access;


   public int[] data = null;


   public TextBuffer store;


   public SaveStore( TextBuffer store )
  {
    this.store = new TextBuffer( store, 3 );


    ActorController.initTable( this );
  }


}
