/*
 * Exercises the EIAP tab of the approval home: sign-in through the password dialog, the paged
 * list, category and keyword filters, the item page with its task dialog, and two batch-approval
 * screens. Most tests call signedIn, which fills the shared fields home and list. Child screens
 * that home or another screen starts for a result are opened with startedFrom(parent), worked, and
 * handed back with returnResult. pause then waits out the loading dialog before the list is read.
 * What the server recorded is checked through ApprovalApi.lastHistory and handled.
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

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.product.approval.MainActivity;
import com.syvovio.camp.product.approval.main.eiap.EIAPBatchDetail;
import com.syvovio.camp.product.approval.main.eiap.EIAPBatchDetail_old;
import com.syvovio.camp.product.approval.main.eiap.EIAPBatchList;
import com.syvovio.camp.product.approval.main.eiap.EIAPDetail;
import com.syvovio.camp.product.approval.main.eiap.EIAPSearch;
import com.syvovio.camp.product.approval.main.eiap.EIAPSort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.ApprovalApi;

/** EIAP: sign-in (J16), list (J17), categories (J18), search (J19), detail (J20), acting through TaskDialog (J21), batch (J22). */
@RunWith(RobolectricTestRunner.class)
public class EiapTest {
    private final ApprovalDriver driver = new ApprovalDriver();
    /**
     * Both fields stay null until signedIn or the test assigns them; tests that skip signedIn set
     * them by hand.
     */
    private MainActivity home;
    private ListView list;

    /** The EIAP tab after signing in to EIAP with the password dialog. */
    private void signedIn() {
        home = driver.home();
        driver.eiapTab(home);
        list = home.findViewById(R.id.eiap_listview);
    }

