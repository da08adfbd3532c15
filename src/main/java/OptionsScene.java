/**
 * Game options menu with four selector rows: colour, player count, speed and shield. show() fills
 * each selector from GameState, dealing colours first if none are set, and leaves the right soft
 * key (command -29) inactive. onEvent turns the soft key on only while the last row is selected.
 * It also writes the selected row's new value into GameState when that row's selector reports
 * event -106 with detail 1.
 */
public class OptionsScene extends ActionScene
{

	public final boolean onEvent(Entity entity, int event, int detail) {
		boolean handled = super.onEvent(entity, event, detail);
        // For a type-6 entity at stage -1, the soft key becomes active only when the selected row
        // is the last one; with 5 rows, for example, only list.mode 4 enables it.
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
            // Nothing is written if the selector's chosen child has stage -1. Otherwise list.mode
            // picks which GameState field changes.
            if (ActorController.getChild(entity.mode, entity).stage != -1) {
                GameState gState = GameUtil.context.root.engine.state;
                int row = list.mode;
                // colors[0] gets the selected colour and colors[1] to colors[5] get the other five
                // in shuffled order. For example, selected 2 with shuffled order 4,2,0,5,1,3 gives
                // colors 2,4,0,5,1,3.
                if (row == 0) {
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
                        // Each position swaps with one picked by randomInRange(0, 5); a pick equal
                        // to i leaves the position unchanged.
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
                } else if (row == 1) {
                    // Selector index 0 means three players, so the stored count is index + 3.
                    // show() subtracts 3 again and clamps the result below at 0.
                    gState.chosenPlayerCount = (byte) (((Entity) ActorController.getSlotValue(5, root)).mode + 3);
                } else if (row == 2) {
                    gState.speed = ((Entity) ActorController.getSlotValue(6, root)).mode;
                } else if (row == 3) {
                    // Selector index 0 turns the shield off and any other index turns it on.
                    if (((Entity) ActorController.getSlotValue(7, root)).mode == 0) {
                        gState.shieldEnabled = false;
                    } else {
                        gState.shieldEnabled = true;
                    }
                }
                handled = true;
            }
        }
		return handled;
	}


	public OptionsScene(int kind, int layoutKey) {
		super(kind, layoutKey);
	}


	public final boolean onCommand(int command) {
		return super.onCommand(command);
	}


	public final void show()
	{
            stepIn = true;
            super.show();
            GameState gState = GameUtil.context.root.engine.state;
            GameUtil.setFull(false, ActorController.getPart(2, GameUtil.context.root.engine.shortcut.second));
            Entity colorSelector = (Entity) ActorController.getSlotValue(4, root);
            Entity playersSelector = (Entity) ActorController.getSlotValue(5, root);
            Entity speedSelector = (Entity) ActorController.getSlotValue(6, root);
            Entity shieldSelector = (Entity) ActorController.getSlotValue(7, root);
            if (gState.colors[0] == -1) {
                ActorController.dealColors(gState); // the colours are dealt now, so the row shows the human's
            }
            int colorOption = gState.colors[0];
            int playersOption = gState.chosenPlayerCount - 3;
            if (playersOption < 0) {
                playersOption = 0;
            }
            int speed = gState.speed;
            int shieldOption;
            if (gState.shieldEnabled) {
                shieldOption = 1;
            } else {
                shieldOption = 0;
            }

            ActorController.layoutNodes(colorSelector, colorOption);
            ActorController.layoutNodes(playersSelector, playersOption);
            ActorController.layoutNodes(speedSelector, speed);
            ActorController.layoutNodes(shieldSelector, shieldOption);

            gState.countdown = 2;
            ActorController.layoutRows(list, 0);
            ActorController.setSoftKeyCommand(-29, rightSoftKey);
            gState.turn = 1;
            // The soft key starts inactive here, and onEvent turns it on once the last row is
            // reached.
            GameUtil.setHolderActive(false, rightSoftKey);
    }

}
