public class PulseTimer
    extends InputHandler
{


    public final void onTick( int now, int lastTick )
    {
      if ( started )
      {
        tickDelta -= lastTick;

        if ( tickDelta < 0 )
        {
          Entity gm = GameUtil.context.root.sibling;
          int count = getSubB[ activePhaseLevel ][ position ];

          if ( pressed )
          {
            ActorController.dispatchEvent( gm, -121, count, gm );

            pressed = false;
            position++;
          }
          else
          {
            ActorController.dispatchEvent( gm, -120, count, gm );

            pressed = true;
          }

          tickDelta = ActorController.randomInRange( (short) 0, _CURSOR_INTERVAL );

          if ( position >= _ACCENT_PER_STAGE )
          {
            if ( activePhaseLevel == 0 )
            {
              // the first sequence repeats
              position = 0;

              tickDelta = ActorController.randomInRange( (short) 0, _CURSOR_INTERVAL );

              GameUtil.addPulse( this );
              return;
            }

            started = false;
            activePhaseLevel = -1;
            ActorController.detachChild( node, GameUtil.context.root.container );
          }
        }
      }
    }


    public boolean pressed;


    public int position;


    public Entity node;


    public boolean started;


    public int[][] getSubB = ( int[][] ) null;


    public int tickDelta;


    public int[] getSubD = null;


    public int activePhaseLevel = -1;


    private static final short _CURSOR_INTERVAL = 100;


    public PulseTimer()
    {

      getSubB = new int[1][_ACCENT_PER_STAGE];


      getSubD = new int[6];
      getSubD[0] = 1;
      getSubD[1] = 2;
      getSubD[2] = 3;
      getSubD[3] = 4;
      getSubD[4] = 5;
      getSubD[5] = 6;


      node = new Entity( 5 );

      node.handler = this;
    }


  private static final int _ACCENT_PER_STAGE = 128;

}
