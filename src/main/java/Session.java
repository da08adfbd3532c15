public class Session {
	public SlotTriple input;
	public ObjectSlot player;
	public boolean started;

	public Session() {
		this.input = new SlotTriple();
		this.player = Engine.getTempBuffer().objectSlots[0];
		this.started = true;
		Game.setActive(true, Game.currentScreen());
	}
}
