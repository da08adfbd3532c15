public class KeyBindings {
    public KeyBindings() {
        GameUtil.setParam(20, 5, GameUtil.context.root);
        GameUtil.setParam(26, 5, GameUtil.context.root);
        GameUtil.setParam(22, 6, GameUtil.context.root);
        GameUtil.setParam(23, 6, GameUtil.context.root);
        GameUtil.setParam(27, 6, GameUtil.context.root);
    }
}
