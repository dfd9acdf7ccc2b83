/*
 * Drives the app under Robolectric from the home screen into the expense list, then on to its
 * detail, next-executor, disagree-reason and batch screens, asserting on views, toasts and result
 * codes. Each test starts with openFromTheBadge, which fills the expenses and list fields that
 * open() and the assertions read later, so it has to run first. The stub's side of each action is
 * checked through ApprovalApi.handled and lastHistory. returnResult hands a finished child's
 * result back to its parent so the test can watch the list shrink. The counts imply the stub
 * starts with three expense documents.
 */
package com.syvovio.camp.approval;

import static com.syvovio.camp.approval.ApprovalDriver.rows;
import static com.syvovio.camp.approval.ApprovalDriver.text;
import static com.syvovio.camp.approval.ApprovalDriver.toast;
import static com.syvovio.camp.approval.ApprovalDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.syvovio.camp.R;
import com.syvovio.camp.product.approval.MainActivity;
import com.syvovio.camp.product.approval.main.fy.ApproveDetailActivity;
import com.syvovio.camp.product.approval.main.fy.DisagreeRessonActivity;
import com.syvovio.camp.product.approval.main.fy.ExpenseBatchActivity;
import com.syvovio.camp.product.approval.main.fy.ExpenseListActivity;
import com.syvovio.camp.product.approval.main.fy.NextExecutorActivity;
import com.syvovio.camp.product.approval.utils.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import stubserver.ApprovalApi;

/** Expense (FY) documents, opened from the 审批 badge: detail (J28), agree (J29), disagree (J30), batch (J31). */
@RunWith(RobolectricTestRunner.class)
public class FyTest {
    private final ApprovalDriver driver = new ApprovalDriver();
    /**
     * Set by openFromTheBadge and read by open() and the tests, so a test that skips
     * openFromTheBadge would meet null here.
     */
    private ExpenseListActivity expenses;
    private ListView list;

    /** Signed in to EIAP (its to-do count shows as the 审批 badge), then the badge tapped. */
    private void openFromTheBadge() {
        MainActivity home = driver.home();
        driver.eiapTab(home);
        driver.click(home.fy_num);
        // The cast makes the test fail at once if the screen started from home is not the expense
        // list.
        expenses = (ExpenseListActivity) driver.startedFrom(home);
        list = expenses.findViewById(R.id.lv_application);
    }

    private ApproveDetailActivity open(int position) {
        driver.clickItem(list, position);
        ApproveDetailActivity detail = (ApproveDetailActivity) driver.startedFrom(expenses);
        driver.pause();
        return detail;
    }

    @Test
    public void aDocumentShowsItsAmountsHistoryAndDownloadsItsAttachment() {
        openFromTheBadge();
        // Row 0 is the document whose detail is asserted below: code BX20241, filed by 王五 for
        // ￥1200.5.
        assertEquals("[差旅费报销单] 北京出差差旅费 2024-04-01 王五 ￥1200.5", rows(list).get(0));
        ApproveDetailActivity detail = open(0);
        assertEquals("BX20241", text(detail.findViewById(R.id.tv_approve_code)));
        assertEquals("2024-04-01", text(detail.findViewById(R.id.tv_date)));
        assertEquals("王五￥1200.5", text(detail.findViewById(R.id.tv_person_detail)));
        LinearLayout history = detail.findViewById(R.id.lv_spdetail_sphistorylist);
        assertTrue(text(history.getChildAt(0).findViewById(R.id.tv_spdetail_spname)).startsWith("王五[提交]"));

        driver.click(((LinearLayout) detail.findViewById(R.id.ll_spdetail_attach)).getChildAt(0));
        // Tapping the attachment asks first, and the download starts only after the dialog's
        // btn_confirm. assertOpened then looks for the file under downloadPath_SP.
        driver.clickInDialog(R.id.btn_confirm);
        driver.pause();
        ApprovalDriver.assertOpened(detail, new File(Constant.phone.downloadPath_SP, "(fa-x1)票据.pdf"));
    }

