/*
 * Binds a new email address to the cloud account in two stages. Tapping the obtain button first
 * asks the server about the typed email, and only on code 0x0000 or 0x1023 requests an email
 * verification code, which starts a 60-second countdown. Tapping commit sends the email, the typed
 * code, and the stored user token and id to bind it. On a successful bind, the email is saved to
 * shared preferences and returned to the caller as result 1001 before the activity finishes. All
 * requests carry TEA-encrypted JSON, and isGettingCode, count and countdownHandler are shared by
 * the callbacks and the countdown runnable.
 */
package com.syvovio.camp.touchc.personal.detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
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
 * 描述：修改邮箱
 *
 */
@SuppressLint("HandlerLeak")
public class ChangeEmailActivity extends BaseActivity implements View.OnClickListener{
	private SharedPreferences sp;
	private String url;

	/**
	 * Set before the existence check and kept through the code request and countdown, so repeated
	 * taps on the obtain button are ignored until one of them clears it.
	 */
	private boolean isGettingCode = false;
	/**
	 * Countdown seconds, reset to 60 when a code is sent.
	 */
	private int count = 60;
	/**
	 * Posts the countdown every second; it is emptied in onDestroy so that no run fires after the
	 * activity is destroyed.
	 */
	private final Handler countdownHandler = new Handler();
	
