import javax.microedition.midlet.MIDlet;

public class AboutScene extends ComboScreen
{

	public AboutScene(int kind, int layoutKey) {
		super(kind, layoutKey);
	}


	public final void show()
	{
		super.show();
		ByteKey text = new ByteKey(3);
		ActorController.appendString(((ByteKey) ActorController.getSlotValue(5, root)).data, text);
		ByteKey tuple2 = new ByteKey(ActorController.encodeString("."), 3);
		ByteKey tuple3 = new ByteKey((byte) 1, 3);
		ActorController.appendString(tuple2.data, tuple3);
		ActorController.appendString(new ByteKey((byte) 13, 3).data, tuple3);
		ActorController.appendString(tuple2.data, tuple3);
		ActorController.appendString(new ByteKey((short) 3, 3).data, tuple3);
		new ByteKey(tuple3, 3);
		String propertyName = ActorController.decodeString(ActorController.encodeString("MIDlet-Version"));
		String version = "NULL";
		try {
			version = ((MIDlet) GameUtil.midlet).getAppProperty(propertyName);
		} catch (NullPointerException e) {
		}
		if (version == null) {
			version = "NULL";
		}
		ActorController.appendString(new ByteKey(ActorController.encodeString(version), 3).data, text);
		ActorController.appendString(((ByteKey) ActorController.getSlotValue(6, root)).data, text);
		GameUtil.setText(text, content);
		return;
	}
}
