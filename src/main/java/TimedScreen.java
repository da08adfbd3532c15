public class TimedScreen extends ActionScene {


	public int messageSlot;

	public int noCommand;

	public int yesCommand;


  public TimedScreen( int kind, int layoutKey, int yesCommand, int noCommand, int messageSlot )
  {
    super( kind, layoutKey );
    this.yesCommand = yesCommand;

    this.noCommand = noCommand;
    this.messageSlot = messageSlot;
  }


  public void show()
  {
    super.show();

    WidgetNode world = root;

    Entity yesItem = (Entity) ActorController.getSlotValue( 6, world );
    Entity noItem = (Entity) ActorController.getSlotValue( 7, world );

    yesItem.command = (short) (byte) yesCommand;
    noItem.command = (short) (byte) noCommand;

    ActorController.giveFocus( list, GameUtil.context.root );

    ActorController.getSlotValue( 5, world );
    ActorController.getSlotValue( 4, world );
    ByteKey message = (ByteKey) ActorController.getSlotValue( messageSlot, world );

    GameUtil.setText( message, (Entity) ActorController.getSlotValue( 4, world ) );
  }


  public final boolean onEvent( Entity source, int type, int data )
  {
    Entity entries = (Entity) ActorController.getSlotValue( 3, root );


    if ( source == ( (Entity) ActorController.getSlotValue( 1, root ) ) )
    {
      if ( entries.mode == 0 )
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
