/*
 * Wraps the platform NumberPicker as a wheel that shows adapter items by index. showItems rebuilds
 * the picker's displayed values whenever the adapter or the label changes, and the picker's own
 * value serves as the current index. The view listens to its own scroll state and turns changes
 * between idle and non-idle into started and finished calls on every registered listener.
 */
package com.syvovio.camp.product.task.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.syvovio.camp.product.task.adapter.WheelAdapter;
import com.syvovio.camp.product.task.callback.OnWheelScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮：平台 NumberPicker 逐项显示 WheelAdapter 的文字（带上 setLabel 的单位），
 * 当前项的下标即 getCurrentItem()；用户滚动开始与停下时通知 OnWheelScrollListener
 */
public class WheelView extends NumberPicker implements NumberPicker.OnScrollListener {
	private WheelAdapter adapter;
	private String label;
	/**
	 * The last state seen, used to detect changes into and out of idle.
	 */
	private int scrollState = SCROLL_STATE_IDLE;
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		setWrapSelectorWheel(false);
		setOnScrollListener(this);
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	/** 换数据时当前项保持不变，超出新范围时取最后一项 */
	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		showItems();
	}

	/** 每一项后面显示的单位，如“年” */
	public void setLabel(String label) {
		this.label = label;
		showItems();
	}

	/** 首尾相接地循环滚动 */
	public void setCyclic(boolean cyclic) {
		setWrapSelectorWheel(cyclic);
	}

	public int getCurrentItem() {
		return getValue();
	}

	public void setCurrentItem(int index) {
		setValue(index);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private void showItems() {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		String[] items = new String[Math.max(count, 1)];
		// With no items, a single blank entry gives the range 0..0 something to show.
		items[0] = "";
		for (int i = 0; i < count; i++) {
			items[i] = label == null ? adapter.getItem(i) : adapter.getItem(i) + label;
		}
		// Clamps the old index to the new range: index 7 with 5 new items becomes 4.
		int current = Math.min(getValue(), items.length - 1);
		// Clearing the displayed values first keeps a shorter old array from being read against
		// the wider new range.
		setDisplayedValues(null);
		setMinValue(0);
		setMaxValue(items.length - 1);
		setDisplayedValues(items);
		setValue(current);
	}

	@Override
	public void onScrollStateChange(NumberPicker view, int state) {
		// A change between two non-idle states, such as from touch scroll to fling, fires neither
		// call.
		boolean started = scrollState == SCROLL_STATE_IDLE && state != SCROLL_STATE_IDLE;
		boolean finished = scrollState != SCROLL_STATE_IDLE && state == SCROLL_STATE_IDLE;
		scrollState = state;
		for (OnWheelScrollListener listener : scrollingListeners) {
			if (started) {
				listener.onScrollingStarted(this);
			} else if (finished) {
				listener.onScrollingFinished(this);
			}
		}
	}
}
