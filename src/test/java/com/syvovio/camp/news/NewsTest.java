/*
 * Checks two news screens as user 20150001. The first, opened from the 资讯 app entry, shows one
 * category at a time. The second, the connectnews screen launched without a category, shows news
 * of every category. Each screen's list holds one adapter item per page, a JSONArray of up to five
 * news, which pages() turns into titles. Pulling the refresh view loads a page or restarts from
 * the first, a tap on a title opens either a web page or a downloaded PDF, and assertOpened checks
 * the view intent for a file.
 */
package com.syvovio.camp.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.syvovio.camp.R;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.news.NewsActivity;
import com.syvovio.camp.product.news.NewsWebActivity;
import com.syvovio.camp.touchc.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.BackendServer;

/** News by category (资讯) and of one category (综合资讯): their pages of news, the news page and the news files. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest extends NewsScreens {

    @Test
    public void newsTabsPageOnAndOpenANewsPageOrItsFile() throws Exception {
        MainActivity main = appTab();
        driver.tapApp(main, "资讯");
        NewsActivity news = open(main, NewsActivity.class);
        assertEquals("大事通告", ((TextView) news.findViewById(R.id.navTitle)).getText().toString());
        // The screen opens on 大事通告 with one page of five, newest first (7 down to 3).
        assertEquals(List.of(List.of("大事通告：第7则", "大事通告：第6则", "大事通告：第5则", "大事通告：第4则", "大事通告：第3则")), pages(news));

        pull(news.findViewById(R.id.pullToRefreshView), true); // the header brings the next page, on top
        // With seven news in the category, the second page has the remaining two, and it is placed
        // before the first.
        assertEquals(List.of("大事通告：第2则", "大事通告：第1则"), pages(news).get(0));
        assertEquals(2, pages(news).size());
        pull(news.findViewById(R.id.pullToRefreshView), false); // the footer starts again from the first
        // The footer pull drops the loaded pages and leaves only the first.
        assertEquals(1, pages(news).size());

        // rb_zdxm switches the category, which changes the title and reloads the list from that
        // category's first page.
        news.findViewById(R.id.rb_zdxm).performClick();
        driver.settle();
        assertEquals("重点项目", ((TextView) news.findViewById(R.id.navTitle)).getText().toString());
        assertEquals("重点项目：第7则", pages(news).get(0).get(0));

        // 第6则 is expected to open as a web page, and 第7则 below as a file.
        tap(news.findViewById(R.id.listView), "重点项目：第6则");
        NewsWebActivity page = open(news, NewsWebActivity.class);
        WebView web = page.findViewById(R.id.webView);
        assertEquals(BackendServer.BASE + "/newsDetail/109", shadowOf(web).getLastLoadedUrl());
        // The page is loaded with the session token in the X-CH-TouchC-Token header, the same
        // value SysUtil.getToken returns.
        assertEquals(SysUtil.getToken(), shadowOf(web).getLastAdditionalHttpHeaders().get("X-CH-TouchC-Token"));
        assertEquals("重点项目", ((TextView) page.findViewById(R.id.navTitle)).getText().toString());
        // Back finishes only the page, and the news screen stays open for the next tap.
        page.findViewById(R.id.navImgBack).performClick();
        assertTrue(page.isFinishing());

        tap(news.findViewById(R.id.listView), "重点项目：第7则");
        // The download is named after the title with .pdf, lives in the news folder, and its
        // content holds the title.
        File file = new File(Constant.FilePath.NEWS_PATH, "重点项目：第7则.pdf");
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("重点项目：第7则"));
        assertOpened(news, file);
    }

    @Test
    public void newsOfOneCategoryPagesOnAndOpensAFileAlreadyDownloaded() throws Exception {
        // 综合资讯 of 我的资讯 opens it by its entrance with no category: the news of all of them
        signedIn();
        com.syvovio.camp.product.subscription.connectnews.NewsActivity news =
                driver.launch(com.syvovio.camp.product.subscription.connectnews.NewsActivity.class, null);
        assertEquals("资讯", ((TextView) news.findViewById(R.id.navTitle)).getText().toString());
        // With no category, the category buttons are hidden and the title reads 资讯.
        assertEquals(View.GONE, news.findViewById(R.id.rg_category).getVisibility());
        assertEquals(List.of("大事通告：第7则", "大事通告：第6则", "大事通告：第5则", "大事通告：第4则", "大事通告：第3则"), pages(news).get(0));

        pull(news.findViewById(R.id.pullToRefreshView), false); // the footer brings the next page, below
        // Here the footer appends. Page two carries the last two 大事通告 items and then continues
        // into 重点项目, since all categories form one list.
        assertEquals(List.of("大事通告：第2则", "大事通告：第1则", "重点项目：第7则", "重点项目：第6则", "重点项目：第5则"), pages(news).get(1));
        pull(news.findViewById(R.id.pullToRefreshView), true); // the header starts again from the first
        // The header pull drops the second page.
        assertEquals(1, pages(news).size());

        tap(news.findViewById(R.id.listView), "大事通告：第6则");
        com.syvovio.camp.product.subscription.connectnews.NewsWebActivity page =
                open(news, com.syvovio.camp.product.subscription.connectnews.NewsWebActivity.class);
        // The same position in another category has another detail address (102 here, 109 in the
        // other test), so the address belongs to each news item.
        assertEquals(BackendServer.BASE + "/newsDetail/102", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        // navClose finishes the page.
        page.findViewById(R.id.navClose).performClick();
        assertTrue(page.isFinishing());

        tap(news.findViewById(R.id.listView), "大事通告：第7则");
        File file = new File(Constant.FilePath.NEWS_PATH, "大事通告：第7则.pdf");
        assertOpened(news, file);
        // Overwriting the downloaded file with known text shows whether the second tap downloads
        // it again.
        Files.write(file.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        tap(news.findViewById(R.id.listView), "大事通告：第7则"); // already downloaded: opened as it is
        assertOpened(news, file);
        // The text survives, so the existing file was opened without being fetched anew.
        assertEquals("kept", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** The titles of each page of news the screen shows, in order. */
    private static List<List<String>> pages(Activity screen) {
        // Each adapter item is a JSONArray holding one page, so the rows of the list are pages,
        // not single news.
        ListView list = screen.findViewById(R.id.listView);
        List<List<String>> pages = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> titles = new ArrayList<>();
            for (Object item : (JSONArray) list.getAdapter().getItem(i)) {
                titles.add(((com.alibaba.fastjson.JSONObject) item).getString("title"));
            }
            pages.add(titles);
        }
        return pages;
    }

    /**
     * Takes the screen's next started intent, which removes it from the queue, and expects
     * ACTION_VIEW on the file's URI.
     */
    private static void assertOpened(Activity screen, File file) {
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
    }
}
