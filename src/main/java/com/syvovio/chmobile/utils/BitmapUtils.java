/*
 * Cover-style resize: the scale keeps the aspect ratio so the image fills the box, and the
 * overflow on one axis is cut equally from both sides.
 */
package com.syvovio.chmobile.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 图片缩放裁剪
 */
public class BitmapUtils {

    /**
     * 等比缩放到能铺满 width x height，再居中裁剪成 width x height
     *
     * @param recycle 是否回收原图
     * @return 新图，参数不合法时返回null
     */
    public static Bitmap resizeAndCropCenter(Bitmap bitmap, int width, int height, boolean recycle) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w == width && h == height) {
            // A bitmap that already has the target size is returned as is, and it is not recycled
            // even when recycle is true.
            return bitmap;
        }
        // For example, 400x200 into 100x100: scale = max(0.25, 0.5) = 0.5, so it is drawn at
        // 200x100 shifted -50 on x, cutting 50 px from each side.
        float scale = Math.max((float) width / w, (float) height / h);
        Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap target = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(target);
        canvas.translate((width - w * scale) / 2f, (height - h * scale) / 2f);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        if (recycle) {
            bitmap.recycle();
        }
        return target;
    }
}
