/*
 * Passes each vertical scroll offset to a listener and can be told to skip intercepting one
 * gesture. The ignore flag is read before the UP or CANCEL clears it, so the whole gesture,
 * including its end, is left uncaught, and the next gesture scrolls normally again.
 */
package com.syvovio.camp.product.calendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 报告滚动位置的 ScrollView；日历按下时让它不拦截这次手势，以便日历左右滑动
 */
public class MyScrollView extends ScrollView {

	private OnScrollListener listener;
	private boolean ignoreTouchEvent;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener listener) {
		this.listener = listener;
	}

	public void setIgnoreTouchEvent(boolean ignore) {
		ignoreTouchEvent = ignore;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean ignore = ignoreTouchEvent;
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			ignoreTouchEvent = false;
		}
		// Short-circuit: while ignoring, super.onInterceptTouchEvent is not called at all.
		return !ignore && super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null) {
			// Only the new vertical offset is reported; horizontal and old offsets are dropped.
			listener.onScroll(t);
		}
	}

	public interface OnScrollListener {
		void onScroll(int scrollY);
	}
}
