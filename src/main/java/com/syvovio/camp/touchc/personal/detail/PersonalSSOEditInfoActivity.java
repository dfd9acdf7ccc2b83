/*
 * Shows an employee's profile, taken from a JSON string in the launching intent, lets the user
 * edit phone numbers, the address and a list of extra contact rows, and posts the edits to a
 * server. onCreate parses the extra into obj and calls getData, which fills the fixed fields and
 * rebuilds one row for each entry under "attr". onActivityResult adds rows chosen in
 * CustomWheelViewActivity, or takes a new mobile number back from PersonalSSOEditPhoneNumActivity.
 * The save button calls putDataToServer, which turns the rows into the attr string and sends a
 * POST. The views list must mirror the rows inside ll_add, because saving reads only that list.
 */
package com.syvovio.camp.touchc.personal.detail;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.syvovio.camp.kcore.modules.view.CustomTipsDialog;
import com.syvovio.camp.touchc.personal.detail.addpicker.CustomWheelViewActivity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * * 描述:   员工详情编辑界面
 */
public class PersonalSSOEditInfoActivity extends BaseActivity {

    @ViewInject(R.id.navImgBack)
    private ImageView btn_back;
    @ViewInject(R.id.rl_user_name)
    private RelativeLayout rl_user_name;
    @ViewInject(R.id.user_name)
    private TextView user_name;
    @ViewInject(R.id.rl_user_id)
    private RelativeLayout rl_user_id;
    @ViewInject(R.id.user_id)
    private TextView user_id;
    @ViewInject(R.id.rl_user_ic)
    private RelativeLayout rl_user_ic;
    @ViewInject(R.id.user_ic)
    private TextView user_ic;
    @ViewInject(R.id.rl_user_bank)
    private RelativeLayout rl_user_bank;
    @ViewInject(R.id.user_bank)
    private TextView user_bank;
    @ViewInject(R.id.rl_user_email)
    private RelativeLayout rl_user_email;
    @ViewInject(R.id.user_email)
    private TextView user_email;
    /**
     * The mobile number is a read-only TextView; it changes only through the phone-editing screen
     * and the result-code-21 branch of onActivityResult.
     */
    @ViewInject(R.id.user_phonenumber)
    private TextView user_phonenumber;
    @ViewInject(R.id.rl_user_phonenumber)
    private RelativeLayout rl_user_phonenumber;
    @ViewInject(R.id.rl_user_phonenumber_office)
    private RelativeLayout rl_user_phonenumber_office;
    /**
     * The office, spare-mobile, company-phone and address fields are EditTexts that are edited in
     * place and read straight back in putDataToServer.
     */
    @ViewInject(R.id.user_phonenumber_office)
    private EditText user_phonenumber_office;
    @ViewInject(R.id.rl_user_spare_mobile)
    private RelativeLayout rl_user_spare_mobile;
    @ViewInject(R.id.user_spare_mobile)
    private EditText user_spare_mobile;
    @ViewInject(R.id.rl_user_phonenumber_company)
    private RelativeLayout rl_user_phonenumber_company;
    @ViewInject(R.id.user_phonenumber_company)
    private EditText user_phonenumber_company;
    @ViewInject(R.id.rl_user_address)
    private RelativeLayout rl_user_address;
    @ViewInject(R.id.user_address)
    private EditText user_address;
    @ViewInject(R.id.rl_user_ou)
    private RelativeLayout rl_user_ou;
    @ViewInject(R.id.user_ou)
    private TextView user_ou;
    @ViewInject(R.id.rl_user_position)
    private RelativeLayout rl_user_position;
    @ViewInject(R.id.user_position)
    private TextView user_position;
    /**
     * ll_add_other is made visible in getData; ll_add holds one inflated row for each extra
     * contact entry.
     */
    @ViewInject(R.id.ll_add_other)
    private LinearLayout ll_add_other;
    @ViewInject(R.id.ll_add)
    private LinearLayout ll_add;
    @ViewInject(R.id.tv_add_other)
    private TextView tv_add_other;
    @ViewInject(R.id.bt_save)
    private TextView bt_save;

