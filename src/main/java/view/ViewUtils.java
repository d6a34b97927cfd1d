package view;

import android.app.Activity;
import android.view.View;

/**
 * View helpers for the goods list screens.
 */
public class ViewUtils {

	/**
	 * The screens look up every view themselves through findViewById, so there is nothing to bind.
	 */
	public static void inject(Activity activity) {
	}

	/**
	 * Looks up a child of an inflated layout that is not attached to the screen.
	 */
	public static View findView(View parent, int id) {
		return parent.findViewById(id);
	}
}
