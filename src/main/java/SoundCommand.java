public class SoundCommand extends Widget {


  public final void activate( int command )
  {
    Entity world = GameUtil.context.root;

    world.engine.commands.route( command );
  }


  public final void deactivate()
  {
  }


}
