/*
 * Login screen that checks the account and password fields. It then shows a progress dialog and
 * hands both values, with the dialog, to the login method inherited from CloudSetPasswordActivity.
 * It also opens the register and forgotten-password screens and closes on back. The activity
 * itself is the click listener for all four views, and onClick routes each click by view id.
 */
package com.syvovio.camp.touchc.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.common.modules.CustomClearEditText;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.syvovio.camp.kcore.utils.ToolsUtil;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 云账号登录：登录、交换token、绑定设备与重置密码后的自动登录相同；可进入注册和找回密码
 */
public class CloudLoginActivity extends CloudSetPasswordActivity {

	@ViewInject(R.id.navImgBack)
	private ImageView navImgBack;

	@ViewInject(R.id.commit)
	private TextView commit;

	@ViewInject(R.id.login_userid_et)
	private CustomClearEditText login_userid_et;

	@ViewInject(R.id.login_password_et)
	private CustomClearEditText login_password_et;

	@ViewInject(R.id.register_text)
	private TextView register_text;

	@ViewInject(R.id.forgotpassword_text)
	private TextView forgotpassword_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_activity_ssologin);

		navImgBack.setOnClickListener(this);
		commit.setOnClickListener(this);
		register_text.setOnClickListener(this);
		forgotpassword_text.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.navImgBack:
			finish();
			break;
		case R.id.commit:
			// The account is trimmed but the password is not, so leading or trailing spaces count
			// as part of the password.
			String account = login_userid_et.getText().toString().trim();
			String password = login_password_et.getText().toString();
			// The account is checked before the password. Each failure shakes its field and shows
			// a toast, and no login request is made.
			if (TextUtils.isEmpty(account)) {
				login_userid_et.setShakeAnimation();
				ToolsUtil.showToast("用户名不能为空");
			} else if (TextUtils.isEmpty(password)) {
				login_password_et.setShakeAnimation();
				ToolsUtil.showToast("密码不能为空");
			} else {
				// The dialog is shown before login starts and passed on to it.
				CProgressDialog dialog = new CProgressDialog(context);
				dialog.show();
				login(account, password, dialog);
			}
			break;
		case R.id.register_text:
			startActivity(new Intent(context, CloudRegisterActivity.class));
			break;
		case R.id.forgotpassword_text:
			startActivity(new Intent(context, CloudForgotPasswodActivity.class));
			break;
		default:
			break;
		}
	}
}
