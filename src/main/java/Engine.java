public class Engine {


   public AssetLoader assets;


   public GameState state;


   public Widget[] widgets;


   public ScoreTable scores;


   public Inventory inventory;


   public Link menus;


   public World world;


   public LifeCounter lifeCounter;


   public PulseTimer pulse;


   public CommandHandler commands;


   public Stats stats;


   public ScreenStack history;


   public SoundControl sound;


   public EffectPool effects;


   public ProfileStore profiles;


}
