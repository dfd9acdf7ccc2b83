/*
 * Activity base that stays registered with the BaseApplication singleton from onCreate to
 * onDestroy and runs xUtils injection whenever content is set.
 */
package com.syvovio.camp.common.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.ViewUtils;

/**
 * Activity基类：登记到BaseApplication（销毁时移除），setContentView后注入@ViewInject/@OnClick
 */
public class BaseActivity extends Activity {
	protected Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		BaseApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		BaseApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Injection runs after the layout is set, since the annotated views exist only then.
		ViewUtils.inject(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		ViewUtils.inject(this);
	}
}
