package com.syvovio.camp.touchc.personal.detail.addpicker;

/**
 * 车轮滚动侦听器界面定义
 */
public interface OnWheelScrollListener {
    /**
     * 滚动开始通知
     * @param wheel 车轮视图
     */
    void onScrollingStarted(WheelView wheel);

    /**
     * 完成滚动通知
     * @param wheel 车轮视图
     */
    void onScrollingFinished(WheelView wheel);
}
