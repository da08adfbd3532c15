public class Link2 {

	public boolean active;

	public Cell node;

}
