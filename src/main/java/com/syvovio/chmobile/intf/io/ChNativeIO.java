/*
 * Bridges JavaScript calls from a CHWebView to native file, key-value, device, SQLite, download
 * and unzip services. Some methods return a value directly. Others answer later by loading a
 * javascript:commonCallback(...) URL whose JSON carries the caller's successKey and failKey, so
 * the page can match each reply to its request. File paths are built from the static
 * FileUtils.LOCAL_FILE_PATH or FileUtils.DOWNLOAD_PATH, and readFile, writeFile, deleteFile,
 * downloadApp and unZipApp check them with isInsideFolder before touching a file. Replies reach
 * the web view on the UI thread through TaskExecutor.runTaskOnUiThread, nativeWebView.post, or the
 * JSCommonCallback and ConnecterListJSCallback helpers.
 */
package com.syvovio.chmobile.intf.io;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.syvovio.chmobile.CHWebView;
import com.syvovio.chmobile.upgrade.DownloadMainThread;
import com.syvovio.chmobile.upgrade.UnZip;
import com.syvovio.chmobile.utils.AccountUtils;
import com.syvovio.chmobile.utils.DeviceUtils;
import com.syvovio.chmobile.utils.FileUtils;
import com.syvovio.chmobile.utils.SQLiteUtils;
import com.syvovio.chmobile.utils.TaskExecutor;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Javascript 与 Android 接口适配器
 *@description   文件读写,下载,数据共享等相关接口
 */
public class ChNativeIO implements IChNativeIO {

    /**
     * The one web view this bridge serves; it supplies the Context for every system call and
     * receives every commonCallback reply, so it must not be null when a method runs.
     */
    private CHWebView nativeWebView;

    public ChNativeIO(CHWebView webView) {
        this.nativeWebView = webView;
    }


    //native方法返回相关数据
    public interface IJSCommonCallback {
        /**
         * Implemented by JSCommonCallback, which sends isSuccess, successKey, failKey and msg to
         * the page's commonCallback function.
         */
        public void callbac(String successKey, String failedKey, boolean isSuccess, String msg);
    }

    public interface IConnecterListJSCallback {
        /**
         * Implemented by ConnecterListJSCallback; result may be null, and the reply then carries
         * no result field.
         */
        public void callbac(String successKey, String failedKey,
                            boolean isSuccess, JSONArray result);
    }

    /**
     * @param filename
     * @return file data
     * @description 读取文件
     */
    @Override
    public String readFile(final String filename) {
        // Both branches end with the same containment check, so a name such as "../x" or a file:
        // URL pointing elsewhere yields null instead of file content.
        String path = filename;
        //如果有file这个文件路径的scheme,将其去掉
        if (path.startsWith("file:")) {
            path = path.substring(7);
            if (!isInsideFolder(FileUtils.LOCAL_FILE_PATH, path)) {
                return null;
            }
        } else {//如果没有的话，那么添加上本地的存储目录
            /**
             * 此文件路径应该只是个文件名称
             */
            path = FileUtils.LOCAL_FILE_PATH + path;
            if (!isInsideFolder(FileUtils.LOCAL_FILE_PATH, path)) {
                return null;
            }
        }
        return FileUtils.getInstance().readFile(path);
    }

