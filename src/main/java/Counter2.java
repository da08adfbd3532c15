/**
 * Holds one mutable int count, set to zero on construction.
 */
public class Counter2 {
	
	public Counter2() {
		this.count = 0;
	}
	
	public int count;

}
