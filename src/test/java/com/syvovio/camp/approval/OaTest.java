/*
 * Robolectric tests open OA documents from the home list and check the detail's header, history
 * and deadline, and the opinion rules when sending. They also cover downloads of the body and
 * attachments, the @ handler picked through SearchActivity, and re-entry of a wrong OA password.
 * open() signs in, stores home and starts the detail for a list position, and choose() then picks
 * an action by its label rather than by its position. Search results come back to the detail
 * through returnResult. A handled document leaves the list once the detail's result reaches home,
 * 3 documents becoming 2.
 */
package com.syvovio.camp.approval;

import static com.syvovio.camp.approval.ApprovalDriver.dialog;
import static com.syvovio.camp.approval.ApprovalDriver.prefs;
import static com.syvovio.camp.approval.ApprovalDriver.rows;
import static com.syvovio.camp.approval.ApprovalDriver.text;
import static com.syvovio.camp.approval.ApprovalDriver.toast;
import static com.syvovio.camp.approval.ApprovalDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.syvovio.camp.R;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.product.approval.MainActivity;
import com.syvovio.camp.product.approval.main.oa.OADetail;
import com.syvovio.camp.product.approval.main.oa.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubserver.ApprovalApi;

/** OA documents: list (J3), detail (J4), body and attachments (J5), handling (J6), the @ handler (J7) and its search (J8). */
@RunWith(RobolectricTestRunner.class)
public class OaTest {
    private final ApprovalDriver driver = new ApprovalDriver();
    private MainActivity home;

    private OADetail open(int position) {
        home = driver.home();
        driver.clickItem(home.findViewById(R.id.oa_listview), position);
        OADetail detail = (OADetail) driver.startedFrom(home);
        driver.pause();
        return detail;
    }

