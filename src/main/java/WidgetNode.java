/**
 * A loaded layout node holding value and slot arrays, child nodes, a nextSlot cursor that
 * MenuState.relink resets, and loading bookkeeping.
 */
public class WidgetNode
{
    public int x;
    public int loadState;
    public short resourceId;
    public int depth;
    public Object[] values;
    public int nextSlot;
    public WidgetNode[] children;
    public int limit;
    public byte mark = 0;
    public SaveStore store;
    public Object[] slots;
    public int flags;
    public ResourceReader reader;
}
