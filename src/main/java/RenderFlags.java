public class RenderFlags {

	public boolean locked;


	public boolean focusable = true;


	public int x0;

	public int y0;


}