    /**
     * Matches the RadioButton whose text equals the action, so it still works if actions are
     * reordered. Other child views in the group are skipped, and an unknown label fails the test
     * with that label in the message.
     */
    private static void choose(Activity detail, String action) {
        RadioGroup group = detail.findViewById(R.id.rg_sp_chuli);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof RadioButton && text(group.getChildAt(i)).equals(action)) {
                group.check(group.getChildAt(i).getId());
                return;
            }
        }
        throw new AssertionError("no action " + action);
    }

    @Test
    public void aDocumentShowsItsHeaderHistoryDeadlineAndActions() {
        OADetail detail = open(0);
        assertEquals("关于2024年度预算编制的通知", text(detail.findViewById(R.id.tv_spdetail_title)));
        assertEquals("[上级来文]", text(detail.findViewById(R.id.document_affiliation)));
        assertEquals("特急", text(detail.findViewById(R.id.document_type)));
        assertEquals("关于2024年度预算编制的通知.doc", text(detail.findViewById(R.id.tv_spdetail_content)));
        LinearLayout history = detail.findViewById(R.id.lv_spdetail_sphistorylist);
        // This document shows a single history row, signed by 王五 and within its time limit.
        assertEquals(1, history.getChildCount());
        assertEquals("王五", text(history.getChildAt(0).findViewById(R.id.auditor)));
        assertEquals("未超时", text(history.getChildAt(0).findViewById(R.id.time_limit)));
        // signed 10 hours ago: 62 of the 72 hours are left
        assertEquals("61时", text(detail.findViewById(R.id.hours)));
        RadioGroup actions = detail.findViewById(R.id.rg_sp_chuli);
        assertEquals("同意", text(actions.getChildAt(0)));
        assertEquals("不同意", text(actions.getChildAt(2)));

        // Finishing the first detail before opening row 1 lets home, still set by open(), be
        // reused. The second document is overdue, showing 超时 and 1天.
        detail.finish();
        driver.clickItem(home.findViewById(R.id.oa_listview), 1);
        OADetail late = (OADetail) driver.startedFrom(home);
        driver.pause();
        assertEquals("超时", text(late.findViewById(R.id.time_limit)));
        assertEquals("1天", text(late.findViewById(R.id.hours)));
    }

    @Test
    public void handlingNeedsAnOpinionUnlessTheFirstActionAndLeavesTheList() {
        OADetail detail = open(0);
        choose(detail, "不同意");
        driver.click(detail.findViewById(R.id.btn_send));
        // 不同意 is not the first action, so an empty opinion is refused with the action named in the
        // toast.
        assertEquals("请输入“不同意”意见！", toast());
        // The opinion contains a newline, and the stub's history shows it sent as a space inside a
        // JSON content field: 请补充 预算明细.
        type(detail.findViewById(R.id.et_yijian), "请补充\n预算明细");
        driver.click(detail.findViewById(R.id.btn_send));
        driver.pause();
        assertEquals("处理成功", toast());
        assertTrue(detail.isFinishing());
        assertEquals(200, shadowOf(detail).getResultCode());
        assertTrue(ApprovalApi.lastHistory("o1").contains("\"content\":\"请补充 预算明细\""));

        // Only after the detail's result is returned and pause runs does home show 2 of the 3
        // documents.
        driver.returnResult(home, detail);
        driver.pause();
        assertEquals(2, ((ListView) home.findViewById(R.id.oa_listview)).getAdapter().getCount());
    }

    @Test
    public void theBodyDownloadsAfterTheConfirmationAndAttachmentsThenOpenWithoutIt() {
        OADetail detail = open(0);
        driver.click(detail.findViewById(R.id.ll_spdetail_content));
        // The check box is ticked before confirming, which leads to the stored isDownloadConfirm
        // flag asserted below.
        dialog().findViewById(R.id.check).performClick();
        driver.clickInDialog(R.id.btn_confirm);
        driver.pause();
        // The body is saved in APPROVAL_PATH as the document title followed by body.doc.
        ApprovalDriver.assertOpened(detail, new File(Constant.FilePath.APPROVAL_PATH, "关于2024年度预算编制的通知body.doc"));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("TouchC_Mobile_Shared", Context.MODE_PRIVATE)
                .getBoolean("isDownloadConfirm", false));

        LinearLayout attachments = detail.findViewById(R.id.ll_spdetail_attach);
        assertEquals("预算表.xls", text(attachments.getChildAt(0).findViewById(R.id.tv_spdetail_attach)));
        // With the flag stored, the attachment opens with no dialog step, straight after pause.
        driver.click(attachments.getChildAt(0));
        driver.pause();
        ApprovalDriver.assertOpened(detail, new File(Constant.FilePath.APPROVAL_PATH, "预算表.xls"));
    }

    @Test
    public void notifyingNeedsAnAtHandlerFoundBySearch() {
        OADetail detail = open(2);
        choose(detail, "拟同意");
        // Choosing 拟同意 shows the @ handler row, and sending without a handler is refused even with
        // an opinion typed.
        assertTrue(detail.findViewById(R.id.linear_zhuan).isShown());
        type(detail.findViewById(R.id.et_yijian), "拟同意采购");
        driver.click(detail.findViewById(R.id.btn_send));
        assertEquals("请选择'@'处理人！", toast());

        driver.click(detail.findViewById(R.id.linear_zhuan));
        SearchActivity search = (SearchActivity) driver.startedFrom(detail);
        type(search.findViewById(R.id.editText1), "七");
        driver.click(search.findViewById(R.id.iv_search));
        ListView found = search.findViewById(R.id.listView1);
        // Searching 七 finds one person, and picking them makes the count 1.
        assertEquals("当前显示条数：1", text(search.findViewById(R.id.tv_search_result)));
        driver.clickItem(found, 0);
        assertEquals("已选择：1人", text(search.findViewById(R.id.tv_meeting_person)));
        driver.click(search.findViewById(R.id.iv_search)); // the same person, found again, is not added twice
        driver.clickItem(found, 0);
        assertEquals("已选择：1人", text(search.findViewById(R.id.tv_meeting_person)));
        driver.click(search.findViewById(R.id.confirm));
        // Confirming ends the search with result code 500, and returning that result puts the
        // chosen name 孙七 in tv_zhuan_id.
        assertEquals(500, shadowOf(search).getResultCode());
        driver.returnResult(detail, search);
        assertEquals("孙七", text(detail.findViewById(R.id.tv_zhuan_id)));

        driver.click(detail.findViewById(R.id.btn_send));
        driver.pause();
        // The toast names the handler, and o3 is marked handled.
        assertEquals("已提交给孙七", toast());
        assertTrue(ApprovalApi.handled("o3"));
    }

    @Test
    public void aHandlerWithoutANotesNameIsRefusedAndSendStaysUsable() {
        OADetail detail = open(2);
        choose(detail, "拟同意");
        type(detail.findViewById(R.id.et_yijian), "拟同意采购");
        driver.click(detail.findViewById(R.id.linear_zhuan));
        SearchActivity search = (SearchActivity) driver.startedFrom(detail);
        type(search.findViewById(R.id.editText1), "郑");
        driver.click(search.findViewById(R.id.iv_search));
        driver.clickItem(search.findViewById(R.id.listView1), 0);
        // The person found by 郑 is picked, then the search is left by back rather than confirm.
        // The detail still refuses to send, keeps btn_send clickable and leaves o3 unhandled.
        search.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        driver.returnResult(detail, search);

        driver.click(detail.findViewById(R.id.btn_send));
        assertEquals("请选择'@'处理人！", toast());
        assertTrue(detail.findViewById(R.id.btn_send).isClickable());
        assertFalse(ApprovalApi.handled("o3"));
    }

    @Test
    public void aRefusedSearchTakesTheSpinnerAway() {
        OADetail detail = open(2);
        choose(detail, "拟同意");
        driver.click(detail.findViewById(R.id.linear_zhuan));
        SearchActivity search = (SearchActivity) driver.startedFrom(detail);
        // A query of two spaces fails: the loading tip is set to GONE and a retry toast shows.
        type(search.findViewById(R.id.editText1), "  ");
        driver.click(search.findViewById(R.id.iv_search));
        assertEquals(View.GONE, search.findViewById(R.id.l_tip).getVisibility());
        assertEquals("加载失败，请重试", toast());
    }

    @Test
    public void aWrongOaPasswordAsksForItAndTheRightOneIsKept() {
        Activity main = driver.signIn("20150001", "sso123");
        // A different OA password is stored for the same user after sign-in and before entering
        // home, so the OA list load meets the mismatch.
        prefs().edit().putString("login_user", "20150001").putString("OA_USER_PASSWORD", "old-pass").commit();
        home = driver.enter(main);
        // With the wrong password the list stays empty and a password dialog is up. Answering
        // sso123 closes it, loads all 3 rows and replaces the stored OA_USER_PASSWORD.
        assertEquals(0, ((ListView) home.findViewById(R.id.oa_listview)).getAdapter().getCount());
        assertTrue(dialog().isShowing());
        driver.answerPassword("sso123");
        assertFalse(dialog().isShowing());
        assertEquals(3, rows(home.findViewById(R.id.oa_listview)).size());
        assertEquals("sso123", prefs().getString("OA_USER_PASSWORD", null));
    }
}
