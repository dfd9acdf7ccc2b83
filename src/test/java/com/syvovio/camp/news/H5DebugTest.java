package com.syvovio.camp.news;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.DbUtils;
import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.debug.H5Debug;
import com.syvovio.camp.product.phonebook.bean.ORGBean;
import com.syvovio.camp.touchc.MainActivity;
import com.syvovio.camp.touchc.modules.web.WebAppActivity;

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

    @Test
    public void debugOpensTheAddressInTheWebHostAndKeepsIt() {
        MainActivity main = appTab();
        driver.tapApp(main, "H5调试");
        H5Debug debug = open(main, H5Debug.class);
        assertEquals("http://www.baidu.com", ((EditText) debug.findViewById(R.id.debugUrl)).getText().toString());

        AppDriver.type(debug, R.id.debugUrl, BackendServer.BASE + "/web/web_news");
        debug.findViewById(R.id.debugWevViewButton).performClick();
        assertEquals(BackendServer.BASE + "/web/web_news", open(debug, WebAppActivity.class).getIntent().getStringExtra("url"));

        debug = driver.launch(H5Debug.class, null);
        assertEquals(BackendServer.BASE + "/web/web_news", ((EditText) debug.findViewById(R.id.debugUrl)).getText().toString());
    }

    @Test
    public void exportWritesTheOrganisationTree() throws Exception {
        // the units the phonebook keeps on the phone
        DbUtils db = SysUtil.getDb("PhoneBookV4.CHDB");
        db.saveAll(java.util.List.of(unit("10000001", "信息技术部", "10000000"), unit("10000011", "开发组", "10000001"),
                unit("10000002", "财务共享中心", "10000000")));
        H5Debug debug = driver.launch(H5Debug.class, null);
        debug.findViewById(R.id.creatOrgButton).performClick();

        String json = new String(Files.readAllBytes(new File(Constant.FilePath.DOWNLOAD_PATH, "department.json").toPath()),
                StandardCharsets.UTF_8);
        assertEquals(JSON.parseArray("[{\"name\":\"信息技术部\",\"parentid\":\"10000000\",\"code\":\"10000001\",\"children\":"
                + "[{\"name\":\"开发组\",\"parentid\":\"10000001\",\"code\":\"10000011\"}]},"
                + "{\"name\":\"财务共享中心\",\"parentid\":\"10000000\",\"code\":\"10000002\"}]"), JSON.parseArray(json));
    }

    private static ORGBean unit(String id, String name, String parent) {
        ORGBean unit = new ORGBean();
        unit.setOrg_id(id);
        unit.setOrg_name(name);
        unit.setParent_id(parent);
        return unit;
    }
}
