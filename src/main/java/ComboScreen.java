public class ComboScreen extends ListScreen {


  public Entity content;


  public ComboScreen( int kind, int layoutKey )
  {
    super( kind, layoutKey );
  }


  public final void relink()
  {
    super.relink();

    // Slot -1 holds the content; relink must run before show or takeFocus use it.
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
      Entity backArrow = content.backArrow;
      Entity forwardArrow = content.forwardArrow;

      // Arrows are synced only when both exist; a single arrow is left as it is.
      if ( ( backArrow != null ) && ( forwardArrow != null ) )
      {
        // dirty holds the wanted visibility; calls are skipped when it already matches shown.
        if ( backArrow.shown != backArrow.dirty )
        {
          ActorController.setVisible( backArrow.dirty, backArrow );
        }
        if ( forwardArrow.shown != forwardArrow.dirty )
        {
          ActorController.setVisible( forwardArrow.dirty, forwardArrow );
        }
      }
    }

    return super.onEvent( source, type, data );
  }


  public final void cleanup()
  {
    // Cleared before super.cleanup; relink sets it again.
    content = null;
    super.cleanup();
  }


}
