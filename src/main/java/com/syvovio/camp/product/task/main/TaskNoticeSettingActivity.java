/*
 * Shows the reminder options as selectable labels and returns the chosen text to the caller as the
 * "notice" result extra. The list is built once from fixed options plus the incoming "notice"
 * value. Each label's tag is its list index, and the click handler reads that tag back. Picking a
 * label other than the selected one or the last one saves the choice and closes the screen. The
 * last label instead opens an inline date-time wheel picker, which can insert a future time as a
 * new label just before it.
 */
package com.syvovio.camp.product.task.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.product.meeting.adapter.NumericWheelAdapter;
import com.syvovio.camp.product.meeting.bean.OnWheelScrollListener;
import com.syvovio.camp.product.meeting.view.WheelView;
import com.syvovio.camp.product.task.view.CustomLinearLayout;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TaskNoticeSettingActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.rw_notice_layout)
    private FrameLayout ll_main_layout;
    @ViewInject(value = R.id.rw_add_label)
    private CustomLinearLayout cl_add_labels;
    @ViewInject(value = R.id.ll_time_picker)
    private LinearLayout ll_time_picker;
    @ViewInject(value = R.id.rw_new_back)
    private ImageView iv_back;
    /**
     * Year wheel item 0 stands for this year, so wheel index and year differ by this offset in
     * both directions (2024 ↔ item 14).
     */
    private final int BASE_YEAR = 2010;
    /**
     * Stays false until the first picker opening attaches the scroll listener; the wheels are
     * reused across openings.
     */
    private boolean scrollListenerAdded;
    /**
     * 已选标签位置
     */
    private int index = 6;
    /**
     * 提醒 列表
     */
    private ArrayList<String> notices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rw_label_layout);
        // The picker overlay stays hidden until the last label is tapped.
        ll_time_picker.setVisibility(View.GONE);
        init();
    }

    /**
     * Builds the list only while it is null, then inflates one view per entry in list order, so
     * child position, list position and tag all match.
     */
    private void init() {
        if (notices == null) {
            String temp = getIntent().getStringExtra("notice");
            notices = new ArrayList<String>();
            notices.add("提前一天");
            notices.add("提前8小时");
            notices.add("提前4小时");
            notices.add("提前1小时");
            notices.add("提前30分钟");
            notices.add("准时");
            notices.add("不提醒");
            notices.add("自定义");
            // A value not among the fixed options, such as a custom time saved earlier, is
            // inserted just before the last entry so that entry stays last; it then becomes the
            // selected index.
            if (temp != null) {
                if (!notices.contains(temp))
                    notices.add(notices.size() - 1, temp);
                index = notices.indexOf(temp);
            }
        }
        // A throwaway item is measured with unspecified size limits only to learn one row's height
        // for the label container.
        View v = LayoutInflater.from(this).inflate(R.layout.rw_notice_item, null);
        v.measure(0, 0);
        cl_add_labels.setMaxHeight(v.getMeasuredHeight());
        cl_add_labels.setDividerLine(30, 30);
        for (int i = 0; i < notices.size(); i++) {
            LinearLayout fl = getView(i);
            if (i == index) {
                fl.setBackgroundResource(R.drawable.rw_label_bg_selected);
                ((TextView) fl.findViewById(R.id.label_text)).setTextColor(Color.WHITE);
            } else if (i == notices.size() - 1) {
                // The last entry gets the edit style and is not selected in the usual case, since
                // a matching incoming value cannot be last.
                fl.setBackgroundResource(R.drawable.rw_label_bg_edit);
            }
            cl_add_labels.addView(fl);
        }
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer index that getView stored, so any view registered here must carry
        // an int tag.
        int tag = (int) v.getTag();
        LogUtils.d("Nora tag:" + tag + ",index:" + index);
        // A tap on the last label opens the picker and leaves the selection unchanged; a tap on
        // the already selected label does nothing.
        if (tag == notices.size() - 1) {
            addTimePicker();
        } else if (tag != index) {
            //  允许标签点击
            cl_add_labels.getChildAt(index).setBackgroundResource(R.drawable.rw_label_bg);
            ((TextView) cl_add_labels.getChildAt(index).findViewById(R.id.label_text)).setTextColor(0xff000000);
            v.setBackgroundResource(R.drawable.rw_label_bg_selected);
            ((TextView) v.findViewById(R.id.label_text)).setTextColor(Color.WHITE);
            index = tag;
            // Selecting any other label restyles it, then returns it at once through save(), which
            // also finishes the screen.
            save();
        }
    }

    /**
     * Sends the text at the current index as the "notice" extra with RESULT_OK and closes.
     */
    private void save() {
        Intent intent = new Intent();
        intent.putExtra("notice", notices.get(index));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    /**
     * Every label shares this activity as its click listener and carries its list index as its
     * tag.
     */
    private LinearLayout getView(int i) {
        LinearLayout fl = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.rw_notice_item, null);
        TextView tv = (TextView) fl.findViewById(R.id.label_text);
        tv.setText(notices.get(i));
        fl.setOnClickListener(this);
        fl.setTag(i);
        return fl;
    }

    /**
     * 添加时间选择器
     */
    public void addTimePicker() {
        /** 获取当前系统时间 */
        final Calendar c = Calendar.getInstance();
        final int curYear = c.get(Calendar.YEAR);
        final int curMonth = c.get(Calendar.MONTH) + 1;// 通过Calendar算出的月数要+1
        final int curDate = c.get(Calendar.DATE);
        final int curHour = c.get(Calendar.HOUR_OF_DAY);
        final int curMimute = c.get(Calendar.MINUTE);
        LogUtils.d("Nora BASE_YEAR:" +
                BASE_YEAR + ",curYear:" + curYear + ",curMonth:" + curMonth + ",curDate:" + curDate + ",curHour:" + curHour + ",curMimute:" + curMimute);
        // Touches on the overlay are consumed so they do not reach the labels beneath it, and
        // lifting a finger hides the picker.
        ll_time_picker.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    ll_time_picker.setVisibility(View.GONE);
                return true;
            }
        });

        final WheelView year = (WheelView) ll_time_picker.findViewById(R.id.year);
        // Years run from BASE_YEAR to 2050; months, hours and minutes wrap around.
        NumericWheelAdapter numericWheelAdapter1 = new NumericWheelAdapter(BASE_YEAR, 2050);
        year.setAdapter(numericWheelAdapter1);
        year.setLabel("年");
        final WheelView month = (WheelView) ll_time_picker.findViewById(R.id.month);
        NumericWheelAdapter numericWheelAdapter2 = new NumericWheelAdapter(1,
                12, "%02d");
        month.setAdapter(numericWheelAdapter2);
        month.setLabel("月");
        month.setCyclic(true);
        final WheelView date = (WheelView) ll_time_picker.findViewById(R.id.day);
        NumericWheelAdapter numericWheelAdapter3 = new NumericWheelAdapter(1,
                getDay(curYear, curMonth), "%02d");
        date.setAdapter(numericWheelAdapter3);
        date.setLabel("日");
        date.setCyclic(true);
        final WheelView hour = (WheelView) ll_time_picker.findViewById(R.id.hour);
        NumericWheelAdapter numericWheelAdapter4 = new NumericWheelAdapter(0, 23, "%02d");
        hour.setAdapter(numericWheelAdapter4);
        hour.setLabel("时");
        hour.setCyclic(true);
        final WheelView mimute = (WheelView) ll_time_picker.findViewById(R.id.mimute);
        NumericWheelAdapter numericWheelAdapter5 = new NumericWheelAdapter(0, 59, "%02d");
        mimute.setAdapter(numericWheelAdapter5);
        mimute.setLabel("分");
        mimute.setCyclic(true);
        // 设置当前时间
        year.setCurrentItem(curYear - BASE_YEAR);
        // Month and day wheels are 0-based, so March 5 selects month item 2 and day item 4.
        month.setCurrentItem(curMonth - 1);
        date.setCurrentItem(curDate - 1);
        hour.setCurrentItem(curHour);
        mimute.setCurrentItem(curMimute);

        OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            // Rebuilds the day wheel from the year and month now shown, for example 30 items after
            // scrolling to April.
            @Override
            public void onScrollingFinished(WheelView wheel) {
                // 设置日期
                NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1,
                        getDay(year.getCurrentItem() + BASE_YEAR, month.getCurrentItem() + 1), "%02d");
                date.setAdapter(numericWheelAdapter);
            }
        };
        // Month and year scrolling rebuild the day wheel to that month's length. The wheels are
        // the same views on every opening, so the listener is attached only once.
        if (!scrollListenerAdded) {
            month.addScrollingListener(scrollListener);
            year.addScrollingListener(scrollListener);
            scrollListenerAdded = true;
        }
        TextView done = (TextView) ll_time_picker.findViewById(R.id.timepicker_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wheel positions are turned back into calendar values, reversing the offsets used
                // when the picker was set up.
                int y = year.getCurrentItem() + BASE_YEAR;
                int m = month.getCurrentItem() + 1;
                int d = date.getCurrentItem() + 1;
                int h = hour.getCurrentItem();
                int mi = mimute.getCurrentItem();
                // 格式化月份
                // 格式化日数
                String time = y + "-" + String.format("%02d", m) + "-" + String.format("%02d", d) + " " + String.format("%02d", h) + ":" + String.format("%02d", mi);
                // Only a time not yet listed and later than now is added, which avoids duplicate
                // labels.
                if (!notices.contains(time) && checkTime(time)) {
                    // The new time goes just before the last entry, so that entry moves from index
                    // n-1 to n.
                    notices.add(notices.size() - 1, time);
                    LinearLayout fl = getView(notices.size() - 2);
                    fl.setTag(notices.size() - 2);
                    // The new view is placed at the same position in the container as in the list.
                    cl_add_labels.addView(fl, notices.size() - 2);
                    // The last label has moved up one index, so its tag is refreshed to keep
                    // onClick treating it as the picker entry.
                    cl_add_labels.getChildAt(cl_add_labels.getChildCount() - 1).setTag(notices.size() - 1);
                }
                LogUtils.d("time:" + time);
                // The picker closes after every Done tap, whether or not a label was added; the
                // new label is not selected.
                ll_time_picker.setVisibility(View.GONE);
            }
        });

        ll_time_picker.setVisibility(View.VISIBLE);
    }

    /**
     * 检测时间
     */
    private boolean checkTime(String time) {
        // Parses with the same pattern the Done handler uses to build the string, in the device
        // default locale.
        boolean b = true;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        try {
            long tempTime = sdf.parse(time).getTime();
            // A time equal to or earlier than now shows a centred toast and is rejected.
            if (tempTime <= System.currentTimeMillis()) {
                Toast t = Toast.makeText(getApplicationContext(), "已经过了该时间", Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
                b = false;
            }
        } catch (ParseException e) {
            // If parsing fails, the trace is printed and the time counts as valid.
            e.printStackTrace();
        }
        return b;
    }

    /**
     * 计算某年某月的天数
     */
    private int getDay(int year, int month) {
        // Returns 31, 30, 28 or 29; February has 29 days in any year divisible by 4, for example
        // 2024.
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
