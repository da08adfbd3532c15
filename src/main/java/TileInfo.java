public class TileInfo
{
    public int[] slots;
    public int index;
    public int count;
    public short span;
    public short code;
    public ByteKey key;

    public Entity target;
    public Entity sourceEntity;
    public Entity linkEntity;

    public boolean selected;

    public boolean locked;
    public boolean visible;
    public GameState2 state;

    public TileInfo()
    {
    	slots = new int[6];
    	index = -1;
        for(int i = 0; i < 6; i++)
            slots[i] = -1;
    }

}
