/*
 * Exercises the Crypt bridge a light app's page gets: each test opens the app through PageHost,
 * takes the registered SmmpJsInterface, calls it on the bridge thread and reads what was loaded
 * into the WebView. uploadAnswer waits for the uploadFileCallback load, parses its argument and
 * then clears the WebView, so that the next wait sees only a new answer.
 */
package com.syvovio.camp.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.smmp.SmmpJsInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.BackendServer;

/** A light app's page and the "Crypt" bridge: a form upload with a file, the park card count, and back, toast and log. */
@RunWith(RobolectricTestRunner.class)
public class SmmpBridgeTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with a reset server and app.
     */
    private final PageHost page = new PageHost();

    @Test
    public void pageUploadsAFormWithAFileAndGetsTheServersAnswer() throws Exception {
        page.open("便签");
        SmmpJsInterface crypt = page.bridge("Crypt");
        // The file lives under Constant.FilePath.DOWNLOAD_PATH; mkdirs is needed because that
        // folder may not exist yet.
        File form = new File(Constant.FilePath.DOWNLOAD_PATH, "form.txt");
        form.getParentFile().mkdirs();
        // "出差报销" is four CJK characters of three UTF-8 bytes each, 4 × 3 = 12 bytes, which is the
        // size the server reports back.
        Files.write(form.toPath(), "出差报销".getBytes(StandardCharsets.UTF_8));

        page.run(() -> crypt.doPostUpload(BackendServer.BASE + "/smmpUploads", "20150001", SysUtil.getToken(),
                "{\"title\":\"便签\"}", "file://" + form.getPath()));
        JSONObject upload = JSON.parseObject(uploadAnswer()).getJSONObject("upload");
        assertEquals("{\"title\":\"便签\"}", upload.getString("json"));
        assertEquals("form.txt", upload.getString("fileName"));
        assertEquals(12, upload.getIntValue("size"));

        // With the token "expired" and no file, the server answers 401, and the bridge hands the
        // page a failure message carrying that code.
        page.run(() -> crypt.doPostUpload(BackendServer.BASE + "/smmpUploads", "20150001", "expired", "{}", ""));
        assertEquals("上传失败,服务器错误代码:401", uploadAnswer());
    }

    @Test
    public void pageGetsTheParkCardCountFromTheCardService() {
        page.open("便签");
        SmmpJsInterface crypt = page.bridge("Crypt");

        page.run(() -> crypt.getCardCount("张三", "110101199001011234"));
        // Waits for the getCardCountBack load; the count comes back as the quoted string "2".
        page.until(() -> page.lastUrl().startsWith("javascript:getCardCountBack("));
        assertEquals("javascript:getCardCountBack(\"2\");", page.lastUrl());
    }

    @Test
    public void pageGoesBackShowsAToastAndLogs() {
        page.open("便签");
        SmmpJsInterface crypt = page.bridge("Crypt");

        page.run(() -> crypt.log("page", "back"));
        page.run(() -> crypt.toast("返回上一页"));
        // Two history entries are pushed so that goBack has a page to return to. The test then
        // checks that goBack was invoked exactly once.
        shadowOf(page.web).pushEntryToHistory(page.lastUrl());
        shadowOf(page.web).pushEntryToHistory(page.lastUrl() + "#detail"); // the page went on to its detail
        page.run(crypt::goBack);
        // log writes its message under the tag it is given.
        assertEquals("back", ShadowLog.getLogsForTag("page").get(0).msg);
        assertEquals("返回上一页", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(page.web).getGoBackInvocations());
    }

    /** What the bridge handed to the page's uploadFileCallback: its string argument. */
    private String uploadAnswer() {
        page.until(() -> page.lastUrl().startsWith("javascript:uploadFileCallback("));
        String url = page.lastUrl();
        // JSON.parse turns the quoted JavaScript string argument into the plain answer text.
        String answer = (String) JSON.parse(url.substring("javascript:uploadFileCallback(".length(), url.lastIndexOf(')')));
        // Without this, the next uploadAnswer would find the previous callback still loaded last
        // and return the old answer.
        page.web.loadUrl("about:blank"); // the page goes on
        assertTrue(answer, !answer.isEmpty());
        return answer;
    }
}
