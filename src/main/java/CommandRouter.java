import java.util.Hashtable;

public class CommandRouter {


  public GameController loader;


  // The screens that can be opened, keyed by the command that opens them (an Integer); GameUtil.find looks them up.
  public Hashtable screens = new Hashtable();


  public Link menus;


  /**
   * Three stages: -94, then menu commands, then game actions; a later stage runs only if the
   * earlier one did not take the command.
   */
  public boolean route( int command )
  {
    boolean wasCommandFired = true;

    if ( command == -94 )
    {
      boolean pushed = false;
      MenuState screen = GameUtil.firstEntry( menus );

      if ( screen != null && screen.kind == 31 )
      {
        ActorController.pushEntry( GameUtil.find( -10, this ), menus );
        pushed = true;
      }

      if ( pushed )
      {
        ActorController.enqueue( GameUtil.firstEntry( menus ), loader );
      }
    }
    else
    {
      wasCommandFired = false;
    }

    if ( !wasCommandFired )
    {
      wasCommandFired = true;
      switch( command )
      {

        case  -103 :
        {
          ActorController.popScreen( this );
        }
        break;


        case  -102 :
        {
          // The list ends at 0, so 0 cannot be a window key; keys with no screen are skipped.
          int[] windows = { -8, -7, 23, -2, -6, -4, -3, -1, 0 };

          for ( int i = 0; windows[i] != 0; i++ )
          {
            MenuState screen = GameUtil.find( windows[i], this );
            if ( screen != null )
            {
              ActorController.pushEntry( screen, menus );
            }
          }

          // Queued only once the whole list has been pushed.
          ActorController.enqueue( GameUtil.firstEntry( menus ), loader );
        }
        break;


        case  -101 :
        {
          GameUtil.popTo( 0, menus );
          GameUtil.openScreen( GameUtil.find( -9, this ), this );
        }
        break;


        case  -100 :
        {
          GameUtil.popTo( 0, menus );
          GameUtil.openScreen( GameUtil.find( -8, this ), this );
        }
        break;


        case  -99 :
        {
          MenuState screen = GameUtil.firstEntry( menus );
          if ( screen != null )
          {
            ActorController.enqueue( screen, loader );
          }
        }
        break;


        case  -93 :
        {
          // At depth 1 over kind 31 back is refused here, and the second switch has no -93 case,
          // so route returns false.
          if ( menus.depth == 1 && GameUtil.firstEntry( menus ).kind == 31 )
          {
            wasCommandFired = false;
            break;
          }

          ActorController.popScreen( this );
        }
        break;


        case  -79 :
        {
          GameUtil.popTo( 0, menus );
        }
        break;


        // Any other command opens the screen keyed by it in screens, if there is one.
        default:
        {
          MenuState screen = GameUtil.find( command, this );

          if ( screen != null )
          {
            GameUtil.openScreen( screen, this );
          }
          else
          {
            wasCommandFired = false;
          }
        }
        break;
      }
    }

    // Commands with no screen fall through to game actions.
    if ( !wasCommandFired )
    {

      final Entity root = GameUtil.context.root;

      final GameState s = root.engine.state;

      final ShortcutPair shortcut = root.engine.shortcut;

      wasCommandFired = true;

      switch( command )
      {

        case  -109 :
        {
          // The nested route goes through every stage again; its result is ignored and this call
          // still returns true.
          if ( ActorController.getPart( 2, shortcut.second ).full )
          {
            route( -16 );
            break;
          }

          route( 2 );
        }
        break;


        case  -98 :
        {
          Engine em = root.engine;

          ShortcutPair store = em.shortcut;

          // second is always cleared; first may be null.
          GameUtil.clear( store.second );

          if ( store.first != null )
          {
            GameUtil.clear( store.first );
          }

          // Built only for what its constructor does; the instance is not kept.
          new Defaults();

          em.stats = new Stats();

          GameState old = em.state;

          // a game whose board is below (reset from the game menu) goes on; only what is kept is wiped
          em.state = menus.bottom.kind == 31 ? old : new GameState();

          // the board's resources, loaded once at the start (GameController), stay
          em.state.hudCell = old.hudCell;
          em.state.mapCell = old.mapCell;
          em.state.statusBarCell = old.statusBarCell;

          // After the reset, back out as if -93 had been issued.
          route( -93 );
        }
        break;


        case  -97 :
        {
          // Part 2 is loaded into the state before -101 opens screen -9.
          ActorController.loadState( ActorController.getPart( 2, shortcut.second ), s );

          route( -101 );
        }
        break;


        case  -96 :
        {
          route( -100 );
        }
        break;


        case  -95 :
        {
          ActorController.setState( (byte)0, s );
          route( -101 );
        }
        break;


        case   -92 :
        {
          GameUtil.quit( root );
        }
        break;


        case  -88 :
        {
          GameUtil.setVibration( false );
        }
        break;


        case  -87 :
        {
          GameUtil.setVibration( true );
        }
        break;


        case  -81 :
        {
          ActorController.setSoundOn( false, GameUtil.context.root.engine.session );
        }
        break;


        case  -80 :
        {
          ActorController.setSoundOn( true, GameUtil.context.root.engine.session );
        }
        break;


        case  -32 :
        {
          boolean done = false;

          if ( s.playScreen.level != null )
          {
            // The level gets key 26 first; the battle gets key 5 only if the level did not take
            // it.
            done = GameUtil.tryLevelKey( 26, s.playScreen.level );
          }

          if ( !done && s.playScreen.battle != null )
          {
            // The battle key is sent only when there is no level or its remaining count is 0 or
            // less.
            boolean running = s.playScreen.level != null && s.playScreen.level.remaining > 0;

            if ( !running )
            {
              GameUtil.handleBattleKey( 5, s.playScreen.battle );
            }
          }
        }
        break;


        case -31 :
        {
          // -31 and -30 differ only in hintsOff; turns 0, 1 and 2 route to 7, 10 and 15, and any
          // other turn routes nothing but still counts as handled.
          s.hintsOff = false;
          if ( s.turn == 0 )
          {
            route( 7 );
          }
          else if ( s.turn == 1 )
          {
            route( 10 );
          }
          else if ( s.turn == 2 )
          {
            route( 15 );
          }
        }
        break;


        case -30 :
        {
          s.hintsOff = true;
          if ( s.turn == 0 )
          {
            route( 7 );
          }
          else if ( s.turn == 1 )
          {
            route( 10 );
          }
          else if ( s.turn == 2 )
          {
            route( 15 );
          }
        }
        break;


        default:
        {
          wasCommandFired = false;
        }
        break;
      }
    }

    return wasCommandFired;
  }


  // Whether a command can be used now: going back (-103, -93) needs a screen below the top one.
  public boolean isAllowed( int command )
  {
    if ( command == -103 || command == -93 )
    {
      return menus.depth > 1;
    }
    return true;
  }


}
