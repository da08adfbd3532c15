/**
 * Per-game settings and counters. The constructor and initializers set placeHintDelay 6000,
 * idleLimit 7000, minTimer 5000, timeLimit 0x4e20 (20000) and speedCode 0, and every other field
 * starts at zero, false or null.
 */
public class GameSettings {

    public int mode;
    public int rows;
    public boolean finished;
    public int columns;
    public short tickerX;
    public int placeHintDelay = 6000;
    public int battleDelay;
    public boolean paused;
    public int minTimer = 5000;
    public int score;
    public boolean won;
    public int timeLimit;
    public int combo;
    public byte speedCode;
    public int flashTime;
    public int lives;
    public int stage;
    public int bonus;
    public int tickerEndX;
    public int spawnCount;
    public short claimHintDelay;
    public ByteKey messageText;
    public int tickCount;
    public Entity owner;
    public int idleLimit = 7000;
    public boolean hasShield;
    public int lastTick;
    public int messagePlayer;


    public GameSettings() {
        timeLimit = 0x4e20;
        speedCode = 0;
    }
}
