public class ChoiceScreen extends ActionScene {

	public final boolean onEvent( Entity source, int type, int data )
	{
		// The base handler always runs first; its result is returned unless an enabled row is
		// chosen.
		boolean handled = super.onEvent( source, type, data );

		if ( type == -127 )
		{
			if ( ( ( source instanceof Entity ) && GameUtil.hasType( source.typeCode, (byte) 6 ) ) )
			{
				if ( source.stage == -1 )
				{
					// Only a stage -1 list of type 6 toggles the left soft key; data 1 also binds
					// it to -32.
					if ( data == 1 )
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
			if ( data == 1 )
			{
				Entity entry = ActorController.getChild( source.mode, source );

				// Rows with stage -1 are not acted on, and handled keeps the base result.
				if ( entry.stage != -1 )
				{
					handled = onCommand( entry.command );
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

	public ChoiceScreen( int kind, int layoutKey )
	{
		super( kind, layoutKey );
	}


	public final void show()
	{
		stepIn = true;

		super.show();

		Entity handle = GameUtil.context.root;
		GameState s = handle.engine.state;

		Entity soundSelector = (Entity) ActorController.getSlotValue( 4, root );

		ActorController.layoutNodes( soundSelector, ActorController.isSoundOn() ? 1 : 0 );

		Session sound = handle.engine.session;

		if ( ActorController.isSoundOn() )
		{
			// MenuScreen.show sets s.paused when it starts sound 2; this stops that sound and
			// clears the flag, so the menu can start it again.
			if ( s.paused )
			{
				ActorController.stopSound( sound );

				s.paused = false;
			}
		}

		Entity vibrationSelector = (Entity) ActorController.getSlotValue( 5, root );
		int vibrationOption = ( ( GameUtil.options().vibration ) ? 1 : 0 );

		ActorController.layoutNodes( vibrationSelector, vibrationOption );

		ActorController.layoutRows( list, 0 );

		GameUtil.setHolderActive( false, leftSoftKey );

		WidgetNode statusBar = GameUtil.statusBarWidgets( s );

		Entity firstLine = (Entity) ActorController.getSlotValue( 184, statusBar );
		GameUtil.setText( new ByteKey( 3 ), firstLine );

		Entity secondLine = (Entity) ActorController.getSlotValue( 185, statusBar );
		GameUtil.setText( new ByteKey( 3 ), secondLine );
	}


	public final boolean onCommand( int command )
	{
		// Both settings are read before super.onCommand, so -80 and -87 are seen as switching on,
		// not off.
		boolean soundTurnedOn = false;

		if ( command == -80 )
		{
			soundTurnedOn = !ActorController.isSoundOn();
		}

		boolean vibrationTurnedOn = false;

		if ( command == -87 )
		{
			vibrationTurnedOn = ( !GameUtil.options().vibration );
		}

		boolean handled = super.onCommand( command );

		Session sound = GameUtil.context.root.engine.session;

		// The sample plays only after the base handler has run.
		if ( soundTurnedOn )
		{
			ActorController.playSound( 0, false, sound );
		}

		if ( vibrationTurnedOn )
		{
			GameUtil.vibrate( 700 );
		}

		return handled;
	}


}
