/**
 * A list screen that, on show, sets stepIn before the inherited show runs, then lays out its list
 * rows from index 0 and binds command -32 to the left soft key.
 */
public class ActiveScreen extends ActionScene
{
    public final void cleanup()
    {
        super.cleanup();
    }

    public ActiveScreen(int kind, int layoutKey)
    {
        super(kind, layoutKey);
    }

    public final void show()
    {
    	stepIn = true;
        super.show();
        ActorController.layoutRows(list, 0);
        ActorController.setSoftKeyCommand(-32, leftSoftKey);
    }
}
