/*
 * Checks the finance news screens as user 20150001 with cloud id c0001. Three tests sign in by
 * storing those ids (signedIn), and the fourth goes through the sign-in screen and the app tab.
 * Screens are launched directly or followed from the intent the previous screen started. Results
 * are read from list adapters, toasts, popup windows, web view shadows and the NewsStoreBean table
 * of TouchCV3.CHDB. Favourites are emptied before every test, so stored rows come only from that
 * test's taps.
 */
package com.syvovio.camp.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.DbUtils;
import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.subscription.CommonActivity;
import com.syvovio.camp.product.subscription.FTNewsBean;
import com.syvovio.camp.product.subscription.FTNewsDetailWebActivity;
import com.syvovio.camp.product.subscription.FTNewsListActivity;
import com.syvovio.camp.product.subscription.FTNewsResultActivity;
import com.syvovio.camp.product.subscription.FTNewsSearchActivity;
import com.syvovio.camp.product.subscription.NewsStoreBean;
import com.syvovio.camp.product.subscription.SubscriptionActivity;
import com.syvovio.camp.touchc.MainActivity;
import com.syvovio.camp.touchc.personal.collection.MyCollectionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.BackendServer;

/** The subscribed (财税) news: the paged list with its stars, the search with its history, the detail page. */
@RunWith(RobolectricTestRunner.class)
public class FTNewsTest extends NewsScreens {

    /**
     * JUnit runs the inherited setUp before this method, so the app has already started when the
     * favourites are deleted.
     */
    @Before
    public void noFavouritesYet() throws Exception {
        db().deleteAll(NewsStoreBean.class);
    }

    @Test
    public void listPagesOnAndItsStarKeepsAFavourite() throws Exception {
        signedIn();
        FTNewsListActivity screen = driver.launch(FTNewsListActivity.class, null);
        ListView list = screen.findViewById(R.id.ft_news_listview);
        // The first page holds 10 items, newest first: positions 0 to 3 are issues 23, 22, 21 and
        // 20.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("【财税】增值税申报指引（第20期）", title(list, 3));

        // Each pull on the footer asks for the next page: 10 + 10 = 20, then only 3 remain for a
        // total of 23, and a third pull adds nothing.
        for (int total : new int[] {20, 23, 23}) {
            pull(screen.findViewById(R.id.ft_news_pullToRefreshView), false);
            assertEquals(total, list.getAdapter().getCount());
        }
        // Position 18 is issue 23 − 18 = 5.
        assertEquals("【财税】增值税申报指引（第5期）", title(list, 18));

        // Scrolling back to the top makes child 0 the view for position 0 (issue 23), whose star
        // is tapped.
        list.setSelection(0);
        driver.settle();
        list.getChildAt(0).findViewById(R.id.store_rl).performClick();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        // The favourite is keyed by the news id ft23. It stores the screen to reopen, the news
        // time, and JSON parameters holding the page address under the server base.
        NewsStoreBean stored = db().findById(NewsStoreBean.class, "ft23");
        assertEquals(FTNewsDetailWebActivity.class.getName(), stored.getAction());
        assertEquals("2024-01-23", stored.getNewsTime());
        assertEquals(BackendServer.BASE + "/ftNewsPage/ft23", JSONObject.parseObject(stored.getParamsJson()).getString("url"));
        // Exactly one favourite belongs to the cloud user c0001 that signedIn stored.
        assertEquals(1, db().findAll(com.lidroid.xutils.db.sqlite.Selector.from(NewsStoreBean.class).where("cid", "=", "c0001")).size());

        // A second tap on the same star removes the favourite rather than storing a duplicate.
        list.getChildAt(0).findViewById(R.id.store_rl).performClick();
        assertEquals("取消收藏", ShadowToast.getTextOfLatestToast());
        assertNull(db().findById(NewsStoreBean.class, "ft23"));
    }

    @Test
    public void searchShowsTheResultsAndKeepsTheKeysSearched() {
        signedIn();
        FTNewsListActivity screen = driver.launch(FTNewsListActivity.class, null);
        screen.findViewById(R.id.ft_news_search).performClick();
        // open checks that the search screen was the next activity started and launches it from
        // that intent.
        FTNewsSearchActivity search = open(screen, FTNewsSearchActivity.class);
        AppDriver.type(search, R.id.ft_news_search_key, "发票");
        search.findViewById(R.id.ft_news_search_text).performClick();
        FTNewsResultActivity result = open(search, FTNewsResultActivity.class);
        ListView found = result.findViewById(R.id.search_result_lv);
        // Five of the 23 items match 发票, and the latest of them, issue 22, comes first.
        assertEquals(5, found.getAdapter().getCount()); // 第22, 17, 12, 7, 2期
        assertEquals("【财税】电子发票使用说明（第22期）", title(found, 0));

        // A new search screen is launched for the second key, and the history below holds both
        // keys.
        search = driver.launch(FTNewsSearchActivity.class, null);
        AppDriver.type(search, R.id.ft_news_search_key, "印花税");
        search.findViewById(R.id.ft_news_search_text).performClick();
        result = open(search, FTNewsResultActivity.class);
        // A key with no match leaves the list empty and shows a message naming the key.
        assertEquals(0, ((ListView) result.findViewById(R.id.search_result_lv)).getAdapter().getCount());
        assertTrue(AppDriver.texts(result).contains("没有找到与\"印花税\"相关的资讯"));

        // the last key searched comes first; a key of the history searches again
        search = driver.launch(FTNewsSearchActivity.class, null);
        ListView history = search.findViewById(R.id.search_history);
        // texts gives the index of 印花税 among the screen's texts. The two entries starting at that
        // index must be 印花税 then 发票, newest first.
        assertEquals(List.of("印花税", "发票"), AppDriver.texts(search).subList(texts(search, "印花税"), texts(search, "印花税") + 2));
        // Row 1 of the history is 发票, and tapping it opens the results with that key in the keys
        // extra.
        history.performItemClick(history.getChildAt(1), 1, 1);
        assertEquals("发票", open(search, FTNewsResultActivity.class).getIntent().getStringExtra("keys"));

        // Clearing empties the history and hides the clear button itself.
        search.findViewById(R.id.ft_search_key_clear).performClick();
        assertEquals(0, history.getAdapter().getCount());
        assertEquals(View.GONE, search.findViewById(R.id.ft_search_key_clear).getVisibility());
    }

