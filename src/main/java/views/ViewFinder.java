package views;

import android.view.View;

/**
 * Something whose views can be looked up by id, such as a fragment with an inflated root view.
 */
public interface ViewFinder {
	View findViewById(int id);
}
