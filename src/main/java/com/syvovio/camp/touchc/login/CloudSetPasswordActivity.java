/*
 * Lets a user who arrived with a phone number and verification code choose a new password, then
 * signs them in automatically through a chain of four requests: reset the password, log in with
 * it, exchange the login token, and register the handset. Each step starts only from the previous
 * step's success callback. The same progress dialog is passed down the chain so whichever step
 * ends the flow can dismiss it. Once a request has started, every path that does not leave the
 * screen dismisses the dialog and re-enables the commit button for a retry.
 */
package com.syvovio.camp.touchc.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.modules.CustomClearEditText;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.cloudencrypt.Blowfish;
import com.syvovio.camp.kcore.modules.cloudencrypt.TEA;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.kcore.utils.ToolsUtil;
import com.syvovio.camp.touchc.MainActivity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 重置密码
 */
public class CloudSetPasswordActivity extends BaseActivity implements
		View.OnClickListener {

	@ViewInject(R.id.navImgBack)
	private ImageView navImgBack;

	@ViewInject(R.id.commit)
	private TextView commit;

	@ViewInject(R.id.input_first_password)
	private CustomClearEditText input_first_password;

	@ViewInject(R.id.input_second_password)
	private CustomClearEditText input_second_password;

	/**
	 * Cloud user API endpoint, used by both the reset request and the login request; the exchange
	 * and bind steps use their own URLs.
	 */
	private String url;
	/**
	 * Read from the launching Intent's extras; sent in the reset request and reused as the login
	 * account name.
	 */
	private String phone;
	private String authCode;

	private SharedPreferences sp;
	/**
	 * Read once in onCreate from the LOCK_CONTROL preferences, defaulting to 0; a value of 0 sends
	 * the user to lock setup after binding whenever locking is on.
	 */
	private int login_way_flag;

	/**
	 * Holds the account id that was stored before this screen logs in, so bindDevice can tell
	 * whether a different account has just signed in.
	 */
	private String cloud_user_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_activity_setpassword);

		url = SysUtil.getUrl("cloudUserApi");
		sp = SysUtil.getSp(context);
		login_way_flag = this
				.getSharedPreferences("LOCK_CONTROL", Activity.MODE_PRIVATE)
				.getInt("LOGIN_WAY", 0);
		// This must be read here, before login() overwrites CLOUD_USER_ID, or the comparison in
		// bindDevice would always see the new id.
		cloud_user_id = sp.getString("CLOUD_USER_ID", "");
		phone = getIntent().getStringExtra("phone");
		authCode = getIntent().getStringExtra("authCode");

		navImgBack.setOnClickListener(this);
		commit.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.navImgBack:
			finish();
			break;
		case R.id.commit:
			commit();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks connectivity and validates input before any request is sent. The first password must
	 * be 6 to 20 characters inclusive; for example, 5 characters shakes the first field and stops.
	 * The second field is then checked for being empty and for matching. Matching implies the same
	 * length, so the second field needs no separate length check.
	 */
	private void commit() {
		if (!NetWorkUtil.isConnect(context)) {
			Toast.makeText(this, R.string.exception_network, Toast.LENGTH_SHORT)
					.show();
		} else {
			String firstPwd = input_first_password.getText().toString();
			String secondPwd = input_second_password.getText().toString();
			if (firstPwd.length() < 6 || firstPwd.length() > 20) {
				input_first_password.setShakeAnimation();
				ToolsUtil.showToast("密码必须为6~20位");
				return;
			}
			if (TextUtils.isEmpty(secondPwd)) {
				input_second_password.setShakeAnimation();
				ToolsUtil.showToast("再次输入密码不能为空");
				return;
			} else if (!firstPwd.equals(secondPwd)) {
				ToolsUtil.showToast("两次输入不一致");
				return;
			}

			// Disabling the button while the request is in flight prevents duplicate reset
			// submissions.
			final CProgressDialog dialog = new CProgressDialog(context);
			dialog.show();
			commit.setText("提交中...");
			commit.setClickable(false);

			Blowfish blowfish = new Blowfish("BLOWFISH_KEY_PLACEHOLDER");
			JSONObject obj = new JSONObject();
			obj.put("action", "resetPwdByPhone");
			obj.put("phone", phone);
			// secondPwd equals firstPwd at this point; it is Blowfish-encrypted before the whole
			// object is TEA-encrypted below.
			obj.put("newPwd", blowfish.encryptString(secondPwd));
			obj.put("authCode", authCode);
			obj.put("pkgName", "com.syvovio.camp");
			HttpUtils httpUtils = SysUtil.getHttpUtils();
			RequestParams params = SysUtil.getJsonParams(TEA.encrypt(obj
					.toString()));
			httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException exception,
								String msg) {
							dialog.dismiss();
							exception.printStackTrace();
							ToolsUtil.showToast("重置密码失败，请稍后再试");
							commit.setText("重新提交");
							commit.setClickable(true);
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {

								// The response body is TEA-encrypted like the request, so it must
								// be decrypted before parsing. A missing code makes code.equals
								// throw, which lands in the catch below.
								JSONObject result = JSONObject
										.parseObject(TEA
												.decrypt(responseInfo.result));
								LogUtils.d("setpwd:" + result.toString());
								String code = result.getString("code");
								String tip = null;
								// On success the dialog stays up and the flow continues straight
								// into login with the new password; every other code dismisses it
								// here.
								if (code.equals("0x0000")) {
									login(phone, secondPwd, dialog);
								} else {
									dialog.dismiss();
									if (code.equals("0x0042")) {
										tip = "密码设置成功，请登录";
									} else if (code.equals("0x0043")) {
										tip = "验证码不存在";
									} else if (code.equals("0x0044")) {
										tip = "验证码错误";
									} else if (code.equals("0x0045")) {
										tip = "验证码不合法";
									} else if (code.equals("0x2052")) {
										tip = "重置密码失败";
									} else {
										tip = "重置密码失败，请稍后再试";
									}
									// Every branch above assigns tip, so this block runs for all
									// non-success codes, including 0x0042, which stays on this
									// screen.
									if (tip != null) {
										ToolsUtil.showToast(tip);
										commit.setText("重新提交");
										commit.setClickable(true);
									}
								}
							} catch (Exception e) {
								dialog.dismiss();
								e.printStackTrace();
								commit.setText("重新提交");
								commit.setClickable(true);
							}
						}
					});
		}
	}

	/**
	 * 自动登录
	 *
	 * @param phone
	 * @param pwd
	 * @param dialog
	 */
	protected void login(final String phone, String pwd,
			final CProgressDialog dialog) {

		// Connectivity is checked again because this runs only after a completed network round
		// trip.
		if (!NetWorkUtil.isConnect(context)) {
			Toast.makeText(this, R.string.exception_network, Toast.LENGTH_SHORT)
					.show();
			dialog.dismiss();
			commit.setText("重新提交");
			commit.setClickable(true);
		} else {
			// 登录
			commit.setText("提交中...");
			commit.setClickable(false);
			Blowfish blowfish = new Blowfish("BLOWFISH_KEY_PLACEHOLDER");
			JSONObject obj = new JSONObject();
			obj.put("action", "login");
			obj.put("accountName", phone);
			// The password is encrypted with the same Blowfish key as in the reset request.
			obj.put("password", blowfish.encryptString(pwd));
			obj.put("pkgName", "com.syvovio.camp");
			obj.put("deviceType", "1");
			HttpUtils httpUtils = SysUtil.getHttpUtils();
			RequestParams params = SysUtil.getJsonParams(TEA.encrypt(obj
					.toString()));
			httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException exception,
								String msg) {
							dialog.dismiss();
							exception.printStackTrace();
							ToolsUtil.showToast("自动登录失败，请稍后再试");
							commit.setText("重新提交");
							commit.setClickable(true);
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {

								JSONObject result = JSONObject
										.parseObject(TEA
												.decrypt(responseInfo.result));
								LogUtils.i("auto----login==" + result.getString("code"));
								String code = result.getString("code");
								String tip = null;
								if (code.equals("0x0000")) {

									// 获取TOKEN
									JSONObject data = result
											.getJSONObject("data");
									String userToken = data
											.getString("userToken");
									String cid = data.getString("cid");
									data.getString("phone");
									data.getString("email");
									String pkgNamge = "com.syvovio.camp";
									// 保存账户信息
									SharedPreferences.Editor editor = sp.edit();
									editor.putString("CLOUD_USER_ID", cid);
									editor.putString("CLOUD_USER_PHONENUMBER",
											phone);
									editor.putString("CLOUD_USER_TOKEN",
											userToken);
									editor.commit();
									// 交换下次登录的token
									exchangeToken(cid, userToken, pkgNamge,
											SysUtil.getDeviceId(), dialog);
								} else {
									dialog.dismiss();
									if (code.equals("0x2001")) {
										tip = "登录账号不合法";
									} else if (code.equals("0x2002")) {
										tip = "登录账号不存在";
									} else if (code.equals("0x2003")) {
										tip = "登录失败";
									} else if (code.equals("0x2004")) {
										tip = "密码错误";
									} else {
										tip = "自动登录失败，请稍后再试";
									}
									if (tip != null) {
										ToolsUtil.showToast(tip);
										commit.setText("重新提交");
										commit.setClickable(true);
									}
								}
							} catch (Exception e) {
								dialog.dismiss();
								e.printStackTrace();
								commit.setText("重新提交");
								commit.setClickable(true);
							}
						}
					});
		}

	}

	/**
	 * 交换token
	 */
	private void exchangeToken(final String cid, final String token,
			String pkgNamge, String deviceId, final CProgressDialog dialog) {

		// exchangeToken receives cid and token from login's response; its request and response are
		// plain JSON, not TEA-encrypted.
		if (!NetWorkUtil.isConnect(context)) {
			Toast.makeText(context, R.string.exception_network,
					Toast.LENGTH_SHORT).show();
			dialog.dismiss();
			commit.setText("重新提交");
			commit.setClickable(true);
		} else {
			commit.setText("提交中...");
			commit.setClickable(false);
			HttpUtils httpUtils = SysUtil.getHttpUtils();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("cid", cid);
			jsonObject.put("token", token);
			jsonObject.put("pkgName", pkgNamge);
			jsonObject.put("deviceId", deviceId);
			jsonObject.put("deviceType", "1");
			RequestParams params = SysUtil.getJsonParams(jsonObject.toString());
			httpUtils.send(HttpRequest.HttpMethod.POST,
					SysUtil.getUrl("exchangeToken"), params,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException exception,
								String msg) {
							// The default tip is replaced by the server's "info" only when the
							// failure is HTTP 400 and msg parses as JSON. The finally block always
							// shows the toast and re-enables the button, even when parsing throws.
							dialog.dismiss();

							String tip = "自动登录失败，请稍后再试！";
							try {
								JSONObject object = JSONObject.parseObject(msg);
								if (exception.getExceptionCode() == 400) {
									tip = object.getString("info");
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								Toast.makeText(context, tip,
										Toast.LENGTH_SHORT).show();

								commit.setText("重新提交");
								commit.setClickable(true);
							}
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// The server returns three values that are stored together; bindDevice
							// runs only after all three have been saved.
							try {
								JSONObject object = JSONObject
										.parseObject(responseInfo.result);
								LogUtils.i("exchangeToken===" + object.keySet());
								String token = object.getString("token");
								String verifyCode = object
										.getString("verifyCode");
								String identity = object.getString("identity");

								// 保存验证信息
								SharedPreferences.Editor editor = sp.edit();
								editor.putString("X-CH-TouchC-Token", token);
								editor.putString("X_CH_TouchC_Token_VerifyCode",
										verifyCode);
								editor.putString("USER_IDENTITY", identity);
								editor.commit();
								bindDevice(cid, dialog);
							} catch (Exception e) {
								dialog.dismiss();
								e.printStackTrace();
								Toast.makeText(context, "自动登录失败，请稍后再试！",
										Toast.LENGTH_SHORT).show();
								commit.setText("重新提交");
								commit.setClickable(true);
							}
						}
					});
		}

	}

	/**
	 * 绑定设备后进入锁控设置或主页
	 *
	 * @param cloudUserId
	 * @param dialog
	 */
	private void bindDevice(final String cloudUserId,
							final CProgressDialog dialog) {

		// Binds this handset to the account just signed in, then chooses the next screen. The
		// device id here comes from TelephonyManager, whereas exchangeToken was given
		// SysUtil.getDeviceId().
		if (!NetWorkUtil.isConnect(context)) {
			ToolsUtil.showToast(getResources().getString(
					R.string.exception_network));
			dialog.dismiss();
			commit.setText("重新提交");
			commit.setClickable(true);
		} else {
			commit.setText("提交中...");
			commit.setClickable(false);
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			HttpUtils httpUtils = SysUtil.getHttpUtils();
			JSONObject obj = new JSONObject();
			obj.put("deviceId", telephonyManager.getDeviceId());
			obj.put("phoneModel", android.os.Build.MODEL);
			obj.put("devicePlatform", "ANDROID");
			obj.put("platformVersion", android.os.Build.VERSION.RELEASE);
			RequestParams params = SysUtil.getJsonParams(obj.toString());
			httpUtils.send(HttpRequest.HttpMethod.POST,
					SysUtil.getUrl("bindDevice"), params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException exception,
								String msg) {
							dialog.dismiss();

							String tip = "自动登录失败，请稍后再试";
							try {
								// An HTTP 400 failure takes the same navigation as a "201"
								// success. Any other failure code shows the tip and re-enables the
								// button.
								if (exception.getExceptionCode() == 400) {
									SharedPreferences sp = getSharedPreferences("LOCK_CONTROL",
											Activity.MODE_PRIVATE);
									boolean is_lock = sp.getBoolean("LOGIN_ISLOCK",
											true);

									// 第一次登陆，或者重新登陆用户，进行锁控设置
									if (is_lock
											&& (login_way_flag == 0 || !cloudUserId
											.equals(cloud_user_id))) {
										Intent intent = new Intent(context,
												LockSetupActivity.class);
										startActivity(intent);
									} else {
										Intent intent = new Intent(
												CloudSetPasswordActivity.this,
												MainActivity.class);
										startActivity(intent);
									}
									// Finishing removes this screen, so Back from the next screen
									// does not return to password entry.
									finish();
								} else {
									ToolsUtil.showToast(tip);
									commit.setText("重新提交");
									commit.setClickable(true);
								}
							} catch (Exception e) {
								e.printStackTrace();
								ToolsUtil.showToast(tip);
								commit.setText("重新提交");
								commit.setClickable(true);
							}
							// Runs after either branch, including the navigating one.
							exception.printStackTrace();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// The dialog is dismissed up front because every outcome below ends
							// the chain.
							dialog.dismiss();

							try {
								JSONObject object = JSONObject
										.parseObject(responseInfo.result);
								LogUtils.i("cloud login bindDevice===" + object);
								String code = object.getString("code");
								// Only the string "201" counts as a completed binding; any other
								// code, or a missing one, keeps the user here with the button
								// re-enabled.
								if (code.equals("201")) {

									SharedPreferences sp = getSharedPreferences("LOCK_CONTROL",
											Activity.MODE_PRIVATE);
									boolean is_lock = sp.getBoolean("LOGIN_ISLOCK",
											true);

									// 第一次登陆，或者重新登陆用户，进行锁控设置
									if (is_lock
											&& (login_way_flag == 0 || !cloudUserId
											.equals(cloud_user_id))) {
										Intent intent = new Intent(context,
												LockSetupActivity.class);
										startActivity(intent);
									} else {
										Intent intent = new Intent(
												CloudSetPasswordActivity.this,
												MainActivity.class);
										startActivity(intent);
									}

									finish();
								} else {
									ToolsUtil.showToast("自动登录失败，请稍后再试");
									commit.setText("重新提交");
									commit.setClickable(true);
								}
							} catch (Exception e) {
								e.printStackTrace();
								ToolsUtil.showToast("自动登录失败，请稍后再试");
								commit.setText("重新提交");
								commit.setClickable(true);
							}
						}
					});

		}

	}

}
