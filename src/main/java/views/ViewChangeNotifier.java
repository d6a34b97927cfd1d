package views;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes a ViewFinder to its listeners. registerListener adds to the current notifier, which
 * replaceNotifier swaps.
 */
public class ViewChangeNotifier {

	private static ViewChangeNotifier current = new ViewChangeNotifier();

	private final List<ViewChangeListener> listeners = new ArrayList<ViewChangeListener>();

	/**
	 * Makes the given notifier current and returns the one it replaces.
	 */
	public static ViewChangeNotifier replaceNotifier(ViewChangeNotifier notifier) {
		ViewChangeNotifier previous = current;
		current = notifier;
		return previous;
	}

	public static void registerListener(ViewChangeListener listener) {
		current.listeners.add(listener);
	}

	public void notifyViewChanged(ViewFinder view) {
		for (ViewChangeListener listener : listeners) {
			listener.onViewChanged(view);
		}
	}
}
