/*
 * Collects a phone number and an SMS code to verify the user, then moves on to lock-screen setup.
 * onCreate reads the "identity" extra, and for any identity other than "USER" getPhone prefills
 * the number from the user-info endpoint. The code_obtain button calls getAuthCode, which posts to
 * "smsSend" and on success runs a one-second countdown on handler. The commit button calls
 * commitRegister, which posts the number and code to "cucRegist". The flags isGettingCode and
 * isSubmit stop repeated taps and are cleared by the failure paths, by the countdown's end and,
 * for isSubmit, by onResume.
 */
package com.syvovio.camp.touchc.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.modules.CustomClearEditText;
import com.syvovio.camp.common.utils.SysUtil;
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

/**
 * 验证手机号
 */
public class VerifyPhoneNumActivity extends BaseActivity implements View.OnClickListener {
	@ViewInject(R.id.navImgBack)
	private ImageView navImgBack;
	@ViewInject(R.id.commit)
	private TextView commit;
	@ViewInject(R.id.input_phonenum_et)
	private CustomClearEditText input_phonenum_et;
	@ViewInject(R.id.code_obtain)
	private TextView code_obtain;
	@ViewInject(R.id.input_verify_code)
	private CustomClearEditText input_verify_code;
	private boolean isGettingCode = false;// 标记是否点击了获取验证码，避免多次点击获取验证码
	private boolean isSubmit = false;// 标记是否确认提交，避免重复提交
	private String identity;
	/**
	 * Seconds left on the resend countdown; reset to 60 on each successful send and lowered by the
	 * countdown runnable.
	 */
	private int count = 60;
	/**
	 * Drives the countdown on the main thread; onDestroy drops its pending callbacks.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_activity_verify_phonenum);

		identity = getIntent().getStringExtra("identity");
		LogUtils.i("identity:" + identity);
		getPhone(identity);

		commit.setOnClickListener(this);
		navImgBack.setOnClickListener(this);
		code_obtain.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.navImgBack:
			finish();
			break;
		case R.id.code_obtain:
			getAuthCode();
			break;
		case R.id.commit:
			// isSubmit is set only after commitRegister's checks pass, so a tap while a request is
			// running turns the button into a disabled "验证中..." instead of sending again.
			if (isSubmit) {
				commit.setText("验证中...");
				commit.setClickable(false);
				break;
			} else {
				commit.setText("提   交");
				commit.setClickable(true);
			}
			commitRegister();
			break;
		default:
			break;
		}
	}

	/** 【获取验证码】 */
	private void getAuthCode() {
		if (!NetWorkUtil.isConnect(context)) {
			ToolsUtil.showToast(getResources().getString(R.string.exception_network));
			return;
		}
		// Blocks taps both while a send request is pending and for the whole countdown after it.
		if (isGettingCode) {
			return;
		}

		String phoneNum = input_phonenum_et.getText().toString().trim();
		if (TextUtils.isEmpty(phoneNum)) {
			input_phonenum_et.setShakeAnimation();
			ToolsUtil.showToast("手机号不能为空");
			return;
		}

		// Set before the request so a quick second tap is ignored; the failure paths clear it
		// again, while a successful send leaves it to the countdown.
		isGettingCode = true;
		// 显示“正在获取”
		code_obtain.setText("正在获取");

		HttpUtils httpUtils = SysUtil.getHttpUtils();

		com.alibaba.fastjson.JSONObject obj = new com.alibaba.fastjson.JSONObject();
		obj.put("appid", SysUtil.getProperty("AppKey"));
		obj.put("phoneNum", phoneNum);
		RequestParams params = SysUtil.getJsonParams(obj.toString());

		httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("smsSend"), params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				// The server's info text is toasted when the body parses; the finally block always
				// re-enables sending and adds the generic failure toast, so a parsed error shows
				// two toasts.
				arg0.printStackTrace();
				LogUtils.e("arg1:" + arg1);
				try {
					com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(arg1);
					String info = jsonObject.getString("info");

					Toast.makeText(VerifyPhoneNumActivity.this, info, Toast.LENGTH_SHORT).show();

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					isGettingCode = false;
					ToolsUtil.showToast("发送验证码失败");
					code_obtain.setText("重新获取");
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {

				try {
					com.alibaba.fastjson.JSONObject object = com.alibaba.fastjson.JSONObject.parseObject(responseInfo.result);
					LogUtils.d("object:" + object);
					// A missing result gives null, whose unboxing in the if throws and is handled
					// by the catch just like a false result.
					Boolean smsSend = object.getBoolean("result");

					if (smsSend) {
						count = 60;
						// Runs once at once and then every second: the first run turns 60 into 59
						// and shows "获取（59）". Each later run counts down to 1, and the run that
						// finds count at 1, about 59 seconds after the send, restores the red
						// button and clears isGettingCode.
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								if (count <= 1) {
									isGettingCode = false;
									code_obtain.setText(R.string.get_verify_code);
									code_obtain.setBackgroundDrawable(
											getResources().getDrawable(R.drawable.ic_btn_red));
								} else {
									count--;
									isGettingCode = true;
									code_obtain.setText("获取（" + count + "）");
									code_obtain.setBackgroundColor(
											getResources().getColor(R.color.verify_button_code_bg_press_color));
									handler.postDelayed(this, 1000);
								}
							}
						};
						// Called directly so the label changes at once rather than after a
						// one-second delay.
						runnable.run();
					} else {
						isGettingCode = false;
						code_obtain.setText(R.string.get_verify_code);
						code_obtain.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_btn_red));
					}
				} catch (Exception e) {
					isGettingCode = false;
					e.printStackTrace();
					code_obtain.setText(R.string.get_verify_code);
					code_obtain.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_btn_red));
				}
			}
		});

	}

	/** 进行注册验证 */
	private void commitRegister() {
		// Same network and empty-field checks as getAuthCode, plus a check that the SMS code is
		// not empty.
		if (!NetWorkUtil.isConnect(context)) {
			ToolsUtil.showToast(getResources().getString(R.string.exception_network));
			return;
		}

		String phoneNum = input_phonenum_et.getText().toString().trim();
		String authCode = input_verify_code.getText().toString().trim();
		if (TextUtils.isEmpty(phoneNum)) {
			input_phonenum_et.setShakeAnimation();
			ToolsUtil.showToast("手机号不能为空");
			return;
		}
		if (TextUtils.isEmpty(authCode)) {
			input_verify_code.setShakeAnimation();
			ToolsUtil.showToast("验证码不能为空");
			return;
		}

		// Set only after validation, so an empty-field error never leaves the button locked.
		isSubmit = true;
		HttpUtils httpUtils = SysUtil.getHttpUtils();

		com.alibaba.fastjson.JSONObject obj = new com.alibaba.fastjson.JSONObject();
		obj.put("phoneNum", phoneNum);
		obj.put("smsCode", authCode);
		RequestParams params = SysUtil.getJsonParams(obj.toString());

		httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("cucRegist"), params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				arg0.printStackTrace();
				// Default shown when the error body is not JSON or its info cannot be read.
				String msg = "验证失败,请稍后再试";
				try {
					LogUtils.e("verifyPhone:" + arg1 + "----" + arg0.getExceptionCode());
					com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(arg1);
					msg = jsonObject.getString("info");
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// finally always clears isSubmit and restores the button, so the user can
					// retry after any failure.
					isSubmit = false;
					Toast.makeText(VerifyPhoneNumActivity.this, msg, Toast.LENGTH_SHORT).show();
					commit.setText("提   交");
					commit.setClickable(true);
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					com.alibaba.fastjson.JSONObject object = com.alibaba.fastjson.JSONObject.parseObject(responseInfo.result);
					LogUtils.d("object2:" + object);
					// The uid value is read but not kept; any exception while parsing the response
					// sends control to the catch, which re-enables submit.
					object.getString("uid");
					// 验证成功，跳到锁屏设置页面
					startActivity(new Intent(VerifyPhoneNumActivity.this, LockSetupActivity.class));
					// LoginActivity.instance, when set, is finished too, so that after this
					// activity closes LockSetupActivity has no login pages behind it.
					if (LoginActivity.instance != null)
						LoginActivity.instance.finish();
					VerifyPhoneNumActivity.this.finish();
				} catch (Exception e) {
					e.printStackTrace();
					isSubmit = false;
					commit.setText("提   交");
					commit.setClickable(true);
					ToolsUtil.showToast("验证失败，请重试");
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning to this screen always re-enables submit, even if an earlier request has not
		// yet answered.
		commit.setText("提   交");
		commit.setClickable(true);
		isSubmit = false;
	}

	@Override
	protected void onDestroy() {
		// Removes the pending countdown runnable so it stops touching views after the activity is
		// gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void getPhone(String identity) {
		if (!identity.equals("USER")) {
			// A new client with caching turned off, so the user info is read from the server each
			// time; it is sent with empty JSON params.
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.configHttpCacheSize(0);// 禁止缓存
			RequestParams params = SysUtil.getJsonParams(null);
			httpUtils.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("sso_fca_userinfo"), params,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> response) {
							try {
								LogUtils.i("UserInfo-->received");
								com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject
										.parseObject(response.result);
								com.alibaba.fastjson.JSONObject message = jsonObject.getJSONObject("message");
								String MOBILE = message.getString("MOBILE");
								LogUtils.i("MOBILE-->"+MOBILE);
								// The number is filled in only when MOBILE is non-empty and not
								// the literal "[]"; errors are only logged, leaving the field for
								// manual entry.
								if (!TextUtils.isEmpty(MOBILE) && !MOBILE.equals("[]")) {
									input_phonenum_et.setText(message.getString("MOBILE"));
								}
							} catch (Exception e) {
								LogUtils.e("err", e);
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							LogUtils.e(msg, error);
						}
					});
		}
	}

}
