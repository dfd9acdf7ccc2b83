/*
 * Robolectric tests check how the app starts up and signs in against the stub backend.
 * VerifyDeviceActivity checks the stored token and device and then routes on. Account login binds
 * the device and stores the identity-specific keys, and an unsynced account first verifies its
 * phone by SMS. signIn types credentials on LoginActivity and hands the result to follow, which
 * calls driver.follow with a one-second wait and a no-op callback and returns the screen reached.
 * lock and telephony give the LOCK_CONTROL preferences and the shadow telephony manager, whose
 * device id is the one the app reports. post calls the stub server directly to act as another
 * account.
 */
package com.syvovio.camp;

import static com.syvovio.camp.AppDriver.nextStarted;
import static com.syvovio.camp.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.touchc.login.LockConfirmActivity;
import com.syvovio.camp.touchc.login.LockSetupActivity;
import com.syvovio.camp.touchc.login.LoginActivity;
import com.syvovio.camp.touchc.login.VerifyDeviceActivity;
import com.syvovio.camp.touchc.login.VerifyPhoneNumActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import stubserver.BackendServer;

/** Device check and its routing, account login with device binding, and SMS verification of unsynced accounts. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        AppDriver.prepareDevice();
        driver.startApp();
    }

    @Test
    public void storedTokenWithLockPatternEndsOnLockConfirm() {
        // A real sign-in stores a token the server accepts; the pattern stored after it decides
        // where the device check leads.
        signIn("20150001", "sso123");
        lock().edit().putString("LOGIN_LOCK_KEY", "0124").putInt("LOGIN_WAY", 2).commit();

        Activity current = follow(driver.launch(VerifyDeviceActivity.class, null));
        assertEquals(LockConfirmActivity.class, current.getClass());
    }

    @Test
    public void rejectedTokenOrDeviceClearsTheStoredAccountAndAsksForLogin() throws Exception {
        // the token is unknown to the server (6000103)
        SysUtil.getSp().edit().putString("X-CH-TouchC-Token", "expired-token").putString("USER_ID", "20150001").commit();
        lock().edit().putString("LOGIN_LOCK_KEY", "0124").putInt("LOGIN_WAY", 2).commit();
        assertEquals(LoginActivity.class, follow(driver.launch(VerifyDeviceActivity.class, null)).getClass());
        // After a rejection only the first-use flag survives in the main preferences, and the lock
        // preferences are emptied entirely.
        assertEquals(Collections.singletonMap("IS_FIRST_USE", false), SysUtil.getSp().getAll());
        assertTrue(lock().getAll().isEmpty());

        // the device has since been bound to another account (2000203)
        signIn("20150001", "sso123");
        lock().edit().putString("LOGIN_LOCK_KEY", "0124").putInt("LOGIN_WAY", 2).commit();
        // The device now belongs to another account, so the token stored by the earlier sign-in no
        // longer matches the device owner.
        otherAccountBindsThisDevice("lisi", "fca123");
        assertEquals(LoginActivity.class, follow(driver.launch(VerifyDeviceActivity.class, null)).getClass());
        assertEquals(Collections.singletonMap("IS_FIRST_USE", false), SysUtil.getSp().getAll());
        assertTrue(lock().getAll().isEmpty());
    }

    @Test
    public void otherDeviceCheckFailureOffersRetryAndKeepsTheAccount() {
        signIn("20150001", "sso123");
        // The token is kept to prove that this failure path does not clear the account.
        String token = SysUtil.getToken();
        telephony().setDeviceId(""); // a phone reporting no device id: the server answers 404
        VerifyDeviceActivity verify = driver.launch(VerifyDeviceActivity.class, null);
        assertEquals("检测设备失败，请稍后再试", ((TextView) verify.findViewById(R.id.msg)).getText().toString());
        View retry = verify.findViewById(R.id.button_retry);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertNull(nextStarted());
        assertEquals(token, SysUtil.getToken());

        telephony().setDeviceId(AppDriver.DEVICE_ID);
        retry.performClick();
        // With the device id restored, the retry passes the check and routes onward, and the token
        // is still the same.
        assertEquals(LoginActivity.class, follow(verify).getClass());
        assertEquals(token, SysUtil.getToken());
    }

    @Test
    public void deviceWithoutADeviceIdIsToldTheCheckFailedAndMayRetry() {
        telephony().setDeviceId(null); // a Wi-Fi tablet: no telephony, no device id
        VerifyDeviceActivity verify = driver.launch(VerifyDeviceActivity.class, null);
        assertEquals("检测设备失败，请稍后再试", ((TextView) verify.findViewById(R.id.msg)).getText().toString());
        assertEquals(View.VISIBLE, verify.findViewById(R.id.button_retry).getVisibility());
        assertNull(nextStarted());
    }

    @Test
    public void syncedUsersSignInBindTheDeviceAndSetUpALock() {
        // A null id key means the USER identity stores its account under none of the three checked
        // keys.
        String[][] users = { // account, password, identity, the id key it is stored under
                {"20150001", "sso123", "CH_SSO", "USER_ID"},
                {"lisi", "fca123", "DCHF_CLOUD", "FCA_USER_ID"},
                {"13800000004", "user123", "USER", null}};
        for (String[] u : users) {
            // Each round clears the server and both preference files, so an earlier user's binding
            // and keys cannot satisfy this one's asserts.
            BackendServer.reset();
            SysUtil.getSp().edit().clear().commit();
            lock().edit().clear().commit();

            assertEquals(LockSetupActivity.class, signIn(u[0], u[1]).getClass());
            SharedPreferences sp = SysUtil.getSp();
            assertFalse(sp.getString("X-CH-TouchC-Token", "").isEmpty());
            assertFalse(sp.getString("X_CH_TouchC_Token_VerifyCode", "").isEmpty());
            assertEquals(u[2], sp.getString("USER_IDENTITY", null));
            assertEquals(u[1], sp.getString("USER_PASSWORD", null));
            for (String key : new String[] {"USER_ID", "FCA_USER_ID", "SPM_USER_ID"}) {
                // The account must appear only under its own key: for lisi, FCA_USER_ID is "lisi"
                // while USER_ID and SPM_USER_ID stay null.
                assertEquals(u[2] + " " + key, key.equals(u[3]) ? u[0] : null, sp.getString(key, null));
            }
            assertEquals(u[0], BackendServer.deviceOwner(AppDriver.DEVICE_ID));
        }
        // signing in again on the device already bound to this account: the server answers 400, taken as bound
        assertEquals(LockSetupActivity.class, signIn("13800000004", "user123").getClass());
        assertEquals("13800000004", BackendServer.deviceOwner(AppDriver.DEVICE_ID));
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() {
        LoginActivity login = driver.launch(LoginActivity.class, null);
        TextView button = login.findViewById(R.id.login_btn_text);
        button.performClick();
        driver.settle();
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_userid_et, "20150001");
        button.performClick();
        driver.settle();
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast()); // no request answered over it
        // The button label stays at its first value because no request was sent.
        assertEquals("登录", button.getText().toString());

        type(login, R.id.login_password_et, "wrong");
        button.performClick();
        driver.settle();
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        // A failed request changes the label to its retry text and stores no token.
        assertEquals("重新登录", button.getText().toString());
        assertEquals("", SysUtil.getToken());
        assertNull(nextStarted());
    }

    @Test
    public void unsyncedAccountVerifiesItsPhoneBySmsThenSetsUpALock() {
        Activity verify = signIn("wangwu", "spm123");
        assertEquals(VerifyPhoneNumActivity.class, verify.getClass());
        assertEquals("SPM", SysUtil.getSp().getString("USER_IDENTITY", null));
        assertEquals("wangwu", SysUtil.getSp().getString("SPM_USER_ID", null));
        EditText phone = verify.findViewById(R.id.input_phonenum_et);
        assertEquals("13800000003", phone.getText().toString()); // prefilled from sso_fca_userinfo

        verify.findViewById(R.id.code_obtain).performClick();
        driver.settle();
        String code = BackendServer.lastSmsCode("13800000003");
        // The no-argument lookup returns the same code, so it was the last SMS sent.
        assertEquals(code, BackendServer.lastSmsCode());
        // The button starts its countdown at 59 right after the code is sent.
        assertEquals("获取（59）", ((TextView) verify.findViewById(R.id.code_obtain)).getText().toString());

        // Picks a code sure to differ from the real one, like the reset test does.
        type(verify, R.id.input_verify_code, code.equals("000000") ? "111111" : "000000");
        verify.findViewById(R.id.commit).performClick();
        driver.settle();
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(verify.isFinishing());

        type(verify, R.id.input_verify_code, code);
        verify.findViewById(R.id.commit).performClick();
        driver.settle();
        assertTrue(verify.isFinishing());
        // Verification also finishes the login screen through its static instance, so the back
        // stack does not return to it.
        assertTrue(LoginActivity.instance.isFinishing());
        assertEquals(LockSetupActivity.class, follow(verify).getClass());
    }

    /** Signs in through the login screen and returns the screen the app leaves the user on. */
    private Activity signIn(String account, String password) {
        LoginActivity login = driver.launch(LoginActivity.class, null);
        type(login, R.id.login_userid_et, account);
        type(login, R.id.login_password_et, password);
        login.findViewById(R.id.login_btn_text).performClick();
        driver.settle();
        return follow(login);
    }

    private Activity follow(Activity current) {
        return driver.follow(current, Duration.ofSeconds(1), activity -> { });
    }

    private static SharedPreferences lock() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("LOCK_CONTROL", Context.MODE_PRIVATE);
    }

    private static org.robolectric.shadows.ShadowTelephonyManager telephony() {
        return shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
    }

    /** Another account signs in on the server with this phone's device id and binds the device to itself. */
    private static void otherAccountBindsThisDevice(String account, String password) throws IOException {
        // Signs in as the other account with this phone's device id and reads the token from the
        // JSON answer.
        String token = JSONObject.parseObject(post("/ssoLogin", null, new JSONObject().fluentPut("account", account)
                .fluentPut("passWord", password).fluentPut("deviceId", AppDriver.DEVICE_ID))).getString("token");
        // Binding needs the other account's token in the same header the app uses.
        post("/bindDevice", token, new JSONObject().fluentPut("deviceId", AppDriver.DEVICE_ID));
        assertEquals(account, BackendServer.deviceOwner(AppDriver.DEVICE_ID));
    }

    private static String post(String path, String token, JSONObject body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BackendServer.BASE + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // The token header is sent only when given, since the sign-in call has none yet.
        if (token != null) {
            c.setRequestProperty("X-CH-TouchC-Token", token);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws an IOException from getInputStream on an error status, so a
        // refused call fails the test here.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
