public class ItemBuffer
{
    public Entity[] entities;
    public short[][] slots;
    public boolean flagA;
    public boolean flagB;

    public ObjectList buffer;

    public ItemBuffer()
    {
    	entities = new Entity[1];
    	slots = new short[1][2];
    	flagA = true;
        buffer = new ObjectList();
        for(int i = 0; i < 1; i++)
            entities[i] = null;
    }
}
