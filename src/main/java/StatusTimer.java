public class StatusTimer extends Widget
{
    public final void activate(int state)
    {
    	super.activate(state);
        PulseTimer timer = ((Entity) GameUtil.scene.root).engine.pulseTimer;
        timer.running = true;
        timer.patternIndex = 0;
        timer.step = 0;
        timer.countdown = GameUtil.span((short)0, (short)100);
        GameUtil.resetTimer(timer);
        GameUtil.show(timer.sprite);
    }

    public final void deactivate()
    {
    	super.deactivate();
        PulseTimer timer = ((Entity) GameUtil.scene.root).engine.pulseTimer;
        timer.running = false;
        timer.patternIndex = -1;
        ActorController.removeFromList(timer.sprite, GameUtil.scene.root.next);
    }
}
