public class CommandHandler extends CommandRouter
{

    public final boolean route(int key) {
        Entity engine = (Entity) GameUtil.activeHandler.engine;
        GameState gState = engine.world.gameState;
        ShortcutPair pair = engine.world.shortcut;
        Link link = this.link;
        switch (key) {
            case 6:
                ActorController.resetLink(ActorController.getCell(2, pair.value), gState);
                route(-101);
                break;
            case 7:
                gState.menuMode = 2;
                ActorController.resetState(gState);
                gState.difficulty = 3;
                gState.selections[0] = -1;
                gState.timer = 0;
                gState.speedIndex = 0;
                GameUtil.setMode((byte) 0, gState);
                GameUtil.setLinkTarget(0, link);
                GameUtil.setLinkTarget(GameUtil.resolveCommand(-9, this), this);
                break;
            case 8:
                ActorController.resetState(gState);
                gState.difficulty = 5;
                gState.menuMode = 2;
                gState.selections[0] = -1;
                gState.timer = 1;
                gState.speedIndex = 1;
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
                gState.selections[0] = -1;
                gState.selections[1] = -1;
                GameUtil.setMode((byte) 2, gState);
                route(-101);
                break;
            default:
                return super.route(key);
        }
        return true;
    }



}
