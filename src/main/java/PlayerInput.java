public class PlayerInput {


   public short volume;


   public boolean lastFlag;


   public ObjectSlot[] slots = null;


   public boolean enabled;


   public SoundBank sounds;


   public short handlerMaxCount;


  public PlayerInput()
  {
    volume = (short) 255;
    sounds = new SoundBank();
    handlerMaxCount = volume;
    // Registers itself in the shared context; handlerMaxCount starts at 255, like volume.
    GameUtil.context.input = this;
    ObjectSlot[] newSlots = new ObjectSlot[1];
    for ( int i = 0; i < 1; i++ )
    {
      newSlots[i] = new ObjectSlot( 3 );
    }
    slots = newSlots;
  }

}
