/*
 * Wraps a Vector that starts empty and grows by 32 elements at a time.
 */
import java.util.Vector;

public class ObjectList {
	public Vector items;
	public ObjectList()
	{
		this(0, 32);
	}
	private ObjectList(int initialCapacity, int capacityIncrement)
	{
		items = new Vector(initialCapacity, capacityIncrement);

	}
}
