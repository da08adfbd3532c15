public class TimerScreen extends MenuState {


  public void show()
  {
    super.show();
    if ( limit != 0 )
    {
      GameUtil.startTicking( rootEntity );
    }
  }


  public final void onTick( int currTime, int lastTick )
  {
    elapsed += lastTick;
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


  public final boolean isEnabled( int delta )
  {
    return super.isEnabled( delta );
  }


  public int limit;


  public int elapsed;


  public TimerScreen( int capacity, int size, int limit )
  {
    super( capacity, size );
    this.limit = limit;
    flags = 1;
  }


}
