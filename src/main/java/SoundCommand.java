public class SoundCommand extends Widget {


  /**
   * Every activation goes to the shared router; deactivate does nothing.
   */
  public final void activate( int command )
  {
    GameUtil.context.root.engine.commands.route( command );
  }


  public final void deactivate()
  {
  }


}
