/*
 * Detects a leftward swipe on a row and shows that row's menu as a focusable popup over the row's
 * right end. onTouchEvent records the down point and row, and on a move that passes the distance
 * and direction tests calls openMenu; once the menu opens, it sends a CANCEL to the ListView so
 * the row press and list scrolling stop. openMenu asks the SwipeMenuCreator to fill a new
 * SwipeMenu, builds one TextView per item, and reports a tap with the row position, the menu and
 * the item index. At most one popup is kept at a time.
 */
package com.syvovio.camp.product.document.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A ListView whose rows show a menu when swiped to the left: the SwipeMenuCreator fills a SwipeMenu
 * for the row's view type, its items appear over the right end of the row, and a tap on one is
 * reported to the OnMenuItemClickListener with the row position and the item index.
 */
public class SwipeMenuListView extends ListView {
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    /**
     * Scaled to the screen density by ViewConfiguration.
     */
    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * Row under the current finger-down, or INVALID_POSITION; it is reset after a menu opens, so
     * one gesture opens at most one menu.
     */
    private int downPosition = INVALID_POSITION;
    private PopupWindow menuWindow;

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // INVALID_POSITION when the touch lands between rows or below the last one, which
                // blocks any menu for this gesture.
                downPosition = pointToPosition((int) downX, (int) downY);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // Needs a leftward move of more than three touch slops that is over twice the
                // vertical move: with slop 8, dx -30 and dy 10 opens (30 > 20), while dy 20 does
                // not (30 > 40 fails).
                if (downPosition != INVALID_POSITION && -dx > 3 * touchSlop
                        && Math.abs(dx) > 2 * Math.abs(ev.getY() - downY) && openMenu(downPosition)) {
                    downPosition = INVALID_POSITION;
                    // A CANCEL copy makes the ListView end its press and scroll tracking; the copy
                    // is recycled because it came from obtain.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    // The move is consumed so super never sees it.
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    /** Shows the row's menu over its right end; false when the row has no menu items. */
    private boolean openMenu(final int position) {
        // Child index is the adapter position minus the first visible one; null once the row has
        // scrolled out of view.
        View row = getChildAt(position - getFirstVisiblePosition());
        if (menuCreator == null || row == null) {
            return false;
        }
        final SwipeMenu menu = new SwipeMenu(getContext());
        // The row's view type lets the creator build a different menu for each kind of row.
        menu.setViewType(getAdapter().getItemViewType(position));
        menuCreator.create(menu);
        // Returning false leaves the gesture to the ListView as a normal scroll.
        if (menu.getMenuItems().isEmpty()) {
            return false;
        }
        LinearLayout bar = new LinearLayout(getContext());
        int width = 0;
        for (int i = 0; i < menu.getMenuItems().size(); i++) {
            SwipeMenuItem item = menu.getMenuItems().get(i);
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            button.setText(item.getTitle());
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            button.setTextColor(item.getTitleColor());
            button.setBackgroundDrawable(item.getBackground());
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup closes before the listener runs; position is the row captured when
                    // the menu opened.
                    menuWindow.dismiss();
                    if (onMenuItemClickListener != null) {
                        onMenuItemClickListener.onMenuItemClick(position, menu, index);
                    }
                }
            });
            // Each button is the item's pixel width and as tall as the row.
            bar.addView(button, new LinearLayout.LayoutParams(item.getWidth(), row.getHeight()));
            width += item.getWidth();
        }
        // An earlier popup is dismissed before its reference is replaced, so only one stays on
        // screen.
        if (menuWindow != null) {
            menuWindow.dismiss();
        }
        menuWindow = new PopupWindow(bar, width, row.getHeight(), true);
        // The popup gets a background so that touches outside it can dismiss it.
        menuWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        menuWindow.setOutsideTouchable(true);
        // The popup is anchored below the row, so a y offset of minus the row height lays it over
        // the row, and an x offset of row width minus menu width lines up the right edges: a 1080
        // px row with two 180 px items puts the menu at x 720.
        menuWindow.showAsDropDown(row, row.getWidth() - width, -row.getHeight());
        return true;
    }
}
