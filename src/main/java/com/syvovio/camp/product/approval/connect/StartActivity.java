/*
 * Runs once at launch: creates the app's working directories, copies the current login from the
 * store returned by SysUtil.getSp into the private store Approval_Mobile_Shared, then opens
 * MainActivity and closes itself. The password is copied only when the user id differs from the
 * last one stored, while the token is reset to empty on every pass.
 */
package com.syvovio.camp.product.approval.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.approval.MainActivity;
import com.syvovio.camp.product.approval.utils.Constant;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;

/**
 * 初始化文件夹、保存登录信息后跳转到主界面
 */
public class StartActivity extends Activity {

	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// EIAPBatchList reads its request token from this same store name.
		sp = getSharedPreferences("Approval_Mobile_Shared", Context.MODE_PRIVATE);
		
		initPhoneDir();//初始化文件夹
		
		String login_user = SysUtil.getSp(this).getString("USER_ID", "");
		String login_password = SysUtil.getSp(this).getString("USER_PASSWORD", "");
		// 账号变更时记录密码
		if (!sp.getString("login_user", "").equals(login_user)) {
			sp.edit()
       		.putString("login_password", login_password)
       		.putString("OA_USER_PASSWORD", login_password)
       		.apply();
		}
				
		// 跳转到主界面
		Intent intent = new Intent(this, MainActivity.class);
		
		sp.edit()
   		.putString("login_user", login_user)
   		.putString("token", "")
   		.putString("model", getIntent().getStringExtra("model"))
   		.apply();
		
		startActivity(intent);
		// Finishing removes this screen from the back stack, so pressing back in MainActivity does
		// not return here.
		finish();
		
	}
	
	
	//初始化文件夹
	private void initPhoneDir() {
		LogUtils.d("applyScreenArg.............");
		try {
			File appDir = new File(Constant.FilePath.BASE_PATH);
			if (!appDir.exists()  && !appDir.isDirectory()) {
				appDir.mkdirs();
			}
			
			//数据库路径
			File dbDir = new File(Constant.FilePath.DB_PATH);
			if (!dbDir.exists()  && !dbDir.isDirectory()) {
				dbDir.mkdirs();
			}
			
			File tempDir = new File(Constant.FilePath.TEMP_PATH);
			if (!tempDir.exists()  && !tempDir.isDirectory()) {
				tempDir.mkdirs();
			}
			
			File spDir = new File(Constant.phone.downloadPath_SP);
			if (!spDir.exists()  && !spDir.isDirectory()) {
				spDir.mkdirs();
			}
			File zxDir = new File(Constant.phone.downloadPath_ZX);
			if (!zxDir.exists()  && !zxDir.isDirectory()) {
				zxDir.mkdirs();
			}
			// 临时文件下载路径
			File tempDir2 = new File(Constant.phone.downloadPath_Temp);
			if (!tempDir2.exists()  && !tempDir2.isDirectory()) {
				tempDir2.mkdirs();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}


}
