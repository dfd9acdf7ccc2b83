/*
 * Robolectric tests open the MMIS list from the radio02 tab and follow it through paging, the
 * detail's summary and amounts, both kinds of attachment, the volume key on the attachment page,
 * handling with a next handler and an amount limit, and batch agreement. list() and first() share
 * the home field, which tests use afterwards to hand results back and recount the list. The stub's
 * numbers run through the tests: 12 items loaded 10 then 2, a badge that falls to 11 after one is
 * handled, and 5 batchable items whose handling leaves 7.
 */
package com.syvovio.camp.approval;

import static com.syvovio.camp.approval.ApprovalDriver.dialog;
import static com.syvovio.camp.approval.ApprovalDriver.rows;
import static com.syvovio.camp.approval.ApprovalDriver.text;
import static com.syvovio.camp.approval.ApprovalDriver.toast;
import static com.syvovio.camp.approval.ApprovalDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.syvovio.camp.R;
import com.syvovio.camp.product.approval.MainActivity;
import com.syvovio.camp.product.approval.main.mmis.MMISBatchActivity;
import com.syvovio.camp.product.approval.main.mmis.MMISDetail;
import com.syvovio.camp.product.approval.utils.Constant;
import com.syvovio.camp.product.approval.utils.DetailViewAttachActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubserver.ApprovalApi;

/** MMIS to-dos: list (J9), batch (J10), detail (J11) and handling (J12). */
@RunWith(RobolectricTestRunner.class)
public class MmisTest {
    private final ApprovalDriver driver = new ApprovalDriver();
    private MainActivity home;

    /**
     * Signs in through driver.home, switches to the radio02 tab and sets home, which
     * first(ListView) and the later returnResult calls need.
     */
    private ListView list() {
        home = driver.home();
        driver.tab(home, R.id.radio02);
        return home.findViewById(R.id.ms_listview);
    }

    private MMISDetail first() {
        return first(list());
    }

    /** Opens the list's first item. */
    private MMISDetail first(ListView list) {
        driver.clickItem(list, 0);
        MMISDetail detail = (MMISDetail) driver.startedFrom(home);
        driver.pause();
        return detail;
    }

    @Test
    public void theListLoadsTenAtATimeAndAnItemShowsItsSummaryAmountsAndHistory() {
        ListView list = list();
        assertEquals(10, list.getAdapter().getCount());
        // Pulling up loads the next page, so 10 rows become 12.
        driver.pullUp(list);
        assertEquals(12, list.getAdapter().getCount());

        driver.clickItem(list, 0);
        MMISDetail detail = (MMISDetail) driver.startedFrom(home);
        driver.pause();
        assertEquals("差旅费报销-北京出差", text(detail.findViewById(R.id.tv_spdetail_title)).trim());
        assertTrue(text(detail.findViewById(R.id.tv_spdetail_content)).replace(" ", "").contains("申请人：王五"));
        assertTrue(detail.findViewById(R.id.ii_spdetail_warning).isShown());
        assertEquals("5000", text(detail.findViewById(R.id.et_ApplyAmount)));
        assertEquals("2000", text(detail.findViewById(R.id.et_LoanAmount)));
        // Child 0 of the two attachments downloads a file and child 1 opens a page, as the next
        // test shows.
        assertEquals(2, ((LinearLayout) detail.findViewById(R.id.ll_spdetail_attach)).getChildCount());
        LinearLayout history = detail.findViewById(R.id.lv_spdetail_sphistorylist);
        assertTrue(text(history.getChildAt(0).findViewById(R.id.tv_spdetail_spname)).startsWith("王五[提交申请]"));
    }

    @Test
    public void attachmentsOpenAsPageOrDownloadedFile() {
        MMISDetail detail = first();
        LinearLayout attachments = detail.findViewById(R.id.ll_spdetail_attach);
        driver.click(attachments.getChildAt(1));
        // The page attachment starts DetailViewAttachActivity instead of downloading, with an
        // attachURL ending in the item's page path.
        Intent page = shadowOf(detail).getNextStartedActivity();
        assertEquals(DetailViewAttachActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("attachURL").endsWith("/approval_page/m1-trip"));

        driver.click(attachments.getChildAt(0));
        driver.clickInDialog(R.id.btn_confirm); // download over mobile data?
        driver.clickInDialog(R.id.btn_confirm); // this file
        driver.pause();
        ApprovalDriver.assertOpened(detail, new File(Constant.phone.downloadPath_SP, "(m1)发票.pdf"));
    }

