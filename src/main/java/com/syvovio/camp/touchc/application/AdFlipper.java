/*
 * Builds a swipeable image carousel for a list of ads inside a FrameLayout. Child 0 of that layout
 * is the FlipperView and child 1 is a row of indicator dots. create() builds one ImageView per
 * JSON entry, loaded from its pictureUrl, plus one dot per page, and routes touches on the flipper
 * to a gesture detector. A tap opens the current ad according to its redirectType. A horizontal
 * fling moves one page and moves the highlighted dot. repeat() starts a timer that advances one
 * page every `time` milliseconds. Page i, dot i and JSON entry i must stay aligned, because taps
 * and dot updates all use the flipper's current index.
 */
package com.syvovio.camp.touchc.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.kcore.modules.view.FlipperView;
import com.syvovio.camp.touchc.modules.web.WebAppActivity;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.util.LogUtils;

public class AdFlipper {

    private GestureDetector gestureDetector;

    private Context context;

    private JSONArray jsonAra;

    private LinearLayout dots;

    private FlipperView flipperView;

    private FrameLayout rootLayout;

    /**
     * Auto-advance interval in milliseconds, 10000 by default; repeat() replaces it, and both
     * flings and runnable reuse it when rescheduling.
     */
    private long time = 10000;

    /**
     * The layout's children are cast by position, so any other child order fails here with a
     * ClassCastException.
     */
    public AdFlipper(Context context, FrameLayout layout) {
        this.rootLayout = layout;
        this.flipperView = (FlipperView) rootLayout.getChildAt(0);
        this.dots = (LinearLayout) rootLayout.getChildAt(1);
        this.context = context;
        this.gestureDetector = new GestureDetector(context,
                onGestureListener);
        LogUtils.i("viewFlipper.getChildCount():" + flipperView.getChildCount());
    }

    public GestureDetector getGestureDetector() {
        return this.gestureDetector;
    }

