public class ComboScreen extends ListScreen {


  public Entity node;


  public ComboScreen( int length, int width )
  {
    super( length, width );
  }


  public final void relink()
  {
    super.relink();

    node = (Entity) ActorController.getSlotValue( -1, root );
  }

  public final void suspend()
  {
    super.suspend();

    ActorController.moveSiblings( node, GameUtil.context.root );
  }

  public void release()
  {
    super.release();
    GameUtil.reset( node );
  }


  public final boolean onEvent( Entity source, int type, int data )
  {
    if ( ( type == -106 ) || ( type == -126 ) )
    {
      Entity A = node.backArrow;
      Entity B = node.forwardArrow;

      if ( ( A != null ) && ( B != null ) )
      {
        if ( A.shown != A.dirty )
        {
          ActorController.setVisible( A.dirty, A );
        }
        if ( B.shown != B.dirty )
        {
          ActorController.setVisible( B.dirty, B );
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
