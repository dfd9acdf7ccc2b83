/*
 * Robolectric tests walk through the cloud account screens against the stub backend: sign-in from
 * the login screen, registration with an SMS code, and a password reset. The app moves between
 * screens by starting activities, and the tests follow it by hand. open pops the next started
 * intent, checks its class and launches it through the driver. signIn fills the cloud login form
 * and launches whatever screen comes next. Every click that reaches the server is followed by
 * driver.settle. Where no screen started, the latest toast text is put in the failure message to
 * show the reason.
 */
package com.syvovio.camp;

import static com.syvovio.camp.AppDriver.activityClass;
import static com.syvovio.camp.AppDriver.nextStarted;
import static com.syvovio.camp.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.cloudencrypt.Blowfish;
import com.syvovio.camp.touchc.login.CloudForgotPasswodActivity;
import com.syvovio.camp.touchc.login.CloudLoginActivity;
import com.syvovio.camp.touchc.login.CloudRegisterActivity;
import com.syvovio.camp.touchc.login.CloudSetPasswordActivity;
import com.syvovio.camp.touchc.login.LockSetupActivity;
import com.syvovio.camp.touchc.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/** The cloud account: sign-in from the login screen, registration, and a forgotten password reset. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {
    /**
     * The phone of the seeded USER account, whose cloud user id the tests expect to be c0004.
     */
    private static final String USER_PHONE = "13800000004";
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        AppDriver.prepareDevice();
        driver.startApp();
    }

    @Test
    public void cloudUserSignsInFromTheLoginScreenAndIsAskedForALockPattern() {
        // the USER account's cloud password, in the form the client sends it
        BackendServer.setCloudPassword(USER_PHONE, new Blowfish("BLOWFISH_KEY_PLACEHOLDER").encryptString("user123"));
        Activity login = driver.launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login.findViewById(R.id.login_by_cloud).performClick();
        // The cloud login button started CloudLoginActivity; open checks that and launches it.
        Activity cloud = open(CloudLoginActivity.class);

        Activity after = signIn(cloud, USER_PHONE, "user123");
        assertEquals(LockSetupActivity.class, after.getClass());
        // The cloud login screen finishes itself once it hands over to the lock setup.
        assertTrue(cloud.isFinishing());
        SharedPreferences sp = SysUtil.getSp();
        assertEquals("c0004", sp.getString("CLOUD_USER_ID", ""));
        assertEquals(USER_PHONE, sp.getString("CLOUD_USER_PHONENUMBER", ""));
        assertFalse(sp.getString("CLOUD_USER_TOKEN", "").isEmpty());
        assertFalse(sp.getString("X-CH-TouchC-Token", "").isEmpty());
        assertFalse(sp.getString("X_CH_TouchC_Token_VerifyCode", "").isEmpty());
        assertEquals("USER", sp.getString("USER_IDENTITY", ""));
        // Signing in also binds this test device to the phone on the server.
        assertEquals(USER_PHONE, BackendServer.deviceOwner(AppDriver.DEVICE_ID));
    }

    @Test
    public void registrationChecksThePhoneSendsACodeAndItsPasswordSignsIn() {
        String phone = "13900000009";
        Activity cloud = driver.launch(CloudLoginActivity.class, null);
        cloud.findViewById(R.id.register_text).performClick();
        Activity register = open(CloudRegisterActivity.class);

        // a phone already registered gets no code
        type(register, R.id.input_phonenum_et, USER_PHONE);
        register.findViewById(R.id.code_obtain).performClick();
        driver.settle();
        assertEquals("手机号已注册", ShadowToast.getTextOfLatestToast());
        // No code recorded for an already registered phone shows that the app stopped before
        // asking for an SMS.
        assertNull(BackendServer.lastSmsCode(USER_PHONE));

        type(register, R.id.input_phonenum_et, phone);
        register.findViewById(R.id.code_obtain).performClick();
        driver.settle();
        String code = BackendServer.lastSmsCode(phone);
        assertTrue(code != null);
        type(register, R.id.input_verify_code, code);
        type(register, R.id.input_password, "abc12345");
        register.findViewById(R.id.btn_register).performClick();
        driver.settle();
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertTrue(register.isFinishing());

        // After registration the app starts the cloud login screen again, where the new password
        // must work.
        Activity after = signIn(open(CloudLoginActivity.class), phone, "abc12345");
        assertEquals(LockSetupActivity.class, after.getClass());
        assertEquals(phone, SysUtil.getSp().getString("CLOUD_USER_PHONENUMBER", ""));
        // The device becomes bound to the newly registered phone, replacing no earlier owner since
        // setUp reset the server.
        assertEquals(phone, BackendServer.deviceOwner(AppDriver.DEVICE_ID));
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCodeAndSignsInWithTheNewOne() {
        Activity cloud = driver.launch(CloudLoginActivity.class, null);
        cloud.findViewById(R.id.forgotpassword_text).performClick();
        Activity forgot = open(CloudForgotPasswodActivity.class);
        type(forgot, R.id.input_phonenum_et, USER_PHONE);
        forgot.findViewById(R.id.code_obtain).performClick();
        driver.settle();
        String code = BackendServer.lastSmsCode(USER_PHONE);
        assertTrue(code != null);

        // a wrong code keeps the user here
        type(forgot, R.id.input_verify_code, code.equals("123456") ? "654321" : "123456");
        forgot.findViewById(R.id.commit).performClick();
        driver.settle();
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // No started activity means the wrong code left the user on the reset screen.
        assertNull(nextStarted());

        type(forgot, R.id.input_verify_code, code);
        forgot.findViewById(R.id.commit).performClick();
        driver.settle();
        Activity set = open(CloudSetPasswordActivity.class);
        // The reset screen passes the phone on to the set-password screen as the "phone" extra.
        assertEquals(USER_PHONE, set.getIntent().getStringExtra("phone"));
        type(set, R.id.input_first_password, "newpass1");
        type(set, R.id.input_second_password, "newpass1");
        set.findViewById(R.id.commit).performClick();
        driver.settle();
        // Setting the new password signs the user in at once and leads straight to the lock setup.
        assertEquals(LockSetupActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("c0004", SysUtil.getSp().getString("CLOUD_USER_ID", ""));
        assertFalse(SysUtil.getSp().getString("X-CH-TouchC-Token", "").isEmpty());

        // the old password no longer signs in; the new one does
        Activity again = driver.launch(CloudLoginActivity.class, null);
        type(again, R.id.login_userid_et, USER_PHONE);
        type(again, R.id.login_password_et, "user123");
        again.findViewById(R.id.commit).performClick();
        driver.settle();
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        // The same screen then accepts the new password, and signIn follows it to the lock setup.
        assertEquals(LockSetupActivity.class, signIn(again, USER_PHONE, "newpass1").getClass());
    }

    /** Fills in the cloud login screen, taps the login button and opens the screen the app starts. */
    private Activity signIn(Activity cloudLogin, String account, String password) {
        type(cloudLogin, R.id.login_userid_et, account);
        type(cloudLogin, R.id.login_password_et, password);
        cloudLogin.findViewById(R.id.commit).performClick();
        driver.settle();
        Intent intent = nextStarted();
        // A null intent means the sign-in failed; the toast in the message says why.
        assertTrue("no screen started; toast: " + ShadowToast.getTextOfLatestToast(), intent != null);
        // activityClass turns the intent's component into a class, so any screen the app picks can
        // be launched.
        return driver.launch(activityClass(intent), intent);
    }

    /** Launches the screen the app just started, which must be of the given class. */
    private <T extends Activity> T open(Class<T> expected) {
        Intent intent = nextStarted();
        assertTrue("expected " + expected.getSimpleName() + "; toast: " + ShadowToast.getTextOfLatestToast(),
                intent != null);
        // Comparing by class name fails with a clear message before the launch would cast to the
        // wrong type.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return driver.launch(expected, intent);
    }
}
