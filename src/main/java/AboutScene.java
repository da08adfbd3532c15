/*
 * Shows the about text: after the base show it joins the root's slot-5 text, the MIDlet-Version
 * property and the slot-6 text into one ByteKey and puts it in the content entity.
 */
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
		String propertyName = ActorController.decodeString(ActorController.encodeString("MIDlet-Version"));
		String version = "NULL";
		// If the midlet is missing or the property is absent, version keeps the literal NULL.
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
	}
}
