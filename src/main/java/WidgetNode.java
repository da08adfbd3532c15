public class WidgetNode
{
    public int x;
    public int kind;
    public short y;
    public int depth;
    public Object[] values;
    public int count;
    public WidgetNode[] children;
    public int limit;
    public byte mark = 0;
    public SaveStore store;
    public Object[] slots;
    public int flags;
    public ResourceReader reader;
}
