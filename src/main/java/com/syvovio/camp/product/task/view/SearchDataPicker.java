/*
 * Shows a two-step scroll-wheel picker in a FrameLayout that collects a start time and then an end
 * time, and reports each one through SearchDataPickerlistener. The wheels start at the time parsed
 * from the target text, and the day wheel is rebuilt after year or month scrolls. The done
 * button's own text holds the step. While it reads 下一步, a click reports the start time and
 * switches to 确定 and the end-time title; otherwise a click reports the end time, resets the label
 * and removes the picker. The target text is only read, never written.
 */
package com.syvovio.camp.product.task.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.product.task.adapter.NumericWheelAdapter;
import com.syvovio.camp.product.task.callback.OnWheelScrollListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**搜索用起止时间选择器
 */
public class SearchDataPicker {
    private final Context 	context;
    /**
     * Points at the title of the most recently inflated picker, since each addTimePicker call
     * reassigns it.
     */
    private TextView picker_title;
    /**
     * Year wheel index i stands for BASE_YEAR + i.
     */
    private final int  	 BASE_YEAR = 2010;
    public interface SearchDataPickerlistener{
        /**
         * The shown code always calls both methods with isSuccess true and a yyyy-MM-dd HH:mm
         * string.
         */
        void getStartTime(String time,boolean isSuccess);
        void getEndTime(String time,boolean isSuccess);
    }
    public void setPickerlistener(SearchDataPickerlistener listener){
        this.pickerlistener = listener;
    }
    public SearchDataPickerlistener getPickerlistener(){
        return this.pickerlistener;
    }
    /**
     * Every done click dereferences this without a null check, so it must be set before the user
     * confirms.
     */
    public SearchDataPickerlistener pickerlistener;

    public SearchDataPicker(Context context){
        this.context = context;
    }

    public void addTimePicker(final FrameLayout parent, final TextView target){
        // The format matches the strings built on confirm, so a reported time put back into the
        // target is parsed the next time the picker opens.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar c = Calendar.getInstance();
        // Empty text throws ParseException: the wheels then start at the current time.
        try {
            c.setTime(sdf.parse(target.getText().toString()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Month is made 1-based for getDay and the wheel offsets.
        final int curYear = c.get(Calendar.YEAR), curMonth = c.get(Calendar.MONTH) + 1, curDate = c.get(Calendar.DATE), curHour = c.get(Calendar.HOUR_OF_DAY), curMimute = c.get(Calendar.MINUTE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.rw_search_picker, null);
        picker_title = (TextView)view.findViewById(R.id.picker_title);
        // Consuming touches on the root keeps them from reaching views behind the picker.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        final WheelView year = (WheelView) view.findViewById(R.id.year);
        NumericWheelAdapter numericWheelAdapter1 = new NumericWheelAdapter(BASE_YEAR, 2050);
        year.setAdapter(numericWheelAdapter1);

        final WheelView month = (WheelView) view.findViewById(R.id.month);
        NumericWheelAdapter numericWheelAdapter2 = new NumericWheelAdapter(1, 12, "%02d");
        month.setAdapter(numericWheelAdapter2);
        month.setCyclic(true);

        final WheelView date = (WheelView) view.findViewById(R.id.day);
        // The initial day range follows the starting month.
        NumericWheelAdapter numericWheelAdapter3 = new NumericWheelAdapter(1, getDay(curYear, curMonth), "%02d");
        date.setAdapter(numericWheelAdapter3);
        date.setCyclic(true);

        final WheelView hour = (WheelView) view.findViewById(R.id.hour);
        NumericWheelAdapter numericWheelAdapter4 = new NumericWheelAdapter(0, 23, "%02d");
        hour.setAdapter(numericWheelAdapter4);
        hour.setCyclic(true);

        final WheelView mimute = (WheelView) view.findViewById(R.id.mimute);
        NumericWheelAdapter numericWheelAdapter5 = new NumericWheelAdapter(0, 59, "%02d");
        mimute.setAdapter(numericWheelAdapter5);
        mimute.setCyclic(true);

        // Each wheel index is its value minus the wheel's first value: year minus BASE_YEAR, month
        // and day minus 1, and hour and minute as they are.
        year.setCurrentItem(curYear - BASE_YEAR);
        month.setCurrentItem(curMonth - 1);
        date.setCurrentItem(curDate - 1);
        hour.setCurrentItem(curHour);
        mimute.setCurrentItem(curMimute);

        // 添加change事件
        OnWheelScrollListener dayRangeListener = new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // After a year or month scroll stops, the day wheel gets the range 1 to that
                // month's length, for example 30 for April.
                NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, getDay(year.getCurrentItem() + BASE_YEAR,
                        month.getCurrentItem() + 1), "%02d");
                date.setAdapter(numericWheelAdapter);
            }
        };
        month.addScrollingListener(dayRangeListener);
        year.addScrollingListener(dayRangeListener);

        final TextView done = (TextView) view.findViewById(R.id.search_picker_text);
        done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Example: indices 14, 2, 4, 9 and 7 give 2024-03-05 09:07.
                int cur_year=year.getCurrentItem() + BASE_YEAR;
                int cur_month=month.getCurrentItem() + 1;
                int cur_data=date.getCurrentItem() + 1;
                int cur_hour=hour.getCurrentItem();
                int cur_mimute=mimute.getCurrentItem();

                // time1 and time2 hold the same zero-padded text; which listener method receives
                // it depends only on the step.
                String time1=cur_year+"-"+String.format("%02d", cur_month)+"-"+String.format("%02d",cur_data)+" "+String.format("%02d",cur_hour)+":"+String.format("%02d",cur_mimute);
                String time2=cur_year+"-"+String.format("%02d", cur_month)+"-"+String.format("%02d",cur_data)+" "+String.format("%02d",cur_hour)+":"+String.format("%02d",cur_mimute);
                // Set before the branch; the start step then replaces it with the end-time title.
                picker_title.setText("开始时间");
                // Compares against the button's current text, so the label set in the layout
                // decides which step the first click takes.
                if(done.getText().toString().equals("下一步")){
                    pickerlistener.getStartTime(time1,true);
                    done.setText("确定");
                    picker_title.setText("结束时间");
                }else{
                    pickerlistener.getEndTime(time2,true);
                    done.setText("下一步");
                    // The picker is removed only after the end time has been reported.
                    parent.removeView(view);
                }
            }
        });
        parent.addView(view);
    }

    /**
     * Same month-length rule as PopupTimePicker: a year divisible by 4 gets a 29-day February,
     * which is correct for every year on the 2010–2050 wheel.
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
