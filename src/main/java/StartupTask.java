public class StartupTask extends Widget
{

	public final void activate(int i) {
		Entity e = (Entity) GameUtil.activeHandler.engine;
		ActorController.getCell(0, e.world.shortcut.value).flag = true;
		new WidgetKV();
		System.currentTimeMillis();
		ActorController.startEntity(e);
		return;
	}


	public final void deactivate() {
		return;
	}


	public StartupTask() {
	}
}
