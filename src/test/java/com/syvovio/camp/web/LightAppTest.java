/*
 * Drives the light app host through PageHost: a test opens the notes app from the app tab, takes
 * the LightWebAppActivity it started, and reaches the bridges the host put on its web view by name
 * (Native, PayUtil, Crypt, spm, Fca). A bridge's answer is read in one of two ways. Calls wrapped
 * in page.call hand back their return value. Calls wrapped in page.run answer the page later
 * through a javascript: URL, which page.lastUrl, page.until and page.answer read. The unpacked
 * package, its version record in the TouchCV3.CHDB store and the web view folder outlive a single
 * launch, so the order of relaunches inside a test decides what each check sees.
 */
package com.syvovio.camp.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.smmp.SmmpJsInterface;
import com.syvovio.camp.touchc.application.PluginAppInfo;
import com.syvovio.camp.touchc.modules.lightapp.LightWebAppActivity;
import com.syvovio.camp.touchc.modules.lightapp.SPMJavascriptInterface;
import com.syvovio.camp.touchc.modules.lightapp.TouchCNative;
import com.syvovio.camp.touchc.modules.pay.PayJsInterface;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubserver.BackendServer;

/** The light app host: the app's package fetched and unpacked, its page loaded, and the host's own bridges. */
@RunWith(RobolectricTestRunner.class)
public class LightAppTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own PageHost and
     * opens its own page.
     */
    private final PageHost page = new PageHost();

    @Test
    public void notesOpenFromTheAppTabWithTheirPackageUnpackedAndThePageGetsItsUser() throws Exception {
        // The cast holds because the notes entry of the tab starts LightWebAppActivity; the close
        // and back checks below need that type.
        LightWebAppActivity host = (LightWebAppActivity) page.open("便签");

        // The package is unpacked under WEBVIEW_PATH in a folder named by the app key, and the
        // host loads its index.html as a file URL.
        File index = new File(Constant.FilePath.WEBVIEW_PATH + "/light_notes/index.html");
        assertEquals("file://" + index.getPath(), page.lastUrl());
        // The page's call for its user is in the packaged index.html, so finding it shows the file
        // came from the fetched package.
        assertTrue(new String(Files.readAllBytes(index.toPath()), "UTF-8").contains("N.getUserInfo(APP)"));
        // The host keeps the unpacked version per app key; this 1.0 is the value the re-fetch
        // check at the end must see restored.
        PluginAppInfo app = SysUtil.getDb("TouchCV3.CHDB").findById(PluginAppInfo.class, "light_notes");
        assertEquals("1.0", app.getLocalVersionName());
        // Each bridge name has its own interface type; spm and Fca are only checked for presence
        // here and are used as SPMJavascriptInterface in a later test.
        assertTrue(page.bridge("Native") instanceof TouchCNative);
        assertTrue(page.bridge("PayUtil") instanceof PayJsInterface);
        assertTrue(page.bridge("Crypt") instanceof SmmpJsInterface);
        assertTrue(page.bridge("spm") != null && page.bridge("Fca") != null);

        TouchCNative bridge = page.bridge("Native");
        // For a key the tab holds, the answer is JSON with code 200, the platform, and a userInfo
        // object with the signed-in user, token and custom text.
        JSONObject user = JSONObject.parseObject(page.call(() -> bridge.getUserInfo("light_notes")));
        assertEquals(200, user.getIntValue("code"));
        assertEquals("android", user.getString("platform"));
        JSONObject info = user.getJSONObject("userInfo");
        assertEquals("CH_SSO", info.getString("indentity"));
        assertEquals("20150001", info.getString("userId"));
        assertEquals("张三", info.getString("userName"));
        assertEquals("13800000001", info.getString("userPhoneNumber"));
        // The token must equal the one SysUtil holds, so the page works with the live session
        // rather than a copy taken earlier.
        assertEquals(SysUtil.getToken(), info.getString("token"));
        // custom starts as the JSON text the tab entry carries for the app, here its title only.
        assertEquals("{\"title\":\"便签\"}", info.getString("custom"));

        String custom = "{\"title\":\"便签\",\"color\":\"yellow\"}";
        // setCustomInfo replaces the whole custom text, so the next getUserInfo returns the new
        // text unchanged, its added field included.
        assertEquals(200, code(page.call(() -> bridge.setCustomInfo("light_notes", custom))));
        assertEquals(custom, JSONObject.parseObject(page.call(() -> bridge.getUserInfo("light_notes")))
                .getJSONObject("userInfo").getString("custom"));
        // a key the app tab does not hold gets no user
        assertEquals(400, code(page.call(() -> bridge.getUserInfo("light_other"))));
        assertEquals(400, code(page.call(() -> bridge.setCustomInfo("light_other", custom))));
        // the salary figure the page shows, decrypted for this user and month
        assertEquals("1332.0", page.call(() -> bridge.moneyDecrypt("MMRRZZ.00", "11")));

        // the bar's close and back (no page to go back to) leave the app
        host.findViewById(R.id.ivNavClose).performClick();
        // Finishing here is what lets the same intent, kept in page.opened, start a fresh host for
        // the next steps.
        assertTrue(host.isFinishing());
        // Overwriting index.html marks the unpacked copy: if the next launch fetched and unpacked
        // the package again, this text would be gone.
        Files.write(index.toPath(), "<html>kept</html>".getBytes("UTF-8"));
        host = page.driver.launch(LightWebAppActivity.class, page.opened);
        // navSubTitle acts as the bar's back; with no web history to go back through, it finishes
        // the host.
        host.findViewById(R.id.navSubTitle).performClick();
        assertTrue(host.isFinishing());
        // the unpacked version is the server's: opened again, the app is not fetched again
        assertEquals("<html>kept</html>", new String(Files.readAllBytes(index.toPath()), "UTF-8"));
        // Lowering the recorded version below the server's makes the next launch fetch and unpack
        // again, which brings back the packaged index.html and records 1.0 anew.
        app.setLocalVersionName("0.9");
        SysUtil.getDb("TouchCV3.CHDB").saveOrUpdate(app);
        page.driver.launch(LightWebAppActivity.class, page.opened);
        assertTrue(new String(Files.readAllBytes(index.toPath()), "UTF-8").contains("N.getUserInfo(APP)"));
        app = SysUtil.getDb("TouchCV3.CHDB").findById(PluginAppInfo.class, "light_notes");
        assertEquals("1.0", app.getLocalVersionName());
    }
    @Test
    public void aWebEntranceWhoseAddressHoldsAQuoteIsOpenedWhole() throws Exception {
        page.open("便签");
        PluginAppInfo app = SysUtil.getDb("TouchCV3.CHDB").findById(PluginAppInfo.class, "light_notes");
        // The apostrophe would end a single-quoted JavaScript string, so the host has to escape it
        // when it writes the address into its redirect page.
        String address = BackendServer.BASE + "/notes?owner=O'Neil";
        app.setEntrance(address);
        SysUtil.getDb("TouchCV3.CHDB").saveOrUpdate(app);
        LightWebAppActivity host = page.driver.launch(LightWebAppActivity.class, page.opened);

        // For a web entrance the host loads generated HTML with a base URL instead of loading the
        // address itself; this reads that HTML back.
        String html = shadowOf((WebView) host.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        // Takes the text right after href= up to ;</script>, that is, the string literal the
        // redirect assigns, quotes included.
        String target = html.substring(html.indexOf("href=") + 5, html.indexOf(";</script>"));
        // JSONTokener reads a single- or double-quoted literal and undoes its escapes, so equality
        // shows the whole address, quote included, reached the redirect.
        assertEquals(address, new JSONTokener(target).nextValue());
    }
    @Test
    public void spmAndFcaUploadDownloadAndMeasureAnAttachmentAndTakeTheBackKeyForThePage() {
        LightWebAppActivity host = (LightWebAppActivity) page.open("便签");
        SPMJavascriptInterface spm = page.bridge("spm");
        SPMJavascriptInterface fca = page.bridge("Fca");
        // A 60 by 40 picture in the host's files folder; its width is checked again after the
        // upload and download round trip.
        File picture = NativeBridgeTest.picture(new File(host.getFilesDir(), "IMG_2.png"), 60, 40);
        String files = BackendServer.BASE + "/lightFiles";

        // uploadfiles answers the page later through javascript:uploadFilesCallBack(, so the test
        // waits for that URL before reading the answer.
        page.run(() -> spm.uploadfiles("file://" + picture.getPath(), files, "light_notes"));
        page.until(() -> page.lastUrl().startsWith("javascript:uploadFilesCallBack("));
        JSONObject uploaded = page.answer("uploadFilesCallBack");
        assertEquals(200, uploaded.getIntValue("code"));
        assertEquals("IMG_2.png", uploaded.getString("FileName"));
        // FileKey is the server's name for the stored file and is what the download below asks
        // for.
        String key = uploaded.getString("FileKey");

        // The download goes through Fca, a second object of the same interface type, so both
        // bridge names are shown reaching the same server path.
        page.run(() -> fca.downloadfiles(key, "note.jpg", files));
        page.until(() -> page.lastUrl().startsWith("javascript:downloadFilesCallBack("));
        JSONObject downloaded = page.answer("downloadFilesCallBack");
        assertEquals(200, downloaded.getIntValue("code"));
        // The local copy is named from the key and the requested name joined by a dash.
        File copy = new File(host.getFilesDir(), key + "-note.jpg");
        assertEquals("file://" + copy.getPath(), downloaded.getString("filePath"));
        // Decoding the copy and checking its width shows the bytes are the uploaded PNG, not just
        // some file.
        assertEquals(60, BitmapFactory.decodeFile(copy.getPath()).getWidth());
        // getFileSize answers through getFileSizeCallBack, so the lambda returns null only to fit
        // page.call.
        page.call(() -> {
            spm.getFileSize(downloaded.getString("filePath"));
            return null;
        });
        assertEquals(copy.length(), page.answer("getFileSizeCallBack").getLongValue("size"));
        page.run(() -> spm.downloadfiles("no-such-key", "note.jpg", files));
        // The failed download is told apart by 400 in the URL, since the callback name alone would
        // also match the earlier success.
        page.until(() -> page.lastUrl().contains("400"));
        assertEquals(400, page.answer("downloadFilesCallBack").getIntValue("code"));

        // the page takes the back key for itself
        page.run(() -> spm.registerBack());
        // After registerBack the host hands the back key to the page's onBackpressed;
        // dispatchKeyEvent returns true because the host consumed the key and did not finish.
        assertTrue(host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:onBackpressed();", page.lastUrl());
        assertFalse(host.isFinishing());
    }

    @Test
    public void pageEncryptsAndDecryptsThroughNativeAndCrypt() throws Exception {
        page.open("便签");
        TouchCNative n = page.bridge("Native");
        SmmpJsInterface crypt = page.bridge("Crypt");
        String text = "明天开会";

        // Modes 1 to 3 each round-trip with the app key, and their sealed text is lowercase hex.
        for (int mode = 1; mode <= 3; mode++) {
            int m = mode;
            String sealed = page.call(() -> n.encrypt(m, text, "light_notes"));
            assertTrue(sealed, sealed.matches("[0-9a-f]+"));
            assertEquals(text, page.call(() -> n.decrypt(m, sealed, "light_notes")));
        }
        // AES/CBC: key and IV from the MD5 of the key (hex text, first 16 characters)
        String keyHex = hex(MessageDigest.getInstance("MD5").digest("light_notes".getBytes("UTF-8")));
        // The IV comes from hashing the key's hex text a second time, not from the app key itself.
        String ivHex = hex(MessageDigest.getInstance("MD5").digest(keyHex.getBytes("UTF-8")));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Only the first 16 hex characters are used, as 16 ASCII bytes, giving a 128-bit AES key
        // and a 16-byte IV.
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyHex.substring(0, 16).getBytes("UTF-8"), "AES"),
                new IvParameterSpec(ivHex.substring(0, 16).getBytes("UTF-8")));
        // Rebuilding mode 1 here pins its exact scheme, not merely that it round-trips.
        assertEquals(hex(aes.doFinal(text.getBytes("UTF-8"))), page.call(() -> n.encrypt(1, text, "light_notes")));
        // Mode 4 is the MD5 of the text as hex and takes no key, so an empty one is passed.
        assertEquals(hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))),
                page.call(() -> n.encrypt(4, text, "")));
        // Mode 5 turns the text into Base64 and then the Base64 characters into hex; decrypt with
        // mode 5 undoes both steps.
        String base64 = page.call(() -> n.encrypt(5, text, ""));
        String base64Text = Base64.getEncoder().encodeToString(text.getBytes("UTF-8")) + "\n"; // Android's DEFAULT
        assertEquals(hex(base64Text.getBytes("UTF-8")), base64);
        assertEquals(text, page.call(() -> n.decrypt(5, base64, "")));
        // Two bytes are less than one 16-byte AES block, so decryption fails, and the bridge
        // returns a message starting with the failure text.
        assertTrue(page.call(() -> n.decrypt(1, "00ff", "light_notes")).startsWith("解密失败，"));

        // Crypt takes no key argument; only its round trip and its fixed failure message are
        // checked.
        String sealed = page.call(() -> crypt.encrypt(text));
        assertEquals(text, page.call(() -> crypt.decrypt(sealed)));
        assertEquals("数据解密发生异常！", page.call(() -> crypt.decrypt("AAAA")));
    }

    @Test
    public void payUtilHandsTheBillToThePayPackageAndTheCashiersResultGoesToThePage() {
        LightWebAppActivity host = (LightWebAppActivity) page.open("便签");
        PayJsInterface pay = page.bridge("PayUtil");

        // A bill that is not JSON is answered at once through payCallback with a quoted string.
        page.run(() -> pay.toCHPay("light_notes", "不是账单"));
        assertTrue(page.lastUrl(), page.lastUrl().startsWith("javascript:payCallback(\""));
        // bill(0) is valid JSON with a zero amount, which the host refuses with a toast instead of
        // a callback.
        page.run(() -> pay.toCHPay("light_notes", bill(0)));
        assertEquals("数据出错了", ShadowToast.getTextOfLatestToast());
        // a good bill goes to the pay server for the pay modes, then to the cashier
        page.run(() -> pay.toCHPay("light_notes", bill(100)));
        // A progress dialog shows while the pay server is asked for the pay modes; the cashier
        // starts only after its reply, so the test waits for it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Intent[] cashier = new Intent[1];
        // The one-element array lets the lambda keep the started intent for use after until
        // returns.
        page.until(() -> (cashier[0] = shadowOf(host).getNextStartedActivity()) != null);
        assertEquals("com.syvovio.camp.wxapi.WXPayEntryActivity", cashier[0].getComponent().getClassName());
        assertEquals("[{\"type\":\"ALIPAY\"},{\"type\":\"WXPAY\"}]", cashier[0].getStringExtra("result"));

        // The cashier's result code is passed to payCallback unchanged; request code 0 and no data
        // are enough for this.
        shadowOf(host).callOnActivityResult(0, 20481, null);
        assertEquals("javascript:payCallback(20481);", page.lastUrl());
    }

    /**
     * Reads code from a bridge's JSON answer; fastjson's getIntValue gives 0 when code is missing.
     */
    private static int code(String answer) {
        return JSONObject.parseObject(answer).getIntValue("code");
    }

    /**
     * A bill with the given amount whose signurl points at the stub server's /paySign, which the
     * host asks for the pay modes of a good bill.
     */
    private static String bill(int amount) {
        return "{\"amount\":" + amount + ",\"order_no\":\"N1\",\"signurl\":\"" + BackendServer.BASE + "/paySign\","
                + "\"display\":{\"name\":\"便签\",\"contents\":[{\"name\":\"会员\",\"count\":1}]}}";
    }

    /**
     * Lowercase hex, two digits per byte; %02x prints a negative byte as its unsigned value, so -1
     * gives ff.
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
