/**
 * State returned by ActorController.getPointer: one captured entity with a two-value position, an
 * object list, and flags; MenuState switches enabled on and off.
 */
public class ItemBuffer
{
    public Entity[] captured;
    public short[][] positions;
    public boolean flagA;
    public boolean enabled;

    public ObjectList buffer;

    public ItemBuffer()
    {
    	captured = new Entity[1];
    	positions = new short[1][2];
    	flagA = true;
        buffer = new ObjectList();
    }
}
