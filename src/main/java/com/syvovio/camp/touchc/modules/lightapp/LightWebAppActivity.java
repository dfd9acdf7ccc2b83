/*
 * Hosts a downloadable light web app inside a CHWebView. onCreate looks up the PluginAppInfo
 * record by the "appKey" intent extra and loads its entrance at once when the stored local version
 * name equals the current one. Otherwise it downloads the app package zip, unzips it into the web
 * view directory and records that version as local. Remote entrances are reached through a small
 * redirect page, while local ones load as file URLs and trigger a fresh download when the entry
 * file is missing. TouchCNative, registered as "Native", also carries activity results (photos,
 * crops, scans, file and speech picks) back to the page, and listed result codes go to a
 * payCallback script.
 */
package com.syvovio.camp.touchc.modules.lightapp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.modules.DownLoadHelper;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.kcore.utils.ZipUtil;
import com.syvovio.camp.product.smmp.SmmpJsInterface;
import com.syvovio.camp.touchc.application.PluginAppInfo;
import com.syvovio.camp.touchc.modules.pay.PayJsInterface;
import com.syvovio.chmobile.CHWebView;
import com.syvovio.chmobile.CHWebViewClient;
import com.syvovio.chmobile.utils.DeviceUtils;
import com.syvovio.chmobile.utils.FileUtils;
import com.syvovio.chmobile.utils.MediaUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("SetJavaScriptEnabled")
public class LightWebAppActivity extends BaseActivity {
	protected CHWebView webView;
	private TextView navTitle;
	private ProgressBar progressBar;
	private HttpHandler<?> httpHandler;//下载Http加载容器
	private PluginAppInfo appInfo;
	/**
	 * Path the package zip is downloaded to, built once in onCreate; Math.random() * 1000000 is a
	 * double, so the name carries a decimal fraction, e.g. 523817.402.zip.
	 */
	private String target;
	private String appKey;
	/**
	 * Receives each page-start URL and gets the first look at every key event in dispatchKeyEvent.
	 */
	private SPMJavascriptInterface spmInterface;
	/**
	 * Exposed to pages as "Native"; onActivityResult hands picked files, crops, scans and speech
	 * results to the page through it.
	 */
	private TouchCNative chNative;
	private RelativeLayout header;
	private int backSteps = -1;//web入口前有本地跳转页，返回时跳过它
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_activity_webview_light);
		if(!NetWorkUtil.isConnect(this)){
			Toast.makeText(this, R.string.exception_network, Toast.LENGTH_SHORT).show();
			finish();
		}
		header = (RelativeLayout) findViewById(R.id.rl_header);
		webView = (CHWebView) findViewById(R.id.webView);
		// Pages are never served from the WebView cache, so a remote page is fetched fresh each
		// time.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		navTitle = (TextView) findViewById(R.id.navTitle);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		chNative = new TouchCNative(this, webView);
		// These names are the objects page scripts call, e.g. Native, PayUtil, Crypt, Fca and spm.
		webView.addJavascriptInterface(chNative, "Native");
		webView.addJavascriptInterface(new PayJsInterface(this, webView), "PayUtil");
		webView.addJavascriptInterface(new SmmpJsInterface(this, webView), "Crypt");
		webView.addJavascriptInterface(new UploadFilesJsInterface(this, webView), "Fca");
		spmInterface = new SPMJavascriptInterface(this, webView);
		webView.addJavascriptInterface(spmInterface, "spm");
		webView.setWebViewClient(new CHWebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Every started URL is reported, including the redirect page built by getHtml.
				spmInterface.currentPage(url);
				super.onPageStarted(view, url, favicon);
			}
		});
		WebSettings settings = webView.getSettings();
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// Each document's title replaces the app name set at the end of onCreate.
				navTitle.setText(title);
			}
		});
		webView.setDownloadListener(new DownloadListener(){
			public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype,long contentLength){
				LogUtils.i("setDownloadListener................."+url);
				// Page-triggered downloads are saved under DOWNLOAD_PATH using only the URL; user
				// agent, MIME type and length are ignored.
				DownLoadHelper downLoadHelper = new DownLoadHelper(Constant.FilePath.DOWNLOAD_PATH, url, context);
				downLoadHelper.startDownLoad();
			}
		});
		appKey = this.getIntent().getStringExtra("appKey");
		try {
			// A missing record leaves appInfo null, so the first isNewVersion call throws and the
			// catch below shows the failure toast and closes the activity.
			appInfo = SysUtil.getDb("TouchCV3.CHDB").findById(PluginAppInfo.class, appKey);
			target = Constant.FilePath.WEBVIEW_PATH + "/"+ (Math.random() * 1000000) + ".zip";
			LogUtils.i(target);
			LogUtils.i("isNewVersion:"+isNewVersion(appInfo));
			if(isNewVersion(appInfo)){//如果已下载并解压本地最新版本
				loadUrl(appInfo.getEntrance());
			 }else{
				 downLoadAndUnzip();
			 }
			 //顶部标题栏处理
			if(appInfo.getAppKey().equals("06b2a2ae3451102d3162b820084113fd")||
					appInfo.getAppKey().equals("8420c77257dad036c87b811c2a246de2")||
					appInfo.getAppKey().contains("89c3453a3058685c7e8c36debfedc729")	){
				// The bar is shown only for the keys tested above; the third key is matched with
				// contains, so any longer key that includes it also gets the bar.
				header.setVisibility(View.VISIBLE);
			}else{
				header.setVisibility(View.GONE);
			}
			navTitle.setText(appInfo.getAppName());
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "开启失败，请联系管理员", Toast.LENGTH_SHORT).show();
			this.finish();
		}
	}
	/**
	 * 判断本地版本是否最新
	 */
	private boolean isNewVersion(PluginAppInfo appInfo){
		// Both names must be non-null and equal; an app never unzipped has a null local name, and
		// version "2.1" against local "2.0" gives false, so the package is downloaded.
		return appInfo.getVersionName() != null && 
				appInfo.getLocalVersionName()	!= null &&
				appInfo.getVersionName().equals(appInfo.getLocalVersionName());
	}
	//下载并解压后，刷新界面
	private void downLoadAndUnzip(){
		// This is also reached from loadUrl when a local entry file is missing, so the network is
		// checked again here.
		if(!NetWorkUtil.isConnect(context)){
			Toast.makeText(context, R.string.exception_network, Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		LogUtils.i("downLoadAndUnzip...");
		progressBar.setVisibility(View.VISIBLE);
		HttpUtils httpUtils = SysUtil.getHttpUtils();
		String downLoadUrl = SysUtil.getUrl("appPacket");
		// The braces are escaped because replaceAll takes a regex; ".../{appId}/pkg" with appId
		// "42" becomes ".../42/pkg".
		downLoadUrl = downLoadUrl.replaceAll("\\{appId\\}", appInfo.getAppId());
		LogUtils.i("downLoadUrl::"+downLoadUrl);
		RequestParams params = SysUtil.getRequestParams();
		httpHandler = httpUtils.download(downLoadUrl, target, params,new RequestCallBack<File>() {
			@Override
			public void onStart() {
				super.onStart();
			}
			@Override
			public void onSuccess(ResponseInfo<File> response) {
				try {
					// Unzipping into WEBVIEW_PATH is what lets loadUrl find the entrance file, so
					// the load comes only after it.
					ZipUtil.UnZipFolder(target, Constant.FilePath.WEBVIEW_PATH);
					loadUrl(appInfo.getEntrance());
					// The temporary zip is removed once its contents are unpacked.
					File f = new File(target);
					if(f.exists() && f.isFile()){
						f.delete();
					}
					//记录本地已解压的版本
					appInfo.setLocalVersionName(appInfo.getVersionName());
					appInfo.setLocalVersionNumber(appInfo.getVersionNumber());
					// The local version is stored only after unzip succeeded; if any earlier step
					// throws, nothing is saved and the next launch downloads again.
					SysUtil.getDb("TouchCV3.CHDB").saveOrUpdate(appInfo);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The bar is hidden whether or not the unzip step threw.
				progressBar.setVisibility(View.GONE);
			}
			@Override
			public void onFailure(HttpException error, String message) {
				progressBar.setVisibility(View.GONE);
			}	
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				super.onLoading(total, current, isUploading);
				// Byte counts are cast to int, which holds sizes up to about 2 GB.
				progressBar.setMax((int) total);
				progressBar.setProgress((int) current);
				LogUtils.i(current+"/"+total);
			}
		});
	}
	/**
	 * 加载url
	 */
	public void loadUrl(String url) {
		LogUtils.i(url);
		if(url.startsWith("https://") || url.startsWith("http://")){
			// The redirect page takes one history entry before the real page, so back navigation
			// checks two steps.
			backSteps = -2;
			// The asset base URL lets the loading gif in android_asset display while the script
			// redirects.
			webView.loadDataWithBaseURL("file:///android_asset/", getHtml(url), "text/html", "utf-8", null);
		}else{
			// No separator is added, so an entrance like /demo/index.html resolves to
			// WEBVIEW_PATH/demo/index.html.
			String indexFileURL = Constant.FilePath.WEBVIEW_PATH+url;
			LogUtils.i(indexFileURL);
			File indexFile = new File(indexFileURL);
			if(indexFile.exists() && indexFile.isFile()){
				webView.loadUrl("file://" + Constant.FilePath.WEBVIEW_PATH + url);
			}else{
				downLoadAndUnzip();
			}
		}
	}
	/**
	 * Builds a page showing a loading gif whose script sets window.location.href; JSONObject.quote
	 * turns the URL into a quoted, escaped string literal so quotes in it cannot end the script
	 * string.
	 */
	private String getHtml(String url){
		StringBuffer html = new StringBuffer();
		html.append("<html><head><meta name='viewport' content='initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no, width=device-width'></head><body style='text-align:center;'>");
		html.append("<div style='text-align:center;margin: 180px auto;'><img src='file:///android_asset/html/images/loading.gif' alt='loading' style='width:33px;height:33px'/></div>");
		html.append("</body><script type='text/javascript'>window.location.href="+ JSONObject.quote(url) +";</script></html>");
		return html.toString();
	}
	//返回键，可以退回上一级，无法后退时关闭页面。
	@OnClick({R.id.ivNavBack,R.id.navSubTitle})
	public void onClickBack(View paramView) {
		// With backSteps -2 the check needs two earlier history entries, so from the first real
		// page the activity closes instead of returning to the redirect page.
		if (webView.canGoBackOrForward(backSteps))
			webView.goBack();
		else{
			// Loading an empty document first replaces the current page before the activity
			// closes.
			webView.loadDataWithBaseURL(null, "", "text/html", "utf-8",null);
			finish();
		}
	}
	//关闭按钮
	@OnClick(R.id.ivNavClose)
	public void onClickClose(View paramView) {
		finish();
	}
	@Override
	public void onBackPressed() {
		// Uses the same history rule as the header back button.
		if (this.webView.canGoBackOrForward(backSteps))
			this.webView.goBack();
		else{
			webView.loadDataWithBaseURL(null, "", "text/html", "utf-8",null);
			super.onBackPressed();
		}
	}
	@SuppressLint("JavascriptInterface")
	public void addJsInterface(Object obj, String jsInterfaceName) {
		this.webView.addJavascriptInterface(obj, jsInterfaceName);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1: {
				if (data != null && data.getData() != null) {
					Uri uri = data.getData();
					String filepath = FileUtils.isFileExists(this, uri);
					if (!TextUtils.isEmpty(filepath)) {
						String filename = FileUtils.LOCAL_FILE_PATH + DeviceUtils.getPhotoFileName();
						boolean b = FileUtils.copyFile(filepath, filename);
						if (b) {
							this.chNative.loadCallBackUri("file://"+ filename);
						} else {
							this.chNative.loadCallBackUri("");
						}
					} else {
						this.chNative.loadCallBackUri("");
					}
				}
				break;
			}
			// A picked image goes to the cropper, whose result returns as request 3.
			case 2: {
				if (data != null && data.getData() != null)
					startPhotoZoom(data.getData());
				else {
					this.chNative.loadCallBackUri("");
				}
				break;
			}
			case 3: {
				Bitmap bm;
				String filepath = "";
				if (data != null && data.getExtras() != null
						&& data.getExtras().getParcelable("data") != null) {
					// With return-data set in startPhotoZoom the crop arrives as a bitmap extra;
					// it is saved to a file, then recycled.
					bm = data.getExtras().getParcelable("data");
					filepath = FileUtils.savePicture(bm, FileUtils.LOCAL_FILE_PATH+ DeviceUtils.getPhotoFileName());
					if(bm!=null){
						bm.recycle();
					}
				}
				if (TextUtils.isEmpty(filepath))
					this.chNative.loadCallBackUri("");
				else
					this.chNative.loadCallBackUri("file://"+filepath);
				break;
			}
			case 4: {
				// Request 4 reads the camera photo at MediaUtils.photoUri; when the copy fails the
				// page still gets the original path.
				if (MediaUtils.photoUri == Uri.EMPTY || resultCode == RESULT_CANCELED){
					this.chNative.loadCallBackUri("");
					break;
				}
				String filepath = FileUtils.isFileExists(this, MediaUtils.photoUri);
				if (!TextUtils.isEmpty(filepath)) {
					String filename = FileUtils.LOCAL_FILE_PATH+ DeviceUtils.getPhotoFileName();
					boolean b = FileUtils.copyFile(filepath, filename);
					try{
						if (b) {
							this.chNative.loadCallBackUri("file://"+ filename);
						} else {
							this.chNative.loadCallBackUri("file://"+filepath);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				} else {
					this.chNative.loadCallBackUri("");
				}
				break;
			}
			case 5: {
				// Request 5 sends the camera photo to the cropper instead of returning it
				// directly.
				if (MediaUtils.photoUri == Uri.EMPTY){
					this.chNative.loadCallBackUri("");
					break;
				}
				String filepath = FileUtils.isFileExists(this, MediaUtils.photoUri);
				if (!TextUtils.isEmpty(filepath)) {
					startPhotoZoom(MediaUtils.photoUri);
				} else {
					this.chNative.loadCallBackUri("");
				}
				break;
			}
			case 1000: { // 二维码扫描返回
				if (resultCode == RESULT_OK) {// 扫描成功
					String text = data == null ? null : data.getStringExtra("SCAN_RESULT");
					// Any result code other than OK or CANCELED sends nothing to the page.
					this.chNative.putScanResult(true, text);
				} else if (resultCode == RESULT_CANCELED) {// 扫描失败
					this.chNative.putScanResult(false, "");
				}
				break;
			} case 1001: {//文件选择返回
				if(resultCode ==RESULT_OK && data != null && data.getData() != null){
					Uri uri = data.getData();
					this.chNative.putFileChooserResult(true, uri.getPath());
				}else{
					this.chNative.putFileChooserResult(false, "");
				}
				break;
			}case 1002: {// 多图选择器返回
				if (resultCode == RESULT_OK) {// 成功
					ArrayList<String> paths = data.getStringArrayListExtra("PATH_LIST");
					this.chNative.putPictureChooserResult(true, paths);
				} else {// 失败
					this.chNative.putPictureChooserResult(false, null);
				}
				break;
			}case 1110: {// 语音识别转调用
				String responseSpeech = data == null ? null : data.getStringExtra("speech-content");
				if (resultCode == RESULT_OK) {
					// The recognized text is forwarded even when recognition is cancelled.
					this.chNative.putSpeechRecognizerResult(true, responseSpeech);
				} else if (resultCode == RESULT_CANCELED) {// 识别取消
					this.chNative.putSpeechRecognizerResult(false, responseSpeech);
				}
				break;
			}case 1111: {// 录音机并转码
				String path = data == null ? null : data.getStringExtra("synthesizer-path");
				if (resultCode == RESULT_OK) {
					this.chNative.putSpeechSynthesizerResult(true, path);
				} else if (resultCode == RESULT_CANCELED) {// 录音取消
					this.chNative.putSpeechSynthesizerResult(false, path);
				}
				break;
			}
		}
		// 支付结果码回调给页面
		switch(resultCode){
		// Runs after the request switch for every request code; result codes 20481 to 20489 and
		// 20496 to 20504 are passed to the page's payCallback as numbers.
		case 20481:
		case 20482:
		case 20483:
		case 20484:
		case 20485:
		case 20486:
		case 20487:
		case 20488:
		case 20489:
		case 20496:
		case 20497:
		case 20498:
		case 20499:
		case 20500:
		case 20501:
		case 20502:
		case 20503:
		case 20504:
			this.webView.loadUrl("javascript:payCallback("+resultCode+");");
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	private void startPhotoZoom(Uri uri) {
		// Requests a 1:1 crop scaled to 80 by 80 pixels, returned as bitmap data under request
		// code 3.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("return-data", true);
		intent.putExtra("outputX", 80);
		intent.putExtra("outputY", 80);
		startActivityForResult(intent, 3);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The web view is torn down only when the activity is really finishing; child views are
		// removed before destroy.
		if (this.isFinishing()) {
			if (this.webView != null) {
				this.webView.removeAllViews();
				this.webView.destroy();
			}
		}
	}
	@Override
	@SuppressLint("NewApi")
	public boolean dispatchKeyEvent(KeyEvent event) {
		// If the spm bridge consumes the event, the default key handling, including onBackPressed,
		// is skipped.
		boolean boo = spmInterface.dispatchBackEvent(event);
		if(!boo){
			 boo = super.dispatchKeyEvent(event);
		}
		return boo;
	}
}
