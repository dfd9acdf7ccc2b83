/*
 * NumberPicker used as a string wheel: values 0..n-1 map to adapter items shown as display text,
 * and the selected index is simply the picker value.
 */
package com.syvovio.camp.touchc.personal.detail.addpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * 滚轮选择控件：在平台 NumberPicker 上显示 WheelAdapter 的各项，当前项的下标即 getCurrentItem()
 */
public class WheelView extends NumberPicker {

    public WheelView(Context context) {
        super(context);
        init();
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // 只能滚动选择，不弹出输入法编辑
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        // Stops at the ends instead of wrapping from the last entry back to the first.
        setWrapSelectorWheel(false);
    }

    /**
     * 设置滚轮的数据，当前项回到第一项
     */
    public void setAdapter(WheelAdapter adapter) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        // Always at least one slot: a null or empty adapter yields a single blank entry with a
        // range of 0..0.
        String[] items = new String[Math.max(count, 1)];
        items[0] = "";
        for (int i = 0; i < count; i++) {
            items[i] = adapter.getItem(i);
        }
        // 先清掉旧的显示值，否则新范围比旧数组大时会抛异常
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(items.length - 1);
        setDisplayedValues(items);
        setValue(0);
    }

    /**
     * @return 当前选中项的下标
     */
    public int getCurrentItem() {
        return getValue();
    }
}
