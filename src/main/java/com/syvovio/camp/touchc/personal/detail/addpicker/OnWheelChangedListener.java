package com.syvovio.camp.touchc.personal.detail.addpicker;

/**
 * 滚轮改变监听器
 */
public interface OnWheelChangedListener {
    /**
     * 滚轮值改变侦听器
     * 每次当前选择的轮值发生更改或触摸事件结束时，将通知您。
     *
     * @param wheel 滚轮视图
     * @param oldValue 老值
     * @param newValue 新值
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
