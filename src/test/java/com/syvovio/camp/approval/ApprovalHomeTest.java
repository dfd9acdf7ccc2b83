/*
 * Tests how the approval centre is entered and how its four-tab home behaves, each test working
 * through a new ApprovalDriver that starts with reset server data. The home is reached through the
 * main screen's app tab, a message-centre box, or driver.home. The tests then check which tab is
 * checked, the list row counts, the tab badges, and the preferences the entrance writes. The last
 * test removes the active network before entering to check the pull-to-refresh state and the
 * toast.
 */
package com.syvovio.camp.approval;

import static com.syvovio.camp.approval.ApprovalDriver.prefs;
import static com.syvovio.camp.approval.ApprovalDriver.rows;
import static com.syvovio.camp.approval.ApprovalDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.syvovio.camp.R;
import com.syvovio.camp.message.MessageCentreTest;
import com.syvovio.camp.product.approval.MainActivity;
import com.syvovio.camp.product.approval.connect.StartActivity;
import com.syvovio.camp.product.approval.utils.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/** Entering the approval centre (J1) and its four-tab home with badges (J2). */
@RunWith(RobolectricTestRunner.class)
public class ApprovalHomeTest {
    /**
     * JUnit creates a new instance for each test, so this initializer resets the server and app
     * before every test.
     */
    private final ApprovalDriver driver = new ApprovalDriver();

    @Test
    public void theAppTabOpensTheEntranceWhichKeepsTheSignInAndShowsTheOaList() {
        Activity main = driver.signIn("20150001", "sso123");
        // The radio03 tab of the main screen holds the app grid in which tapApp looks for the
        // entry.
        main.findViewById(R.id.radio03).performClick();
        driver.settle();
        driver.tapApp(main, "审批中心");
        // started launches only the last requested intent. The entrance expects to be finishing
        // because it hands over to the home and closes itself.
        Activity entrance = driver.started();
        assertEquals(StartActivity.class, entrance.getClass());
        assertTrue(entrance.isFinishing());
        // The entrance copies the sign-in into the approval preferences. The token stays empty
        // until the EIAP password is answered, as the next test shows.
        assertEquals("20150001", prefs().getString("login_user", null));
        assertEquals("sso123", prefs().getString("OA_USER_PASSWORD", null));
        assertEquals("", prefs().getString("token", null));
        assertTrue(new File(Constant.phone.downloadPath_SP).isDirectory());

        MainActivity home = (MainActivity) driver.started();
        assertTrue(((RadioButton) home.findViewById(R.id.radio01)).isChecked());
        ListView oa = home.findViewById(R.id.oa_listview);
        // The OA tab is checked first, and its list shows three rows.
        assertEquals(3, oa.getAdapter().getCount());
        assertTrue(rows(oa).get(0).startsWith("关于2024年度预算编制的通知 到期时间:"));
    }

    @Test
    public void theMessageBoxOpensTheHomeOnTheEiapTabWhichAsksForThePassword() {
        Activity main = driver.signIn("20150001", "sso123");
        // Waits one second so the message tab has its boxes loaded before tapBox searches them.
        driver.waitFor(Duration.ofSeconds(1)); // the message tab loads its boxes
        Intent box = MessageCentreTest.tapBox(main, "星河业务协作平台");
        assertEquals(StartActivity.class.getName(), box.getComponent().getClassName());
        // The box's own intent is launched, so StartActivity receives exactly what the box built;
        // that route opens the EIAP tab instead of OA.
        driver.launch(StartActivity.class, box);
        MainActivity home = (MainActivity) driver.started();
        assertTrue(((RadioButton) home.findViewById(R.id.radio04)).isChecked());
        assertEquals("nodata", prefs().getString("model", null));
        assertTrue(ApprovalDriver.dialog().isShowing());
        driver.answerPassword("sso123");
        assertFalse(prefs().getString("token", "").isEmpty());
        // The list holds one page of 10 rows, while the badge shows the full count of 12; the
        // remaining two arrive with a pull-up, as EiapTest shows.
        assertEquals(10, ((ListView) home.findViewById(R.id.eiap_listview)).getAdapter().getCount());
        // the count of the EIAP to-dos comes back as the 审批 badge
        assertEquals("12", text(home.fy_num));
    }

    @Test
    public void eachTabShowsItsListAndTheListsCountsBecomeTheTabBadges() {
        MainActivity home = driver.home();
        // The badge stays invisible until its tab has loaded a count.
        assertEquals(View.INVISIBLE, home.mmis_num.getVisibility());
        driver.tab(home, R.id.radio02);
        ListView mmis = home.findViewById(R.id.ms_listview);
        assertEquals(10, mmis.getAdapter().getCount());
        assertTrue(rows(mmis).get(0).contains("差旅费报销-北京出差"));
        // This is the same page-versus-total split: 10 rows are listed and 12 are counted.
        assertEquals("12", text(home.mmis_num));
        driver.tab(home, R.id.radio03);
        assertEquals(3, ((ListView) home.findViewById(R.id.ims_listview)).getAdapter().getCount());
        assertEquals("3", text(home.ims_num));
        // isShown also requires every parent to be visible, so this checks that switching tabs
        // swapped the frames.
        assertTrue(home.findViewById(R.id.frameContent03).isShown());
        assertFalse(home.findViewById(R.id.frameContent02).isShown());

        // a badge above 99 reads 99+, and the back key closes the centre
        home.setNumText("ims", "120");
        // setNumText caps the badge: 120 is above 99, so it reads "99+".
        assertEquals("99+", text(home.ims_num));
        home.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
    }

    @Test
    public void withoutANetworkTheListsStopRefreshing() {
        Activity main = driver.signIn("20150001", "sso123");
        // Clearing the active network before entering means the home's first loads already see no
        // connection.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity home = driver.enter(main);
        for (int tab : new int[] {R.id.radio02, R.id.radio03}) {
            driver.tab(home, tab);
            View frame = home.findViewById(tab == R.id.radio02 ? R.id.frameContent02 : R.id.frameContent03);
            // The header still shows its initial pull text, so the refresh did not start. The
            // toast is checked once after the loop, as the latest toast.
            assertEquals("下拉刷新", text(frame.findViewById(R.id.pull_to_refresh_text)));
        }
        assertEquals("网络不可用，请检查网络连接", ApprovalDriver.toast());
    }
}
