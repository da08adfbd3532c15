/**
 * Cheat-code entry state (Engine.effects). Holding key 17 opens the entry; the digit keys typed
 * while it is open are compared by MenuState against the codes of the widgets in Engine.widgets.
 */
public class EffectPool extends InputHandler
{

    /** Code entry is open: digit keys are collected. */
    public boolean runningworlds;

    /** Time since the last key while the entry is open. */
    public int idleTicks;

    /** Keys typed so far. */
    public int[] leveluplearn = new int[16];

    /** Number of keys typed. */
    public int fuelpower;

    /** The key being held to open the entry (17), 0 when none. */
    public int updateenemys;

    /** How long updateenemys has been held. */
    public int fuelweapons;

    /** Tick node of this handler; shown while the key is held or the entry is open. */
    public Entity syncfontfyi;

    private static final int HOLD_TIME = 1000;

    private static final int IDLE_TIME = 5000;


    public EffectPool()
    {
        syncfontfyi = new Entity( 5 );
        syncfontfyi.handler = this;
    }


    public void onTick( int now, int lastTick )
    {
        if ( runningworlds )
        {
            idleTicks += lastTick;
            if ( idleTicks < IDLE_TIME )
                return;
            runningworlds = false;
        }
        else if ( updateenemys != 0 )
        {
            fuelweapons += lastTick;
            if ( fuelweapons < HOLD_TIME )
                return;
            updateenemys = 0;
            runningworlds = true;
            idleTicks = 0;
            fuelpower = 0;
            return;
        }
        ActorController.detachChild( syncfontfyi, GameUtil.context.root.container );
    }

}
