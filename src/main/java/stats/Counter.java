package stats;

/**
 * A count the screens can read; nothing in this version counts, so it stays 0.
 */
public class Counter {
	private static int count;

	public static int getCount() {
		return count;
	}
}
