package com.syvovio.camp.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.product.debug.H5Debug;
import com.syvovio.camp.touchc.MainActivity;
import com.syvovio.camp.touchc.modules.web.WebAppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.BackendServer;

/** H5调试: a page address opened in the web app host and kept, and the organisation tree written to department.json. */
@RunWith(RobolectricTestRunner.class)
public class H5DebugTest extends NewsScreens {
    private final File phonebookDb = new File(Constant.FilePath.DB_PATH, "PhoneBookV4.CHDB");
    private boolean phonebookCopied;

    @Before
    public void phonebookAsFound() {
        phonebookCopied = phonebookDb.exists();
    }

    /** H5Debug opens the phonebook's database, creating it: one the phonebook never copied goes again. */
    @After
    public void phonebookLeftAsFound() {
        if (!phonebookCopied) {
            phonebookDb.delete();
        }
    }

    @Test
    public void debugOpensTheAddressInTheWebHostAndKeepsIt() {
        H5Debug debug = driver.launch(H5Debug.class, null);
        assertEquals("http://www.baidu.com", ((EditText) debug.findViewById(R.id.debugUrl)).getText().toString());

        AppDriver.type(debug, R.id.debugUrl, BackendServer.BASE + "/web/web_news");
        debug.findViewById(R.id.debugWevViewButton).performClick();
        assertEquals(BackendServer.BASE + "/web/web_news", open(debug, WebAppActivity.class).getIntent().getStringExtra("url"));

        debug = driver.launch(H5Debug.class, null);
        assertEquals(BackendServer.BASE + "/web/web_news", ((EditText) debug.findViewById(R.id.debugUrl)).getText().toString());
    }

    @Test
    public void exportWritesTheOrganisationTreeThePhonebookKeeps() throws Exception {
        MainActivity main = driver.signIn("20150001", "sso123");
        main.findViewById(R.id.radio02).performClick(); // the phonebook keeps its units on the phone
        driver.settle();
        main.findViewById(R.id.radio03).performClick();
        driver.settle();
        driver.tapApp(main, "H5调试");
        H5Debug debug = open(main, H5Debug.class);
        debug.findViewById(R.id.creatOrgButton).performClick();

        JSONArray tree = JSON.parseArray(new String(Files.readAllBytes(
                new File(Constant.FilePath.DOWNLOAD_PATH, "department.json").toPath()), StandardCharsets.UTF_8));
        JSONObject top = tree.getJSONObject(0);
        assertEquals("集团总部", top.getString("name"));
        assertEquals("10000000", top.getString("parentid"));
        JSONObject it = top.getJSONArray("children").getJSONObject(0);
        assertEquals("信息技术部", it.getString("name"));
        assertEquals("D000", it.getString("parentid"));
        assertEquals("软件开发组", it.getJSONArray("children").getJSONObject(0).getString("name"));
        assertFalse(it.getJSONArray("children").getJSONObject(0).containsKey("children")); // no units under it
    }
}
