/*
 * Produces user avatars in two forms. One is a generated placeholder showing the last two
 * characters of a name, coloured by the numeric user id. The other is a remote image loaded with
 * xUtils BitmapUtils, from a URL built from the id or passed in. getDefaultBitmap caches its
 * 90-pixel placeholders as soft references in the shared iconMaps and redraws one once it is
 * cleared. The view-based methods draw or attach a placeholder first, then start an asynchronous
 * load whose callbacks swap in the downloaded image or report placeholders through
 * IconLoadCallBack.
 */
package com.syvovio.camp.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.common.modules.CircleImage;
import com.syvovio.camp.common.modules.circleImage.CircleImageView;
import com.syvovio.camp.kcore.tools.map.TCLinkedHashMap;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.util.LogUtils;

import java.lang.ref.SoftReference;

public class UserUtil {
    /**
     * Created lazily by the first displaySSOUserIcon call and then shared by all later calls.
     */
    private static AsynImageLoader asynImageLoader;
    /**
     * Maps a user id to a soft reference to its generated placeholder, so cached bitmaps can still
     * be reclaimed under memory pressure; getDefaultBitmap both fills and prunes it.
     */
    public static TCLinkedHashMap<String, SoftReference<Bitmap>> iconMaps = new TCLinkedHashMap<>(1000);
    //颜色随机颜色池
    private static int[] colors = new int[]{0xFF70BCF7, 0xFF95E5E4, 0xFFFE94B2, 0xFF93DA63, 0xFFFCC640, 0xFFCC8FFF};
    /**
     * Five background drawables for displaySSOUserIconNew, picked by the id modulo 5.
     */
    private static int[] shapes = new int[]{R.drawable.shape_0, R.drawable.shape_1, R.drawable.shape_2, R.drawable.shape_3, R.drawable.shape_4};

    public static void displaySSOUserIcon(ImageView imageView, String id, String name) {
        if (asynImageLoader == null) {
            asynImageLoader = new AsynImageLoader();
        }
        asynImageLoader.showImageAsyn(imageView, id, name);
    }

    public static void displaySSOUserIcon(Context context, ImageView imageView, String id, String name) {
        displaySSOUserIcon(imageView, id, name);
    }

    /**
     * Returns the cached placeholder for id or draws a new one. The colour is colors[id % 6], so
     * id "13" gives index 1. A non-numeric id fails in parseInt, and a negative one such as "-7"
     * gives index -1 and an out-of-bounds exception. Both are caught and fall back to colors[0].
     */
    public static Bitmap getDefaultBitmap(String id, String name) {
        Bitmap bitmap;
        if (!UserUtil.iconMaps.containsKey(id)) {
            bitmap = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            /*
             * 关键函数：先画背景色，再画文字
             */
            try {
                canvas.drawColor(UserUtil.colors[Integer.parseInt(id) % UserUtil.colors.length]);
            } catch (Exception e) {
                canvas.drawColor(UserUtil.colors[0]);
            }
            Paint p = new Paint();

            p.setTextSize(30);//字体大小
            p.setTypeface(Typeface.DEFAULT);//采用默认的字体
            p.setColor(Color.WHITE);//采用白色的
            p.setTextAlign(Paint.Align.CENTER);//居中显示
            p.setAntiAlias(true);//去掉字体锯齿
            // The filter turns on anti-aliasing and bitmap filtering for everything drawn on this
            // canvas afterwards.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG));
            // 只画名字的最后两个字
            if (name.length() >= 2) {
                // "Li Ming" has length 7, so substring(5) gives "ng"; a null name throws
                // NullPointerException at length() before this point.
                String nameSplit = name.substring(name.length() - 2);
                // Because the paint is centre-aligned, x 45 is the horizontal centre of the
                // 90-pixel bitmap; y 56 is the text baseline.
                canvas.drawText(nameSplit, 45, 56, p);
            } else {
                canvas.drawText(name, 45, 56, p);
            }

            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
            SoftReference<Bitmap> softReference = new SoftReference<>(bitmap);
            // Only a soft reference is stored, so the map alone never keeps the bitmap alive.
            UserUtil.iconMaps.put(id, softReference);
        } else {
            SoftReference<Bitmap> softReference = UserUtil.iconMaps.get(id);
            bitmap = softReference.get();
            // The garbage collector may have cleared the reference. Removing the key first makes
            // the recursive call take the drawing branch, so the recursion goes only one level
            // deep.
            if (bitmap == null) {
                UserUtil.iconMaps.remove(id);
                bitmap = getDefaultBitmap(id, name);
            }
        }
        return bitmap;

    }

