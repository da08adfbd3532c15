public class ComboScreen extends ListScreen {


  public Entity node;


  public ComboScreen( int length, int width )
  {
    super( length, width );
  }


  public final void relink()
  {
    super.relink();

    node = (Entity) ActorController.getSlot( -1, root );
  }

  public final void suspend()
  {
    super.suspend();

    ActorController.setPosition( node, (Entity) GameUtil.context.handle );
  }

  public void release()
  {
    super.release();
    ActorController.enqueue( node );
  }


  public final boolean onEvent( Entity source, int type, int data )
  {
    if ( ( type == -106 ) || ( type == -126 ) )
    {
      Entity A = node.nextLink;
      Entity B = node.previousLink;

      if ( ( A != null ) && ( B != null ) )
      {
        if ( A.initialized != A.dirty )
        {
          ActorController.applyState( A.dirty, A );
        }
        if ( B.initialized != B.dirty )
        {
          ActorController.applyState( B.dirty, B );
        }
      }
    }

    return super.onEvent( source, type, data );
  }


  public final void cleanup()
  {
    node = null;
    super.cleanup();
  }


}
