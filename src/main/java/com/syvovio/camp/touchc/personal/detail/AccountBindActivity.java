/*
 * Shows the account's bound phone number, read from shared preferences, with its middle digits
 * masked, and closes when the back image is tapped.
 */
package com.syvovio.camp.touchc.personal.detail;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;

/**
 * 描述：账户绑定（当前只显示手机）
 *
 */
public class AccountBindActivity extends BaseActivity {
	
	private SharedPreferences sp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_activity_bind_account);
		sp = SysUtil.getSp(context);
		
		TextView tv_phone = (TextView) findViewById(R.id.tv_phone);
		String phone_num = sp.getString("CLOUD_USER_PHONENUMBER", "");
		if(phone_num != null && !phone_num.equals(""))
		{
			// Keeps the first three characters and everything from index 7 on, so 12345678901
			// becomes 123****8901; this expects at least seven characters.
			phone_num = phone_num.substring(0, 3) + "****" + phone_num.substring(7);
		}
		tv_phone.setText(phone_num);
		setClick();
	}
	
	private void setClick() {
		findViewById(R.id.navImgBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AccountBindActivity.this.finish();
			}
		});
	}
}
