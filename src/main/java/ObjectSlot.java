public class ObjectSlot
{

	public byte kind;
	public Slot viewPart;
	public Palette controlPart;
	public SoundClip dataPart;
	public Pack effectPart;


	public ObjectSlot(int type) {
		kind = (byte) type;
		if (type == 2) {
			return;
		}
		if (type == 0) {
			dataPart = new SoundClip();
			return;
		}
		viewPart = new Slot();
		return;
	}

}
