/*
 * Sends the user straight on to CommonActivity with DataTypes set to reportform, then finishes so
 * this screen does not stay on the back stack.
 */
package com.syvovio.camp.product.report;

import android.content.Intent;
import android.os.Bundle;

import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.product.subscription.CommonActivity;

public class ReportActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = new Intent(this, CommonActivity.class);
		intent.putExtra("DataTypes", "reportform");
		startActivity(intent);
		finish();
	}
}
