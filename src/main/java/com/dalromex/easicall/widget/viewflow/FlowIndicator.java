package com.dalromex.easicall.widget.viewflow;

/**
 * Tied to one ViewFlow through setViewFlow. It receives raw scroll offsets through onScrolled, and
 * the switch callbacks it inherits from ViewFlow.ViewSwitchListener.
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

	/**
	 * Set the current ViewFlow. This method is called by the ViewFlow when the
	 * FlowIndicator is attached to a new ViewFlow.
	 * 
	 * @param view
	 */
	public void setViewFlow(ViewFlow view);

	/**
	 * <p>
	 * The ViewFlow notifies the FlowIndicator on scroll events.
	 * </p>
	 * The current implementation of the ViewFlow calls this method in the
	 * View.onScrollChanged(int, int, int, int) callback.
	 * 
	 * @param h
	 *            Current horizontal scroll origin.
	 * @param v
	 *            Current vertical scroll origin.
	 * @param oldh
	 *            Previous horizontal scroll origin.
	 * @param oldv
	 *            Previous vertical scroll origin.
	 */
	public void onScrolled(int h, int v, int oldh, int oldv);

}