    public AdFlipper create(final JSONArray jsonAra) {
        // Stops a running auto-advance before the pages are rebuilt. An empty array is stored but
        // returns before the clearing below, so earlier pages and dots stay on screen.
        handler.removeCallbacks(runnable);
        this.jsonAra = jsonAra;
        if (jsonAra.size() == 0) {
            return this;
        }
        try {
            dots.removeAllViews();
            flipperView.removeAllViews();
            for (int i = 0; i < jsonAra.size(); i++) {
                final ImageView img = new ImageView(context);
                img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                BitmapUtils bitMap = new BitmapUtils(context);
                String pictureUrl = jsonAra.getJSONObject(i).getString("pictureUrl");
                String url = pictureUrl.substring(0, pictureUrl.lastIndexOf("/") + 1)
                        + Uri.encode(pictureUrl.substring(pictureUrl.lastIndexOf("/") + 1));
                LogUtils.d("pictureUrl...:" + url);
                bitMap.display(img, url);
                flipperView.addView(img);
            }

            for (int i = 0; i < flipperView.getChildCount(); i++) {
                ImageView dotsImageView = new ImageView(context);
                // Dot 0 starts highlighted to mark the first page; each dot gets 5 px side
                // margins.
                dotsImageView.setBackgroundResource(i == 0 ? R.drawable.ic_slide_new_selected : R.drawable.ic_slide_new);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                param.leftMargin = 5;
                param.rightMargin = 5;
                dotsImageView.setLayoutParams(param);
                dots.addView(dotsImageView);
            }
            flipperView.performClick();
            flipperView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Every touch on the flipper goes to the gesture detector, which decides
                    // between a tap and a fling.
                    view.performClick();
                    return gestureDetector.onTouchEvent(motionEvent);
                }
            });

        } catch (Exception e) {
            LogUtils.e(e.getMessage(), e);
        }
        return this;
    }

    public void repeat(long time) {
        this.time = time;
        // Auto-advance is scheduled only for two or more entries; with none or one, the interval
        // is stored but nothing runs.
        if (jsonAra != null && jsonAra.size() > 1) {
            handler.postDelayed(runnable, time);
        }
    }

    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            LogUtils.e("onSingleTapUp:!!!!!!!!!!!");
            if (flipperView.getChildCount() > 0) {
                try {
                    // The current page index selects the JSON entry, which works because create()
                    // added page i from entry i.
                    JSONObject jsonObj = jsonAra.getJSONObject(flipperView.getCurrentIndex());
                    LogUtils.e(jsonObj.toString());
                    String type = jsonObj.getString("redirectType");
                    // INNER_WEB opens hrefUrl in WebAppActivity, OUT_WEB hands it to an external
                    // ACTION_VIEW handler in a new task, and FullScreen opens AdViewActivity. Any
                    // other type only logs. The Activity cast for the transition throws after
                    // startActivity if context is not an Activity, and that exception is caught
                    // below.
                    if (type.equals(AdTypes.INNER_WEB)) {
                        Intent intent = new Intent(context, WebAppActivity.class);
                        intent.putExtra("url", jsonObj.getString("hrefUrl"));
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.fade_in
                                , R.anim.fade_out);
                    } else if (type.equals(AdTypes.OUT_WEB)) {
                        Intent intent = new Intent();
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(jsonObj.getString("hrefUrl")));
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.fade_in
                                , R.anim.fade_out);
                    } else if (type.equals(AdTypes.FullScreen)) {
                        Intent intent = new Intent(context, AdViewActivity.class);
                        intent.putExtra("url", jsonObj.getString("hrefUrl"));
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.fade_in
                                , R.anim.fade_out);
                    } else {
                        LogUtils.i("ad none...");
                    }
                } catch (Exception e1) {
                    LogUtils.e(e1.getMessage(), e1);
                }
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (flipperView.getChildCount() > 0) {
                // Start x greater than end x means the finger moved left, which shows the next
                // page; the reverse shows the previous page; equal x does nothing. The old dot is
                // cleared before the move and the new one is set after it.
                if (e1.getX() > e2.getX()) {
                    flipperView.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.push_left_in));
                    flipperView.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.push_left_out));
                    ((ImageView) dots.getChildAt(flipperView.getCurrentIndex())).setBackgroundResource(R.drawable.ic_slide_new);
                    flipperView.showNext();
                    ((ImageView) dots.getChildAt(flipperView.getCurrentIndex())).setBackgroundResource(R.drawable.ic_slide_new_selected);
                    // Restarts the timer so the next automatic move waits a full interval after a
                    // manual swipe; this also starts auto-advance if repeat() was never called.
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, time);
                } else if (e1.getX() < e2.getX()) {
                    flipperView.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.push_right_in));
                    flipperView.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.push_right_out));
                    ((ImageView) dots.getChildAt(flipperView.getCurrentIndex())).setBackgroundResource(R.drawable.ic_slide_new);
                    flipperView.showPrevious();
                    ((ImageView) dots.getChildAt(flipperView.getCurrentIndex())).setBackgroundResource(R.drawable.ic_slide_new_selected);
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, time);
                }
            }
            // The fling is reported as handled even when there are no pages or the x positions are
            // equal.
            return true;
        }
    };

    private Handler handler = new Handler();

    /**
     * Each run advances like a left fling, then schedules itself again after `time` ms.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (flipperView.getChildCount() > 0) {
                flipperView.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.push_left_in));
                flipperView.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.push_left_out));
                ((ImageView) dots.getChildAt(flipperView.getCurrentIndex())).setBackgroundResource(R.drawable.ic_slide_new);
                flipperView.showNext();
                ((ImageView) dots.getChildAt(flipperView.getCurrentIndex())).setBackgroundResource(R.drawable.ic_slide_new_selected);
            }
            // Reposts itself even with no pages, so once started it keeps running until create()
            // or a fling removes it, or the hosting activity is finishing.
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                return;
            }
            handler.postDelayed(this, time);
        }
    };

    private interface AdTypes {
        public String INNER_WEB = "INNER_WEB";
        public String OUT_WEB = "OUT_WEB";
        public String FullScreen = "FullScreen";
        public String NONE = "NONE";
    }
}
