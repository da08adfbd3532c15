public class Slot {

	public short id;

	public boolean visible;

	public ObjectSlot owner;

	public boolean dirty;

	public boolean locked;

	public SoundClip target;

	public Slot() {
		this.id = 255;
	}

}
