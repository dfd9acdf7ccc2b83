/*
 * Lets an employee change their internal mobile number after SMS verification. onCreate parses the
 * employee details from the "obj" extra, and getData copies them into fields, along with the
 * current number from the "phoneNum" extra. The code button runs getAuthCode, which requests an
 * SMS code and drives a one-second countdown on the button. The commit button runs checkAuthcode,
 * which verifies the entered code and, only when the verification succeeds, calls putDataToServer
 * to post the new number together with the unchanged other details. The progress dialog opened in
 * checkAuthcode is closed by whichever callback ends that chain.
 */
package com.syvovio.camp.touchc.personal.detail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.modules.CustomClearEditText;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.cloudencrypt.TEA;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.kcore.utils.ToolsUtil;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑内部手机号Activity
 */
public class PersonalSSOEditPhoneNumActivity extends BaseActivity implements View.OnClickListener{

    @ViewInject(R.id.navImgBack)
    private ImageView navImgBack;
    @ViewInject(R.id.phone_num)
    private CustomClearEditText phone_num;
    @ViewInject(R.id.code_obtain)
    private TextView code_obtain;
    @ViewInject(R.id.verify_code)
    private CustomClearEditText verify_code;
    @ViewInject(R.id.commit)
    private TextView commit;
    /**
     * Employee number read from "PERNR"; putDataToServer sends it as "empno".
     */
    private String id;
    private String phoneNum;//手机号
    private JSONObject obj;
    private String address;//地址
    private String phoneNumOffice;//办公电话
    private String phoneNumCompany;//公司电话
    private String phoneNumSpare;//备用手机号
    private String attr;//扩展字段
    /**
     * True from the moment an SMS request starts until the request fails or the countdown ends;
     * while it is true, getAuthCode returns at once, so repeated taps cannot send another SMS.
     */
    private boolean isGettingCode = false;
    /**
     * Created in checkAuthcode and dismissed by putDataToServer's callbacks, so putDataToServer
     * must only run after checkAuthcode has assigned it.
     */
    CProgressDialog dialog;
    /**
     * Keeps the handler that drives the countdown so onDestroy can drop its pending runnable.
     */
    private Handler countHandler;

