/**
 * On activate, it marks part 0 of the shortcut's second entry full, constructs Defaults and saves
 * through the root; deactivate does nothing.
 */
public class StartupTask extends Widget
{

	public final void activate(int value) {
		Entity root = GameUtil.context.root;
		ActorController.getPart(0, root.engine.shortcut.second).full = true;
		new Defaults();
		ActorController.saveAll(root);
		return;
	}


	public final void deactivate() {
		return;
	}


	public StartupTask() {
	}
}
