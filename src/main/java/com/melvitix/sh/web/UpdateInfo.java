/*
 * Packs an action id, product id, flag and user info into an Intent for NewWebViewActivity, keeps
 * that Intent in Constant.intent, and starts the activity from the stored Activity with request
 * code 1.
 */
package com.melvitix.sh.web;

import android.app.Activity;
import android.content.Intent;

import com.melvitix.sh.util.Constant;

public class UpdateInfo {
	/**
	 * 设置携带的值,跳转
	 */
	Activity context;
	public UpdateInfo(Activity catext) {
		
		this.context = catext;
	}
	public void UpdateInfoActionId(String actionId, String PrdId, String Flag,
			String UInfo) {
		

		Intent intent = new Intent(context, NewWebViewActivity.class);
		

		intent.putExtra("ActionName", "上行快线");
		intent.putExtra("ActionId", actionId);
		intent.putExtra("PrdId", PrdId);
		intent.putExtra("Flag", Flag);
		intent.putExtra("userInfo", UInfo);
		Constant.intent=intent;
		context.startActivityForResult(intent, 1);

	}
}
