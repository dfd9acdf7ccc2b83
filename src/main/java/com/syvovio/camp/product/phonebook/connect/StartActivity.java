/*
 * Starts the phonebook screen. onCreate records screen size, reads the current user from SysUtil's
 * preferences and copies the bundled database from assets if no copy exists yet. When the user
 * differs from the one last saved, it clears the cached contact tables. It then saves the current
 * user and attaches PhonebookFragment as the content.
 */
package com.syvovio.camp.product.phonebook.connect;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.phonebook.PhonebookFragment;
import com.syvovio.camp.product.phonebook.bean.Contact;
import com.syvovio.camp.product.phonebook.bean.UnitContact;
import com.syvovio.camp.product.phonebook.config.CHCConfig;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.util.LogUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Entry screen with no layout. It prepares the database and preferences, then shows
 * PhonebookFragment as its content.
 */
public class StartActivity extends FragmentActivity {
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is the app's own preferences file; the user fields below come from a different
        // store returned by SysUtil.getSp.
        sharedPreferences = this.getSharedPreferences(CHCConfig.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);

        // 获取手机屏幕的参数
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        CHCConfig.PhoneParameters.screen_width = dm.widthPixels;
        CHCConfig.PhoneParameters.screen_height = dm.heightPixels;

        // Missing values become empty strings, so later equals calls never see null.
        String user_id = SysUtil.getSp(this).getString("USER_ID", "");
        String user_name = SysUtil.getSp(this).getString("USER_NAME", "");
        String deptId = SysUtil.getSp(this).getString("USER_DEPTID", "");
        LogUtils.i("deptId---->:" + deptId);
        //最新版本的数据库
        copyDb();
        // Compares the current user with the one saved on the last launch; on a mismatch the
        // cached unit and contact rows are wiped so another user's data is not shown. With nothing
        // saved yet the stored value is "", so a non-empty user id also clears the tables.
        if (!user_id.equals(sharedPreferences.getString(CHCConfig.sys.USERID, ""))) {
            try {
                DbUtils db = SysUtil.getDb("PhoneBookV4.CHDB");
                db.deleteAll(UnitContact.class);
                db.deleteAll(Contact.class);
            } catch (Exception e) {
                LogUtils.e(e.getMessage(), e);
            }
        }

        // Must run after the comparison above; saving the new id first would make the check always
        // pass.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(CHCConfig.sys.ISLOGIN, true);
        editor.putString(CHCConfig.sys.USERID, user_id);
        editor.putString(CHCConfig.sys.USERNAME, user_name);
        editor.putString(CHCConfig.sys.USERDEPTID, deptId);
        editor.apply();
        // On recreation the fragment manager restores the existing fragment, so adding one again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PhonebookFragment()).commit();
        }
    }

    /**
     * Copies assets/PhoneBook.CHDB to DB_PATH/PhoneBookV4.CHDB only when that file is absent; an
     * existing database is never overwritten.
     */
    public void copyDb() {
        String path = Constant.FilePath.DB_PATH + "/PhoneBookV4.CHDB";
        File dbFile = new File(path);
        if (!dbFile.exists()) {
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                //得到assets中的数据库数据流
                is = getResources().getAssets().open("PhoneBook.CHDB");
                //得到数据库的输出流
                File dbpathFile = new File(Constant.FilePath.DB_PATH);
                // Creates the missing parent directories, otherwise opening the output stream
                // would fail.
                if (!dbpathFile.exists() && !dbpathFile.isDirectory()) {
                    dbpathFile.mkdirs();
                }
                fos = new FileOutputStream(path);
                //用输出流写到数据库文件
                byte[] buffer = new byte[512];
                int count = 0;
                // read returns -1 at end of stream, which ends the loop; each pass writes only the
                // count bytes actually read.
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
                fos.flush();
                fos.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
                closeQuietly(fos);
                // Removes a partly written file so the next launch sees no file and copies again.
                dbFile.delete();
            } finally {
                closeQuietly(fos);
                closeQuietly(is);
            }
        }
    }

    /**
     * Closes a stream if one was opened, logging rather than throwing, so cleanup cannot hide an
     * earlier failure.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