    @Test
    public void detailPageSharesChangesItsFontAndKeepsAFavourite() throws Exception {
        signedIn();
        FTNewsListActivity screen = driver.launch(FTNewsListActivity.class, null);
        ListView list = screen.findViewById(R.id.ft_news_listview);
        // Row 1 of the first page is issue 22, so its page address ends in ft22.
        list.performItemClick(list.getChildAt(1), 1, 1);
        FTNewsDetailWebActivity detail = open(screen, FTNewsDetailWebActivity.class);
        WebView page = detail.findViewById(R.id.ft_news_detail_webView);
        assertEquals(BackendServer.BASE + "/ftNewsPage/ft22", shadowOf(page).getLastLoadedUrl());

        detail.findViewById(R.id.navMore).performClick();
        // The menu is a PopupWindow, found through the application shadow as the latest one shown.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.share_pop).performClick();
        // Sharing starts a chooser that wraps an intent whose text is the title followed directly
        // by the address, with nothing between them.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("【财税】电子发票使用说明（第22期）" + BackendServer.BASE + "/ftNewsPage/ft22",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Each action opens the menu anew and takes the newest popup.
        detail.findViewById(R.id.navMore).performClick();
        menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.fontsize_pop).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_setfont).getVisibility());
        SeekBar font = detail.findViewById(R.id.setfont_seekbar);
        font.setProgress(80); // let go near "大": the thumb snaps to it and the page text grows
        // setProgress does not fire onStopTrackingTouch, so the test calls the listener itself.
        // That callback snaps 80 to 100 and sets the text zoom to 150.
        shadowOf(font).getOnSeekBarChangeListener().onStopTrackingTouch(font);
        assertEquals(100, font.getProgress());
        assertEquals(150, page.getSettings().getTextZoom());
        // Tapping setfont_view closes the font panel.
        detail.findViewById(R.id.setfont_view).performClick();
        assertEquals(View.GONE, detail.findViewById(R.id.rl_setfont).getVisibility());

        detail.findViewById(R.id.navMore).performClick();
        menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Storing from the detail menu closes the menu and keeps ft22 with its title, and its id
        // in the JSON parameters.
        menu.getContentView().findViewById(R.id.store_pop).performClick();
        assertFalse(menu.isShowing());
        NewsStoreBean stored = db().findById(NewsStoreBean.class, "ft22");
        assertEquals("【财税】电子发票使用说明（第22期）", stored.getNewsTitle());
        assertEquals("ft22", JSONObject.parseObject(stored.getParamsJson()).getString("id"));

        detail.findViewById(R.id.btn_close).performClick();
        // btn_close finishes the detail screen.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void aSavedNewsItemReopensItsDetailFromThePersonalCentre() {
        // This test reaches the list through the app's own screens: the 订阅 entry, the subscription
        // screen, the news apps screen and its row 1.
        MainActivity main = appTab();
        driver.tapApp(main, "订阅");
        CommonActivity news = open(open(main, SubscriptionActivity.class), CommonActivity.class);
        ListView apps = news.findViewById(R.id.listview);
        apps.performItemClick(apps.getChildAt(1), 1, 1); // 财税资讯
        ListView list = open(news, FTNewsListActivity.class).findViewById(R.id.ft_news_listview);
        // Child 2 of the first page is issue 21, the favourite looked for below.
        list.getChildAt(2).findViewById(R.id.store_rl).performClick();

        // 我的 → 我的收藏, on its news tab
        main.findViewById(R.id.radio04).performClick();
        driver.settle();
        main.findViewById(R.id.ll_news_collection).performClick();
        MyCollectionActivity saved = open(main, MyCollectionActivity.class);
        ListView rows = saved.findViewById(R.id.lv_newscollection);
        // Favourites were emptied before the test, so row 0 is the one just stored, issue 21.
        assertEquals("【财税】个人所得税专项附加扣除（第21期）", ((NewsStoreBean) rows.getAdapter().getItem(0)).getNewsTitle());
        // Opening the favourite reopens its detail page at the ft21 address.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        FTNewsDetailWebActivity detail = open(saved, FTNewsDetailWebActivity.class);
        assertEquals(BackendServer.BASE + "/ftNewsPage/ft21",
                shadowOf((WebView) detail.findViewById(R.id.ft_news_detail_webView)).getLastLoadedUrl());
    }

    /**
     * TouchCV3.CHDB holds the favourites and is fetched through SysUtil on each use.
     */
    private static DbUtils db() {
        return SysUtil.getDb("TouchCV3.CHDB");
    }

    /**
     * Reads the title from the adapter rather than from views, so items scrolled off screen count
     * too.
     */
    private static String title(ListView list, int position) {
        return ((FTNewsBean) list.getAdapter().getItem(position)).getTitle();
    }

    /**
     * Returns the index of the first screen text equal to text, or -1 if there is none. The texts
     * are copied into an ArrayList before indexOf.
     */
    private static int texts(android.app.Activity screen, String text) {
        return new ArrayList<>(AppDriver.texts(screen)).indexOf(text);
    }
}
