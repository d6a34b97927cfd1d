package stats;

/**
 * A running count the screens can read.
 */
public class Counter {
	private static int count;

	public static int getCount() {
		return count;
	}
}
