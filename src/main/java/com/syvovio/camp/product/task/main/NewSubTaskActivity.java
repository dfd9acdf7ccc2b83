/*
 * Form for creating or re-editing one subtask: name, content, deadline, reminder and exactly one
 * executor. Nothing is saved here; start() validates the form and returns a SubTaskDetailBean to
 * the caller under "subTask". onCreate runs initView() to set defaults, input filters and
 * listeners, then reEditInit() to prefill from an incoming "subTask" extra. The reminder comes
 * back from TaskNoticeSettingActivity on request 0 and the executor list on request 4, both
 * through onActivityResult.
 */
package com.syvovio.camp.product.task.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.product.meeting.view.CustomTimePicker;
import com.syvovio.camp.product.task.bean.SubTaskDetailBean;
import com.syvovio.camp.product.task.utils.ToolUtils;
import com.syvovio.camp.product.task.view.CustomAddMemberView;
import com.syvovio.camp.product.task.view.CustomLinearLayout;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewSubTaskActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.rw_deadline_btn)
    private TextView tv_deadline_btn;
    @ViewInject(R.id.rw_notice_btn)
    private TextView tv_notice_btn;
    @ViewInject(R.id.rw_new_back)
    private ImageView iv_back;
    @ViewInject(R.id.rw_new_start)
    private TextView tv_new_start;
    @ViewInject(R.id.rw_new_name)
    private EditText et_name;
    @ViewInject(R.id.rw_new_content)
    private EditText et_content;
    @ViewInject(R.id.rw_add_executor)
    private CustomLinearLayout cl_add_executor;
    @ViewInject(R.id.rw_new_sv)
    private ScrollView sv_new_big;
    private CustomAddMemberView ctfv;
    private String str_name;
    private String str_content;
    /**
     * Executors as JSON objects with "id" and "name"; the same list is handed to the member view,
     * and start() requires exactly one entry.
     */
    private JSONArray executors = new JSONArray();
    /**
     * Full format with seconds, used for times stored in the bean and passed back to the caller.
     */
    private final SimpleDateFormat sdf1 = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Minute-precision format used for the deadline shown on screen and for the picker.
     */
    private final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm",
            Locale.getDefault());

    @ViewInject(R.id.rw_new_big)
    private FrameLayout fl_new_big;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rw_activity_new_sub);
        initView();
        reEditInit();
    }

    private void initView() {
        // The default deadline is the current minute. Parsed back it is not later than now, so
        // start() rejects it until a later time is picked.
        String curTime = sdf2.format(System.currentTimeMillis());
        tv_deadline_btn.setText(curTime);
        ctfv = new CustomAddMemberView(this, cl_add_executor, executors);
        ctfv.setMode(3);
        Pattern pattern = Pattern.compile("[\\p{P}|\\p{S}|\n|\r|\r\n]");// 只能输入字母、数字、标点、符号和空格
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    Matcher matcher = pattern.matcher(Character.toString(source.charAt(i)));
                    if (!Character.isLetterOrDigit(source.charAt(i)) && !matcher.matches()) {
                        if (!Character.isSpaceChar(source.charAt(i))) {
                            return "";
                        }
                    }
                }
                return null;
            }
        };
        // The 20-character cap applies after the character filter, and the watcher below shows a
        // toast once the cap is reached.
        et_name.setFilters(new InputFilter[] { filter,
                new InputFilter.LengthFilter(20) });
        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // str_name is only updated here, so setText in reEditInit also fills it through
                // this watcher.
                str_name = s.toString();
                if (s.length() >= 20) {
                    ToolUtils.showToast("已达最大限制20字符");
                }
            }
        });
        et_content.setFilters(new InputFilter[] { filter,
                new InputFilter.LengthFilter(200) });
        et_content.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                str_content = s.toString();
                if (s.length() >= 200) {
                    ToolUtils.showToast("已达最大限制200字符");
                }
            }
        });
        sv_new_big.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger release, focus leaves both fields, the keyboard hides and member
                // delete mode ends; returning false still lets the scroll view scroll.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    et_name.clearFocus();
                    et_content.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et_name.getWindowToken(), 0);
                    ctfv.exitDeleteMode();
                }
                return false;
            }
        });
        iv_back.setOnClickListener(this);
        tv_deadline_btn.setOnClickListener(this);
        tv_notice_btn.setOnClickListener(this);
        tv_new_start.setOnClickListener(this);
    }

    /**
     * Must run after initView() so the watchers and member view already exist. The stored end time
     * in sdf1 form is reshown in sdf2 form; if it fails to parse, the current-time default stays.
     */
    private void reEditInit() {
        SubTaskDetailBean s = (SubTaskDetailBean) getIntent()
                .getSerializableExtra("subTask");
        LogUtils.d("Kai ssss---->" + s);
        if (s != null) {
            et_name.setText(s.getSubTask_title());
            et_content.setText(s.getSubTask_content());
            tv_notice_btn.setText(s.getSubtask_remind());
            try {
                String time = sdf2.format(sdf1.parse(s.getSubtask_endTime()));
                tv_deadline_btn.setText(time);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            JSONObject o = new JSONObject();
            o.put("id", s.getTask_executor_id());
            o.put("name", s.getTask_executor_name());
            executors.add(o);
            ctfv.addMembersView(executors);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Accepts RESULT_OK or the custom code 10. Request 0 brings the reminder text; request 4
        // brings a JSON array string that replaces the executor list entirely.
        if (resultCode == RESULT_OK || resultCode == 10)
            switch (requestCode) {
                case 0:
                    String str_notice = data.getStringExtra("notice");
                    tv_notice_btn.setText(str_notice);
                    break;
                case 4:
                    String result = data.getExtras().get("jsonarray").toString();
                    if (result != null) {
                        executors = JSONArray.parseArray(result);
                        LogUtils.d("sonarray.size:" + executors.size());
                        ctfv.addMembersView(executors);
                    }
                    break;
                default:
                    break;
            }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rw_new_back:
                finish();
                break;
            case R.id.rw_deadline_btn:
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(tv_deadline_btn.getWindowToken(), 0);
                try {
                    // The picker opens at the deadline currently shown. If that text does not
                    // parse, the generic catch only logs and no picker appears.
                    CustomTimePicker ctp = new CustomTimePicker(context,
                            new CustomTimePicker.OnTimeChangedListener() {
                        @Override
                        public void onChanged(View view, int year, int month, int date, int hour,
                                              int mimute) {
                            // Zero-pads each field to match sdf2, so the text parses again in
                            // start(). For example, month 3, day 7, 9:05 gives "year-03-07 09:05".
                            String time = year + "-" + String.format("%02d", month) + "-" + String
                                    .format("%02d", date) + " " + String.format("%02d", hour) + ":"
                                            + String.format("%02d", mimute);
                            tv_deadline_btn.setText(time);
                            fl_new_big.removeView(view);
                        }
                    });
                    View v1 = ctp.addTimePicker(sdf2, sdf2.parse(tv_deadline_btn.getText().toString()));
                    // Any touch on the picker's view removes it and consumes the event, which
                    // discards a choice that was not confirmed.
                    v1.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            fl_new_big.removeView(v);
                            return true;
                        }
                    });
                    fl_new_big.addView(v1);
                } catch (Exception e) {
                    LogUtils.e("parse time error!");
                }
                break;
            case R.id.rw_notice_btn:
                Intent intent = new Intent().setClass(this, TaskNoticeSettingActivity.class);
                intent.putExtra("notice", tv_notice_btn.getText());
                startActivityForResult(intent, 0);
                break;
            case R.id.rw_new_start:
                start();
                break;
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure: name, content, a parsable
     * deadline after now, exactly one executor, then the reminder. If parsing fails, d stays null
     * and the deadline check rejects the form.
     */
    private void start() {
        String endDate = tv_deadline_btn.getText().toString();
        Date d = null;
        long deadline = 0;
        try {
            d = sdf2.parse(endDate);
            deadline = d.getTime();
            endDate = sdf1.format(d);
            LogUtils.d("Kai endDate:" + endDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (str_name == null || str_name.equals("")) {
            ToolUtils.showToast("请输入任务名字");
            et_name.requestFocus();
            return;
        } else if (str_content == null || str_content.equals("")) {
            ToolUtils.showToast("请输入任务内容");
            et_content.requestFocus();
            return;
        } else if (d == null || d.getTime() <= System.currentTimeMillis()) {
            ToolUtils.showToast("请确认任务截止时间");
            tv_deadline_btn.requestFocus();
            return;
        } else if (executors.size() != 1) {
            ToolUtils.showToast("请添加一位执行人");
            cl_add_executor.requestFocus();
            return;
        }else{
            // endDate has been reformatted with sdf1 by this point, so substring(0, 16) trims
            // "yyyy-MM-dd HH:mm:ss" back to "yyyy-MM-dd HH:mm". A reminder time of zero or less
            // skips the check. A positive one must fall after now and no later than the deadline.
            long remindTime = ToolUtils
                    .getRemindTime(tv_notice_btn.getText().toString(), endDate.substring(0, 16));
            if(remindTime > 0 && (remindTime <= System.currentTimeMillis() || remindTime > deadline)){
               ToolUtils.showToast("提醒时间无效");
               return;
            }
        }


        SubTaskDetailBean subTask = new SubTaskDetailBean();
        subTask.setSubTask_title(str_name);
        subTask.setSubTask_content(str_content);
        subTask.setSubtask_endTime(endDate);
        subTask.setSubtask_remind(tv_notice_btn.getText().toString());
        // Only the first executor is read, which the size check above guarantees exists.
        subTask.setTask_executor_id(executors.getJSONObject(0).getString("id"));
        subTask.setTask_executor_name(executors.getJSONObject(0).getString("name"));
        Intent intent = new Intent();
        intent.putExtra("subTask", subTask);
        setResult(RESULT_OK, intent);
        finish();
    }
}
