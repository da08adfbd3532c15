public class ListScreen extends MenuScene {


  public ListScreen( int id, int capacity )
  {
    super( id, capacity );
    kind = 2;
  }


  public final void prepare()
  {
    super.prepare();

    if ( selection != null )
    {
      selection.cell = ActorController.allocCell( 0x8001 );
    }
  }

  public void release()
  {
    super.release();

    if ( selection != null )
    {
      Attachment CI = selection;

      Entity node = target;

      if ( CI.owner != null )
      {
        GameUtil.setOwner( node, CI.owner );
      }
    }
  }


  public void relink()
  {
    super.relink();

    if ( selection != null )
    {
      Attachment CI = selection;

      CI.owner = (Entity) ActorController.getSlot( 0, CI.cell.owner );
    }
  }


  public final void onKeyDefault( int key )
  {
    super.onKey( key );
  }


  public final boolean isActive()
  {
    boolean a = true;

    if ( selection != null )
    {
      a = ( ( selection.cell != null ) && ( GameUtil.isOwned( selection.cell ) ) );
    }

    return ( super.isActive() ) && ( ActorController.isIdle( ( (Entity) GameUtil.context.handle ).engine.sound.channel ) ) && ( a );
  }


  public void cleanup()
  {
    if ( GameUtil.isBusy( scene ) )
    {
      ActorController.setFocus( scene, ( (Entity) GameUtil.context.handle ).target );

      scene = null;
    }

    super.cleanup();

    if ( selection != null )
    {
      Attachment CI = selection;
      if ( CI.cell != null )
      {
        if ( GameUtil.isOwned( CI.cell ) )
        {
          if ( CI.owner != null )
            ActorController.applyState( false, CI.owner );
          if ( CI.owner != null )
            GameUtil.setOwner( (Entity) null, CI.owner );
        }
        ActorController.releaseCursor( CI.cell );

        CI.cell = null;
      }
    }
  }


  public boolean isNavKey( int key )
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


  public boolean onKey( int key )
  {
    boolean flag = true;

    if ( lastKey == 0 )
    {
      if ( isNavKey( key ) )
      {
        if ( key != -32 )
        {
          lastKey = key;
        }

        if ( !GameUtil.isBusy( scene ) )
        {
          GameUtil.schedule( scene );
        }
      }
      else
      {
        flag = super.onKey( key );
      }
    }

    return flag;
  }


  public int lastKey = 0;


}
