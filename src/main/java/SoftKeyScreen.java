/**
 * A prompt screen whose -80 and -81 commands share enablement and outcome with -103. Its show also
 * labels slot 15 with the right soft key's text and binds command -92 to it.
 */
public class SoftKeyScreen extends TimedScreen
{
    public final boolean isEnabled(int command)
    {
        // The inherited answer for -80 or -81 is replaced by the answer for -103, so those
        // commands are enabled exactly when -103 is.
        boolean enabled = super.isEnabled(command);
        if(command == -80 || command == -81)
            enabled = super.isEnabled(-103);
        return enabled;
    }

    // The answer (-80/-81, only enabled while -103 is) closes the prompt: the next start-up screen follows.
    public final boolean onCommand(int command)
    {
        // The command itself is still routed first; for -80 and -81 the returned flag then
        // reflects only the routing of -103.
        boolean handled = super.onCommand(command);
        if(command == -80 || command == -81)
            handled = super.onCommand(-103);
        return handled;
    }

    public SoftKeyScreen(int kind, int layoutKey, int yesCommand, int noCommand, int messageSlot)
    {
        super(kind, layoutKey, yesCommand, noCommand, messageSlot);
    }

    public final void show()
    {
        super.show();
        GameUtil.setText((ByteKey)ActorController.getSlotValue(15, root), GameUtil.labelOf(rightSoftKey));
        ActorController.setSoftKeyCommand(-92, rightSoftKey);
    }
}
