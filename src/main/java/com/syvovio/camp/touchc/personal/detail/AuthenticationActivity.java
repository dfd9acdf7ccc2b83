/*
 * Verifies the user's current phone number by SMS before a phone change is allowed. The number
 * arrives in the phoneNum intent extra, is shown masked, and is the value sent to the server.
 * Tapping the obtain button requests a code and starts a 60-second countdown, and submitting
 * checks the typed code, opening ChangePhoneNumActivity on success. Requests are JSON objects
 * encrypted with TEA, and responses are TEA-decrypted before their code field is read. The
 * isGettingCode flag and count are shared by the request callbacks and the countdown runnable,
 * which runs on countdownHandler.
 */
package com.syvovio.camp.touchc.personal.detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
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

/**
 * 描述：修改手机号前进行身份验证
 * 
 */
@SuppressLint("HandlerLeak")
public class AuthenticationActivity extends BaseActivity implements View.OnClickListener {
	private SharedPreferences sp;
	private String url;
	/**
	 * True from the moment a code request starts until the countdown ends or the request fails;
	 * getAuthCode ignores taps while it is set.
	 */
	private boolean isGettingCode = false;
	/**
	 * Seconds left before another code may be requested; reset to 60 when a code is sent and
	 * decremented by the countdown runnable.
	 */
	private int count = 60;
	/**
	 * Carries the one-second countdown posts; it is cleared in onDestroy so that no pending run
	 * touches views after the activity is gone.
	 */
	private final Handler countdownHandler = new Handler();
	/**
	 * Static reference to the most recently created instance, assigned in onCreate.
	 */
	public static AuthenticationActivity instance;
	@ViewInject(R.id.phone_num)
	private CustomClearEditText phone_num;
	
