public class RenderFlags {

	public boolean computer;


	/**
	 * alive starts true; the other fields start at zero or false.
	 */
	public boolean alive = true;


	public int aiProfile;

	public int armiesToMove;


}
