public class Link2 {

	public boolean linked;

	public Cell node;

}
