public class GameState2 {

	public short dice;

	public short lastRoll;

	public Entity source;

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

	public short turn;

	public int startTick;

	public int endTick;

	public Entity focus;

	public short bonus;

	public Entity[] ring = new Entity[6];

	public short choice;

	public boolean doubled;

	public short phase;

	public short mode;

	public Entity spare;

	public Entity cursor;

	public int scale;

	public boolean ended;

	public int turnCount;

	public int total;

	public int subtotal;

	public int score;

	public short pivot;

	public short round;

	public short maxRound;

	public short minRound;

	public boolean checked;

	public boolean moved;

	public short winner;

	public TileInfo region;

	public short gridW;

	public short gridH;

	public short prizePot;

	public SequenceState[] sequences = new SequenceState[6];

	public int stepsLeft;

	public boolean active;

	public Entity current;

	public int multiplier;

	public Entity[] columns;

	public TileInfo lastTile;

	public TileInfo[] tiles = new TileInfo[42];

	public Entity anchorEntity;

	public short lastPlayer;

	public Entity leftEntity;

	public Entity rightEntity;

	public int[] stats;

	public short fallback;

	public GameState2() {
		this.columns = new Entity[6];
		this.stats = new int[6];
		this.lastPlayer = -1;
		this.mode = -1;
		this.phase = -1;
		this.gridH = -1;
		this.round = -1;
		this.winner = -1;
		this.turn = -1;
		this.fallback = -1;
		this.multiplier = 1;
	}

}
