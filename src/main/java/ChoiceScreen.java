public class ChoiceScreen extends ActionScene {

	public final boolean onEvent( Entity source, int type, int homeDir )
	{
		boolean handled = super.onEvent( source, type, homeDir );

		if ( type == -127 )
		{
			if ( ( ( source instanceof Entity ) && GameUtil.hasType( source.typeCode, (byte) 6 ) ) )
			{
				if ( source.stage == -1 )
				{
					if ( homeDir == 1 )
					{
						GameUtil.setHolderActive( true, leftSoftKey );
						ActorController.setSoftKeyCommand( -32, leftSoftKey );
					}
					else
					{
						GameUtil.setHolderActive( false, leftSoftKey );
					}
				}
			}
		}
		else if ( type == -106 )
		{
			if ( homeDir == 1 )
			{
				Entity n = source;
				Entity n2 = ActorController.getChild( n.mode, n );

				if ( n2.stage != -1 )
				{
					handled = onCommand( n2.command );
				}
			}
		}

		return handled;
	}


	public final void cleanup()
	{
		super.cleanup();

		ActorController.saveAll( GameUtil.context.root );
	}

	public ChoiceScreen( int empty, int size )
	{
		super( empty, size );
	}


	public final void show()
	{
		stepIn = true;

		super.show();

		Entity handle = GameUtil.context.root;
		GameState s = handle.engine.state;

		Entity n1 = (Entity) ActorController.getSlotValue( 4, root );

		ActorController.layoutNodes( n1, ActorController.isSoundOn() ? 1 : 0 );

		Session sound = handle.engine.session;

		if ( ActorController.isSoundOn() )
		{
			if ( s.paused )
			{
				ActorController.stopSound( sound );

				s.paused = false;
			}
		}

		Entity n2 = (Entity) ActorController.getSlotValue( 5, root );
		int a3 = ( ( GameUtil.options().vibration ) ? 1 : 0 );

		ActorController.layoutNodes( n2, a3 );

		ActorController.layoutRows( list, 0 );

		GameUtil.setHolderActive( false, leftSoftKey );

		WidgetNode tm = GameUtil.statusBarWidgets( s );

		Entity n3 = (Entity) ActorController.getSlotValue( 184, tm );
		ByteKey b = new ByteKey( 3 );
		GameUtil.setText( b, n3 );

		Entity n4 = (Entity) ActorController.getSlotValue( 185, tm );
		ByteKey c = new ByteKey( 3 );
		GameUtil.setText( c, n4 );
	}


	public final boolean onCommand( int key )
	{
		boolean a = false;

		if ( key == -80 )
		{
			a = !ActorController.isSoundOn();
		}

		boolean b = false;

		if ( key == -87 )
		{
			b = ( !GameUtil.options().vibration );
		}

		boolean flag = super.onCommand( key );

		Session sound = GameUtil.context.root.engine.session;

		if ( a )
		{
			ActorController.playSound( 0, false, sound );
		}

		if ( b )
		{
			GameUtil.vibrate( 700 );
		}

		return flag;
	}


}
