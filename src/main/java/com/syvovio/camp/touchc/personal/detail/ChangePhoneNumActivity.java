/*
 * Lets a signed-in user replace their bound phone number through a chain of encrypted requests to
 * one server address. A tap on the get-code button first asks whether the number is free, and only
 * a passing reply goes on to request an SMS code and start a countdown on the button. A tap on
 * commit checks the typed code, and only a passing check sends the bind request. Every request
 * body is a JSON object passed through TEA.encrypt, and every reply goes through TEA.decrypt
 * before its "code" field is read. The countdown state (isGettingCode, count, countdownHandler) is
 * shared by the click path and the posted Runnable, and onDestroy clears the handler.
 */
package com.syvovio.camp.touchc.personal.detail;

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

public class ChangePhoneNumActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Read once in onCreate; all four requests go to this same address and differ only in their
	 * "action" field.
	 */
	private String url;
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
	 * While true, getAuthCode returns without sending, so repeated taps during a request or
	 * countdown send no extra SMS requests.
	 */
	private boolean isGettingCode = false;
	/**
	 * Seconds shown on the button; reset to 60 on each successful send and lowered by one per
	 * tick.
	 */
	private int count = 60;
	/**
	 * Kept in a field so onDestroy can remove pending ticks posted by the countdown Runnable.
	 */
	private final Handler countdownHandler = new Handler();
	/**
	 * Supplies the stored user id and token for the bind request and receives the new number when
	 * binding succeeds.
	 */
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_activity_change_phonenum);
		// 获取服务器地址
		url = SysUtil.getUrl("cloudUserApi");
		sp = SysUtil.getSp(context);
		// All three clickable views share this activity as listener; onClick routes by view id.
		navImgBack.setOnClickListener(this);
		code_obtain.setOnClickListener(this);
		commit.setOnClickListener(this);

	}

	@Override
	protected void onDestroy() {
		// Drops every pending countdown tick; otherwise the Runnable would keep updating
		// code_obtain after the screen is gone.
		countdownHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}


	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.navImgBack:
			finish();
			break;
		case R.id.code_obtain:
			phoneExist();
				break;
		case R.id.commit://修改手机号
			checkAuthcode();
			break;
		}
	}

	/**
	 * 检测手机号是否注册
	 */
	private void phoneExist() {
		if (!NetWorkUtil.isConnect(context))//检查网络
		{
			ToolsUtil.showToast(getResources().getString(R.string.exception_network));
		} else {
			JSONObject obj = new JSONObject();
	        obj.put("action", "phoneExist");
	        // An empty field or a number failing SysUtil.isMobile shakes the field and shows a
	        // toast, so a request is sent only for a non-empty number that passes the check.
	        if (TextUtils.isEmpty(phone_num.getText().toString())) {
				phone_num.setShakeAnimation();
				ToolsUtil.showToast("手机号不能为空");
			}else if (SysUtil.isMobile(phone_num.getText().toString())) {
				obj.put("phone", phone_num.getText().toString());// 手机号码
				HttpUtils httpUtils = SysUtil.getHttpUtils();
				// Here the encrypted JSON goes out as JSON params of a POST, while getAuthCode
				// puts it in a "json" query parameter of a GET.
				RequestParams params = SysUtil.getJsonParams(TEA.encrypt(obj.toString()));
				httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
						new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException exception, String msg) {
								// On failure only the stack trace is printed; the user sees no
								// message.
								exception.printStackTrace();
							}

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								try {
									JSONObject result = JSONObject.parseObject(TEA	//解密
											.decrypt(responseInfo.result));
									LogUtils.d("check phoneExist:" + result.toString());
									String code = result.getString("code");
									String msg = null;
									// Either of these two codes continues to getAuthCode; "0x1012"
									// shows the already-registered text, and any other code leaves
									// msg null and shows nothing.
									if (code.equals("0x0000") || code.equals("0x1013")) {
										getAuthCode();
									}else if(code.equals("0x1012")){
										msg = "手机号已注册";
									}
									if (msg != null)
										ToolsUtil.showToast(msg);
								} catch (Exception e) {
									// A reply that cannot be decrypted or parsed, or has no "code"
									// so code.equals throws, ends here and is only logged.
									e.printStackTrace();
								}
							}
						});
			}else {
				phone_num.setShakeAnimation();
				ToolsUtil.showToast("手机号格式不正确");
			}
		}
	}
	
	/**
	 * 获取验证码
	 */
	private void getAuthCode() {
		 if (!NetWorkUtil.isConnect(context)) {// 检查网络
				Toast.makeText(this, R.string.exception_network, Toast.LENGTH_SHORT).show();
		 } else {
				if (!isGettingCode) {
					// The field is read again when this runs, so the number sent is whatever the
					// field holds when the existence reply arrives.
					if (!SysUtil.isMobile(phone_num.getText().toString())) {
						phone_num.setShakeAnimation();
						ToolsUtil.showToast("手机号格式不正确");
						return;
					}
					if (TextUtils.isEmpty(phone_num.getText().toString())) {
						phone_num.setShakeAnimation();
						ToolsUtil.showToast("手机号不能为空");
						return;
					}
					// Set before the request goes out; onFailure, the error branch and the catch
					// each reset it and restore the button label.
					isGettingCode = true;
					code_obtain.setText("正在获取");
					JSONObject obj = new JSONObject();
					obj.put("action", "getSms");
					obj.put("phone",phone_num.getText().toString());//手机号码
					obj.put("pkgName", "com.syvovio.camp");
					HttpUtils httpUtils = SysUtil.getHttpUtils();
					RequestParams params = SysUtil.getRequestParams();
					params.addQueryStringParameter("json", TEA.encrypt(obj.toString()));
					httpUtils.send(HttpRequest.HttpMethod.GET,url,params,new RequestCallBack<String>() {
						
						@Override
						public void onFailure(HttpException exception, String msg) {
							exception.printStackTrace();
							isGettingCode = false;
							code_obtain.setText(R.string.get_verify_code);
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								JSONObject object = JSONObject.parseObject(TEA.decrypt(responseInfo.result));//解密
								LogUtils.d("获取验证码:" + object);
								String code = object.getString("code");
								String msg = object.getString("msg");
								if (code.equals("0x0000")) {// 获取验证码下发成功
									// Trace: count is set to 60, then each tick lowers it and
									// reposts after 1000 ms, so the label runs 59 down to 1; the
									// tick that finds count at 1 stops reposting and restores the
									// button, about 59 seconds after the send.
									final Handler handler = countdownHandler;
									count = 60;
									Runnable runnable = new Runnable() {
										public void run() {
											if (count == 1) {
												isGettingCode = false;
												code_obtain.setText(R.string.get_verify_code);
												code_obtain.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_btn_red));
											} else {
												count--;
												isGettingCode = true;
												code_obtain.setText("获取（" + count+ "）");
												code_obtain.setBackgroundColor(getResources().getColor(R.color.verify_button_code_bg_press_color));
												handler.postDelayed(this, 1000);
											}
										}
									};
									// The first tick runs synchronously so the label changes at
									// once instead of after one second.
									runnable.run();
								} else {// 获取验证码下发失败，修改文本内容
									// Listed codes replace the server's msg with a local text; for
									// any other code the server's own "msg" is shown.
									if (code.equals("0x1011")) {
										msg = "手机号不合法";
									}else if (code.equals("0x0041")) {
										msg = "验证码发送失败";
									}else if (code.equals("0x1031")){
										msg = "短信发送次数已达上限";
									}
									Toast.makeText(ChangePhoneNumActivity.this, msg, Toast.LENGTH_SHORT).show();
									isGettingCode = false;
									code_obtain.setText(R.string.get_verify_code);
									code_obtain.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_btn_red));
								}
							} catch (Exception e) {
								e.printStackTrace();
								isGettingCode = false;
								code_obtain.setText(R.string.get_verify_code);
								code_obtain.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_btn_red));
							}
						}
					});
				}
		 	}
	}
	
	/**
	 * 检测验证码
	 */
	private void checkAuthcode() {
		if (!NetWorkUtil.isConnect(context))//检查网络
			ToolsUtil.showToast(getResources().getString(R.string.exception_network));
		else {
			JSONObject obj = new JSONObject();
			obj.put("action", "checkAuthcode");
			// Checks run in order: empty phone, phone format, then empty code; only when all pass
			// is the progress dialog shown and the request sent.
			if (phone_num.getText().toString() == null ||  phone_num.getText().toString().equals("")) {
				phone_num.setShakeAnimation();
				ToolsUtil.showToast("手机号不能为空");
			}else if(SysUtil.isMobile(phone_num.getText().toString())){
				obj.put("phone",phone_num.getText().toString());
				if (verify_code.getText().toString() == null || verify_code.getText().toString().equals("")) {
					verify_code.setShakeAnimation();
					ToolsUtil.showToast("验证码不能为空");
				}else {
					obj.put("authCode",verify_code.getText().toString());
					// The dialog is dismissed first in both onFailure and onSuccess, so it closes
					// on every reply.
					final CProgressDialog dialog = new CProgressDialog(context);// 等待框
					dialog.show();
					HttpUtils httpUtils = SysUtil.getHttpUtils();
					RequestParams params = SysUtil.getJsonParams(TEA.encrypt(obj.toString()));
					httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
							new RequestCallBack<String>() {
	
								@Override
								public void onFailure(HttpException exception,String msg) {
									dialog.dismiss();
									exception.printStackTrace();
								}
	
								@Override
								public void onSuccess(
										ResponseInfo<String> responseInfo) {
									dialog.dismiss();// 关闭等待框
									try {
										JSONObject result = JSONObject.parseObject(TEA.decrypt	//解密
												(responseInfo.result));
										LogUtils.d("check authCode:" + result.toString());
										String code = result.getString("code");
										String msg = result.getString("msg");
										if (code.equals("0x0000")) {
											// A passing check goes straight on to the bind
											// request, with both fields read again at reply time.
											commit(phone_num.getText().toString(), verify_code.getText().toString());
										}else{
											if (code.equals("0x0042")) {
												msg = "验证码过期";
											}else if (code.equals("0x0043")) {
												msg = "验证码不存在";
											}else if (code.equals("0x0044")) {
												msg = "验证码错误";
											}else if (code.equals("0x0045")) {
												msg = "验证码不合法";
											}
											Toast.makeText(ChangePhoneNumActivity.this, msg, Toast.LENGTH_SHORT).show();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
					}
				}else {
					phone_num.setShakeAnimation();
					ToolsUtil.showToast("手机号格式不正确");
				}
		}
	}

	/**
	 * Sends the bindPhone action with the new number, the checked code, the stored user id and
	 * token, and deviceType "1", behind a progress dialog.
	 */
	private void commit(final String phoneNum,String verifyCode) {
		if (!NetWorkUtil.isConnect(context))//检查网络
			ToolsUtil.showToast(getResources().getString(R.string.exception_network));
		else {
			//提交
			JSONObject obj = new JSONObject();
			obj.put("action", "bindPhone");
			obj.put("phone", phoneNum);
			obj.put("authCode",verifyCode);
			obj.put("pkgName", "com.syvovio.camp");
			// If either key is missing from the preferences, an empty string is sent in its place.
			obj.put("cid", sp.getString("CLOUD_USER_ID", ""));
			obj.put("userToken", sp.getString("CLOUD_USER_TOKEN", ""));
			obj.put("deviceType","1");// 设备类型：android
			
			HttpUtils httpUtils = SysUtil.getHttpUtils();
			RequestParams params = SysUtil.getJsonParams(TEA.encrypt(obj.toString()));
			final CProgressDialog dialog = new CProgressDialog(context);//等待框
			dialog.show();
			httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException exception,String msg) {
							dialog.dismiss();
							exception.printStackTrace();
						}

						@Override
						public void onSuccess(
								ResponseInfo<String> responseInfo) {
							dialog.dismiss();//关闭等待框
							try {
								JSONObject result = JSONObject.parseObject(TEA.decrypt	//解密
										(responseInfo.result));
								LogUtils.d("bindPhone:" + result.toString());
								String code = result.getString("code");
								String msg = null;
								// On success the new number is saved synchronously under
								// CLOUD_USER_PHONENUMBER, then both
								// AuthenticationActivity.instance and this screen are finished.
								if (code.equals("0x0000")) {//绑定成功
									Toast.makeText(ChangePhoneNumActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
									sp.edit().putString("CLOUD_USER_PHONENUMBER", phoneNum).commit();
									AuthenticationActivity.instance.finish();
									ChangePhoneNumActivity.this.finish();
								}else{
									if (code.equals("0x1012")) {
										msg = "手机号已注册";
									}else if(code.equals("0x2001")){
										msg = "登录账号不合法";
									}else if(code.equals("0x0042")){
										msg = "验证码过期";
									}else if(code.equals("0x0043")){
										msg = "验证码不存在";
									}else if(code.equals("0x0044")){
										msg = "验证码错误";
									}else if(code.equals("0x0045")){
										msg = "验证码不合法";
									}else if(code.equals("0x2022")){
										msg = "令牌为空";
									}else if(code.equals("0x2023")){
										msg = "令牌不合法";
									}else if(code.equals("0x2031")){
										msg = "用户ID为空";
									}else if(code.equals("0x2041")){
										msg = "绑定手机号失败";
									}
									// Codes not listed above leave msg null, so no toast appears.
									if (msg != null)
									Toast.makeText(ChangePhoneNumActivity.this, msg, Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		}
	}
}