    /**
     * Shows a text placeholder inside view at once, then replaces it with a round image once the
     * avatar URL loads. view must accept child views, and after a failed load the placeholder
     * stays.
     */
    public static void displaySSOUserIconNew(Context context, final CircleImageView view, String id, String name) {
        final TextView textView = new TextView(context);
        //生成动态参数
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        //显示摘要
        if (name.length() >= 2) {
            // Same last-two-characters rule as getDefaultBitmap, so "Li Ming" shows "ng".
            String nameSplit = name.substring(name.length() - 2);
            name = nameSplit;
        }
        textView.setText(name);
        textView.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        textView.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(10);
        textView.setLayoutParams(layoutParams);
        try {
            // shapes has 5 entries, so id "12" picks shape_2; non-numeric or negative ids reach
            // the catch and get shape_0.
            textView.setBackgroundResource(shapes[Integer.parseInt(id) % shapes.length]);
        } catch (Exception ex) {
            textView.setBackgroundResource(shapes[0]);
        }
        view.addView(textView);


        BitmapUtils bitmapUtils = new BitmapUtils(context);
        // replaceAll takes a regular expression, hence the escaped braces around the {userId}
        // placeholder in the configured URL.
        final String iconurl = SysUtil.getUrl("ssocucavatar").replaceAll("\\{userId\\}", id);
        final CircleImage circleImage = new CircleImage(context);
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        circleImage.setLayoutParams(layoutParams1);
        // The image loads into circleImage, which is not yet attached; only the success callback
        // attaches it.
        bitmapUtils.display(circleImage, iconurl, new BitmapLoadCallBack<View>() {
            @Override
            public void onLoadCompleted(View imageView, String strUrl, Bitmap bitmap, BitmapDisplayConfig bitmapDisplayConfig, BitmapLoadFrom bitmapLoadFrom) {
                ((ImageView) imageView).setImageBitmap(bitmap);
                // Removes the text placeholder added above, so only the loaded avatar remains
                // inside view.
                view.removeAllViews();
                view.addView(circleImage);


            }

            @Override
            public void onLoadFailed(View imageView, String strUrl, Drawable drawable) {
                LogUtils.e("err.....");
            }

            @Override
            public void onPreLoad(View imageView, String uri, BitmapDisplayConfig config) {
                super.onPreLoad(imageView, uri, config);

            }
        });
    }

