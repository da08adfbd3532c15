public class TimedScreen extends ActionScene {


	public int limit;

	public int value0;

	public int index;


  public TimedScreen( int id, int capacity, int index, int value0, int limit )
  {
    super( id, capacity );
    this.index = index;

    this.value0 = value0;
    this.limit = limit;
  }


  public void release()
  {
    super.release();

    NodeTable world = root;

    Entity abortItem = (Entity) ActorController.getSlot( 6, world );
    Entity confirmItem = (Entity) ActorController.getSlot( 7, world );

    abortItem.weight = (short) (byte) index;
    confirmItem.weight = (short) (byte) value0;

    ActorController.attach( owner, focus );

    ActorController.getSlot( 5, world );
    ActorController.getSlot( 4, world );
    TextBuffer selected = (TextBuffer) ActorController.getSlot( limit, world );

    GameUtil.setLayout( (Entity) ActorController.getSlot( 4, world ), selected );
  }


  public final boolean onEvent( Entity source, int type, int data )
  {
    Entity timer = (Entity) ActorController.getSlot( 3, root );


    if ( source == ( (Entity) ActorController.getSlot( 1, root ) ) )
    {
      if ( timer.mode == 0 )
      {
        ActorController.postEvent( index, holder );
      }
      else
      {
        ActorController.postEvent( value0, holder );
      }
    }


    if ( ActorController.handleEvent( source, type, data, (Entity) ActorController.getSlot( 4, root ) ) )
    {
      return true;
    }

    return super.onEvent( source, type, data );
  }


}
