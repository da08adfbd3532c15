import java.util.Vector;

public class Entity {

	public int childCount;

	public short[] attributes;

	public boolean active;

	public Entity parent;

	public short scrollX;

	public int index;

	public byte typeCode;

	public boolean visible;

	public Entity next;

	public ObjectSlot font;

	public short command;

	public Entity target;

	public AbstractSprite drawable;

	public short scrollY;

	public boolean dirty;

	public short width;

	public short height;

	public Entity nextSibling;

	public byte state;

	public short y;

	public boolean locked;

	public Entity focus;

	public Entity actor;

	public short x;

	public boolean centered;

	public AbstractSprite image;

	public InputHandler handler;

	public int mode;

	public byte stage;

	public ByteKey text;

	public int tickCount;

	public Entity[] children;

	public boolean paused;

	public byte phase;

	public short[] keyCommands;

	public Entity anchor;

	public Vector items;

	public Entity forwardArrow;

	public Engine engine;

	public boolean shown;

	public int[] counters;

	public Entity link;

	public Entity backArrow;

	public Entity viewport;

	public Entity tickList;

	public byte flags;

	public int step;

	public boolean flipX;

	public boolean flipY;

	public byte align;

	public short layoutWidth;

	public byte tag;

	public boolean scrollable;

	public short spacing;


	/**
	 * typeCode keeps type truncated to a byte; types not listed get shown, active and three
	 * attributes.
	 */
	public Entity(int type)
	{
		typeCode = (byte) type;

		switch ( type )
		{
			// Types 0 and 11 get 12 counters and no other defaults.
			case 0:
			{
				counters = new int[12];
			}
			break;
			case 1:
			{
				shown = true;
				active = true;
				stage = -1;
			}
			break;
			case 2:
			{
				shown = true;
				active = true;
			}
			break;
			case 3:
			{
				ActorController.initRoot( this );
			}
			break;
			case 4:
			{
				ActorController.initRoot( this );

				// Clock millis truncated to int.
				GameUtil.context.randomSeed = (int) System.currentTimeMillis();
				engine = new Engine();

				Engine em = engine;
				em.session = new Session();

				// Defaults and LevelData are built only for what their constructors do; neither
				// instance is kept.
				new Defaults();

				em.stats = new Stats();

				em.assets = new AssetLoader();

				em.loadingState = new LoadingState();

				em.shortcut = new ShortcutPair();

				em.counter = new Counter();

				em.state = new GameState();

				em.lives = new LifeCounter();

				new LevelData();

				em.scores = new ScoreTable();

				em.screenLoader = new GameController();

				em.menus = new Link();

				// Assigned to a CommandRouter below, so CommandHandler must extend it.
				em.commands = new CommandHandler();

				CommandRouter router = em.commands;

				// The router shares the engine's loader and menu stack; both are set before any
				// route call.
				router.loader = em.screenLoader;

				router.menus = em.menus;

				// 15 slots; only three widgets are stored below.
				em.widgets = new Widget[15];

				em.codeEntry = new EffectPool();

				{
					int[] keys =
					{
						15, 14, 16, 7
					};

					SoundCommand soundCommand = new SoundCommand();

					GameUtil.initWidget( 8, keys, 4, 3, soundCommand );

					ActorController.storeAt( soundCommand, em.widgets );

					int[] keys1 =
					{
						15, 14, 16, 8
					};

					StartupTask startupTask = new StartupTask();

					GameUtil.initWidget( 7, keys1, 4, 0, startupTask );

					ActorController.storeAt( startupTask, em.widgets );

					int[] keys2 =
					{
						15, 14, 16, 16
					};

					StatusTimer statusTimer = new StatusTimer();

					GameUtil.initWidget( 9, keys2, 4, 0, statusTimer );

					ActorController.storeAt( statusTimer, em.widgets );
				}

				em.pulseTimer = new PulseTimer();

				// Ticking starts last, after every engine field is set.
				GameUtil.startTicking( this );
			}
			break;
			// Types 5 and 18 get the same defaults as 1, 7 and 13.
			case 5:
			case 18:
			{
				shown = true;
				active = true;
				stage = -1;
			}
			break;
			case 6:
			{
				shown = true;
				active = true;
				stage = -1;
				phase = -1;
			}
			break;
			case 7:
			{
				shown = true;
				active = true;
				stage = -1;
			}
			break;
			case 8:
			{
				shown = true;
				active = true;
				phase = 0;
				text = new ByteKey( 3 );
				scrollY = 1;
			}
			break;
			case 9:
			{
				shown = true;
				active = true;
				stage = -1;
				mode = -1;
				index = -1;
				phase = 1;
				paused = false;
			}
			break;
			case 10:
			{
				shown = true;
				active = true;
				counters = new int[1];
			}
			break;
			case 11:
			{
				counters = new int[12];
			}
			break;
			case 12:
			{
				ActorController.initList( this );
			}
			break;
			case 13:
			{
				shown = true;
				active = true;
				stage = -1;
			}
			break;
			case 14:
			{
				ActorController.initList( this );
				// As type 12, but attributes are cleared after initList.
				attributes = null;
			}
			break;
			case 15:
			{
				shown = true;
				active = true;
			}
			break;
			case 16:
			{
				shown = true;
				active = true;
				stage = -1;
				paused = true;
			}
			break;
			// Type 17 keeps every field at its Java default.
			case 17:
			break;
			default:
			{
				shown = true;
				active = true;
				attributes = new short[3];
			}
			break;
		}
	}

}
