public class Session {
	public SlotTriple input;
	public ObjectSlot player;
	public boolean started;

	public Session() {
		this.input = new SlotTriple();
		this.player = ActorController.getTempBuffer().slots[0];
		this.started = true;
		GameUtil.setSlotActive(true, this.player.viewPart);
	}
}
