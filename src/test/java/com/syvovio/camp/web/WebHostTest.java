/*
 * Robolectric tests that drive the app's two web screens through one shared PageHost: the web app
 * host (WebAppActivity), reached by opening 新闻, and the plain viewer (WebContentActivity), reached
 * from the message centre's ad image. The first test checks the host's title, the redirect page it
 * loads and the JavaScript objects it registers. It also checks how activity results the host
 * receives reach the page's callbacks, and that its close and back buttons finish it. The second
 * test writes an index.html under the web app folder and expects a relative url extra to load it
 * as a file URL. The third signs in, taps the ad, and checks the viewer's title, redirect and
 * buttons.
 */
package com.syvovio.camp.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.touchc.modules.lightapp.TouchCNative;
import com.syvovio.camp.touchc.modules.pay.PayJsInterface;
import com.syvovio.camp.touchc.modules.web.WebAppActivity;
import com.syvovio.camp.touchc.modules.web.WebContentActivity;
import com.syvovio.chmobile.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

import stubserver.BackendServer;

/** The web app host (新闻 from the app tab) and the plain page viewer (the message centre's ad). */
@RunWith(RobolectricTestRunner.class)
public class WebHostTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own PageHost
     * and no state carries over between tests.
     */
    private final PageHost page = new PageHost();

    @Test
    public void newsOpensInTheWebHostWhoseBridgeAnswersThePageAndWhoseBarGoesBackOrCloses() {
        Activity host = page.open("新闻");

        assertTrue(host instanceof WebAppActivity);
        assertEquals("新闻", ((TextView) host.findViewById(R.id.navTitle)).getText().toString());
        // The host does not load the news URL directly: it loads an HTML redirect with the asset
        // base URL, and the test reads the last such load.
        ShadowWebView.LoadDataWithBaseURL redirect = shadowOf(page.web).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", redirect.baseUrl);
        // Slashes are unescaped first because the data may write them as \/. The touchc_random
        // value is checked only for its characters (digits, dot, E, minus), so a value such as
        // 1.2E-4 also matches.
        assertTrue(redirect.data, redirect.data.replace("\\/", "/").matches(
                "(?s).*window\\.location\\.href=\"" + BackendServer.BASE
                        + "/web/web_news\\?touchc_random=[0-9.E-]+\";.*"));
        assertTrue(page.bridge("Native") instanceof TouchCNative);
        assertTrue(page.bridge("PayUtil") instanceof PayJsInterface);
        // spm must not be registered on this host.
        assertNull(page.bridge("spm"));

        // the host hands the page what comes back from the screens it starts for it
        TouchCNative n = page.bridge("Native");
        DeviceContent.install();
        File photo = NativeBridgeTest.picture(new File(Environment.getExternalStorageDirectory(), "DCIM/news.png"),
                30, 30);
        Uri photoUri = DeviceContent.addPicture(photo.getPath());
        // The host starts the picker screen for the page, and the test then feeds back the result
        // by hand under request code 1.
        page.run(() -> n.choosePicture(false, false, "picked", "pickFailed"));
        shadowOf(host).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(photoUri));
        String copy = page.callback("picked").getJSONObject("result").getString("photoName");
        assertTrue(copy, copy.startsWith("file://" + FileUtils.LOCAL_FILE_PATH + "IMG_"));
        // the user leaves the speech screens: no result data comes back
        page.run(() -> n.speechRecognizer("heard", "hearFailed"));
        // The result is cancelled with null data, so the recognition call must report 识别错误 to its
        // failure callback.
        shadowOf(host).callOnActivityResult(1110, Activity.RESULT_CANCELED, null);
        assertEquals("识别错误", page.callback("hearFailed").getString("msg"));
        page.run(() -> n.speechSynthesizer("明天开会", "spoken", "speakFailed"));
        shadowOf(host).callOnActivityResult(1111, Activity.RESULT_CANCELED, null);
        assertEquals("合成错误", page.callback("speakFailed").getString("msg"));
        // Request code 0 with result code 20482 must reach the page as payCallback, with the
        // result code as its argument.
        shadowOf(host).callOnActivityResult(0, 20482, null);
        assertEquals("javascript:payCallback(20482);", page.lastUrl());

        // with no page to go back to, back closes the screen; close closes it
        host.findViewById(R.id.close).performClick();
        assertTrue(host.isFinishing());
        // A fresh host is launched from the intent the first open used, because the first host is
        // already finishing.
        Activity again = page.driver.launch(WebAppActivity.class, page.opened);
        // The new host has no page history, so back must finish the screen rather than step back
        // in the WebView.
        again.findViewById(R.id.btnBack).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void aWebAppKeptOnTheDeviceOpensItsLocalPage() throws Exception {
        // The url extra /notes/index.html is resolved against WEBVIEW_PATH, so the file must be
        // written there.
        File index = new File(Constant.FilePath.WEBVIEW_PATH + "/notes/index.html");
        index.getParentFile().mkdirs();
        Files.write(index.toPath(), "<html>notes</html>".getBytes("UTF-8"));
        Activity host = page.driver.launch(WebAppActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebAppActivity.class).putExtra("url", "/notes/index.html"));
        assertEquals("file://" + index.getPath(), shadowOf((WebView) host.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void theMessageCentresAdOpensInThePlainViewerWhoseBarGoesBackOrCloses() {
        page.main = page.driver.signIn("20150001", "sso123");
        page.driver.settle();
        page.main.findViewById(R.id.ad_img).performClick();
        // Robolectric only records the started intent, so the test captures it and launches the
        // viewer by hand.
        Intent ad = shadowOf(page.main).getNextStartedActivity();
        assertEquals(WebContentActivity.class.getName(), ad.getComponent().getClassName());

        Activity viewer = page.driver.launch(WebContentActivity.class, ad);
        assertEquals("推广", ((TextView) viewer.findViewById(R.id.navTitle)).getText().toString());
        ShadowWebView web = shadowOf((android.webkit.WebView) viewer.findViewById(R.id.webView));
        // This redirect has no touchc_random query, so a plain contains check is enough.
        assertTrue(web.getLastLoadDataWithBaseURL().data.replace("\\/", "/").contains(
                "window.location.href=\"" + BackendServer.BASE + "/web/web_news\";"));
        viewer.findViewById(R.id.close).performClick();
        assertTrue(viewer.isFinishing());

        // The viewer is relaunched from the same ad intent to check back on a screen that is not
        // yet finishing.
        Activity again = page.driver.launch(WebContentActivity.class, ad);
        again.findViewById(R.id.btnBack).performClick();
        assertTrue(again.isFinishing());
    }
}