	@ViewInject(R.id.code_obtain)
	private TextView code_obtain;
	@ViewInject(R.id.verify_code)
	private CustomClearEditText verify_code;
	@ViewInject(R.id.navImgBack)
	private ImageView navImgBack;
	@ViewInject(R.id.commit)
	private TextView commit;
	@ViewInject(R.id.change_phonenum_by_cloudaccount)
	private TextView change_phonenum_by_cloudaccount;
	@ViewInject(R.id.change_phonenum_by_sso)
	private TextView change_phonenum_by_sso;
	/**
	 * Phone number from the launching intent; this value, not the masked text in phone_num, is
	 * what both requests send.
	 */
	private String phoneNum;
	private String indentity;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_activity_authentication);
		url = SysUtil.getUrl("cloudUserApi");
		sp = SysUtil.getSp(context);
		phoneNum = getIntent().getStringExtra("phoneNum");
		indentity = sp.getString("USER_IDENTITY", "USER");
		// The identity defaults to USER when unset, and that identity hides the single sign-on
		// change option.
		if (indentity.equals("USER")){
			change_phonenum_by_sso.setVisibility(View.GONE);
		}
		
		instance = this;
		// isEmpty is called directly on the extra, so the launcher must supply phoneNum. The
		// masking then replaces every match of the characters at indexes 3 to 6, used as a regular
		// expression, so 12345678901 becomes 123****8901.
		if (!phoneNum.isEmpty()){
			phone_num.setText(phoneNum.replaceAll(phoneNum.substring(3, 7), "****"));
		}
		// The field only displays the masked number and cannot take focus for editing.
		phone_num.setFocusable(false);
		
		navImgBack.setOnClickListener(this);
		code_obtain.setOnClickListener(this);
		commit.setOnClickListener(this);
		change_phonenum_by_sso.setOnClickListener(this);
		change_phonenum_by_cloudaccount.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		countdownHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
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
		case R.id.change_phonenum_by_cloudaccount:
			// Both alternative routes open ChangePhoneNumCHActivity and differ only in the flag
			// extra, cloud or sso.
			startActivity(new Intent(this, ChangePhoneNumCHActivity.class).putExtra("flag", "cloud"));
			break;
		case R.id.change_phonenum_by_sso:
			startActivity(new Intent(this, ChangePhoneNumCHActivity.class).putExtra("flag", "sso"));
			break;
		case R.id.commit:
			checkAuthcode();
			break;
		default:
			break;
		}
	}
	
    private void getAuthCode(){
    	// With no network, only a toast is shown and no state changes.
    	if (!NetWorkUtil.isConnect(context)) {
			Toast.makeText(this, R.string.exception_network, Toast.LENGTH_SHORT).show();
		}
    	 else if (!isGettingCode) {
				isGettingCode = true;
				code_obtain.setText("正在获取");
				JSONObject obj = new JSONObject();
				obj.put("action", "getSms");
				obj.put("phone", phoneNum);
				obj.put("pkgName", "com.syvovio.camp");
				HttpUtils httpUtils = SysUtil.getHttpUtils();
				RequestParams params = SysUtil.getRequestParams();
				// The encrypted JSON goes in a query-string parameter named json, even though the
				// method is POST.
				params.addQueryStringParameter("json", TEA.encrypt(obj.toString()));
				LogUtils.e("msg params--" + TEA.encrypt(obj.toString()));
				httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String message) {

						LogUtils.e("arg0--" + exception.getExceptionCode());
						// A transport failure re-enables requesting and labels the button for a
						// retry.
						isGettingCode = false;
						exception.printStackTrace();
						code_obtain.setText("重新获取");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject object = JSONObject.parseObject(TEA.decrypt(responseInfo.result));
							LogUtils.d("获取验证码:" + object);
							String code = object.getString("code");
							String msg = object.getString("msg");
							// Only code 0x0000 starts the countdown; every other code re-enables
							// the button and shows a toast.
							if (code.equals("0x0000")) {
								final Handler handler = countdownHandler;
								count = 60;
								// 每秒刷新一次倒计时，直到可以重新获取
								Runnable runnable = new Runnable(){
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
											code_obtain.setBackgroundColor(getResources().getColor(R.color.verify_button_code_bg_press_color));//设置Button背景颜色
											handler.postDelayed(this, 1000);
										}
									}
								};
								runnable.run();
							} else {
								// Known codes get local messages; any other code keeps the
								// server's msg text.
								isGettingCode = false;
								if (code.equals("0x0041")) {
									msg = "验证码发送失败";	
								}
								else if (code.equals("0x0012")) {
									msg = "验证码发送失败";	
								}
								else if (code.equals("0x1011")) {
									msg = "手机号不合法";	
								}
								else if (code.equals("0x1031")) {
									msg = "短信发送次数已达上限";	
								}
								Toast.makeText(AuthenticationActivity.this, msg, Toast.LENGTH_SHORT).show();
								code_obtain.setText(R.string.get_verify_code);
								code_obtain.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_btn_red));
							}
						} catch (Exception e) {
							// Any decrypt or parse failure, including a response without a code
							// field, lands here and re-enables the button.
							isGettingCode = false;
							e.printStackTrace();
							code_obtain.setText("重新获取");
							code_obtain.setText(R.string.get_verify_code);
							code_obtain.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_btn_red));
						}
					}
				});
			}
    }
    
    /**
     * Validates the intent-supplied number and then the typed code, showing a shake and a toast on
     * the first failure. It then posts both encrypted and waits behind a progress dialog.
     */
    private void checkAuthcode() {
		if (!NetWorkUtil.isConnect(context)) {
			ToolsUtil.showToast(getResources().getString(R.string.exception_network));
		} else {
			JSONObject obj = new JSONObject();
			obj.put("action", "checkAuthcode");
			if (TextUtils.isEmpty(phoneNum)) {
				phone_num.setShakeAnimation();
				ToolsUtil.showToast("手机号不能为空");
			} else if (!SysUtil.isMobile(phoneNum)) {
				phone_num.setShakeAnimation();
				ToolsUtil.showToast("手机号格式不正确");
			} else {
				obj.put("phone", phoneNum);

				if (TextUtils.isEmpty(verify_code.getText().toString())) {
					verify_code.setShakeAnimation();
					ToolsUtil.showToast("验证码不能为空");
				} else {
					obj.put("authCode", verify_code.getText().toString());
					final CProgressDialog dialog = new CProgressDialog(context);
					dialog.show();
					HttpUtils httpUtils = SysUtil.getHttpUtils();
					// Unlike getAuthCode, the encrypted body here is built with
					// SysUtil.getJsonParams.
					RequestParams params = SysUtil.getJsonParams(TEA.encrypt(obj.toString()));
					httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException exception, String message) {
							// Both callbacks dismiss the dialog first; a transport failure shows
							// nothing else.
							dialog.dismiss();
							exception.printStackTrace();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							dialog.dismiss();
							try {
								JSONObject result = JSONObject.parseObject(TEA.decrypt(responseInfo.result));
								LogUtils.d("check authCode:" + result.toString());
								String code = result.getString("code");
								String msg = result.getString("msg");
								// Success replaces this screen with ChangePhoneNumActivity, so
								// pressing back does not return here.
								if (code.equals("0x0000")) {
									startActivity(new Intent(AuthenticationActivity.this,
											ChangePhoneNumActivity.class));
									AuthenticationActivity.this.finish();
								} else {
									// Codes 0x0042 to 0x0045 get local messages; other codes show
									// the server's msg.
									if (code.equals("0x0042")) {
										msg = "验证码过期";
									} else if (code.equals("0x0043")) {
										msg = "验证码不存在";
									} else if (code.equals("0x0044")) {
										msg = "验证码错误";
									} else if (code.equals("0x0045")) {
										msg = "验证码不合法";
									}
									Toast.makeText(AuthenticationActivity.this, msg, Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								// A malformed response only prints a stack trace; the dialog is
								// already dismissed.
								e.printStackTrace();
							}
						}
					});
				}
			}
		}
	}

}
