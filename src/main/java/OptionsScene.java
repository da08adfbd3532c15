public class OptionsScene extends ActionScene
{

	public final boolean onEvent(Entity entity, int event, int detail) {
		boolean bool = super.onEvent(entity, event, detail);
        if (event == (-127) && entity instanceof Entity && GameUtil.hasType(entity.typeCode, (byte) 6)) {
            if (entity.stage == -1) {
                boolean last;
                if (list.mode + 1 == list.childCount) {
                    last = true;
                } else {
                    last = false;
                }
                GameUtil.setHolderActive(last, rightSoftKey);
            }
        } else if (event == (-106) && detail == 1) {
            Entity ent = entity;
            if (ActorController.getChild(ent.mode, ent).stage != -1) {
                GameState gState = GameUtil.context.root.engine.state;
                int page = list.mode;
                if (page == 0) {
                    int selected = ((Entity) ActorController.getSlotValue(4, root)).mode;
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
                        short swap = (short) ActorController.randomInRange((short) 0, (short) 5);
                        if (i != swap) {
                            int elem = order[i];
                            order[i] = order[swap];
                            order[swap] = elem;
                        }
                    }
                    for (int i = 0; i < 6; i++) {
                        if (order[i] == selected) {
                            gState.colors[0] = order[i];
                        } else {
                            gState.colors[next] = order[i];
                            next++;
                        }
                    }
                } else if (page == 1) {
                    gState.chosenPlayerCount = (byte) (((Entity) ActorController.getSlotValue(5, root)).mode + 3);
                } else if (page == 2) {
                    gState.speed = ((Entity) ActorController.getSlotValue(6, root)).mode;
                } else if (page == 3) {
                    if (((Entity) ActorController.getSlotValue(7, root)).mode == 0) {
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


	public final void show()
	{
            stepIn = true;
            super.show();
            GameState gState2 = GameUtil.context.root.engine.state;
            GameUtil.setFull(false, ActorController.getPart(2, GameUtil.context.root.engine.shortcut.second));
            ActorController.getSlotValue(3, root);
            Entity e4 = (Entity) ActorController.getSlotValue(4, root);
            Entity e5 = (Entity) ActorController.getSlotValue(5, root);
            Entity e6 = (Entity) ActorController.getSlotValue(6, root);
            Entity e7 = (Entity) ActorController.getSlotValue(7, root);
            if (gState2.colors[0] == -1) {
                ActorController.dealColors(gState2); // the colours are dealt now, so the row shows the human's
            }
            int firstOrder = gState2.colors[0];
            int difficultyOption = gState2.chosenPlayerCount - 3;
            if (difficultyOption < 0) {
                difficultyOption = 0;
            }
            int speed = gState2.speed;
            int checkbox;
            if (gState2.shieldEnabled) {
                checkbox = 1;
            } else {
                checkbox = 0;
            }

            ActorController.layoutNodes(e4, firstOrder);
            ActorController.layoutNodes(e5, difficultyOption);
            ActorController.layoutNodes(e6, speed);
            ActorController.layoutNodes(e7, checkbox);

            gState2.countdown = 2;
            ActorController.layoutRows(list, 0);
            ActorController.setSoftKeyCommand(-29, rightSoftKey);
            gState2.turn = 1;
            GameUtil.setHolderActive(false, rightSoftKey);
    }

}
