/**
 * Built by the Entity constructor for type 4, which fills every field.
 */
public class Engine {


   public AssetLoader assets;


   public GameState state;


   public Widget[] widgets;


   public ScoreTable scores;


   public LoadingState loadingState;


   public Link menus;


   public Counter counter;


   public LifeCounter lives;


   public PulseTimer pulseTimer;


   public CommandHandler commands;


   public Stats stats;


   public GameController screenLoader;


   public Session session;


   public EffectPool codeEntry;


   public ShortcutPair shortcut;


}
