public class SettingsScreen extends ActionScene {

	public final boolean onEvent( Entity entity, int what, int data )
	{
		boolean handled = super.onEvent( entity, what, data );

		if ( what == -127 )
		{
			if ( ( ( entity instanceof Entity ) && GameUtil.sameType( ((Entity) entity).typeCode, (byte) 6 ) ) )
			{
				if ( ((Entity) entity).stage == -1 )
				{
					GameUtil.setPaused( owner.mode + 1 == owner.size, holder );
				}
			}
		}
		else if ( what == -106 )
		{
			if ( data == 1 )
			{
				Entity n = (Entity) entity;

				Entity n2 = ActorController.getChild( n.mode, n );

				if ( n2.stage != -1 )
				{
					GameState s = ((Entity) GameUtil.context.handle).engine.state;
					int id = owner.mode;

					if ( id == 0 )
					{
						int v = ((Entity) ActorController.getSlot( 4, root )).mode;

						s.levels[0] = v;

						ActorController.release( this );
					}
					else if ( id == 1 )
					{
						int v = ((Entity) ActorController.getSlot( 5, root )).mode;

						s.levels[1] = v;

						ActorController.release( this );
					}
					else if ( id == 2 )
					{
						int v = ((Entity) ActorController.getSlot( 7, root )).mode;

						if ( v == 0 )
						{
							s.flag = false;
						}
						else
						{
							s.flag = true;
						}
					}

					handled = true;
				}
			}
		}

		return handled;
	}

	public SettingsScreen( int w, int h )
	{
		super( w, h );
	}

	public final void release()
	{
		active = true;

		super.release();

		Engine em = ((Entity) GameUtil.context.handle).engine;
		GameState s = em.state;

		Entity n0 = (Entity) ActorController.getSlot( 3, root );
		Entity n1 = (Entity) ActorController.getSlot( 4, root );
		Entity n2 = (Entity) ActorController.getSlot( 5, root );
		Entity n3 = (Entity) ActorController.getSlot( 6, root );
		Entity n4 = (Entity) ActorController.getSlot( 7, root );

		int n1_val = s.levels[0];
		int n2_val = s.levels[1];
		int n3_val =  ( s.flag ? 1 : 0 );

		ActorController.layoutNodes( n1, n1_val );
		ActorController.layoutNodes( n2, n2_val );
		ActorController.layoutNodes( n3, 2 );
		ActorController.layoutNodes( n4, n3_val );

		ActorController.setLevel( n0, 2 );
		s.menuCount = 2;

		ActorController.release( this );
		ActorController.stepPosition( owner, 0 );
		s.turn = 2;
		GameUtil.setPaused( false, holder );
	}

	public final boolean onKey( int key )
	{
		return super.onKey( key );
	}
}
