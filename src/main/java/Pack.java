/**
 * Frame table for a sprite image: each frame takes eight shorts, entries 6 and 7 giving its width
 * and height, and drawFrame draws a frame onto a target either as one clipped paint or tiled over
 * a region.
 */
public class Pack extends AbstractSprite {

	public short table[];

	public AbstractSprite image;

	public final short frameWidth(int frame) {
		return this.table[(frame << 3) + 6];
	}

	public final short frameHeight(int frame) {
		return this.table[(frame << 3) + 7];
	}

	public Pack() {
		super(2);
	}

	/**
	 * Frame count is the table length divided by eight, so a 24-short table holds 3 frames.
	 */
	public final int frameCount() {
		return this.table.length >> 3;
	}

	public final void drawFrame(int frame, AbstractSprite target, short x,
			short y, short width, short height, boolean flipX,
			boolean flipY, boolean tileX, boolean tileY) {
		// each frame takes eight entries of the table
		int base = frame << 3;
		short drawX;
		// Flipping mirrors the offset inside the frame: width 20, offset 3 and span 10 give x plus
		// 7.
		if (flipX) {
			drawX = (short) (x + table[base + 6]
					- table[base + 4] - table[base + 2]);
		} else {
			drawX = (short) (x + table[base + 4]);
		}

		short drawY;
		if (flipY) {
			drawY = (short) (y + table[base + 7]
					- table[base + 5] - table[base + 3]);
		} else {
			drawY = (short) (y + table[base + 5]);
		}

		// Without tiling the frame is painted once at the computed position.
		if (!tileX && !tileY) {
			ActorController.paintIntersect(this.image, drawX,
					drawY, table[base + 0],
					table[base + 1], table[base + 2],
					table[base + 3], flipX, flipY, target);
			return;
		}

		ActorController.drawTiled(this.image, table[base + 6],
				table[base + 7], (short) (drawX - x),
				(short) (drawY - y), table[base + 0],
				table[base + 1], table[base + 2],
				table[base + 3], x, y, width, height,
				target);

	}

}
