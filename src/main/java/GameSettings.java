public class GameSettings {

    public int mode;
    public int rows;
    public boolean finished;
    public int columns;
    public short layout;
    public int stageTimer = 6000;
    public int difficulty;
    public boolean paused;
    public int minTimer = 5000;
    public int score;
    public boolean won;
    public int timeLimit;
    public int combo;
    public byte speedCode;
    public int level;
    public int lives;
    public int stage;
    public int bonus;
    public int anchor;
    public int spawnCount;
    public short maxTimer;
    public ByteKey sound;
    public int tickCount;
    public Entity owner;
    public int idleLimit = 7000;
    public boolean hasShield;
    public int lastTick;
    public int cursorIndex;


    public GameSettings() {
        timeLimit = 0x4e20;
        speedCode = 0;
    }
}
