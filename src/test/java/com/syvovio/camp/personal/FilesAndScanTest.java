/*
 * Fills the download folder with files of chosen sizes and ages, then drives MyFilesActivity
 * through listing, search, sorting, opening and deleting, checking the files on disk afterwards.
 * The scan test writes a PNG frame and hands it to the scanner screen through setFrame. It then
 * follows ScanActivity as it starts ScanCodeActivity, takes its result and forwards any decoded
 * text to ScanResultActivity. The folder is emptied before each test. names and row read the list
 * through its adapter, so both follow whatever order the screen currently shows.
 */
package com.syvovio.camp.personal;

import static com.syvovio.camp.AppDriver.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.touchc.modules.myfiles.MyFilesActivity;
import com.syvovio.camp.touchc.modules.scan.ScanActivity;
import com.syvovio.camp.touchc.modules.scan.ScanResultActivity;
import com.zbar.CodeProducer;
import com.zbar.ScanCodeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The personal tab's files (the download folder) and scan (a code in the picture the camera sees). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesAndScanTest {
    private final AppDriver driver = new AppDriver();
    /**
     * Set in setUp; file() writes under it, and the deletion checks look in it.
     */
    private File downloads;

    @Before
    public void setUp() {
        AppDriver.prepareDevice();
        downloads = new File(Constant.FilePath.DOWNLOAD_PATH);
        // Files left from earlier tests would change the lists and sort orders, so the folder is
        // removed along with everything under it.
        delete(downloads);
    }

    @Test
    public void filesListsTheDownloadsSearchesSortsOpensAndDeletes() throws Exception {
        file("a.txt", 10, 1);
        file("photo.jpg", 500, 2);
        file("报告.pdf", 3000, 3);
        // A file in a subfolder is still listed below, so the folder is read recursively.
        file("sub/安装包.apk", 2000, 4);
        // The .xyz file is created but left out of the list.
        file("notes.xyz", 100, 5);
        MyFilesActivity files = driver.launch(MyFilesActivity.class, null);
        // Newest first by modification time: a.txt at one day old leads, and the four-day-old apk
        // comes last.
        assertEquals(List.of("a.txt", "photo.jpg", "报告.pdf", "安装包.apk"), names(files)); // newest first

        ((EditText) files.findViewById(R.id.search)).setText("报告");
        driver.settle();
        assertEquals(List.of("报告.pdf"), names(files));
        ((EditText) files.findViewById(R.id.search)).setText("");
        driver.settle();

        files.findViewById(R.id.order_layout).performClick();
        // The sort choices sit in a popup window, reached through the application's shadow.
        View sorts = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        sorts.findViewById(R.id.layout1).performClick();
        assertEquals("按大小排序", ((TextView) files.findViewById(R.id.order)).getText().toString());
        // Largest first: 3000, 2000, 500, then 10 bytes.
        assertEquals(List.of("报告.pdf", "安装包.apk", "photo.jpg", "a.txt"), names(files));
        files.findViewById(R.id.order_layout).performClick();
        sorts.findViewById(R.id.layout2).performClick();
        assertEquals("按名称排序", ((TextView) files.findViewById(R.id.order)).getText().toString());
        // Sorted by name, the Latin names come before the Chinese ones.
        assertEquals(List.of("a.txt", "photo.jpg", "安装包.apk", "报告.pdf"), names(files));
        // Once the name sort is chosen, the popup's order_size label reads the time sort instead.
        assertEquals("按时间排序", ((TextView) sorts.findViewById(R.id.order_size)).getText().toString());

        // The adapter sets the click handling on the row view it builds, so a freshly built view
        // is enough to open the file.
        row(files, "报告.pdf").performClick();
        Intent open = nextStarted();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(new File(downloads, "报告.pdf")), open.getData());
        // The MIME type follows the extension: .pdf opens as application/pdf.
        assertEquals("application/pdf", open.getType());

        files.findViewById(R.id.btn_delete).performClick();
        // In delete mode, deleting with nothing selected only shows a toast.
        files.findViewById(R.id.delete).performClick();
        assertEquals("未选择删除项", ShadowToast.getTextOfLatestToast());
        // In delete mode a row tap selects the file instead of opening it.
        row(files, "photo.jpg").performClick();
        files.findViewById(R.id.delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_confirm).performClick();
        driver.settle();
        assertFalse(new File(downloads, "photo.jpg").exists());
        assertEquals(3, names(files).size());
        assertFalse(names(files).contains("photo.jpg"));
    }

    @Test
    public void selectAllSelectsEveryFileAgainAfterTheDeleteModeWasLeft() throws Exception {
        file("a.txt", 10, 1);
        file("photo.jpg", 500, 2);
        MyFilesActivity files = driver.launch(MyFilesActivity.class, null);
        // Select all, leave delete mode, enter it again and select all. The second tap must select
        // every file again rather than clear a selection kept from before.
        files.findViewById(R.id.btn_delete).performClick();
        files.findViewById(R.id.allChoose).performClick();
        files.findViewById(R.id.cancel_delete).performClick();
        files.findViewById(R.id.btn_delete).performClick();
        files.findViewById(R.id.allChoose).performClick();
        files.findViewById(R.id.delete).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the confirmation, not "未选择删除项"
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        driver.settle();
        assertFalse(new File(downloads, "a.txt").exists());
        assertFalse(new File(downloads, "photo.jpg").exists());
    }

    @Test
    public void scanShowsTheCodeInThePictureTheCameraSeesAndCopiesOpensRescansOrExits() throws Exception {
        // A blank 200 by 200 frame holds no code.
        File nothing = picture(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        // setFrame makes the scanner screen read this picture in place of a camera frame.
        ScanCodeActivity.setFrame(nothing);
        ScanActivity scan = driver.launch(ScanActivity.class, null);
        // With no code found, ScanActivity starts nothing more and finishes.
        assertNull(scanCode(scan));
        assertTrue(scan.isFinishing());

        String link = "https://www.example.com/meeting?id=42";
        // A 300 by 300 QR code of the link is the next frame the scanner sees.
        ScanCodeActivity.setFrame(picture(CodeProducer.createQRCode(link, 300, 300)));
        scan = driver.launch(ScanActivity.class, null);
        Intent shown = scanCode(scan);
        assertEquals(ScanResultActivity.class.getName(), shown.getComponent().getClassName());
        assertTrue(scan.isFinishing());
        ScanResultActivity result = driver.launch(ScanResultActivity.class, shown);
        assertEquals(link, ((TextView) result.findViewById(R.id.scan_result_tv)).getText().toString());
        // The result is a web link, so the open-link button shows.
        assertEquals(View.VISIBLE, result.findViewById(R.id.open_url).getVisibility());

        result.findViewById(R.id.copy_result).performClick();
        ClipboardManager clipboard = (ClipboardManager) result.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the scanned text into the clipboard's first item.
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        result.findViewById(R.id.open_url).performClick();
        Intent browser = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());
        result.findViewById(R.id.reScan).performClick();
        // Rescan starts the scan screen again and closes the result screen.
        assertEquals(ScanActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        assertTrue(result.isFinishing());

        // The same intent with a plain text result hides the open-link button.
        ScanResultActivity text = driver.launch(ScanResultActivity.class, shown.putExtra("result", "工号 20150001"));
        assertEquals(View.GONE, text.findViewById(R.id.open_url).getVisibility());
        text.findViewById(R.id.exit_scan).performClick();
        assertTrue(text.isFinishing());
    }

    /** Runs the scanner screen ScanActivity asked for and hands its result back; returns what ScanActivity starts then. */
    private Intent scanCode(ScanActivity scan) {
        Intent asked = shadowOf(scan).getNextStartedActivity();
        assertEquals(ScanCodeActivity.class.getName(), asked.getComponent().getClassName());
        Activity scanner = driver.launch(ScanCodeActivity.class, asked);
        // The scanner's result code and data are handed back by hand, then settle lets
        // ScanActivity act on them.
        shadowOf(scan).receiveResult(asked, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        driver.settle();
        // Null when ScanActivity started nothing after the result.
        return shadowOf(scan).getNextStartedActivity();
    }

    private File picture(Bitmap bitmap) throws Exception {
        // A unique temporary name in the app cache directory gives each frame its own file.
        File file = File.createTempFile("frame", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument. NATIVE graphics mode makes the
            // written bytes hold the bitmap's real pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void file(String name, int size, int daysOld) throws Exception {
        File f = new File(downloads, name);
        // Creates any folder in the name, such as sub.
        f.getParentFile().mkdirs();
        // The content is size zero bytes, so the file's length equals size.
        Files.write(f.toPath(), new byte[size]);
        // 86400000 ms is one day, and the long literal keeps the product in long arithmetic. Three
        // days move the time back 259,200,000 ms.
        f.setLastModified(System.currentTimeMillis() - daysOld * 86400000L);
    }

    private static List<String> names(Activity files) {
        ListView list = files.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is the File itself, so a file in sub shows by its bare name
            // without the folder.
            names.add(((File) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static View row(Activity files, String name) {
        ListView list = files.findViewById(R.id.list);
        // The position is looked up by name in the current order, so the row matches the active
        // sort or search.
        int position = names(files).indexOf(name);
        return list.getAdapter().getView(position, null, list);
    }

    private static void delete(File f) {
        // listFiles returns null for a plain file or a path that does not exist, which ends the
        // recursion.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        // Children go first, since File.delete fails on a folder that still has contents.
        f.delete();
    }
}
