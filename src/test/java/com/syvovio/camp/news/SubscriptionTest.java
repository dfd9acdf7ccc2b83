/*
 * Opens the 订阅 and 报表 entries of the app tab and checks that each lands in CommonActivity, titled
 * by its section, whose rows are PluginAppInfo items. Tapping a row opens what that app's type
 * calls for: a light web app, the news list, a web app, or a download offer for a plugin that is
 * not installed. The entry screens finish as soon as they forward. names and tapRow both work on
 * the same listview. The second test launches the news entry cold to show the empty list and its
 * tip.
 */
package com.syvovio.camp.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.product.report.ReportActivity;
import com.syvovio.camp.product.subscription.CommonActivity;
import com.syvovio.camp.product.subscription.FTNewsListActivity;
import com.syvovio.camp.product.subscription.SubscriptionActivity;
import com.syvovio.camp.touchc.MainActivity;
import com.syvovio.camp.touchc.application.PluginAppInfo;
import com.syvovio.camp.touchc.modules.lightapp.LightWebAppActivity;
import com.syvovio.camp.touchc.modules.web.WebAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** "我的资讯" (订阅) and "我的报表" (报表): the apps of their section, opened by type as the app tab opens them. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest extends NewsScreens {

    @Test
    public void myNewsAndMyReportsOpenTheirAppsByType() {
        MainActivity main = appTab();
        driver.tapApp(main, "订阅");
        SubscriptionActivity subscription = open(main, SubscriptionActivity.class);
        // SubscriptionActivity only forwards: it has already finished when the screen it started
        // is launched.
        assertTrue(subscription.isFinishing());
        CommonActivity news = open(subscription, CommonActivity.class);
        assertEquals("我的资讯", ((TextView) news.findViewById(R.id.navTitle)).getText().toString());
        assertEquals(List.of("公告", "财税资讯", "综合资讯"), names(news));
        tapRow(news, 0);
        // The first row is a light web app, opened with its appKey extra.
        assertEquals("light_notice", open(news, LightWebAppActivity.class).getIntent().getStringExtra("appKey"));
        tapRow(news, 1);
        open(news, FTNewsListActivity.class);

        driver.tapApp(main, "报表");
        // ReportActivity forwards to CommonActivity the same way SubscriptionActivity does.
        CommonActivity reports = open(open(main, ReportActivity.class), CommonActivity.class);
        assertEquals("我的报表", ((TextView) reports.findViewById(R.id.navTitle)).getText().toString());
        assertEquals(List.of("经营报表", "报表助手"), names(reports));
        assertTrue(AppDriver.texts(reports).contains("下载")); // the plugin is not installed
        tapRow(reports, 0);
        assertEquals("web_report", open(reports, WebAppActivity.class).getIntent().getStringExtra("appKey"));
        tapRow(reports, 1);
        // Tapping an app whose plugin is not installed offers a download in a dialog instead of
        // starting a screen.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.findViewById(R.id.btn_confirm).performClick();
        driver.settle();
        assertFalse(offer.isShowing());
        // Confirming lets the download finish during settle, and the file lands in the shared
        // download folder under the plugin's name.
        assertTrue(new File(Constant.FilePath.DOWNLOAD_PATH, "plugin_report.apk").isFile());
    }

    @Test
    public void myNewsOpenedBeforeTheAppTabCachedTheAppsShowsItsTip() {
        // the message centre opens an app's entrance class by name, also before the app tab was opened
        signedIn();
        // Launched with no intent and no earlier visit to the app tab, the screen has no app list
        // to fill its rows.
        CommonActivity news = open(driver.launch(SubscriptionActivity.class, null), CommonActivity.class);

        assertEquals(0, ((ListView) news.findViewById(R.id.listview)).getAdapter().getCount());
        assertEquals(View.VISIBLE, news.findViewById(R.id.txt_tip).getVisibility());
    }

    /**
     * Reads each app name through the adapter, so the result follows the adapter's order rather
     * than what is laid out on screen.
     */
    private static List<String> names(CommonActivity screen) {
        ListView list = screen.findViewById(R.id.listview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((PluginAppInfo) list.getAdapter().getItem(i)).getAppName());
        }
        return names;
    }

    private void tapRow(CommonActivity screen, int position) {
        ListView list = screen.findViewById(R.id.listview);
        // getChildAt needs the row to be laid out, and the position is passed as both position and
        // id. settle lets the click's follow-up work finish before the caller looks for started
        // screens.
        list.performItemClick(list.getChildAt(position), position, position);
        driver.settle();
    }
}
