public class ChoiceScreen extends ActionScene {

	public final boolean onEvent( Entity source, int type, int homeDir )
	{
		boolean handled = super.onEvent( source, type, homeDir );

		if ( type == -127 )
		{
			if ( ( ( source instanceof Entity ) && GameUtil.sameType( ((Entity) source).typeCode, (byte) 6 ) ) )
			{
				if ( ((Entity) source).stage == -1 )
				{
					if ( homeDir == 1 )
					{
						GameUtil.setPaused( true, holder );
						ActorController.postEvent( -32, holder );
					}
					else
					{
						GameUtil.setPaused( false, holder );
					}
				}
			}
		}
		else if ( type == -106 )
		{
			if ( homeDir == 1 )
			{
				Entity n = (Entity) source;
				Entity n2 = ActorController.getChild( n.mode, n );

				if ( n2.stage != -1 )
				{
					handled = onKey( n2.weight );
				}
			}
		}

		return handled;
	}


	public final void cleanup()
	{
		super.cleanup();

		ActorController.removeChildAt( (Entity) GameUtil.context.handle );
	}

	public ChoiceScreen( int empty, int size )
	{
		super( empty, size );
	}


	public final void release()
	{
		active = true;

		super.release();

		Entity handle = (Entity) GameUtil.context.handle;
		GameState s = handle.engine.state;

		Entity n1 = (Entity) ActorController.getSlot( 4, root );

		ActorController.layoutNodes( n1, ActorController.isEnabled() ? 1 : 0 );

		SoundControl sound = handle.engine.sound;

		if ( ActorController.isEnabled() )
		{
			if ( s.paused )
			{
				ActorController.stopSound( sound );

				s.paused = false;
			}
		}

		Entity n2 = (Entity) ActorController.getSlot( 5, root );
		int a3 = ( ( GameUtil.options().enabled ) ? 1 : 0 );

		ActorController.layoutNodes( n2, a3 );

		ActorController.stepPosition( owner, 0 );

		GameUtil.setPaused( false, holder );

		NodeTable tm = GameUtil.getWidget( s );

		Entity n3 = (Entity) ActorController.getSlot( 184, tm );
		TextBuffer b = new TextBuffer( 3 );
		GameUtil.setLayout( n3, b );

		Entity n4 = (Entity) ActorController.getSlot( 185, tm );
		TextBuffer c = new TextBuffer( 3 );
		GameUtil.setLayout( n4, c );
	}


	public final boolean onKey( int key )
	{
		boolean a = false;

		if ( key == -80 )
		{
			a = !ActorController.isEnabled();
		}

		boolean b = false;

		if ( key == -87 )
		{
			b = ( !GameUtil.options().enabled );
		}

		boolean flag = super.onKey( key );

		SoundControl sound = ((Entity) GameUtil.context.handle).engine.sound;

		if ( a )
		{
			ActorController.playSound( 0, false, sound );
		}

		if ( b )
		{
			GameUtil.setFrame( 700 );
		}

		return flag;
	}


}
