/*
 * Writes info-level log lines and falls back to Constant.Tag when no tag or a null tag is given.
 */
package com.syvovio.pay.utils;

import android.util.Log;

import com.syvovio.pay.net.Constant;

/**
 * 日志输出（info级），默认TAG为Constant.Tag
 */
public class L {

    public static void i(String msg) {
        i(Constant.Tag, msg);
    }

    public static void i(String tag, String msg) {
        // String.valueOf logs a null message as the text "null".
        Log.i(tag == null ? Constant.Tag : tag, String.valueOf(msg));
    }
}
