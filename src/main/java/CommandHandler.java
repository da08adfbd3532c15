public class CommandHandler extends CommandRouter
{

    public final boolean route(int key) {
        Entity engine = (Entity) GameUtil.context.root;
        GameState gState = engine.engine.state;
        ShortcutPair pair = engine.engine.shortcut;
        Link link = this.secondary;
        switch (key) {
            case 6:
                ActorController.loadState(ActorController.getSlot(2, pair.second), gState);
                route(-101);
                break;
            case 7:
                gState.countdown = 2;
                ActorController.resetState(gState);
                gState.difficulty = 3;
                gState.order[0] = -1;
                gState.turn = 0;
                gState.speed = 0;
                GameUtil.setMode((byte) 0, gState);
                GameUtil.popTo(0, link);
                GameUtil.setFocus(GameUtil.find(-9, this), this);
                break;
            case 8:
                ActorController.resetState(gState);
                gState.difficulty = 5;
                gState.countdown = 2;
                gState.order[0] = -1;
                gState.turn = 1;
                gState.speed = 1;
                gState.shieldEnabled = false;
                if (!ActorController.hasSpecialFlag()) {
                    route(2);
                    break;
                }
                route(-28);
                break;
            case 10:
                GameUtil.setMode((byte) 1, gState);
                route(-101);
                break;
            case 15:
                gState.difficulty = 2;
                gState.order[0] = -1;
                gState.order[1] = -1;
                GameUtil.setMode((byte) 2, gState);
                route(-101);
                break;
            default:
                return super.route(key);
        }
        return true;
    }



}
