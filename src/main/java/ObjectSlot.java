/**
 * kind keeps the given type. Type 0 also creates a SoundClip, type 2 creates nothing, and any
 * other type creates a track Slot.
 */
public class ObjectSlot
{

	public byte kind;
	public Slot track;
	public Palette fontLayout;
	public SoundClip clip;
	public Pack glyphs;


	public ObjectSlot(int type) {
		kind = (byte) type;
		if (type == 2) {
			return;
		}
		if (type == 0) {
			clip = new SoundClip();
			return;
		}
		track = new Slot();
		return;
	}

}
