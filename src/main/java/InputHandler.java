/**
 * Default handler: events are not handled (false), and ticks do nothing.
 */
public class InputHandler {


   public boolean onEvent( Entity source, int type, int data )
   {
     return false;
   }


   public void onTick( int now, int delta )
   {
   }
}
