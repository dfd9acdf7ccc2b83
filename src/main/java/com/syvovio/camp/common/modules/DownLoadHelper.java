/*
 * Downloads one URL to a temp file with xUtils HttpUtils while DownLoadProgressDialog shows
 * progress. The finished file is then moved into the folder given to the constructor and opened
 * with FileHelper. Callers may set domain and cookieMap (cookies are sent only when both are set)
 * and an activity that is finished after success. They then call one startDownLoad overload; the
 * no-argument and boolean forms take the file name from the URL's last path segment. Cancel stops
 * the transfer through the returned HttpHandler. The second button, shown only while backDownLoad
 * is true, just hides the dialog and the download goes on.
 */
package com.syvovio.camp.common.modules;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.files.FileHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * 下载管理
 */
public class DownLoadHelper {
    /**
     * 上下文对象
     */
    private Context context;

    /**
     * 存放目录路径
     */
    private String path;

    /**
     * 下载路径
     */
    private String downloadUrl;

    /**
     * 是否后台下载
     */
    private boolean backDownLoad = true;

    /**
     * Activity对象
     */
    private Activity activity;

    /**
     * Domain
     */
    private String domain;

    /**
     * Cookie Map
     */
    private Map<String, String> cookieMap;


    /**
     * The destination folder is created here, before any download starts, so the later move has
     * somewhere to go.
     */
    public DownLoadHelper(String path, String downloadUrl, Context context) {
        this.path = path;
        File f = new File(path);
        if (!f.exists() && !f.isDirectory())
            f.mkdirs();

        this.downloadUrl = downloadUrl;
        LogUtils.i("downloadUrl:" + downloadUrl);
        this.context = context;
    }

    /**
     * filname becomes the temp file name under TEMP_PATH; autoRename is handed straight to
     * HttpUtils.download.
     */
    public void startDownLoad(String filname, boolean autoRename) {
        final DownLoadProgressDialog dialog = new DownLoadProgressDialog(context,
                R.style.DownloadProgressDialogStyle);
        // If show throws, the error is printed and the download still starts, with no visible
        // dialog.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpUtils httpUtils = new HttpUtils();
        // 临时文件
        String target = Constant.FilePath.TEMP_PATH + "/" + filname;
        // Names that look like query text get a random temp name. For example, page.jsp?id=5
        // becomes something like TEMP_PATH/483920.1234.tmp, because Math.random()*1000000 prints
        // as a double.
        if (filname.contains(":") || filname.contains("?") || filname.contains("&") || filname.contains("=")) {
            target = Constant.FilePath.TEMP_PATH + "/" + (Math.random() * 1000000) + ".tmp";
        }
        LogUtils.i("target:" + target);

        RequestParams param = SysUtil.getRequestParams();
        // 附加Cookie
        if (domain != null && cookieMap != null) {
            CookieStore httpCookieStore = new BasicCookieStore();
            Iterator<String> iterator = cookieMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = cookieMap.get(key);
                BasicClientCookie cc = new BasicClientCookie(key, value);
                cc.setDomain(domain);
                httpCookieStore.addCookie(cc);
            }
            httpUtils.configCookieStore(httpCookieStore);
        }

