/*
 * Exposes native Android features to JavaScript running in a CHWebView. Most methods build a new
 * helper (ChNatvieDisplay, ChNativeIO, ChNativeNet, ChNatvieSystem or Broadcast) around the same
 * web view and forward the call; the rest do the work here. Asynchronous results return to the
 * page by posting loadUrl("javascript:commonCallback(json)") on the view, with the caller's
 * successKey and failKey plus isSuccess, result and usually msg. Flows that open another activity
 * first save the keys as shared values "sk" and "fk" under a per-feature flag. The host must later
 * call the matching put...Result or loadCallBackUri, which posts the callback and clears that
 * flag.
 */
package com.syvovio.chmobile.intf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.syvovio.chmobile.CHWebView;
import com.syvovio.chmobile.intf.broadcast.Broadcast;
import com.syvovio.chmobile.intf.broadcast.IBroadcast;
import com.syvovio.chmobile.intf.display.ChNatvieDisplay;
import com.syvovio.chmobile.intf.display.IChNativeDisplay;
import com.syvovio.chmobile.intf.io.ChNativeIO;
import com.syvovio.chmobile.intf.io.FileChooserActivity;
import com.syvovio.chmobile.intf.io.IChNativeIO;
import com.syvovio.chmobile.intf.io.PictureChooserActivity;
import com.syvovio.chmobile.intf.net.ChNativeNet;
import com.syvovio.chmobile.intf.net.IChNativeNet;
import com.syvovio.chmobile.intf.system.ChNatvieSystem;
import com.syvovio.chmobile.intf.system.IChNativeSystem;
import com.syvovio.chmobile.speech.CHSpeechActivity;
import com.syvovio.chmobile.utils.CHBitmapUtils;
import com.syvovio.chmobile.utils.DeviceUtils;
import com.syvovio.chmobile.utils.SignUtils;
import com.zbar.CodeProducer;
import com.zbar.ScanCodeActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements all five bridge interfaces in one object, so a single instance can be registered with
 * the web view.
 */
