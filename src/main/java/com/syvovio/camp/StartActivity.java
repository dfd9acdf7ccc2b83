/*
 * A launch screen that does all its work in onCreate and then leaves. It turns off xUtils logging
 * and creates the storage folders. It then passes the bundled TouchC.Data asset through
 * FileEncrypt.decryption into the database folder and starts a Location task. Last, it opens
 * WelcomeActivity with a fade and finishes itself, so Back does not return here.
 */
package com.syvovio.camp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.base.BaseApplication;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.kcore.modules.files.FileEncrypt;
import com.syvovio.camp.touchc.login.WelcomeActivity;
import com.syvovio.camp.touchc.modules.location.Location;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.InputStream;

/**
 * 启动页：初始化目录和数据库后跳转到欢迎页
 */
public class StartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty View is the whole layout, so nothing is drawn while the directory and database
        // setup below runs on the main thread.
        View root = new View(this.context);
        setContentView(root);

        // 禁止log输出
        setAllowLogs(false);

        // 初始化数据库和路径
        initialization();
        // 开启定位线程
        new Location(BaseApplication.getInstance().getApplicationContext()).execute();
        Intent intent = new Intent(this.context, WelcomeActivity.class);
        startActivity(intent);
        // This has to come right after startActivity so the fade applies to this transition and
        // not the system default.
        StartActivity.this.overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
        // Finishing takes this screen off the back stack, so it never runs twice in one task.
        StartActivity.this.finish();
    }

    /**
     * LogUtils keeps these as static fields, so the prefix and flags apply to all later logging in
     * the process, not just this activity.
     */
    private void setAllowLogs(boolean isAllow) {
        LogUtils.customTagPrefix = "TouchCLog_";
        LogUtils.allowD = isAllow;
        LogUtils.allowE = isAllow;
        LogUtils.allowI = isAllow;
        LogUtils.allowV = isAllow;
        LogUtils.allowW = isAllow;
        LogUtils.allowWtf = isAllow;
    }

    /**
     * 初始化数据库和相关目录
     */
    private void initialization() {
        // A single try covers both steps: if the asset cannot be opened, the error is only printed
        // and the app still goes on to the welcome page.
        try {
            // 创建文件夹
            String[] paths = {Constant.FilePath.DB_PATH, // 数据库路径
                    Constant.FilePath.DOWNLOAD_PATH, // 下载路径
                    Constant.FilePath.TEMP_PATH, // 临时路径
                    Constant.FilePath.WEBVIEW_PATH}; // WebView离线资源路径
            for (int i = 0; i < paths.length; i++) {
                File file = new File(paths[i]);
                // mkdirs also creates missing parents: DOWNLOAD_PATH creates the A_TouchC2015 base
                // folder first when needed.
                if (!file.exists() && !file.isDirectory())
                    file.mkdirs();
            }

            // 初始化所有数据库
            FileEncrypt fileEncrypt = new FileEncrypt();
            fileEncrypt.setKey("YOUR_FILE_ENCRYPT_KEY_24");
            InputStream in = BaseApplication.getInstance().getApplicationContext().getAssets()
                    .open("TouchC.Data");
            // The target lies in DB_PATH, which the loop above has just created; that order lets
            // the output file be written.
            fileEncrypt.decryption(in, Constant.FilePath.DB_PATH
                    + "/TouchC.Data");
            in.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
