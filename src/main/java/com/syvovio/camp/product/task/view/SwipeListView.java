/*
 * Lets the user drag one row left, by up to rightViewWidth pixels, to uncover the buttons on its
 * right. On a down event, onInterceptTouchEvent records the touch point and the row under it, and
 * closes any other open row. isSwipe then decides from the first moves whether the gesture is
 * horizontal. Once it is, onTouchEvent moves that row with the finger and, on release, snaps it
 * fully open or shut, keeping the open row in shownView.
 */
package com.syvovio.camp.product.task.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.syvovio.camp.R;

/**
 * 可左滑的列表：把一行向左滑开 right_width 宽，露出行右侧的按钮；再向右滑或点别处收起
 */
public class SwipeListView extends ListView {
	/**
	 * Set from the right_width attribute, and 80 dp when the attribute is absent.
	 */
	private final int rightViewWidth;
	private final int touchSlop;
	private float downX, downY;
	private boolean swiping;
	/**
	 * The row under the finger at ACTION_DOWN, or null when the touch falls outside every row, in
	 * which case no swipe can start.
	 */
	private View downView;
	/**
	 * The row now left open; at most one at a time.
	 */
	private View shownView;

	public SwipeListView(Context context) {
		this(context, null);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.swipelistviewstyle);
		rightViewWidth = a.getDimensionPixelSize(R.styleable.swipelistviewstyle_right_width,
				(int) (80 * getResources().getDisplayMetrics().density));
		a.recycle();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** 行右侧按钮的宽度 */
	public int getRightViewWidth() {
		return rightViewWidth;
	}

	/** 收起已滑开的行 */
	public void hiddenRight() {
		if (shownView != null) {
			shownView.scrollTo(0, 0);
			shownView = null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			int position = pointToPosition((int) downX, (int) downY);
			downView = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
			if (shownView != null && shownView != downView) {
				hiddenRight();
				// Intercepting the down keeps the tap that closes the open row from also reaching
				// the touched row.
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev) || isSwipe(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isSwipe(ev)) {
			if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
				// A release past half the width opens the row. With a width of 160, a 90 px drag
				// opens it and a 70 px drag closes it.
				if (downX - ev.getX() > rightViewWidth / 2) {
					downView.scrollTo(rightViewWidth, 0);
					shownView = downView;
				} else {
					downView.scrollTo(0, 0);
					if (shownView == downView) {
						shownView = null;
					}
				}
				swiping = false;
			} else {
				// Dragging a row that is already open starts from its open offset; the result is
				// clamped to 0..rightViewWidth.
				int base = shownView == downView ? rightViewWidth : 0;
				downView.scrollTo(Math.max(0, Math.min(rightViewWidth, base + (int) (downX - ev.getX()))), 0);
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/** 横向移动超过触摸阈值且大于纵向移动时，这次触摸就是滑动一行 */
	private boolean isSwipe(MotionEvent ev) {
		if (!swiping && downView != null && ev.getAction() == MotionEvent.ACTION_MOVE) {
			float dx = Math.abs(ev.getX() - downX);
			swiping = dx > touchSlop && dx > Math.abs(ev.getY() - downY);
		}
		return swiping;
	}
}
