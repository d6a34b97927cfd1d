package com.drararia.westore.ui;

/**
 * Flow item that lays itself out from a tentative size and the lengths of its left and top edges
 * still on screen. It is bound to its parent through setViewFlow.
 */
public interface FlowChildLayout extends FlowView.FlowItem {

	/**
	 * Lays out this item.
	 * 
	 * @param tentativeWidth
	 *            the view tentative width for you to layout
	 * @param tentativeHeight
	 *            the view tentative height for you to layout
	 * @param leftEdgeVisibleLength
	 *            the length of view on the left edge of current screen
	 * @param topEdgeVisibleLength
	 *            the visible top edge height of view
	 */
	public void layout(int tentativeWidth, int tentativeHeight,
			int leftEdgeVisibleLength, int topEdgeVisibleLength);

	/**
	 * Sets the flow view this item belongs to.
	 * 
	 * @param parent
	 *            the parent flow view
	 */
	public void setViewFlow(FlowView parent);

}
