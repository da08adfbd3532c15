/**
 * A code-activated widget that drives the engine's pulse timer. activate restarts the timer at
 * sequence 0 and position 0, with a random tick delta between 0 and MAX_KEY_DELAY and fresh random
 * keys, and starts it ticking. deactivate stops it, sets its sequence to -1 and detaches its node
 * from the tick list.
 */
public class StatusTimer extends Widget
{
    public final void activate(int value)
    {
    	super.activate(value);
        PulseTimer timer = GameUtil.context.root.engine.pulseTimer;
        timer.started = true;
        timer.sequenceIndex = 0;
        timer.position = 0;
        timer.tickDelta = ActorController.randomInRange((short)0, PulseTimer.MAX_KEY_DELAY);
        GameUtil.randomizeKeys(timer);
        GameUtil.startTicking(timer.node);
    }

    public final void deactivate()
    {
    	super.deactivate();
        PulseTimer timer = GameUtil.context.root.engine.pulseTimer;
        timer.started = false;
        timer.sequenceIndex = -1;
        ActorController.detachChild(timer.node, GameUtil.context.root.tickList);
    }
}
