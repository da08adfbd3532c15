import javax.microedition.midlet.MIDlet;

public class AboutScene extends ComboScreen
{

	public AboutScene(int i, int i2) {
		super(i, i2);
	}


	public final void show()
	{
		super.show();
		ByteKey tuple = new ByteKey(3);
		ActorController.appendString(((ByteKey) ActorController.getSlotValue(5, root)).data, tuple);
		ByteKey tuple2 = new ByteKey(ActorController.encodeString("."), 3);
		ByteKey tuple3 = new ByteKey((byte) 1, 3);
		ActorController.appendString(tuple2.data, tuple3);
		ActorController.appendString(new ByteKey((byte) 13, 3).data, tuple3);
		ActorController.appendString(tuple2.data, tuple3);
		ActorController.appendString(new ByteKey((short) 3, 3).data, tuple3);
		new ByteKey(tuple3, 3);
		String key = ActorController.decodeString(ActorController.encodeString("MIDlet-Version"));
		String version = "NULL";
		try {
			version = ((MIDlet) GameUtil.midlet).getAppProperty(key);
		} catch (NullPointerException e) {
		}
		if (version == null) {
			version = "NULL";
		}
		ActorController.appendString(new ByteKey(ActorController.encodeString(version), 3).data, tuple);
		ActorController.appendString(((ByteKey) ActorController.getSlotValue(6, root)).data, tuple);
		GameUtil.setText(tuple, content);
		return;
	}
}
