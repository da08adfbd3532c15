/**
 * Holds sound cells and the first player-input slot, with sound on and that slot's track looping.
 */
public class Session {
	public SlotTriple soundCells;
	public ObjectSlot player;
	public boolean soundOn;

	public Session() {
		this.soundCells = new SlotTriple();
		this.player = ActorController.getPlayerInput().slots[0];
		this.soundOn = true;
		GameUtil.setLooping(true, this.player.track);
	}
}
