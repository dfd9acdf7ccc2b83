/*
 * Robolectric tests against BackendServer sign in with AppDriver and open the 公文 list from the app
 * tab. They cover marking a document read by a left swipe, the OA password dialog, the detail's
 * history, attachment and full-text downloads, and a destroyed list ignoring the password
 * broadcast. setUp runs before each test in a fixed order: start and reset the stub server,
 * prepare the device, empty the approval folder, then start the app. openDocuments does the
 * sign-in and navigation and can first seed a stale OA password, while the private helpers locate
 * rows, fake touches, find started intents and remove files.
 */
package com.syvovio.camp.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.product.document.DocumentDetail;
import com.syvovio.camp.product.document.DocumentList;
import com.syvovio.camp.touchc.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;

import stubserver.BackendServer;

/** Documents (公文): the list with its password dialog and swipe to mark read (J13), the detail and its files (J14). */
@RunWith(RobolectricTestRunner.class)
public class DocumentTest {
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        AppDriver.prepareDevice();
        // Emptying the folder keeps a file left by an earlier test from passing this test's isFile
        // checks.
        delete(new File(Constant.FilePath.APPROVAL_PATH));
        driver.startApp();
    }

    @Test
    public void listOpensFromTheAppTabAndASwipeMarksADocumentRead() {
        DocumentList documents = openDocuments(null);
        ListView list = documents.findViewById(R.id.oa_listview);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(AppDriver.texts(documents).containsAll(List.of("关于2024年度预算编制的通知", "办公区域调整的通知")));
        // An unread title uses color_text_content, and after marking read it turns
        // color_text_gray.
        assertEquals(documents.getColor(R.color.color_text_content), title(list, 0).getCurrentTextColor());

        swipeLeft(list, 0);
        // The swipe opens a popup window whose first child is the 标为已读 action.
        View markRead = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("标为已读", ((TextView) ((ViewGroup) markRead).getChildAt(0)).getText().toString());
        ((ViewGroup) markRead).getChildAt(0).performClick();
        driver.settle();
        assertEquals(documents.getColor(R.color.color_text_gray), title(list, 0).getCurrentTextColor());

        // Clicking position 1 starts DocumentDetail with the second document's detailUrl and its
        // sender as department and name.
        list.performItemClick(null, 1, 1);
        Intent toDetail = shadowOf(documents).getNextStartedActivity();
        assertEquals(DocumentDetail.class.getName(), toDetail.getComponent().getClassName());
        assertEquals("/oa/doc/2", toDetail.getStringExtra("detailUrl"));
        assertEquals("行政部 周八", toDetail.getStringExtra("person"));
    }

    @Test
    public void wrongOaPasswordAsksForItAndTheRightOneLoadsTheList() {
        // Seeding old as the stored password makes the list fail to load and ask. Typing sso123
        // then loads 2 items and stores it as login_password.
        DocumentList documents = openDocuments("old");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(0, ((ListView) documents.findViewById(R.id.oa_listview)).getAdapter().getCount());

        ((TextView) ask.findViewById(R.id.et_password)).setText("sso123");
        ask.findViewById(R.id.btn_confirm).performClick();
        driver.settle();
        assertFalse(ask.isShowing());
        assertEquals(2, ((ListView) documents.findViewById(R.id.oa_listview)).getAdapter().getCount());
        assertEquals("sso123", RuntimeEnvironment.getApplication().getSharedPreferences("Approval_Mobile_Shared",
                Context.MODE_PRIVATE).getString("login_password", ""));
    }

    @Test
    public void detailShowsTheHistoryAndOpensTheAttachmentAndTheFullText() {
        DocumentList documents = openDocuments(null);
        ((ListView) documents.findViewById(R.id.oa_listview)).performItemClick(null, 0, 0);
        // The intent the list started is launched by hand so the detail's texts can be read.
        DocumentDetail detail = driver.launch(DocumentDetail.class, shadowOf(documents).getNextStartedActivity());
        List<String> texts = AppDriver.texts(detail);
        assertTrue(texts.toString(), texts.containsAll(List.of("关于2024年度预算编制的通知", "财务部 王小明",
                "请各部门于1月20日前提交年度预算。", "《预算表.xls》", "王小明 拟稿")));
        // The review entry 周八 审核 is hidden until history_more is clicked.
        assertFalse(texts.contains("周八 审核"));
        detail.findViewById(R.id.tv_spdetail_history_more).performClick();
        assertTrue(AppDriver.texts(detail).contains("周八 审核"));

        // the attachment: asked first ("不再提示" ticked), then fetched into the approval folder and opened
        ((ViewGroup) detail.findViewById(R.id.ll_spdetail_attach)).getChildAt(0).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // Ticking check here is why the full text below downloads without a second dialog.
        ask.findViewById(R.id.check).performClick();
        ask.findViewById(R.id.btn_confirm).performClick();
        driver.settle();
        File attachment = new File(Constant.FilePath.APPROVAL_PATH, "预算表.xls");
        assertTrue(attachment.isFile());
        assertEquals(Intent.ACTION_VIEW, opened(detail).getAction());

        // the full text, without asking again, saved under the document's title
        detail.findViewById(R.id.tv_spdetail_content_more).performClick();
        driver.settle();
        assertTrue(new File(Constant.FilePath.APPROVAL_PATH, "关于2024年度预算编制的通知.doc").isFile());
        assertTrue(opened(detail).getDataString().endsWith(".doc"));
    }

    /** A closed document list no longer takes another module's password dialog as its own. */
    @Test
    public void closedListIgnoresPasswordDialogsOfOtherScreens() {
        driver.signIn("20150001", "sso123");
        ActivityController<DocumentList> controller = Robolectric.buildActivity(DocumentList.class).setup();
        driver.settle();
        // The list is torn down completely before the broadcast, so only a receiver that outlived
        // destroy could change the stored password.
        controller.pause().stop().destroy();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("CUSTOM_DIALOG_CLICK_CONFIRM_BUTTON")
                .putExtra("password", "fca-password"));
        driver.settle();
        // The stored password stays the sign-in's sso123 rather than the broadcast's value.
        assertEquals("sso123", RuntimeEnvironment.getApplication().getSharedPreferences("Approval_Mobile_Shared",
                Context.MODE_PRIVATE).getString("login_password", ""));
    }

    /** Signs in and opens 公文 from the app tab; with an OA password, it is the one kept from before. */
    private DocumentList openDocuments(String oaPassword) {
        MainActivity main = driver.signIn("20150001", "sso123");
        // A non-null password is written after sign-in, so it overrides what sign-in stored.
        if (oaPassword != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("Approval_Mobile_Shared", Context.MODE_PRIVATE).edit()
                    .putString("login_user", "20150001").putString("login_password", oaPassword).commit();
        }
        driver.waitFor(Duration.ofSeconds(1));
        main.findViewById(R.id.radio03).performClick();
        driver.settle();
        driver.tapApp(main, "公文");
        // Tapping 公文 only records an intent, and launch then builds the DocumentList from it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DocumentList.class.getName(), intent.getComponent().getClassName());
        return driver.launch(DocumentList.class, intent);
    }

    private static TextView title(ListView list, int position) {
        // A ListView's children are only the rows on screen, so the position is shifted by the
        // first visible position. A row off screen gives null here and a NullPointerException.
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.home_item_name);
    }

    private static void swipeLeft(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Example: on a 480-pixel-wide list the touch goes down at x 384 in the row's vertical
        // middle. It then moves left 60 pixels every 20 ms to 144 and lifts there at 100 ms, a
        // 240-pixel horizontal drag.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() * 0.8f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * 60, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 240, y, 0));
    }

    private static Intent opened(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Falls back to AppDriver.nextStarted when the activity itself recorded no started intent.
        return intent != null ? intent : AppDriver.nextStarted();
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Children go first because a non-empty directory cannot be deleted, and a failed delete
        // is ignored.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
