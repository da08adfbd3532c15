public class SettingsScreen extends ActionScene {

	public final boolean onEvent( Entity entity, int type, int data )
	{
		boolean handled = super.onEvent( entity, type, data );

		if ( type == -127 )
		{
			if ( ( ( entity instanceof Entity ) && GameUtil.hasType( entity.typeCode, (byte) 6 ) ) )
			{
				if ( entity.stage == -1 )
				{
					// The left soft key is enabled only when the last row is selected.
					GameUtil.setHolderActive( list.mode + 1 == list.childCount, leftSoftKey );
				}
			}
		}
		else if ( type == -106 )
		{
			if ( data == 1 )
			{
				Entity entry = ActorController.getChild( entity.mode, entity );

				if ( entry.stage != -1 )
				{
					GameState s = GameUtil.context.root.engine.state;
					int row = list.mode;

					// list.mode is the row; slot 6 is not read here, since show removes row 2 of
					// the rows entity.
					if ( row == 0 )
					{
						int v = ((Entity) ActorController.getSlotValue( 4, root )).mode;

						s.chosenColors[0] = v;

						// Re-run after each color change, as show does.
						ActorController.disableTakenColors( this );
					}
					else if ( row == 1 )
					{
						int v = ((Entity) ActorController.getSlotValue( 5, root )).mode;

						s.chosenColors[1] = v;

						ActorController.disableTakenColors( this );
					}
					else if ( row == 2 )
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

					// A row other than 0-2 is still reported handled.
					handled = true;
				}
			}
		}

		return handled;
	}

	public SettingsScreen( int kind, int layoutKey )
	{
		super( kind, layoutKey );
	}

	public final void show()
	{
		stepIn = true;

		super.show();

		Engine em = GameUtil.context.root.engine;
		GameState s = em.state;

		Entity rows = (Entity) ActorController.getSlotValue( 3, root );
		Entity firstColorSelector = (Entity) ActorController.getSlotValue( 4, root );
		Entity secondColorSelector = (Entity) ActorController.getSlotValue( 5, root );
		Entity thirdSelector = (Entity) ActorController.getSlotValue( 6, root );
		Entity shieldSelector = (Entity) ActorController.getSlotValue( 7, root );

		int firstColor = s.chosenColors[0];
		int secondColor = s.chosenColors[1];
		int shieldOption =  ( s.shieldEnabled ? 1 : 0 );

		ActorController.layoutNodes( firstColorSelector, firstColor );
		ActorController.layoutNodes( secondColorSelector, secondColor );
		// The third selector is always placed on option 2.
		ActorController.layoutNodes( thirdSelector, 2 );
		ActorController.layoutNodes( shieldSelector, shieldOption );

		// Removed before disableTakenColors and layoutRows run.
		ActorController.removeChildAt( rows, 2 );
		s.countdown = 2;

		ActorController.disableTakenColors( this );
		ActorController.layoutRows( list, 0 );
		// With turn 2, CommandRouter routes -31 and -30 to 15.
		s.turn = 2;
		GameUtil.setHolderActive( false, leftSoftKey );
	}

	public final boolean onCommand( int command )
	{
		return super.onCommand( command );
	}
}
