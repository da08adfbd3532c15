public class LoadingScreen extends TimerScreen
{
    public final void loadLayout()
    {
        super.loadLayout();
    }

    public final boolean isLoaded()
    {
        boolean v = super.isLoaded();
        if(v)
            v = GameUtil.isLoaded(GameUtil.context.root.engine.state.mapCell);
        if(v)
            return true;
        return false;
    }

    public LoadingScreen(int level, int baseCmdId, int endAlpha)
    {
        super(level, baseCmdId, endAlpha);
    }

    public final void show()
    {
        super.show();
    }
}