    /**
     * 短信验证码接口URL
     */
    private String url ;
    /**
     * Seconds left on the countdown; each successful SMS request resets it to 60.
     */
    private int count = 60;
    /*
	views存放 扩展字段的EditText的集合
	 */
    private List<EditText> views = new ArrayList<EditText>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_activity_personal_ssoinfo_edit_phonenum);
        // Endpoint for both SMS calls, getSms and checkAuthcode; putDataToServer posts to its own
        // URL instead.
        url = SysUtil.getUrl("cloudUserApi");

        try {
            // If the extra is not valid JSON, getData is skipped and every detail field stays
            // null.
            obj = new JSONObject(getIntent().getStringExtra("obj"));
            getData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        navImgBack.setOnClickListener(this);
        code_obtain.setOnClickListener(this);
        commit.setOnClickListener(this);
    }

    /**
     * obj为该员工的所以详细信息
     */
    private void getData() {
        try {
            JSONObject jsonObject = obj;
            LogUtils.i("员工详情====");
            // getString throws when a key is missing. All six values are read before any view is
            // touched, so one missing key sends control to the outer catch and leaves phone_num
            // empty.
            id = jsonObject.getString("PERNR");
            phoneNum = getIntent().getStringExtra("phoneNum");
            phoneNumOffice = jsonObject.getString("office");
            phoneNumSpare = jsonObject.getString("Spare_Mobile");
            phoneNumCompany = jsonObject.getString("company");
            address = jsonObject.getString("Address");

            // The value "[]" is treated as an empty field; the same rule applies to each detail
            // below.
            if (id.equals("[]")) {
                id = "";
            }
            if(phoneNum.equals("[]")){
                phoneNum = "";
            }
            phone_num.setText(phoneNum);
            // Puts the cursor after the prefilled number.
            phone_num.setSelection(phoneNum.length());
            if (phoneNumOffice.equals("[]")) {
                phoneNumOffice = "";
            }
            if (phoneNumSpare.equals("[]")) {
                phoneNumSpare = "";
            }
            if (phoneNumCompany.equals("[]")) {
                phoneNumCompany = "";
            }
            if (address.equals("[]")) {
                address = "";
            }

            // Extension fields are read only when "attr" is a JSON object; otherwise views stays
            // empty and putDataToServer sends an empty attr string.
            if( jsonObject.get("attr") instanceof JSONObject){
                try {
                    JSONObject newObject = new JSONObject();
                    JSONObject js = jsonObject.getJSONObject("attr");
                    LogUtils.i(js.toString());
                    // 为每个扩展字段创建一个输入框
                    Iterator<String> keyIter = js.keys();
                    while (keyIter.hasNext()) {
                        String key = keyIter.next();
                        LogUtils.i(key);
                        String value = js.getString(key);
                        LogUtils.i(value);
                        // Each EditText carries one value and its hint into views; putDataToServer
                        // later reads both back.
                        EditText tv_value = new EditText(context);
                        tv_value.setText(value);
                        // The first two characters of the key become the label, e.g. a key
                        // starting with "腾讯" gives the hint "请输入腾讯微博". A key shorter than two
                        // characters throws StringIndexOutOfBoundsException, which this inner
                        // catch does not handle, so the outer catch absorbs it and stops the loop.
                        String name = key.substring(0, 2);
                        if (name.equals("腾讯") || name.equals("新浪")) {
                            name = name + "微博";
                        }
                        // putDataToServer reads the label back from characters 3 to 5 of this
                        // hint, so the three-character "请输入" prefix must stay as it is.
                        tv_value.setHint("请输入" + name);
                        views.add(tv_value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navImgBack:
                this.finish();
                break;
            case R.id.code_obtain:
                //发送验证码
                getAuthCode();
                break;
            case R.id.commit:
                checkAuthcode();
                break;
            default:
                break;
        }

    }

    /**
     * 获取验证码
     */
    private void getAuthCode() {
        if (!NetWorkUtil.isConnect(context)) {
            Toast.makeText(this, R.string.exception_network, Toast.LENGTH_SHORT).show();
            return;
        } else {
            /* 判断是否是发送验证码状态*/
            if (isGettingCode)
                return;
            /* 判断输入的是否为空*/
            if (phone_num.getText().toString() == null || phone_num.getText().toString().equals("")) {
                phone_num.setShakeAnimation();

                ToolsUtil.showToast("手机号不能为空");
                return;
            }
            // Set before sending so that taps made during the request return early; every failure
            // path below sets it back to false.
            isGettingCode = true;
            code_obtain.setText("正在获取");
            // This local obj shadows the field, so the employee details are not touched.
            JSONObject obj = new JSONObject();
            try {
                obj.put("action", "getSms");
                obj.put("phone", phone_num.getText().toString());
                obj.put("pkgName", "com.syvovio.camp");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            HttpUtils httpUtils = SysUtil.getHttpUtils();
            RequestParams params = SysUtil.getRequestParams();
            // The request JSON is TEA-encrypted into the "json" query parameter of a GET request,
            // and onSuccess decrypts the reply before parsing it.
            params.addQueryStringParameter("json", TEA.encrypt(obj.toString()));
            httpUtils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

                @Override
                public void onFailure(HttpException error, String msg) {
                    isGettingCode = false;
                    error.printStackTrace();
                    code_obtain.setText(R.string.get_verify_code);
                }

                @Override
                public void onSuccess(ResponseInfo<String> arg0) {
                    try {
                        JSONObject object = new JSONObject(TEA.decrypt(arg0.result));
                        LogUtils.d("获取验证码:" + object);
                        String code = object.getString("code");
                        String msg = object.getString("msg");
                        // "0x0000" is the success code for both SMS calls in this class.
                        if (code.equals("0x0000")) {
                            final Handler handler = new Handler();
                            countHandler = handler;
                            count = 60;
                            // With count at 60, the first run, made straight away, shows 59; each
                            // later run a second apart shows one less. When count reaches 1, the
                            // next run resets the button and clears isGettingCode, about 59
                            // seconds after the reply.
                            final Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (count <= 1) {
                                        isGettingCode = false;
                                        code_obtain.setText(R.string.get_verify_code);
                                        code_obtain.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_btn_red));
                                    } else {
                                        count--;
                                        isGettingCode = true;
                                        code_obtain.setText("获取（" + count + "）");
                                        code_obtain.setBackgroundColor(getResources().getColor(R.color.verify_button_code_bg_press_color));
                                        // The runnable reposts itself, so the countdown keeps
                                        // going until the count <= 1 branch stops it.
                                        handler.postDelayed(this, 1000);
                                    }
                                }
                            };
                            runnable.run();
                        } else {
                            isGettingCode = false;
                            // Known error codes replace the server message with a local one; for
                            // any other code the server's own msg is shown.
                            if (code.equals("0x1011")) {
                                msg = "手机号格式不正确";
                            } else if (code.equals("0x0041")) {
                                msg = "验证码发送失败";
                            } else if (code.equals("0x1031")) {
                                msg = "短信发送次数已达上限";
                            }
                            Toast.makeText(PersonalSSOEditPhoneNumActivity.this, msg, Toast.LENGTH_SHORT).show();
                            code_obtain.setText(R.string.get_verify_code);
                            code_obtain.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_btn_red));
                        }

                    } catch (Exception e) {
                        // A decrypt or parse failure resets the button the same way a rejected
                        // request does.
                        isGettingCode = false;
                        e.printStackTrace();
                        code_obtain.setText(R.string.get_verify_code);
                        code_obtain.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_btn_red));
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        if (countHandler != null) {
            // Removes the pending countdown runnable so it no longer updates the button once the
            // activity has been destroyed.
            countHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Checks the network, a non-empty number, the mobile format and a non-empty code, in that
     * order; the first check that fails returns before any request is made.
     */
    private void checkAuthcode() {
        if (!NetWorkUtil.isConnect(context)) {
            ToolsUtil.showToast(getResources().getString(R.string.exception_network));
            return;
        } else {
            JSONObject obj = new JSONObject();
            try {
                obj.put("action", "checkAuthcode");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (phone_num.getText().toString().equals("")) {
                phone_num.setShakeAnimation();
                ToolsUtil.showToast("手机号不能为空");
                return;
            } else if (SysUtil.isMobile(phone_num.getText().toString())) {
                try {
                    obj.put("phone", phone_num.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (TextUtils.isEmpty(verify_code.getText().toString())) {
                    verify_code.setShakeAnimation();
                    ToolsUtil.showToast("验证码不能为空");
                    return;
                } else {
                    try {
                        obj.put("authCode", verify_code.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The dialog cannot be cancelled by an outside touch and stays up through
                    // verification and, on success, through the save in putDataToServer.
                    dialog = new CProgressDialog(context);
                    dialog.show();
                    dialog.setCanceledOnTouchOutside(false);
                    HttpUtils httpUtils = SysUtil.getHttpUtils();
                    // The request is a POST whose encrypted JSON goes through getJsonParams, while
                    // getSms uses a query string.
                    RequestParams params = SysUtil.getJsonParams(TEA.encrypt(obj.toString()));
                    httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                        @Override
                        public void onFailure(HttpException error, String msg) {
                            // A transport failure closes the dialog without showing a message.
                            dialog.dismiss();
                            error.printStackTrace();
                        }
                        @Override
                        public void onSuccess(ResponseInfo<String> arg0) {
                            try {
                                JSONObject object = new JSONObject(TEA.decrypt(arg0.result));
                                LogUtils.d("check authCode:" + object.toString());
                                String code = object.getString("code");
                                String msg = object.getString("msg");
                                if (code.equals("0x0000")) {
                                    // The dialog is left open here; putDataToServer's callbacks
                                    // close it.
                                    putDataToServer();
                                } else {
                                    if (code.equals("0x0042")) {
                                        msg = "验证码过期";
                                    } else if (code.equals("0x0043")) {
                                        msg = "验证码不存在";
                                    } else if (code.equals("0x0044")) {
                                        msg = "验证码错误";
                                    } else if (code.equals("0x0045")) {
                                        msg = "验证码不合法";
                                    }
                                    dialog.dismiss();
                                    Toast.makeText(PersonalSSOEditPhoneNumActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                dialog.dismiss();
                                Toast.makeText(PersonalSSOEditPhoneNumActivity.this, "请求数据失败，请您稍后重试", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            } else {
                phone_num.setShakeAnimation();
                ToolsUtil.showToast("手机号格式不正确");
                return;
            }
        }
    }

    /**
     * Turns the extension-field inputs into a "key☆value," string, then posts it with the new
     * number and the details loaded in getData to the "userinfo_modify" URL. It closes the dialog
     * and finishes with result code 21 when the reply's result is "success".
     */
    private void putDataToServer() {
        StringBuffer sbuffer;
        JSONObject jsonObject = new JSONObject();
        for (int i = 0; i < views.size(); i++) {
            // Characters 3 to 5 of the hint give the label, e.g. "请输入腾讯微博" gives "腾讯" and "请输入电话"
            // gives "电话".
            String str1 = views.get(i).getHint().toString().substring(3, 5);
            String str2 = views.get(i).getText().toString();
            LogUtils.i("view===" + i + ";   str1:" + str1);
            // Each key is the label plus the view's index, so repeated labels stay distinct, e.g.
            // "电话0" and "电话2". Views whose label matches none of the six branches are dropped.
            if (str1.equals("电话")) {
                try {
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
                    // "微博" is appended again because the two-character label cut it off.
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
        String js = jsonObject.toString();
        LogUtils.i("扩展字段==" + js);

        // 将扩展字段拼接为 key☆value, 形式的字符串
        try {
			/*
			 * 得到json对象中所有的key
			 */
            Iterator<?> keyIter = jsonObject.keys();
            sbuffer = new StringBuffer();
            while (keyIter.hasNext()) {
                String key = keyIter.next().toString();
                LogUtils.i(key);
                String value = jsonObject.getString(key);
                LogUtils.i(value);
				/*
				 * 去除所有空格后再传给服务器
				 */
                String value1 =value.replaceAll(" ", "");
                LogUtils.i(value1);
                String name = key.substring(0, 2);
                if (name.equals("腾讯") || name.equals("新浪")) {
                    name = name + "微博";
                }
                // Each pair becomes key☆value followed by a comma, with spaces removed from the
                // value, e.g. "QQ1" with "123 45" gives "QQ1☆12345,". The trailing comma is kept.
                sbuffer.append(key + "☆" +value1 + ",");
            }
            LogUtils.i("sbuffer==" + sbuffer.toString());
            attr = sbuffer.toString();
            LogUtils.i("attr==" + attr);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // A new HttpUtils with plain form body parameters is used here, and the reply is parsed
        // without TEA decryption.
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();

        // This local url shadows the SMS endpoint field.
        String url = SysUtil.getProperty("userinfo_modify");
        params.addBodyParameter("empno", id);
        params.addBodyParameter("tel", phone_num.getText().toString());
        // The other numbers are sent back in the same name☆value, comma-separated form, using the
        // values loaded in getData.
        params.addBodyParameter("other_tel", "办公电话☆" + phoneNumOffice + ",备用手机号☆" + phoneNumSpare + ",公司电话☆" + phoneNumCompany);
        params.addBodyParameter("address", address);
        params.addBodyParameter("attr", attr);

        httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                arg0.printStackTrace();
                dialog.dismiss();
                Toast.makeText(PersonalSSOEditPhoneNumActivity.this, "请求数据失败，请您稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                // The dialog is dismissed before parsing, so a malformed reply is only logged and
                // the screen stays open with no message.
                dialog.dismiss();
                try {
                    JSONObject object = new JSONObject(arg0.result);
                    LogUtils.i("保存返回结果===" + object.toString());

                    JSONObject message = object.getJSONObject("message");
                    String result = message.getString("result");
                    LogUtils.i("result===" + result);
                    if (result.equals("success")) {
                        Toast.makeText(PersonalSSOEditPhoneNumActivity.this, "变更手机号码成功", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setAction("UPDATE_MY_INFORMATION_DATA");
                        PersonalSSOEditPhoneNumActivity.this.sendBroadcast(intent);
                        intent.putExtra("newPhoneNum", phone_num.getText().toString());
                        // Result code 21 with the "newPhoneNum" extra returns the saved number to
                        // the activity that started this one; the broadcast above was sent before
                        // that extra was added.
                        PersonalSSOEditPhoneNumActivity.this.setResult(21, intent);
                        PersonalSSOEditPhoneNumActivity.this.finish();
                    } else {
                        // Shows the result text after its first six characters; a result shorter
                        // than six characters throws, and the catch below absorbs it.
                        String msg = result.substring(6);
                        LogUtils.i("msg===" + msg);
                        Toast.makeText(PersonalSSOEditPhoneNumActivity.this, msg, Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
