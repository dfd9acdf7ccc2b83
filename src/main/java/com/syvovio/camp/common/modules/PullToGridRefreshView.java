package com.syvovio.camp.common.modules;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 下拉刷新. A vertical LinearLayout around a grid (or list) child. A hidden header row sits on
 * top; pulling down while the grid shows its first row reveals it, and letting go once it is fully
 * shown calls the listener. onHeaderRefreshComplete hides the header again.
 */
public class PullToGridRefreshView extends LinearLayout {

    /** Told when a pull is released far enough. */
    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(PullToGridRefreshView view);
    }

    private final TextView header;
    private final int headerHeight;
    private final int touchSlop;
    private OnHeaderRefreshListener listener;
    private boolean refreshing;
    private float downY;

    public PullToGridRefreshView(Context context) {
        this(context, null);
    }

    public PullToGridRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerHeight = (int) (50 * getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setText("下拉刷新");
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
        lp.topMargin = -headerHeight;
        addView(header, 0, lp);
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        this.listener = listener;
    }

    /** Ends a refresh: hides the header and allows the next pull. */
    public void onHeaderRefreshComplete() {
        refreshing = false;
        header.setText("下拉刷新");
        setHeaderTop(-headerHeight);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                return event.getY() - downY > touchSlop && isGridAtTop();
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Half the finger's travel, so the header follows with some resistance.
                int top = Math.max(-headerHeight, (int) ((event.getY() - downY) / 2) - headerHeight);
                header.setText(top >= 0 ? "松开刷新" : "下拉刷新");
                setHeaderTop(top);
                return true;
            case MotionEvent.ACTION_UP:
                if (((LayoutParams) header.getLayoutParams()).topMargin >= 0) {
                    refreshing = true;
                    header.setText("正在刷新");
                    setHeaderTop(0);
                    if (listener != null) {
                        listener.onHeaderRefresh(this);
                    }
                } else {
                    setHeaderTop(-headerHeight);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                setHeaderTop(-headerHeight);
                return true;
            default:
                return false;
        }
    }

    /** True when the first grid child shows its first row from the top, or there is no grid. */
    private boolean isGridAtTop() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof AbsListView) {
                AbsListView grid = (AbsListView) child;
                return grid.getChildCount() == 0 || grid.getFirstVisiblePosition() == 0
                        && grid.getChildAt(0).getTop() >= grid.getPaddingTop();
            }
        }
        return true;
    }

    private void setHeaderTop(int top) {
        LayoutParams lp = (LayoutParams) header.getLayoutParams();
        lp.topMargin = top;
        header.setLayoutParams(lp);
    }
}
