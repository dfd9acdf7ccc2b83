/*
 * Provides a debug screen with two actions. The first saves the URL typed into the field to shared
 * preferences, so it is filled in next time, and opens it in WebAppActivity. The second walks the
 * organisation rows in the local phone-book database on a background thread and builds a nested
 * JSON tree from them. It writes that tree to department.json in the download directory while a
 * progress dialog is shown. The dialog is shown on the UI thread before the thread starts, and the
 * runnable dismisses it when it finishes.
 */
package com.syvovio.camp.product.debug;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.modules.circleImage.CircleImageView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.syvovio.camp.product.phonebook.bean.ORGBean;
import com.syvovio.camp.touchc.modules.web.WebAppActivity;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.FileWriter;
import java.util.List;

public class H5Debug extends BaseActivity {

    @ViewInject(R.id.textView4)
    CircleImageView circleImageView;

    DbUtils dbUtils;

    @ViewInject(R.id.debugUrl)
    EditText debugUrl;

    private SharedPreferences sp;
    private CProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_activity_h5);
        sp = SysUtil.getSp(context);
        // Opened once here; getJsonArray reads every organisation row through this handle, so the
        // export depends on onCreate having run.
        dbUtils = SysUtil.getDb("PhoneBookV4.CHDB");
        dialog = new CProgressDialog(context);
        // Fills in the last saved URL, falling back to the built-in default when nothing has been
        // saved yet.
        debugUrl.setText(sp.getString("debugUrl", "http://www.baidu.com"));
    }

    @OnClick(R.id.debugWevViewButton)
    public void onClickDebug(View view) {
        // Saved before launching, so the next onCreate shows the same address again.
        sp.edit().putString("debugUrl", debugUrl.getText().toString()).apply();
        Intent intent = new Intent(context, WebAppActivity.class);
        intent.putExtra("url", debugUrl.getText().toString());
        startActivity(intent);
    }

    @OnClick(R.id.creatOrgButton)
    public void onClickCreatOrgButton(View view) {
        try {
            dialog.show();
            (new Thread(runnable)).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs off the main thread. dismiss sits after the catch, so the dialog closes even when the
     * query or the file write throws.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            try {
                // The tree walk starts from rows whose parent_id is 10000000; each level below is
                // found by recursion.
                JSONArray array = getJsonArray("10000000");
                LogUtils.i("--完成！！！！！");
                FileWriter fw = new FileWriter(Constant.FilePath.DOWNLOAD_PATH + "/department.json");
                fw.write(array.toString());
                fw.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog.dismiss();
        }
    };

    /**
     * Builds the tree depth-first. Each row whose parent_id matches becomes an object with name,
     * parentid and code, and its own org_id is then used as the parent_id for the next level down.
     * For example, if A has children B and C, A's object gets "children":[B,C]. A database error
     * returns whatever was collected before it, which is empty if findAll itself fails.
     */
    private JSONArray getJsonArray(String parent_id) {
        LogUtils.i("获取数据：" + parent_id);
        JSONArray jsonArray = new JSONArray();
        try {
            List<ORGBean> orgBeans = dbUtils.findAll(Selector.from(ORGBean.class).where("parent_id", "=", parent_id));
            for (ORGBean orgBean : orgBeans) {
                JSONObject json = new JSONObject();
                json.put("name", orgBean.getOrg_name());
                json.put("parentid", orgBean.getParent_id());
                json.put("code", orgBean.getOrg_id());
                // An org_id of "[]" is never used as a parent key, so no lookup is made below such
                // a row.
                if (!orgBean.getOrg_id().equals("[]")) {
                    JSONArray childrens = getJsonArray(orgBean.getOrg_id());
                    // Empty child arrays are left out, so leaf objects carry no "children" key.
                    if (childrens.size() > 0) {
                        json.put("children", childrens);
                    }
                }
                jsonArray.add(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }
}
