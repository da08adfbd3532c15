public class TickThread
    implements Runnable
{


    public TickThread()
    {
    }


    public TickThread( risk gm )
    {
      core = gm;
    }


    public risk core;


    public int lastTime;


    public final void run()
    {
      try
      {
        lastTime = (int) System.currentTimeMillis();

        while ( !core.isEnd )
        {
          int now = (int) System.currentTimeMillis();
          if ( ( now - lastTime ) > ActorController.getThreadState() )
          {

            if ( core.m_action == -1)
            {
              core.m_action = lastTime;
            }


            GameUtil.tick( core );

            core.update();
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
