public class StartupTask extends Widget
{

	public final void activate(int i) {
		Entity e = GameUtil.context.root;
		ActorController.getPart(0, e.engine.shortcut.second).full = true;
		new Defaults();
		System.currentTimeMillis();
		ActorController.saveAll(e);
		return;
	}


	public final void deactivate() {
		return;
	}


	public StartupTask() {
	}
}
