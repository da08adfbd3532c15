public class OptionsScene extends ActionScene
{

	public final boolean onEvent(Entity entity, int event, int detail) {
		boolean bool = super.onEvent(entity, event, detail);
        if (event == (-127) && entity instanceof Entity && GameUtil.hasFlag(((Entity) entity).typeCode, (byte) 6)) {
            if (((Entity) entity).stage == -1) {
                boolean last;
                if (owner.mode + 1 == owner.childCount) {
                    last = true;
                } else {
                    last = false;
                }
                GameUtil.setLast(last, pageHolder);
            }
        } else if (event == (-106) && detail == 1) {
            Entity ent = (Entity) entity;
            if (ActorController.childAt(ent.mode, ent).stage != -1) {
                GameState gState = ((Entity) GameUtil.activeHandler.engine).world.gameState;
                int page = owner.mode;
                if (page == 0) {
                    int selected = ((Entity) ActorController.getChild(4, items)).mode;
                    int next = 1;
                    int[] order = new int[6];
                    order[0] = 0;
                    order[1] = 1;
                    order[2] = 2;
                    order[3] = 3;
                    order[4] = 4;
                    order[5] = 5;
                    // Shuffle the values, then put the selected one first
                    for (int i = 0; i < 6; i++) {
                        short swap = GameUtil.randomRange((short) 0, (short) 5);
                        if (i != swap) {
                            int elem = order[i];
                            order[i] = order[swap];
                            order[swap] = elem;
                        }
                    }
                    for (int i = 0; i < 6; i++) {
                        if (order[i] == selected) {
                            gState.order[0] = order[i];
                        } else {
                            gState.order[next] = order[i];
                            next++;
                        }
                    }
                } else if (page == 1) {
                    gState.difficulty = (byte) (((Entity) ActorController.getChild(5, items)).mode + 3);
                } else if (page == 2) {
                    gState.speedIndex = ((Entity) ActorController.getChild(6, items)).mode;
                } else if (page == 3) {
                    if (((Entity) ActorController.getChild(7, items)).mode == 0) {
                        gState.shieldEnabled = false;
                    } else {
                        gState.shieldEnabled = true;
                    }
                }
                bool = true;
            }
        }
		return bool;
	}


	public OptionsScene(int i, int i2) {
		super(i, i2);
	}


	public final boolean onCommand(int command) {
		return super.onCommand(command);
	}


	public final void release()
	{
            active = true;
            super.release();
            GameState gState2 = ((Entity) GameUtil.activeHandler.engine).world.gameState;
            GameUtil.setEnabled(false, ActorController.getCell(2, ((Entity) GameUtil.activeHandler.engine).world.shortcut.value));
            ActorController.getChild(3, items);
            Entity e4 = (Entity) ActorController.getChild(4, items);
            Entity e5 = (Entity) ActorController.getChild(5, items);
            Entity e6 = (Entity) ActorController.getChild(6, items);
            Entity e7 = (Entity) ActorController.getChild(7, items);
            int firstOrder = gState2.order[0];
            int difficultyOption = gState2.difficulty - 3;
            if (difficultyOption < 0) {
                difficultyOption = 0;
            }
            int speed = gState2.speedIndex;
            int checkbox;
            if (gState2.shieldEnabled) {
                checkbox = 1;
            } else {
                checkbox = 0;
            }

            ActorController.setOption(e4, firstOrder);
            ActorController.setOption(e5, difficultyOption);
            ActorController.setOption(e6, speed);
            ActorController.setOption(e7, checkbox);

            gState2.menuMode = 2;
            ActorController.setSelection(owner, 0);
            ActorController.setPaused(-29, pageHolder);
            gState2.timer = 1;
            GameUtil.setLast(false, pageHolder);
    }

}
