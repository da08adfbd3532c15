/**
 * Cheat-code entry state (Engine.codeEntry). Holding key 17 opens the entry; the digit keys typed
 * while it is open are compared by MenuState against the codes of the widgets in Engine.widgets.
 */
public class EffectPool extends InputHandler
{

    /** Code entry is open: digit keys are collected. */
    public boolean entryOpen;

    /** Time since the last key while the entry is open. */
    public int idleTicks;

    /** Keys typed so far. */
    public int[] typedKeys = new int[16];

    /** Number of keys typed. */
    public int typedCount;

    /** The key being held to open the entry (17), 0 when none. */
    public int heldKey;

    /** How long heldKey has been held. */
    public int heldTime;

    /** Tick node of this handler; shown while the key is held or the entry is open. */
    public Entity node;

    /**
     * Both limits are in the units of delta that onTick adds up.
     */
    private static final int HOLD_TIME = 1000;

    private static final int IDLE_TIME = 5000;


    public EffectPool()
    {
        node = new Entity( 5 );
        node.handler = this;
    }


    /**
     * While the entry is open, idleTicks is zeroed only when the entry opens, so typing does not
     * extend IDLE_TIME here. While a key is held, the entry opens once HOLD_TIME is reached.
     */
    public void onTick( int now, int delta )
    {
        if ( entryOpen )
        {
            idleTicks += delta;
            if ( idleTicks < IDLE_TIME )
                return;
            entryOpen = false;
        }
        else if ( heldKey != 0 )
        {
            heldTime += delta;
            if ( heldTime < HOLD_TIME )
                return;
            // Opening ends the hold and starts with no keys typed and a fresh idle count.
            heldKey = 0;
            entryOpen = true;
            idleTicks = 0;
            typedCount = 0;
            return;
        }
        // Reached when the entry has just timed out, or when nothing is open or held: the node
        // stops ticking.
        ActorController.detachChild( node, GameUtil.context.root.tickList );
    }

}
