/*
 * Tests the update check under Robolectric: each test publishes a version of APP_ID on
 * BackendServer, opens MainActivity, and inspects the latest dialog and toast that ShadowDialog
 * and ShadowToast record. setUp starts and resets the server, prepares the device and app, and
 * removes any package file left by an earlier run, so the download test reads only what it
 * downloads. There are three cases: a NORMAL newer version is offered, downloaded and opened; a
 * FORCE version cannot be declined; and a version of 1.0.0 shows nothing.
 */
package com.syvovio.camp;

import static com.syvovio.camp.AppDriver.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.modules.DownLoadProgressDialog;
import com.syvovio.camp.touchc.MainActivity;
import com.syvovio.camp.touchc.update.UpdateDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.BackendServer;

/** The update check the main screen runs: the offer of a newer version, its download and opening. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Serves both as the id the version is published under and as the prefix of the downloaded
     * file's name, "<id>-<version>.apk".
     */
    private static final String APP_ID = "camp-android";
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        BackendServer.start();
        // Reset follows start, so the server holds only the version each test publishes.
        BackendServer.reset();
        AppDriver.prepareDevice();
        driver.startApp();
        // File.delete returns false instead of throwing when the file is absent, so this is
        // harmless on a first run.
        new File(Constant.FilePath.DOWNLOAD_PATH, APP_ID + "-2.0.0.apk").delete();
    }

    @Test
    public void newerVersionIsOfferedAndItsPackageDownloadedAndOpened() throws Exception {
        // NORMAL leaves the offer declinable, which is why the negative button is expected to be
        // visible.
        BackendServer.publishVersion(APP_ID, "2.0.0", "NORMAL", "1. 新增通讯录\n2. 修复闪退");
        openMainScreen();

        // The dialog is put into the failure message, so a wrong dialog type names itself.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(offer), offer instanceof UpdateDialog && offer.isShowing());
        assertEquals("你需要更新哦！", text(offer, R.id.title));
        assertEquals("1. 新增通讯录\n2. 修复闪退", text(offer, R.id.edit_user));
        assertEquals(View.VISIBLE, offer.findViewById(R.id.negativeButton).getVisibility());

        // Accepting closes the offer and opens a DownLoadProgressDialog, which then becomes the
        // latest dialog.
        offer.findViewById(R.id.positiveButton).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertFalse(offer.isShowing());
        assertTrue(String.valueOf(progress), progress instanceof DownLoadProgressDialog && progress.isShowing());
        assertEquals("资源下载中...", text(progress, R.id.message));
        assertEquals("后台下载", text(progress, R.id.positiveButton));
        // Settling lets the download run to its end, after which the progress dialog is dismissed.
        driver.settle();

        assertFalse(progress.isShowing());
        ProgressBar bar = progress.findViewById(R.id.progressbar);
        // Without this check, a bar whose max and progress are both 0 would pass the full-progress
        // test.
        assertTrue(bar.getMax() > 0);
        assertEquals(bar.getMax(), bar.getProgress());
        Intent open = nextStarted();
        // If no activity was started, the latest toast goes into the message, so a failed download
        // reports its reason.
        assertTrue("nothing opened; toast: " + ShadowToast.getTextOfLatestToast(), open != null);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/vnd.android.package-archive", open.getType());
        File pkg = new File(open.getData().getPath());
        assertEquals(new File(Constant.FilePath.DOWNLOAD_PATH, APP_ID + "-2.0.0.apk"), pkg);
        // The file's bytes must match exactly what the server returns for this id and version,
        // newline included.
        assertEquals("package camp-android 2.0.0 (2) for ANDROID\n",
                new String(Files.readAllBytes(pkg.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void forcedUpdateCannotBeDeclined() {
        BackendServer.publishVersion(APP_ID, "2.0.0", "FORCE", "必须更新");
        openMainScreen();

        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(offer), offer instanceof UpdateDialog && offer.isShowing());
        assertEquals(View.GONE, offer.findViewById(R.id.negativeButton).getVisibility());
        assertEquals(View.VISIBLE, offer.findViewById(R.id.positiveButton).getVisibility());
        // For a FORCE offer the back key does not dismiss it.
        offer.onBackPressed();
        assertTrue(offer.isShowing());
    }

    @Test
    public void sameVersionShowsNothing() {
        BackendServer.publishVersion(APP_ID, "1.0.0", "NORMAL", "当前版本");
        openMainScreen();

        // Both are null: no offer and no message when the published version is not newer.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private void openMainScreen() {
        driver.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * Throws a ClassCastException if the view with this id is not a TextView.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