        // The false argument turns off resuming a partial file, so each call downloads from the
        // start.
        final HttpHandler<File> handler = httpUtils.download(downloadUrl,
                target, param, false,
                autoRename,
                new RequestCallBack<File>() {

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                        super.onLoading(total, current, isUploading);
                        LogUtils.d(current + "/" + total);
                        // Byte counts become megabytes with two decimals, rounded half up:
                        // 5,767,168 bytes gives 5.50M. A total under 5,243 bytes rounds to 0.00M
                        // and is shown as 未知 below.
                        String total_progress = new BigDecimal((total / (1024.0 * 1024.0)))
                                .setScale(2, BigDecimal.ROUND_HALF_UP).toString()
                                + "M";
                        String current_progress = new BigDecimal(
                                (current / (1024.0 * 1024.0))).setScale(2, BigDecimal.ROUND_HALF_UP)
                                .toString()
                                + "M";
                        dialog.setTag("总大小：" + (total_progress.equals("0.00M") ? "未知" : total_progress)
                                +
                                " 已下载：" + current_progress);
                        // Both counts are cast to int, so sizes above Integer.MAX_VALUE bytes
                        // (about 2 GB) wrap around.
                        dialog.setProgress((int) current);
                        dialog.setMax((int) total);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        try {
                            LogUtils.i("onSuccess:" + responseInfo.result.getPath() + " <> " + responseInfo.contentType.getValue());

                            File file = responseInfo.result;
                            // The temp file is moved to the destination folder under its decoded
                            // name, and that new path is what gets opened.
                            if (file.exists() && file.isFile()) {
                                // Uri.decode turns escapes back into characters, e.g. a%20b.pdf
                                // becomes a b.pdf; only the last segment of the result is kept.
                                String new_path = path + "/" + new File(Uri.decode(file.getName())).getName();
                                file.renameTo(new File(new_path));
                                LogUtils.i("new path:" + new_path + " <> " + responseInfo.contentType.getValue());
                                new FileHelper(context).openFile(new_path);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any error while moving or opening shows the same download-failed
                            // toast as onFailure.
                            Toast.makeText(context, R.string.exception_file_download, Toast.LENGTH_SHORT).show();
                        } finally {
                            // 关闭Activity
                            if (getActivity() != null) {
                                // Runs in finally, so a set activity is finished after a
                                // successful transfer even if opening failed; onFailure never
                                // finishes it.
                                activity.finish();
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        error.printStackTrace();
                        // On failure the temp file is left as it is, and the user sees only the
                        // toast.
                        LogUtils.e("download fail:" + msg, error);
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        Toast.makeText(context, R.string.exception_file_download, Toast.LENGTH_SHORT)
                                .show();
                    }
                });

        dialog.setNegativeButtonListener("取消下载",
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 取消下载
                        handler.cancel();
                        dialog.dismiss();

                    }
                });

        // A null label hides the button, so with backDownLoad false the user can only wait or
        // cancel.
        dialog.setPostButtonListener(
                isBackDownLoad() ? "后台下载" : null,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();// 关闭进度条，后台下载
                    }
                });
    }

    public void startDownLoad() {
        String filname = Uri.decode(downloadUrl.substring(downloadUrl
                .lastIndexOf("/")));

        if (filname.endsWith("/")) {
            filname = (Math.random() * 1000000) + ".tmp";
        }

        // The no-argument form always lets xUtils rename the file.
        startDownLoad(filname.replace("/", ""), true);
    }

    /**
     * Derives the name the same way as the no-argument form, but leaves autoRename to the caller.
     */
    public void startDownLoad(boolean autoRename) {
        String filname = Uri.decode(downloadUrl.substring(downloadUrl
                .lastIndexOf("/")));

        if (filname.endsWith("/")) {
            filname = (Math.random() * 1000000) + ".tmp";
        }

        startDownLoad(filname.replace("/", ""), autoRename);
    }


    /**
     * Only read after a successful transfer, so it must be set before startDownLoad to take
     * effect.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Read once, when startDownLoad builds the dialog buttons; changing it later does not affect a
     * dialog already shown.
     */
    public boolean isBackDownLoad() {
        return backDownLoad;
    }

    public void setBackDownLoad(boolean backDownLoad) {
        this.backDownLoad = backDownLoad;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Cookies are attached only when this and cookieMap are both non-null at the time
     * startDownLoad is called.
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Map<String, String> getCookieMap() {
        return cookieMap;
    }

    public void setCookieMap(Map<String, String> cookieMap) {
        this.cookieMap = cookieMap;
    }
}
