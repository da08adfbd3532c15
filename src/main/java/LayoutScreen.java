public class LayoutScreen extends ComboScreen
{

    public LayoutScreen(int s, int hy, int t2, int cost, int from, int ito, int target, int level)
    {
        super(s, hy);
        bodySlot = t2;
        titleSlot = cost;
        leftCommand = from;
        rightCommand = target;
        leftLabelSlot = ito;
        rightLabelSlot = level;
    }

    public final void show()
    {
        super.show();
        WidgetNode n = root;
        GameUtil.setText((ByteKey)ActorController.getSlotValue(bodySlot, n), (Entity)ActorController.getSlotValue(4, n));
        ByteKey k = (ByteKey)ActorController.getSlotValue(titleSlot, n);
        GameUtil.setText(k, screenEntity);
        GameUtil.setText((ByteKey)ActorController.getSlotValue(leftLabelSlot, n), GameUtil.labelOf(leftSoftKey));
        ActorController.setSoftKeyCommand(leftCommand, leftSoftKey);
        GameUtil.setText((ByteKey)ActorController.getSlotValue(rightLabelSlot, n), GameUtil.labelOf(rightSoftKey));
        ActorController.setSoftKeyCommand(rightCommand, rightSoftKey);
    }

    public int rightLabelSlot;
    public int leftLabelSlot;
    public int bodySlot;
    public int rightCommand;
    public int leftCommand;
    public int titleSlot;
}
