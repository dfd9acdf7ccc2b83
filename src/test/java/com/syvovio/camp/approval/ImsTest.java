/*
 * Robolectric tests reach the IMS list through the home screen's radio03 tab and open its first
 * item with first(). They then check the detail's table, history and attachment download, the
 * hand-over action with its chosen handler and opinion, and the batch screen. first() also keeps
 * the home activity, which the hand-over test needs in order to return the detail's result and
 * recount the list, 3 items before and 2 after. The batch test skips the list and launches
 * IMSBatchActivity directly with a hand-built canBatchList extra.
 */
package com.syvovio.camp.approval;

import static com.syvovio.camp.approval.ApprovalDriver.dialog;
import static com.syvovio.camp.approval.ApprovalDriver.text;
import static com.syvovio.camp.approval.ApprovalDriver.toast;
import static com.syvovio.camp.approval.ApprovalDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.syvovio.camp.R;
import com.syvovio.camp.product.approval.MainActivity;
import com.syvovio.camp.product.approval.main.ims.IMSBatchActivity;
import com.syvovio.camp.product.approval.main.ims.IMSDetail;
import com.syvovio.camp.product.approval.utils.InfoItem;
import com.syvovio.camp.product.approval.utils.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import stubserver.ApprovalApi;

/** IMS to-dos: list (J13), detail (J14) and handling (J15). */
@RunWith(RobolectricTestRunner.class)
public class ImsTest {
    private final ApprovalDriver driver = new ApprovalDriver();
    private MainActivity home;

    private IMSDetail first() {
        home = driver.home();
        driver.tab(home, R.id.radio03);
        ListView list = home.findViewById(R.id.ims_listview);
        // The stub serves three IMS to-dos, and the hand-over test's final count of 2 depends on
        // this starting number.
        assertEquals(3, list.getAdapter().getCount());
        driver.clickItem(list, 0);
        IMSDetail detail = (IMSDetail) driver.startedFrom(home);
        driver.pause();
        return detail;
    }

    @Test
    public void anItemShowsItsTableHistoryAndDownloadsItsAttachment() {
        IMSDetail detail = first();
        assertTrue(text(detail.findViewById(R.id.tv_spdetail_title)).contains("采购合同审批-服务器"));
        TableLayout table = detail.findViewById(R.id.tl_spdetail_detail);
        assertEquals(2, table.getChildCount());
        // Row 0 of the table is the header row, with 品名 in its first cell. Row 1 is the single
        // data row, and its third cell holds 40000.
        assertEquals("品名", text(((TableRow) table.getChildAt(0)).getChildAt(0)));
        assertEquals("40000", text(((TableRow) table.getChildAt(1)).getChildAt(2)));
        LinearLayout history = detail.findViewById(R.id.lv_spdetail_sphistorylist);
        assertTrue(text(history.getChildAt(0).findViewById(R.id.tv_spdetail_spname)).startsWith("王五[发起]"));

        driver.click(((LinearLayout) detail.findViewById(R.id.ll_spdetail_attach)).getChildAt(0));
        driver.clickInDialog(R.id.btn_confirm);
        driver.pause();
        ApprovalDriver.assertOpened(detail, new File(Constant.phone.downloadPath_SP, "(f-it1)合同.docx"));
    }

    @Test
    public void handingOverNeedsOneHandlerAndTheItemLeavesTheList() {
        IMSDetail detail = first();
        RadioGroup actions = detail.findViewById(R.id.rg_sp_chuli);
        // The action is chosen by its position in the group, so reordering the group's children
        // changes which action this checks.
        actions.check(actions.getChildAt(4).getId()); // 转交
        // settle runs so the handler dialog brought up by checking the action exists before
        // dialog() reads it.
        driver.settle();
        driver.clickItem(dialog().findViewById(R.id.lv_spdetail_xr), 1);
        driver.clickInDialog(R.id.btn_sp_xr_ok);
        assertEquals("周八", text(detail.findViewById(R.id.tv_zhuan_name)));
        driver.click(detail.findViewById(R.id.btn_send));
        // Sending with a handler but no opinion is refused, and the toast names the chosen action
        // in quotes.
        assertEquals("请输入“转交”意见！", toast());
        type(detail.findViewById(R.id.et_yijian), "请周八处理");
        driver.click(detail.findViewById(R.id.btn_send));
        driver.pause();
        assertEquals("提交审批处理成功！", toast());
        assertEquals(202, shadowOf(detail).getResultCode());
        assertTrue(ApprovalApi.lastHistory("it1").contains("请周八处理"));

        // Handing the result back to home reloads the list without it1, so 3 items become 2.
        driver.returnResult(home, detail);
        assertEquals(2, ((ListView) home.findViewById(R.id.ims_listview)).getAdapter().getCount());
    }

    @Test
    public void theBatchScreenHandlesTheItemsItIsGiven() {
        driver.home();
        ArrayList<InfoItem> items = new ArrayList<>();
        // Builds two items, it2 and it3, both ticked, as the batch screen's input. Each title
        // comes from the id's third character, giving IMS流程2 and IMS流程3.
        for (String id : new String[] {"it2", "it3"}) {
            InfoItem item = new InfoItem();
            item.setId(id);
            item.setTitle("IMS流程" + id.charAt(2));
            item.setChecked(true);
            items.add(item);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IMSBatchActivity.class);
        intent.putExtra("canBatchList", items);
        IMSBatchActivity batch = driver.launch(IMSBatchActivity.class, intent);
        // Reverting the choice unticks both pre-ticked items, so agreeing with nothing chosen is
        // refused.
        driver.click(batch.findViewById(R.id.rb_ims_revertChoose));
        driver.click(batch.findViewById(R.id.ims_batch_agree));
        assertEquals("请选择单据！", toast());
        ((ListView) batch.findViewById(R.id.mmis_batch_listview)).getAdapter().getView(1, null, null).performClick();
        // Clicking a freshly built row view for position 1 ticks it3. The dialog's count of 1
        // shows the click reached the item itself, not just that throwaway view.
        driver.click(batch.findViewById(R.id.ims_batch_agree));
        assertEquals("确定对所选的1项进行\"同意\"处理?", text(dialog().findViewById(R.id.message)));
        // Only the dialog's positiveButton submits. Afterwards it3 is handled and the screen's
        // result code is 202.
        driver.clickInDialog(R.id.positiveButton);
        assertEquals("提交成功", toast());
        assertEquals(202, shadowOf(batch).getResultCode());
        assertTrue(ApprovalApi.handled("it3"));
    }
}
