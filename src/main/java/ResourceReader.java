/*
 * Opens a resource stream for a path built from the given one, with a one-byte text appended and
 * another prepended. It then reads an eight-byte header of two ints and keeps the chunk size, the
 * total size and the read position. Without a stream none of the header is read.
 */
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
		ByteKey rootedPath = ActorController.appendToCopy(path, GameUtil.textOf(((byte) 47)));
		ByteKey chunkPrefix = ActorController.appendToCopy(GameUtil.textOf(((byte) 46)), rootedPath);
		ActorController.writeTo(chunkPrefix, sourcePath);
		GameUtil.openStream(0, this);
		if (stream != null) {
			bufferSize = 4096;
			offset = bufferSize;
			int chunkLength = GameUtil.readInt(this);
			int totalLength = GameUtil.readInt(this);
			readCount += 8;
			// The smaller header value wins, unless the first one is zero
			if (chunkLength == 0 || totalLength < chunkLength) {
				chunkLength = totalLength;
			}
			offset = chunkLength;
			bufferSize = totalLength;
			chunkSize = chunkLength;
			GameUtil.skipBytes(0, this);
		}
		return;
	}

}
