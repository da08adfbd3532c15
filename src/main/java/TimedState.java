/**
 * Tick handler attached through its own node. In phase 17 it adds up 3000 of tick deltas, then
 * applies lives mode 0 and keeps the result. Outside phase 17, an unfinished state detaches its
 * node, while a finished one calls resetTimed after 3000 more.
 */
public class TimedState extends InputHandler
{

	public int idleTime;
	public int phase;
	public int result;
	public Entity node;
	public int phaseTick;
	public boolean finished;
	public int elapsed;
	public int[] phaseTimes = null;


	public final void onTick(int time, int dt) {
		if (phase == 17 && !finished) {
			elapsed += dt;
			if (elapsed >= 3000) {
				result = ActorController.applyLives(0, GameUtil.context.root.engine.lives);
				finished = true;
				phaseTick = 0;
				idleTime = 0;
			}
		} else if (phase != 17 && !finished) {
            ActorController.detachChild(node, GameUtil.context.root.tickList);
        } else if (phase != 17) {
            idleTime += dt;
            if (idleTime >= 3000) {
                ActorController.resetTimed(this);
            }
        }
	}

	public TimedState() {
        phase = 0;
        node = new Entity(5);
        node.handler = this;
        phaseTimes = new int[13];
	}


}
