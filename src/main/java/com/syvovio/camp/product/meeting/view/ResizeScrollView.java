/*
 * Forwards each size change after the first layout to one optional listener, reporting whether the
 * height changed. Only the most recently set listener is called.
 */
package com.syvovio.camp.product.meeting.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 尺寸变化（如软键盘弹出、收起）时通知监听者的 ScrollView
 */
public class ResizeScrollView extends ScrollView {

	private OnSizeChangedListener listener;

	public ResizeScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(OnSizeChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// oldh is 0 on the first layout, so the initial sizing is not reported. A change of width
		// only is reported with false.
		if (listener != null && oldh != 0) {
			listener.changed(h != oldh);
		}
	}

	public interface OnSizeChangedListener {
		void changed(boolean sizeChanged);
	}
}
