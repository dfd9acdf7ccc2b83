/*
 * Exercises the message centre tab of MainActivity against BackendServer: the box list and its ad,
 * opening boxes by type, the mail service's unread count, pushes, paging a box's messages,
 * reopening a box from a notification, and an article's share and favourite. setUp resets the
 * backend and clears the stored boxes, plugin apps and favourite articles before the app starts,
 * so no test sees data another left behind. Every test signs in through signIn. Most tests then
 * reach screens through tapBox and tapRow, which return the intent a tap started, and launch that
 * intent themselves with the driver. unread asks the backend directly for a box's count, so the
 * read marks the app sends are checked where they land.
 */
package com.syvovio.camp.message;

import static com.syvovio.camp.AppDriver.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.mail.MailMainActivity;
import com.syvovio.camp.product.mail.MailService;
import com.syvovio.camp.touchc.MainActivity;
import com.syvovio.camp.touchc.application.PluginAppInfo;
import com.syvovio.camp.touchc.messagebox.MessageListActivity;
import com.syvovio.camp.touchc.messagebox.ModulesBean;
import com.syvovio.camp.touchc.messagebox.SpecialListActivity;
import com.syvovio.camp.touchc.messagebox.SpecialMsgActivity;
import com.syvovio.camp.touchc.messagebox.SpecialMsgBean;
import com.syvovio.camp.touchc.modules.web.WebContentActivity;
import com.syvovio.camp.touchc.personal.collection.MyCollectionActivity;
import com.tencent.android.tpush.XGPushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.BackendServer;

