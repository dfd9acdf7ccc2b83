/*
 * A read-only screen that loads the signed-in user's profile with a GET to "sso_fca_userinfo" and
 * fills seven label rows from it. onCreate binds every view with findViewById, wires the back
 * arrow and starts the request at once. On success, the "message" object's fields go into the
 * TextViews, and each row is made visible only when its text ended up non-empty. A transport
 * failure, a parse error or a missing "message" object all end in the same retry toast.
 */
package com.syvovio.camp.touchc.personal.detail;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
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

public class PersonalFCAInfoActivity extends BaseActivity {

	private ImageView btn_back;
	private TextView user_loginname, user_name, user_id, user_company,
			user_organization, user_email, user_phone;
	/**
	 * These row containers are only ever set to VISIBLE here, never hidden, so a row with empty
	 * text keeps whatever visibility the layout gives it.
	 */
	private RelativeLayout rl_user_loginname, rl_user_name, rl_user_id,
			rl_user_company, rl_user_organization, rl_user_email,
			rl_user_phone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_activity_personal_fcainfo);
		user_loginname = (TextView) findViewById(R.id.user_loginname);
		user_name = (TextView) findViewById(R.id.user_name);
		user_id = (TextView) findViewById(R.id.user_id);
		user_company = (TextView) findViewById(R.id.user_company);
		user_organization = (TextView) findViewById(R.id.user_organization);
		user_email = (TextView) findViewById(R.id.user_email);
		user_phone = (TextView) findViewById(R.id.user_phone);
		rl_user_loginname = (RelativeLayout) findViewById(R.id.rl_user_loginname);
		rl_user_name = (RelativeLayout) findViewById(R.id.rl_user_name);
		rl_user_id = (RelativeLayout) findViewById(R.id.rl_user_id);
		rl_user_company = (RelativeLayout) findViewById(R.id.rl_user_company);
		rl_user_organization = (RelativeLayout) findViewById(R.id.rl_user_organization);
		rl_user_email = (RelativeLayout) findViewById(R.id.rl_user_email);
		rl_user_phone = (RelativeLayout) findViewById(R.id.rl_user_phone);
		btn_back = (ImageView) findViewById(R.id.navImgBack);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PersonalFCAInfoActivity.this.finish();
			}
		});
		getDataFromServer();
	}

	private void getDataFromServer() {
		final CProgressDialog dialog = new CProgressDialog(context);
		dialog.show();

		// A fresh client rather than the shared one from SysUtil. Cache size 0 keeps this GET from
		// being answered from the response cache, so reopening the screen fetches current data.
		HttpUtils http = new HttpUtils();
		http.configHttpCacheSize(0);
		RequestParams params = SysUtil.getJsonParams(null);
		String url = SysUtil.getUrl("sso_fca_userinfo");
		http.send(HttpRequest.HttpMethod.GET, url,
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
                        dialog.dismiss();
						error.printStackTrace();
						Toast.makeText(PersonalFCAInfoActivity.this,
								"请求数据失败，请您稍后重试", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> result) {
                        dialog.dismiss();
						try {
							LogUtils.i("result" + "====" + result.result);
							JSONObject allObj = JSONObject
									.parseObject(result.result);
							// If "message" is absent, obj is null and the log line below throws;
							// the catch then shows the retry toast and no row is revealed.
							JSONObject obj = allObj.getJSONObject("message");
							LogUtils.i("员工详情" + "====" + obj.toString());
							// A field missing from the object yields null, which a TextView shows
							// as empty text, so the matching row stays unrevealed in the checks
							// that follow.
							user_loginname.setText(obj.getString("LoginName"));
							user_name.setText(obj.getString("UserName"));
							user_id.setText(obj.getString("EmployeeCode"));
							user_company.setText(obj.getString("TenantName"));
							user_organization.setText(obj
									.getString("OrganizationName"));
							user_email.setText(obj.getString("Email"));
							user_phone.setText(obj.getString("Mobile"));
							// The visibility checks read back the text just set. Login name, user
							// name and email are also lowercased, e.g. "AbC01" becomes "abc01".
							if (!user_loginname.getText().toString().equals("")) {
								rl_user_loginname.setVisibility(View.VISIBLE);
								user_loginname.setText(user_loginname.getText()
										.toString().toLowerCase());
							}
							if (!user_name.getText().toString().equals("")) {
								rl_user_name.setVisibility(View.VISIBLE);
								user_name.setText(user_name.getText()
										.toString().toLowerCase());
							}
							// Employee code, company, organization and phone keep their original
							// case; only their rows are revealed.
							if (!user_id.getText().toString().equals("")) {
								rl_user_id.setVisibility(View.VISIBLE);
							}
							if (!user_company.getText().toString().equals("")) {
								rl_user_company.setVisibility(View.VISIBLE);
							}
							if (!user_organization.getText().toString()
									.equals("")) {
								rl_user_organization.setVisibility(View.VISIBLE);
							}
							if (!user_email.getText().toString().equals("")) {
								rl_user_email.setVisibility(View.VISIBLE);
								user_email.setText(user_email.getText()
										.toString().toLowerCase());
							}
							if (!user_phone.getText().toString().equals("")) {
								rl_user_phone.setVisibility(View.VISIBLE);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(PersonalFCAInfoActivity.this,
									"请求数据失败，请您稍后重试", Toast.LENGTH_SHORT).show();
						}
					}
				});
	}
}
