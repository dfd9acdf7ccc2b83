package com.syvovio.camp.product.task.callback;

import com.syvovio.camp.product.task.view.WheelView;

/**
 * Wheel scroll listener interface.
 * <p>Notified when a wheel starts and finishes scrolling.
 */
public interface OnWheelScrollListener {

	/**
	 * Called once when the wheel begins to scroll.
	 */
	void onScrollingStarted(WheelView wheel);

	/**
	 * Called when the scroll that onScrollingStarted reported has stopped.
	 */
	void onScrollingFinished(WheelView wheel);
}
