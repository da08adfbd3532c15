/**
 * A timer screen that also waits for the engine's current map cell: isLoaded is true only when the
 * inherited check passes and that cell reports loaded too.
 */
public class LoadingScreen extends TimerScreen
{
    public final void loadLayout()
    {
        super.loadLayout();
    }

    public final boolean isLoaded()
    {
        boolean loaded = super.isLoaded();
        if(loaded)
            loaded = GameUtil.isLoaded(GameUtil.context.root.engine.state.mapCell);
        if(loaded)
            return true;
        return false;
    }

    public LoadingScreen(int kind, int layoutKey, int limit)
    {
        super(kind, layoutKey, limit);
    }

    public final void show()
    {
        super.show();
    }
}
