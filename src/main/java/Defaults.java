// The default options, in force at the first start and after "Reset data" (CommandRouter -98): sound and vibration on.
public class Defaults
{
	public Defaults()
	{
		GameUtil.context.root.engine.session.soundOn = true;
		// options() creates the Toggle if it does not exist yet.
		GameUtil.options().vibration = true;
	}
}
