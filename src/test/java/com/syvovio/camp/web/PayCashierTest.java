/*
 * Drives the pay cashier that a web page opens through its PayUtil bridge, with one test per pay
 * mode, and checks the code each path ends with. Each test builds a PageHost and opens the app's
 * page. cashier() then hands a bill to PayUtil and launches the activity the host starts, and the
 * cashier's own Native bridge is called on the bridge thread. assertPageGets waits for the cashier
 * to finish, checks its result code, hands that result back to the host and checks that the page's
 * payCallback got the same code. cashierIntent is shared state: cashier() sets it and
 * assertPageGets returns the result under it, so each assertPageGets must follow the cashier() it
 * belongs to.
 */
package com.syvovio.camp.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mobo.moboplus.MoboPlusService;
import com.mobo.moboplus.params.DirectPayRequestParams;
import com.syvovio.camp.touchc.modules.pay.PayJsInterface;
import com.syvovio.pay.CHPayCfgActivity;
import com.syvovio.pay.intf.CHMobileNative;
import com.syvovio.pay.payicbc.CHNative;
import com.syvovio.pay.payicbc.ICBCPayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.BackendServer;

/**
 * The cashier a web app's page opens through PayUtil (新闻 from the app tab), and each pay mode run to
 * its result against the pay server's stand-in and the billing stand-ins, which answer unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PayCashierTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a reset server and a
     * freshly started app.
     */
    private final PageHost page = new PageHost();
    /**
     * Each call to cashier() overwrites this, so results are always handed back against the latest
     * cashier's intent.
     */
    private Intent cashierIntent;

    @Test
    public void aPagesPayUtilOpensTheCashierWithTheAppsPayModesAndTheBillOrEndsWithItsCode() {
        page.open("新闻");
        CHPayCfgActivity cashier = cashier("web_news", bill("N100", "/paySign"));

        // The cashier is started under the host package's WXPayEntryActivity class name. The cast
        // in cashier() succeeds, which shows that the class behind that name is a
        // CHPayCfgActivity.
        assertEquals(page.host.getPackageName() + ".wxapi.WXPayEntryActivity", cashierIntent.getComponent().getClassName());
        assertEquals("file:///android_asset/paysdk/pay.html", shadowOf(web(cashier)).getLastLoadedUrl());
        CHMobileNative n = bridge(cashier);
        // getPayCfg answers a JSON array string, and the whole string is compared, so a change in
        // the order of the modes fails the test.
        assertEquals("[{\"name\":\"ALIPAY\"},{\"name\":\"WXPAY\"},{\"name\":\"ICBC\"},{\"name\":\"MOBAO\"},{\"name\":\"中国银行\"}]",
                page.call(n::getPayCfg));
        // getPayInfo echoes the bill's display.contents. getPayAccount turns the amount 1250 into
        // "12.5", that is 1250 / 100 with the trailing zero dropped.
        assertEquals("[{\"name\":\"会员\",\"count\":2}]", page.call(n::getPayInfo));
        assertEquals("12.5", page.call(n::getPayAccount));
        assertEquals("N100", page.call(n::getPayOrder));
        assertFalse(cashier.isFinishing());
        // finishPage closes the cashier directly, and no result code is checked on this path.
        page.run(n::finishPage);
        assertTrue(cashier.isFinishing());

        // no mode the app knows (the server offers UNIONPAY only), or a bill with no order number
        cashier = cashier("light_notice", bill("N101", "/paySign"));
        // bridge(cashier) is evaluated on the test thread to build the method reference; only
        // getPayCfg itself runs on the bridge thread.
        assertEquals("[]", page.call(bridge(cashier)::getPayCfg));
        assertPageGets(20487, cashier);
        // With an empty order number the other getters still answer, getPayOrder gives back "",
        // and the cashier then finishes with 20483.
        cashier = cashier("web_news", bill("", "/paySign"));
        CHMobileNative b = bridge(cashier);
        page.call(b::getPayCfg);
        page.call(b::getPayInfo);
        page.call(b::getPayAccount);
        assertEquals("", page.call(b::getPayOrder));
        assertPageGets(20483, cashier);
    }

    @Test
    public void alipayIsCancelledAndASignUrlThatFailsGivesItsCode() {
        page.open("新闻");
        CHPayCfgActivity cashier = cashier("web_news", bill("N102", "/paySign"));
        // With a sign URL that answers, zfbPay needs no further step from the test; the cashier
        // finishes on its own with 20500.
        page.run(bridge(cashier)::zfbPay);
        assertPageGets(20500, cashier);

        // A sign path other than /paySign leads to a different code, 20497.
        cashier = cashier("web_news", bill("N103", "/noSuchSign"));
        page.run(bridge(cashier)::zfbPay);
        assertPageGets(20497, cashier);
    }

    @Test
    public void weChatAnswersTheCashierUnderItsEntryNameThatThePaymentWasNotMade() {
        page.open("新闻");
        CHPayCfgActivity cashier = cashier("web_news", bill("N104", "/paySign"));
        page.run(bridge(cashier)::wxPay);

        // wxPay makes the cashier start an intent addressed to its own class name. Delivering that
        // intent back through onNewIntent is what makes the cashier finish with 20482.
        Intent answer = started(cashier);
        assertEquals(cashierIntent.getComponent().getClassName(), answer.getComponent().getClassName());
        new Instrumentation().callActivityOnNewIntent(cashier, answer);
        assertPageGets(20482, cashier);
    }

    @Test
    public void icbcPageShowsTheSignedOrderAndBackReturnsItsUnpaidCode() {
        page.open("新闻");
        CHPayCfgActivity cashier = cashier("web_news", bill("N105", "/paySign"));
        page.run(bridge(cashier)::icbcPay);

        // follow launches the intent the cashier started, and the instanceof check confirms it is
        // the ICBC page before its WebView is used.
        Activity icbc = page.follow(started(cashier));
        assertTrue(icbc instanceof ICBCPayActivity);
        // the signed order goes to the bank's page once that has loaded, however long it takes
        WebView bank = web(icbc);
        // Lets 300 ms of driver time pass before the asset URL is checked. onPageFinished is then
        // called directly, which triggers the hand-off of the signed order to the bank page's
        // data() function.
        page.driver.waitFor(Duration.ofMillis(300));
        assertEquals("file:///android_asset/paysdk/icbc_pay.html", shadowOf(bank).getLastLoadedUrl());
        bank.getWebViewClient().onPageFinished(bank, "file:///android_asset/paysdk/icbc_pay.html");
        String loaded = String.valueOf(shadowOf(bank).getLastLoadedUrl());
        // The signed order arrives as a javascript:data(...) load whose JSON carries tranData and
        // merSignMsg fields.
        assertTrue(loaded, loaded.startsWith("javascript:data({\"tranData\":\"") && loaded.contains("\"merSignMsg\":\""));
        CHNative n = (CHNative) shadowOf(web(icbc)).getJavascriptInterface("Native");
        // Stands for the bank page reporting its text back through its Native bridge, on the
        // bridge thread.
        page.run(() -> n.getWebData("工商银行网上支付 订单已签名，等待工商银行的支付结果"));
        // a key other than back leaves the payment running
        icbc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(cashier.isFinishing());
        // Only the back key ends the payment, with code 20496.
        icbc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertPageGets(20496, cashier);
    }

    @Test
    public void moBaoThatCannotBeInstalledEndsThePaymentAndOnceInstalledGetsTheSignedOrder() {
        page.open("新闻");
        CHPayCfgActivity cashier = cashier("web_news", bill("N106", "/paySign"));
        page.run(bridge(cashier)::moboPay);
        // The MoBao server is not installed at this point, so moboPay shows this toast and the
        // cashier finishes with 20488.
        assertEquals("魔宝未安装", ShadowToast.getTextOfLatestToast());
        assertPageGets(20488, cashier);

        // The installed flag is static on MoboPlusService, so the finally block resets it; without
        // that, later tests in the same JVM would see MoBao as installed.
        MoboPlusService.setServerInstalled(true);
        try {
            cashier = cashier("web_news", bill("N107", "/paySign"));
            page.run(bridge(cashier)::moboPay);
            Intent pay = started(cashier);
            assertEquals(MoboPlusService.ACTION_DIRECT_PAY, pay.getAction());
            DirectPayRequestParams p = (DirectPayRequestParams) pay.getSerializableExtra("params");
            assertEquals("N107", p.tradeNo);
            // The amount 1250 goes to MoBao with two decimals, "12.50", unlike the "12.5" that
            // getPayAccount answers.
            assertEquals("12.50", p.amt);
            assertEquals("新闻", p.tradeSummary);
            // Only the signature's length is checked, not its content.
            assertEquals(64, p.sigMessage.length());
            // the user leaves MoBao without paying: the cashier stays for another mode
            shadowOf(cashier).receiveResult(pay, Activity.RESULT_CANCELED, null);
            assertFalse(cashier.isFinishing());
        } finally {
            MoboPlusService.setServerInstalled(false);
        }
    }

    /** The page hands PayUtil the bill; the cashier the app opens for it. */
    private CHPayCfgActivity cashier(String appKey, String bill) {
        // toCHPay runs on the bridge thread. The next intent the host starts is then taken as the
        // cashier's and launched.
        PayJsInterface pay = page.bridge("PayUtil");
        page.run(() -> pay.toCHPay(appKey, bill));
        cashierIntent = started(page.host);
        return (CHPayCfgActivity) page.follow(cashierIntent);
    }

    /** The cashier finishes with the code, and the page's payCallback gets it. */
    private void assertPageGets(int code, CHPayCfgActivity cashier) {
        // until runs the main looper until the cashier is finishing and fails after 20 s.
        page.until(cashier::isFinishing);
        assertEquals(code, shadowOf(cashier).getResultCode());
        // returnResult passes the cashier's code and intent to the host under cashierIntent, and
        // the host then loads payCallback with that code.
        page.returnResult(cashierIntent, cashier);
        assertEquals("javascript:payCallback(" + code + ");", page.lastUrl());
    }

    private Intent started(Activity from) {
        Intent[] next = new Intent[1];
        // Each poll takes the next intent off the queue, so the one found must be kept rather than
        // fetched again. A one-element array lets the lambda store it, since a lambda cannot
        // assign a local variable.
        page.until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    private static WebView web(Activity a) {
        // Takes the WebView as the first child of the content view, so each activity passed here
        // must put its WebView there.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static CHMobileNative bridge(CHPayCfgActivity cashier) {
        return (CHMobileNative) shadowOf(web(cashier)).getJavascriptInterface("Native");
    }

    private static String bill(String orderNo, String signPath) {
        // The amount is the integer 1250, and signurl joins BackendServer.BASE with the given
        // path, so the cashier fetches its signature from the test backend.
        return "{\"amount\":1250,\"order_no\":\"" + orderNo + "\",\"signurl\":\"" + BackendServer.BASE + signPath + "\","
                + "\"display\":{\"name\":\"新闻\",\"contents\":[{\"name\":\"会员\",\"count\":2}]}}";
    }
}
