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

	public static void init(Activity activity) {
		inject(activity);
	}

	/**
	 * Looks up a child of an inflated layout that is not attached to the screen.
	 */
	public static View findView(View parent, int id) {
		return parent.findViewById(id);
	}

	public static View findViewById(View parent, int id) {
		return findView(parent, id);
	}
}
