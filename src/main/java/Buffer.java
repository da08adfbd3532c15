/**
 * Fixed-size byte store whose array length equals the given capacity, flagged changed at creation.
 */
public class Buffer {

	public int capacity;

	public byte[] bytes;

	public boolean changed;

	public int pos;

	public boolean full;

	public Buffer(int capacity) {
		this.capacity = capacity;
		this.changed = true;
		this.bytes = new byte[capacity];
	}

}
