package views;

/**
 * Told when the views of a ViewFinder are ready to be looked up.
 */
public interface ViewChangeListener {
	void onViewChanged(ViewFinder view);
}
