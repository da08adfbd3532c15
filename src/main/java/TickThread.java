public class TickThread
    implements Runnable
{


    public TickThread()
    {
    }


    public TickThread( risk midlet )
    {
      core = midlet;
    }


    public risk core;


    public int lastTime;


    public final void run()
    {
      try
      {
        // Millis truncated to int; the difference stays correct across a wrap.
        lastTime = (int) System.currentTimeMillis();

        while ( !core.stopped )
        {
          int now = (int) System.currentTimeMillis();
          // A gap longer than getMaxFrameStep between the 100 ms polls is handled as a pause.
          if ( ( now - lastTime ) > ActorController.getMaxFrameStep() )
          {

            // -1 means no start recorded; an earlier start is kept.
            if ( core.pauseStart == -1)
            {
              core.pauseStart = lastTime;
            }


            GameUtil.pause( core );

            core.startGame();
          }

          lastTime = now;

          Thread.sleep( 100 );
        }

      }
      catch (InterruptedException e)
      {
      }

    }


}
