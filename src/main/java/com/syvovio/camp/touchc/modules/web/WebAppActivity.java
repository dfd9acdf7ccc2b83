/*
 * Hosts a web app in a CHWebView. onCreate registers the "Native" and "PayUtil" JavaScript bridges
 * and takes the URL from a stored PluginAppInfo found by appKey, or else from the "url" extra.
 * loadUrl then shows remote pages through a redirecting placeholder and local ones from the app's
 * web folder. Results of activities started for the page, such as picking, camera, cropping, file
 * choosing, scanning and speech, return through onActivityResult. There they are routed by request
 * code to the TouchCNative bridge or the pending upload callback, and payment result codes go on
 * to the page's payCallback.
 */
package com.syvovio.camp.touchc.modules.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.touchc.application.PluginAppInfo;
import com.syvovio.camp.touchc.modules.lightapp.TouchCNative;
import com.syvovio.camp.touchc.modules.pay.PayJsInterface;
import com.syvovio.chmobile.CHWebView;
import com.syvovio.chmobile.CHWebViewClient;
import com.syvovio.chmobile.utils.DeviceUtils;
import com.syvovio.chmobile.utils.FileUtils;
import com.syvovio.chmobile.utils.MediaUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

public class WebAppActivity extends BaseActivity {

    protected CHWebView webView;

    private boolean isFirstRun = true;

    private TextView navTitle;

    /**
     * This one bridge instance is exposed to scripts as Native and receives every result delivered
     * in onActivityResult.
     */
    private TouchCNative chNative;

