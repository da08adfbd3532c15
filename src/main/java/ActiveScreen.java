public class ActiveScreen extends ActionScene
{
    public final void cleanup()
    {
        super.cleanup();
    }

    public ActiveScreen(int level, int baseCmdId)
    {
        super(level, baseCmdId);
    }

    public final void release()
    {
    	active = true;
        super.release();
        ActorController.layoutRows(owner, 0);
        ActorController.setFlag(-32, itemHolder);
    }
}
