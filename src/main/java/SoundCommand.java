public class SoundCommand extends Widget {


  public final void activate( int key )
  {
    Entity world = GameUtil.context.root;

    world.engine.commands.route( key );
  }


  public final void deactivate()
  {
  }


}
