public class LayoutScreen extends ComboScreen
{

    public LayoutScreen(int kind, int layoutKey, int body, int title, int leftCmd, int leftLabel, int rightCmd, int rightLabel)
    {
        super(kind, layoutKey);
        bodySlot = body;
        titleSlot = title;
        leftCommand = leftCmd;
        rightCommand = rightCmd;
        leftLabelSlot = leftLabel;
        rightLabelSlot = rightLabel;
    }

    public final void show()
    {
        super.show();
        WidgetNode n = root;
        GameUtil.setText((ByteKey)ActorController.getSlotValue(bodySlot, n), (Entity)ActorController.getSlotValue(4, n));
        ByteKey title = (ByteKey)ActorController.getSlotValue(titleSlot, n);
        GameUtil.setText(title, screenEntity);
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