	@ViewInject(R.id.email_num)
	private CustomClearEditText email_num;
	@ViewInject(R.id.code_obtain)
	private TextView code_obtain;
	@ViewInject(R.id.verify_code)
	private CustomClearEditText verify_code;
	@ViewInject(R.id.commit)
	private TextView commit;
	@ViewInject(R.id.navImgBack)
	private ImageView back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.tc_activity_change_email);
		super.onCreate(savedInstanceState);
		url = SysUtil.getUrl("cloudUserApi");
		sp = SysUtil.getSp(context);
		setClick();
	}

	@Override
	protected void onDestroy() {
		countdownHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	private void setClick() {
		back.setOnClickListener(this);
		commit.setOnClickListener(this);
		code_obtain.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.navImgBack:
			finish();
			break;
		case R.id.code_obtain:
			// The obtain button starts with the existence check, not with the code request itself.
			emailExist();
			break;
		case R.id.commit:
			bindEmail();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Needs only a non-empty code locally. The email is read again from the field and sent as it
	 * is now, together with the token and id stored in preferences.
	 */
	private void bindEmail() {
		if (!NetWorkUtil.isConnect(context)) {
			ToolsUtil.showToast(getResources().getString(
					R.string.exception_network));
		} else {
			JSONObject obj = new JSONObject();
			obj.put("action", "bindEmail");
			if(verify_code.getText().toString() == null || verify_code.getText().toString().equals("")){
				verify_code.setShakeAnimation();
				ToolsUtil.showToast("请输入验证码");
			} else{
				// Missing preference values are sent as empty strings.
				obj.put("userToken", sp.getString("CLOUD_USER_TOKEN", ""));
				obj.put("cid", sp.getString("CLOUD_USER_ID", ""));
				obj.put("email", email_num.getText().toString().trim());
				obj.put("authCode", verify_code.getText().toString());
				obj.put("pkgName", "com.syvovio.camp");
				obj.put("deviceType", "1");
				final CProgressDialog dialog = new CProgressDialog(context);
				dialog.show();
				HttpUtils httpUtils = SysUtil.getHttpUtils();
				RequestParams params = SysUtil.getJsonParams(TEA
						.encrypt(obj.toString()));
				httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
						new RequestCallBack<String>() {
	
							@Override
							public void onFailure(HttpException exception,
									String message) {
								// A transport failure only dismisses the dialog; no message is
								// shown.
								dialog.dismiss();
								exception.printStackTrace();
							}
	
							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								dialog.dismiss();
								try {
									JSONObject result = JSONObject.parseObject(TEA
											.decrypt(responseInfo.result));
									LogUtils.i("Register phoneExist=="
											+ result.toString());
									String code = result.getString("code");
									String msg = null;
									// Success persists the trimmed email under CLOUD_USER_EMAIL
									// with a synchronous commit, hands it back in the email extra
									// with result code 1001, and finishes.
									if (code.equals("0x0000")) {
										msg = "绑定成功";
										sp.edit().putString("CLOUD_USER_EMAIL", email_num.getText().toString().trim()).commit();
										Intent data=new Intent();
										data.putExtra("email", email_num.getText().toString().trim());
										setResult(1001,data);
										ToolsUtil.showToast(msg);
										finish();
									} else if (code
											.equals("0x1022")) {
										msg = "邮箱已注册";
									} else if (code
											.equals("0x2001")) {
										msg = "登录账号不合法";
									} else if (code
											.equals("0x0043")) {
										msg = "验证码不存在";
									} else if (code
											.equals("0x0044")) {
										msg = "验证码错误";
									}else if (code
											.equals("0x0045")) {
										msg = "验证码不合法";
									}else if (code
											.equals("0x2031")) {
										msg = "用户ID为空";
									}else if (code
											.equals("0x2042")) {
										msg = "绑定邮箱失败";
									} else {
										msg = "绑定邮箱失败";
									}
									if (msg != null) {
										ToolsUtil.showToast(msg);
									}
								} catch (Exception e) {
									// A response that fails to decrypt or parse, or that has no
									// code, is only logged.
									e.printStackTrace();
								}
							}
						});
			}
			
		}
	}
	
	
	
	private void emailExist() {
		if (!NetWorkUtil.isConnect(context)) {
			ToolsUtil.showToast(getResources().getString(R.string.exception_network));
		} else if (!isGettingCode) {
			JSONObject obj = new JSONObject();
			obj.put("action", "emailExist");
			String email = email_num.getText().toString();
			// Only an exactly empty field is caught here; whitespace-only input goes on to
			// checkEmail, which sees the trimmed text.
			if(email.equals("")){
				email_num.setShakeAnimation();
				ToolsUtil.showToast("请输入邮箱");
			}else if(!SysUtil.checkEmail(email.trim())){
				ToolsUtil.showToast("邮箱格式不正确");
			}else{
				obj.put("email", email.trim());
				
				HttpUtils httpUtils = SysUtil.getHttpUtils();
				RequestParams params = SysUtil.getJsonParams(TEA
						.encrypt(obj.toString()));
				// The flag is raised only after validation passes, so a rejected email leaves the
				// button usable.
				isGettingCode = true;
				httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
						new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException exception,
									String message) {
								isGettingCode = false;
								exception.printStackTrace();
							}

							@Override
							public void onSuccess(
									ResponseInfo<String> responseInfo) {
								try {
									JSONObject result = JSONObject
											.parseObject(TEA.decrypt(responseInfo.result));
									LogUtils.i("Register phoneExist=="
											+ result.toString());
									String code = result.getString("code");
									String msg = null;
									// Both 0x0000 and 0x1023 continue to the code request and keep
									// isGettingCode set; any other code clears it, and only 0x1022
									// shows a message.
									if (code.equals("0x0000")
											|| code.equals("0x1023")) {
										obtainCode();
									} else {
										isGettingCode = false;
										if (code
												.equals("0x1022")) {
											msg = "邮箱已注册";
										}
									}
									if (msg != null) {
										ToolsUtil.showToast(msg);
									}
								} catch (Exception e) {
									// A malformed reply also clears the flag so the user can try
									// again.
									isGettingCode = false;
									e.printStackTrace();
								}
							}
						});
			}
		}
	}
	
	/**
	 * Called only from the existence-check callback, with isGettingCode already set; it repeats
	 * the network and empty-email checks before sending.
	 */
	private void obtainCode() {
		if (!NetWorkUtil.isConnect(context)) {
			ToolsUtil.showToast(getResources().getString(
					R.string.exception_network));
		}else if(email_num.getText().toString().equals("")){
			email_num.setShakeAnimation();
			ToolsUtil.showToast("请输入邮箱");
		} else {
			code_obtain.setText("正在获取");
			JSONObject obj = new JSONObject();
			obj.put("action", "getEmailCode");
			obj.put("email", email_num.getText().toString().trim());
			obj.put("pkgName", "com.syvovio.camp");
			HttpUtils httpUtils = SysUtil.getHttpUtils();
			RequestParams params = SysUtil.getRequestParams();
			params.addQueryStringParameter("json",
					TEA.encrypt(obj.toString()));
			// This request uses GET, with the encrypted JSON as the json query parameter.
			httpUtils.send(HttpRequest.HttpMethod.GET, url,
					params, new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException exception,
								String message) {
							// A transport failure clears the flag so another tap can restart the
							// whole sequence.
							isGettingCode = false;
							exception.printStackTrace();
						}

						@Override
						public void onSuccess(
								ResponseInfo<String> responseInfo) {
							try {
								JSONObject object = JSONObject
										.parseObject(TEA.decrypt(
												 responseInfo.result));
								 LogUtils.i("获取验证码===" + object);
								String code = object.getString("code");
								String msg = object.getString("msg");
								// Only 0x0000 starts the countdown; other codes clear the flag,
								// restore the red button and toast a local or server message.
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
									isGettingCode = false;
									// 0x0041 and 0x1021 get local texts; any other code keeps the
									// server's msg.
									if (code.equals("0x0041")) {
										msg = "验证码发送失败";	
									} else if (code.equals("0x1021")) {
										msg = "邮箱不合法";	
									}
									Toast.makeText(ChangeEmailActivity.this, msg,
											Toast.LENGTH_SHORT).show();
									code_obtain.setText(R.string.get_verify_code);
									code_obtain.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_btn_red));
								}
							} catch (Exception e) {
								// A malformed reply resets the flag and the button.
								isGettingCode = false;
								e.printStackTrace();
								code_obtain.setText(R.string.get_verify_code);
								code_obtain.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_btn_red));
							}
						}
					});
		}
	}
}
