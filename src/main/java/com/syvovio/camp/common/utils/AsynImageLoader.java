/*
 * Shows a default avatar made from id and name at once, then has BitmapUtils load the avatar URL
 * into the same view, keeping the default for both loading and failure.
 */
package com.syvovio.camp.common.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;

/**
 * 异步加载用户头像：先显示按id和姓名生成的默认头像，再从 ssocucavatar 下载
 */
public class AsynImageLoader {
    /**
     * Created lazily from the first view's context and reused afterwards; its default images are
     * set again on every call.
     */
    private BitmapUtils bitmapUtils;

    public void showImageAsyn(ImageView imageView, String id, String name) {
        if (bitmapUtils == null) {
            bitmapUtils = new BitmapUtils(imageView.getContext());
        }
        Bitmap defaultBitmap = UserUtil.getDefaultBitmap(id, name);
        imageView.setImageBitmap(defaultBitmap);
        bitmapUtils.configDefaultLoadingImage(defaultBitmap);
        bitmapUtils.configDefaultLoadFailedImage(defaultBitmap);
        // The URL template comes from the config key with each {userId} replaced by id; a missing
        // key gives an empty URL.
        bitmapUtils.display(imageView, SysUtil.getUrl("ssocucavatar").replaceAll("\\{userId\\}", id));
    }
}
