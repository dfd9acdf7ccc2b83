/*
 * Exercises the notes page's calls on the Native bridge (TouchCNative), one group per test:
 * messages, screens and broadcasts, files and stores, device data, calls and texts, HTTP,
 * packages, pictures, codes and speech. Each test opens the notes app through PageHost, takes the
 * bridge, and calls it through page.call for a returned value or page.run when the answer goes to
 * a page function. Those answers are read with page.answer for the shared callback names and
 * page.callback for the key the test chose, and success turns them into the key they went to.
 * Screens started for a result are followed with page.follow and answered with page.returnResult
 * or receiveResult, and DeviceContent supplies contacts, pictures and the SMS service.
 */
package com.syvovio.camp.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.qrcode.QRCodeReader;
import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.product.mail.MailService;
import com.syvovio.camp.touchc.personal.AboutActivity;
import com.syvovio.camp.touchc.modules.lightapp.TouchCNative;
import com.syvovio.chmobile.utils.FileUtils;
import com.zbar.ScanCodeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.BackendServer;

/** The "Native" bridge of the notes light app's page, one call group of the page at a time. */
@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
    /**
     * Content type for form bodies such as text=... sent through networkRequest.
     */
    private static final String FORM = "application/x-www-form-urlencoded";
    /**
     * JUnit builds one instance per test method, so each test opens its own host.
     */
    private final PageHost page = new PageHost();

    @Test
    public void pageShowsAMessageOpensScreensAndServicesHearsItsBroadcastsAndClosesItsWindow() {
        Activity host = page.open("便签");
        TouchCNative n = page.bridge("Native");

        // showMsg's text is found by walking every view the window manager holds, and the test
        // waits until it appears there.
        page.run(() -> n.showMsg("你好，便签", "middle", 2000));
        page.until(() -> texts(windows()).contains("你好，便签"));

        // openWindow starts the named activity class with the app key as its Key extra; an unknown
        // class name yields false.
        assertTrue(page.call(() -> n.openWindow(AboutActivity.class.getName(), 0, "light_notes")));
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("light_notes", opened.getStringExtra("Key"));
        assertFalse(page.call(() -> n.openWindow("com.syvovio.camp.NoSuchScreen", 0, "")));
        // The service this call started is taken as the last one in the started list.
        assertTrue(page.call(() -> n.startService(MailService.class.getName(), "light_notes")));
        List<Intent> services = shadowOf(host).getAllStartedServices();
        Intent service = services.get(services.size() - 1);
        assertEquals(MailService.class.getName(), service.getComponent().getClassName());
        assertEquals("light_notes", service.getStringExtra("Key"));

        // After registerBroadcast, a broadcast of that action reaches the page's boradcastCallback
        // with its action and message.
        page.run(() -> n.registerBroadcast("light_notes.NOTE"));
        assertTrue(page.call(() -> n.broadcast("light_notes.NOTE", "明天开会")));
        JSONObject heard = page.answer("boradcastCallback");
        assertEquals("light_notes.NOTE", heard.getString("action"));
        assertEquals("明天开会", heard.getString("msg"));
        // After unregisterBroadcast the same action no longer reaches the page, so the last answer
        // still holds the first message.
        page.call(() -> {
            n.unregisterBroadcast("light_notes.NOTE");
            return n.broadcast("light_notes.NOTE", "后天开会");
        });
        assertEquals("明天开会", page.answer("boradcastCallback").getString("msg"));

        // closeWindow returns true and finishes the host.
        assertTrue(page.call(n::closeWindow));
        assertTrue(host.isFinishing());
    }

    @Test
    public void pageKeepsFilesValuesAndATableInItsOwnStores() {
        page.open("便签");
        TouchCNative n = page.bridge("Native");
        String external = Environment.getExternalStorageDirectory().getAbsolutePath();
        File note = new File(external + "/CHMobile/files/note.txt");

        // the card is in the phone: the page's files are kept on it
        assertTrue(page.call(() -> n.writeFile("note.txt", "买牛奶", "fileSaved", "fileFailed")));
        assertEquals("fileSaved", success(page.answer("commonCallback")));
        // With the card mounted, the page's files land in CHMobile/files under external storage.
        assertTrue(note.isFile());
        assertEquals("买牛奶", page.call(() -> n.readFile("note.txt")));
        // A name with .. is refused, so a write cannot leave the page's folder; a read through
        // such a path gives null.
        assertFalse(page.call(() -> n.writeFile("../note.txt", "x", "fileSaved", "fileFailed")));
        assertEquals("fileFailed", success(page.answer("commonCallback")));
        assertNull(page.call(() -> n.readFile("../files/../../note.txt")));
        assertTrue(page.call(() -> n.deleteFile("note.txt")));
        assertFalse(note.exists());
        // getSDPath is the external storage root, getAppPath the app's private files folder.
        assertEquals(external, page.call(n::getSDPath));
        assertEquals(page.host.getFilesDir().getAbsolutePath(), page.call(n::getAppPath));

        // Shared values are kept per app key: put answers a JSON status, contains and remove
        // return booleans, and an empty key is refused with a message.
        assertEquals("{\"isSuccess\":true}", page.call(() -> n.putSharedValue("light_notes", "color", "yellow")));
        assertEquals("yellow", page.call(() -> n.getSharedValue("light_notes", "color")));
        assertTrue(page.call(() -> n.containsSharedValue("light_notes", "color")));
        assertTrue(page.call(() -> n.removeSharedValue("light_notes", "color")));
        assertFalse(page.call(() -> n.containsSharedValue("light_notes", "color")));
        assertEquals("{\"isSuccess\":false,\"msg\":\"key can not be null\"}",
                page.call(() -> n.putSharedValue("light_notes", "", "yellow")));

        // notes.db is accepted and becomes a file under the app's databases folder, while the bare
        // name notes is refused below.
        assertEquals("{\"isSuccess\":true}", page.call(() -> n.openDataBase("notes.db")));
        // execSql answers through the success or fail key the test names, which page.callback
        // reads.
        page.run(() -> n.execSql("notes.db", "create table if not exists note (id integer primary key, text text)",
                "created", "sqlFailed"));
        assertEquals("created", success(page.callback("created")));
        page.run(() -> n.execSql("notes.db", "insert into note (text) values ('开会')", "inserted", "sqlFailed"));
        assertEquals("inserted", success(page.callback("inserted")));
        page.run(() -> n.execSql("notes.db", "select id, text from note", "selected", "sqlFailed"));
        JSONObject rows = page.callback("selected");
        assertEquals("selected", success(rows));
        // Rows come back as objects from column name to text, so the integer id reads as "1".
        assertEquals("[{\"id\":\"1\",\"text\":\"开会\"}]", rows.getJSONArray("result").toJSONString());
        // A select spread over lines with extra spaces is still run as a query and returns its
        // rows.
        page.run(() -> n.execSql("notes.db", "select\n  text\nfrom note", "selectedOverLines", "sqlFailed"));
        assertEquals("[{\"text\":\"开会\"}]", page.callback("selectedOverLines").getJSONArray("result").toJSONString());
        assertTrue(page.host.getDatabasePath("notes.db").isFile());
        assertEquals("{\"isSuccess\":false,\"msg\":\"path is not meet the specifications\"}",
                page.call(() -> n.openDataBase("notes")));
        // A database that was never opened answers its fail key with DataBase not open.
        page.run(() -> n.execSql("other.db", "select 1", "otherSelected", "sqlFailed"));
        assertEquals("DataBase not open.", page.callback("otherSelected").getString("msg"));
        // The second close finds nothing open and is refused.
        assertEquals("{\"isSuccess\":true}", page.call(() -> n.closeDataBase("notes.db")));
        assertEquals("{\"isSuccess\":false,\"msg\":\"DB is not open or exist!\"}",
                page.call(() -> n.closeDataBase("notes.db")));
    }

    @Test
    public void withNoCardInThePhoneThePageKeepsItsFilesInTheAppsOwnFolder() {
        // Unmounting external storage before the page opens makes the host keep files in its own
        // folder; FileUtils.LOCAL_FILE_PATH, which later calls use, then points there with a
        // trailing slash.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        page.open("便签");
        TouchCNative n = page.bridge("Native");

        assertTrue(page.call(() -> n.writeFile("note.txt", "买牛奶", "fileSaved", "fileFailed")));
        assertTrue(new File(page.host.getFilesDir(), "note.txt").isFile());
        assertEquals(page.host.getFilesDir().getAbsolutePath() + "/", FileUtils.LOCAL_FILE_PATH);
    }

    @Test
    public void pageReadsTheDeviceTakesAScreenshotAndFindsContacts() {
        page.open("便签");
        TouchCNative n = page.bridge("Native");
        DeviceContent.install();
        // A sticky battery broadcast of level 40 on scale 50, which the bridge reports as 40/50,
        // that is 80%.
        page.host.getApplicationContext().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 40).putExtra("scale", 50));

        page.run(() -> n.getDeviceInfo("device", "deviceFailed"));
        JSONObject device = page.callback("device").getJSONObject("result");
        assertEquals(AppDriver.DEVICE_ID, device.getString("deviceId"));
        assertEquals("80%", device.getString("batteryLevel"));
        assertEquals("1.0.0", device.getString("sysVersion"));
        assertEquals(Build.MODEL, device.getString("deviceModel"));

        // screenShot writes an IMG_ file under LOCAL_FILE_PATH and answers its file URL; a
        // non-empty file shows the picture was saved.
        page.run(() -> n.screenShot("shot", "shotFailed"));
        String shot = page.callback("shot").getJSONObject("result").getString("pictureName");
        assertTrue(shot, shot.startsWith("file://" + FileUtils.LOCAL_FILE_PATH + "IMG_"));
        assertTrue(new File(shot.substring("file://".length())).length() > 0);

        // getConnecter matches the display name and gathers the phone, mail and address rows
        // DeviceContent returns for contact 1.
        page.run(() -> n.getConnecter("张三", "contact", "contactFailed"));
        JSONObject contact = page.callback("contact");
        assertEquals("contact", success(contact));
        assertEquals("{\"address\":\"北京市海淀区\",\"mail\":\"zhangsan@example.com\",\"name\":\"张三\","
                + "\"phoneNum\":[\"13800000001\"]}",
                contact.getJSONObject("result").toJSONString());
        // A name with no contact answers the fail key with a message naming it.
        page.run(() -> n.getConnecter("李四", "otherContact", "otherContactFailed"));
        JSONObject none = page.callback("otherContact");
        assertEquals("otherContactFailed", success(none));
        assertEquals("手机没有存储 李四 联系人", none.getString("msg"));
        // getConnecterList answers every contact; DeviceContent holds one.
        page.run(() -> n.getConnecterList("contacts", "contactsFailed"));
        JSONObject all = page.callback("contacts");
        assertEquals("contacts", success(all));
        assertEquals("张三", all.getJSONArray("result").getJSONObject(0).getString("name"));
    }

    @Test
    public void pageDialsTextsVibratesNotifiesAndShares() throws Exception {
        Activity host = page.open("便签");
        TouchCNative n = page.bridge("Native");

        // makePhoneCall opens the dialer with a tel: Uri and places no call itself.
        page.run(() -> n.makePhoneCall("10086"));
        Intent dial = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // installSms gives SmsManager the SMS service it asks when dividing a text, so it must
        // come before the send.
        DeviceContent.installSms();
        // Numbers are split on ';'. The host first shows a dialog with the numbers and text and
        // sends only when 发送 is clicked.
        page.run(() -> n.sendShortMsg("10086;10010", "明天开会", "smsSent", "smsFailed"));
        Dialog sms = ShadowDialog.getLatestDialog();
        assertTrue(texts(Arrays.asList(sms.getWindow().getDecorView()))
                .containsAll(Arrays.asList("10086;10010", "明天开会")));
        button(sms.getWindow().getDecorView(), "发送").performClick();
        // The last sent params belong to the second number, 10010, since each number is sent to in
        // turn.
        ShadowSmsManager.TextSmsParams last = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        last.getSentIntent().send(Activity.RESULT_OK); // the network took it
        // settle lets the fired sent intent reach the host before the answer is read.
        page.driver.settle();
        JSONObject sent = page.answer("commonCallback");
        assertEquals("smsSent", success(sent));
        assertEquals("success", sent.getString("result"));
        assertEquals("10010", last.getDestinationAddress());
        assertEquals("明天开会", last.getText());
        // The dialog is dismissed once the text is sent.
        assertFalse(sms.isShowing());
        // a text longer than one message goes in parts
        String minutes = String.join("", Collections.nCopies(8, "明天上午九点开会。"));
        // Eight copies of a nine-character sentence make 72 characters, over the 70 one UCS-2
        // message holds, so SmsManager divides the text into two parts whose join is the text.
        page.run(() -> n.sendShortMsg("10086", minutes, "smsSent", "smsFailed"));
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "发送").performClick();
        shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents().get(0)
                .send(Activity.RESULT_OK);
        page.driver.settle();
        assertEquals("success", page.answer("commonCallback").getString("result"));
        List<String> parts = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts();
        assertEquals(2, parts.size());
        assertEquals(minutes, String.join("", parts));
        page.run(() -> n.sendShortMsg("10086", "后天开会", "smsSent", "smsFailed"));
        // 取消 closes the dialog without sending and answers result cancle.
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消").performClick();
        page.driver.settle();
        assertEquals("cancle", page.answer("commonCallback").getString("result"));

        // The vibrator runs for the milliseconds given.
        page.run(() -> n.vibrator(300));
        assertEquals(300, shadowOf((Vibrator) host.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The notification's ticker is the first argument.
        page.run(() -> n.notify("便签提醒", "便签", "明天开会"));
        Notification note = shadowOf((NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("便签提醒", note.tickerText.toString());

        // With a text type and no file, share wraps a send intent carrying the text in a chooser;
        // a file Uri that does not exist gives false.
        assertTrue(page.call(() -> n.share("text/plain", "", "明天开会")));
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals("明天开会",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(page.call(() -> n.share("image/jpeg", "file:///sdcard/none.jpg", "明天开会")));
        // The six-argument share joins text and link with a newline and starts from the
        // application, so the test reads the application's started activities, not the host's.
        page.run(() -> n.share("便签", "明天开会", "", BackendServer.BASE + "/web/light_notes", "shared",
                "shareFailed"));
        Intent oneKey = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("明天开会\n" + BackendServer.BASE + "/web/light_notes",
                ((Intent) oneKey.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTextTheNetworkFailsToSendGoesToThePagesFailKey() throws Exception {
        page.open("便签");
        TouchCNative n = page.bridge("Native");
        DeviceContent.installSms();
        page.run(() -> n.sendShortMsg("10086", "明天开会", "smsSent", "smsFailed"));
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "发送").performClick();
        // A sent intent fired with an error code sends the answer to the fail key.
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
                .send(SmsManager.RESULT_ERROR_NO_SERVICE);
        page.driver.settle();
        assertEquals("smsFailed", success(page.answer("commonCallback")));
    }

    @Test
    public void pageSavesAndListsNotesOverHttpAndUploadsAPicture() {
        Activity host = page.open("便签");
        TouchCNative n = page.bridge("Native");
        // An LTE mobile connection is reported as 4G.
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                        TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertEquals("4G", page.call(n::getNetWorkType));

        String notes = BackendServer.BASE + "/lightNotes";
        page.run(() -> n.networkRequest(20000, "POST", "text=买牛奶", "utf-8", "{}", FORM, notes, "noteSaved",
                "noteFailed"));
        // The answer holds the server's JSON under result and its response headers under header.
        JSONObject saved = page.callback("noteSaved");
        assertEquals("noteSaved", success(saved));
        assertEquals("买牛奶", saved.getJSONObject("result").getJSONObject("note").getString("text"));
        // After this save the stub server holds two notes, so the new note is the second, index 1
        // in the list fetched next.
        assertEquals(2, saved.getJSONObject("result").getIntValue("count"));
        assertTrue(saved.getJSONObject("header").getString("Content-type").startsWith("application/json"));
        page.run(() -> n.networkRequest(20000, "GET", "", "utf-8", "{}", "application/json", notes, "notes",
                "notesFailed"));
        assertEquals("买牛奶", page.callback("notes").getJSONObject("result").getJSONArray("notes").getJSONObject(1)
                .getString("text"));
        // The server refuses an empty text with 400, which reaches the fail key with the status
        // line as msg.
        page.run(() -> n.networkRequest(20000, "POST", "text=", "utf-8", "{}", FORM, notes, "emptySaved",
                "emptyFailed"));
        JSONObject refused = page.callback("emptyFailed");
        assertEquals("emptyFailed", success(refused));
        assertEquals("Error Response: HTTP/1.1 400 Bad Request", refused.getString("msg"));

        File picture = picture(new File(FileUtils.LOCAL_FILE_PATH, "IMG_1.png"), 60, 40);
        String uploads = BackendServer.BASE + "/lightUploads";
        // uploadFile sends the file with the form fields given; the server echoes name, size and
        // owner in msg, and result holds status 200.
        page.run(() -> n.uploadFile(uploads, picture.getPath(), "owner=light_notes", "uploaded", "uploadFailed"));
        JSONObject uploaded = page.callback("uploaded");
        assertEquals(200, uploaded.getIntValue("result"));
        assertEquals("{\"fileName\":\"IMG_1.png\",\"size\":" + picture.length() + ",\"owner\":\"light_notes\"}",
                uploaded.getString("msg"));
        // A missing file fails with its file name in msg.
        page.run(() -> n.uploadFile(uploads, "/sdcard/none.png", "", "noneUploaded", "noneFailed"));
        assertEquals("none.png上传失败", page.callback("noneFailed").getString("msg"));
    }

    @Test
    public void pageDownloadsAPackageAndUnpacksIt() {
        page.open("便签");
        TouchCNative n = page.bridge("Native");
        String url = BackendServer.BASE + "/lightPackages/light_notes.zip";

        // downloadApp saves the package under FileUtils.DOWNLOAD_PATH with the given name and
        // returns true.
        assertTrue(page.call(() -> n.downloadApp(url, "light_notes.zip", "downloaded", "downloadFailed")));
        JSONObject downloaded = page.callback("downloaded");
        assertEquals("downloaded", success(downloaded));
        assertTrue(new File(FileUtils.DOWNLOAD_PATH, "light_notes.zip").length() > 0);
        String dest = page.host.getFilesDir() + "/unpacked";
        // unZipApp takes that name from DOWNLOAD_PATH and unpacks into dest, keeping the package's
        // own light_notes folder.
        page.run(() -> n.unZipApp("light_notes.zip", dest, "unzipped", "unzipFailed"));
        assertEquals("解压成功", page.callback("unzipped").getString("msg"));
        assertTrue(new File(dest, "light_notes/index.html").isFile());

        // A name with .. is refused, returning false and answering invalid file name.
        assertFalse(page.call(() -> n.downloadApp(url, "../light_notes.zip", "outsideDownloaded", "outsideFailed")));
        assertEquals("invalid file name", page.callback("outsideFailed").getString("msg"));
        // A package that was never downloaded answers the fail key.
        page.run(() -> n.unZipApp("none.zip", dest, "noneUnzipped", "noneFailed"));
        assertEquals("noneFailed", success(page.callback("noneFailed")));
    }

    @Test
    public void aPackageIsNotUnpackedOutsideTheAppsFolder() {
        page.open("便签");
        TouchCNative n = page.bridge("Native");
        page.call(() -> n.downloadApp(BackendServer.BASE + "/lightPackages/light_notes.zip", "light_notes.zip",
                "downloaded", "downloadFailed"));
        assertEquals("downloaded", success(page.callback("downloaded")));
        // A destination on external storage is outside the app's folder, so unpacking is refused
        // and nothing is created there.
        File dest = new File(Environment.getExternalStorageDirectory(), "unpacked");
        page.run(() -> n.unZipApp("light_notes.zip", dest.getPath(), "unzipped", "unzipFailed"));
        assertEquals("unzipFailed", success(page.callback("unzipFailed")));
        assertFalse(dest.exists());
    }

    @Test
    public void pagePicksPicturesAndAFilePlaysAPictureAndCompressesIt() {
        Activity host = page.open("便签");
        TouchCNative n = page.bridge("Native");
        // DeviceContent's media provider returns the photo's path for its Uri, so the gallery's
        // answer can be resolved to a file.
        DeviceContent.install();
        File photo = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/photo.png"), 120, 90);
        Uri photoUri = DeviceContent.addPicture(photo.getPath());

        // choosePicture starts the gallery for a result, which the test answers with the photo's
        // content Uri.
        page.run(() -> n.choosePicture(false, false, "picked", "pickFailed"));
        page.until(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult gallery = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(host).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(photoUri));
        // The host copies the chosen picture to LOCAL_FILE_PATH under an IMG_ name; equal lengths
        // show the copy is whole.
        String copy = page.callback("picked").getJSONObject("result").getString("photoName");
        assertTrue(copy, copy.startsWith("file://" + FileUtils.LOCAL_FILE_PATH + "IMG_"));
        assertEquals(photo.length(), new File(copy.substring("file://".length())).length());

        page.run(() -> n.mediaPlaye(copy, "image", "played", "playFailed"));
        assertEquals("played", success(page.answer("commonCallback")));
        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals(copy, view.getDataString());

        // The picture grid opens; the test ticks the first cell and confirms, and the result is
        // the list of chosen paths.
        page.run(() -> n.fileChooser(1, 3, "pictures", "picturesFailed"));
        Intent pictures = shadowOf(host).getNextStartedActivity();
        Activity grid = page.follow(pictures);
        GridView cells = grid.findViewById(R.id.picture_grid);
        // The grid's adapter is set only once its pictures load, so the test waits before reading
        // cell 0.
        page.until(() -> cells.getAdapter() != null);
        cells.getAdapter().getView(0, null, cells).findViewById(R.id.item_image).performClick();
        grid.findViewById(R.id.btn_ok).performClick();
        page.returnResult(pictures, grid);
        assertEquals("[\"" + photo.getPath() + "\"]", page.callback("pictures").getJSONArray("result").toJSONString());

        // Here a file browser opens as a list, and the test walks it down the photo's path.
        page.run(() -> n.fileChooser(2, 1, "file", "fileFailed"));
        Intent files = shadowOf(host).getNextStartedActivity();
        Activity browser = page.follow(files);
        ListView list = (ListView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        // For each segment of the photo's path in turn, clicks the first entry after index 0 with
        // that name; the adapter is read again per segment, so it follows the browser into each
        // folder.
        for (String name : photo.getPath().substring(1).split("/")) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((File) list.getAdapter().getItem(i)).getName().equals(name) && i > 0) {
                    list.performItemClick(null, i, i);
                    break;
                }
            }
        }
        page.returnResult(files, browser);
        assertEquals(photo.getPath(), page.callback("file").getString("result"));

        // compressPicture scales to 80 by 80 and saves beside the original, putting .ch before the
        // extension.
        page.run(() -> n.compressPicture(photo.getPath(), 80, 80, "compressed", "compressFailed"));
        String small = page.callback("compressed").getString("result");
        assertEquals(photo.getPath().replace(".png", ".ch.png"), small);
        Bitmap thumbnail = BitmapFactory.decodeFile(small);
        assertEquals(80, thumbnail.getWidth());
        assertEquals(80, thumbnail.getHeight());
    }

    @Test
    public void pageCompressesAPictureWhoseNameHasNoExtension() {
        page.open("便签");
        TouchCNative n = page.bridge("Native");
        File photo = picture(new File(FileUtils.LOCAL_FILE_PATH, "IMG_2"), 120, 90);

        page.run(() -> n.compressPicture(photo.getPath(), 80, 80, "compressed", "compressFailed"));
        // With no extension, .ch is added to the end of the whole name.
        assertEquals(photo.getPath() + ".ch", page.callback("compressed").getString("result"));
    }

    @Test
    public void pageCreatesAQrCodeAndABarcodeOfItsText() throws Exception {
        page.open("便签");
        TouchCNative n = page.bridge("Native");

        // Mode 2 makes a QR code and mode 1 a Code 128 barcode, each returned as an image file
        // path that zxing decodes; mode 3 gives an empty string.
        String qr = page.call(() -> n.createCode("light_notes", 2, "light_notes", 200, 200));
        assertEquals("light_notes", new QRCodeReader().decode(bitmap(qr)).getText());
        String bar = page.call(() -> n.createCode("20150001", 1, "light_notes", 300, 80));
        assertEquals("20150001", new Code128Reader().decode(bitmap(bar)).getText());
        assertEquals("", page.call(() -> n.createCode("20150001", 3, "light_notes", 300, 80)));
    }

    @Test
    public void pageScansTheCodeInThePictureTheCameraSees() {
        Activity host = page.open("便签");
        TouchCNative n = page.bridge("Native");

        String code = page.call(() -> n.createCode("工号 20150001", 2, "light_notes", 300, 300));
        ScanCodeActivity.setFrame(new File(code)); // the camera sees the code the page made
        // scanCode starts the scan screen for a result; following it and returning its result runs
        // the scan on the frame set above.
        ShadowActivity.IntentForResult scan = forResult(host, () -> n.scanCode("scanned", "scanFailed"));
        assertEquals(1000, scan.requestCode);
        page.returnResult(scan.intent, page.follow(scan.intent));
        JSONObject scanned = page.callback("scanned");
        assertEquals("scanned", success(scanned));
        assertEquals("工号 20150001", scanned.getString("result"));
        // A blank picture holds no code, so the scan answers the fail key with 扫码失败.
        ScanCodeActivity.setFrame(picture(new File(FileUtils.LOCAL_FILE_PATH, "blank.png"), 200, 200));
        scan = forResult(host, () -> n.scanCode("scannedAgain", "scanFailedAgain"));
        page.returnResult(scan.intent, page.follow(scan.intent));
        assertEquals("扫码失败", page.callback("scanFailedAgain").getString("msg"));
    }

    @Test
    public void pageHearsAndSpeaksThroughTheSpeechScreenWhichHasNoEngine() {
        Activity host = page.open("便签");
        TouchCNative n = page.bridge("Native");

        // The speech screen finds no engine and finishes by itself, and its error text reaches the
        // fail key as result.
        ShadowActivity.IntentForResult listen = forResult(host, () -> n.speechRecognizer("heard", "hearFailed"));
        assertEquals(1110, listen.requestCode);
        Activity screen = page.follow(listen.intent);
        page.until(screen::isFinishing);
        page.returnResult(listen.intent, screen);
        JSONObject heard = page.callback("hearFailed");
        assertEquals("hearFailed", success(heard));
        assertEquals("识别错误", heard.getString("msg"));
        assertEquals("ERRORNO : no speech engine available (error code: 21001)", heard.getString("result"));
        // the user leaves the speech screen before it answers: the result comes back without data
        ShadowActivity.IntentForResult left = forResult(host,
                () -> n.speechRecognizer("heardAgain", "hearFailedAgain"));
        // A canceled result with no data still answers the fail key.
        shadowOf(host).receiveResult(left.intent, Activity.RESULT_CANCELED, null);
        assertEquals("识别错误", page.callback("hearFailedAgain").getString("msg"));

        ShadowActivity.IntentForResult speak = forResult(host,
                () -> n.speechSynthesizer("明天开会", "spoken", "speakFailed"));
        assertEquals(1111, speak.requestCode);
        // The text to speak goes to the screen in the synthesizer-wod extra.
        assertEquals("明天开会", speak.intent.getStringExtra("synthesizer-wod"));
        screen = page.follow(speak.intent);
        page.until(screen::isFinishing);
        page.returnResult(speak.intent, screen);
        JSONObject spoken = page.callback("speakFailed");
        assertEquals("合成错误", spoken.getString("msg"));
        assertEquals("no speech engine available (error code: 21001)", spoken.getString("result"));
        left = forResult(host, () -> n.speechSynthesizer("后天开会", "spokenAgain", "speakFailedAgain"));
        shadowOf(host).receiveResult(left.intent, Activity.RESULT_CANCELED, null);
        assertEquals("合成错误", page.callback("speakFailedAgain").getString("msg"));
    }

    /** Makes the page's call and returns the screen the host started for its result. */
    private ShadowActivity.IntentForResult forResult(Activity host, Runnable pageCall) {
        page.run(() -> pageCall.run());
        // The screen may start after run returns, so this waits until one is pending before taking
        // it.
        page.until(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        return shadowOf(host).getNextStartedActivityForResult();
    }

    /** A picture of one colour, written as PNG. */
    static File picture(File file, int width, int height) {
        // Missing parent folders are created, so callers can point under DCIM or LOCAL_FILE_PATH.
        file.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // One colour holds no code for a scanner to find, which the blank-frame scan depends on.
        b.eraseColor(Color.rgb(0xE5, 0x39, 0x35));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // Write failures are rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
        return file;
    }

    /**
     * Reads the image file into ARGB pixels and wraps them for the zxing readers, with
     * HybridBinarizer turning luminance into black and white.
     */
    private static BinaryBitmap bitmap(String path) {
        Bitmap b = BitmapFactory.decodeFile(path);
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)));
    }

    /** The page function's key the bridge's answer goes to: successKey when it succeeded, else failKey. */
    static String success(JSONObject answer) {
        // fastjson's getBooleanValue reads a missing isSuccess as false, so such an answer maps to
        // failKey.
        return answer.getBooleanValue("isSuccess") ? answer.getString("successKey") : answer.getString("failKey");
    }

    /**
     * Depth-first search of the view tree for the first Button whose text matches exactly; null
     * when there is none.
     */
    private static Button button(View root, String text) {
        if (root instanceof Button && ((Button) root).getText().toString().equals(text)) {
            return (Button) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button b = button(((ViewGroup) root).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * All views the application's window manager holds, read through the Robolectric shadow; this
     * is where showMsg's window is found.
     */
    private static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /**
     * Texts of every TextView in the given trees, in depth-first order.
     */
    private static List<String> texts(List<View> views) {
        List<String> texts = new ArrayList<>();
        for (View v : views) {
            collect(v, texts);
        }
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        // Buttons are TextViews, so their labels are collected too.
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
