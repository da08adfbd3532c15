public class TimedScreen extends ActionScene {


	public int messageSlot;

	public int noCommand;

	public int yesCommand;


  public TimedScreen( int id, int capacity, int index, int value0, int limit )
  {
    super( id, capacity );
    this.yesCommand = index;

    this.noCommand = value0;
    this.messageSlot = limit;
  }


  public void show()
  {
    super.show();

    WidgetNode world = root;

    Entity abortItem = (Entity) ActorController.getSlotValue( 6, world );
    Entity confirmItem = (Entity) ActorController.getSlotValue( 7, world );

    abortItem.command = (short) (byte) yesCommand;
    confirmItem.command = (short) (byte) noCommand;

    ActorController.giveFocus( list, GameUtil.context.root );

    ActorController.getSlotValue( 5, world );
    ActorController.getSlotValue( 4, world );
    ByteKey selected = (ByteKey) ActorController.getSlotValue( messageSlot, world );

    GameUtil.setText( selected, (Entity) ActorController.getSlotValue( 4, world ) );
  }


  public final boolean onEvent( Entity source, int type, int data )
  {
    Entity timer = (Entity) ActorController.getSlotValue( 3, root );


    if ( source == ( (Entity) ActorController.getSlotValue( 1, root ) ) )
    {
      if ( timer.mode == 0 )
      {
        ActorController.setSoftKeyCommand( yesCommand, leftSoftKey );
      }
      else
      {
        ActorController.setSoftKeyCommand( noCommand, leftSoftKey );
      }
    }


    if ( ActorController.handleEvent( source, type, data, (Entity) ActorController.getSlotValue( 4, root ) ) )
    {
      return true;
    }

    return super.onEvent( source, type, data );
  }


}
