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


	public final void show()
	{
		boolean bool = true;
        stepIn = bool;
        super.show();
        ActorController.layoutRows(list, 0);
        GameState gameState2 = GameUtil.context.root.engine.state;
        boolean flagged = ActorController.hasSavedGame();
        if (!flagged) {
            ActorController.removeChildAt(list, ActorController.findIndex(list, 6));
        }
        ActorController.removeChildAt(list, ActorController.findIndex(list, -14));
        if (ActorController.isSoundOn() && !gameState2.paused) {
            Session ms = GameUtil.context.root.engine.session;
            ActorController.playSound(2, bool, ms);
            gameState2.paused = bool;
        }
        ActorController.setSoftKeyCommand(-32, rightSoftKey);

        WidgetNode widgetNode = GameUtil.statusBarWidgets(gameState2);
        GameUtil.setText(new ByteKey(3), (Entity) ActorController.getSlotValue(184, widgetNode));
        GameUtil.setText(new ByteKey(3), (Entity) ActorController.getSlotValue(185, widgetNode));
        gameState2.turn = 0;
	}
}
