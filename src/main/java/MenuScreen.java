public class MenuScreen extends ActionScene {

	public final boolean isNavCommand( int command )
	{
		boolean result = false;

		// -93 counts only with the first row selected.
		if ( ( command == -93 && list.mode == 0 )
		  || command == -11
		  || command == -12
		  || command == -15
		  || command == -14 )
		{
			result = true;
		}

		if ( result )
		{
			// Storing pendingCommand is a side effect of this check.
			pendingCommand = command;
		}
		else if ( command == -32 )
		{
			result = true;
			pendingCommand = ActorController.getChild( list.mode, list ).command;
		}

		return result;
	}

	public MenuScreen( int kind, int layoutKey )
	{
		super( kind, layoutKey );
	}

	public final void show()
	{
		stepIn = true;

		super.show();

		Entity n = GameUtil.context.root;
		GameState s = n.engine.state;

		Session sound = n.engine.session;

		if ( ActorController.isSoundOn() )
		{
			// s.paused marks sound 2 as started, so it starts only once.
			if ( !s.paused )
			{
				ActorController.playSound( 2, true, sound );

				s.paused = true;
			}
		}

		ActorController.layoutRows( list, 0 );

		GameUtil.moveSelection( 0, true, list );

		ActorController.setSoftKeyCommand( -32, leftSoftKey );
	}

}
