public class SettingsScreen extends ActionScene {

	public final boolean onEvent( Entity entity, int what, int data )
	{
		boolean handled = super.onEvent( entity, what, data );

		if ( what == -127 )
		{
			if ( ( ( entity instanceof Entity ) && GameUtil.hasType( entity.typeCode, (byte) 6 ) ) )
			{
				if ( entity.stage == -1 )
				{
					GameUtil.setHolderActive( list.mode + 1 == list.childCount, leftSoftKey );
				}
			}
		}
		else if ( what == -106 )
		{
			if ( data == 1 )
			{
				Entity n = entity;

				Entity n2 = ActorController.getChild( n.mode, n );

				if ( n2.stage != -1 )
				{
					GameState s = GameUtil.context.root.engine.state;
					int id = list.mode;

					if ( id == 0 )
					{
						int v = ((Entity) ActorController.getSlotValue( 4, root )).mode;

						s.chosenColors[0] = v;

						ActorController.disableTakenColors( this );
					}
					else if ( id == 1 )
					{
						int v = ((Entity) ActorController.getSlotValue( 5, root )).mode;

						s.chosenColors[1] = v;

						ActorController.disableTakenColors( this );
					}
					else if ( id == 2 )
					{
						int v = ((Entity) ActorController.getSlotValue( 7, root )).mode;

						if ( v == 0 )
						{
							s.shieldEnabled = false;
						}
						else
						{
							s.shieldEnabled = true;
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

	public final void show()
	{
		stepIn = true;

		super.show();

		Engine em = GameUtil.context.root.engine;
		GameState s = em.state;

		Entity n0 = (Entity) ActorController.getSlotValue( 3, root );
		Entity n1 = (Entity) ActorController.getSlotValue( 4, root );
		Entity n2 = (Entity) ActorController.getSlotValue( 5, root );
		Entity n3 = (Entity) ActorController.getSlotValue( 6, root );
		Entity n4 = (Entity) ActorController.getSlotValue( 7, root );

		int n1_val = s.chosenColors[0];
		int n2_val = s.chosenColors[1];
		int n3_val =  ( s.shieldEnabled ? 1 : 0 );

		ActorController.layoutNodes( n1, n1_val );
		ActorController.layoutNodes( n2, n2_val );
		ActorController.layoutNodes( n3, 2 );
		ActorController.layoutNodes( n4, n3_val );

		ActorController.removeChildAt( n0, 2 );
		s.countdown = 2;

		ActorController.disableTakenColors( this );
		ActorController.layoutRows( list, 0 );
		s.turn = 2;
		GameUtil.setHolderActive( false, leftSoftKey );
	}

	public final boolean onCommand( int key )
	{
		return super.onCommand( key );
	}
}
