public class SoftKeyScreen extends TimedScreen
{
    public final boolean isEnabled(int command)
    {
        boolean v = super.isEnabled(command);
        if(command == -80 || command == -81)
            v = super.isEnabled(-103);
        return v;
    }

    // The answer (-80/-81, only enabled while -103 is) closes the prompt: the next start-up screen follows.
    public final boolean onCommand(int command)
    {
        boolean v = super.onCommand(command);
        if(command == -80 || command == -81)
            v = super.onCommand(-103);
        return v;
    }

    public SoftKeyScreen(int level, int baseCommand, int imageId2, int imageId3, int fontSize)
    {
        super(level, baseCommand, imageId2, imageId3, fontSize);
    }

    public final void show()
    {
        super.show();
        GameUtil.setText((ByteKey)ActorController.getSlotValue(15, root), GameUtil.labelOf(rightSoftKey));
        ActorController.setSoftKeyCommand(-92, rightSoftKey);
    }
}
