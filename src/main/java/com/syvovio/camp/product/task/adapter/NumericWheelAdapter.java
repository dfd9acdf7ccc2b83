/*
 * Supplies a wheel with the integers from minValue to maxValue, where index 0 is minValue. Each
 * item is formatted with format when one is given, else with Integer.toString.
 */
package com.syvovio.camp.product.task.adapter;

/**
 * 数字滚轮Adapter：min 到 max 的整数，可按 format（如 "%02d"）格式化
 */
public class NumericWheelAdapter implements WheelAdapter {

	private final int minValue;
	private final int maxValue;
	private final String format;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public String getItem(int index) {
		// An index outside the range gives null instead of throwing.
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		int value = minValue + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}

	@Override
	public int getItemsCount() {
		// The count is inclusive, so 0 to 59 gives 60 items.
		return maxValue - minValue + 1;
	}

	@Override
	public int getMaximumLength() {
		// Widest label in characters. For -12 to 5 the larger magnitude is 12, which is 2 digits,
		// plus 1 for the minus sign, giving 3.
		int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
		int length = Integer.toString(max).length();
		return minValue < 0 ? length + 1 : length;
	}
}