    @Test
    public void agreeingPicksOneOfTheNextExecutorsAndTheDocumentLeavesTheList() {
        openFromTheBadge();
        ApproveDetailActivity detail = open(0);
        driver.click(detail.findViewById(R.id.rb_agree));
        NextExecutorActivity next = (NextExecutorActivity) driver.startedFrom(detail);
        driver.click(next.findViewById(R.id.rb_ok));
        // OK pressed before any executor is chosen is refused with a toast and nothing is sent.
        // Picking row 1 then lets the same button succeed and mark task-x1 handled.
        assertEquals("请选择下一步执行人！", toast());
        driver.clickItem(next.findViewById(R.id.lv_executor), 1);
        driver.click(next.findViewById(R.id.rb_ok));
        assertEquals("审批成功！", toast());
        assertTrue(ApprovalApi.handled("task-x1"));

        // Results go back child to parent in order. The executor screen's result finishes the
        // detail, and the detail's result makes the list drop the handled document, 3 down to 2.
        driver.returnResult(detail, next);
        assertTrue(detail.isFinishing());
        driver.returnResult(expenses, detail);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void disagreeingNeedsAReason() {
        openFromTheBadge();
        ApproveDetailActivity detail = open(1);
        driver.click(detail.findViewById(R.id.rb_disagree));
        DisagreeRessonActivity reason = (DisagreeRessonActivity) driver.startedFrom(detail);
        driver.click(reason.findViewById(R.id.rb_deal));
        assertEquals("原因不能为空！", toast());
        type(reason.findViewById(R.id.et_resson), "超出招待标准");
        driver.click(reason.findViewById(R.id.rb_deal));
        assertEquals("审批成功！", toast());
        // The same rb_deal button gives both the empty-reason refusal and the success. The history
        // check shows the reason is stored behind a 不同意： prefix.
        assertEquals(200, shadowOf(reason).getResultCode());
        assertTrue(ApprovalApi.lastHistory("task-x2").contains("不同意：超出招待标准"));
    }

    @Test
    public void batchApprovalTakesTheTickedDocuments() {
        openFromTheBadge();
        driver.click(expenses.findViewById(R.id.btn_batch));
        ExpenseBatchActivity batch = (ExpenseBatchActivity) driver.startedFrom(expenses);
        ListView items = batch.findViewById(R.id.fy_listview);
        // The batch screen offers 2 of the 3 documents. After agreeing, its adapter falls from 2
        // to 0 and the expense list from 3 to 1.
        assertEquals(2, items.getAdapter().getCount());
        driver.click(batch.findViewById(R.id.rb_agree));
        // Agreeing only asks for confirmation in an AlertDialog, and the submit happens on its
        // positive button.
        driver.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("审批成功！", toast());
        assertEquals(0, items.getAdapter().getCount());
        assertTrue(ApprovalApi.handled("task-x3"));

        // The expense list is recounted only after the batch screen is left with back and its
        // result is handed to the list.
        batch.onBackPressed();
        driver.returnResult(expenses, batch);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void selectAllLeavesTheGreyedDocumentOut() {
        openFromTheBadge();
        driver.click(expenses.findViewById(R.id.btn_batch));
        ExpenseBatchActivity batch = (ExpenseBatchActivity) driver.startedFrom(expenses);
        // Unlike the previous test, rb_choseAll is pressed before agreeing. task-x1 is then
        // handled but the greyed task-x3 is not taken.
        driver.click(batch.findViewById(R.id.rb_choseAll));
        driver.click(batch.findViewById(R.id.rb_agree));
        driver.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("审批成功！", toast());
        assertTrue(ApprovalApi.handled("task-x1"));
        assertFalse(ApprovalApi.handled("task-x3"));
    }
}
