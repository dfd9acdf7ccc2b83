/*
 * Lets the user pick task labels from a per-user list kept on a server, add new labels, delete
 * existing ones, and return the picked labels to the caller as the activity result. onCreate reads
 * the user id and the labels the caller already picked, builds a flow layout whose last child is
 * always the input box, and then fetches the list. Each fetched or newly saved label is appended
 * to labels and inserted as a chip just before the input box, so the child index, the view tag and
 * the index in labels stay equal. A tap toggles a label in selected, a long press shows its delete
 * icon, and the save button's text acts as the mode flag: "确定" returns selected, while "保存" posts
 * the typed name. Each of the three network calls posts a JSON body with user_id, shows a progress
 * dialog, and changes the lists only in its success callback.
 */
package com.syvovio.camp.product.task.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.product.task.bean.Label;
import com.syvovio.camp.product.task.utils.TaskDialogFactory;
import com.syvovio.camp.product.task.utils.ToolUtils;
import com.syvovio.camp.product.task.view.CustomLinearLayout;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 功能描述: 设置标签
 */
public class TaskLabelSettingActivity extends BaseActivity {

    /**
     * Back arrow. It leaves through goBack, the same path as the system back key.
     */
    @ViewInject(R.id.rw_new_back)
    private ImageView iv_back;
    /**
     * Its text doubles as the screen's mode: "确定" confirms and returns the picked labels, and "保存"
     * means the input is being edited, so a tap saves the typed label.
     */
    @ViewInject(R.id.rw_save)
    private TextView tv_save;
    /**
     * Holds one chip per entry in labels, in the same order, followed by the input box as the last
     * child.
     */
    @ViewInject(R.id.rw_add_label)
    private CustomLinearLayout cl_add_labels;
    /**
     * A finger lifted anywhere on it leaves the editing mode.
     */
    @ViewInject(R.id.rw_big)
    private ScrollView sv_big;
    /**
     * Input box created in addView. It is kept as a field so the touch and save callbacks can
     * clear it.
     */
    private EditText et;
    /**
     * Latest text of the input box, refreshed on touch and on every text change. It is what the
     * save button sends.
     */
    private String str_label;
    /**
     * An empty value makes every network method stop with a toast before sending anything.
     */
    private String userId;
    // 后台的标签
    private ArrayList<Label> labels = new ArrayList<Label>();
    // 列表传过来已经选择的标签
    private ArrayList<Label> array;
    // 已经选择的标签
    private ArrayList<Label> selected = new ArrayList<Label>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rw_label_layout);
        // Falls back to an empty string when no id is stored, which the network methods treat as a
        // login error.
        userId = SysUtil.getSp(this).getString("USER_ID", "");
        // May be null when the caller passes no extra; getLabels checks for null before matching
        // ids.
        array = (ArrayList<Label>) getIntent().getSerializableExtra("label");
        // initView must run first because it adds the input box, which addLabelView expects to be
        // the last child when the fetched labels arrive.
        initView();
        getLabels();
    }

    private void initView() {
        ((TextView) findViewById(R.id.rw_title)).setText("设置标签");
        // The shared layout includes a time picker, which this screen hides.
        findViewById(R.id.ll_time_picker).setVisibility(View.GONE);
        //获取模板
        View addItem = LayoutInflater.from(this).inflate(R.layout.rw_notice_item, null);
        // Measuring with 0,0 (unspecified) gives the item's natural height before it is attached.
        // That height is then handed to the layout as its max height.
        addItem.measure(0, 0);

        cl_add_labels.setMaxHeight(addItem.getMeasuredHeight());

        // 设置间距
        cl_add_labels.setDividerLine(30, 30);
        //初始化添加标签
        cl_add_labels.addView(addView());

        tv_save.setText("确定");
        // selected stays empty until getLabels has finished, so confirming before then returns an
        // empty list.
        tv_save.setVisibility(View.VISIBLE);

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button text is the only mode flag. It is set by the input's touch listener,
                // the scroll view listener and a successful save.
                String save = tv_save.getText().toString();
                if (save.equals("保存")) {
                    // Only this emptiness check trims; isExist and saveLabel get the untrimmed
                    // text, so "ab " and "ab" count as different names.
                    if (str_label != null && !str_label.trim().isEmpty()) {
                        // Duplicate names are caught locally against labels before any request is
                        // sent.
                        if (isExist(str_label)) {
                            ToolUtils.showToast("已存在该标签");
                        } else {
                            saveLabel(str_label);
                        }
                    } else {
                        ToolUtils.showToast("标签不能为空");
                    }
                } else if (save.equals("确定")) {
                    save();
                }
            }
        });

        sv_big.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger up in save mode, this discards the typed text, hides the cursor and
                // keyboard, and returns to confirm mode.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    String save = tv_save.getText().toString();
                    if (save != null && save.equals("保存")) {
                        // Clearing the text also fires afterTextChanged, which resets str_label to
                        // an empty string.
                        et.setText("");
                        et.clearFocus();
                        et.setCursorVisible(false);
                        tv_save.setText("确定");
                        // 隐藏软键盘
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(tv_save.getWindowToken(), 0);
                    }
                }
                // Returning false leaves the event to the scroll view, so scrolling still works.
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    private void goBack() {

        // selected is created with the field and never set to null, so only its size matters. It
        // is non-empty whenever labels came pre-selected from the caller, so the prompt appears
        // even if nothing changed.
        if (selected == null || selected.size() == 0) {
            finish();
        } else {
            TaskDialogFactory.OnDialogBtnClickListener okListener =
                    new TaskDialogFactory.OnDialogBtnClickListener() {
                        @Override
                        public void handle() {
                            finish();
                        }
                    };
            TaskDialogFactory.OnDialogBtnClickListener cancelListener =
                    new TaskDialogFactory.OnDialogBtnClickListener() {
                        @Override
                        public void handle() {
                            TaskDialogFactory.getInstance().dismissDialog();
                        }
                    };
            // Confirming leaves without setting a result, so the caller keeps its own labels.
            // Cancelling only closes the dialog.
            TaskDialogFactory.getInstance().dialogWithOkCancel(this, "确定不保存数据吗？", okListener,
                    cancelListener);
        }
    }

    private void save() {
        Intent intent = new Intent();
        // The list goes out as a Serializable extra under "labels", a different key from the
        // "label" extra read in onCreate.
        intent.putExtra("labels", selected);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Exact, case-sensitive name match against labels, which holds the names loaded from the
     * server or saved in this session, minus any deleted here.
     */
    private boolean isExist(String str) {
        for (Label label : labels) {
            if (label.getLabel_name().equals(str)) {
                return true;
            }
        }
        return false;
    }

    private View addView() {
        // The class matches one punctuation or symbol character; the | inside the brackets is a
        // literal character, not alternation.
        final Pattern pattern = Pattern.compile("[\\p{P}|\\p{S}]");
        //特殊字符过滤器
        InputFilter specialCharFilter = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                // Checks every character of the inserted chunk. One bad character rejects the
                // whole chunk by returning "", while null keeps the input as typed. For example,
                // pasting "ab" followed by a newline is refused, because a newline is not a
                // letter, digit, punctuation, symbol or space separator.
                for (int i = start; i < end; i++) {
                    Matcher matcher =
                            pattern.matcher(java.lang.Character.toString(source.charAt(i)));
                    if (!java.lang.Character.isLetterOrDigit(source.charAt(i))
                            && !matcher.matches() && !Character.isSpaceChar(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };
        //输入框
        et = new EditText(this);
        // Width follows the content; height is fixed at 30dp converted to pixels.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        com.syvovio.camp.product.meeting.utils.ToolUtils.dp2px(context, 30));
        et.setLayoutParams(layoutParams);
        et.setBackgroundResource(R.drawable.rw_label_bg_edit);
        et.setGravity(Gravity.CENTER);
        et.setTextSize(14);
        // The hint promises a 20-character cap, which the LengthFilter installed after the
        // character filter enforces.
        et.setHint("自定义(限20字符)");

        et.setSingleLine(true);//即使输入框文字太长，也只显示一行


        //对输入规则进行特殊过滤
        et.setFilters(new InputFilter[]{specialCharFilter, new InputFilter.LengthFilter(20)});

        et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the input switches the screen into save mode and snapshots the current
                // text.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    et.setCursorVisible(true);
                    str_label = et.getText().toString();
                    tv_save.setText("保存");
                }
                // Returning false lets the EditText's own touch handling run as usual.
                return false;
            }
        });

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both branches store the text. The LengthFilter stops input at 20 characters, so
                // the else branch runs only at exactly 20 and just adds the warning.
                if (s.length() < 20) {
                    str_label = s.toString();
                } else {
                    str_label = s.toString();
                    ToolUtils.showToast("已达最大限制20字符");
                }
            }
        });

        // The cursor stays hidden until the input is touched.
        et.setCursorVisible(false);
        return et;
    }

    /**
     * Loads the user's labels; it is called once, from onCreate. Each entry becomes a Label in
     * labels, joins selected when its id matches one from the caller, and gets a chip.
     */
    private void getLabels() {
        // These checks return before the progress dialog is created, so no dialog is left open on
        // an early exit.
        if (!NetWorkUtil.isConnect(context)) {
            ToolUtils.showToast("网络连接不可用，请打开网络后重试！");
            return;
        }

        if (userId == null || userId.equals("")) {
            ToolUtils.showToast("登录信息异常，获取标签失败");
            return;
        }

        // Both callbacks dismiss this dialog before parsing the response.
        final ProgressDialog dialog = new CProgressDialog(this);
        dialog.show();
        HttpUtils httpUtils = SysUtil.getHttpUtils();

        JSONObject obj = new JSONObject();
        obj.put("user_id", userId);
        // The request body carries only the user id.
        RequestParams params = SysUtil.getJsonParams(obj.toString());

        httpUtils.send(HttpRequest.HttpMethod.POST,
                SysUtil.getUrl("rw_label_list"),
                params,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException exception, String msg) {
                        LogUtils.d("getLabels failed--->" + msg);
                        dialog.dismiss();
                        ToolUtils.showToast("获取标签失败");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> info) {
                        try {
                            LogUtils.d("getLabels success--->" + info.statusCode);
                            LogUtils.d(info.result);
                            dialog.dismiss();
                            switch (info.statusCode) {
                                case 200:

                                    // Parse errors and missing fields throw inside the try, which
                                    // ends in the generic failure toast. Labels added before the
                                    // exception stay in place.
                                    JSONObject result = (JSONObject) JSONObject.parse(info.result);
                                    String code = result.get("code").toString();
                                    if (code.equals("1000")) {
                                        JSONObject data =
                                                JSONObject.parseObject(result.get("data").toString());
                                        JSONArray labelList = data.getJSONArray("LabelList");
                                        // Each entry supplies label_id, label_name and user_id,
                                        // and the array order becomes the chip order.
                                        for (int i = 0; i < labelList.size(); i++) {
                                            JSONObject label = labelList.getJSONObject(i);
                                            Label l = new Label();
                                            l.setId(label.getString("label_id"));
                                            l.setLabel_name(label.getString("label_name"));
                                            l.setUser_id(label.getString("user_id"));
                                            // Must come before addLabelView, which looks up the
                                            // new label as labels.get(position).
                                            labels.add(l);

                                            // 是否选中
                                            if (array != null) {
                                                // Matching is by id because the entries in array are
                                                // different objects from the one built here. A
                                                // server label is added to selected once per
                                                // matching entry, so a duplicated id in array adds
                                                // it twice.
                                                for (Label temp : array) {
                                                    if (temp.getId().equals(l.getId())) {
                                                        selected.add(l);
                                                    }
                                                }
                                            }

                                            addLabelView(l.getLabel_name());
                                        }
                                    } else if (code.equals("2001")) {
                                        //后台返回错误信息
                                        String msg = result.getString("msg");
                                        if (msg != null) {
                                            ToolUtils.showToast(msg);
                                        }
                                    } else {
                                        ToolUtils.showToast("获取标签失败");
                                    }
                                    break;
                                // Any status other than 200 ends with the generic failure toast.
                                default:
                                    ToolUtils.showToast("获取标签失败");
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToolUtils.showToast("获取标签失败");
                        }
                    }

                });
    }

    /**
     * Posts a new label name. The label enters labels and gets a chip only after the server
     * accepts it and returns an id.
     */
    private void saveLabel(final String labelName) {
        if (!NetWorkUtil.isConnect(context)) {
            ToolUtils.showToast("网络连接不可用，请打开网络后重试！");
            return;
        }

        if (userId == null || userId.equals("")) {
            ToolUtils.showToast("登录信息异常，保存标签失败");
            return;
        }

        final ProgressDialog dialog = new CProgressDialog(this);
        dialog.show();

        // Built before the request so the success callback can fill in the id the server returns.
        final Label label = new Label(null, labelName);
        HttpUtils httpUtils = SysUtil.getHttpUtils();

        JSONObject obj = new JSONObject();
        obj.put("user_id", userId);
        obj.put("label_name", labelName);
        RequestParams params = SysUtil.getJsonParams(obj.toString());

        httpUtils.send(HttpRequest.HttpMethod.POST,
                SysUtil.getUrl("rw_label_add"),
                params,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException exception, String msg) {
                        LogUtils.d("getLabels failed--->" + msg);
                        dialog.dismiss();
                        ToolUtils.showToast("保存标签失败");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            LogUtils.d("getLabels success--->" + responseInfo.statusCode);
                            LogUtils.d(responseInfo.result);
                            dialog.dismiss();
                            if (responseInfo.statusCode == 200) {
                                JSONObject result = JSONObject.parseObject(responseInfo.result);
                                String code = result.getString("code");
                                if (code.equals("1000")) {
                                    ToolUtils.showToast("保存标签成功");
                                    // Resets the input the same way the scroll view touch does.
                                    // Clearing it also empties str_label through afterTextChanged.
                                    et.setText("");
                                    et.setCursorVisible(false);
                                    tv_save.setText("确定");
                                    // 隐藏软键盘
                                    InputMethodManager imm = (InputMethodManager) getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                                    // Uses the window token of whichever view has focus at this
                                    // moment.
                                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                            0);
                                    JSONObject data =
                                            JSONObject.parseObject(result.get("data").toString());
                                    String id = data.getString("label_id");
                                    LogUtils.d("id:" + id);
                                    // The label is appended to labels before addLabelView for the
                                    // same index reason as in getLabels. It is not in selected, so
                                    // its chip starts in the plain style.
                                    label.setId(id);
                                    labels.add(label);
                                    addLabelView(labelName);
                                } else {
                                    ToolUtils.showToast("保存标签失败");
                                }
                            } else {
                                ToolUtils.showToast("保存标签失败");
                            }
                        } catch (Exception e) {
                            ToolUtils.showToast("保存标签失败");
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * position is both the index in labels and the child index in cl_add_labels. It comes from the
     * tag of the chip whose delete icon was tapped.
     */
    private void deleteLabel(final int position) {
        if (!NetWorkUtil.isConnect(context)) {
            ToolUtils.showToast("网络连接不可用，请打开网络后重试！");
            return;
        }

        if (userId == null || userId.equals("")) {
            ToolUtils.showToast("登录信息异常，删除标签失败");
            return;
        }

        final ProgressDialog dialog = new CProgressDialog(this);
        dialog.show();
        HttpUtils httpUtils = SysUtil.getHttpUtils();

        JSONObject obj = new JSONObject();
        obj.put("user_id", userId);
        // The id is read now, but the lists change only in the success callback.
        obj.put("label_id", labels.get(position).getId());
        RequestParams params = SysUtil.getJsonParams(obj.toString());

        httpUtils.send(HttpRequest.HttpMethod.POST,
                SysUtil.getUrl("rw_label_del"),
                params,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException exception, String msg) {
                        LogUtils.d("getLabels failed--->" + msg);
                        dialog.dismiss();
                        ToolUtils.showToast("删除标签失败");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            LogUtils.d("getLabels success--->" + responseInfo.statusCode);
                            LogUtils.d(responseInfo.result);
                            dialog.dismiss();
                            if (responseInfo.statusCode == 200) {
                                JSONObject result = JSONObject.parseObject(responseInfo.result);
                                String code = result.getString("code");
                                if (code.equals("1000")) {
                                    ToolUtils.showToast("删除标签成功");
                                    print(selected);
                                    // 删除
                                    if (selected.contains(labels.get(position))) {
                                        selected.remove(labels.get(position));
                                    }
                                    // Removing the list entry and the view at the same index keeps
                                    // the two aligned, and updateTag then renumbers the tags.
                                    // Example: with chips L0, L1 and L2 plus the input, deleting 1
                                    // leaves L0, L2 and the input, and L2's tag changes from 2 to
                                    // 1, matching its new index in labels.
                                    labels.remove(position);
                                    cl_add_labels.removeViewAt(position);
                                    updateTag();
                                } else {
                                    ToolUtils.showToast("删除标签失败");
                                }
                            } else {
                                ToolUtils.showToast("删除标签失败");
                            }
                        } catch (Exception e) {
                            ToolUtils.showToast("删除标签失败");
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Inflates one label chip, wires its select, edit and delete handlers, and inserts it just
     * before the input box. The caller must already have appended the matching Label to labels.
     */
    private void addLabelView(String title) {
        LinearLayout labelView = (LinearLayout) LayoutInflater.from(this).inflate
                (R.layout.rw_notice_item, null);
        TextView textView = (TextView) labelView.findViewById(R.id.label_text);
        ImageView deleteView = (ImageView) labelView.findViewById(R.id.label_del);
        // The insert index is the child count minus one, which is the input box's slot. Example:
        // with L0, L1 and the input present the count is 3, so the new chip goes to index 2, the
        // input moves to 3, and labels.get(2) is the label just appended.
        textView.setText(title);

        // 输入框总在最后，新标签插在它前面
        int position = cl_add_labels.getChildCount() - 1 >= 0 ? cl_add_labels.getChildCount() -
                1 : 0;

        // 是否选中
        if (selected != null && selected.contains(labels.get(position))) {
            // Chips for labels already in selected start in the highlighted style.
            labelView.setBackgroundResource(R.drawable.rw_label_bg_selected);
            textView.setTextColor(Color.WHITE);
        }

        // The tag is the chip's index, and updateTag rewrites it after a deletion.
        labelView.setTag(position);
        labelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local named selected holds the index from the tag and hides the field, so
                // the field is reached through TaskLabelSettingActivity.this.
                Integer selected = Integer.valueOf(v.getTag().toString());
                LogUtils.d("selected-->" + selected);
                // A visible delete icon means the chip is in edit mode, where a tap does not
                // change the selection.
                if (v.findViewById(R.id.label_del).getVisibility() == View.GONE) {
                    //在非编辑模式下点击选择标签
                    if (TaskLabelSettingActivity.this.selected != null) {//选中标签
                        // Toggles membership and switches between the plain and highlighted looks
                        // to match.
                        if (TaskLabelSettingActivity.this.selected.contains(labels.get(selected))) {
                            TaskLabelSettingActivity.this.selected.remove(labels.get(selected));
                            v.setBackgroundResource(R.drawable.rw_label_bg);
                            TextView textView = (TextView) v.findViewById(R.id.label_text);
                            textView.setTextColor(Color.BLACK);
                        } else {
                            TaskLabelSettingActivity.this.selected.add(labels.get(selected));
                            v.setBackgroundResource(R.drawable.rw_label_bg_selected);
                            TextView textView = (TextView) v.findViewById(R.id.label_text);
                            textView.setTextColor(Color.WHITE);
                        }

                        print(TaskLabelSettingActivity.this.selected);
                    }
                }
            }
        });
        labelView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //长按
                // view变色，显示删除按钮
                if (v.findViewById(R.id.label_del).getVisibility() == View.GONE) {
                    // Entering edit mode: the chip is highlighted, its delete icon appears, and
                    // clicks move from the chip to its text, whose listener leaves edit mode.
                    v.setBackgroundResource(R.drawable.rw_label_bg_selected);
                    v.findViewById(R.id.label_del).setVisibility(View.VISIBLE);
                    TextView textView = (TextView) v.findViewById(R.id.label_text);
                    textView.setTextColor(Color.WHITE);
                    textView.setClickable(true);
                    v.setClickable(false);
                }
                return false;
            }
        });
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete icon's parent is the chip, and its tag gives the index to delete. The
                // chip stays on screen until the server confirms.
                if (v.getParent() instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) v.getParent();
                    final int position = Integer.parseInt(parent.getTag().toString());

                    deleteLabel(position);
                } else {
                    LogUtils.e("the parent is not a ViewGroup");
                }
            }
        });
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getParent() instanceof ViewGroup) {
                    // Leaving edit mode: the text stops taking clicks and the chip takes them
                    // again, so the next tap selects.
                    v.setClickable(false);
                    ViewGroup parent = (ViewGroup) v.getParent();
                    final int position = Integer.parseInt(parent.getTag().toString());
                    // 已经是编辑模式
                    parent.findViewById(R.id.label_del).setVisibility(View.GONE);
                    parent.setClickable(true);
                    //选中标签
                    if (TaskLabelSettingActivity.this.selected != null) {
                        // Only unselected chips return to the plain look; selected ones keep the
                        // highlighted background and white text.
                        if (!TaskLabelSettingActivity.this.selected.contains(labels.get(position))) {
                            parent.setBackgroundResource(R.drawable.rw_label_bg);
                            ((TextView) v).setTextColor(Color.BLACK);
                        }

                        print(TaskLabelSettingActivity.this.selected);
                    }
                } else {
                    LogUtils.e("the parent is not a ViewGroup");
                }
            }
        });
        // While the text is not clickable, taps on it fall through to the chip's own listener.
        textView.setClickable(false);
        cl_add_labels.addView(labelView, position);
    }

    /**
     * Rewrites every child's tag to its current index, the input box included, so tags keep
     * matching indices in labels after a removal.
     */
    private void updateTag() {
        int count = cl_add_labels.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = cl_add_labels.getChildAt(i);
            view.setTag(i);
        }
    }

    /**
     * Width of the default display in pixels, read through the WindowManager.
     */
    public int getScreenWidth() {
        WindowManager wm = (WindowManager) getBaseContext().getSystemService(WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;

    }

    /**
     * Writes each label name to the debug log, one line per label.
     */
    private void print(ArrayList<Label> array) {
        for (int i = 0; i < array.size(); i++) {
            LogUtils.d(array.get(i).getLabel_name());
        }
    }
}
