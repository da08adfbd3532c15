/**
 * Constructing it calls bindKey on the root with the pairs (20,5), (26,5), (22,6), (23,6) and
 * (27,6).
 */
public class KeyBindings {
    public KeyBindings() {
        GameUtil.bindKey(20, 5, GameUtil.context.root);
        GameUtil.bindKey(26, 5, GameUtil.context.root);
        GameUtil.bindKey(22, 6, GameUtil.context.root);
        GameUtil.bindKey(23, 6, GameUtil.context.root);
        GameUtil.bindKey(27, 6, GameUtil.context.root);
    }
}
