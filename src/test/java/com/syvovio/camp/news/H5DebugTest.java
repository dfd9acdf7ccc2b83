/*
 * Checks the H5调试 screen: its address field, the web app host it opens, and the organisation
 * export. Before each test, PhoneBookV4.CHDB is copied from the shipped asset if it is missing.
 * After each test, the test units whose ids start with T9 are deleted. The export test saves two
 * such units, runs the export and reads department.json back from the download folder.
 */
package com.syvovio.camp.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.phonebook.bean.ORGBean;
import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.touchc.MainActivity;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.product.debug.H5Debug;
import com.syvovio.camp.touchc.modules.web.WebAppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubserver.BackendServer;

/** H5调试: a page address opened in the web app host and kept, and the organisation tree written to department.json. */
@RunWith(RobolectricTestRunner.class)
public class H5DebugTest extends NewsScreens {
    /**
     * The phonebook database file in the app's database folder, checked before each test.
     */
    private final File phonebookDb = new File(Constant.FilePath.DB_PATH, "PhoneBookV4.CHDB");

    /**
     * H5Debug opens the phonebook's database, which creates it when absent and so keeps the phonebook
     * from copying its shipped units: the phone here has had the phonebook open once, as the export needs.
     */
    @Before
    public void phonebookOpenedOnce() throws Exception {
        // Copied only when absent, so an existing file is left as it is.
        if (!phonebookDb.exists()) {
            try (InputStream shipped = RuntimeEnvironment.getApplication().getAssets().open("PhoneBook.CHDB")) {
                Files.copy(shipped, phonebookDb.toPath());
            }
        }
    }

    /** The units the export test added go again. */
    @After
    public void unitsAsFound() throws Exception {
        // The LIKE pattern T9% matches T900 and T910, the ids unit() gives in the export test.
        SysUtil.getDb("PhoneBookV4.CHDB").delete(ORGBean.class, WhereBuilder.b("org_id", "like", "T9%"));
    }

    @Test
    public void debugOpensTheAddressInTheWebHostAndKeepsIt() {
        MainActivity main = appTab();
        driver.tapApp(main, "H5调试");
        H5Debug debug = open(main, H5Debug.class);
        // On this first opening the field holds this address.
        assertEquals("http://www.baidu.com", ((EditText) debug.findViewById(R.id.debugUrl)).getText().toString());

        AppDriver.type(debug, R.id.debugUrl, BackendServer.BASE + "/web/web_news");
        debug.findViewById(R.id.debugWevViewButton).performClick();
        // The web host receives the typed address in its url extra.
        assertEquals(BackendServer.BASE + "/web/web_news", open(debug, WebAppActivity.class).getIntent().getStringExtra("url"));

        // A new H5Debug screen shows the last address opened, so the address is kept between
        // openings.
        debug = driver.launch(H5Debug.class, null);
        assertEquals(BackendServer.BASE + "/web/web_news", ((EditText) debug.findViewById(R.id.debugUrl)).getText().toString());
    }

    @Test
    public void exportWritesTheOrganisationTree() throws Exception {
        // T910 sits under T900, and T900 under 10000000, giving one level of nesting in the
        // export.
        SysUtil.getDb("PhoneBookV4.CHDB").saveOrUpdateAll(List.of(unit("T900", "审计部", "10000000"),
                unit("T910", "内审组", "T900")));
        H5Debug debug = driver.launch(H5Debug.class, null);
        debug.findViewById(R.id.creatOrgButton).performClick();
        // The latest dialog is the wait shown once the export starts.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing()); // the tree is walked off the UI thread, the wait shown meanwhile
        // Up to 30 settle rounds are allowed for the background walk to finish and hide the
        // dialog. The loop stops as soon as the dialog is gone.
        for (int i = 0; i < 30 && waiting.isShowing(); i++) {
            driver.settle();
        }
        assertFalse(waiting.isShowing());

        JSONArray tree = JSON.parseArray(new String(Files.readAllBytes(
                new File(Constant.FilePath.DOWNLOAD_PATH, "department.json").toPath()), StandardCharsets.UTF_8));
        // Only the top-level entries of the array are searched, so T900 is expected at the top
        // level. If it is not there, audit stays null.
        JSONObject audit = null;
        for (int i = 0; i < tree.size(); i++) {
            if ("T900".equals(tree.getJSONObject(i).getString("code"))) {
                audit = tree.getJSONObject(i);
            }
        }
        assertEquals("审计部", audit.getString("name"));
        assertEquals("10000000", audit.getString("parentid"));
        // Each unit is written as an object with code, name and parentid, and the units under it
        // go in children.
        JSONObject group = audit.getJSONArray("children").getJSONObject(0);
        // Name, parent and code of the child are compared in one list, in that order.
        assertEquals(List.of("内审组", "T900", "T910"), List.of(group.getString("name"), group.getString("parentid"), group.getString("code")));
        assertFalse(group.containsKey("children")); // no units under it
    }

    /**
     * Builds an ORGBean with only its id, name and parent set.
     */
    private static ORGBean unit(String id, String name, String parent) {
        ORGBean unit = new ORGBean();
        unit.setOrg_id(id);
        unit.setOrg_name(name);
        unit.setParent_id(parent);
        return unit;
    }
}
