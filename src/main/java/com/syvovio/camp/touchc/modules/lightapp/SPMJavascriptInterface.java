/*
 * Connects a WebView page to native back-key handling and file transfer. The page calls
 * registerBack to mark the URL last passed to currentPage, and dispatchBackEvent then hands
 * back-key presses on that URL to the page's onBackpressed function. uploadfiles shrinks an image,
 * posts it as JSON and reports to uploadFilesCallBack. downloadfiles serves a cached copy from the
 * app's files directory or fetches and stores it, reporting to downloadFilesCallBack, and
 * getFileSize reports to getFileSizeCallBack. The activity and WebView are held weakly, so each
 * reporting path looks them up again and stays silent when the WebView is gone. Results go back as
 * a JSON string quoted inside a javascript: URL.
 */
package com.syvovio.camp.touchc.modules.lightapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.entity.StringEntity;

/** Javascript注入对象.
 */

public class SPMJavascriptInterface {

    /**
     * Weak so the bridge does not keep a finished activity alive. Used for SharedPreferences and
     * the files directory.
     */
    WeakReference<LightWebAppActivity> ac;

    WeakReference<WebView> webViewRef;

    /**
     * Created on the first registerBack call, so null means no page has asked for back presses;
     * dispatchBackEvent checks for that.
     */
    private List<String> registerUrls;

    /**
     * Set only by currentPage. registerBack records whatever value is here, so the host must call
     * currentPage before the page registers. If it has not, null is what gets stored.
     */
    private String currenUrl;

    SPMJavascriptInterface(LightWebAppActivity activity, WebView webView) {
        this.ac = new WeakReference<LightWebAppActivity>(activity);
        this.webViewRef = new WeakReference<WebView>(webView);
    }

    /**
     * The contains check keeps a URL listed once however often the page calls this.
     */
    @JavascriptInterface
    public void registerBack() {
        if (registerUrls == null) {
            registerUrls = new ArrayList<String>();
        }

        if (!registerUrls.contains(currenUrl)) {
            registerUrls.add(currenUrl);
        }
    }

    public void currentPage(String currenUrl) {
        this.currenUrl = currenUrl;
    }

    /**
     * Returns true only for a back key-down while both references are alive and the current URL is
     * registered. For example, if currenUrl is "p2" and only "p1" was registered, it returns false
     * and the caller handles back itself.
     */
    public boolean dispatchBackEvent(KeyEvent event) {
        boolean isHook = false;
        final LightWebAppActivity activityMain = ac.get();
        final WebView webView = webViewRef.get();

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && activityMain != null && webView != null && registerUrls != null) {
            if (registerUrls.contains(currenUrl)) {
                isHook = true;
                Log.e(LightWebAppActivity.class.getSimpleName(), "SPM -> BACK pressed!!");
                // The page must define a global onBackpressed function. The key-up event is never
                // forwarded.
                webView.loadUrl("javascript:onBackpressed();");
            }
        }

