package com.syvovio.camp.kcore.modules.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

public class FlipperView extends ViewFlipper {

	/**
	 * Mirrors the flipper's wraparound: with 3 children, index 2 goes to 0 on next, and 0 goes to
	 * 2 on previous.
	 */
	private int currentIndex = 0;

	public FlipperView(Context context) {
		super(context);
	}

	public FlipperView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getCurrentIndex() {
		return this.currentIndex;
	}

	/**
	 * Set when the dispatch below has already passed the event to onTouchEvent.
	 */
	private boolean touchHandled;

	/**
	 * Stops the parent from intercepting, so swipes reach this view inside scrolling parents.
	 * Every event also goes to onTouchEvent, once, and the gesture is always consumed.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		this.getParent().requestDisallowInterceptTouchEvent(true);
		touchHandled = false;
		super.dispatchTouchEvent(ev);
		if (!touchHandled) {
			onTouchEvent(ev);
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		touchHandled = true;
		return super.onTouchEvent(ev);
	}

	@Override
	public void showNext() {

		if (currentIndex >= this.getChildCount() - 1) {
			currentIndex = 0;
		} else {
			currentIndex++;
		}
		super.showNext();
	}

	@Override
	public void showPrevious() {
		if (currentIndex <= 0) {
			// With no children this becomes -1.
			currentIndex = this.getChildCount() - 1;
		} else {
			currentIndex--;
		}
		super.showPrevious();
	}
	
	@Override
	public boolean performClick() {
		return super.performClick();
	}

}