    /**
     * 用异步的方法获取人员的头像
     *
     * @param context  上下文
     * @param view     获取的view
     * @param userId   用户ID
     * @param userName 用户昵称
     */
    public static void displaySSOUserIconForUserDetail(Context context, final View view, final String userId, String userName, final IconLoadCallBack callBack) {
        // An empty id or name skips the network, and a 1x1 swatch is passed as both arguments of
        // onFailure. An empty id always throws in parseInt, so the swatch gets colors[0]'s value.
        // A null id or name throws NullPointerException here, and callBack must not be null.
        if (userId.isEmpty() || userName.isEmpty()) {
            Bitmap bitmap;
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            int[] colorsSelects = new int[]{0xFF70BCF7, 0xFF95E5E4, 0xFFFE94B2, 0xFF93DA63, 0xFFFCC640, 0xFFCC8FFF};
            Canvas canvas = new Canvas(bitmap);
            try {
                canvas.drawColor(colorsSelects[Integer.parseInt(userId) % colorsSelects.length]);
            } catch (Exception e) {
                canvas.drawColor(colorsSelects[0]);
            }
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
            callBack.onFailure(bitmap, bitmap);
            return;
        }
        // The 270-pixel placeholder is getDefaultBitmap's 90-pixel layout scaled by 3: text size
        // 90, centre x 135 and baseline 168 (3 x 56).
        int bitmapHWidth = 270;
        int bitmapHHeight = 270;
        //生成一个默认图片
        final Bitmap bitmap = Bitmap.createBitmap(bitmapHWidth, bitmapHHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
            /*
             * 关键函数：先画背景色，再画文字
             */
        canvas.drawColor(0xffffffff);
        Paint p = new Paint();

        p.setTextSize(90);//字体大小
        p.setTypeface(Typeface.DEFAULT);//采用默认的字体
        try {
            // Here the pool colour goes to the text on a white background, the reverse of
            // getDefaultBitmap's coloured background with white text.
            p.setColor(colors[Integer.parseInt(userId) % colors.length]);//采用颜色池中的颜色
        } catch (Exception e) {
            p.setColor(colors[0]);
        }
        p.setTextAlign(Paint.Align.CENTER);//居中显示
        p.setAntiAlias(true);//去掉字体锯齿
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));

        // 只画名字的最后两个字
        if (userName.length() >= 2) {
            String nameSplit = userName.substring(userName.length() - 2);
            canvas.drawText(nameSplit, 135, 168, p);
        } else {
            canvas.drawText(userName, 135, 168, p);
        }
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();


