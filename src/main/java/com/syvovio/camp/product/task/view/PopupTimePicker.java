/*
 * Shows a scroll-wheel date and time picker inside a given parent and writes the confirmed time
 * back into a target text view. The picker starts at the time parsed from the target's text. Year,
 * month, day, hour and minute wheels map item indices to values by fixed offsets, and a scroll
 * listener on year and month rebuilds the day wheel's range with getDay. The done button builds a
 * Calendar from the wheels and shows a toast if Cst.isPassTime reports the time as passed.
 * Otherwise it notifies the optional callback and sets the target text, and it removes the picker
 * from the parent in both cases.
 */
package com.syvovio.camp.product.task.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.product.meeting.adapter.NumericWheelAdapter;
import com.syvovio.camp.product.meeting.bean.OnWheelScrollListener;
import com.syvovio.camp.product.meeting.view.WheelView;
import com.syvovio.camp.product.task.callback.TimeChangeCallBack;
import com.syvovio.camp.product.task.utils.Cst;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**滚轴时间选择器
 */
@SuppressLint("SimpleDateFormat")
public class PopupTimePicker {
    private final Context 	context;

    /**
     * Year wheel index i stands for BASE_YEAR + i.
     */
    private final int  	 BASE_YEAR = 2010;
    /**
     * Stays null with the one-argument constructor; the done handler checks it before calling.
     */
    private TimeChangeCallBack callBack = null;//时间选择回调

    public PopupTimePicker(Context context){
        this.context = context;
    }

    public PopupTimePicker(Context context, TimeChangeCallBack call){
        this.context = context;
        callBack = call;
    }

    public void addTimePicker(final ViewGroup parent, final TextView target){
        // The same format both parses the target text and formats the confirmed time, so the two
        // must agree.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        addTimePicker(parent,target,sdf);
    }

    public void addTimePicker(final ViewGroup parent, final TextView target, final SimpleDateFormat sdf) {
    	Calendar c = Calendar.getInstance();
    	// Empty text skips parsing; text that doesn't match sdf prints the exception and leaves c
    	// at the current time.
    	if(target.getText().length() > 0){
    		try {
    			String text = target.getText().toString();
				c.setTime(sdf.parse(text));
			} catch (ParseException e) {
				e.printStackTrace();
			}	
    	}
    	
        // Calendar.MONTH is zero-based, so +1 gives 1–12 for getDay and the wheel offsets.
        final int curYear = c.get(Calendar.YEAR), curMonth = c.get(Calendar.MONTH) + 1, curDate = c.get(Calendar.DATE), curHour = c.get(Calendar.HOUR_OF_DAY), curMimute = c.get(Calendar.MINUTE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.hy_wheel_time_picker, null);
        // Consuming every touch on the picker root keeps taps from reaching views behind it in the
        // parent.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                return true;
            }
        });
        final WheelView year = (WheelView) view.findViewById(R.id.year);
        NumericWheelAdapter numericWheelAdapter1 = new NumericWheelAdapter(BASE_YEAR, 2050);
        year.setAdapter(numericWheelAdapter1);
        year.setLabel("年");

        final WheelView month = (WheelView) view.findViewById(R.id.month);
        NumericWheelAdapter numericWheelAdapter2 = new NumericWheelAdapter(1, 12, "%02d");
        month.setAdapter(numericWheelAdapter2);
        month.setLabel("月");
        month.setCyclic(true);

        final WheelView date = (WheelView) view.findViewById(R.id.day);
        // The day wheel starts with as many days as the initial month has.
        NumericWheelAdapter numericWheelAdapter3 = new NumericWheelAdapter(1, getDay(curYear, curMonth), "%02d");
        date.setAdapter(numericWheelAdapter3);
        date.setLabel("日");
        date.setCyclic(true);

        final WheelView hour = (WheelView) view.findViewById(R.id.hour);
        NumericWheelAdapter numericWheelAdapter4 = new NumericWheelAdapter(0, 23, "%02d");
        hour.setAdapter(numericWheelAdapter4);
        hour.setLabel("时");
        hour.setCyclic(true);

        final WheelView mimute = (WheelView) view.findViewById(R.id.mimute);
        NumericWheelAdapter numericWheelAdapter5 = new NumericWheelAdapter(0, 59, "%02d");
        mimute.setAdapter(numericWheelAdapter5);
        mimute.setLabel("分");
        mimute.setCyclic(true);

        // Example: 2024-03-15 09:05 selects year index 14, month index 2, day index 14, hour 9 and
        // minute 5.
        year.setCurrentItem(curYear - BASE_YEAR);
        month.setCurrentItem(curMonth - 1);
        date.setCurrentItem(curDate - 1);
        hour.setCurrentItem(curHour);
        mimute.setCurrentItem(curMimute);

        // 添加change事件
        OnWheelScrollListener dayRebuilder = new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // Runs after a year or month scroll stops and gives the day wheel a new adapter
                // from 1 to that month's length, for example 29 items for February 2024.
                NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, getDay(year.getCurrentItem() + BASE_YEAR,
                        month.getCurrentItem() + 1), "%02d");
                date.setAdapter(numericWheelAdapter);
            }
        };
        month.addScrollingListener(dayRebuilder);
        year.addScrollingListener(dayRebuilder);

        TextView done = (TextView) view.findViewById(R.id.timepicker_done);
        done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts from the current moment, so seconds and milliseconds carry over.
                // Calendar.set defers recomputing until getTime, so setting the month before the
                // day does not roll over when today is the 31st.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year.getCurrentItem() + BASE_YEAR);
                // The month wheel index is already zero-based, as Calendar.MONTH expects.
                cal.set(Calendar.MONTH, month.getCurrentItem());
                cal.set(Calendar.DATE, date.getCurrentItem() + 1);
                cal.set(Calendar.HOUR_OF_DAY, hour.getCurrentItem());
                cal.set(Calendar.MINUTE, mimute.getCurrentItem());
                String time = sdf.format(cal.getTime());
                
                // The check takes the sdf-formatted string; when it returns true, the target and
                // the callback are left unchanged.
                if( Cst.isPassTime(time) ){
                	Cst.showToast(context, "截止日期无效，请重新设置");
                }else{
                	if(callBack != null){
                		// The callback receives the time in Cst.SDATESDF's format, which can
                		// differ from the text shown in the target.
                		callBack.timeChange(Cst.SDATESDF.format(cal.getTime()));
                	}
                	target.setText(time);
                }
                
            	// Runs in both branches, so a rejected choice also closes the picker.
            	parent.removeView(view);
            }
        });
        parent.addView(view);
    }
    
    /**
     * Returns the day count of a 1-based month and treats any year divisible by 4 as a leap year.
     * Within the wheel's 2010–2050 range this matches the Gregorian rule: for example, 2024 gives
     * a 29-day February and 2023 gives 28.
     */
    private int getDay(int year, int month) {
        int day = 30;
        boolean flag = false;
        switch (year % 4) {
            case 0:
                flag = true;
                break;
            default:
                flag = false;
                break;
        }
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
                day = flag ? 29 : 28;
                break;
            default:
                day = 30;
                break;
        }
        return day;
    }
}
