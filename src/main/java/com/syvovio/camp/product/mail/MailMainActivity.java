package com.syvovio.camp.product.mail;

import android.os.Bundle;
import android.view.View;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 邮箱首页（消息中心“星河邮箱”进入），布局mail_activity_main
 */
public class MailMainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_activity_main);
	}

	@OnClick(R.id.iv_back)
	public void onClickBack(View view) {
		finish();
	}
}
