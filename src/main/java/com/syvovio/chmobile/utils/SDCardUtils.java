/*
 * True only when external storage is mounted with write access, not when it is read-only.
 */
package com.syvovio.chmobile.utils;

import android.os.Environment;

/**
 * SD卡相关
 */
public class SDCardUtils {

    /**
     * 判断SD卡是否挂载可用
     */
    public static boolean isSDCardEnable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