    /**
     * Resolves both paths with getCanonicalPath, which removes "." and ".." segments and follows
     * symbolic links, then compares the results; an IOException during resolution counts as
     * outside.
     */
    private static boolean isInsideFolder(String base, String path) {
        try {
            String basePath = new File(base == null ? "" : base).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Comparing against base plus a separator keeps a sibling such as /data/files2/a from
            // passing as inside /data/files; the base itself also counts as inside.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return target.equals(basePath) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * 写文件
     */
    @Override
    public boolean writeFile(final String filename, final String msg, final String successKey, final String failedKey) {
        // LOCAL_FILE_PATH is a static that readFile and deleteFile also use; when it is still null
        // or empty it is set here to the app's files directory plus a trailing slash, so names can
        // be appended directly.
        if ((FileUtils.LOCAL_FILE_PATH == null || FileUtils.LOCAL_FILE_PATH.equals("")) && this.nativeWebView != null) {
            FileUtils.LOCAL_FILE_PATH = this.nativeWebView.getContext().getFilesDir().getAbsolutePath() + "/";
        }

        final String filePath = FileUtils.LOCAL_FILE_PATH + filename;
        // The write runs on the calling thread; a name that escapes the folder skips the write and
        // gives false.
        final boolean res = isInsideFolder(FileUtils.LOCAL_FILE_PATH, filePath)
                && FileUtils.getInstance().writeFile(filePath, msg);
        // The same result is both returned and reported to the page through commonCallback on the
        // UI thread; here isSuccess is a JSON boolean.
        TaskExecutor.runTaskOnUiThread(new Runnable() {

            @Override
            public void run() {
                JSONObject d = new JSONObject();
                try {
                    d.put("successKey", successKey);
                    d.put("failKey", failedKey);
                    d.put("isSuccess", res);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ChNativeIO.this.nativeWebView.loadUrl("javascript:commonCallback(" + d.toString() + ");");
            }
        });
        return res;
    }


    @Override
    public boolean deleteFile(String filename) {
        // No callback is sent; the caller only gets the boolean, which is false for names
        // resolving outside LOCAL_FILE_PATH.
        String filePath = FileUtils.LOCAL_FILE_PATH + filename;
        if (!isInsideFolder(FileUtils.LOCAL_FILE_PATH, filePath)) {
            return false;
        }
        return FileUtils.getInstance().deleteFile(filePath);
    }

    @Override
    public boolean containsSharedValue(String key, String value) {
        // The shared-value methods pass their arguments straight to AccountUtils with the web
        // view's Context and return its result unchanged, without any callback.
        return AccountUtils.isContains(this.nativeWebView.getContext(), key, value);
    }

    @Override
    public String getSharedValue(String key, String value) {
        return AccountUtils.getShareItem(this.nativeWebView.getContext(), key, value);
    }

    @Override
    public String putSharedValue(String key, String value, String newValue) {
        return AccountUtils.putShareItem(this.nativeWebView.getContext(), key, value, newValue);
    }

    @Override
    public boolean removeSharedValue(String key, String value) {
        return AccountUtils.removeSharedValue(this.nativeWebView.getContext(), key, value);
    }

    @Override
    public boolean clearSharedCache(String key) {
        return AccountUtils.clearAllSharedCache(this.nativeWebView.getContext(), key);
    }

    @Override
    public void getDeviceInfo(final String successKey, final String failKey) {
        // All work, including the telephony and Wi-Fi lookups, runs on the UI thread; the success
        // reply is not sent here but from the battery receiver below, once the level is known.
        TaskExecutor.runTaskOnUiThread(new Runnable() {

            @Override
            public void run() {
                final JSONObject resultObj = new JSONObject();
                try {

                    resultObj.put("successKey", successKey);
                    resultObj.put("failKey", failKey);

                    final JSONObject result = new JSONObject();

                    Context context = nativeWebView.getContext();
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    String deviceId = tm.getDeviceId(); // 获取智能设备唯一编号
                    String sn = tm.getSimSerialNumber(); // 获取SIM卡的序列号
                    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    String mac = wifi.getConnectionInfo().getMacAddress(); // 获取Mac地址
                    PackageManager manager = context.getPackageManager();
                    // sysVersion stays empty if the package lookup throws; that exception is
                    // swallowed and does not fail the reply.
                    String sysVersion = "";
                    try {
                        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                        sysVersion = info.versionName; // 获取应用版本号
                    } catch (Exception e) {

                    }
                    String devModel = android.os.Build.MODEL; // 获取设备型号

                    result.put("mac", mac);
                    result.put("deviceId", deviceId);
                    result.put("sn", sn);
                    result.put("deviceModel", devModel);
                    result.put("sysVersion", sysVersion);

                    // 电量信息通过电池广播获取，收到后回调javascript
                    BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // Unregistering first makes the receiver act only once, so each
                            // getDeviceInfo call produces a single reply even though battery
                            // updates keep arriving.
                            nativeWebView.getContext().unregisterReceiver(this);
                            int level = intent.getExtras().getInt(BatteryManager.EXTRA_LEVEL);// 获得当前电量
                            int scale = intent.getExtras().getInt(BatteryManager.EXTRA_SCALE);// 获得总电量
                            // Integer percentage of scale: level 45 with scale 100 gives 45, level
                            // 3 with scale 5 gives 60, stored as "45%" or "60%".
                            int percent = level * 100 / scale;
                            try {
                                result.put("batteryLevel", percent + "%");
                                resultObj.put("msg", "success");
                                // Unlike writeFile, isSuccess here is the string "true" (and
                                // "false" in the error path), so the page sees a string rather
                                // than a boolean.
                                resultObj.put("isSuccess", "true");
                                resultObj.put("result", result);

                                String date = "javascript:commonCallback(" + resultObj.toString() + ");";
                                nativeWebView.loadUrl(date);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    };

                    // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering normally
                    // delivers the current battery state to the receiver right away.
                    IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                    nativeWebView.getContext().registerReceiver(batteryReceiver, filter);
                } catch (JSONException e1) {
                    // Registration is the last step of the try, so a JSONException means no
                    // receiver was registered; a failure reply with the exception text and an
                    // empty result is sent at once instead.
                    e1.printStackTrace();
                    try {
                        resultObj.put("successKey", successKey);
                        resultObj.put("failKey", failKey);
                        resultObj.put("isSuccess", "false");
                        resultObj.put("msg", e1.toString());
                        resultObj.put("result", new JSONObject());
                        String date = "javascript:commonCallback(" + resultObj.toString() + ");";
                        nativeWebView.loadUrl(date);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
        });
    }

    /**
     * 截图
     */
    @Override
    public void screenShot(final String successKey, final String failKey) {
        TaskExecutor.runTaskOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The web view's Context is cast to Activity, so the view must be hosted directly
                // in an Activity; setScreenImage supplies the reply object and the keys are added
                // to it.
                JSONObject retVal = DeviceUtils.setScreenImage((Activity) nativeWebView.getContext());
                try {
                    retVal.put("successKey", successKey);
                    retVal.put("failKey", failKey);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                nativeWebView.loadUrl("javascript:commonCallback(" + retVal.toString() + ");");
            }
        });
    }

    @Override
    public void getConnecter(final String num, final String successKey, final String failKey) {
        TaskExecutor.runTaskOnUiThread(new Runnable() {

            @Override
            public void run() {
                JSONObject retVal = new JSONObject();
                try {
                    retVal.put("successKey", successKey);
                    retVal.put("failKey", failKey);
                    // retVal already holds the keys when it is handed to
                    // DeviceUtils.getConnecterInfo, and that same object is then sent; a
                    // JSONException sends nothing.
                    DeviceUtils.getConnecterInfo(nativeWebView.getContext(), num, retVal);
                    nativeWebView.loadUrl("javascript:commonCallback(" + retVal.toString() + ");");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取接插件信息
     */
    @Override
    public void getConnecterList(final String successKey, final String failKey) {

        // A plain background thread does the lookup and the helper callback moves the reply to the
        // UI thread; a null array from DeviceUtils is reported as isSuccess false with no result
        // field.
        new Thread() {
            @Override
            public void run() {
                JSONArray connecters = DeviceUtils.getConnecterListInfos(nativeWebView.getContext());
                boolean isSuccess = false;
                if (connecters != null) {
                    isSuccess = true;
                }
                IConnecterListJSCallback callback = new ConnecterListJSCallback(nativeWebView);
                callback.callbac(successKey, failKey, isSuccess, connecters);
            }
        }.start();

    }

    /**
     * 打开数据库
     */
    @Override
    public String openDataBase(String path) {
        return SQLiteUtils.createDataBase(this.nativeWebView.getContext(), path);
    }

    @Override
    public void execSql(final String path, final String sql, final String successKey, final String failKey) {
        // The statement runs through TaskExecutor.executeTask; d, already holding the keys, is
        // handed to SQLiteUtils.execSql and then posted with nativeWebView.post so loadUrl runs on
        // the view's thread.
        TaskExecutor.executeTask(new Runnable() {

            @Override
            public void run() {

                try {
                    final JSONObject d = new JSONObject();
                    d.put("successKey", successKey);
                    d.put("failKey", failKey);
                    SQLiteUtils.execSql(nativeWebView.getContext(), path, sql, d);
                    nativeWebView.post(new Runnable() {

                        @Override
                        public void run() {
                            nativeWebView.loadUrl("javascript:commonCallback(" + d.toString() + ");");
                        }
                    });

                } catch (Exception e) {
                    // Any exception is only printed, so the page gets no commonCallback for that
                    // request.
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * 关闭数据库
     */
    @Override
    public String closeDataBase(String path) {
        return SQLiteUtils.closeDataBase(path);
    }


    /**
     * 下载apk
     */
    @Override
    public boolean downloadApp(String urlAdress, String saveFileName, String successKey, String failKey) {
        boolean retVal = false;
        // saveFileName is appended to DOWNLOAD_PATH and checked; for example "../x.apk" resolves
        // outside it, so the page gets an "invalid file name" failure and false is returned.
        String saveFilePath = FileUtils.DOWNLOAD_PATH + "/" +saveFileName;
        if (!isInsideFolder(FileUtils.DOWNLOAD_PATH, saveFilePath)) {
            new JSCommonCallback(nativeWebView).callbac(successKey, failKey, false, "invalid file name");
            return retVal;
        }
        // The download runs on its own thread; true only means it was started, and its outcome
        // reaches the page later through JSCommonCallback.
        DownloadMainThread thread = new DownloadMainThread(urlAdress,saveFilePath,
                successKey, failKey, new JSCommonCallback(nativeWebView));
        thread.start();
        return true;
    }

    @Override
    public void unZipApp(String folder, String destFolder, String successKey, String failKey) {
        String saveFilePath = FileUtils.DOWNLOAD_PATH + "/" + folder;
        // Both ends are checked: the archive must lie under DOWNLOAD_PATH, and destFolder, used as
        // given, must lie under the app's files directory.
        if (!isInsideFolder(FileUtils.DOWNLOAD_PATH, saveFilePath)
                || !isInsideFolder(nativeWebView.getContext().getFilesDir().getAbsolutePath(), destFolder)) {
            new JSCommonCallback(nativeWebView).callbac(successKey, failKey, false, "invalid file name");
            return;
        }
        try {
            UnZip unzip = new UnZip();
            unzip.upZipFile(saveFilePath, destFolder, successKey, failKey, new JSCommonCallback(nativeWebView));
        } catch (ZipException e) {
            // ZipException and IOException from upZipFile are only printed, so no failure callback
            // is sent from here.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
