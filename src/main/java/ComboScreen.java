public class ComboScreen extends ListScreen {


  public Entity content;


  public ComboScreen( int length, int width )
  {
    super( length, width );
  }


  public final void relink()
  {
    super.relink();

    content = (Entity) ActorController.getSlotValue( -1, root );
  }

  public final void takeFocus()
  {
    super.takeFocus();

    ActorController.giveFocus( content, GameUtil.context.root );
  }

  public void show()
  {
    super.show();
    GameUtil.startTicking( content );
  }


  public final boolean onEvent( Entity source, int type, int data )
  {
    if ( ( type == -106 ) || ( type == -126 ) )
    {
      Entity A = content.backArrow;
      Entity B = content.forwardArrow;

      if ( ( A != null ) && ( B != null ) )
      {
        if ( A.shown != A.dirty )
        {
          ActorController.setVisible( A.dirty, A );
        }
        if ( B.shown != B.dirty )
        {
          ActorController.setVisible( B.dirty, B );
        }
      }
    }

    return super.onEvent( source, type, data );
  }


  public final void cleanup()
  {
    content = null;
    super.cleanup();
  }


}
