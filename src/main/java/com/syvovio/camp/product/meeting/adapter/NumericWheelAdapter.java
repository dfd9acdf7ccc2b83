/*
 * Makes the task module's numeric wheel adapter usable wherever this package expects a
 * WheelAdapter; both constructors pass their arguments straight to the parent.
 */
package com.syvovio.camp.product.meeting.adapter;

/**
 * 数字滚轮Adapter：即任务模块的 NumericWheelAdapter，也是本包的 WheelAdapter
 */
public class NumericWheelAdapter extends com.syvovio.camp.product.task.adapter.NumericWheelAdapter
		implements WheelAdapter {

	public NumericWheelAdapter(int minValue, int maxValue) {
		super(minValue, maxValue);
	}

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		super(minValue, maxValue, format);
	}
}
