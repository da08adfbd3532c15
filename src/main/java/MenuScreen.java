public class MenuScreen extends ActionScene {

	public final boolean isNavKey( int key )
	{
		boolean flag = false;

		if ( ( key == -93 && owner.mode == 0 )
		  || key == -11
		  || key == -12
		  || key == -15
		  || key == -14 )
		{
			flag = true;
		}

		if ( flag )
		{
			lastKey = key;
		}
		else if ( key == -32 )
		{
			flag = true;
			lastKey = ActorController.getChild( owner.mode, owner ).command;
		}

		return flag;
	}

	public MenuScreen( int w, int h )
	{
		super( w, h );
	}

	public final void release()
	{
		active = true;

		super.release();

		Entity n = GameUtil.context.root;
		GameState s = n.engine.state;

		Session sound = n.engine.session;

		if ( ActorController.isEnabled() )
		{
			if ( !s.paused )
			{
				ActorController.applyMode( 2, true, sound );

				s.paused = true;
			}
		}

		ActorController.layoutRows( owner, 0 );

		GameUtil.moveSelection( 0, true, owner );

		ActorController.setFlag( -32, itemHolder );
	}

}
