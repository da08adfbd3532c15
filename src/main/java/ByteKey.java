/**
 * Holds a typed value either as a byte array filled through GameUtil helpers or as an int array
 * with a size; the type byte decides how equality works, and type 3 keys compare by content.
 */
public class ByteKey {

	public int count;

	public int size;

	public byte data[];

	public int[] ints;

	public ByteKey(int value, int type) {
		this.type = (byte) type;
		GameUtil.initNumber(value, this);
	}

	public ByteKey(int type) {
		this.type = (byte) type;

		// Type 3 is initialised through initBytes with a one-element array and a length of 0;
		// other types only record a size of 32.
		if (type == 3) {
			GameUtil.initBytes(new byte[] { 0 }, 0, 0, this);
		} else {
			this.size = 32;
		}
	}

	public ByteKey(short value, int type) {
		this.type = (byte) type;
		GameUtil.initNumber(value, this);
	}

	public ByteKey(byte[] bytes, int type) {
		this.type = (byte) type;
		GameUtil.initBytes(bytes, 0, GameUtil.sizeOf(bytes), this);
	}

	public ByteKey(byte value, int type) {
		this.type = (byte) type;
		GameUtil.initNumber(value, this);
	}

	public ByteKey(ByteKey other, int type) {
		this.type = (byte) type;
		GameUtil.initBytes(other.data, 0, GameUtil.sizeOf(other.data), this);
	}

	public ByteKey(int count, int size, int type) {
		this.type = (byte) type;
		this.size = size;

		// A count of zero leaves ints null.
		if (count != 0) {
			this.ints = new int[count];
		}

	}

	public byte type;

	/**
	 * Keys of any type but 3 use Object's identity equality; a type 3 key equals only another key
	 * whose type chain reaches 3 and whose data has the same length and bytes.
	 */
	public final boolean equals(Object obj) {
		if (this.type != 3) {
			return super.equals(obj);
		} else if (obj instanceof ByteKey) {
			// walk the other key's type chain until it reaches the byte-string type or ends
			byte kind = ((ByteKey) obj).type;
			while (kind != 3 && kind != -1) {
				kind = GameUtil.parentTypes[kind];
			}

			if (kind == 3) {
				ByteKey byteKey = (ByteKey) obj;
				int len = GameUtil.sizeOf(this.data);
				int len2 = GameUtil.sizeOf(byteKey.data);

				if (len == len2) {
					for (int i = 0; i < len; ++i) {
						if (this.data[i] != byteKey.data[i]) {
							return false;
						}
					}
				} else {
					return false;
				}

				return true;
			}
		}

		return false;
	}

}
