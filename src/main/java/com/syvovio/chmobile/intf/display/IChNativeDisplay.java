/*
 * Contract for display services a page can ask for: messages, opening and closing windows,
 * starting services, logging, media playback and picture taking, with success and error keys on
 * the media and picture calls.
 */
package com.syvovio.chmobile.intf.display;

public interface IChNativeDisplay {
    /**
     * 显示消息
     */
    void showMsg(String msg, String showLocation, int dismissTime);

    /**
     * 打开窗口
     */
    boolean openWindow(String className, int openMode, String params);

    /**
     * 关闭窗口
     */
    boolean closeWindow();

    /**
     * 启动服务
     */
    boolean startService(String className, String params);

    /**
     * 日志输出
     */
    void log(String TAG, String msg);

    /**
     * 播放多媒体
     */
    void mediaPlaye(String path, String type, String successKey, String errorKey);

    /**
     * 拍照
     */
    void choosePicture(boolean isPhotograph, boolean isClip, String successKey, String errorKey);
}