    /**
     * Holds the value field of every extra row, in the order the rows were added. putDataToServer
     * uses each field's position here as the numeric suffix of its JSON key, so adding and
     * deleting rows must update this list and ll_add together.
     */
    private List<EditText> views = new ArrayList<EditText>();

    /**
     * 员工信息详情对象
     */
    private JSONObject obj;

    /**
     * Serialised extra-row data built by putDataToServer and sent as the "attr" body parameter; it
     * stays null until the first save.
     */
    private String attr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_activity_personal_ssoinfo_edit);
        try {
            // The "obj" extra must be a JSON object string. If parsing throws, getData is skipped
            // and every field keeps its layout default, though the listeners below are still
            // attached.
            obj = new JSONObject(getIntent().getStringExtra("obj"));
            getData();
        }catch (JSONException e){
            e.printStackTrace();
        }
        //返回键
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //点击电话号码
        rl_user_phonenumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取电话号码值
                String phoneNum = user_phonenumber.getText().toString();
                //进入编辑电话号码界面
                Intent intent = new Intent(PersonalSSOEditInfoActivity.this, PersonalSSOEditPhoneNumActivity.class);
                // The phone screen receives both the current number and the whole profile JSON;
                // its result comes back under request code 101.
                intent.putExtra("phoneNum",phoneNum);
                intent.putExtra("obj",obj.toString());
                startActivityForResult(intent,101);
            }
        });
        tv_add_other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalSSOEditInfoActivity.this, CustomWheelViewActivity.class);
                // Request code 100 marks a return from the wheel picker, which supplies the label
                // for a new extra row.
                startActivityForResult(intent,100);

            }
        });
        bt_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving is not blocked while a request is in flight; each tap builds a new dialog
                // and a new request.
                putDataToServer();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //启动customwheelview之后返回
        if (requestCode == 100 && resultCode == CustomWheelViewActivity.RESULT_WHEEL) {
            // The row is inflated without a parent; it is attached to ll_add further down, after
            // its listeners and input rules are set.
            final View tv = LayoutInflater.from(this).inflate(R.layout.tc_activity_personal_ssoinfo_edit_add, null);
            final EditText tv_value = (EditText) tv.findViewById(R.id.tv_value);
            final TextView tv_key = (TextView) tv.findViewById(R.id.tv_key);
            final ImageView btn_delete1 = (ImageView) tv.findViewById(R.id.btn_delete1);
            // The picked label comes back as the "wheelvalue" extra, and its toString() becomes
            // both the row's key text and the source of the hint.
            String name = data.getExtras().get("wheelvalue").toString();
            tv_key.setText(name);
            // The hint is always the three-character prompt prefix plus the label, and
            // putDataToServer relies on that: it reads the label back from hint characters 3 to 5.
            tv_value.setHint("请输入" + name);
            tv_value.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // toggleSoftInput opens the keyboard for the newly focused field when it is hidden.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

            // QQ rows take only digits through the numeric input type; setSingleLine(false)
            // follows it so the field is not forced to one line.
            if (name.equals("QQ")) {
                tv_value.setInputType(InputType.TYPE_CLASS_NUMBER);
                tv_value.setSingleLine(false);
            }
            //限制输入框不能输入汉字
            if (name.equals("微信") || name.equals("新浪微博") || name.equals("腾讯微博")) {
                tv_value.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int before,
                                                  int count) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Setting the filtered text fires this watcher again, but the second pass
                        // finds nothing to strip, so the equals check ends the recursion. Moving
                        // the selection to str.length() puts the caret at the end of the shortened
                        // text.
                        String editable = tv_value.getText().toString();
                        String str = stringFilter(editable.toString());
                        if (!editable.equals(str)) {
                            tv_value.setText(str);
                            tv_value.setSelection(str.length());
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
            // Registering the field in views is what makes this row part of the next save.
            views.add(tv_value);
            ll_add.addView(tv);


            btn_delete1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deleting a row needs confirmation; setCancelable(false) means the dialog
                    // closes only through one of its two buttons.
                    final CustomTipsDialog alertDialogView = new CustomTipsDialog(context, R.style.CustomTipsDialogStyle, R.layout.common_dialog_tips);
                    alertDialogView.setCancelable(false);
                    alertDialogView.show();
                    TextView tv_message = (TextView) alertDialogView.findViewById(R.id.tv_message);
                    tv_message.setText("删除后无法再恢复，确定要删除吗？");
                    Button btn1 = (Button) alertDialogView.findViewById(R.id.btn_cancle);
                    //取消
                    btn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialogView.dismiss();
                        }
                    });
                    Button btn2 = (Button) alertDialogView.findViewById(R.id.btn_confirm);
                    //确定
                    btn2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The view and its EditText are removed together, so later saves
                            // neither see nor renumber the deleted row.
                            ll_add.removeView(tv);
                            views.remove(tv_value);
                            alertDialogView.dismiss();
                        }
                    });
                }
            });

        }

        //从修改电话号码页面返回
        if (requestCode == 101 && resultCode == 21){
            // Result code 21 from the phone screen carries the new mobile number under
            // "newPhoneNum"; it only updates the display and is sent on the next save.
            String newPhoneNum = data.getExtras().get("newPhoneNum").toString();
            user_phonenumber.setText(newPhoneNum);
        }

    }

    /**
     * 读取本地的数据
     */
    private void getData(){

        // The editable contact rows are always shown. The read-only rows further down are made
        // visible only when their value is not "[]".
        ll_add_other.setVisibility(View.VISIBLE);
        rl_user_phonenumber.setVisibility(View.VISIBLE);
        rl_user_phonenumber_office.setVisibility(View.VISIBLE);
        rl_user_spare_mobile.setVisibility(View.VISIBLE);
        rl_user_phonenumber_company.setVisibility(View.VISIBLE);
        rl_user_address.setVisibility(View.VISIBLE);

        try {
            JSONObject jsonObject = obj;
            LogUtils.i("员工详情====");
            // "[]" is treated as the empty marker throughout. A non-empty ID number keeps its
            // first five characters, gets ten asterisks, and keeps everything from index 15 on.
            // For example, "ABCDEFGHIJKLMNOPQR" becomes "ABCDE**********PQR", and a 4-character
            // value becomes the value followed by ten asterisks.
            String ic=jsonObject.getString("ICNUM");
            if (!ic.equals("[]")) {
                ic=ic.substring(0, Math.min(5, ic.length()))+ "**********" + ic.substring(Math.min(15, ic.length()));
            }
            user_ic.setText(ic);
            String bank=jsonObject.getString("CARD");
            // The card number keeps only the characters from index 15 on, behind fifteen
            // asterisks, so a 19-digit number shows its last four digits.
            if (!bank.equals("[]")) {
                bank = "***************" + bank.substring(15);
            }
            user_bank.setText(bank);
            user_name.setText(jsonObject.getString("SNAME"));
            user_id.setText(jsonObject.getString("PERNR"));
            user_email.setText(jsonObject.getString("MAIL"));
            user_phonenumber.setText(jsonObject.getString("MOBILE"));
            // Each getString call throws JSONException when its key is absent. The outer catch
            // then stops the fill, leaving this and every later field unset.
            user_phonenumber_office.setText(jsonObject.getString("office"));
            user_spare_mobile.setText(jsonObject.getString("Spare_Mobile"));
            user_spare_mobile.setInputType(InputType.TYPE_CLASS_NUMBER);
            user_spare_mobile.setSingleLine(false);
            user_phonenumber_company.setText(jsonObject.getString("company"));
            user_ou.setText(jsonObject.getString("OU"));
            user_position.setText(jsonObject.getString("Postion"));
            user_address.setText(jsonObject.getString("Address"));
            // Visibility is decided from the text now in each view, so these checks must run after
            // all the setText calls above.
            if (!user_name.getText().toString().equals("[]")) {
                rl_user_name.setVisibility(View.VISIBLE);
            }
            if (!user_id.getText().toString().equals("[]")) {
                rl_user_id.setVisibility(View.VISIBLE);
            }
            if (!user_ic.getText().toString().equals("[]")) {
                rl_user_ic.setVisibility(View.VISIBLE);
            }
            if (!user_bank.getText().toString().equals("[]")) {
                rl_user_bank.setVisibility(View.VISIBLE);
            }
            if (!user_email.getText().toString().equals("[]")) {
                rl_user_email.setVisibility(View.VISIBLE);
                // The email address is shown in lower case.
                String str_email = user_email.getText().toString().toLowerCase();
                user_email.setText(str_email);
            }
            // For editable fields, "[]" becomes an empty text plus a prompt hint, so the marker is
            // never sent back to the server as a value.
            if (user_phonenumber.getText().toString().equals("[]")) {
                user_phonenumber.setText("");
            }
            if (user_phonenumber_office.getText().toString().equals("[]")) {
                user_phonenumber_office.setText("");
                user_phonenumber_office.setHint("请输入办公电话");
            }
            if (user_spare_mobile.getText().toString().equals("[]")) {
                user_spare_mobile.setText("");
                user_spare_mobile.setHint("请输入备用手机号码");
            }
            if (user_phonenumber_company.getText().toString().equals("[]")) {
                user_phonenumber_company.setText("");
                user_phonenumber_company.setHint("请输入公司电话");
            }
            if (!user_ou.getText().toString().equals("[]")) {
                rl_user_ou.setVisibility(View.VISIBLE);
            }
            if (!user_position.getText().toString().equals("[]")) {
                rl_user_position.setVisibility(View.VISIBLE);
            }
            if (user_address.getText().toString().equals("[]")) {
                user_address.setText("");
                user_address.setHint("请输入地址");
            }
            // get("attr") throws if the key is missing, which the outer catch absorbs. Only an
            // object value produces extra rows; any other type is ignored.
            if (jsonObject.get("attr") instanceof JSONObject){
                try {
                    JSONObject jsonObject1 = new JSONObject();
                    jsonObject1 = jsonObject.getJSONObject("attr");
                    LogUtils.i(jsonObject1.toString());
                    // Each attr key is a label followed by an index, as written by
                    // putDataToServer. Its first two characters recover the label, and "微博" is
                    // added back for the two microblog labels. For example, "新浪微博3" becomes the
                    // label "新浪微博", matching the name the picker would have given.
                    Iterator keyIter = jsonObject1.keys();
                    while (keyIter.hasNext()) {
                        String key = (String) keyIter.next();
                        LogUtils.i(key);
                        String value = jsonObject1.getString(key);
                        LogUtils.i(value);
                        final View tv = LayoutInflater.from(this).inflate(R.layout.tc_activity_personal_ssoinfo_edit_add, null);
                        final EditText tv_value = (EditText) tv.findViewById(R.id.tv_value);
                        final TextView tv_key = (TextView) tv.findViewById(R.id.tv_key);
                        final ImageView btn_delete1 = (ImageView) tv.findViewById(R.id.btn_delete1);
                        // The stored value is put into the field before any filtering watcher is
                        // attached, so existing values are shown exactly as saved.
                        tv_value.setText(value);
                        String name = key.substring(0, 2);
                        if (name.equals("腾讯") || name.equals("新浪")) {
                            name = name + "微博";
                        }
                        tv_key.setText(name);
                        tv_value.setHint("请输入" + name);

                        if (name.equals("QQ")) {
                            tv_value.setInputType(InputType.TYPE_CLASS_NUMBER);
                            tv_value.setSingleLine(false);
                        }
                        //限制输入框不能输入汉字
                        if (name.equals("微信") || name.equals("新浪微博") || name.equals("腾讯微博")) {
                            tv_value.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int before,
                                                              int count) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    String editable = tv_value.getText().toString();
                                    String str = stringFilter(editable);
                                    if (!editable.equals(str)) {
                                        tv_value.setText(str);
                                        tv_value.setSelection(str.length());
                                    }
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                }
                            });
                        }
                        // Rows rebuilt from the profile join views in key-iteration order, ahead
                        // of any rows added later through the picker.
                        views.add(tv_value);
                        ll_add.addView(tv);
                        // This delete flow does the same as the one in onActivityResult: a
                        // confirmation dialog, then the row and its field are removed together.
                        btn_delete1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final CustomTipsDialog alertDialogView = new CustomTipsDialog(context, R.style.CustomTipsDialogStyle, R.layout.common_dialog_tips);
                                alertDialogView.setCancelable(false);
                                alertDialogView.show();
                                TextView tv_message = (TextView) alertDialogView.findViewById(R.id.tv_message);
                                tv_message.setText("删除后无法再恢复，确定要删除吗？");
                                Button btn1 = (Button) alertDialogView.findViewById(R.id.btn_cancle);
                                //取消
                                btn1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alertDialogView.dismiss();
                                    }
                                });
                                Button btn2 = (Button) alertDialogView.findViewById(R.id.btn_confirm);
                                //确定
                                btn2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ll_add.removeView(tv);
                                        views.remove(tv_value);
                                        alertDialogView.dismiss();
                                    }
                                });
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 发送信息到服务器
     */
    private void putDataToServer(){
        // Spaces are stripped from every phone and address value. The employee ID is sent as
        // displayed.
        final String id = user_id.getText().toString();
        final String phonenumber = user_phonenumber.getText().toString().replaceAll(" ","");
        final String phonenumber_office = user_phonenumber_office.getText().toString().replaceAll(" ","");
        final String spare_mobile = user_spare_mobile.getText().toString().replaceAll(" ","");
        final String phonenumber_company = user_phonenumber_company.getText().toString().replaceAll(" ","");
        final String address = user_address.getText().toString().replaceAll(" ","");
        JSONObject jsonObject = new JSONObject();
        // Each row's label is read back from its hint: characters 3 to 5 are the first two
        // characters after the three-character prompt. A hint of "请输入QQ" yields "QQ", and
        // "请输入新浪微博" yields "新浪".
        for (int i = 0; i < views.size(); i++) {
            String str1 = views.get(i).getHint().toString().substring(3, 5);
            String str2 = views.get(i).getText().toString();
            LogUtils.i("view===" + i + ";   str1:" + str1);
            if (str1.equals("电话")) {
                try {
                    // The key is the label plus the row's index in views. Two QQ rows at positions
                    // 0 and 3 become "QQ0" and "QQ3", so duplicate labels never overwrite each
                    // other in the JSON object. A row whose label matches none of the branches is
                    // left out.
                    jsonObject.put(str1 + i, str2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (str1.equals("地址")) {
                try {
                    jsonObject.put(str1 + i, str2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (str1.equals("微信")) {
                try {
                    jsonObject.put(str1 + i, str2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (str1.equals("QQ")) {
                try {
                    jsonObject.put(str1 + i, str2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (str1.equals("新浪")) {
                try {
                    // Both microblog labels get "微博" added back, which keeps the key prefix that
                    // getData uses to rebuild the full label.
                    jsonObject.put(str1 + "微博" + i, str2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (str1.equals("腾讯")) {
                try {
                    jsonObject.put(str1 + "微博" + i, str2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        final String js = jsonObject.toString();
        LogUtils.i("扩展字段==" + js);
        try {
            // Each entry is written as key, a ☆ separator, and the value with spaces removed,
            // followed by a comma; the trailing comma is kept. For example, {"QQ0":"12 34"} gives
            // "QQ0☆1234,", and no rows give an empty string.
            Iterator keyIter = jsonObject.keys();
            String key = null;
            String value = null;
            String value1 = null;
            String name = null;
            StringBuffer sbuffer = new StringBuffer();
            while (keyIter.hasNext()) {
                key = (String) keyIter.next();
                LogUtils.i(key);
                value = jsonObject.getString(key);
                LogUtils.i(value);
                value1 = value.replaceAll(" ", "");
                LogUtils.i(value1);
                name = key.substring(0, 2);
                if (name.equals("腾讯") || name.equals("新浪")) {
                    name = name + "微博";
                }
                sbuffer.append(key + "☆" + value1 + ",");
            }
            LogUtils.i("sbuffer==" + sbuffer.toString());
            // attr is built before the mobile number is checked, so it is refreshed even when the
            // save is refused.
            attr = sbuffer.toString();
            LogUtils.i("attr==" +  attr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An empty mobile number, after spaces are removed, is the only check that blocks the
        // request.
        if (phonenumber.equals("")) {
            Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
        } else {
            final CProgressDialog dialog = new CProgressDialog(this);
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            HttpUtils http = new HttpUtils();
            RequestParams params = new RequestParams();
            // The endpoint comes from the "userinfo_modify" property read by SysUtil.getProperty.
            String url = SysUtil.getProperty("userinfo_modify");
            params.addBodyParameter("empno", id);
            params.addBodyParameter("tel", phonenumber);
            // The three secondary numbers share one parameter in the same label☆value layout,
            // separated by commas. Empty values are still sent with their labels.
            params.addBodyParameter("other_tel", "办公电话☆" + phonenumber_office + "," + "备用手机号☆" + spare_mobile + "," + "公司电话☆" + phonenumber_company);
            params.addBodyParameter("address", address);
            params.addBodyParameter("attr", attr);
            // xUtils delivers these callbacks on the main thread, which lets them dismiss the
            // dialog, show toasts and finish the activity directly.
            http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                @Override
                public void onFailure(HttpException error, String msg) {
                    error.printStackTrace();
                    dialog.dismiss();
                    Toast.makeText(PersonalSSOEditInfoActivity.this, "请求数据失败，请您稍后重试", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(ResponseInfo<String> arg0) {
                    try {
                        JSONObject object = new JSONObject(arg0.result);
                        LogUtils.i("保存返回结果===" + object.toString());
                        // The response must hold a "message" object with a "result" string. A
                        // missing key or unparseable body goes to the catch, which dismisses the
                        // dialog and shows the generic failure toast.
                        JSONObject message = object.getJSONObject("message");
                        String result = message.getString("result");
                        LogUtils.i("result===" + result);
                        if (result.equals("success")) {
                            Toast.makeText(PersonalSSOEditInfoActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent();
                            // On success, this broadcast lets any receiver registered for
                            // UPDATE_MY_INFORMATION_DATA refresh before the activity closes.
                            intent.setAction("UPDATE_MY_INFORMATION_DATA");
                            sendBroadcast(intent);
                            dialog.dismiss();
                            finish();
                        } else {
                            // For any result other than "success", the first six characters are
                            // dropped and the rest is shown as the error message. The screen stays
                            // open so the user can retry.
                            String msg = result.substring(6);
                            LogUtils.i("msg===" + msg);
                            Toast.makeText(PersonalSSOEditInfoActivity.this, msg, Toast.LENGTH_LONG).show();
                            dialog.dismiss();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        dialog.dismiss();
                        Toast.makeText(PersonalSSOEditInfoActivity.this, "请求数据失败，请您稍后重试", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * 正则表达式过滤汉字
     */
    public static String stringFilter(String str) throws PatternSyntaxException {
        // The class matches one character in the range U+4E00 to U+9FA5, the common CJK unified
        // ideographs.
        String regEx = "[\u4e00-\u9fa5]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        // Every matching character is removed, then leading and trailing whitespace is trimmed, so
        // "ab中c " becomes "abc". A string with no matches still loses its outer whitespace, so the
        // watchers also rewrite text that only gains a trailing space.
        return m.replaceAll("").trim();
    }
}
