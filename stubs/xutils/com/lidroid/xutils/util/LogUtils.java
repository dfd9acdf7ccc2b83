// Stand-in for xUtils 2.x (com.lidroid.xutils): switchable static logging to android.util.Log, tagged with the caller.
package com.lidroid.xutils.util;

import android.util.Log;

/**
 * This stub has no customLogger hook, unlike xUtils, where a set CustomLogger receives each call
 * in place of android.util.Log.
 */
public class LogUtils {
    public static String customTagPrefix = "";
    public static boolean allowD = true;
    public static boolean allowE = true;
    public static boolean allowI = true;
    public static boolean allowV = true;
    public static boolean allowW = true;
    public static boolean allowWtf = true;

    private LogUtils() {
    }

    /** Tag "prefix:Class.method(L:line)" of the code that called the public method. */
    private static String tag() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        String tag = "LogUtils";
        if (stack.length > 2) {
            StackTraceElement caller = stack[2];
            String cls = caller.getClassName();
            cls = cls.substring(cls.lastIndexOf('.') + 1);
            tag = cls + "." + caller.getMethodName() + "(L:" + caller.getLineNumber() + ")";
        }
        return customTagPrefix == null || customTagPrefix.isEmpty() ? tag : customTagPrefix + ":" + tag;
    }

    private static String text(String content) {
        // In this stub a null message is logged as the text "null". xUtils passes it straight to
        // android.util.Log, which throws NullPointerException on a null message.
        return String.valueOf(content);
    }

    public static void d(String content) {
        if (allowD) Log.d(tag(), text(content));
    }

    public static void d(String content, Throwable tr) {
        if (allowD) Log.d(tag(), text(content), tr);
    }

    public static void e(String content) {
        if (allowE) Log.e(tag(), text(content));
    }

    public static void e(String content, Throwable tr) {
        if (allowE) Log.e(tag(), text(content), tr);
    }

    public static void i(String content) {
        if (allowI) Log.i(tag(), text(content));
    }

    public static void i(String content, Throwable tr) {
        if (allowI) Log.i(tag(), text(content), tr);
    }

    public static void v(String content) {
        if (allowV) Log.v(tag(), text(content));
    }

    public static void v(String content, Throwable tr) {
        if (allowV) Log.v(tag(), text(content), tr);
    }

    public static void w(String content) {
        if (allowW) Log.w(tag(), text(content));
    }

    public static void w(String content, Throwable tr) {
        if (allowW) Log.w(tag(), text(content), tr);
    }

    public static void wtf(String content) {
        if (allowWtf) Log.wtf(tag(), text(content));
    }

    public static void wtf(String content, Throwable tr) {
        if (allowWtf) Log.wtf(tag(), text(content), tr);
    }
}
