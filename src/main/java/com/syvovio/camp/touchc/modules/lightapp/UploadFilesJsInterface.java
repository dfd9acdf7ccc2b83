/*
 * Adds nothing to SPMJavascriptInterface; the constructor only passes the activity and web view
 * up, so both objects behave alike.
 */
package com.syvovio.camp.touchc.modules.lightapp;

import android.webkit.WebView;

/**
 * 轻应用"Fca"对象：文件上传/下载/取大小，与"spm"对象的uploadfiles/downloadfiles/getFileSize相同
 */
public class UploadFilesJsInterface extends SPMJavascriptInterface {

    UploadFilesJsInterface(LightWebAppActivity activity, WebView webView) {
        super(activity, webView);
    }
}