public class CHNative implements IChNativeDisplay, IChNativeSystem,
		IChNativeIO, IChNativeNet, IBroadcast {
	/**
	 * Every helper is built around this view, and every commonCallback is posted to it, so results
	 * reach this view's page.
	 */
	private CHWebView nativeWebView;
	/**
	 * Used to launch activities, read resources and paths, and finish the window; only closeWindow
	 * checks it for null.
	 */
	private Activity baseActivity;
	private String curSuccessKey, curFailKey;

	public CHNative(Activity activity, CHWebView webView) {
		this.nativeWebView = webView;
		this.baseActivity = activity;
	}

	@Override
	@JavascriptInterface
	public void showMsg(String msg, String location, int time) {
		// A new helper is created on every call; this class keeps no helper instance of its own.
		new ChNatvieDisplay(nativeWebView).showMsg(msg, location, time);
	}

	@Override
	@JavascriptInterface
	public boolean openWindow(String action, int openType, String extra) {
		return new ChNatvieDisplay(nativeWebView).openWindow(action, openType,
				extra);
	}

	@Override
	@JavascriptInterface
	public void log(String flag, String msg) {
		new ChNatvieDisplay(nativeWebView).log(flag, msg);
	}

	@Override
	@JavascriptInterface
	public String readFile(String filename) {
		return new ChNativeIO(nativeWebView).readFile(filename);
	}

	@Override
	@JavascriptInterface
	public boolean writeFile(String filename, String filecontent,
							 String successKey, String failKey) {
		return new ChNativeIO(nativeWebView).writeFile(filename, filecontent,
				successKey, failKey);
	}

	@Override
	@JavascriptInterface
	public boolean deleteFile(String filename) {
		return new ChNativeIO(nativeWebView).deleteFile(filename);
	}

	@Override
	@JavascriptInterface
	public boolean containsSharedValue(String flag, String key) {
		return new ChNativeIO(nativeWebView).containsSharedValue(flag, key);
	}

	@Override
	@JavascriptInterface
	public void makePhoneCall(String to) {
		new ChNatvieSystem(nativeWebView).makePhoneCall(to);
	}

	@Override
	@JavascriptInterface
	public void sendShortMsg(String to, String content, String successKey,
							 String failKey) {
		DeviceUtils.sendMsg( baseActivity,nativeWebView, to, content, successKey, failKey);
	}

	@Override
	@JavascriptInterface
	public void vibrator(int time) {
		new ChNatvieSystem(nativeWebView).vibrator(time);
	}

	/**
	 * The three-argument overload delegates to ChNatvieSystem and returns its boolean, while the
	 * six-argument overload below drives ShareSDK directly.
	 */
	@JavascriptInterface
	public boolean share(String to, String content, String title) {
		return new ChNatvieSystem(nativeWebView).share(baseActivity, to,
				content, title);
	}
	
	@JavascriptInterface
	public void share(String title, String msg, String picturePath,
			String appUrl, String successKey, String failKey) {
		// The SDK is initialised on every call, before the share object is created.
		ShareSDK.initSDK(baseActivity.getApplicationContext());
		OnekeyShare oks = new OnekeyShare(successKey,failKey,nativeWebView);
		// 关闭sso授权
		oks.disableSSOWhenAuthorize(); 

		// title标题
		oks.setTitle(title);
		// titleUrl是标题的网络链接
		if(!appUrl.isEmpty()){
			oks.setTitleUrl(appUrl);
			oks.setUrl(appUrl);
			oks.setSiteUrl(appUrl);
		}
		// text是分享文本
		oks.setText(msg);
		// 以http://或https://开头的按网络图片分享，否则按本地图片分享
		if(!picturePath.isEmpty()){
			if(picturePath.startsWith("http://") || picturePath.startsWith("https://")){
				oks.setImageUrl(picturePath);
			}else{
				oks.setImagePath(picturePath);
			}
		}
		// Looks up the app_name string resource by name at run time; when it is absent,
		// getIdentifier returns 0 and getString(0) throws Resources.NotFoundException.
		String app_name_des = baseActivity.getString(baseActivity.getResources().getIdentifier("app_name", "string", baseActivity.getPackageName()));
		if(!app_name_des.isEmpty()){
			oks.setSite(app_name_des);
		}
		// 启动分享菜单
		oks.show(baseActivity.getApplicationContext());
	}

	@Override
	@JavascriptInterface
	public void getDeviceInfo(String successKey, String failKey) {
		new ChNativeIO(nativeWebView).getDeviceInfo(successKey, failKey);
	}

	@Override
	@JavascriptInterface
	public void screenShot(String successKey, String failKey) {
		new ChNativeIO(nativeWebView).screenShot(successKey, failKey);
	}

	@Override
	@JavascriptInterface
	public void getConnecter(String num, String successKey, String failKey) {
		new ChNativeIO(nativeWebView).getConnecter(num, successKey, failKey);
	}

	@Override
	@JavascriptInterface
	public String getSharedValue(String flag, String key) {
		return new ChNativeIO(nativeWebView).getSharedValue(flag, key);
	}

	@Override
	@JavascriptInterface
	public String putSharedValue(String flag, String key, String value) {
		return new ChNativeIO(nativeWebView).putSharedValue(flag, key, value);
	}

	@Override
	@JavascriptInterface
	public boolean removeSharedValue(String flag, String key) {
		return new ChNativeIO(nativeWebView).removeSharedValue(flag, key);
	}

	@Override
	@JavascriptInterface
	public boolean clearSharedCache(String flag) {
		return new ChNativeIO(nativeWebView).clearSharedCache(flag);
	}

	@Override
	@JavascriptInterface
	public String openDataBase(String dbName) {
		return new ChNativeIO(nativeWebView).openDataBase(dbName);
	}

	@Override
	@JavascriptInterface
	public void execSql(String dbName, String opera, String successKey,
						String failKey) {
		new ChNativeIO(nativeWebView).execSql(dbName, opera, successKey, failKey);
	}

	@Override
	@JavascriptInterface
	public String getNetWorkType() {
		return new ChNativeNet(nativeWebView).getNetWorkType();
	}

	@Override
	@JavascriptInterface
	public void isNetWorkAvailable(String successKey, String failKey) {
		System.out.println("isNetWorkAvailable successKey="+successKey);
		System.out.println("isNetWorkAvailable failKey="+failKey);
		new ChNativeNet(nativeWebView).isNetWorkAvailable(successKey, failKey);
	}

	@Override
	@JavascriptInterface
	public boolean startService(String to, String content) {
		return new ChNatvieDisplay(nativeWebView).startService(to, content);
	}

	@Override
	@JavascriptInterface
	public void registerBroadcast(String filter) {
		new Broadcast(nativeWebView).registerBroadcast(filter);
	}

	@Override
	@JavascriptInterface
	public void unregisterBroadcast(String filter) {
		new Broadcast(nativeWebView).unregisterBroadcast(filter);
	}

	@Override
	@JavascriptInterface
	public boolean broadcast(String filter, String content) {
		return new Broadcast(nativeWebView).broadcast(filter, content);
	}

	@Override
	@JavascriptInterface
	public void networkRequest(int timeout, String methode, String values,
							   String encoding, String headers, String contentType, String url,
							   String successKey, String failKey) {
		new ChNativeNet(nativeWebView).networkRequest(timeout, methode, values,
				encoding, headers, contentType, url, successKey, failKey);
	}

	@Override
	@JavascriptInterface
	public void mediaPlaye(String playName, String playCase, String successKey,
						   String failKey) {
		new ChNatvieDisplay(nativeWebView).mediaPlaye(playName, playCase,
				successKey, failKey);
	}

	@Override
	@JavascriptInterface
	public void getConnecterList(String successKey, String failKey) {
		new ChNativeIO(nativeWebView).getConnecterList(successKey, failKey);
	}

	@Override
	@JavascriptInterface
	public void notify(String msg, String title, String banner) {
		new ChNatvieSystem(nativeWebView).notify(msg, title, banner);
	}

	@Override
	@JavascriptInterface
	public boolean closeWindow() {
		// Returns true once finish() has been requested and false when no activity was supplied;
		// finishing closes the whole hosting activity, not just the page.
		boolean flag = false;
		if (null != baseActivity) {
			baseActivity.finish();
			flag = true;
		}
		return flag;
	}

	@Override
	@JavascriptInterface
	public String closeDataBase(String dbName) {
		return new ChNativeIO(nativeWebView).closeDataBase(dbName);
	}

	@Override
	@JavascriptInterface
	public void choosePicture(boolean allowCamera, boolean allowClipping,
							  String successKey,String failedKey){
		// The keys are stored before the chooser starts because the result arrives later through
		// the activity, where loadCallBackUri reads them back; they are also passed on to the
		// helper.
		this.putSharedValue("choosePicture","sk", successKey);
		this.putSharedValue("choosePicture","fk", failedKey);
		new ChNatvieDisplay(nativeWebView).choosePicture(allowCamera, allowClipping, 
				successKey, failedKey);
	}

	/**
	 * Called by native code with the chosen picture's URI, and it does nothing unless both stored
	 * keys are non-empty. A null or empty uri gives isSuccess false; any other uri gives true.
	 * Example: uri "/sdcard/a.jpg" with stored keys "ok" and "err" posts a callback with
	 * successKey "ok", failKey "err", result.photoName "/sdcard/a.jpg" and isSuccess true.
	 */
	public void loadCallBackUri(String uri){
		String successKey = this.getSharedValue("choosePicture", "sk");
		String failKey = this.getSharedValue("choosePicture", "fk");
		// Both keys must be present; after clearSharedCache has run, any later result for this
		// flag finds no keys and is silently dropped.
		if(null!=successKey&&!TextUtils.isEmpty(successKey)
				&&null!=failKey&&!TextUtils.isEmpty(failKey)){
			JSONObject obj = new JSONObject();
			try {
				obj.put("successKey", successKey);
				obj.put("failKey", failKey);
				JSONObject resultObj = new JSONObject();
				resultObj.put("photoName", uri);
				obj.put("result", resultObj);
				if(TextUtils.isEmpty(uri)){
					obj.put("isSuccess", false);
				}else{
					obj.put("isSuccess", true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A final copy is needed for the anonymous Runnable; post runs loadUrl later on the
			// view's UI thread, where WebView calls must be made.
			final JSONObject tempObj = obj;
			try{
				nativeWebView.post(new Runnable(){
					@Override
					public void run() {
						nativeWebView.loadUrl("javascript:commonCallback("
								+ tempObj.toString() + ");");
					}
				});
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// Runs in finally, so the stored keys are removed whether the post was queued or
				// threw, giving at most one callback per choosePicture call.
				this.clearSharedCache("choosePicture");
			}	
		}
	}

	@Override
	@JavascriptInterface
	public boolean downloadApp(String appPath,String appName,String successKey,String failKey){
		System.out.println("urlStr="+ appPath);
		System.out.println("fileName="+appName);
		System.out.println("successKey="+successKey);
		System.out.println("failKey="+failKey);
		// The four arguments are only echoed to standard output here; the download and its
		// callback are left to ChNativeIO.
		return new ChNativeIO(nativeWebView).downloadApp(appPath,appName,successKey,failKey);
	}
	
	@Override
	@JavascriptInterface
	public void unZipApp(String fileName, String zipPath, String successKey,
			String failKey) {
		System.out.println("zipFileName="+fileName);
		System.out.println("folderPath="+zipPath);
		System.out.println("successKey="+successKey);
		System.out.println("failKey="+failKey);
		new ChNativeIO(nativeWebView).unZipApp(fileName, zipPath, successKey, failKey);
	}
	
	@JavascriptInterface
	public String getSDPath(){
		// Absolute path of primary external storage, returned without checking whether it is
		// mounted.
		String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		return SDPath;
	}
	
	@JavascriptInterface
	public String getStorePath(){
		// getAppPath below returns the context's getFilesDir, a different directory from this
		// ApplicationInfo.dataDir.
		String storePath = baseActivity.getApplicationInfo().dataDir;
		return storePath;
	}

	@JavascriptInterface
	public String getAppPath() {
		String appPath = baseActivity.getApplicationContext().getFilesDir().getAbsolutePath();
		return appPath;
	}

	@JavascriptInterface
	public String getDownloadPath(){
		// Public Downloads directory on external storage, shared with other apps rather than
		// private to this one.
		String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		return downloadPath;
	}
	
	/**
	 * 根据KEY加密数据
	 * @param mode 加密方式
	 * @param context 需要处理的内容
	 * @param KEY
	 */
	@JavascriptInterface
	public String encrypt(int mode, String context, String KEY){
		String result=null;
		try {
			// encrypt passes 0 and decrypt passes 1 as the first argument to CryptService; mode,
			// context and KEY are passed through unchanged in both.
			result = SignUtils.CryptService(0, mode, context, KEY);
		} catch (Exception e) {
			// On any exception the caller gets a failure string instead of null or a thrown error,
			// so the page can only tell it from real output by its content.
			result = "加密失败，" + e.getMessage();
			e.printStackTrace();
		}
		return result;
	}
	@JavascriptInterface
	public String decrypt(int mode, String context, String KEY){
		String result=null;
		try {
			result = SignUtils.CryptService(1, mode, context, KEY);
		} catch (Exception e) {
			result = "解密失败，" + e.getMessage();
			e.printStackTrace();
		}
		return result;
	}
	
	@JavascriptInterface
	public void compressPicture(String path, float width,float height, String successKey, String failKey){
		// Passes the activity, the view and the keys to CHBitmapUtils; width and height are not
		// checked here.
		CHBitmapUtils.compressPicture(baseActivity,nativeWebView,path,width,height,successKey,failKey);
	}
	
	/**
	 * Saves the keys under flag "chasr", then starts CHSpeechActivity with speech-type 1101 and
	 * request code 1110. The page receives the result only when the host calls
	 * putSpeechRecognizerResult.
	 */
	@JavascriptInterface
	public void speechRecognizer(String successKey, String failKey) {
		// 1、记录成功结果调用函数和失败结果调用函数
		this.putSharedValue("chasr", "sk", successKey);
		this.putSharedValue("chasr", "fk", failKey);
		// 2、启动语音识别界面
		new Thread(new Runnable() {
			@Override
			public void run() {
				// startActivityForResult is called from a new background thread rather than the
				// JavaScript bridge thread; the keys are already stored before this thread starts.
				Intent intent = new Intent(baseActivity, CHSpeechActivity.class);
				intent.putExtra("speech-type", 1101);
				baseActivity.startActivityForResult(intent,1110);
			}
		}).start();
	}
	
	/**
	 * Same callback shape as putScanResult: result holds regResult as given, and msg is a fixed
	 * success or error text chosen by isSuccess; the "chasr" keys are cleared afterwards.
	 */
	public void putSpeechRecognizerResult(boolean isSuccess,String regResult){
		String successKey = this.getSharedValue("chasr", "sk");
		String failKey = this.getSharedValue("chasr", "fk");
		if(null!=successKey&&!TextUtils.isEmpty(successKey)
				&&null!=failKey&&!TextUtils.isEmpty(failKey)){
			JSONObject obj = new JSONObject();
			try {
				obj.put("successKey", successKey);
				obj.put("failKey", failKey);
				obj.put("result", regResult);
				if(isSuccess){
					obj.put("isSuccess", true);
					obj.put("msg", "识别成功");
				}else{
					obj.put("isSuccess", false);
					obj.put("msg", "识别错误");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			final JSONObject tempObj = obj;
			try{
				nativeWebView.post(new Runnable(){
					@Override
					public void run() {
						nativeWebView.loadUrl("javascript:commonCallback("
								+ tempObj.toString() + ");");
					}
				});
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				this.clearSharedCache("chasr");
			}	
		}
	}
	
	/**
	 * Works like speechRecognizer, but uses flag "chtts", speech-type 1102 and request code 1111,
	 * and passes the text in the synthesizer-wod extra.
	 */
	@JavascriptInterface
	public void speechSynthesizer(String word, String successKey, String failKey) {
		// 1、记录成功结果调用函数和失败结果调用函数
		this.putSharedValue("chtts", "sk", successKey);
		this.putSharedValue("chtts", "fk", failKey);
		// 2、启动语音合成界面
		final String tempWord = word;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(baseActivity, CHSpeechActivity.class);
				intent.putExtra("speech-type", 1102);
				intent.putExtra("synthesizer-wod", tempWord);
				baseActivity.startActivityForResult(intent,1111);
			}
		}).start();
	}
	
	
	/**
	 * Reads the keys stored by speechSynthesizer and posts nothing without them; synResult is
	 * passed through as result, and msg reflects isSuccess.
	 */
	public void putSpeechSynthesizerResult(boolean isSuccess,String synResult){
		String successKey = this.getSharedValue("chtts", "sk");
		String failKey = this.getSharedValue("chtts", "fk");
		if(null!=successKey&&!TextUtils.isEmpty(successKey)
				&&null!=failKey&&!TextUtils.isEmpty(failKey)){
			JSONObject obj = new JSONObject();
			try {
				obj.put("successKey", successKey);
				obj.put("failKey", failKey);
				obj.put("result", synResult);
				if(isSuccess){
					obj.put("isSuccess", true);
					obj.put("msg", "合成成功");
				}else{
					obj.put("isSuccess", false);
					obj.put("msg", "合成错误");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			final JSONObject tempObj = obj;
			try{
				nativeWebView.post(new Runnable(){
					@Override
					public void run() {
						nativeWebView.loadUrl("javascript:commonCallback("
								+ tempObj.toString() + ");");
					}
				});
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				this.clearSharedCache("chtts");
			}	
		}
	}
	
	
	/**
	 * Stores the keys under "scanCode" and opens ScanCodeActivity with request code 1000;
	 * putScanResult completes the flow.
	 */
	@JavascriptInterface
	public void scanCode(String successKey, String failKey) {
		//1、记录成功结果调用函数和失败结果调用函数
		this.putSharedValue("scanCode", "sk", successKey);
		this.putSharedValue("scanCode", "fk", failKey);
		//2、启动扫码界面
		new Thread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(baseActivity, ScanCodeActivity.class);
				baseActivity.startActivityForResult(intent,1000);
			}
		}).start();
	}
	
	/**
	 * Example: putScanResult(true, "12345") with stored keys "s" and "f" posts a callback with
	 * result "12345", isSuccess true and the scan-success msg. It then removes the scanCode keys,
	 * so a repeated call posts nothing.
	 */
	public void putScanResult(boolean isSuccess,String scanResult){
		String successKey = this.getSharedValue("scanCode", "sk");
		String failKey = this.getSharedValue("scanCode", "fk");
		if(null!=successKey&&!TextUtils.isEmpty(successKey)
				&&null!=failKey&&!TextUtils.isEmpty(failKey)){
			JSONObject obj = new JSONObject();
			try {
				obj.put("successKey", successKey);
				obj.put("failKey", failKey);
				obj.put("result", scanResult);
				if(isSuccess){
					obj.put("isSuccess", true);
					obj.put("msg", "扫码成功");
				}else{
					obj.put("isSuccess", false);
					obj.put("msg", "扫码失败");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			final JSONObject tempObj = obj;
			try{
				nativeWebView.post(new Runnable(){
					@Override
					public void run() {
						nativeWebView.loadUrl("javascript:commonCallback("
								+ tempObj.toString() + ");");
					}
				});
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				this.clearSharedCache("scanCode");
			}	
		}
	}
	
	/**
	 * Renders msg synchronously as a barcode when type is 1 or a QR code when type is 2, saves the
	 * bitmap with CodeProducer.saveCode under appName and returns the saved path. Any other type,
	 * or an exception while rendering, leaves the bitmap null and returns an empty string.
	 */
	@JavascriptInterface
	public String createCode(String msg, int type,String appName,int width,int height){
		String codePath="";
		Bitmap code = null;
		switch(type){
			case 1://条码
				try {
					code = CodeProducer.createBarcode(msg,width,height);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2://二维码
				try {
					code = CodeProducer.createQRCode(msg,width,height);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
		}
		if(null!=code){
			codePath=CodeProducer.saveCode(baseActivity.getApplicationContext(),code,appName);
		}
		return codePath;
	}
	
	/**
	 * Uploads one file on a background thread and reports once through commonCallback. The request
	 * body is the parameter string, a "|" separator and the raw file bytes, written back to back;
	 * the boundary named in the Content-Type header is not written into the body.
	 */
	@JavascriptInterface
	public void uploadFile(final String uploadUrl,final String path,
			final String params,final String successKey,final String failKey) {
		new Thread(new Runnable() {
			public void run() {
				String endString = "|";
				String CHARSET = "UTF-8"; // 设置编码
				String BOUBDARY = "+-@#*$$*#@-+";
				String MULTIPART_FROM_DATA = "multipart/form-data";
				DataOutputStream dos = null;
				FileInputStream fis = null;
				InputStream is = null;
				String fileName = "";
				
				try{
					// Takes the text after the last platform separator: "/sdcard/a.txt" gives
					// "a.txt". With no separator, lastIndexOf returns -1 and the whole path
					// becomes the name.
					fileName = path.substring(path.lastIndexOf(File.separator)+1);
					String finalParams;
					// fileName is always appended: params "uid=7" becomes "uid=7&fileName=a.txt",
					// and empty params give "fileName=a.txt". A null params is not equal to "" and
					// yields "null&fileName=a.txt".
					if(!"".equals(params)){
						finalParams = params+"&fileName="+fileName;
					}else{
						finalParams = "fileName="+fileName;
					}
					URL url = new URL(uploadUrl);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setRequestMethod("POST");
					
					conn.setRequestProperty("Connection", "Keep-Alive");
					conn.setRequestProperty("Accept", "*/*");
					conn.setRequestProperty("Charset", CHARSET);
					conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA
							+ ";boundary=" + BOUBDARY);
					// Request properties must be set before connect(); once the connection is open
					// they can no longer be changed.
					conn.connect();
					
					dos = new DataOutputStream(conn.getOutputStream());
					fis = new FileInputStream(path);
					
					// 先写参数，以"|"分隔，再写文件内容
					dos.write(finalParams.getBytes("UTF-8"));
					// writeBytes writes only the low byte of each char, which is enough for the
					// single ASCII "|"; the parameters above are encoded explicitly as UTF-8.
					dos.writeBytes(endString);
					
					// Streams the file in 1024-byte chunks; only len bytes of each read are
					// written, so the last partial chunk is not padded.
					byte[] bytes = new byte[1024];
					int len = 0;
					while ((len = fis.read(bytes)) != -1) {
						dos.write(bytes, 0, len);
					}
					dos.flush();

					// getResponseCode sends the request if needed and waits for the status; only
					// 200 counts as success, so other 2xx codes report failure.
					int res = conn.getResponseCode();
					String msg = "";
					JSONObject result = new JSONObject();
					if (res == 200) {
						is = conn.getInputStream();
						BufferedReader br = new BufferedReader(
								new InputStreamReader(is));
						String tmp = "";
						// Non-empty lines are trimmed and joined with no separator, so a
						// multi-line response loses its line breaks.
						while ((tmp = br.readLine()) != null) {
							if (tmp.length() > 0)
								msg += tmp.trim();
						}
						result.put("isSuccess", true);
					} else {
						// On a non-200 status, msg is a fixed failure text prefixed with the file
						// name, and the response body is not read.
						msg = fileName+"上传失败！";
						result.put("isSuccess", false);
					}
					result.put("successKey", successKey);
					result.put("failKey", failKey);
					result.put("msg",msg);
					// result holds the numeric HTTP status in both branches; the exception path
					// below sends no result field.
					result.put("result",res);
					
					final JSONObject resultCopy = result;
					nativeWebView.post(new Runnable(){
						@Override
						public void run() {
							nativeWebView.loadUrl("javascript:commonCallback("
									+ resultCopy.toString() + ");");
						}
					});
				}catch(Exception e){
					// Any failure (bad URL, missing file, I/O or JSON error) still produces one
					// failure callback; fileName is still empty if the failure came before it was
					// parsed.
					e.printStackTrace();
					JSONObject result = new JSONObject();
					try {
						result.put("successKey", successKey);
						result.put("failKey", failKey);
						result.put("isSuccess", false);
						result.put("msg",fileName+"上传失败");
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
					final JSONObject resultCopy = result;
					nativeWebView.post(new Runnable(){
						@Override
						public void run() {
							nativeWebView.loadUrl("javascript:commonCallback("
									+ resultCopy.toString() + ");");
						}
					});
				}finally{
					// Each stream is closed separately so that one failing close does not skip the
					// others; is stays null unless the status was 200.
					if (null != fis) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (null != dos) {
						try {
							dos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (null != is) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	/**
	 * style 2 opens FileChooserActivity on "/" with request code 1001, and style 1 opens
	 * PictureChooserActivity with maxNum and code 1002. Any other style stores the keys but starts
	 * nothing, so they stay until a later chooser result clears them.
	 */
	@JavascriptInterface
	public void fileChooser(int style, int maxNum,String successKey,String failKey){		
		//1、记录调用函数
		this.putSharedValue("fileChooser", "sk", successKey);
		this.putSharedValue("fileChooser", "fk", failKey);
		if(style==2){//本地目录选择
			Intent intent = new Intent();
			intent.setDataAndType(Uri.fromFile(new File("/")), "*/*");
			intent.setClass(baseActivity,FileChooserActivity.class);
			baseActivity.startActivityForResult(intent,1001);
		}else if(style==1){//系统图库选择
			Intent intent = new Intent();
			intent.putExtra("maxNum", maxNum);
			intent.setClass(baseActivity,PictureChooserActivity.class);
			baseActivity.startActivityForResult(intent,1002);
		}
	}
	
	/**
	 * Completes the style-2 flow; filePath is passed through as a single result string.
	 */
	public void putFileChooserResult(boolean isSuccess,String filePath){
		String successKey = this.getSharedValue("fileChooser", "sk");
		String failKey = this.getSharedValue("fileChooser", "fk");
		if(null!=successKey&&!TextUtils.isEmpty(successKey)
				&&null!=failKey&&!TextUtils.isEmpty(failKey)){
			JSONObject obj = new JSONObject();
			try {
				obj.put("successKey", successKey);
				obj.put("failKey", failKey);
				obj.put("result", filePath);
				if(isSuccess){
					obj.put("isSuccess", true);
					obj.put("msg", "文件选择成功！");
				}else{
					obj.put("isSuccess", false);
					obj.put("msg", "文件选择失败！");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			final JSONObject tempObj = obj;
			try{
				nativeWebView.post(new Runnable(){
					@Override
					public void run() {
						nativeWebView.loadUrl("javascript:commonCallback("
								+ tempObj.toString() + ");");
					}
				});
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				this.clearSharedCache("fileChooser");
			}	
		}
	}
	
	/**
	 * Completes the style-1 flow with the same fileChooser keys as putFileChooserResult, so
	 * whichever runs first consumes them. result is a JSON array of the paths, such as
	 * ["/a.jpg","/b.jpg"], and is omitted when pathList is null.
	 */
	public void putPictureChooserResult(boolean isSuccess,ArrayList<String> pathList){
		String successKey = this.getSharedValue("fileChooser", "sk");
		String failKey = this.getSharedValue("fileChooser", "fk");
		if(null!=successKey&&!TextUtils.isEmpty(successKey)
				&&null!=failKey&&!TextUtils.isEmpty(failKey)){
			JSONObject obj = new JSONObject();
			try {
				obj.put("successKey", successKey);
				obj.put("failKey", failKey);
				if(null != pathList)obj.put("result", new JSONArray(pathList));
				if(isSuccess){
					obj.put("isSuccess", true);
					obj.put("msg", "图片选择成功！");
				}else{
					obj.put("isSuccess", false);
					obj.put("msg", "图片选择失败！");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			final JSONObject tempObj = obj;
			try{
				nativeWebView.post(new Runnable(){
					@Override
					public void run() {
						nativeWebView.loadUrl("javascript:commonCallback("
								+ tempObj.toString() + ");");
					}
				});
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				this.clearSharedCache("fileChooser");
			}	
		}
	}
	
}
