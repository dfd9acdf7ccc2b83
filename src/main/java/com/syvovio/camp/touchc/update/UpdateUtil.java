/*
 * Checks a server for a new app version and offers it in an UpdateDialog that starts a download.
 * checkVersion needs a network connection, then sends an asynchronous GET whose callback parses
 * the JSON reply and either reports no update or shows the dialog. needShowToast controls whether
 * the progress dialog and status toasts appear, so the no-argument form stays silent unless an
 * update is found.
 */
package com.syvovio.camp.touchc.update;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseApplication;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.modules.DownLoadHelper;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * app更新接口
 */
public class UpdateUtil {
	
	private Context context;
	
	public UpdateUtil(Context context){
		this.context = context;
	}
	
	/**
	 * 检查app的更新API
	 */
	public void checkVersion(final boolean needShowToast){
		// Without a connection this toast appears even in silent mode, and no request is sent.
		if (!NetWorkUtil.isConnect(context)) {
			Toast.makeText(context, R.string.exception_network, Toast.LENGTH_SHORT).show();
			return;
		}
		final CProgressDialog dialog = new CProgressDialog(context);
		if (needShowToast) {
			dialog.show();
		}

		// The HttpUtils argument is a 10 second (10*1000 ms) timeout; the {appId} placeholder in
		// the configured URL becomes the AppKey property.
		HttpUtils http = new HttpUtils(10*1000);
		String url = SysUtil.getUrl("upgradeVersion").replaceAll("\\{appId\\}", SysUtil.getProperty("AppKey"));
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				super.onStart();
			}
			
			@Override
			public void onFailure(HttpException exception, String msg) {
				exception.printStackTrace();
				if (dialog.isShowing()){
					dialog.dismiss();
				}
				if (needShowToast) {
					Toast.makeText(context, R.string.exception_upgrade_check, Toast.LENGTH_SHORT).show();
				}
				
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> reponseInfo) {
				if (dialog.isShowing()){
					dialog.dismiss();
				}

				try{
					JSONObject jsonObject = JSONObject.parseObject(reponseInfo.result.toString());
					jsonObject.getString("id");
					String upgradeType = jsonObject.getString("upgradeType");
					// The download link is built locally from the downloadPkg URL, with {appKey}
					// filled in and the OS and release version as query parameters, not taken from
					// the reply.
					final String downloadUrl = SysUtil.getUrl("downloadPkg").replaceAll("\\{appKey\\}", SysUtil.getProperty("AppKey")) + "?os=ANDROID&osVersion="+Build.VERSION.RELEASE;
					
					jsonObject.getString("number");
					jsonObject.getString("entrance");
					String name = jsonObject.getString("name");
					jsonObject.getString("createTime");
					jsonObject.getString("updateTime");
					jsonObject.getString("isPublished");
					jsonObject.getString("isAvailable");
					String description = jsonObject.getString("description");
					
					// Only an exact match between the reply's name and the installed version name
					// counts as up to date; a null, empty or any other differing name opens the
					// update dialog.
					if (name != null && !name.equals("") && name.equals(BaseApplication.getInstance().getVersionName())) {
						if (needShowToast) {
							Toast.makeText(context, R.string.exception_upgrade_notneed, Toast.LENGTH_SHORT).show();
						}
					}else{
						final UpdateDialog mDialog = new UpdateDialog(context, R.style.DownloadProgressDialogStyle);
						mDialog.setDialogTitle("你需要更新哦！");
						mDialog.setDialogContent(description);
						
						mDialog.setPostButtonListener(new View.OnClickListener() {
			            	@Override
			            	public void onClick(View v) {
			            		try {
					        		// The dialog closes only if the download starts without
					        		// throwing; otherwise it stays open so the user can try again.
					        		new DownLoadHelper(Constant.FilePath.DOWNLOAD_PATH, downloadUrl, context).startDownLoad(true);
					        		mDialog.dismiss();
			            		}catch (Exception e) {
			            			e.printStackTrace();
			            			Toast.makeText(context, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
			            		}
			            	}
			           });
						
						// Any non-null type other than FORCE gets a cancel button that closes the
						// dialog; FORCE hides it; a null type runs neither branch, so the cancel
						// button stays visible with no listener.
						if (upgradeType != null && !upgradeType.equals("FORCE")) {	
							mDialog.setNegativeButtonListener(new View.OnClickListener(){
				            	@Override
				            	public void onClick(View v) {
				            		mDialog.dismiss();
				            	}
				           });
						}else if(upgradeType != null && upgradeType.equals("FORCE")){
							// 强制更新：隐藏取消按钮
							mDialog.getNegativeButton().setVisibility(View.GONE);
							mDialog.setCancelable(false);
						}
						
						mDialog.show();
					}
				}catch (Exception e) {
					e.printStackTrace();
					if (needShowToast) {
						//数据异常，不需要升级
						Toast.makeText(context, R.string.exception_upgrade_check, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
	
	/**
	 * 检查app的更新API
	 */
	public void checkVersion() {
		checkVersion(false);
	}
}
