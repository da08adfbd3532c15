/**
 * Per-tile record holding up to six neighbour indices, which start at -1, an index that is -1
 * until assigned, a position, a name and display entities.
 */
public class TileInfo
{
    public int[] neighbours;
    public int index;
    public int neighbourCount;
    public short x;
    public short y;
    public ByteKey name;

    public Entity icon;
    public Entity sourceEntity;
    public Entity label;

    public boolean reachable;

    public boolean keyTerritory;
    public boolean visible;
    public BoardState state;

    public TileInfo()
    {
    	neighbours = new int[6];
    	index = -1;
        for(int i = 0; i < 6; i++)
            neighbours[i] = -1;
    }

}
