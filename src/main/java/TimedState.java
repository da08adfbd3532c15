public class TimedState extends InputHandler
{

	public int idleTime;
	public int phase;
	public int result;
	public Entity world;
	public int phaseTick;
	public boolean finished;
	public int elapsed;
	public int[] phaseTimes = null;


	public final void onTick(int time, int dt) {
		if (phase == 17 && !finished) {
			elapsed += dt;
			if (elapsed >= 3000) {
				LifeCounter lives = GameUtil.context.root.engine.lives;
				result = ActorController.applyLives(0, lives);
				finished = true;
				phaseTick = 0;
				idleTime = 0;
			}
		} else if (phase != 17 && !finished) {
            ActorController.detachChild(world, GameUtil.context.root.container);
        } else if (phase != 17) {
            idleTime += dt;
            if (idleTime >= 3000) {
                ActorController.resetTimed(this);
            }
        }
	}

	public TimedState() {
        phase = 0;
        world = new Entity(5);
        world.handler = this;
        phaseTimes = new int[13];
	}


}