    @Test
    public void aWrongPasswordIsRefusedTheRightOneKeepsTheTokenAndTheListPages() {
        home = driver.home();
        driver.tab(home, R.id.radio04);
        // A wrong password yields the toast, and the dialog stays open for another try.
        driver.answerPassword("wrong");
        assertEquals("用户名或密码错误", toast());
        assertTrue(dialog().isShowing());
        // the answer was the EIAP dialog's: the OA tab behind does not take it as its password
        List<String> texts = new ArrayList<>();
        // The shown-dialog record may still list dialogs that were since dismissed, hence the
        // isShowing filter. Reading each decor view would catch the OA prompt if that dialog were
        // up.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing()) {
                ApprovalDriver.collectTexts(shown.getWindow().getDecorView(), texts);
            }
        }
        assertTrue(texts.toString(), texts.contains("请输入审批系统的登录密码") && !texts.contains("请输入OA系统的登录密码"));
        // The refused attempt leaves the token empty.
        assertEquals("", prefs().getString("token", ""));

        driver.answerPassword("sso123");
        assertFalse(prefs().getString("token", "").isEmpty());
        // A login time within the last 60000 ms means this very sign-in wrote it.
        assertTrue(System.currentTimeMillis() - prefs().getLong("logineiap_time", 0) < 60000);
        list = home.findViewById(R.id.eiap_listview);
        assertEquals(10, list.getAdapter().getCount());
        // rows joins a row's non-empty texts with single spaces, so this is the type, the title
        // and the date-time of the first item.
        assertEquals("报销单 报销单-差旅 2024-03-01  09:01", rows(list).get(0));
        // The pull-up loads the next page: 10 rows become 12, the total that the category screen
        // also reports.
        driver.pullUp(list);
        assertEquals(12, list.getAdapter().getCount());
    }

    @Test
    public void aCategoryAndARowsTypeTagFilterTheList() {
        signedIn();
        driver.click(home.findViewById(R.id.eiap_sort));
        // The sort screen is started for a result by home, so it is read from home's started
        // activities.
        EIAPSort sort = (EIAPSort) driver.startedFrom(home);
        ListView types = sort.findViewById(R.id.eiap_sort_list);
        // Row 0 is the all-categories entry with all 12 items, and row 2 is a type with 4.
        assertEquals("全部分类 当前数据数：12", rows(types).get(0));
        assertEquals("借款单 当前数据数：4", rows(types).get(2));
        driver.clickItem(types, 2);
        // The sort screen's result goes back to home, and pause then lets the filtered load finish
        // before the count is read.
        driver.returnResult(home, sort);
        driver.pause();
        assertEquals("借款单", text(home.findViewById(R.id.eiap_sort)));
        assertEquals(4, list.getAdapter().getCount());

        driver.click(home.findViewById(R.id.eiap_sort));
        sort = (EIAPSort) driver.startedFrom(home);
        // Choosing row 0, all categories, brings back the unfiltered first page of 10.
        driver.clickItem(sort.findViewById(R.id.eiap_sort_list), 0);
        driver.returnResult(home, sort);
        driver.pause();
        assertEquals(10, list.getAdapter().getCount());
        // the type tag of a row filters by its type
        View row = list.getAdapter().getView(2, null, list);
        driver.click(row.findViewById(R.id.eiap_type));
        driver.pause();
        // Row 2's type becomes the category shown, and its 4 items fill the list.
        assertEquals("付款单", text(home.findViewById(R.id.eiap_sort)));
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void searchingFiltersByKeywordAndKeepsItInTheHistory() {
        signedIn();
        driver.click(home.findViewById(R.id.eiap_main_search));
        EIAPSearch search = (EIAPSearch) driver.startedFrom(home);
        // The padding around the keyword is trimmed, as the keyword shown on home proves.
        type(search.findViewById(R.id.eiap_edt_serach), " 差旅 ");
        driver.click(search.findViewById(R.id.eiap_btn_search));
        // The result code is set as soon as the search button is pressed, before the result is
        // returned to home.
        assertEquals(3, shadowOf(search).getResultCode());
        driver.returnResult(home, search);
        driver.pause();
        assertEquals("差旅", text(home.findViewById(R.id.eiap_search_keyword)));
        assertEquals(1, list.getAdapter().getCount());

        driver.click(home.findViewById(R.id.eiap_main_search));
        search = (EIAPSearch) driver.startedFrom(home);
        ListView history = search.findViewById(R.id.eiap_search_list);
        // The history lists the last keyword first, and clearing it empties the list and hides the
        // clear button.
        assertEquals("差旅", rows(history).get(0));
        driver.click(search.findViewById(R.id.eiap_btn_clear_history));
        assertEquals(0, history.getAdapter().getCount());
        assertEquals(View.GONE, search.findViewById(R.id.eiap_btn_clear_history).getVisibility());
    }

    @Test
    public void anItemOpensItsPageAndHistoryAndIsApprovedWithAnExecutorThroughTheTaskDialog() {
        signedIn();
        // Position 4 is locked, so only a toast appears and no page opens.
        driver.clickItem(list, 4); // e5 is locked
        assertEquals("请在PC上处理该单据！", toast());
        driver.clickItem(list, 0);
        EIAPDetail detail = (EIAPDetail) driver.startedFrom(home);
        driver.pause();
        // Row 0 is e1, and its page is loaded into the WebView by a URL ending in its id.
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("/eiap_page/e1"));
        assertTrue(detail.findViewById(R.id.btn_task).isShown());
        assertEquals("王五    提交", text(detail.findViewById(R.id.ExecutorName)));

        driver.click(detail.findViewById(R.id.btn_task));
        driver.pause();
        RadioGroup options = dialog().findViewById(R.id.rg_taskname);
        assertEquals("部门经理审批：同意", text(options.getChildAt(0)));
        assertEquals("部门经理审批：不同意", text(options.getChildAt(1)));
        LinearLayout executors = dialog().findViewById(R.id.ll_nextExecutors);
        assertEquals("吴九", text(executors.getChildAt(0)));
        // The first submit, with no executor chosen, is refused; the second executor is then
        // ticked before submitting again.
        driver.clickInDialog(R.id.btn_submit);
        assertEquals("请选择执行人！", toast());
        driver.click(executors.getChildAt(1));
        driver.clickInDialog(R.id.btn_submit);
        driver.pause();
        assertEquals("审批成功！", toast());
        // The item page sets result code 4 after approving, and e1's recorded history carries the
        // chosen note.
        assertEquals(4, shadowOf(detail).getResultCode());
        assertTrue(ApprovalApi.lastHistory("e1").contains("\"Note\":\"同意\""));

        driver.returnResult(home, detail);
        driver.pause();
        // With e1 handled, 11 items remain, still enough to fill a 10-row first page, and row 0 is
        // no longer the only matching row found by the keyword search.
        assertEquals(10, list.getAdapter().getCount());
        assertFalse(rows(list).get(0).contains("差旅"));
    }

    @Test
    public void backFirstStepsBackThroughTheItemsPages() {
        signedIn();
        driver.clickItem(list, 0);
        EIAPDetail detail = (EIAPDetail) driver.startedFrom(home);
        driver.pause();
        WebView page = detail.findViewById(R.id.webView);
        // Two pushed entries let the WebView go back, so the back key steps through the page
        // history instead of closing the screen.
        shadowOf(page).pushEntryToHistory(shadowOf(page).getLastLoadedUrl());
        shadowOf(page).pushEntryToHistory(shadowOf(page).getLastLoadedUrl() + "#attachments"); // a link followed in the page
        // Both halves of the key press are dispatched, since back handling may act on either the
        // down or the up.
        detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(detail.isFinishing());
    }

    @Test
    public void batchApprovalSendsTheTickedItemsWithTheirExecutors() {
        signedIn();
        driver.click(home.findViewById(R.id.eiap_multi_choose));
        EIAPBatchDetail batch = (EIAPBatchDetail) driver.startedFrom(home);
        driver.pause();
        ListView items = batch.findViewById(R.id.eiap_batchdetail_list);
        // The batch screen lists 7 items, and pressing the batch button straight away is refused
        // because item 1 lacks an executor.
        assertEquals(7, items.getAdapter().getCount());
        driver.click(batch.findViewById(R.id.eiap_batchdetail_btn_batch));
        assertEquals("第【1】项未选择执行人！", toast());

        // e2 (all executors preset), e3 (its one executor), e8 (last step) and e9 (a node without executors)
        driver.click(batch.findViewById(R.id.eiap_batchdetail_cb_all));
        for (int position : new int[] {1, 2, 5, 6}) {
            ((TextView) items.getAdapter().getView(position, null, items).findViewById(R.id.eiap_cb_taskName)).performClick();
        }
        driver.click(batch.findViewById(R.id.eiap_batchdetail_btn_batch));
        driver.pause();
        assertEquals("批量审批成功！共4项", toast());
        // e9, whose node has no executors, still reaches the server.
        assertTrue(ApprovalApi.handled("e9"));
        assertEquals(3, items.getAdapter().getCount());

        batch.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        driver.returnResult(home, batch);
        driver.pause();
        // Back on home, 12 − 4 = 8 items remain, fewer than one page.
        assertEquals(8, list.getAdapter().getCount());
    }

    @Test
    public void aRowReusedFromTheLastStepShowsTheNextNodesExecutors() {
        signedIn();
        driver.click(home.findViewById(R.id.eiap_multi_choose));
        EIAPBatchDetail batch = (EIAPBatchDetail) driver.startedFrom(home);
        driver.pause();
        ListView items = batch.findViewById(R.id.eiap_batchdetail_list);
        // Position 5 is built fresh, then passed back as the convertView for position 0, the way a
        // scrolled list recycles rows. The row for e1 must turn its next-node section visible
        // again.
        View lastStep = items.getAdapter().getView(5, null, items); // e8: no next node
        assertEquals(View.GONE, lastStep.findViewById(R.id.eiap_rl_nextNode).getVisibility());
        View reused = items.getAdapter().getView(0, lastStep, items); // scrolled: the row view is reused for e1
        assertEquals(View.VISIBLE, reused.findViewById(R.id.eiap_rl_nextNode).getVisibility());
        assertEquals("为（财务审核）选择操作人", text(reused.findViewById(R.id.eiap_tv_nextNodeName)));
    }

    @Test
    public void aLongPressBatchesACategoryNodeByNode() {
        signedIn();
        // A long press before a type is chosen only shows the toast.
        home.findViewById(R.id.eiap_multi_choose).performLongClick();
        assertEquals("请先选择单据类型后\n才可以执行批量处理", toast());
        // Tapping row 0's type tag selects its type, which the long press then batches.
        driver.click(list.getAdapter().getView(0, null, list).findViewById(R.id.eiap_type)); // 报销单
        driver.pause();
        home.findViewById(R.id.eiap_multi_choose).performLongClick();
        driver.settle();
        EIAPBatchList groups = (EIAPBatchList) driver.startedFrom(home);
        ListView nodes = groups.findViewById(R.id.eiap_batch_list);
        // Nodes are listed with their item counts, and this node holds 3 items.
        assertEquals("部门经理审批(3)", rows(nodes).get(0));

        driver.clickItem(nodes, 0);
        // The batch screen is started by the node list, not by home, so it is read from groups.
        EIAPBatchDetail_old batch = (EIAPBatchDetail_old) driver.startedFrom(groups);
        ListView items = batch.findViewById(R.id.eiap_batchdetail_list);
        assertEquals(3, items.getAdapter().getCount());
        driver.click(batch.findViewById(R.id.eiap_batchdetail_cb_all));
        // Position 2 is e7; its second executor option is chosen after its task name is tapped.
        View e7 = items.getAdapter().getView(2, null, items);
        e7.findViewById(R.id.eiap_cb_taskName).performClick();
        ((RadioGroup) e7.findViewById(R.id.eiap_rg_executors)).getChildAt(1).performClick();
        driver.click(batch.findViewById(R.id.eiap_batchdetail_btn_batch));
        driver.pause();
        assertEquals("批量审批成功！共1项", toast());
        // Result code 2 and the executor recorded in e7's history confirm the choice was sent.
        assertEquals(2, shadowOf(batch).getResultCode());
        assertTrue(ApprovalApi.lastHistory("e7").contains("\"ExecutorName\":\"张三\""));

        driver.returnResult(groups, batch);
        // Once the result reaches the node list, its count drops from 3 to 2.
        assertEquals("部门经理审批(2)", rows(nodes).get(0));
    }
}
