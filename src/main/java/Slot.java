/**
 * Per-sound slot state; id starts at 255 rather than zero.
 */
public class Slot {

	public short id;

	public boolean loop;

	public ObjectSlot owner;

	public boolean dirty;

	public boolean paused;

	public SoundClip clip;

	public Slot() {
		this.id = 255;
	}

}
