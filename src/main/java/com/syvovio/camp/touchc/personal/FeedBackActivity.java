/*
 * Collects free-text feedback and posts it to the server. Input that is only whitespace shows a
 * toast and sends nothing. Otherwise a progress dialog is shown, and a JSON body with the text and
 * a fixed "ANDROID" source is POSTed to the URL SysUtil resolves for "feedback". Each callback
 * dismisses the dialog before reporting. Success closes the screen; failure keeps it open so the
 * text can be sent again.
 */
package com.syvovio.camp.touchc.personal;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 用户反馈
 *
 */
public class FeedBackActivity extends BaseActivity {

    @ViewInject(R.id.et_content)
    EditText etContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_activity_feedback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps Android from showing an options menu on this screen.
        return false;
    }

    @OnClick(R.id.txt_submit)
    public void onClickSubmit(View v) {
        // Trimming makes input of only spaces or newlines count as empty, so text like "  \n" is
        // rejected here.
        if (etContent.getText().toString().trim().equals("")) {
            Toast.makeText(context, R.string.exception_feedback_content_empty, Toast.LENGTH_SHORT).show();
        } else {
            final CProgressDialog dialog = new CProgressDialog(this);
            dialog.show();

            HttpUtils httpUtils = SysUtil.getHttpUtils();

            JSONObject object = new JSONObject();
            // The untrimmed text is sent, so leading and trailing whitespace reaches the server as
            // typed.
            object.put("content", etContent.getText().toString());
            object.put("source", "ANDROID");

            RequestParams params = SysUtil.getJsonParams(object.toString());
            httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("feedback"), params, new RequestCallBack<Object>() {
                @Override
                public void onSuccess(ResponseInfo<Object> responseInfo) {
                    dialog.dismiss();
                    Toast.makeText(context, R.string.exception_feedback_success, Toast.LENGTH_SHORT).show();
                    finish();
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                	dialog.dismiss();
                    try{
                        error.printStackTrace();
                        LogUtils.e(msg);
                        // The error message is read as a JSON object, and its "des" field is
                        // shown. A message that is not JSON, or any other exception while reading
                        // it, falls through to the generic failure toast below.
                        JSONObject json = JSONObject.parseObject(error.getMessage());
                        Toast.makeText(context, json.getString("des"), Toast.LENGTH_SHORT).show();
                    }catch(Exception e){
                        Toast.makeText(context, R.string.exception_feedback_fail, Toast.LENGTH_SHORT).show();
                    }

                }

            });

        }
    }

    @OnClick(R.id.txt_back)
    public void onClickNavClose(View view) {
        finish();
    }

}
