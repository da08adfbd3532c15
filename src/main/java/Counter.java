/**
 * Holds one int, starting at zero, that callers read and write directly.
 */
public class Counter
{
    public Counter()
    {
        value = 0;
    }

    public int value;
}
