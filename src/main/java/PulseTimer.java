public class PulseTimer
    extends InputHandler
{


    public final void onTick( int now, int delta )
    {
      // Until started is set, sequenceIndex must point at a row of sequences, or the lookup
      // throws.
      if ( started )
      {
        tickDelta -= delta;

        if ( tickDelta < 0 )
        {
          Entity focus = GameUtil.context.root.focus;
          // Read before the branch, so press and release send the same key.
          int key = sequences[ sequenceIndex ][ position ];

          if ( pressed )
          {
            // Each key sends -120 and then -121; position moves on only after -121.
            ActorController.dispatchEvent( focus, -121, key, focus );

            pressed = false;
            position++;
          }
          else
          {
            ActorController.dispatchEvent( focus, -120, key, focus );

            pressed = true;
          }

          // The next event comes after a random delay of up to MAX_KEY_DELAY.
          tickDelta = ActorController.randomInRange( (short) 0, MAX_KEY_DELAY );

          if ( position >= SEQUENCE_LENGTH )
          {
            if ( sequenceIndex == 0 )
            {
              // the first sequence repeats
              position = 0;

              tickDelta = ActorController.randomInRange( (short) 0, MAX_KEY_DELAY );

              GameUtil.randomizeKeys( this );
              return;
            }

            // Any other sequence runs once, then stops and leaves the tick list.
            started = false;
            sequenceIndex = -1;
            ActorController.detachChild( node, GameUtil.context.root.tickList );
          }
        }
      }
    }


    public boolean pressed;


    public int position;


    public Entity node;


    public boolean started;


    public int[][] sequences = ( int[][] ) null;


    public int tickDelta;


    public int[] keyPool = null;


    public int sequenceIndex = -1;


    static final short MAX_KEY_DELAY = 100;


    public PulseTimer()
    {

      // One sequence of 128 keys, so only index 0 exists.
      sequences = new int[1][SEQUENCE_LENGTH];


      keyPool = new int[6];
      keyPool[0] = 1;
      keyPool[1] = 2;
      keyPool[2] = 3;
      keyPool[3] = 4;
      keyPool[4] = 5;
      keyPool[5] = 6;


      // A type-5 entity carries this handler on the tick list.
      node = new Entity( 5 );

      node.handler = this;
    }


  private static final int SEQUENCE_LENGTH = 128;

}