    /**
     * Holds the WebView file chooser's callback until the FILECHOOSER_RESULTCODE result arrives.
     * It is cleared after answering, so each callback is answered at most once.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Request code that keeps the WebView file picker apart from the other numbered requests
     * handled in onActivityResult.
     */
    private final static int FILECHOOSER_RESULTCODE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_activity_webview_light);
        // finish() only schedules closing, so the setup below still runs when offline.
        if (!NetWorkUtil.isConnect(this)) {
            Toast.makeText(this, R.string.exception_network, Toast.LENGTH_SHORT).show();
            finish();
        }
        webView = (CHWebView) findViewById(R.id.webView);
        navTitle = (TextView) findViewById(R.id.navTitle);
        chNative = new TouchCNative(this, webView);
        webView.addJavascriptInterface(chNative, "Native");
        webView.addJavascriptInterface(new PayJsInterface(this, webView),
                "PayUtil");
        webView.setWebViewClient(new CHWebViewClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true); // 将图片调整到适合webview的大小
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        // LOAD_NO_CACHE makes each load go to the network instead of the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                navTitle.setText(title);
            }

            // These overloads carry no @Override, so WebView matches them by signature. Each
            // stores the callback and opens a system chooser for any openable file type, and the
            // answer comes back under FILECHOOSER_RESULTCODE.
            public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                        String acceptType, String capture) {
                setmUploadMessage(uploadMsg);

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                ((Activity) context).startActivityForResult(
                        Intent.createChooser(i, "File Chooser"),
                        FILECHOOSER_RESULTCODE);

            }

            // Two-argument variant: it takes a raw ValueCallback and uses a different chooser
            // title, but the flow is the same.
            public void openFileChooser(ValueCallback uploadMsg,
                                        String acceptType) {
                setmUploadMessage(uploadMsg);
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                ((Activity) context).startActivityForResult(Intent
                                .createChooser(i, "File Browser"),
                        FILECHOOSER_RESULTCODE);
            }

            // Single-argument variant with the same flow.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                setmUploadMessage(uploadMsg);
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                ((Activity) context).startActivityForResult(
                        Intent.createChooser(i, "File Chooser"),
                        FILECHOOSER_RESULTCODE);

            }

        });
        try {
            String url;
            // appKey takes priority; when it is present, the "url" extra is ignored.
            String appKey = getIntent().getStringExtra("appKey");
            if (!TextUtils.isEmpty(appKey)) { // 应用列表，根据appKey 加载url，可根据运行情况获取不同的app信息以加载不同的url
                // Any exception from the database lookup or from reading the stored entry lands in
                // the catch below, which shows a toast and closes the screen.
                PluginAppInfo appInfo = SysUtil.getDb("TouchCV3.CHDB").findById(PluginAppInfo.class, appKey);
                url = appInfo.getEntrance();
                navTitle.setText(appInfo.getAppName());
            } else {
                url = getIntent().getStringExtra("url");
            }
            // 若为公共平台，则判断url是否为空，启动页加载url
            if (!TextUtils.isEmpty(url)) {
                if (url.startsWith("https://") || url.startsWith("http://")) {
                    url = url + (url.contains("?") ? "&" : "?")
                            + "touchc_random=" + Math.random(); // 随机数防止缓存
                }
                loadUrl(url);
            } else {
                Toast.makeText(this.context, "启动失败，请联系管理员", Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this.context, "开启失败，请联系管理员", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Remote URLs are matched case-sensitively on their http/https prefix and are not loaded
     * directly. Instead, a placeholder with a spinner is loaded against the asset folder and
     * redirects itself. Anything else is treated as a path relative to the web folder and is
     * loaded only if that file exists; otherwise nothing is loaded and no error is shown.
     */
    public void loadUrl(String url) {
        LogUtils.i(url);
        if (url.startsWith("https://")
                || url.startsWith("http://")) {

            //web加载的动态网页
            webView.loadDataWithBaseURL("file:///android_asset/",
                    getHtml(url), "text/html", "utf-8", null);

        } else {
            //文件的url路径
            String indexFileURL = Constant.FilePath.WEBVIEW_PATH + url;
            File indexFile = new File(indexFileURL);
            //是否存在indexFile文件
            if (indexFile.exists() && indexFile.isFile()) {
                //构造app加载的url
                url = Constant.FilePath.WEBVIEW_PATH + url;
                //webView去加载index文件的路径
                webView.loadUrl("file://" + url);
            }
        }

    }

    /**
     * JSONObject.quote escapes the URL into a valid JavaScript string literal, so quotes or
     * backslashes in it cannot break the redirect script.
     */
    private String getHtml(String url) {
        StringBuffer html = new StringBuffer();
        html.append("<html><head>");
        html.append("<meta name='viewport' content='initial-scale=1.0, "
                + "maximum-scale=1.0, minimum-scale=1.0, user-scalable=no, "
                + "width=device-width'>");
        html.append("</head>");
        html.append("<body style='text-align:center;'>");
        html.append("<div style='text-align:center;margin: 180px auto;'>");
        html.append("<img src='file:///android_asset/html/images/loading.gif' alt='loading' style='width:33px;height:33px'/>");
        html.append("</div>");
        html.append("</body>");
        html.append("<script type='text/javascript'>");
        html.append("window.location.href=" + JSONObject.quote(url) + ";");
        html.append("</script>");
        html.append("</html>");
        return html.toString();
    }

    @OnClick({R.id.back, R.id.btnBack})
    public void onClickBack(View view) {
        // Going back needs two earlier history entries, not one. For a remote app the first entry
        // is the redirecting placeholder, and returning to it would only redirect forward again,
        // so the screen closes instead.
        if (webView.canGoBackOrForward(-2)) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @OnClick({R.id.close})
    public void onClickClose(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Same two-step rule as onClickBack; when leaving, the cache and history are cleared
        // first.
        if (webView.canGoBackOrForward(-2)) {
            webView.goBack();
        } else {
            webView.clearCache(true);
            webView.clearHistory();
            super.onBackPressed();
        }
    }

    /**
     * Lets other code add bridges later; a newly added object only appears to scripts after the
     * next page load.
     */
    @SuppressLint("JavascriptInterface")
    public void addJsInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent resultIntent) {
        // Folder that receives images copied or saved for the page.
        String sdCardDir = FileUtils.LOCAL_FILE_PATH;

        switch (requestCode) {
            case 1:

                if (resultIntent == null || resultIntent.getData() == null) {
                    break;
                }

                String imgPath = FileUtils.isFileExists(WebAppActivity.this,
                        resultIntent.getData());
                if (!TextUtils.isEmpty(imgPath)) {
                    String toPath = sdCardDir + DeviceUtils.getPhotoFileName();
                    boolean isTCpyFile = FileUtils.copyFile(imgPath, toPath);
                    if (isTCpyFile) {
                        chNative.loadCallBackUri("file://" + toPath);
                    } else {
                        chNative.loadCallBackUri("");
                    }
                } else {
                    chNative.loadCallBackUri("");
                }
                break;
            // Pick for cropping: a chosen image goes to the system cropper, whose answer returns
            // as request 3.
            case 2:
                if (resultIntent == null || resultIntent.getData() == null) {
                    chNative.loadCallBackUri("");
                    break;
                }
                Uri uri = resultIntent.getData();
                startPhotoZoom(uri);
                break;

            // 处理结果，得到裁剪之后的图片
            case 3:
                // The cropper returns a small bitmap in the "data" extra rather than a file, so it
                // is saved under a generated name and then recycled, since only the file is passed
                // on. An empty path means there was no image or the save failed.
                String imgPath2 = "";
                // 在data中 返回 按比例压缩的图片
                if (resultIntent != null && resultIntent.getExtras() != null
                        && resultIntent.getExtras().getParcelable("data") != null) {
                    Bitmap bitmap = resultIntent.getExtras().getParcelable(
                            "data");
                    String toPath2 = sdCardDir + DeviceUtils.getPhotoFileName();
                    imgPath2 = FileUtils.savePicture(bitmap, toPath2);

                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
                if (TextUtils.isEmpty(imgPath2)) {
                    chNative.loadCallBackUri("");
                    break;
                }

                chNative.loadCallBackUri("file://" + imgPath2);
                break;
            case 4:
                // Camera capture. The photo location is read from MediaUtils.photoUri, so whoever
                // launched the camera must have set it. Uri.EMPTY or a cancel sends an empty
                // string.
                if (MediaUtils.photoUri == Uri.EMPTY || resultCode == Activity.RESULT_CANCELED) {
                    chNative.loadCallBackUri("");
                    break;
                }

                String imgPath3 = FileUtils.isFileExists(WebAppActivity.this,
                        MediaUtils.photoUri);

                if (TextUtils.isEmpty(imgPath3)) {
                    chNative.loadCallBackUri("");
                    break;
                }

                String toPath3 = sdCardDir + DeviceUtils.getPhotoFileName();
                boolean isTCpyFile = FileUtils.copyFile(imgPath3, toPath3);
                // If the copy fails, the original capture path is sent instead of an empty string.
                try {
                    if (isTCpyFile) {
                        chNative.loadCallBackUri("file://" + toPath3);
                    } else {
                        chNative.loadCallBackUri("file://" + imgPath3);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // 拍照调用系统裁剪
            case 5:
                // Camera then crop: an existing capture is sent to the cropper (request 3). Only
                // the file's existence is checked here, not resultCode.
                if (MediaUtils.photoUri == Uri.EMPTY) {
                    chNative.loadCallBackUri("");
                    break;
                }
                String imgPath4 = FileUtils.isFileExists(
                        WebAppActivity.this, MediaUtils.photoUri);
                if (!TextUtils.isEmpty(imgPath4)) {
                    startPhotoZoom(MediaUtils.photoUri);
                } else {
                    chNative.loadCallBackUri("");
                }
                break;
            // A cancel or a missing intent yields null, which the WebView takes as no file chosen.
            // The callback is then dropped so it is never answered twice.
            case FILECHOOSER_RESULTCODE:
                if (mUploadMessage != null) {
                    Uri result = resultIntent == null || resultCode
                            != RESULT_OK ? null : resultIntent.getData();
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                }
                break;
            // Only OK and CANCELED results reach the bridge; any other result code sends nothing.
            case 1000:
                //扫码
                if (resultCode == Activity.RESULT_OK) {
                    String scanResult = resultIntent == null ? null : resultIntent.getStringExtra("SCAN_RESULT");
                    chNative.putScanResult(true, scanResult);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    chNative.putScanResult(false, "");
                }
                break;
            case 1001:
                //选择文件
                if (resultCode == Activity.RESULT_OK && resultIntent != null
                        && resultIntent.getData() != null) {
                    Uri fileUri = resultIntent.getData();
                    chNative.putFileChooserResult(true, fileUri.getPath());
                } else {
                    chNative.putFileChooserResult(false, "");
                }
                break;
            case 1002:
                //照片选择
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<String> pathlist = resultIntent.getStringArrayListExtra("PATH_LIST");
                    chNative.putPictureChooserResult(true, pathlist);
                } else {
                    chNative.putPictureChooserResult(false, null);
                }
                break;
            case 1110:
                //语音识别
                String content = resultIntent == null ? null : resultIntent.getStringExtra("speech-content");
                if (resultCode == Activity.RESULT_OK) {
                    chNative.putSpeechRecognizerResult(true, content);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    chNative.putSpeechRecognizerResult(false, content);
                }
                break;
            case 1111:
                //语音播报
                String path = resultIntent == null ? null : resultIntent.getStringExtra("synthesizer-path");
                if (resultCode == Activity.RESULT_OK) {
                    chNative.putSpeechSynthesizerResult(true, path);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    chNative.putSpeechSynthesizerResult(false, path);
                }
                break;
            default:
                break;
        }
        // payment result codes are forwarded to the page
        switch (resultCode) {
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
                webView.loadUrl("javascript:payCallback(" + resultCode
                        + ");");
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    // 裁剪头像的绝对路径
    private void startPhotoZoom(Uri uri) {
        // Asks the system crop activity for a square 1:1 image at 80×80, returned inline as the
        // "data" extra that case 3 reads.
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
        // Frees the WebView's resources; it must not be used after destroy().
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
    }

    public ValueCallback<Uri> getmUploadMessage() {
        return mUploadMessage;
    }

    /**
     * Replaces any earlier unanswered callback without answering it.
     */
    public void setmUploadMessage(ValueCallback<Uri> mUploadMessage) {
        this.mUploadMessage = mUploadMessage;
    }
}
