// Stand-in for xUtils 2.x (com.lidroid.xutils): BitmapUtils.display callback, called on the main looper.
package com.lidroid.xutils.bitmap.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

public abstract class BitmapLoadCallBack<T extends View> {
    /** Called before loading starts, just before the loading image is shown. */
    public void onPreLoad(T container, String uri, BitmapDisplayConfig config) {
    }

    public abstract void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
                                         BitmapLoadFrom from);

    /** drawable is the configured load-failed image (may be null). */
    public abstract void onLoadFailed(T container, String uri, Drawable drawable);
}
