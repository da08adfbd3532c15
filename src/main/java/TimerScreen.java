public class TimerScreen extends MenuState {


  public void show()
  {
    super.show();
    // With limit 0 the timer never starts, so the screen stays until closed.
    if ( limit != 0 )
    {
      GameUtil.startTicking( rootEntity );
    }
  }


  public final void onTick( int now, int delta )
  {
    elapsed += delta;
    // Strictly greater: with limit 3000, the tick taking elapsed to 3001 or more closes the
    // screen.
    if ( elapsed > limit )
    {
      ActorController.detachChild( rootEntity, GameUtil.context.root.tickList );
      onCommand( -103 );
    }
  }


  public final void cleanup()
  {
    super.cleanup();
  }


  public final boolean isEnabled( int command )
  {
    return super.isEnabled( command );
  }


  public int limit;


  public int elapsed;


  public TimerScreen( int kind, int layoutKey, int limit )
  {
    super( kind, layoutKey );
    this.limit = limit;
    flags = 1;
  }


}
