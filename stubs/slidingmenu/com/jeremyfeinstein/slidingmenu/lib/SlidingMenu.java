// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib): a FrameLayout laid over the activity that holds the inflated menu, hidden (no sliding or gestures).
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;

    private int mode = LEFT;
    private int touchModeAbove;
    private int shadowWidth;
    private int shadowResId;
    private int behindOffset;
    private float fadeDegree;
    private View menu;

    public SlidingMenu(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        this.touchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        shadowResId = resId;
    }

    /** The menu leaves this much of the content uncovered on its far side. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        if (menu != null) {
            menu.setLayoutParams(menuParams());
        }
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    /** Lays this view over the activity's window (the decor view, so a later setContentView keeps it). */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Inflates the layout as the menu view, replacing any previous one. */
    public void setMenu(int layoutResId) {
        View view = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        if (menu != null) {
            removeView(menu);
        }
        menu = view;
        menu.setClickable(true);
        addView(menu, menuParams());
    }

    /** Uses the view, which its owner lays out, as the menu view. */
    public void setMenu(View view) {
        menu = view;
    }

    public View getMenu() {
        return menu;
    }

    private FrameLayout.LayoutParams menuParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.START);
        lp.setMarginEnd(behindOffset);
        return lp;
    }
}
