import static org.junit.Assert.assertEquals;

import java.util.zip.CRC32;

import org.junit.Test;

// The save record's integrity word (SaveRecord, finishSave) is the standard CRC-32 of the bytes after it.
public class SaveChecksumTest {

	@Test
	public void checksumIsCrc32OfTheRange() {
		// Bytes that vary with their index, so a range given at the wrong offset would give a
		// different sum.
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 37 + 11);
		}
		CRC32 crc = new CRC32();
		// Offset 4 and length 290 leave bytes out on both sides of the range.
		crc.update(data, 4, 290);
		assertEquals(crc.getValue(), ActorController.checksum(data, 4, 290));
	}
}
