/*
 * Decides where the app goes after the splash screen by checking this handset with the server.
 * verifyDevice reads the telephony device ID and posts the stored token to the "device" URL with
 * that ID filled in. On success it routes to LockConfirmActivity or LoginActivity by the same
 * token and LOCK_CONTROL rule used when offline. Failures write a message to msg and reveal
 * button_retry, whose click hides itself and calls verifyDevice again; a few server error codes
 * instead wipe stored login data and open login. handler keeps the pending request so
 * onBackPressed can cancel it.
 */
package com.syvovio.camp.touchc.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 登录验证设备
 */
public class VerifyDeviceActivity extends BaseActivity {

	@ViewInject(R.id.msg)
	private TextView msg;
	@ViewInject(R.id.button_retry)
	private Button button_retry;

	/**
	 * Last request started by verifyDevice; it stays null until the first online attempt and is
	 * only cancelled from onBackPressed.
	 */
	private HttpHandler<?> handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_activity_verify_device);

		verifyDevice();

		button_retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				msg.setText("设备安全验证中...");
				// Hidden while a request is in flight so a second one cannot be started; every
				// failure branch below shows it again.
				button_retry.setVisibility(View.GONE);
				verifyDevice();
			}
		});
	}

	/** 【验证设备】 */
	private void verifyDevice() {
		// -------------------- 判断网络是否连接 -----------------------
		if (!NetWorkUtil.isConnect(context)) {
			// Offline there is no server check: an empty token goes to login, otherwise the
			// lock-screen rule below picks the page, and the method returns before any device
			// lookup.
			if (SysUtil.getToken().equals("")) {
				startActivity(new Intent(context, LoginActivity.class));
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
			} else {
				// 如果是“锁屏登录”
				if (getSharedPreferences("LOCK_CONTROL", Context.MODE_PRIVATE).getBoolean("LOGIN_ISLOCK", false)
						&& getSharedPreferences("LOCK_CONTROL", Context.MODE_PRIVATE).getInt("LOGIN_WAY", 0) == 2) {
					// Lock confirmation only when LOGIN_ISLOCK is true and LOGIN_WAY equals 2; any
					// other combination, including missing keys (defaults false and 0), opens
					// login.
					startActivity(new Intent(context, LockConfirmActivity.class));
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					finish();
				} else {
					startActivity(new Intent(context, LoginActivity.class));
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					finish();
				}
			}
			return;
		}
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = null;
		// getDeviceId can throw SecurityException without the phone permission; it is caught so
		// deviceId stays null and is handled below.
		try {
			deviceId = tm != null ? tm.getDeviceId() : null;
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		final String tmDevice = deviceId;
		// A null ID, from no telephony service, no permission or no reported ID, stops here with a
		// retry prompt, so the request is never sent without an ID.
		if (tmDevice == null) {
			msg.setText("检测设备失败，请稍后再试");
			button_retry.setVisibility(View.VISIBLE);
			return;
		}

		HttpUtils httpUtils = SysUtil.getHttpUtils();

		com.alibaba.fastjson.JSONObject obj = new com.alibaba.fastjson.JSONObject();
		obj.put("token", SysUtil.getToken());
		RequestParams params = SysUtil.getJsonParams(obj.toString());

		// The "{deviceId}" placeholder in the configured URL is replaced with the ID, while the
		// token travels in the JSON body.
		handler = httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("device").replaceAll("\\{deviceId\\}", tmDevice),
				params, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						try {
							com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject
									.parseObject(responseInfo.result);
							LogUtils.d("verifyDevice success:" + jsonObject);
							String code = jsonObject.getString("code");
							String msgJson = jsonObject.getString("msg");

							// code arrives as a string; if it is absent or not numeric, parseInt
							// throws and the catch shows the generic failure message.
							if (Integer.parseInt(code) == 200) {
								// Same routing as the offline branch, so a verified device ends on
								// the same page it would reach offline.
								if (SysUtil.getToken().equals("")) {
									startActivity(new Intent(context, LoginActivity.class));
									overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
									finish();
								} else {
									// 如果是“锁屏登录”
									if (getSharedPreferences("LOCK_CONTROL", Context.MODE_PRIVATE).getBoolean("LOGIN_ISLOCK", false)
											&& getSharedPreferences("LOCK_CONTROL", Context.MODE_PRIVATE).getInt("LOGIN_WAY", 0) == 2) {
										startActivity(new Intent(context, LockConfirmActivity.class));
										overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
										finish();
									} else {
										startActivity(new Intent(context, LoginActivity.class));
										overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
										finish();
									}
								}
							} else {
								// Any non-200 code shows the server's msg text as is, together
								// with the retry button.
								msg.setText(msgJson);
								button_retry.setVisibility(View.VISIBLE);
							}

						} catch (Exception e) {
							e.printStackTrace();
							msg.setText("检测设备失败，请稍后再试");
							button_retry.setVisibility(View.VISIBLE);
						}

					}

					@Override
					public void onFailure(HttpException error, String msgJson) {
						try {
							LogUtils.e("verifyDevice failure:" + msgJson);
							// The error body is expected to be JSON with a numeric code; anything
							// that cannot be parsed lands in the catch with the generic message.
							com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject
									.parseObject(msgJson);
							int stateCode = jsonObject.getIntValue("code");

							// These three codes reset local state: the main preferences are
							// cleared but IS_FIRST_USE is written back as false, so the welcome
							// screen skips the introduction next time. The approval, FCA and
							// LOCK_CONTROL stores are then cleared before login opens.
							if (stateCode == 6000103 || stateCode == 2000203 || stateCode == 2000202) {
								SysUtil.getSp(context).edit().clear().putBoolean("IS_FIRST_USE", false).commit();
								getSharedPreferences("Approval_Mobile_Shared", Context.MODE_PRIVATE).edit().clear().apply();
								getSharedPreferences("FCA_Mobile_Shared", Context.MODE_PRIVATE).edit().clear().apply();
								context.getSharedPreferences("LOCK_CONTROL", Context.MODE_PRIVATE).edit().clear().apply();
								startActivity(new Intent(context, LoginActivity.class));
								overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
								finish();
							} else {
								msg.setText("检测设备失败，请稍后再试");
								button_retry.setVisibility(View.VISIBLE);
							}

						} catch (Exception e) {
							e.printStackTrace();
							msg.setText("检测设备失败，请稍后再试");
							button_retry.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	@Override
	public void onBackPressed() {
		// handler is still null if back is pressed before any request was sent, for example when
		// offline or when no device ID was found.
		if (handler != null)
			handler.cancel();
		super.onBackPressed();
	}

}
