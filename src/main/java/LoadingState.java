/**
 * Pairs an active flag with a Cell reference, with no behaviour of its own.
 */
public class LoadingState {

	public boolean active;

	public Cell node;

}
