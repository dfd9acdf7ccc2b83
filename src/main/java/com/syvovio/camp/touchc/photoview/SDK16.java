/*
 * Calls View.postOnAnimation, available from API 16, so the runnable runs on the next animation
 * frame.
 */
package com.syvovio.camp.touchc.photoview;

import android.annotation.TargetApi;
import android.view.View;

/**
 *   实现在android系统版本大于等于16的情况下的api的兼容
 */
@TargetApi(16)
public class SDK16 {
    public static void postOnAnimation(View view, Runnable runnable) {
        view.postOnAnimation(runnable);
    }
}
