/*
 * Splash screen that shows a welcome picture and then moves on after a fixed delay. onCreate shows
 * the cached picture at adPath if one exists. requestAdPath then asks the "animation" endpoint for
 * the current image URL, displays it, and on every outcome schedules runnable to call startPage
 * after delayedTime. When the URL differs from the one stored under WELCOME_AD_IMG, or the cached
 * file is too old, downLoadAD fetches the image to adPathTemp and renames it over adPath.
 * startPage opens the introduction on first use and device verification otherwise.
 */
package com.syvovio.camp.touchc.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.utils.SysUtil;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.bitmap.core.BitmapDecoder;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;

public class WelcomeActivity extends BaseActivity {

	@ViewInject(R.id.ivAd)
	ImageView ivAd;
	/**
	 * Cached picture reused on later launches; adPathTemp only holds a download until it is
	 * renamed to this path.
	 */
	private final String adPath = Constant.FilePath.TEMP_PATH + "/Welcome.png";
	private String adPathTemp = Constant.FilePath.TEMP_PATH + "/loading.png";

	/**
	 * 5000 ms wait, counted from the moment the ad request answers or fails, before the page is
	 * left.
	 */
	private int delayedTime = 5 * 1000;
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			startPage();
		}
	};

	private BitmapUtils bitmapUtils;
	private SharedPreferences sp;
	private File adFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_activity_login_welcome);

		sp = SysUtil.getSp();

		bitmapUtils = new BitmapUtils(context);
		bitmapUtils.configDefaultLoadingImage(R.drawable.tc_introduce_ad);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.tc_introduce_ad);

		adFile = new File(adPath);
		// The cached bitmap also becomes the loading and failure image, so the network display
		// below shows it instead of the bundled drawable while loading or if loading fails.
		if (adFile.exists() && adFile.isFile()) {
			try {
				Bitmap bitmap = BitmapDecoder.decodeFile(adPath);
				ivAd.setImageBitmap(bitmap);
				bitmapUtils.configDefaultLoadingImage(bitmap);
				bitmapUtils.configDefaultLoadFailedImage(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		requestAdPath();
	}

	/** 【请求导航页图片地址】 */
	private void requestAdPath() {

		String animationGetUrl = SysUtil.getUrl("animation");
		LogUtils.i(animationGetUrl);
		// The 5000 passed here is the client's connection timeout in milliseconds.
		HttpUtils httpUtils = new HttpUtils(5000);
		httpUtils.configHttpCacheSize(0);// 禁止缓存
		RequestParams params = SysUtil.getRequestParams();

		httpUtils.send(HttpRequest.HttpMethod.GET, animationGetUrl, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				LogUtils.i(response.result);
				try {

					com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject
							.parseObject(response.result);
					String animationUrl = jsonObject.getString("downloadUrl");
					jsonObject.getString("comment");

					// Only the last path segment is percent-encoded: for ".../img/a b.png" the
					// request goes to ".../img/a%20b.png", while the host and folders stay as
					// received.
					String fileName = animationUrl.substring(animationUrl.lastIndexOf("/") + 1);
					fileName = Uri.encode(fileName);// UTF-8转码
					String downloadUrl = animationUrl.substring(0, animationUrl.lastIndexOf("/")) + "/" + fileName;

					bitmapUtils.display(ivAd, downloadUrl);
					LogUtils.e("downloadUrl>>" + downloadUrl);

					handler.postDelayed(runnable, delayedTime);

					// 如果图片是新的，或者图片超过24小时则需要重新下载
					String lastAnimationUrl = sp.getString("WELCOME_AD_IMG", "");

					// For the same URL the age is counted in whole hours: 24 h 59 min gives 24,
					// which is not over 24, so a refresh needs at least 25 hours. A missing file
					// has lastModified 0, which makes the age huge and forces a download.
					if (animationUrl.equals(lastAnimationUrl)) {
						long t = System.currentTimeMillis() - adFile.lastModified();
						long tHours = t / (3600 * 1000);
						if (tHours > 24) {
							downLoadAD(animationUrl);
						}
					} else {
						// The stored URL is compared in raw form; downLoadAD does its own encoding
						// of the last segment.
						downLoadAD(animationUrl);
					}

				} catch (Exception e) {
					e.printStackTrace();
					handler.postDelayed(runnable, delayedTime);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				error.printStackTrace();
				handler.postDelayed(runnable, delayedTime);
				LogUtils.e(msg, error);
			}
		});

	}

	/** 【页面跳转】 */
	private void startPage() {
		// 首次使用显示引导页，否则验证设备
		if (sp.getBoolean("IS_FIRST_USE", true)) {
			// IS_FIRST_USE defaults to true, so the introduction shows until something stores
			// false, as VerifyDeviceActivity does when it clears the preferences.
			startActivity(new Intent(context, IntroduceActivity.class));
		} else {
			startActivity(new Intent(context, VerifyDeviceActivity.class));
		}
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		finish();
	}

	/** 【下载欢迎页图片】 */
	private void downLoadAD(String downLoadUrl) {
		HttpUtils httpUtils = SysUtil.getHttpUtils();
		String encodedName = Uri.encode(downLoadUrl.substring(downLoadUrl.lastIndexOf("/") + 1));// UTF-8转码
		String encodedUrl = downLoadUrl.substring(0, downLoadUrl.lastIndexOf("/")) + "/" + encodedName;
		httpUtils.download(encodedUrl, adPathTemp, new RequestCallBack<File>() {
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				// The download lands in the temp file and replaces the cached picture only when
				// complete. The URL is recorded only after success, so a failed download is tried
				// again on the next launch.
				responseInfo.result.renameTo(adFile);
				responseInfo.result.deleteOnExit();
				// 记录已经下载成功的下载链接
				sp.edit().putString("WELCOME_AD_IMG", downLoadUrl).apply();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				LogUtils.e(msg, error);
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				super.onLoading(total, current, isUploading);
				LogUtils.i("welcome IMG: " + current + "/" + total);
			}

		});
	}

	@Override
	public void onBackPressed() {
		// Dropping the pending runnable stops startPage from opening another page after the user
		// has left.
		handler.removeCallbacks(runnable);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

}
