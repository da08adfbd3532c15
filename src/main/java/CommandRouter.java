public class CommandRouter {


  public ScreenStack primary;


  public Link secondary;


  public boolean route( int command )
  {
    boolean wasCommandFired = true;
    Link fa = secondary;

    if ( command == -94 )
    {
      boolean falf = false;
      Link fa2 = secondary;
      MenuScene t = GameUtil.topOf( fa2 );

      if ( t != null && t.screenId == 31 )
      {
        ActorController.push( GameUtil.find( -10, this ), fa2 );
        falf = true;
      }

      if ( falf )
      {
        ActorController.record( GameUtil.topOf( fa ), primary );
      }
    }
    else
    {
      wasCommandFired = false;
    }

    if ( !wasCommandFired )
    {
      wasCommandFired = true;
      Link fa2 = secondary;
      switch( command )
      {

        case  -103 :
        {
          ActorController.setPhase( this );
        }
        break;


        case  -102 :
        {
          int[] windows = { -8, -7, 23, -2, -6, -4, -3, -1, 0 };

          for ( int i = 0; windows[i] != 0; i++ )
          {
            MenuScene t = GameUtil.find( windows[i], this );
            if ( t != null )
            {
              ActorController.push( t, secondary );
            }
          }

          ActorController.record( GameUtil.topOf( secondary ), primary );
        }
        break;


        case  -101 :
        {
          GameUtil.popTo( 0, fa2 );
          GameUtil.setFocus( GameUtil.find( -9, this ), this );
        }
        break;


        case  -100 :
        {
          GameUtil.popTo( 0, fa2 );
          GameUtil.setFocus( GameUtil.find( -8, this ), this );
        }
        break;


        case  -99 :
        {
          MenuScene t = GameUtil.topOf( secondary );
          if ( t != null )
          {
            ActorController.record( t, primary );
          }
        }
        break;


        case  -93 :
        {
          if ( fa2.length == 1 && GameUtil.topOf( fa2 ).screenId == 31 )
          {
            wasCommandFired = false;
            break;
          }

          ActorController.setPhase( this );
        }
        break;


        case  -79 :
        {
          GameUtil.popTo( 0, fa2 );
        }
        break;


        default:
        {
          MenuScene t = GameUtil.find( command, this );

          if ( t != null )
          {
            GameUtil.setFocus( t, this );
          }
          else
          {
            wasCommandFired = false;
          }
        }
        break;
      }
    }

    if ( !wasCommandFired )
    {

      final Entity handle = (Entity) GameUtil.context.handle;

      final GameState s = handle.engine.state;

      final ProfileStore profiles = handle.engine.profiles;

      wasCommandFired = true;

      switch( command )
      {

        case  -109 :
        {
          if ( ActorController.entryAt( 2, profiles.current ).active )
          {
            route( -16 );
            break;
          }

          route( 2 );
        }
        break;


        case  -98 :
        {
          Engine em = handle.engine;

          ProfileStore store = em.profiles;

          GameUtil.clear( store.current );

          if ( store.backup != null )
          {
            GameUtil.clear( store.backup );
          }

          new Defaults();

          em.stats = null;

          em.stats = new Stats();

          em.state = null;

          em.state = new GameState();

          route( -93 );
        }
        break;


        case  -97 :
        {
          ActorController.loadInto( ActorController.entryAt( 2, profiles.current ), s );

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
          GameUtil.setState( (byte)0, s );
          route( -101 );
        }
        break;


        case   -92 :
        {
          GameUtil.resetAll( handle );
        }
        break;


        case  -88 :
        {
          GameUtil.setOptionEnabled( false );
        }
        break;


        case  -87 :
        {
          GameUtil.setOptionEnabled( true );
        }
        break;


        case  -81 :
        {
          ActorController.setEnabled( false, ( (Entity) GameUtil.context.handle ).engine.sound );
        }
        break;


        case  -80 :
        {
          ActorController.setEnabled( true, ( (Entity) GameUtil.context.handle ).engine.sound );
        }
        break;


        case  -32 :
        {
          boolean done = false;

          if ( s.focus.animation != null )
          {
            done = GameUtil.hasFlag( 5, s.focus.animation );
          }

          if ( !done && s.focus.track != null )
          {
            boolean running = s.focus.animation.remaining > 0;

            if ( !running )
            {
              GameUtil.setSlot( 5, s.focus.track );
            }
          }
        }
        break;


        case -31 :
        {
          s.ended = false;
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
          s.ended = true;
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


}
