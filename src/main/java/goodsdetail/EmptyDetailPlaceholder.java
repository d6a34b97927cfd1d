/*
 * A class with no fields whose only constructor takes no arguments and does nothing.
 */
package goodsdetail;

public class EmptyDetailPlaceholder {
	
	public EmptyDetailPlaceholder() {
	}
}
