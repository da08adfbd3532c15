public class ListScreen extends MenuState {


  public ListScreen( int kind, int layoutKey )
  {
    super( kind, layoutKey );
    // MenuState flags; TimerScreen uses 1.
    flags = 2;
  }


  public final void loadLayout()
  {
    super.loadLayout();

    if ( selection != null )
    {
      // Loaded only when a selection exists; relink reads the marker from this cell.
      selection.cell = ActorController.loadResource( 0x8001 );
    }
  }

  public void show()
  {
    super.show();

    if ( selection != null )
    {
      if ( selection.marker != null )
      {
        GameUtil.link( screenEntity, selection.marker );
      }
    }
  }


  public void relink()
  {
    super.relink();

    if ( selection != null )
    {
      // Needs selection.cell loaded, since its node is read.
      selection.marker = (Entity) ActorController.getSlotValue( 0, selection.cell.node );
    }
  }


  /**
   * Goes to MenuState.onCommand, bypassing this class's pending-command check.
   */
  public final void commitCommand( int command )
  {
    super.onCommand( command );
  }


  public final boolean isLoaded()
  {
    boolean markerLoaded = true;

    if ( selection != null )
    {
      markerLoaded = ( ( selection.cell != null ) && ( GameUtil.isLoaded( selection.cell ) ) );
    }

    // Also waits for the session's music cell, not only this screen's own cells.
    return ( super.isLoaded() ) && ( GameUtil.isLoaded( GameUtil.context.root.engine.session.soundCells.music ) ) && ( markerLoaded );
  }


  public void cleanup()
  {
    // rootEntity is cleared only if it was ticking; otherwise it keeps its value.
    if ( GameUtil.isTicking( rootEntity ) )
    {
      ActorController.detachChild( rootEntity, GameUtil.context.root.tickList );

      rootEntity = null;
    }

    super.cleanup();

    if ( selection != null )
    {
      if ( selection.cell != null )
      {
        // The marker is hidden and unlinked only while its cell is loaded.
        if ( GameUtil.isLoaded( selection.cell ) )
        {
          if ( selection.marker != null )
            ActorController.setVisible( false, selection.marker );
          if ( selection.marker != null )
            GameUtil.link( (Entity) null, selection.marker );
        }
        // Released even when not loaded; nulling it makes a second cleanup skip this block.
        ActorController.releaseCell( selection.cell );

        selection.cell = null;
      }
    }
  }


  /**
   * Overridable; commands listed here are held in pendingCommand rather than handled at once.
   */
  public boolean isNavCommand( int command )
  {
    boolean result = false;

    if (
         ( command == -13 )
      || ( command == 4 )
      || ( command == -9 )
      || ( command == -12 )
      || ( command == 3 )
      || ( command == -4 )
      || ( command == -5 )
      || ( command == -8 )
      || ( command == -17 )
      || ( command == -11 )
      || ( command == -3 )
      || ( command == -28 )
      || ( command == 14 )
      || ( command == -10 )
      || ( command == -27 )
      || ( command == -16 )
      || ( command == -15 )
      || ( command == 5 )
      || ( command == 8 )
      || ( command == 7 )
      || ( command == 6 )
      || ( command == 10 )
      || ( command == 15 )
      || ( command == -29 )
       )
    {
      result = true;
    }

    return result;
  }


  public Attachment selection;


  public boolean onCommand( int command )
  {
    boolean handled = true;

    // While a command is pending, every command is dropped and reported handled.
    if ( pendingCommand == 0 )
    {
      if ( isNavCommand( command ) )
      {
        // -32 is not stored, but it still starts ticking.
        if ( command != -32 )
        {
          pendingCommand = command;
        }

        if ( !GameUtil.isTicking( rootEntity ) )
        {
          GameUtil.startTicking( rootEntity );
        }
      }
      else
      {
        handled = super.onCommand( command );
      }
    }

    return handled;
  }


  public int pendingCommand = 0;


}
