/*
 * Drives the finance cloud module end to end: each test resets the backend server and device,
 * signs lisi in through the main app, and follows the entry screen on to the to-do list. From
 * there it walks the category, search, batch and detail screens by hand. It pops each intent a
 * click fires from the shadow activity and launches it through the driver. It then hands the same
 * intent back to returnTo as the request, together with the target's result code. returnTo
 * delivers that result to the list and pulls it to refresh, so the captions read afterwards
 * reflect the reloaded list. setUp must have run before openFca is called.
 */
package com.syvovio.camp.fca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.common.modules.PullToRefreshView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.approval.main.eiap.EIAPSearchHistoryBean;
import com.syvovio.camp.product.fca.bean.FCABatchDetailBean;
import com.syvovio.camp.product.fca.connect.StartActivity;
import com.syvovio.camp.product.fca.main.FCABatchDetail;
import com.syvovio.camp.product.fca.main.FCABatchList;
import com.syvovio.camp.product.fca.main.FCADetailActivity;
import com.syvovio.camp.product.fca.main.FCAMainActivity;
import com.syvovio.camp.product.fca.main.FCASearchActivity;
import com.syvovio.camp.product.fca.main.FCASortActivity;
import com.syvovio.camp.touchc.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.BackendServer;

/** The finance cloud (FCA): entry and sign-in (J15, J16), category (J17), search (J18), batch (J19, J20), one approval (J21). */
@RunWith(RobolectricTestRunner.class)
public class FcaTest {
    /**
     * JUnit builds a new test instance per test, so every test gets its own driver.
     */
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        // Starting and then resetting the server gives every test the same starting data, whatever
        // earlier tests approved or refused.
        BackendServer.start();
        BackendServer.reset();
        AppDriver.prepareDevice();
        // Empties the saved search history so the history check in categoryAndKeywordNarrowTheList
        // only sees the keyword that test typed.
        SysUtil.getDb("FCAV3.CHDB").deleteAll(EIAPSearchHistoryBean.class);
        driver.startApp();
    }

    @Test
    public void entrySignsInWithTheTokenAndListsTheToDos() {
        // A null password leaves the kept password in place, so sign-in succeeds at the first try.
        FCAMainActivity fca = openFca(null);
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("FCA_Mobile_Shared", Context.MODE_PRIVATE);
        assertEquals("lisi", sp.getString("login_user", ""));
        assertEquals("fca123", sp.getString("login_password", ""));
        // Only the token's length is checked, since its value comes from the server.
        assertEquals(32, sp.getString("token", "").length());
        assertEquals(List.of("【付款单】办公用品采购", "【付款单】差旅费", "【报销单】培训费"), captions(fca));

        ((ListView) fca.findViewById(R.id.fca_listview)).performItemClick(null, 2, 2);
        assertEquals("请在PC上处理该单据！", ShadowToast.getTextOfLatestToast());
        // batches are per category: none chosen yet
        fca.findViewById(R.id.fca_multi_choose).performClick();
        // Multi-choose needs a chosen category, so with the full list shown it starts no screen at
        // all.
        assertEquals(null, shadowOf(fca).getNextStartedActivity());
    }

    @Test
    public void refusedPasswordIsAskedForAndTheRightOneSignsIn() {
        // The wrong password is written before FCA opens, so sign-in is refused and the prompt
        // appears with the list still empty.
        FCAMainActivity fca = openFca("wrong");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertTrue(captions(fca).isEmpty());
        ((TextView) ask.findViewById(R.id.et_password)).setText("fca123");
        ask.findViewById(R.id.btn_confirm).performClick();
        // Lets the retried sign-in and the list load finish before the dialog and list are
        // checked.
        driver.settle();
        assertFalse(ask.isShowing());
        assertEquals(3, captions(fca).size());
        // The password that finally worked replaces the refused one in the kept preferences.
        assertEquals("fca123", RuntimeEnvironment.getApplication().getSharedPreferences("FCA_Mobile_Shared",
                Context.MODE_PRIVATE).getString("login_password", ""));
    }

    @Test
    public void categoryAndKeywordNarrowTheList() {
        FCAMainActivity fca = openFca(null);
        fca.findViewById(R.id.fca_sort).performClick();
        Intent toSort = shadowOf(fca).getNextStartedActivity();
        FCASortActivity sort = driver.launch(FCASortActivity.class, toSort);
        // Each category is followed by its count: all 3, 付款单 2, 报销单 1, matching the three to-dos
        // of the first test.
        assertTrue(AppDriver.texts(sort).toString(), AppDriver.texts(sort).containsAll(List.of("全部分类", "当前数据数：3", "付款单", "当前数据数：2", "报销单", "当前数据数：1")));
        ((ListView) sort.findViewById(R.id.fca_sort_list)).performItemClick(null, 1, 1);
        // Position 1 is 付款单; the sort screen answers with result code 2, which the list takes as a
        // category choice.
        assertEquals(2, shadowOf(sort).getResultCode());
        returnTo(fca, toSort, sort);
        assertEquals("付款单", ((TextView) fca.findViewById(R.id.fca_sort)).getText().toString());
        assertEquals(List.of("【付款单】办公用品采购", "【付款单】差旅费"), captions(fca));

        fca.findViewById(R.id.fca_main_search).performClick();
        Intent toSearch = shadowOf(fca).getNextStartedActivity();
        FCASearchActivity search = driver.launch(FCASearchActivity.class, toSearch);
        AppDriver.type(search, R.id.fca_edt_serach, "差旅");
        search.findViewById(R.id.fca_btn_search).performClick();
        // The search screen answers with result code 3, carrying the keyword back to the list.
        assertEquals(3, shadowOf(search).getResultCode());
        returnTo(fca, toSearch, search);
        assertEquals("差旅", ((TextView) fca.findViewById(R.id.fca_search_keyword)).getText().toString());
        assertEquals(List.of("【付款单】差旅费"), captions(fca));

        // the keyword is kept in the history; clearing it empties the list
        search = driver.launch(FCASearchActivity.class, new Intent(fca, FCASearchActivity.class));
        assertTrue(AppDriver.texts(search).contains("差旅"));
        search.findViewById(R.id.fca_btn_clear_history).performClick();
        assertEquals(0, ((ListView) search.findViewById(R.id.fca_search_list)).getAdapter().getCount());
    }

    @Test
    public void batchOfACategoryIsApprovedTogether() {
        FCAMainActivity fca = openFca(null);
        fca.findViewById(R.id.fca_sort).performClick();
        Intent toSort = shadowOf(fca).getNextStartedActivity();
        FCASortActivity sort = driver.launch(FCASortActivity.class, toSort);
        ((ListView) sort.findViewById(R.id.fca_sort_list)).performItemClick(null, 1, 1);
        returnTo(fca, toSort, sort);

        // With 付款单 chosen, multi-choose first loads the batches, so the settle is needed before
        // the started intent exists.
        fca.findViewById(R.id.fca_multi_choose).performClick();
        driver.settle();
        Intent toBatches = shadowOf(fca).getNextStartedActivity();
        // T1 is the entity type id the list passes for the 付款单 category.
        assertEquals("T1", toBatches.getStringExtra("businessEntityTypeId"));
        FCABatchList batches = driver.launch(FCABatchList.class, toBatches);
        ListView groups = batches.findViewById(R.id.fca_batch_list);
        assertEquals(1, groups.getAdapter().getCount());
        groups.performItemClick(null, 0, 0);
        Intent toDetail = shadowOf(batches).getNextStartedActivity();
        assertEquals("K1", toDetail.getStringExtra("taskId"));
        FCABatchDetail batch = driver.launch(FCABatchDetail.class, toDetail);
        ListView items = batch.findViewById(R.id.fca_batchdetail_list);
        // The single group holds both 付款单 to-dos, each with 财务审批 as its next node.
        assertEquals(2, items.getAdapter().getCount());
        assertEquals("财务审批", ((FCABatchDetailBean) items.getAdapter().getItem(0)).getNextNodeName());

        // every to-do starts chosen, each with its only next executor
        assertTrue(((android.widget.CheckBox) batch.findViewById(R.id.fca_batchdetail_cb_all)).isChecked());
        // Since every row starts checked, the batch button approves both, hence the count 2 in the
        // toast.
        batch.findViewById(R.id.fca_batchdetail_btn_batch).performClick();
        driver.settle();
        assertEquals("批量审批成功2条！", ShadowToast.getTextOfLatestToast());
        assertEquals(2, shadowOf(batch).getResultCode());
        // The detail's result code 2 is delivered by hand to the batch list, which then reloads
        // and finds no group left.
        shadowOf(batches).receiveResult(toDetail, 2, new Intent());
        driver.settle();
        assertEquals(0, groups.getAdapter().getCount());
        // No result is read from the batch list, so returnTo falls back to code 4 with an empty
        // intent.
        returnTo(fca, toBatches, null);
        // The 付款单 filter still applies and both its to-dos are approved, so the refreshed list is
        // empty.
        assertEquals(List.of(), captions(fca));
    }

    @Test
    public void oneToDoIsApprovedWithItsNextExecutorAfterItsHistoryIsShown() {
        FCAMainActivity fca = openFca(null);
        ((ListView) fca.findViewById(R.id.fca_listview)).performItemClick(null, 0, 0);
        Intent toDetail = shadowOf(fca).getNextStartedActivity();
        assertEquals("t1", toDetail.getStringExtra("taskId"));
        FCADetailActivity detail = driver.launch(FCADetailActivity.class, toDetail);
        // The detail page loads its form from the server's web path for document PAY-001.
        assertEquals(BackendServer.BASE + "/web/fca_PAY-001",
                shadowOf((android.webkit.WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl());
        // The history row pairs the handler's name and action, separated by four spaces.
        assertTrue(AppDriver.texts(detail).toString(), AppDriver.texts(detail).contains("李四    拟稿"));

        detail.findViewById(R.id.agree).performClick();
        // Agreeing shows the next executor, 王小明, before the ok button sends the approval.
        assertTrue(AppDriver.texts(detail).contains("王小明"));
        detail.findViewById(R.id.ok).performClick();
        driver.settle();
        assertEquals("已同意，送王小明处理", ShadowToast.getTextOfLatestToast());
        // Result code 4 tells the list to reload; the approved to-do drops out and two remain.
        assertEquals(4, shadowOf(detail).getResultCode());
        returnTo(fca, toDetail, detail);
        assertEquals(List.of("【付款单】差旅费", "【报销单】培训费"), captions(fca));
    }

    /** Signs lisi in, opens FCA from the app tab (its entry passes on to the list); a password replaces the kept one. */
    private FCAMainActivity openFca(String password) {
        // The short wait after sign-in lets the app's start-up work finish before settings are
        // changed.
        MainActivity main = driver.signIn("lisi", "fca123");
        driver.waitFor(Duration.ofSeconds(1));
        if (password != null) {
            // Writing the password before the tab is opened makes the FCA entry sign in with it
            // instead of the kept one.
            SysUtil.getSp().edit().putString("USER_PASSWORD", password).commit();
        }
        main.findViewById(R.id.radio03).performClick();
        driver.settle();
        driver.tapApp(main, "FCA");
        Intent entry = shadowOf(main).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), entry.getComponent().getClassName());
        StartActivity start = driver.launch(StartActivity.class, entry);
        // The entry screen finishes itself as soon as it has started the list, so it is checked
        // here and never returned to.
        assertTrue(start.isFinishing());
        Intent list = shadowOf(start).getNextStartedActivity();
        FCAMainActivity fca = driver.launch(FCAMainActivity.class, list);
        driver.settle();
        return fca;
    }

    /** Hands the screen's result back to the list and pulls it down, as the user back on it. */
    private void returnTo(FCAMainActivity fca, Intent request, Activity from) {
        // The result is copied from the screen that set it, so callers need not repeat its code.
        if (from != null) {
            shadowOf(fca).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        } else {
            // When there is no screen to read from, code 4 with an empty intent stands for a plain
            // return that asks for a reload.
            shadowOf(fca).receiveResult(request, 4, new Intent());
        }
        ((PullToRefreshView) fca.findViewById(R.id.pullToRefreshView)).headerRefreshing();
        driver.settle();
    }

    /**
     * Reads the work caption of every bean in the list adapter, in list order; an empty adapter
     * gives an empty list.
     */
    private static List<String> captions(FCAMainActivity fca) {
        ListView list = fca.findViewById(R.id.fca_listview);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((FCABatchDetailBean) list.getAdapter().getItem(i)).getWorkCaption());
        }
        return out;
    }
}
