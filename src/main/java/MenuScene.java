public class MenuScene extends ActionScene
{

	public final void cleanup()
	{
		super.cleanup();
		return;
	}


	public MenuScene(int i, int i2) {
		super(i, i2);
	}


	public final void release()
	{
		boolean bool = true;
        active = bool;
        super.release();
        ActorController.setSelection(owner, 0);
        GameState gameState2 = ((Entity) GameUtil.activeHandler.engine).world.gameState;
        boolean flagged = ActorController.hasSpecialFlag();
        if (!flagged) {
            ActorController.stepPosition(owner, ActorController.offsetChild(owner, 6));
        }
        ActorController.stepPosition(owner, ActorController.offsetChild(owner, -14));
        if (ActorController.isRunning() && !gameState2.ended) {
            Session ms = ((Entity) GameUtil.activeHandler.engine).world.session;
            ActorController.setSessionFlag(2, bool, ms);
            gameState2.ended = bool;
        }
        ActorController.setPaused(-32, pageHolder);

        WidgetNode widgetNode = GameUtil.getBuffer(gameState2);
        GameUtil.linkEntity((Entity) ActorController.getChild(184, widgetNode), new ByteKey(3));
        GameUtil.linkEntity((Entity) ActorController.getChild(185, widgetNode), new ByteKey(3));
        gameState2.timer = 0;
	}
}
