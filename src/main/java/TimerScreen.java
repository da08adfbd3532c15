public class TimerScreen extends MenuScene {


  public void release()
  {
    super.release();
    if ( limit != 0 )
    {
      GameUtil.schedule( scene );
    }
  }


  public final void onTick( int currTime, int lastTick )
  {
    elapsed += lastTick;
    if ( elapsed > limit )
    {
      ActorController.setFocus( scene, ( (Entity) GameUtil.context.handle ).target );
      onKey( -103 );
    }
  }


  public final void cleanup()
  {
    super.cleanup();
  }


  public final boolean isActive( int delta )
  {
    return super.isActive( delta );
  }


  public int limit;


  public int elapsed;


  public TimerScreen( int capacity, int size, int limit )
  {
    super( capacity, size );
    this.limit = limit;
    kind = 1;
  }


}