/** The message centre tab: its boxes, a box's messages page by page, an article with share and favourite, the mail box. */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own driver.
     */
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        // The backend is started and reset, the device prepared and the local databases cleared,
        // all before startApp, so the app first reads only what the backend serves.
        BackendServer.start();
        BackendServer.reset();
        AppDriver.prepareDevice();
        // Cached boxes in MsgCentre.CHDB, and plugin apps and favourite articles in TouchCV3.CHDB,
        // are deleted because unread counts and favourites are asserted exactly later.
        SysUtil.getDb("MsgCentre.CHDB").deleteAll(ModulesBean.class);
        SysUtil.getDb("TouchCV3.CHDB").deleteAll(PluginAppInfo.class);
        SysUtil.getDb("TouchCV3.CHDB").deleteAll(SpecialMsgBean.class);
        driver.startApp();
    }

    @Test
    public void messageTabListsTheBoxesAndTheAdAndOpensEachBoxByItsType() throws Exception {
        MainActivity main = signIn("20150001", "sso123");
        // the server's boxes newest first, and the group user's own approval and mail boxes
        List<String> boxes = boxes(main);
        // Boxes whose names start with 星河 are filtered out. The rest must appear in exactly this
        // order, each as "name：last title". The 星河 boxes are checked separately below.
        assertEquals(List.of("待办提醒：您有一条待审批的报销单", "系统通知：系统将于周六维护", "新闻速递：公司年度大会召开",
                "会议通知：预算沟通会邀请", "任务提醒：季度总结待处理"),
                boxes.stream().filter(box -> !box.startsWith("星河")).collect(Collectors.toList()));
        assertTrue(boxes.toString(), boxes.contains("星河邮箱：暂无新邮件"));
        assertTrue(boxes.toString(), boxes.stream().anyMatch(box -> box.startsWith("星河业务协作平台：")));
        // Box 20002 starts with one unread message in the local database. Its count reaches 0 only
        // after 新闻速递 is tapped.
        assertEquals(1, SysUtil.getDb("MsgCentre.CHDB").findById(ModulesBean.class, "20002").getMsgCount());

        // the ad of msgAd: a tap opens its page, the cross closes it
        assertEquals(View.VISIBLE, main.findViewById(R.id.ad_rl).getVisibility());
        // A tap on the ad image starts WebContentActivity, with the ad page as url and 推广 as
        // title.
        main.findViewById(R.id.ad_img).performClick();
        Intent ad = nextStarted();
        assertEquals(WebContentActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals(BackendServer.BASE + "/web/web_news", ad.getStringExtra("url"));
        assertEquals("推广", ad.getStringExtra("title"));
        // The cross hides the whole ad row, not just the image.
        main.findViewById(R.id.ad_dele).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.ad_rl).getVisibility());

        // 系统通知 opens MessageListActivity, which is given the box's apiKey 20001 and its name.
        Intent business = tapBox(main, "系统通知");
        assertEquals(MessageListActivity.class.getName(), business.getComponent().getClassName());
        assertEquals("20001", business.getStringExtra("apiKey"));
        assertEquals("系统通知", business.getStringExtra("name"));
        // 新闻速递 opens the special article list instead, and the tap clears that box's stored unread
        // count.
        Intent special = tapBox(main, "新闻速递");
        assertEquals(SpecialListActivity.class.getName(), special.getComponent().getClassName());
        assertEquals(0, SysUtil.getDb("MsgCentre.CHDB").findById(ModulesBean.class, "20002").getMsgCount());
        // The approval box opens a screen from another module by class name, passing model brm.
        Intent approval = tapBox(main, "星河业务协作平台");
        assertEquals("com.syvovio.camp.product.approval.connect.StartActivity", approval.getComponent().getClassName());
        assertEquals("brm", approval.getStringExtra("model"));
        assertEquals(MailMainActivity.class.getName(), tapBox(main, "星河邮箱").getComponent().getClassName());
    }

    @Test
    public void mailServiceBringsTheUnreadCountToTheMailBoxWhichListsTheMails() {
        MainActivity main = signIn("20150001", "sso123");
        // the tab asked ServiceReceiver for the unread mails, which starts the mail service
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MailService.class.getName(), started.getComponent().getClassName());
        // The service is built from the exact intent the tab sent, then create and startCommand
        // with flags 0 and start id 1 are run by hand.
        Robolectric.buildService(MailService.class, started).create().startCommand(0, 1);
        driver.settle();
        // settle delivers the unread count back to the tab, which shows it as the mail box's text.
        assertTrue(AppDriver.texts(main).toString(), AppDriver.texts(main).contains("您有2封新邮件"));

        Intent mailBox = tapBox(main, "星河邮箱");
        // The mail list shows each mail's subject, time and body. 月度结账提醒 must not appear.
        Activity mails = driver.launch(MailMainActivity.class, mailBox);
        List<String> texts = AppDriver.texts(mails);
        assertTrue(texts.toString(), texts.containsAll(List.of("周例会通知", "2024-01-05 09:30:00", "请于周一上午十点参加周例会。",
                "报销已到账", "欢迎使用星河邮箱")));
        assertFalse(texts.contains("月度结账提醒"));
    }

    @Test
    public void pushReachesTheListAlsoWhenItIsEmptyAndBumpsItsBox() throws Exception {
        MainActivity main = signIn("13800000005", "user123"); // a cloud user without messages
        assertFalse(AppDriver.texts(main).contains("系统通知"));

        // push broadcasts a shown notification for box 20001. The box, absent before, must then
        // appear with that title.
        push(driver, "会议室变更", "{\"apiKey\":\"20001\"}");
        assertTrue(AppDriver.texts(main).toString(), AppDriver.texts(main).contains("会议室变更"));
        // A second push replaces the box's last title, and after two pushes the stored count is 2.
        push(driver, "明日停电通知", "{\"apiKey\":\"20001\"}");
        List<String> texts = AppDriver.texts(main);
        assertTrue(texts.toString(), texts.contains("明日停电通知"));
        assertFalse(texts.contains("会议室变更"));
        assertEquals(2, SysUtil.getDb("MsgCentre.CHDB").findById(ModulesBean.class, "20001").getMsgCount());
    }

    @Test
    public void businessBoxPagesByTenMarksListedMessagesReadAndOpensRowsByTheirAction() throws Exception {
        MainActivity main = signIn("20150001", "sso123");
        main.findViewById(R.id.radio03).performClick(); // the app tab keeps the apps the rows open
        driver.settle();
        // Back to the message tab, whose list tapBox reads.
        main.findViewById(R.id.radio01).performClick();

        MessageListActivity list = driver.launch(MessageListActivity.class, tapBox(main, "系统通知"));
        ListView rows = list.findViewById(R.id.message_list);
        // The first page holds ten messages.
        assertEquals(10, rows.getAdapter().getCount());
        // the unread notice without an addition was marked read as it was listed; the one with a link was not
        assertEquals(1, unread("20001"));
        // One pull up loads the remaining five, 15 in all. The next pull finds none, shows 暂无更多数据
        // and leaves 15 rows.
        pullUp(driver, list, R.id.message_list);
        assertEquals(15, rows.getAdapter().getCount());
        pullUp(driver, list, R.id.message_list);
        assertEquals("暂无更多数据", ShadowToast.getTextOfLatestToast());
        assertEquals(15, rows.getAdapter().getCount());

        // The row with a link opens the web page, and the title passed to it is the box name.
        Intent page = tapRow(list, "新版使用指南");
        assertEquals(WebContentActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(BackendServer.BASE + "/web/web_help", page.getStringExtra("url"));
        assertEquals("系统通知", page.getStringExtra("title"));
        // settle lets the read mark reach the backend, after which the box has no unread message
        // left.
        driver.settle();
        assertEquals(0, unread("20001"));

        MessageListActivity todo = driver.launch(MessageListActivity.class, tapBox(main, "待办提醒"));
        // The row without an addition opens the approval app with no msgObject. The row with one
        // passes its JSON as msgObject.
        Intent app = tapRow(todo, "报销单待您审批");
        assertEquals("com.syvovio.camp.product.approval.connect.StartActivity", app.getComponent().getClassName());
        assertNull(app.getStringExtra("msgObject"));
        Intent detail = tapRow(todo, "付款单待您审批");
        assertEquals("com.syvovio.camp.product.approval.connect.StartActivity", detail.getComponent().getClassName());
        assertEquals("{\"id\":\"FK-002\"}", detail.getStringExtra("msgObject"));
        driver.settle();
        // Both rows of box 20003 were opened, so the backend counts none of them unread.
        assertEquals(0, unread("20003"));
    }

    @Test
    public void boxOpenedAgainFromANotificationShowsItsFirstPage() {
        MainActivity main = signIn("20150001", "sso123");
        Intent open = tapBox(main, "系统通知");
        // setup runs create through resume, so the newIntent call below reaches a resumed
        // activity.
        ActivityController<MessageListActivity> controller = Robolectric.buildActivity(MessageListActivity.class, open).setup();
        driver.settle();
        // One load-more brings the adapter to 15 rows before the box is reopened.
        pullUp(driver, controller.get(), R.id.message_list);
        ListView rows = controller.get().findViewById(R.id.message_list);
        assertEquals(15, rows.getAdapter().getCount());

        controller.newIntent(open); // a tapped notification reopens the box (single top)
        driver.settle();
        // The new intent puts the list back to the first page: 10 rows, starting with the newest
        // notice.
        assertEquals(10, rows.getAdapter().getCount());
        // The row is built with getView rather than taken from the laid-out children, so it is
        // read even if it is not laid out.
        assertEquals("系统将于周六维护", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.title)).getText());
    }

    @Test
    public void specialBoxListsItsArticlesWhichAreSharedAndKeptAsFavourites() throws Exception {
        MainActivity main = signIn("20150001", "sso123");
        SpecialListActivity articles = driver.launch(SpecialListActivity.class, tapBox(main, "新闻速递"));
        List<String> texts = AppDriver.texts(articles);
        assertTrue(texts.toString(), texts.containsAll(List.of("新闻速递", "公司年度大会召开", "第一季度工作会议纪要", "春节放假安排")));

        // The intent carries hrefUrl under BASE/article/ and the box name as nTitle, which the
        // article screen shows as its title.
        Intent open = tapRow(articles, "第一季度工作会议纪要");
        assertEquals(SpecialMsgActivity.class.getName(), open.getComponent().getClassName());
        String href = open.getStringExtra("hrefUrl");
        assertTrue(href, href.startsWith(BackendServer.BASE + "/article/"));
        assertEquals("新闻速递", open.getStringExtra("nTitle"));
        SpecialMsgActivity article = driver.launch(SpecialMsgActivity.class, open);
        assertEquals("新闻速递", ((TextView) article.findViewById(R.id.navTitle)).getText().toString());
        // The web view receives a page, read from the last loadDataWithBaseURL, whose script
        // redirects to hrefUrl.
        String page = shadowOf((WebView) article.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("window.location.href='" + href + "'"));

        // The menu is a popup window. Its share item starts a chooser whose EXTRA_INTENT carries
        // the text "title：href".
        article.findViewById(R.id.iv_meau).performClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.findViewById(R.id.share).performClick();
        Intent chooser = nextStarted();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("第一季度工作会议纪要：" + href, share.getStringExtra(Intent.EXTRA_TEXT));
        // Collect stores the article as a favourite, and the same menu item changes to 取消收藏.
        menu.findViewById(R.id.collect).performClick();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        assertEquals("取消收藏", ((TextView) menu.findViewById(R.id.collect)).getText().toString());

        // 我的 → 我的收藏: the favourite is on its message tab, opens again from there and is deleted there
        main.findViewById(R.id.radio04).performClick();
        driver.settle();
        // The collection entry starts MyCollectionActivity, which is launched here with that
        // intent.
        main.findViewById(R.id.ll_news_collection).performClick();
        Intent mine = nextStarted();
        assertEquals(MyCollectionActivity.class.getName(), mine.getComponent().getClassName());
        Activity collections = driver.launch(MyCollectionActivity.class, mine);
        // rb_message switches the collections to their message tab, and settle lets it load.
        collections.findViewById(R.id.rb_message).performClick();
        driver.settle();
        ListView favourites = collections.findViewById(R.id.lv_messagecollection);
        assertEquals(1, favourites.getAdapter().getCount());
        assertTrue(AppDriver.texts(collections).contains("第一季度工作会议纪要"));
        // Tapping the first laid-out favourite opens the article again, with the same href in its
        // page.
        favourites.performItemClick(favourites.getChildAt(0), 0, 0);
        SpecialMsgActivity again = driver.launch(SpecialMsgActivity.class, nextStarted());
        assertTrue(shadowOf((WebView) again.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains(href));
        // The row's delete button removes the favourite from the list and from TouchCV3.CHDB. It
        // is looked up there by the id extra of the first intent.
        favourites.getChildAt(0).findViewById(R.id.delete).performClick();
        driver.settle();
        assertEquals(0, favourites.getAdapter().getCount());
        assertNull(SysUtil.getDb("TouchCV3.CHDB").findById(SpecialMsgBean.class, open.getStringExtra("id")));
    }

    /** Signs in on the login screen and waits for the token chain that lets the message tab load. */
    private MainActivity signIn(String account, String password) {
        // After driver.signIn, one second is waited out so the token chain completes before the
        // tab is read.
        MainActivity main = driver.signIn(account, password);
        driver.waitFor(Duration.ofSeconds(1));
        return main;
    }

    /** The message tab's boxes in order, each as "name：last title". */
    private static List<String> boxes(Activity main) {
        // The adapter's items are read rather than the laid-out rows, so boxes outside the visible
        // area count too.
        ListView list = main.findViewById(R.id.message_list);
        List<String> boxes = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ModulesBean box = (ModulesBean) list.getAdapter().getItem(i);
            boxes.add(box.getName() + "：" + box.getLastTitle());
        }
        return boxes;
    }

    /** Taps the message tab's row of that box; returns the screen it starts. */
    public static Intent tapBox(Activity main, String name) {
        ListView list = main.findViewById(R.id.message_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ModulesBean) list.getAdapter().getItem(i)).getName().equals(name)) {
                // The clicked view is the laid-out child at i minus the first visible position,
                // and both position and id are passed as i.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                // Gives the activity the tap started, or null if it started none.
                return shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError("no box " + name);
    }

    /** Taps the row whose title is that text in the screen's message_list; returns the screen it starts. */
    public static Intent tapRow(Activity screen, String title) {
        ListView list = screen.findViewById(R.id.message_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with getView(i, null, list), so rows that are not laid out
            // are found too, and the click is given that detached view.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(title)) {
                list.performItemClick(row, i, i);
                // nextStarted is tried first; when it gives null, the activity the screen itself
                // started is returned.
                Intent started = nextStarted();
                return started != null ? started : shadowOf(screen).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** A notification the push service showed, handed to the app's receiver. */
    static void push(AppDriver driver, String title, String custom) {
        // The broadcast is limited to the app's package and typed as a shown notification. The
        // title is also sent as the content, and custom carries the apiKey JSON.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(XGPushManager.ACTION_PUSH)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(XGPushManager.EXTRA_TYPE, XGPushManager.TYPE_SHOWN).putExtra(XGPushManager.EXTRA_TITLE, title)
                .putExtra(XGPushManager.EXTRA_CONTENT, title).putExtra(XGPushManager.EXTRA_CUSTOM_CONTENT, custom));
        driver.settle();
    }

    /** Scrolls the list to its end and drags it up past the footer, as a finger loading the next page. */
    static void pullUp(AppDriver driver, Activity screen, int listId) {
        ListView list = screen.findViewById(listId);
        // Selecting the last item puts the list at its end, and settle applies the scroll before
        // the drag.
        list.setSelection(list.getAdapter().getCount() - 1);
        driver.settle();
        View pull = screen.findViewById(R.id.pullToRefreshView);
        // The step is 60 dp. At density 1 on an 800 px view, y is 790, the finger moves to 730 and
        // then 550, and it lifts at 550.
        float step = 60 * screen.getResources().getDisplayMetrics().density;
        float y = pull.getHeight() - 10;
        long time = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, y, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 100, y - step, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 100, y - 4 * step, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, 100, y - 4 * step, 0));
        driver.settle();
    }

    /** The box's unread count for 20150001, as the backend now counts it. */
    private static int unread(String apiKey) throws Exception {
        // Asks the backend for user 20150001's boxes and returns msgCount of the box whose apiKey
        // matches.
        try (InputStream in = new URL(BackendServer.BASE + "/msgsModules?receiver=20150001").openStream()) {
            JSONArray boxes = JSONArray.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < boxes.size(); i++) {
                JSONObject box = boxes.getJSONObject(i);
                if (box.getString("apiKey").equals(apiKey)) {
                    return box.getIntValue("msgCount");
                }
            }
        }
        // Reached only when no box has that apiKey.
        throw new AssertionError("no box " + apiKey);
    }
}