        return isHook;
    }

    @JavascriptInterface
    public void uploadfiles(String paths, final String url, String id) {

        final String entityId = id;
        String filePath = paths;
        String filePaths = filePath.replaceAll("file://", "");
        Bitmap bitMap = getimage(filePaths);
        // Undecodable or missing files end here with code 400. The result is posted to the WebView
        // because bridge methods are not called on the UI thread.
        if (bitMap == null) {
            final WebView webView = webViewRef.get();
            if (webView != null) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        final JSONObject jsonObject = new JSONObject();
                        jsonObject.put("code", 400);
                        webView.loadUrl("javascript:uploadFilesCallBack('" + jsonObject.toString() + "');");
                    }
                });
            }
            return;
        }

        LogUtils.i("uploadFiles>>>>>>开始上传");
        LogUtils.i("uploadFiles>>>>>>filePath:"+filePath);

        int length = filePath.split("/").length;
        final String fileName = filePath.split("/")[length - 1];
        LogUtils.i("uploadFiles>>>>>>fileName:" + fileName);
        // The random UUID becomes the Id sent to the server and is the FileKey handed back to the
        // page on success.
        final UUID uuid = UUID.randomUUID();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();//初始化一个流对象
        bitMap.compress(Bitmap.CompressFormat.JPEG, 100, baos);//把bitmap100%高质量压缩 到 output对象里
        final byte[] byteArray = baos.toByteArray();//转换成功了

        final JSONObject object = new JSONObject();
        object.put("Id", uuid);
        object.put("EntityId", entityId);
        object.put("FileStatus", 0);
        object.put("FileName", fileName);
        // fastjson writes byte arrays as Base64 text, so the image travels inside the JSON body.
        object.put("PostFile", byteArray);
        LogUtils.i("uploadFiles>>>>>>uuid:" + uuid);
        LogUtils.i("uploadFiles>>>>>>byteArray:" + byteArray.toString());

        RequestParams params = getJsonParams(object.toString());
        params.addBodyParameter("platform", "Android");

        // If the activity is already gone nothing is sent, and the page receives no callback at
        // all.
        if (ac.get() != null) {
            SharedPreferences sp = ac.get().getSharedPreferences("data", Context.MODE_PRIVATE);

            params.addHeader("Content-Type", "application/json");
            // The token comes from the "data" preferences; an empty string is sent when none is
            // stored.
            params.addHeader("token", sp.getString("token", ""));

            // 10000 ms timeout for this request.
            HttpUtils httpUtils = new HttpUtils(10000);

            Log.i("ly88", "start__upload");
            // xUtils runs these callbacks on the main thread, which is why loadUrl is called here
            // without post.
            httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                @Override
                public void onFailure(HttpException exception, String message) {

                    final JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", 400);
                    final WebView webView = webViewRef.get();
                    if (webView != null) {
                        webView.loadUrl("javascript:uploadFilesCallBack('" + jsonObject.toString() + "');");
                        Log.i("ly88", "uploadFiles>>>>>>上传失败:" + exception + message);
                    }
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    //responseInfo是服务器返回的数据
                    final JSONObject jsonObject = new JSONObject();
                    // The server's response body is not read. Success is reported with the locally
                    // generated Id and the file name.
                    jsonObject.put("code", 200);
                    jsonObject.put("FileKey", object.get("Id"));
                    jsonObject.put("FileName", object.get("FileName"));
                    final WebView webView = webViewRef.get();
                    if (webView != null) {
                        webView.loadUrl("javascript:uploadFilesCallBack('" + jsonObject.toString() + "');");
                        Log.i("ly88", "uploadFiles>>>>>>上传成功返回数据:" + jsonObject.toString());

                        Log.i("ly88", "uploadFiles>>>>>>上传成功返回数据:" + ac.get().getFilesDir().getAbsolutePath());
                    }

                }
            });
        }
    }

    /**
     * Files are cached as filekey-filename inside the app's files directory. A later call with the
     * same pair is answered from disk without any request.
     */
    @JavascriptInterface
    public void downloadfiles(final String filekey, final String filename, String url) {

        if (ac.get() != null) {
            final File filesDir = ac.get().getFilesDir();
            // For filekey "k1" and filename "a.pdf" this is <filesDir>/k1-a.pdf.
            final File file = new File(filesDir.getAbsolutePath() + "/" + filekey + "-" + filename);
            // Rejects names whose canonical path leaves the files directory, e.g. a filename of
            // "../../x", before anything is read or written.
            if (!isInsideDirectory(filesDir, file)) {
                final WebView webView = webViewRef.get();
                if (webView != null) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            final JSONObject jsonObject = new JSONObject();
                            jsonObject.put("code", 400);
                            webView.loadUrl("javascript:downloadFilesCallBack('" + jsonObject.toJSONString() + "');");
                        }
                    });
                }
                return;
            }
            // An existing cached file is returned as is and never re-fetched.
            if (file.exists() && file.isFile()) {
                final WebView webView = webViewRef.get();
                if(webView != null) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            final JSONObject jsonObject = new JSONObject();
                            jsonObject.put("code", 200);
                            jsonObject.put("id", filekey);
                            jsonObject.put("filePath", "file://" + file.getAbsolutePath());
                            webView.loadUrl("javascript:downloadFilesCallBack('" + jsonObject.toJSONString() + "');");
                        }
                    });
                }
            } else {
                // GET to url with the token header and the key as the "id" query parameter.
                RequestParams params = getRequestParams();
                SharedPreferences sp = ac.get().getSharedPreferences("data", Context.MODE_PRIVATE);
                params.addHeader("token", sp.getString("token", ""));
                params.addQueryStringParameter("id", filekey);
                HttpUtils httpUtils = getHttpUtils();
                httpUtils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            // The response must be JSON with a FileData field. fastjson's getBytes
                            // decodes it from Base64, and any parse, decode or write exception
                            // falls through to code 400.
                            final JSONObject jsonObject = JSONObject.parseObject(responseInfo.result);
                            final byte[] data = jsonObject.getBytes("FileData");
                            final FileOutputStream fos = new FileOutputStream(file);
                            // The stream is closed even when write throws, and that exception
                            // still reaches the outer catch.
                            try {
                                fos.write(data);
                            } finally {
                                fos.close();
                            }
                            final JSONObject jsonObject1 = new JSONObject();
                            jsonObject1.put("code", 200);
                            jsonObject1.put("id", filekey);
                            jsonObject1.put("filePath", "file://" + file.getAbsolutePath());
                            final WebView webView = webViewRef.get();
                            if(webView != null){
                                webView.loadUrl("javascript:downloadFilesCallBack('" + jsonObject1.toJSONString() + "');");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            final JSONObject jsonObject1 = new JSONObject();
                            jsonObject1.put("code", 400);
                            final WebView webView = webViewRef.get();
                            if(webView != null){
                                webView.loadUrl("javascript:downloadFilesCallBack('" + jsonObject1.toJSONString() + "');");
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException exception, String message) {

                        exception.printStackTrace();
                        final JSONObject jsonObject = new JSONObject();
                        jsonObject.put("code", 400);

                        LogUtils.e("downloadfiles>>>>>>:" + exception + message);
                        final WebView webView = webViewRef.get();
                        if(webView != null){
                            webView.loadUrl("javascript:downloadFilesCallBack('" + jsonObject.toString() + "');");
                        }

                    }
                });
            }
        }


    }

    /**
     * Decodes in two passes: the first only reads the dimensions, the second decodes with a sample
     * size chosen so the longer side roughly fits 480 by 800. The result is then recompressed.
     * Returns null when the file cannot be decoded.
     */
    private Bitmap getimage(String srcPath) {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and returns no
        // pixels.
        BitmapFactory.decodeFile(srcPath, newOpts);//此时返回bm为空
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;

        float hh = 800f;// 这里设置高度为800f
        float ww = 480f;// 这里设置宽度为480f
        int be = 1;// be=1表示不缩放
        // Example: a 3000x2000 landscape image gives be = (int)(3000/480) = 6, and a 1080x1920
        // portrait gives (int)(1920/800) = 2. A square image matches neither branch and keeps be =
        // 1.
        if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
            be = (int) (newOpts.outWidth / ww);
        } else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
            be = (int) (newOpts.outHeight / hh);
        }
        // Guards against a zero sample size for the decoder.
        if (be <= 0) be = 1;
        newOpts.inSampleSize = be;// 设置缩放比例
        //重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
        if (bitmap == null) {
            return null;
        }
        return compressImage(bitmap);// 压缩好比例大小后再进行质量压缩
    }

    /**
     * Lowers JPEG quality in steps of 10 until the encoded size is at most 100 in whole kilobytes,
     * i.e. under 103424 bytes. It then decodes those bytes back into a Bitmap, so the caller gets
     * the artefacts but not the bytes.
     */
    private Bitmap compressImage(Bitmap image) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        int options = 100;
        // The first pass inside the loop re-encodes at quality 100, because options is lowered
        // only after compressing.
        while (baos.toByteArray().length / 1024 > 100) {  //循环判断如果压缩后图片是否大于100kb
            baos.reset();//重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
            options -= 10;//每次都减少10
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片


        return bitmap;
    }

    /**
     * Wraps the JSON text in a UTF-8 entity with an application/json content type; a null input is
     * sent as "{}".
     */
    private static RequestParams getJsonParams(String json) {

        final RequestParams params = new RequestParams();
        try {
            StringEntity se = new StringEntity(json == null ? "{}" : json, "UTF-8");
            se.setContentType("application/json");
            params.setBodyEntity(se);
        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
        }
        return params;
    }

    private static RequestParams getRequestParams() {
        final RequestParams params = new RequestParams();
        return params;
    }

    /**
     * Compares canonical paths with a trailing separator, so "/x/files2/a" is not counted as
     * inside "/x/files". The directory itself also counts as outside, and any IOException yields
     * false.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Uses a 30000 ms timeout and a zero-size HTTP cache, so repeated GETs are not answered from
     * xUtils' memory cache.
     */
    private static HttpUtils getHttpUtils() {
        HttpUtils http = new HttpUtils(1000 * 30);
        http.configHttpCacheSize(0);
        return http;
    }


    @JavascriptInterface
    public void getFileSize(final String filePath) throws Exception {
        final File file = new File(filePath.replaceAll("file://", ""));
        if (ac.get() != null) {
            final WebView webView = webViewRef.get();
            if(webView != null) {
                if(file.exists() && file.isFile()){
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            final JSONObject jsonObject = new JSONObject();
                            FileInputStream fis = null;
                            try {
                                fis = new FileInputStream(file);
                                // On a freshly opened FileInputStream for a regular file,
                                // available() gives the bytes left to read, i.e. the whole file
                                // size.
                                long size = fis.available();
                                jsonObject.put("code", 200);
                                jsonObject.put("size", size);
                                webView.loadUrl("javascript:getFileSizeCallBack('" + jsonObject.toString() + "');");
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                jsonObject.put("code", 400);
                                webView.loadUrl("javascript:getFileSizeCallBack('" + jsonObject.toString() + "');");
                            } catch (IOException e) {
                                e.printStackTrace();
                                jsonObject.put("code", 400);
                                webView.loadUrl("javascript:getFileSizeCallBack('" + jsonObject.toString() + "');");
                            } finally {
                                if (fis != null) {
                                    try {
                                        fis.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                }else{
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            final JSONObject jsonObject = new JSONObject();
                            jsonObject.put("code", 400);
                            webView.loadUrl("javascript:getFileSizeCallBack('" + jsonObject.toString() + "');");
                        }
                    });
                }

            }
        }

    }
}
