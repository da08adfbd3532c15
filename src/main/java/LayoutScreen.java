public class LayoutScreen extends ComboScreen
{

    public LayoutScreen(int s, int hy, int t2, int cost, int from, int ito, int target, int level)
    {
        super(s, hy);
        originX = t2;
        marginY = cost;
        marginX = from;
        originY = target;
        height = ito;
        width = level;
    }

    public final void release()
    {
        super.release();
        WidgetNode n = root;
        GameUtil.setText((ByteKey)ActorController.getSlotValue(originX, n), (Entity)ActorController.getSlotValue(4, n));
        ByteKey k = (ByteKey)ActorController.getSlotValue(marginY, n);
        GameUtil.setText(k, cursorTarget);
        GameUtil.setText((ByteKey)ActorController.getSlotValue(height, n), GameUtil.targetOf(itemHolder));
        ActorController.setFlag(marginX, itemHolder);
        GameUtil.setText((ByteKey)ActorController.getSlotValue(width, n), GameUtil.targetOf(pageHolder));
        ActorController.setFlag(originY, pageHolder);
    }

    public int width;
    public int height;
    public int originX;
    public int originY;
    public int marginX;
    public int marginY;
}
