/*
 * Shows a form for creating a task, or for re-dispatching an existing one when the starting Intent
 * carries a title, and posts it to the "rw_save" endpoint. onCreate runs initData and then
 * initView, so the dispatch fields are known before the views are filled in. Mode, reminder,
 * labels, note, executors and sub-tasks are edited in other Activities; onActivityResult tells
 * them apart by request codes 0 to 5 and copies their results into the fields. The submit button
 * runs checkBeforeSubmit and then checkRemindTime, which relies on the deadline string the first
 * check rewrites. When the server reports success, start stores reminders through DataHelper and
 * finishes.
 */
package com.syvovio.camp.product.task.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.product.meeting.view.CustomTimePicker;
import com.syvovio.camp.product.task.bean.Label;
import com.syvovio.camp.product.task.bean.SubTaskDetailBean;
import com.syvovio.camp.product.task.db.DataHelper;
import com.syvovio.camp.product.task.utils.ToolUtils;
import com.syvovio.camp.product.task.view.CustomAddMemberView;
import com.syvovio.camp.product.task.view.CustomLinearLayout;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 新建和分派任务Activity
 */
public class NewTaskActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.rw_new_big)
    private FrameLayout fl_new_big;
    @ViewInject(R.id.rw_new_sv)
    private ScrollView sv_new_big;
    @ViewInject(R.id.rw_add_subtask)
    private RelativeLayout rl_add_subtask;
    @ViewInject(R.id.rw_time_ext)
    private RelativeLayout rl_time_ext;
    @ViewInject(R.id.rw_new_name)
    private EditText et_name;
    @ViewInject(R.id.rw_new_content)
    private EditText et_content;
    @ViewInject(R.id.radio1)
    private RadioButton rb1;
    @ViewInject(R.id.radio2)
    private RadioButton rb2;
    @ViewInject(R.id.radio3)
    private RadioButton rb3;
    @ViewInject(R.id.radio4)
    private RadioButton rb4;

    @ViewInject(R.id.rw_new_start)
    private TextView tv_new_start;
    @ViewInject(R.id.rw_label_btn)
    private TextView tv_label_btn;
    @ViewInject(R.id.rw_deadline_btn)
    private TextView tv_deadline_btn;
    @ViewInject(R.id.rw_note_btn)
    private TextView tv_note_btn;
    @ViewInject(R.id.rw_mode_btn)
    private TextView tv_mode_btn;
    @ViewInject(R.id.rw_notice_btn)
    private TextView tv_notice_btn;
    @ViewInject(R.id.rw_subtask_btn)
    private TextView tv_subtask_btn;
    @ViewInject(R.id.rw_add_executor)
    private CustomLinearLayout cl_add_executor;
    @ViewInject(R.id.rw_new_back)
    private ImageView iv_back;
    @ViewInject(R.id.rw_header_title)
    private TextView tv_header_title;
    private String str_name;
    private String str_content;
    /**
     * Priority 0 to 3, mapped one-to-one to rb1 to rb4 by initView and onClick, and sent as
     * task_level.
     */
    private int level = 0;
    /**
     * Task mode, 1 by default. Mode 3 is the sub-task mode: it swaps the deadline row for the
     * sub-task row, skips the executor and deadline checks, and sends sub_task_info. Mode 1 alone
     * has the 50-executor cap and the single-reminder path.
     */
    private int mode = 1;
    /**
     * This same instance is handed to CustomAddMemberView in initView. Case 4 of onActivityResult
     * replaces the field's reference, so ctfv receives the new array through addMembersView.
     */
    private JSONArray executors = new JSONArray(); //执行人
    private String str_note;                //备注
    private ArrayList<Label> labels; //标签列表
    private ArrayList<SubTaskDetailBean> subTaskList = new ArrayList<SubTaskDetailBean>();//子任务列表
    private String str_deadline;    //任务截至时间
    private String userId;
    private String userName;
    private CustomAddMemberView ctfv;
    /**
     * Set to 1 only by initData, when the Intent has a task_title. It changes the header and
     * button text, adds is_dispatch and parent_id to the request, and returns RESULT_OK on
     * success.
     */
    private int is_dispatch = 0;   //是否再分派
    /**
     * Id of the task being re-dispatched, read from the Intent. It is sent only when is_dispatch
     * is 1.
     */
    private String parentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.rw_activity_new);

        this.initData();
        this.initView();
    }

    /**
     * Reads the current user's id and name from shared preferences, with "" as the default for
     * both. A non-null task_title extra switches the screen into re-dispatch mode and prefills
     * name, content, level and parent id.
     */
    private void initData() {

        SharedPreferences preferences = SysUtil.getSp(this);
        userId = preferences.getString("USER_ID", "");
        userName = preferences.getString("USER_NAME", "");

        String title = getIntent().getStringExtra("task_title");
        LogUtils.d("Amy str_name:" + title);
        if (title != null) {
            is_dispatch = 1;
            str_name = getIntent().getStringExtra("task_title");
            str_content = getIntent().getStringExtra("task_content");
            level = getIntent().getIntExtra("task_level", 0);
            parentId = getIntent().getStringExtra("parent_id");

        }

    }

    /**
     * Results are handled only for RESULT_OK, for result code 10, or for result 2 on the sub-task
     * request (5). Any other result leaves every field unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 选中条目后返回结果处理
        if (resultCode == RESULT_OK || resultCode == 10 || (requestCode == 5 && resultCode == 2)) {

            switch (requestCode) {
                case 0:
                    // 任务模式
                    mode = data.getIntExtra("mode", 1);
                    tv_mode_btn.setText(data.getStringExtra("modeName"));
                    // Mode 3 shows the sub-task row and hides the time row. The sub-task list, and
                    // its count on the button, is replaced only if the mode page sent one back.
                    if (mode == 3) {
                        rl_time_ext.setVisibility(View.GONE);
                        rl_add_subtask.setVisibility(View.VISIBLE);
                        if (data.getSerializableExtra("subTaskList") != null) {
                            subTaskList = (ArrayList<SubTaskDetailBean>) data.getSerializableExtra("subTaskList");
                            if (subTaskList.size() > 0) {
                                tv_subtask_btn.setText(String.valueOf(subTaskList.size()));
                            } else {
                                tv_subtask_btn.setText("");
                            }
                            LogUtils.d("SubTaskList.size()------>" + subTaskList);
                        }

                    } else {
                        rl_time_ext.setVisibility(View.VISIBLE);
                        rl_add_subtask.setVisibility(View.GONE);
                    }
                    // ctfv is told the new mode for every mode result, whether or not it is 3.
                    ctfv.setMode(mode);
                    break;
                case 1:
                    // 提醒
                    String str_notice = data.getStringExtra("notice");
                    tv_notice_btn.setText(str_notice);

                    break;
                case 2:
                    // 标签
                    labels = (ArrayList<Label>) data.getExtras().get("labels");
                    StringBuilder str_label = new StringBuilder();
                    for (Label l : labels) {
                        LogUtils.d("Amy name-->" + l.getLabel_name());
                        str_label.append(l.getLabel_name());
                        str_label.append(",");
                    }
                    if (str_label.length() > 0) {

                        str_label.deleteCharAt(str_label.length() - 1);
                        tv_label_btn.setText(str_label.toString());
                    } else {
                        tv_label_btn.setText("");
                    }
                    break;
                case 3:
                    // 备注

                    str_note = data.getStringExtra("note");
                    tv_note_btn.setText(str_note);
                    break;
                case 4:
                    // 执行人
                    String result = data.getExtras().get("jsonarray").toString();
                    //解析并取得返回值
                    if (result != null) {
                        executors = JSONArray.parseArray(result);
                        LogUtils.d("sonarray.size:" + executors.size());
                        ctfv.addMembersView(executors);
                    }
                    break;

                case 5:
                    // 子任务列表
                    subTaskList = (ArrayList<SubTaskDetailBean>) data.getSerializableExtra("subTaskList");
                    if (subTaskList.size() > 0) {
                        tv_subtask_btn.setText(String.valueOf(subTaskList.size()));
                    } else {
                        tv_subtask_btn.setText("");
                    }
                    LogUtils.d("SubTaskList.size()------>" + subTaskList);
                    break;

            }

        }
    }

    /**
     * Fills the deadline with the current minute in the same "yyyy-MM-dd HH:mm" pattern that the
     * picker and checkBeforeSubmit later parse, so the text must stay in that format.
     */
    private void initView() {
        // 截止时间默认为当前时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        String curTime = sdf.format(System.currentTimeMillis());
        tv_deadline_btn.setText(curTime);

        ctfv = new CustomAddMemberView(this,cl_add_executor,executors);

        if (is_dispatch == 1) {
            tv_header_title.setText("任务再分派");
            tv_new_start.setText("确认");
            et_name.setText(str_name);
            et_content.setText(str_content);
            // A level outside 0 to 3 leaves every radio button unchecked, although level keeps its
            // value.
            switch (level) {
                case 0:
                    rb1.setChecked(true);
                    break;
                case 1:
                    rb2.setChecked(true);
                    break;
                case 2:
                    rb3.setChecked(true);
                    break;
                case 3:
                    rb4.setChecked(true);
                    break;

                default:
                    break;
            }
        } else {
            rb1.setChecked(true);
        }

        //创建正则表达式，只允许英文，中文，数字和文字下方的符号
        final Pattern pattern = Pattern.compile("[\\p{P}|\\p{S}|\n|\r|\r\n]");
        // Checks each character of the inserted text. If any one is not a letter or digit, not
        // matched by the pattern, and not a Unicode space character, the whole insertion is
        // replaced by "". For example, pasting "a\tb" is dropped entirely, because a tab is none
        // of these. Returning null accepts the text unchanged.
        InputFilter filter1 = new InputFilter() {
            public CharSequence filter(CharSequence source, int start,
                                       int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    //匹配一个字符，看是否是我们要输入的字符
                    Matcher matcher = pattern.matcher(Character.toString(source.charAt(i)));
                    if (!Character.isLetterOrDigit(source.charAt(i)) &&
                            !matcher.matches() &&
                            !Character.isSpaceChar(source.charAt(i))) {  //空格
                        return "";
                    }
                }
                return null;
            }
        };

        //限制输入20以内的字符
        et_name.setFilters(new InputFilter[]{filter1, new InputFilter.LengthFilter(20)});
        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // str_name follows every edit and is what checkBeforeSubmit and start read, rather
                // than the EditText itself.
                str_name = s.toString();
                // The LengthFilter stops input at 20 characters, so this toast fires whenever the
                // field is full, including after edits that do not add characters.
                if (s.length() >= 20) {
                    ToolUtils.showToast("已达最大限制20字符");
                }
            }
        });

        // 限制输入200字符以内
        et_content.setFilters(new InputFilter[]{filter1, new InputFilter.LengthFilter(200)});
        et_content.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same as the name field, but for str_content and a 200-character cap.
                str_content = s.toString();
                if (s.length() >= 200) {
                    ToolUtils.showToast("已达最大限制200字符");
                }
            }
        });

        // 处理SoftInput弹出和收回事件
        sv_new_big.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On a finger lift anywhere in the scroll view, both fields lose focus, the
                // keyboard is hidden and the member view leaves delete mode. Returning false lets
                // the ScrollView still scroll.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    et_name.clearFocus();
                    et_content.clearFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et_name.getWindowToken(),0);

                    //不能删除含尖角的成员了
                    ctfv.exitDeleteMode();
                }
                return false;
            }
        });

        iv_back.setOnClickListener(this);
        rb1.setOnClickListener(this);
        rb2.setOnClickListener(this);
        rb3.setOnClickListener(this);
        rb4.setOnClickListener(this);
        tv_label_btn.setOnClickListener(this);
        tv_note_btn.setOnClickListener(this);
        tv_deadline_btn.setOnClickListener(this);
        tv_mode_btn.setOnClickListener(this);
        tv_notice_btn.setOnClickListener(this);
        tv_subtask_btn.setOnClickListener(this);
        tv_new_start.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Request codes sent here must match the cases in onActivityResult: 0 mode, 1 reminder, 2
        // labels, 3 note, 5 sub-tasks. Code 4 is never started here.
        switch (v.getId()) {

            case R.id.rw_new_back:
                finish();
                break;
            // The radio buttons are kept exclusive by hand, and level records the choice.
            case R.id.radio1:
                rb1.setChecked(true);
                rb2.setChecked(false);
                rb3.setChecked(false);
                rb4.setChecked(false);
                level = 0;
                break;
            case R.id.radio2:
                rb1.setChecked(false);
                rb2.setChecked(true);
                rb3.setChecked(false);
                rb4.setChecked(false);
                level = 1;
                break;
            case R.id.radio3:
                rb1.setChecked(false);
                rb2.setChecked(false);
                rb3.setChecked(true);
                rb4.setChecked(false);
                level = 2;
                break;
            case R.id.radio4:
                rb1.setChecked(false);
                rb2.setChecked(false);
                rb3.setChecked(false);
                rb4.setChecked(true);
                level = 3;
                break;

            case R.id.rw_mode_btn:
                // 跳转到任务模式设置页
                Intent intent_mode = new Intent()
                        .setClass(NewTaskActivity.this, TaskModeSettingActivity.class);
                intent_mode.putExtra("mode", mode);
                startActivityForResult(intent_mode, 0);
                break;

            case R.id.rw_deadline_btn:
                // Hides the keyboard before the picker overlay is added on top of the form.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(tv_deadline_btn.getWindowToken(),0);
                // 截止日期
                try {
                    // The picked values are zero-padded to two digits. For example, month 3, day
                    // 7, hour 9 and minute 5 give "-03-07 09:05", which keeps the text parseable
                    // by the same pattern.
                    CustomTimePicker ctp = new CustomTimePicker(context, new CustomTimePicker.OnTimeChangedListener() {
                        @Override
                        public void onChanged(View parent, int year, int month, int date, int hour, int mimute) {
                            String time = year +
                                    "-" + String.format("%02d", month) +
                                    "-" + String.format("%02d", date) +
                                    " " + String.format("%02d", hour) + ":" + String.format("%02d", mimute);
                            tv_deadline_btn.setText(time);
                            fl_new_big.removeView(parent); //关闭滚轮

                        }
                    });
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                    // The picker starts at the deadline currently shown. If that text does not
                    // parse, the exception is caught below and no picker appears.
                    View view = ctp.addTimePicker(sdf, sdf.parse(tv_deadline_btn.getText().toString()));
                    //关闭滚轮
                    view.setOnTouchListener(new View.OnTouchListener() {
                        // Any touch on the overlay removes it without changing the deadline, and
                        // returning true consumes the event.
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            fl_new_big.removeView(v);
                            return true;
                        }
                    });
                    fl_new_big.addView(view);
                } catch (Exception e) {
                    LogUtils.e("parse time error!");
                }
                break;

            case R.id.rw_notice_btn:
                // 跳转到提醒设置页
                Intent intent_nt = new Intent()
                        .setClass(NewTaskActivity.this, TaskNoticeSettingActivity.class);
                intent_nt.putExtra("notice", tv_notice_btn.getText());
                startActivityForResult(intent_nt, 1);
                break;

            case R.id.rw_subtask_btn:
                Intent intent_subTask = new Intent()
                        .setClass(NewTaskActivity.this, SubTaskListActivity.class);
                // The current list is passed in so that the sub-task page edits it, and its result
                // comes back as request 5.
                intent_subTask.putExtra("subTaskList", subTaskList);
                startActivityForResult(intent_subTask, 5);
                break;
            case R.id.rw_label_btn:
                // 跳转到标签设置
                Intent intent_label = new Intent()
                        .setClass(NewTaskActivity.this, TaskLabelSettingActivity.class);
                // labels is null until a labels result has arrived, so the first launch passes
                // null.
                intent_label.putExtra("label", labels);
                startActivityForResult(intent_label, 2);

                break;

            case R.id.rw_note_btn:
                // 跳转到备注设置页
                Intent intent_note = new Intent()
                        .setClass(NewTaskActivity.this, TaskNoteSettingActivity.class);
                intent_note.putExtra("note", str_note);
                startActivityForResult(intent_note, 3);

                break;

            case R.id.rw_new_start:
                // The order matters: checkBeforeSubmit stores the seconds-format deadline that
                // checkRemindTime parses. With || or the order reversed, checkRemindTime would
                // read a stale or null str_deadline.
                if (this.checkBeforeSubmit() && this.checkRemindTime()) {
                    this.start();
                }

                break;

        }
    }

    /**
     * Returns false after showing a toast for the first failing rule, in the order of the checks
     * below. It also rewrites str_deadline as a side effect.
     */
    private boolean checkBeforeSubmit() {

        // 把截止时间转为带秒的格式
        str_deadline = tv_deadline_btn.getText().toString();
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date d = null;
        try {
            d = sdf2.parse(str_deadline);
            str_deadline = sdf1.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (str_name == null || str_name.equals("")) {
            ToolUtils.showToast("请输入任务名字");
            et_name.requestFocus();
            return false;
        } else if (str_content == null || str_content.equals("")) {
            ToolUtils.showToast("请输入任务内容");
            et_content.requestFocus();
            return false;
        } else if (mode != 3 && executors.size() == 0) {
            ToolUtils.showToast("请至少添加一位执行人");
            cl_add_executor.requestFocus();
            return false;
        } else if (mode != 3 && (d == null || d.getTime() <= System.currentTimeMillis())) {
            ToolUtils.showToast("请确认任务截止时间");
            tv_deadline_btn.requestFocus();
            return false;
        } else if (mode == 1 && executors.size() > 50) {
            ToolUtils.showToast("最多只能添加50位执行人");
            return false;
        } else if (mode == 3 && subTaskList.size() == 0) {
            ToolUtils.showToast("请至少添加一个子任务");
            return false;
        }

        return true;
    }

    /**
     * Checks that reminders fall after now and no later than the deadline. A remind value of 0 or
     * less means no reminder and is not checked. Any exception, such as an unparseable or short
     * time string or a null field, returns false without a toast.
     */
    private boolean checkRemindTime() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // In every mode other than 1, each entry of subTaskList is checked. An empty list
            // passes.
            if (mode != 1) {
                for (SubTaskDetailBean s : subTaskList) {
                    long end = sdf.parse(s.getSubtask_endTime()).getTime();
                    // substring(0, 16) removes the ":ss" part, giving the minute-level text that
                    // ToolUtils.getRemindTime is called with.
                    long remind = ToolUtils.getRemindTime(s.getSubtask_remind(), s.getSubtask_endTime().substring(0, 16));

                    // A sub-task whose end time is not later than now is rejected by title, before
                    // its reminder is checked.
                    if (end <= System.currentTimeMillis()) {
                        ToolUtils.showToast("子任务\"" + s.getSubTask_title() + "\"的截止时间无效");
                        return false;
                    }
                    if (remind > 0 &&
                            (remind <= System.currentTimeMillis() ||
                                    remind > end)) {
                        ToolUtils.showToast("子任务\"" + s.getSubTask_title() + "\"的提醒时间无效");
                        return false;
                    }
                }
            } else {
                // Parses the seconds-format str_deadline left by checkBeforeSubmit. In mode 1 that
                // string was parsed successfully there, so it has the full pattern.
                long end = sdf.parse(str_deadline).getTime();
                long remind = ToolUtils.getRemindTime(tv_notice_btn.getText().toString(), str_deadline.substring(0, 16));
                if (remind > 0 &&
                        (remind <= System.currentTimeMillis() ||
                                remind > end)) {
                    ToolUtils.showToast("提醒时间无效");
                    return false;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Without a network connection it only shows a toast. Otherwise it builds the JSON request and
     * posts it.
     */
    private void start() {

        Boolean isNetConnect = NetWorkUtil.isConnect(context);
        if (!isNetConnect) {
            ToolUtils.showToast("网络连接不可用，请打开网络后重试！");
        } else {
            // Disabled so that repeated taps cannot send duplicate requests. Both callbacks enable
            // it again.
            tv_new_start.setEnabled(false);
            // 设置对话框
            final ProgressDialog dialog = new CProgressDialog(this);
            dialog.show();

            HttpUtils http = SysUtil.getHttpUtils();
            JSONObject obj = new JSONObject();
            obj.put("user_id", userId);
            obj.put("user_name", userName);
            obj.put("task_title", str_name);
            obj.put("task_content", str_content);
            obj.put("task_level", level);
            obj.put("task_remark", str_note);
            obj.put("task_mode", mode);
            obj.put("task_end_date", str_deadline);

            // Only the label ids are sent, and task_label is left out when there are no labels.
            if (labels != null && labels.size() > 0) {
                JSONArray label = new JSONArray();

                for (Label tmp : labels) {
                    JSONObject l = new JSONObject();
                    l.put("task_label_id", tmp.getId());
                    label.add(l);
                }
                obj.put("task_label", label);
            }

            JSONArray members = new JSONArray();
            JSONObject member = new JSONObject();
            // Each executor's "name" and "id" are renamed to user_name and user_id for the
            // request. In mode 3 this array may be empty.
            for (int i = 0; i < executors.size(); i++) {
                JSONObject user = (JSONObject) executors.get(i);
                member = new JSONObject();
                member.put("user_name", user.get("name"));
                member.put("user_id", user.get("id"));
                members.add(member);
            }

            obj.put("task_member_info", members);

            JSONArray subs = new JSONArray();
            // sub_task_info is added only in mode 3, so in mode 2 the request carries no
            // sub-tasks, though reminders are still saved from subTaskList below.
            if (mode == 3) {
                JSONObject subTask;

                for (SubTaskDetailBean s : subTaskList) {
                    subTask = new JSONObject();
                    subTask.put("sub_task_title", s.getSubTask_title());
                    subTask.put("sub_task_content", s.getSubTask_content());
                    subTask.put("sub_task_end_time", s.getSubtask_endTime());
                    subTask.put("user_id", s.getTask_executor_id());
                    subTask.put("user_name", s.getTask_executor_name());
                    subs.add(subTask);
                }
                obj.put("sub_task_info", subs);
            }

            if (is_dispatch == 1) {
                obj.put("is_dispatch", is_dispatch);
                obj.put("parent_id", parentId);
            }
            LogUtils.d("Amy json:" + obj);

            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale
                    .getDefault());
            RequestParams params = SysUtil.getJsonParams(obj.toString());
            // The timestamp is added as a query-string parameter, separate from the JSON body.
            params.addQueryStringParameter("timestamp", sdf1.format(System
                    .currentTimeMillis()));
            http.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("rw_save"), params, new RequestCallBack<String>() {

                @Override
                public void onFailure(HttpException error, String msg) {
                    LogUtils.d("Amy new Task failure--->" + msg);
                    dialog.dismiss();
                    ToolUtils.showToast("新建任务失败");
                    tv_new_start.setEnabled(true);

                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        // The dialog is dismissed and the button enabled before the response is
                        // checked, so every outcome below leaves the form usable again.
                        LogUtils.d("Amy new Task success--->" + responseInfo.statusCode);
                        LogUtils.d(" " + responseInfo.result);
                        dialog.dismiss();
                        tv_new_start.setEnabled(true);

                        // Only HTTP 200 together with code "1000" counts as success. Other codes
                        // show a failure toast and leave the Activity open.
                        switch (responseInfo.statusCode) {
                            case 200:
                                JSONObject response = (JSONObject) JSONObject.parse(responseInfo.result);
                                if (response.get("code").toString().equals("1000")) {
                                    //写入提醒库
                                    DataHelper dbHelper = new DataHelper(getBaseContext());
                                    try {

                                    // In mode 1, "data" is taken as the new task's id and saved
                                    // with the single reminder from tv_notice_btn.
                                    if (mode == 1) {
                                        //写入本地数据库
                                        dbHelper.saveRemindTime(
                                                response.get("data").toString(),
                                                str_name,
                                                str_deadline.substring(0, 16),
                                                tv_notice_btn.getText().toString(),
                                                1,
                                                userId);
                                    } else {
                                        // In other modes, "data" is an object. Its "id" is the new
                                        // parent task, which this local parentId holds instead of
                                        // the re-dispatch field.
                                        JSONObject data = JSONObject.parseObject(response.get("data").toString());
                                        String parentId = data.getString("id");
                                        String childIds = data.getString("childIds");
                                        // The i-th child id is paired with the i-th entry of
                                        // subTaskList, so this depends on the server returning
                                        // childIds in the order sub_task_info was sent. An
                                        // out-of-range index lands in the catch below, which
                                        // logs it and skips the remaining reminders.
                                        String[] arrayTmp = childIds.split(",");
                                        for (int i = 0; i < arrayTmp.length; i++) {
                                            SubTaskDetailBean s = subTaskList.get(i);
                                            dbHelper.saveRemindTime(arrayTmp[i].trim(),
                                                    s.getSubTask_title(),
                                                    s.getSubtask_endTime().substring(0, 16),
                                                    s.getSubtask_remind(),
                                                    1,
                                                    parentId,
                                                    userId);
                                        }
                                    }
                                    } catch (Exception e) {
                                        LogUtils.e("save remind error!");
                                    }
                                    // Closed after the try, so it also runs when saving a reminder
                                    // threw an exception.
                                    dbHelper.Close();

                                    // Only in re-dispatch mode is a result set, carrying
                                    // is_dispatch, before finish.
                                    if (is_dispatch == 1) {
                                        ToolUtils.showToast("再分派任务成功");
                                        Intent intent = new Intent();
                                        intent.putExtra("is_dispatch", is_dispatch);
                                        NewTaskActivity.this.setResult(RESULT_OK, intent);
                                    } else {
                                        ToolUtils.showToast("新建任务成功");

                                    }

                                    finish();
                                } else {
                                    ToolUtils.showToast("新建任务失败");
                                }
                                break;

                            default:
                                ToolUtils.showToast("新建任务失败");
                                break;
                        }
                    } catch (Exception e) {
                        // Any exception while handling the response, such as missing "code" or
                        // "data", ends here and keeps the Activity open.
                        ToolUtils.showToast("新建任务失败");
                    }
                }

            });

        }

    }

}
