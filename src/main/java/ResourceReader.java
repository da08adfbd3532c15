import java.io.InputStream;

public class ResourceReader extends BaseTask
{

	public InputStream stream;
	public int readCount;
	public int bufferSize;
	public int chunkSize;
	public ByteKey sourcePath;
	public byte[] headerBuffer;
	public int offset;
	public int chunk;


	public ResourceReader(ByteKey path) {
		headerBuffer = new byte[4];
		sourcePath = new ByteKey(3);
		ByteKey target = sourcePath;
		ByteKey suffix = ActorController.appendToCopy(path, GameUtil.textOf(((byte) 47)));
		ByteKey result = ActorController.appendToCopy(GameUtil.textOf(((byte) 46)), suffix);
		ActorController.writeTo(result, target);
		GameUtil.openStream(0, this);
		if (stream != null) {
			bufferSize = 4096;
			offset = bufferSize;
			int first = GameUtil.readInt(this);
			int second = GameUtil.readInt(this);
			readCount += 8;
			// The smaller header value wins, unless the first one is zero
			if (first == 0 || second < first) {
				first = second;
			}
			offset = first;
			bufferSize = second;
			chunkSize = first;
			GameUtil.skipBytes(0, this);
		}
		return;
	}

}
