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

    Entity yesItem = (Entity) ActorController.getSlotValue( 6, root );
    Entity noItem = (Entity) ActorController.getSlotValue( 7, root );

    // The byte cast wraps values outside -128..127 before storing.
    yesItem.command = (short) (byte) yesCommand;
    noItem.command = (short) (byte) noCommand;

    ActorController.giveFocus( list, GameUtil.context.root );

    ByteKey message = (ByteKey) ActorController.getSlotValue( messageSlot, root );

    GameUtil.setText( message, (Entity) ActorController.getSlotValue( 4, root ) );
  }


  public final boolean onEvent( Entity source, int type, int data )
  {
    // The soft key follows the selection: row 0 gives yesCommand, any other row noCommand.
    if ( source == ( (Entity) ActorController.getSlotValue( 1, root ) ) )
    {
      if ( list.mode == 0 )
      {
        ActorController.setSoftKeyCommand( yesCommand, leftSoftKey );
      }
      else
      {
        ActorController.setSoftKeyCommand( noCommand, leftSoftKey );
      }
    }


    // The text entity in slot 4 gets events first; if it handles one, the base handler is skipped.
    if ( ActorController.handleEvent( source, type, data, (Entity) ActorController.getSlotValue( 4, root ) ) )
    {
      return true;
    }

    return super.onEvent( source, type, data );
  }


}
