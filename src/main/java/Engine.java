public class Engine {


   public AssetLoader assets;


   public GameState state;


   public Widget[] widgets;


   public ScoreTable scores;


   public Link2 link;


   public Link menus;


   public Counter counter;


   public LifeCounter lives;


   public PulseTimer pulseTimer;


   public CommandHandler commands;


   public Stats stats;


   public GameController history;


   public Session session;


   public EffectPool effects;


   public ShortcutPair shortcut;


}
