/**
 * Main menu. After the base show it lays out the rows, removes the entry for command 6 when no
 * saved game exists and always removes the -14 entry. It starts looping sound 2 once if sound is
 * on, points the right soft key at -32 and blanks two status-bar texts.
 */
public class MenuScene extends ActionScene
{

	public final void cleanup()
	{
		super.cleanup();
	}


	public MenuScene(int kind, int layoutKey) {
		super(kind, layoutKey);
	}


	public final void show()
	{
        // Must be set before super.show(), which reads it to start the step-in.
        stepIn = true;
        super.show();
        ActorController.layoutRows(list, 0);
        GameState state = GameUtil.context.root.engine.state;
        boolean hasSave = ActorController.hasSavedGame();
        if (!hasSave) {
            ActorController.removeChildAt(list, ActorController.findIndex(list, 6));
        }
        ActorController.removeChildAt(list, ActorController.findIndex(list, -14));
        // state.paused marks that the sound has been started, so a later show does not start it
        // again.
        if (ActorController.isSoundOn() && !state.paused) {
            Session session = GameUtil.context.root.engine.session;
            ActorController.playSound(2, true, session);
            state.paused = true;
        }
        ActorController.setSoftKeyCommand(-32, rightSoftKey);

        WidgetNode statusBar = GameUtil.statusBarWidgets(state);
        GameUtil.setText(new ByteKey(3), (Entity) ActorController.getSlotValue(184, statusBar));
        GameUtil.setText(new ByteKey(3), (Entity) ActorController.getSlotValue(185, statusBar));
        state.turn = 0;
	}
}
