/*
 * Shows a blank transparent screen that checks the plugin version passed in the starting intent
 * and reports the outcome through its activity result. If the versions match and the network is
 * connected, it returns 200 with the incoming extras plus the stored password and department id;
 * without a network it returns 400. If any version extra is missing or differs, it shows a tips
 * dialog whose two buttons both finish with 401, the confirm button first starting a package
 * download. Back also returns 400.
 */
package com.syvovio.camp.touchc.auth;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.modules.DownLoadHelper;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.view.CustomTipsDialog;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.touchc.MainActivity;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.util.LogUtils;

/**
 * app权限验证：插件鉴权页面
 */
public class AuthActivity extends BaseActivity {
	private HttpHandler<Object> handler;
	private SharedPreferences sharedPreferences;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An empty transparent layout, so only the dialog or toast is seen.
		RelativeLayout view = new RelativeLayout(context);
		view.setBackgroundColor(Color.TRANSPARENT);
		setContentView(view);
		sharedPreferences = SysUtil.getSp(context);
		// When an update is needed, the activity stays open until one of the dialog buttons
		// finishes it.
		if (!isNeedUpdate()) {
			doAuth();
		}
		LogUtils.d("onCreate......");
	}

	/**
	 * 判断是否需要更新
	 */
	private boolean isNeedUpdate() {
		boolean update = false;
		try {
			Intent intent = getIntent();
			final String appId = intent.getStringExtra("APP_ID");
			String pluginVersionCode = intent.getStringExtra("PLUGIN_VERSION_CODE");
			String pluginVersionName = intent.getStringExtra("PLUGIN_VERSION_NAME");
			String pluginCurVersionCode = intent.getStringExtra("PLUGIN_CUR_VERSION_CODE");
			String pluginCurVersionName = intent.getStringExtra("PLUGIN_CUR_VERSION_NAME");
			LogUtils.d("pluginVersionCode-----" + pluginVersionCode);
			LogUtils.d("pluginVersionName-----" + pluginVersionName);
			LogUtils.d("pluginCurVersionCode>>" + pluginCurVersionCode);
			LogUtils.d("pluginCurVersionName>>" + pluginCurVersionName);
			// Any null extra, or a current code or name differing from the expected one, needs an
			// update; for example, code "3" against current "4" shows the dialog.
			if (pluginVersionCode == null || pluginVersionName == null || pluginCurVersionCode == null
					|| pluginCurVersionName == null || !pluginCurVersionCode.equals(pluginVersionCode)
					|| !pluginCurVersionName.equals(pluginVersionName)) {
				final CustomTipsDialog dialog = new CustomTipsDialog(context, R.style.CustomTipsDialogStyle,
						R.layout.common_dialog_tips);
				dialog.setCancelable(false);
				dialog.show();
				dialog.getWindow().findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
						setResult(401);
						finish();
					}
				});
				dialog.getWindow().findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							String downUrl = SysUtil.getUrl("appPacket");
							// Replaces each {appId} placeholder in the URL template with the
							// APP_ID extra. A null appId or URL makes this throw, and the catch
							// still returns 401 and closes.
							downUrl = downUrl.replaceAll("\\{appId\\}", appId);
							LogUtils.i(downUrl);
							DownLoadHelper downLoadHelper = new DownLoadHelper(Constant.FilePath.DOWNLOAD_PATH, downUrl, MainActivity.instance);
									downLoadHelper.startDownLoad();
							setResult(401);
							dialog.dismiss();
							finish();
						} catch (Exception e) {
							e.printStackTrace();
							setResult(401);
							dialog.dismiss();
							finish();
						}
					}
				});
				update = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return update;
	}

	/**
	 * 执行鉴权
	 */
	private void doAuth() {
		if (!NetWorkUtil.isConnect(context)) {
			Toast.makeText(context, R.string.exception_network, Toast.LENGTH_SHORT).show();
			setResult(400);
			finish();
		} else {
			Intent intent = new Intent();
			intent.putExtras(getIntent().getExtras());
			// Missing preference entries are passed on as empty strings.
			intent.putExtra("USER_PASSWORD", sharedPreferences.getString("USER_PASSWORD", ""));
			intent.putExtra("USER_DEPTID", sharedPreferences.getString("USER_DEPTID", ""));
			setResult(200, intent);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// The result is set before finishing so the caller sees 400.
		setResult(400);
		if (handler != null) {
			handler.cancel();
		}
		finish();
		super.onBackPressed();
	}

}
