package com.syvovio.chmobile.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.syvovio.chmobile.CHWebView;
import com.syvovio.chmobile.CHWebViewClient;
import com.syvovio.chmobile.intf.CHNative;
import com.syvovio.chmobile.utils.DeviceUtils;
import com.syvovio.chmobile.utils.FileUtils;
import com.syvovio.chmobile.utils.MediaUtils;

import java.util.ArrayList;

/**
 * webview activity boot class
 */
public class CHBaseActivity extends Activity {

	
	/**
	 * Created in onCreate, so subclasses can use it only after super.onCreate has run.
	 */
	protected CHWebView webView;
	private RelativeLayout rlayout;
	private CHNative chNative;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		rlayout = new RelativeLayout(this);
		
		webView = new CHWebView(this);
		RelativeLayout.LayoutParams rl_lpara = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		rlayout.addView(webView, rl_lpara);
		setContentView(rlayout);
		 
		// Every reporting branch of onActivityResult calls this field, so it must be set before
		// any result comes back.
		chNative = new CHNative(this, webView);
		webView.addJavascriptInterface(chNative, "Native");
		webView.setWebViewClient(new CHWebViewClient());
	}

	/**
	 * webView is null before onCreate, so callers must wait until then to expose more objects to
	 * page scripts.
	 */
	@SuppressLint({ "JavascriptInterface" })
	public void addJsInterface(Object obj, String jsInterfaceName) {
		webView.addJavascriptInterface(obj, jsInterfaceName);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean canGoBack = false;
		// While the WebView has history, back is consumed and true is returned so the activity
		// stays open; otherwise the default handling decides.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			canGoBack = true;
        } else {
        	canGoBack = super.onKeyDown(keyCode, event);
        }
		return canGoBack;
	}
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 1:
			// With no intent or no data URI, this branch sends nothing to chNative.
			if (intent != null && intent.getData() != null) {
				String tempFilePath = FileUtils.isFileExists(this,
						intent.getData());
				if (!TextUtils.isEmpty(tempFilePath)) {
					// The picked file is copied to a freshly named file; an empty string is
					// reported if the source can't be resolved or the copy fails.
					String desPath = FileUtils.LOCAL_FILE_PATH
							+ DeviceUtils.getPhotoFileName();
					boolean result = FileUtils.copyFile(tempFilePath, desPath);
					if (result) {
						chNative.loadCallBackUri("file://" + desPath);
					} else {
						chNative.loadCallBackUri("");
					}
				} else {
					chNative.loadCallBackUri("");
				}
			}
			break;
		case 2:

			if (intent != null && intent.getData() != null) {

				// The page is answered later, from the request-3 branch, once cropping returns.
				startPhotoZoom(intent.getData());

			} else {

				chNative.loadCallBackUri("");

			}

			break;

		case 3:

			String filePath = "";

			// The bitmap comes inline because startPhotoZoom asked for return-data, and it is
			// recycled after saving, so it can't be used past this point.
			if (intent != null && intent.getExtras() != null
					&& intent.getExtras().getParcelable("data") != null) {

				Bitmap photo = intent.getExtras().getParcelable("data");

				filePath = FileUtils.savePicture(photo,
						FileUtils.LOCAL_FILE_PATH + DeviceUtils.getPhotoFileName());

				if (photo != null) {

					photo.recycle();

				}

			}

			if (TextUtils.isEmpty(filePath)) {

				chNative.loadCallBackUri("");

			} else {

				chNative.loadCallBackUri("file://" + filePath);

			}
			break;
		case 4:
			// Uses the URI kept in MediaUtils.photoUri, not the returned intent, and a cancel
			// reports an empty string; if the copy fails, the original file's URI is sent instead.
			if (MediaUtils.photoUri != Uri.EMPTY
					&& resultCode != RESULT_CANCELED) {

				String tempImage = FileUtils.isFileExists(this,
						MediaUtils.photoUri);
				if (!TextUtils.isEmpty(tempImage)) {
					String desPath = FileUtils.LOCAL_FILE_PATH
							+ DeviceUtils.getPhotoFileName();
					boolean result = FileUtils.copyFile(tempImage, desPath);
					try {
						if (result) {
							chNative.loadCallBackUri("file://" + desPath);
						} else {
							chNative.loadCallBackUri("file://" + tempImage);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					chNative.loadCallBackUri("");
				}
			} else {
				chNative.loadCallBackUri("");
			}
			break;
		case 5:

			// Without a stored URI there is nothing to crop, so the page is answered at once.
			if (MediaUtils.photoUri == Uri.EMPTY) {
				chNative.loadCallBackUri("");
				break;
			}

			String tempfile = FileUtils.isFileExists(this, MediaUtils.photoUri);

			if (!TextUtils.isEmpty(tempfile)) {

				startPhotoZoom(MediaUtils.photoUri);

			} else {

				chNative.loadCallBackUri("");
			}
			break;

		case 1000:
			// Only OK and CANCELED send a callback; any other result code sends none.
			if (resultCode == RESULT_OK) {
				String content = intent == null ? null : intent
						.getStringExtra("SCAN_RESULT");
				chNative.putScanResult(true, content);
			} else if (resultCode == RESULT_CANCELED) {
				chNative.putScanResult(false, "");
			}
			break;
		case 1001:
			// uri.getPath() passes only the path part of the URI, not the full URI string.
			if (resultCode == RESULT_OK && intent != null && intent.getData() != null) {
				Uri uri = intent.getData();
				chNative.putFileChooserResult(true, uri.getPath());
			} else {
				chNative.putFileChooserResult(false, "");
			}
			break;
		case 1002:
			if (resultCode == RESULT_OK) {
				ArrayList<String> pathList = intent
						.getStringArrayListExtra("PATH_LIST");
				chNative.putPictureChooserResult(true, pathList);
			} else {
				chNative.putPictureChooserResult(false, null);
			}
			break;
			
		case 1110:
			// The extra is read before the result check, so a cancel still forwards whatever text
			// came back.
			String content = intent != null ? intent.getStringExtra("speech-content") : null;
			if (resultCode == RESULT_OK) {
				chNative.putSpeechRecognizerResult(true, content);
			} else if (resultCode == RESULT_CANCELED) {
				chNative.putSpeechRecognizerResult(false, content);
			}
			break;
			
		case 1111:
			String path = intent != null ? intent.getStringExtra("synthesizer-path") : null;
			if (resultCode == RESULT_OK) {
				chNative.putSpeechSynthesizerResult(true, path);
			} else if (resultCode == RESULT_CANCELED) {
				chNative.putSpeechSynthesizerResult(false, path);
			}
			break;
			
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);

	}
	/**
	 * Requests a square 1:1 crop scaled to 80 by 80 pixels and returned in the "data" extra that
	 * the request-3 branch reads.
	 */
	private void startPhotoZoom(Uri uri) {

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
		// When isFinishing is false, as on a configuration change, the WebView is kept; otherwise
		// it is detached before destroy.
		if (isFinishing() && webView != null) {
			rlayout.removeAllViews();
			webView.removeAllViews();
			webView.destroy();
		}
		super.onDestroy();
	}
}