        BitmapUtils bitmapUtils = new BitmapUtils(context);
        String iconurl = SysUtil.getUrl("ssocucavatar").replaceAll("\\{userId\\}", userId);
        LogUtils.i("UserUtilIconurl>>>" + iconurl);
        // view must be an ImageView, because both callbacks cast it.
        bitmapUtils.display(view, iconurl, new BitmapLoadCallBack<View>() {
            @Override
            public void onLoadCompleted(View view, String strUrl, Bitmap bitmap, BitmapDisplayConfig bitmapDisplayConfig, BitmapLoadFrom bitmapLoadFrom) {
                ((ImageView) view).setImageBitmap(bitmap);
                // In this callback, bitmap is the downloaded image parameter, which shadows the
                // outer placeholder.
                callBack.onSuccess(bitmap);
            }

            @Override
            public void onLoadFailed(View view, String strUrl, Drawable drawable) {
                ((ImageView) view).setImageBitmap(bitmap);
                // In this callback, bitmap is the outer placeholder, so the view shows the drawn
                // initials. The caller receives that placeholder plus a 1x1 swatch in the id's
                // colour.
                Bitmap bitmapBack;
                bitmapBack = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                int[] colorsSelects = new int[]{0xFF70BCF7, 0xFF95E5E4, 0xFFFE94B2, 0xFF93DA63, 0xFFFCC640, 0xFFCC8FFF};
                Canvas canvasBack = new Canvas(bitmapBack);
                try {
                    canvasBack.drawColor(colorsSelects[Integer.parseInt(userId) % colorsSelects.length]);
                } catch (Exception e) {
                    canvasBack.drawColor(colorsSelects[0]);
                }
                canvasBack.save(Canvas.ALL_SAVE_FLAG);
                canvasBack.restore();
                callBack.onFailure(bitmap, bitmapBack);
            }
        });
    }

    /**
     * 用异步的方法获取用户头像
     *
     * @param context  上下文
     * @param view     获取的view
     * @param userId   用户ID
     * @param userName 用户昵称
     * @param iconUrl  用户头像地址
     */
    public static void displayUserIconForUserDetail(Context context, final View view, final String userId, String userName, String iconUrl, final IconLoadCallBack callBack) {
        // Follows displaySSOUserIconForUserDetail step for step, including this empty-input
        // shortcut; the only difference is that iconUrl is loaded exactly as given.
        if (userId.isEmpty() || userName.isEmpty()) {
            Bitmap bitmap;
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            int[] colorsSelects = new int[]{0xFF70BCF7, 0xFF95E5E4, 0xFFFE94B2, 0xFF93DA63, 0xFFFCC640, 0xFFCC8FFF};
            Canvas canvas = new Canvas(bitmap);
            try {
                canvas.drawColor(colorsSelects[Integer.parseInt(userId) % colorsSelects.length]);
            } catch (Exception e) {
                canvas.drawColor(colorsSelects[0]);
            }
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
            callBack.onFailure(bitmap, bitmap);
            return;
        }
        int bitmapHWidth = 270;
        int bitmapHHeight = 270;
        //生成一个默认图片
        final Bitmap bitmap = Bitmap.createBitmap(bitmapHWidth, bitmapHHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
            /*
             * 关键函数：先画背景色，再画文字
             */
        canvas.drawColor(0xffffffff);
        Paint p = new Paint();

        p.setTextSize(90);//字体大小
        p.setTypeface(Typeface.DEFAULT);//采用默认的字体
        try {
            p.setColor(colors[Integer.parseInt(userId) % colors.length]);//采用颜色池中的颜色
        } catch (Exception e) {
            p.setColor(colors[0]);
        }
        p.setTextAlign(Paint.Align.CENTER);//居中显示
        p.setAntiAlias(true);//去掉字体锯齿
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));

        // 只画名字的最后两个字
        if (userName.length() >= 2) {
            String nameSplit = userName.substring(userName.length() - 2);
            canvas.drawText(nameSplit, 135, 168, p);
        } else {
            canvas.drawText(userName, 135, 168, p);
        }
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();


        BitmapUtils bitmapUtils = new BitmapUtils(context);
        // No URL is built here; a failing load of iconUrl leaves the white initials placeholder in
        // the view.
        bitmapUtils.display(view, iconUrl, new BitmapLoadCallBack<View>() {
            @Override
            public void onLoadCompleted(View view, String strUrl, Bitmap bitmap, BitmapDisplayConfig bitmapDisplayConfig, BitmapLoadFrom bitmapLoadFrom) {
                ((ImageView) view).setImageBitmap(bitmap);
                callBack.onSuccess(bitmap);
            }

            @Override
            public void onLoadFailed(View view, String strUrl, Drawable drawable) {
                ((ImageView) view).setImageBitmap(bitmap);
                // As in the other detail method, bitmap here is the outer placeholder, not a
                // callback parameter.
                Bitmap bitmapBack;
                bitmapBack = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                int[] colorsSelects = new int[]{0xFF70BCF7, 0xFF95E5E4, 0xFFFE94B2, 0xFF93DA63, 0xFFFCC640, 0xFFCC8FFF};
                Canvas canvasBack = new Canvas(bitmapBack);
                try {
                    canvasBack.drawColor(colorsSelects[Integer.parseInt(userId) % colorsSelects.length]);
                } catch (Exception e) {
                    canvasBack.drawColor(colorsSelects[0]);
                }
                canvasBack.save(Canvas.ALL_SAVE_FLAG);
                canvasBack.restore();
                callBack.onFailure(bitmap, bitmapBack);
            }
        });
    }

    /**
     * onSuccess receives the downloaded avatar. onFailure receives the placeholder shown in the
     * view and a 1x1 colour swatch, or the same swatch twice when the id or name was empty.
     */
    public interface IconLoadCallBack {
        void onSuccess(Bitmap bitmap);

        void onFailure(Bitmap bitmap, Bitmap bitmapBack);
    }
}
