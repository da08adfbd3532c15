/**
 * A screen set up by eight constructor arguments that name layout slots and two soft-key commands.
 * Its show runs the inherited show first, then fills the body, title and both soft-key labels from
 * those slots and binds each command to its soft key.
 */
public class LayoutScreen extends ComboScreen
{

    /**
     * The slot numbers are only stored here; they are read against root when show runs, so root
     * must be loaded by then.
     */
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
        // The body text comes from fixed slot 4 of the same root, not from a constructor argument.
        GameUtil.setText((ByteKey)ActorController.getSlotValue(bodySlot, root), (Entity)ActorController.getSlotValue(4, root));
        ByteKey title = (ByteKey)ActorController.getSlotValue(titleSlot, root);
        GameUtil.setText(title, screenEntity);
        GameUtil.setText((ByteKey)ActorController.getSlotValue(leftLabelSlot, root), GameUtil.labelOf(leftSoftKey));
        ActorController.setSoftKeyCommand(leftCommand, leftSoftKey);
        GameUtil.setText((ByteKey)ActorController.getSlotValue(rightLabelSlot, root), GameUtil.labelOf(rightSoftKey));
        ActorController.setSoftKeyCommand(rightCommand, rightSoftKey);
    }

    public int rightLabelSlot;
    public int leftLabelSlot;
    public int bodySlot;
    public int rightCommand;
    public int leftCommand;
    public int titleSlot;
}
