public class CommandHandler extends CommandRouter
{

    // Creates the screens and registers each under the command that opens it (GameUtil.find). The second
    // argument is the screen's layout, resource id*32769. The first is the screen's kind, which is the command
    // except where the code expects a number: the first splash is 4 (unloading it loads the game data,
    // GameController) and the board is 31 (-93 and -94 in CommandRouter.route).
    public CommandHandler() {
        add(-1, new TimerScreen(4, 0 * 32769, 3000));
        add(-2, new SoftKeyScreen(-2, 13 * 32769, -80, -81, 16));
        add(-7, new LoadingScreen(-7, 17 * 32769, 1500));
        addList(-8, new MenuScene(-8, 8 * 32769));
        addList(3, new ActiveScreen(3, 19 * 32769));
        addList(2, new OptionsScene(2, 11 * 32769));
        addList(-5, new SettingsScreen(-5, 12 * 32769));
        add(-29, new TimedScreen(-29, 13 * 32769, -31, -30, 17));
        add(-16, new TimedScreen(-16, 13 * 32769, 2, -93, 18));
        add(-28, new TimedScreen(-28, 13 * 32769, 2, -93, 18));
        add(-9, new PlayScreen(31, 16 * 32769));
        addList(-10, new MenuScreen(-10, 9 * 32769));
        add(-15, new TimedScreen(-15, 13 * 32769, -95, -93, 19));
        add(-14, new TimedScreen(-14, 13 * 32769, -96, -93, 20));
        addList(-12, new ChoiceScreen(-12, 10 * 32769));
        add(-17, new TimedScreen(-17, 13 * 32769, -98, -93, 21));
        add(-11, new LayoutScreen(-11, 14 * 32769, 16, 17, 0, 18, -93, 19));
        add(-13, new AboutScene(-13, 15 * 32769));
    }

    /**
     * Keyed by the boxed command; GameUtil.find looks screens up by the same key.
     */
    private void add(int command, MenuState screen) {
        screens.put(new Integer(command), screen);
    }

    // A menu: its entries step in, and the marker of resource 1 (ListScreen.selection) points at the chosen one.
    private void addList(int command, ListScreen screen) {
        screen.selection = new Attachment();
        add(command, screen);
    }

    public final boolean route(int command) {
        Entity root = GameUtil.context.root;
        GameState gState = root.engine.state;
        ShortcutPair pair = root.engine.shortcut;
        switch (command) {
            // Loads the saved state from part 2, then opens -101 through CommandRouter.
            case 6:
                ActorController.loadState(ActorController.getPart(2, pair.second), gState);
                route(-101);
                break;
            case 7:
                // Three players at speed 0. Clears the menu stack down to index 0 before opening
                // the board.
                gState.countdown = 2;
                ActorController.resetState(gState);
                gState.chosenPlayerCount = 3;
                gState.colors[0] = -1;
                gState.turn = 0;
                gState.speed = 0;
                GameUtil.setMode((byte) 0, gState);
                GameUtil.popTo(0, menus);
                GameUtil.openScreen(GameUtil.find(-9, this), this);
                break;
            case 8:
                // Five players. Without a saved game this goes straight to the options screen (2).
                // With one it opens -28 instead.
                ActorController.resetState(gState);
                gState.chosenPlayerCount = 5;
                gState.countdown = 2;
                gState.colors[0] = -1;
                gState.turn = 1;
                gState.speed = 1;
                gState.shieldEnabled = false;
                if (!ActorController.hasSavedGame()) {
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
                // Two players with both colours unset. OptionsScene deals colours whenever
                // colors[0] is -1.
                gState.chosenPlayerCount = 2;
                gState.colors[0] = -1;
                gState.colors[1] = -1;
                GameUtil.setMode((byte) 2, gState);
                route(-101);
                break;
            default:
                return super.route(command);
        }
        return true;
    }



}
