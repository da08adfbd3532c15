import javax.microedition.midlet.MIDlet;

public class AboutScene extends InfoScene
{

	public AboutScene(int i, int i2) {
		super(i, i2);
	}


	public final void release()
	{
		super.release();
		ByteKey tuple = new ByteKey(3);
		GameUtil.addEntry((ByteKey) ActorController.getChild(5, items), tuple);
		ByteKey tuple2 = new ByteKey(ActorController.toStr("."), 3);
		ByteKey tuple3 = new ByteKey((byte) 1, 3);
		GameUtil.addEntry(tuple2, tuple3);
		GameUtil.addEntry(new ByteKey((byte) 13, 3), tuple3);
		GameUtil.addEntry(tuple2, tuple3);
		GameUtil.addEntry(new ByteKey((short) 3, 3), tuple3);
		new ByteKey(tuple3, 3);
		String key = ActorController.toText(ActorController.toStr("MIDlet-Version"));
		String version = "NULL";
		try {
			version = ((MIDlet) GameUtil.activeHandler.midlet).getAppProperty(key);
		} catch (NullPointerException e) {
		}
		if (version == null) {
			version = "NULL";
		}
		GameUtil.addEntry(new ByteKey(ActorController.toStr(version), 3), tuple);
		GameUtil.addEntry((ByteKey) ActorController.getChild(6, items), tuple);
		GameUtil.addEntry(text, tuple);
		return;
	}
}
