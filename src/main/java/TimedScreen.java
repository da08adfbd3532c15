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

    WidgetNode world = root;

    Entity abortItem = (Entity) ActorController.getSlotValue( 6, world );
    Entity confirmItem = (Entity) ActorController.getSlotValue( 7, world );

    abortItem.command = (short) (byte) index;
    confirmItem.command = (short) (byte) value0;

    ActorController.moveSiblings( owner, GameUtil.context.root );

    ActorController.getSlotValue( 5, world );
    ActorController.getSlotValue( 4, world );
    ByteKey selected = (ByteKey) ActorController.getSlotValue( limit, world );

    GameUtil.setText( selected, (Entity) ActorController.getSlotValue( 4, world ) );
  }


  public final boolean onEvent( Entity source, int type, int data )
  {
    Entity timer = (Entity) ActorController.getSlotValue( 3, root );


    if ( source == ( (Entity) ActorController.getSlotValue( 1, root ) ) )
    {
      if ( timer.mode == 0 )
      {
        ActorController.setFlag( index, itemHolder );
      }
      else
      {
        ActorController.setFlag( value0, itemHolder );
      }
    }


    if ( ActorController.handleEvent( source, type, data, (Entity) ActorController.getSlotValue( 4, root ) ) )
    {
      return true;
    }

    return super.onEvent( source, type, data );
  }


}