    @Test
    public void aVolumeKeyLeavesTheAttachmentPageOpen() {
        MMISDetail detail = first();
        driver.click(((LinearLayout) detail.findViewById(R.id.ll_spdetail_attach)).getChildAt(1));
        // The intent the detail started is launched by hand so the page's onKeyDown can be called
        // directly.
        DetailViewAttachActivity page = driver.launch(DetailViewAttachActivity.class, shadowOf(detail).getNextStartedActivity());
        page.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // The page is still open after volume up, and that is what this test guards.
        assertFalse(page.isFinishing());
    }

    @Test
    public void handlingPicksTheNextHandlerKeepsTheAmountWithinTheRequestAndLeavesTheList() {
        MMISDetail detail = first();
        RadioGroup actions = detail.findViewById(R.id.rg_sp_chuli);
        // Action 0 is chosen by position, and the handler dialog is read only after settle.
        actions.check(actions.getChildAt(0).getId());
        driver.settle();
        ListView people = dialog().findViewById(R.id.lv_spdetail_xr);
        driver.clickItem(people, 1);
        driver.clickInDialog(R.id.btn_sp_xr_ok);
        // Row 1 of the people list is 吴九, who shows on the detail with the id 20150004.
        assertEquals("20150004", text(detail.findViewById(R.id.tv_zhuan_id)));
        assertEquals("吴九", text(detail.findViewById(R.id.tv_zhuan_name)));

        // 4000 is within the 5000 this item applied for, so the send goes through with result 201.
        type(detail.findViewById(R.id.et_ApplyAmount), "4000");
        driver.click(detail.findViewById(R.id.btn_send));
        driver.pause();
        assertEquals("提交审批处理成功！", toast());
        assertEquals(201, shadowOf(detail).getResultCode());
        assertTrue(ApprovalApi.lastHistory("m1").contains("同意，"));

        driver.returnResult(home, detail);
        // Once the result is handed back, the list reloads without m1 and the badge falls from 12
        // to 11.
        assertFalse(rows(home.findViewById(R.id.ms_listview)).get(0).contains("差旅费报销"));
        assertEquals("11", text(home.mmis_num));

        // m2 (applied 2000, loan 1000), now first: its amount is kept within what it applied for
        detail = first(home.findViewById(R.id.ms_listview));
        actions = detail.findViewById(R.id.rg_sp_chuli);
        actions.check(actions.getChildAt(0).getId());
        driver.settle();
        // 2500 exceeds m2's applied 2000, so send is refused and the toast shows the limit as
        // 2000.0. 1500 is then accepted and the stub records it as the approved amount.
        type(detail.findViewById(R.id.et_ApplyAmount), "2500");
        driver.click(detail.findViewById(R.id.btn_send));
        assertEquals("“申请审批金额”不能大于2000.0", toast());
        type(detail.findViewById(R.id.et_ApplyAmount), "1500");
        driver.click(detail.findViewById(R.id.btn_send));
        driver.pause();
        assertEquals("提交审批处理成功！", toast());
        assertEquals("1500", ApprovalApi.approvedAmount("m2"));
    }

    @Test
    public void batchAgreementHandlesTheBatchableItemsAndTheListReloads() {
        list();
        driver.click(home.findViewById(R.id.mmis_multi_choose));
        MMISBatchActivity batch = (MMISBatchActivity) driver.startedFrom(home);
        ListView items = batch.findViewById(R.id.mmis_batch_listview);
        // Only 5 of the 12 items can be batched. They arrive already chosen, since agreeing
        // straight away asks about 5.
        assertEquals(5, items.getAdapter().getCount());
        driver.click(batch.findViewById(R.id.mmis_batch_agree));
        assertEquals("确定对所选的5项进行\"同意\"处理?", text(dialog().findViewById(R.id.message)));
        driver.clickInDialog(R.id.positiveButton);
        driver.pause();
        assertTrue(ApprovalApi.handled("m2"));
        // On success the batch screen finishes itself with result 201.
        assertTrue(batch.isFinishing());
        assertEquals(201, shadowOf(batch).getResultCode());

        driver.returnResult(home, batch);
        // Back on home the list reloads: 12 minus the 5 handled leaves 7.
        assertEquals(7, ((ListView) home.findViewById(R.id.ms_listview)).getAdapter().getCount());
    }
}
