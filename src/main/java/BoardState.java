/**
 * Plain mutable record of public fields with no methods beyond the constructor; it groups
 * counters, flags, scroll and cursor bounds, entity references and fixed-size arrays that other
 * code reads and writes directly.
 */
public class BoardState {

	public short dice;

	public short lastRoll;

	public Entity background;

	public short highlight;

	public short limit;

	public short remaining;

	public int timer;

	public int delay;

	public boolean skipped;

	public int index;

	public boolean ready;

	public int elapsedTicks;

	public boolean paused;

	public short scrollMinY;

	public int startTick;

	public int endTick;

	public Entity hud;

	public short bonus;

	public Entity[] arrows = new Entity[6];

	public short choice;

	public boolean doubled;

	public short cursorMinY;

	public short mode;

	public Entity spare;

	public Entity cursor;

	public int scale;

	public boolean ended;

	public int turnCount;

	public int continentCount;

	public int subtotal;

	public int score;

	public short pivot;

	public short scrollMinX;

	public short maxRound;

	public short minRound;

	public boolean checked;

	public boolean moved;

	public short scrollMaxX;

	public TileInfo targetTile;

	public short gridW;

	public short gridH;

	public short prizePot;

	/**
	 * Six continent entries, each null until assigned; continentMarks and rowIndex, built in the
	 * constructor, also have six slots.
	 */
	public SequenceState[] continents = new SequenceState[6];

	public int stepsLeft;

	public boolean active;

	public Entity current;

	public int multiplier;

	public Entity[] continentMarks;

	public TileInfo sourceTile;

	/**
	 * Holds 42 tile references, all null until assigned; the constructor does not fill them.
	 */
	public TileInfo[] tiles = new TileInfo[42];

	public Entity anchorEntity;

	public short lastPlayer;

	public Entity leftEntity;

	public Entity scrollBounds;

	public int[] arrowFrames;

	public short fallback;

	public short swing;

	public short swingStep;

	public int variant;

	public short cursorMaxX;

	public short cursorMaxY;

	public short cursorMinX;

	public short cursorX;

	public short cursorY;

	public int y;

	public int range;

	public int step;

	public Entity ball;

	public Entity partner;

	public int boardWidthX;

	public int boardHeightY;

	public int halfStep;

	public int wrapWidth;

	public int spanX;

	public int spanY;

	public int targetX;

	public int targetY;

	public int cursorCount;

	public int cursorDelay;

	public int cursorMode;

	public int cursorStage;

	public short offsetX;

	public short offsetY;

	public short dx;

	public short dy;

	public short stepX;

	public short stepY;

	public short scrollMaxY;

	public int scrollX;

	public int scrollY;

	public int frameCount;

	public int pause;

	public int stage;

	public int tileCount;

	public boolean dirty;

	public boolean locked;

	public boolean keyHeld;

	public int[] rowIndex;

	/**
	 * lastPlayer, mode, cursorMinY, gridH, scrollMinX, scrollMaxX, scrollMinY and fallback start
	 * at -1 instead of Java's zero default, while scrollMaxY, unlike the other scroll bounds,
	 * keeps 0; multiplier starts at 1, and the three arrays made here get six slots each.
	 */
	public BoardState() {
		this.continentMarks = new Entity[6];
		this.arrowFrames = new int[6];
		this.rowIndex = new int[6];
		this.lastPlayer = -1;
		this.mode = -1;
		this.cursorMinY = -1;
		this.gridH = -1;
		this.scrollMinX = -1;
		this.scrollMaxX = -1;
		this.scrollMinY = -1;
		this.fallback = -1;
		this.multiplier = 1;
	}

}
