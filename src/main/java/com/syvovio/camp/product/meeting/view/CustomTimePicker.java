/*
 * Builds a wheel-based date and time picker view for years 2010 to 2050, months, days, hours and
 * minutes. Each wheel starts at the supplied time. Wheel indexes map to values by fixed offsets:
 * the year index is the year minus BASE_YEAR, and the month and day indexes are one less than
 * their values. When the year or month wheel stops scrolling, the day wheel is rebuilt with the
 * length of that month from getDay. The done button converts the indexes back to values and passes
 * them to the listener.
 */
package com.syvovio.camp.product.meeting.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.product.meeting.adapter.NumericWheelAdapter;
import com.syvovio.camp.product.meeting.bean.OnWheelScrollListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CustomTimePicker {
	private final Context context;
	/**
	 * First year on the year wheel and the offset between a year and its wheel index. Example:
	 * 2024 sits at index 14.
	 */
	private final int BASE_YEAR = 2010;
	private OnTimeChangedListener listener;

	public CustomTimePicker(Context context, OnTimeChangedListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public View addTimePicker(SimpleDateFormat sdf, Date time) {
		Calendar c = Calendar.getInstance();
		c.setTime(time);
		final int curYear = c.get(Calendar.YEAR);
		// Calendar months are 0-based, so 1 is added to work in 1 to 12 like the month wheel's
		// labels.
		final int curMonth = c.get(Calendar.MONTH) + 1;
		final int curDate = c.get(Calendar.DATE);
		final int curHour = c.get(Calendar.HOUR_OF_DAY);
		final int curMimute = c.get(Calendar.MINUTE);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.hy_wheel_time_picker, null);

		final WheelView year = (WheelView) view.findViewById(R.id.year);
		year.setAdapter(new NumericWheelAdapter(BASE_YEAR, 2050));
		year.setLabel("年");

		final WheelView month = (WheelView) view.findViewById(R.id.month);
		month.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
		month.setLabel("月");
		month.setCyclic(true);

		final WheelView date = (WheelView) view.findViewById(R.id.day);
		date.setAdapter(new NumericWheelAdapter(1, getDay(curYear, curMonth), "%02d"));
		date.setLabel("日");
		date.setCyclic(true);

		final WheelView hour = (WheelView) view.findViewById(R.id.hour);
		hour.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
		hour.setLabel("时");
		hour.setCyclic(true);

		final WheelView mimute = (WheelView) view.findViewById(R.id.mimute);
		mimute.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		mimute.setLabel("分");
		mimute.setCyclic(true);

		// Converts the starting values to wheel indexes. A year outside 2010 to 2050 has no
		// matching item on the year wheel.
		year.setCurrentItem(curYear - BASE_YEAR);
		month.setCurrentItem(curMonth - 1);
		date.setCurrentItem(curDate - 1);
		hour.setCurrentItem(curHour);
		mimute.setCurrentItem(curMimute);

		// 月份滚动结束后按所选年月刷新当月天数
		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
			}

			public void onScrollingFinished(WheelView wheel) {

				date.setAdapter(new NumericWheelAdapter(1, getDay(year.getCurrentItem() + BASE_YEAR, month
						.getCurrentItem() + 1), "%02d"));
			}
		};
		month.addScrollingListener(scrollListener);
		year.addScrollingListener(scrollListener);

		/** 完成按钮：回传所选时间 */
		TextView done = (TextView) view.findViewById(R.id.timepicker_done);
		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reverses the index offsets used when the wheels were set up, so the listener
				// receives calendar values (month 1 to 12, day from 1).
				int y = year.getCurrentItem() + BASE_YEAR;
				int m = month.getCurrentItem() + 1;
				int d = date.getCurrentItem() + 1;
				int h = hour.getCurrentItem();
				int mi = mimute.getCurrentItem();
				listener.onChanged(view, y, m, d, h, mi);
			}
		});

		return view;
	}

	/**
	 * 返回当月天数
	 * 
	 * @param year
	 * @param month
	 * @return
	 */
	private int getDay(int year, int month) {
		// Treats every year divisible by 4 as having a 29-day February. Example: getDay(2024, 2)
		// returns 29 and getDay(2023, 2) returns 28.
		boolean flag = false;
		switch (year % 4) {
		case 0:
			flag = true;
			break;
		default:
			flag = false;
			break;
		}
		int day;
		// The listed months have 31 days, February is handled by the flag, and every other value
		// gets 30.
		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			day = 31;
			break;
		case 2:
			day = (flag ? 29 : 28);
			break;
		default:
			day = 30;
			break;
		}
		return day;
	}

	public interface OnTimeChangedListener {
		/**
		 * Called upon change of the time
		 * 
		 * @param view
		 *            The view associated with this listener.
		 * @param year
		 *            The current year.
		 * @param month
		 *            The current month.
		 * @param day
		 *            The current day.
		 * @param hour
		 *            The current hour.
		 * @param minute
		 *            The current minute.
		 */
		void onChanged(View view, int year, int month, int day, int hour, int minute);
	}

}
