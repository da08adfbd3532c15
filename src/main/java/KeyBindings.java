public class KeyBindings {
    public KeyBindings() {
        GameUtil.bind(20, 5, GameUtil.activeHandler.engine);
        GameUtil.bind(26, 5, GameUtil.activeHandler.engine);
        GameUtil.bind(22, 6, GameUtil.activeHandler.engine);
        GameUtil.bind(23, 6, GameUtil.activeHandler.engine);
        GameUtil.bind(27, 6, GameUtil.activeHandler.engine);
    }
}
