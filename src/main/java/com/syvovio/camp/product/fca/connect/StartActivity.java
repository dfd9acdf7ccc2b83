/*
 * Launch-only activity with no layout that copies the current user id and the intent's model extra
 * into the FCA_Mobile_Shared preferences, clears the token, then starts FCAMainActivity and
 * finishes itself.
 */
package com.syvovio.camp.product.fca.connect;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.fca.main.FCAMainActivity;

public class StartActivity extends Activity {
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sp = getSharedPreferences("FCA_Mobile_Shared", MODE_PRIVATE);
		String login_user = SysUtil.getSp(this).getString("FCA_USER_ID",
				"");
		String login_password = SysUtil.getSp(this).getString(
				"USER_PASSWORD", "");
		// 当用户发生变化时设置密码为该用户的对应密码
		if (!sp.getString("login_user", "").equals(login_user)) {
			sp.edit().putString("login_password", login_password)
					.apply();
		}

		// The token is reset to empty, so later requests that read token from these preferences
		// start without the previous value.
		Intent intent = new Intent(StartActivity.this, FCAMainActivity.class);
		sp.edit().putString("login_user", login_user)
				.putString("token", "")
				.putString("model", getIntent().getStringExtra("model"))
				.apply();
		startActivity(intent);
		finish();
	}

}
