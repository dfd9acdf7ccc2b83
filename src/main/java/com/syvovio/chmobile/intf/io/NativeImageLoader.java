/*
 * Process-wide loader: a cache hit returns the bitmap at once, while a miss returns null, decodes
 * a downsampled copy on TaskExecutor, caches it by path and then calls back on the UI thread.
 */
package com.syvovio.chmobile.intf.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.LruCache;

import com.syvovio.chmobile.utils.TaskExecutor;

/**
 * 本地图片加载：按目标尺寸缩小解码，内存缓存，后台加载完成后在UI线程回调
 */
public class NativeImageLoader {

    public interface NativeImageCallBack {
        void onImageLoader(Bitmap bitmap, String path);
    }

    /** 尚未测量出格子大小时使用的解码边长 */
    private static final int DEFAULT_SIZE = 200;

    private static final NativeImageLoader instance = new NativeImageLoader();

    private final LruCache<String, Bitmap> memoryCache;

    private NativeImageLoader() {
        // The budget in KB is one eighth of the maximum heap; for example, a 64 MB heap gives
        // 65536 / 8 = 8192 KB.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Measured in KB so it matches the units of the budget.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static NativeImageLoader getInstance() {
        return instance;
    }

    /**
     * 返回缓存中的图片；没有缓存时返回null，并在后台解码，完成后回调
     */
    public Bitmap loadNativeImage(final String path, final Point point, final NativeImageCallBack callBack) {
        // Keyed by path alone, so a hit ignores point and returns whatever size was decoded first.
        Bitmap bitmap = memoryCache.get(path);
        if (bitmap != null) {
            return bitmap;
        }
        final int width = point == null || point.x <= 0 ? DEFAULT_SIZE : point.x;
        final int height = point == null || point.y <= 0 ? DEFAULT_SIZE : point.y;
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                final Bitmap decoded = decodeThumbnail(path, width, height);
                // Failed decodes are not cached, so a later call tries again.
                if (decoded != null) {
                    memoryCache.put(path, decoded);
                }
                TaskExecutor.runTaskOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Called even when decoding failed, in which case bitmap is null.
                        callBack.onImageLoader(decoded, path);
                    }
                });
            }
        });
        return null;
    }

    private static Bitmap decodeThumbnail(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while the next power of two still covers the target; for example,
        // 4000x3000 into 200x200 stops at 8, giving 500x375.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
