public class Buffer {

	public int capacity;

	public byte[] bytes;

	public boolean ready;

	public int pos;

	public boolean full;

	public Buffer(int capacity) {
		this.bytes = null;
		this.capacity = capacity;
		this.ready = true;
		this.bytes = new byte[capacity];
	}

}
