package com.syvovio.camp.product.meeting.bean;

import com.syvovio.camp.product.meeting.view.WheelView;

/**
 * Both callbacks pass the wheel, so one listener can tell several wheels apart.
 */
public interface OnWheelScrollListener {
    /**
     * 回调车轮开始滚动
     * @param wheel the wheel view
     */
    public void onScrollingStarted(WheelView wheel);
    
    /**
     * Callback method to be invoked when scrolling ended.
     * @param wheel the wheel view
     */
    public void onScrollingFinished(WheelView wheel);
}
