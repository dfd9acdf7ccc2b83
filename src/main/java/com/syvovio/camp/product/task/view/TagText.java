/*
 * isFocused is overridden to return only the flag set by setFocused, so the view's real focus
 * state no longer shows through this method.
 */
package com.syvovio.camp.product.task.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 搜索页的状态标签：自己记着是否选中（isFocused/setFocused），与输入焦点无关
 */
public class TagText extends TextView {
	private boolean focused = false;

	public TagText(Context context) {
		super(context);
	}

	public TagText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFocused() {
		return focused;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}
}
