public class MenuScreen extends ActionScene {

	public final boolean isNavCommand( int key )
	{
		boolean flag = false;

		if ( ( key == -93 && list.mode == 0 )
		  || key == -11
		  || key == -12
		  || key == -15
		  || key == -14 )
		{
			flag = true;
		}

		if ( flag )
		{
			pendingCommand = key;
		}
		else if ( key == -32 )
		{
			flag = true;
			pendingCommand = ActorController.getChild( list.mode, list ).command;
		}

		return flag;
	}

	public MenuScreen( int w, int h )
	{
		super( w, h );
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
