/*
 * Lets callers register this package's scroll listener on the task module's wheel. It does this by
 * wrapping that listener in the task module's listener type.
 */
package com.syvovio.camp.product.meeting.view;

import android.content.Context;
import android.util.AttributeSet;

import com.syvovio.camp.product.meeting.bean.OnWheelScrollListener;

/**
 * 会议与任务时间选择器用的滚轮：即任务模块的 WheelView，滚动通知交给本包的 OnWheelScrollListener
 */
public class WheelView extends com.syvovio.camp.product.task.view.WheelView {

	public WheelView(Context context) {
		super(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addScrollingListener(final OnWheelScrollListener listener) {
		// The wrapper passes WheelView.this instead of the wheel argument, so the listener always
		// receives this package's WheelView type. Both scroll-start and scroll-end events are
		// forwarded.
		addScrollingListener(new com.syvovio.camp.product.task.callback.OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(com.syvovio.camp.product.task.view.WheelView wheel) {
				listener.onScrollingStarted(WheelView.this);
			}

			@Override
			public void onScrollingFinished(com.syvovio.camp.product.task.view.WheelView wheel) {
				listener.onScrollingFinished(WheelView.this);
			}
		});
	}
}
