// Stand-in for xUtils 2.x (com.lidroid.xutils): bitmap decoding helper.
package com.lidroid.xutils.bitmap.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDecoder {
    private BitmapDecoder() {
    }

    /** The decoded file, or null when it is missing or not an image. */
    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
