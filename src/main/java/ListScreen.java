public class ListScreen extends MenuState {


  public ListScreen( int id, int capacity )
  {
    super( id, capacity );
    flags = 2;
  }


  public final void loadLayout()
  {
    super.loadLayout();

    if ( selection != null )
    {
      selection.cell = ActorController.loadResource( 0x8001 );
    }
  }

  public void show()
  {
    super.show();

    if ( selection != null )
    {
      Attachment CI = selection;

      Entity node = screenEntity;

      if ( CI.marker != null )
      {
        GameUtil.link( node, CI.marker );
      }
    }
  }


  public void relink()
  {
    super.relink();

    if ( selection != null )
    {
      Attachment CI = selection;

      CI.marker = (Entity) ActorController.getSlotValue( 0, CI.cell.node );
    }
  }


  public final void commitCommand( int key )
  {
    super.onCommand( key );
  }


  public final boolean isLoaded()
  {
    boolean a = true;

    if ( selection != null )
    {
      a = ( ( selection.cell != null ) && ( GameUtil.isLoaded( selection.cell ) ) );
    }

    return ( super.isLoaded() ) && ( GameUtil.isLoaded( GameUtil.context.root.engine.session.soundCells.music ) ) && ( a );
  }


  public void cleanup()
  {
    if ( GameUtil.isTicking( rootEntity ) )
    {
      ActorController.detachChild( rootEntity, GameUtil.context.root.tickList );

      rootEntity = null;
    }

    super.cleanup();

    if ( selection != null )
    {
      Attachment CI = selection;
      if ( CI.cell != null )
      {
        if ( GameUtil.isLoaded( CI.cell ) )
        {
          if ( CI.marker != null )
            ActorController.setVisible( false, CI.marker );
          if ( CI.marker != null )
            GameUtil.link( (Entity) null, CI.marker );
        }
        ActorController.releaseCell( CI.cell );

        CI.cell = null;
      }
    }
  }


  public boolean isNavCommand( int key )
  {
    boolean flag = false;

    if (
         ( key == -13 )
      || ( key == 4 )
      || ( key == -9 )
      || ( key == -12 )
      || ( key == 3 )
      || ( key == -4 )
      || ( key == -5 )
      || ( key == -8 )
      || ( key == -17 )
      || ( key == -11 )
      || ( key == -3 )
      || ( key == -28 )
      || ( key == 14 )
      || ( key == -10 )
      || ( key == -27 )
      || ( key == -16 )
      || ( key == -15 )
      || ( key == 5 )
      || ( key == 8 )
      || ( key == 7 )
      || ( key == 6 )
      || ( key == 10 )
      || ( key == 15 )
      || ( key == -29 )
       )
    {
      flag = true;
    }

    return flag;
  }


  public Attachment selection;


  public boolean onCommand( int key )
  {
    boolean flag = true;

    if ( pendingCommand == 0 )
    {
      if ( isNavCommand( key ) )
      {
        if ( key != -32 )
        {
          pendingCommand = key;
        }

        if ( !GameUtil.isTicking( rootEntity ) )
        {
          GameUtil.startTicking( rootEntity );
        }
      }
      else
      {
        flag = super.onCommand( key );
      }
    }

    return flag;
  }


  public int pendingCommand = 0;


}
