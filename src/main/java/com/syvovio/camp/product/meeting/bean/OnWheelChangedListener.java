package com.syvovio.camp.product.meeting.bean;

import com.syvovio.camp.product.meeting.view.WheelView;

/**
 * Each call passes the wheel itself, so one listener can serve several wheels.
 */
public interface OnWheelChangedListener {
    /**
     * 滚轮值改变回调
     * @param wheel the wheel view whose state has changed
     * @param oldValue the old value of current item
     * @param newValue the new value of current item
     */
    public void onChanged(WheelView wheel, int oldValue, int newValue);
}
