/*
 * Drives the profile screen and every screen reached from it through Robolectric against the stub
 * backend. Each test signs in with a seeded account and checks the outcome in three places:
 * toasts, the app's shared preferences, and what the backend or storage now holds. The helpers
 * chain the steps. `profile` signs in and opens the screen, `open` turns a tap into the started
 * intent and launches that screen, `edit` fills the profile's edit dialog, and `waitForToast`
 * polls for results that arrive asynchronously. Screens that answer their caller have their result
 * handed back by hand with `receiveResult`.
 */
package com.syvovio.camp.personal;

import static com.syvovio.camp.AppDriver.nextStarted;
import static com.syvovio.camp.AppDriver.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.cloudencrypt.Blowfish;
import com.syvovio.camp.touchc.MainActivity;
import com.syvovio.camp.touchc.personal.detail.AccountBindActivity;
import com.syvovio.camp.touchc.personal.detail.AuthenticationActivity;
import com.syvovio.camp.touchc.personal.detail.ChangePhoneNumActivity;
import com.syvovio.camp.touchc.personal.detail.ChangePhoneNumCHActivity;
import com.syvovio.camp.touchc.personal.detail.PersonalInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.regex.Pattern;

import stubserver.BackendServer;
import stubserver.StorageApi;

/** The profile the personal tab's header opens and the screens it leads to: account, phone, e-mail, password, devices. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Every test gets its own driver, because JUnit creates a fresh instance of the class for each
     * test method.
     */
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        // The stub backend is started and reset, and the device prepared, before the app starts,
        // so the app's first requests already meet the reset server.
        BackendServer.start();
        BackendServer.reset();
        AppDriver.prepareDevice();
        driver.startApp();
    }

    @Test
    public void profileShowsTheUserAndEditsTheNicknameAndAddress() {
        PersonalInfoActivity profile = profile("20150001", "sso123");
        // The phone number is shown masked with its middle four digits hidden: 13800000001, the
        // number this account receives codes on, appears as 138****0001.
        assertTrue(AppDriver.texts(profile).containsAll(List.of("张三", "zhangsan@example.com", "138****0001", "示例集团")));

        // A value of only spaces counts as empty, so the input is trimmed before the check; the
        // dialog stays open and the same instance is reused for the next attempt.
        Dialog nickname = edit(profile, R.id.rl_user_name, "   ");
        assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
        edit(nickname, "小张");
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // An accepted edit closes the dialog and updates both the visible name and the stored
        // nickname.
        assertFalse(nickname.isShowing());
        assertEquals("小张", ((TextView) profile.findViewById(R.id.user_name)).getText().toString());
        assertEquals("小张", SysUtil.getSp().getString("CLOUD_USER_NICKNAME", ""));

        // Line breaks are removed from the address before it is stored, so the two-line input is
        // saved as one line.
        edit(profile, R.id.rl_user_address, "北京市朝阳区\n建国路1号");
        assertEquals("北京市朝阳区建国路1号", SysUtil.getSp().getString("CLOUD_USER_ADRESS", ""));

        // Overwriting the stored token makes the next request fail on the backend; the nickname
        // must then stay at the last accepted value.
        SysUtil.getSp().edit().putString("CLOUD_USER_TOKEN", "expired").commit();
        edit(profile, R.id.rl_user_name, "张三丰");
        assertEquals("令牌不合法", ShadowToast.getTextOfLatestToast());
        assertEquals("小张", SysUtil.getSp().getString("CLOUD_USER_NICKNAME", ""));
    }

    @Test
    public void avatarIsCroppedUploadedToTheStorageAndBecomesTheUsersAvatar() throws Exception {
        PersonalInfoActivity profile = profile("20150001", "sso123");
        Bitmap cropped = pickAndCrop(profile);
        // The upload runs in the background, so the test polls for its toast instead of settling
        // once.
        waitForToast("头像上传成功");
        String url = SysUtil.getSp().getString("CLOUD_USER_HEADURL", "");
        // `Pattern.quote` makes the base URL and path match literally; only the digits between
        // `c0001` and `.jpg` may vary.
        assertTrue(url, url.matches(Pattern.quote(BackendServer.BASE + "/files/c0001") + "\\d+\\.jpg"));
        try (InputStream stored = new URL(url).openStream();
             InputStream info = new URL(BackendServer.BASE + "/cloud_userinfo").openStream()) {
            // The storage serves exactly the bytes the app wrote to its temp head file, and the
            // backend's user info points its icon at that same URL.
            assertArrayEquals(Files.readAllBytes(new File(Constant.FilePath.TEMP_PATH, "c0001.head").toPath()), stored.readAllBytes());
            assertEquals(url, JSON.parseObject(new String(info.readAllBytes(), "UTF-8")).getString("iconURL"));
        }
        // The header image must now show the bitmap the crop step handed back.
        assertEquals(cropped, ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.circleImage)).getDrawable()).getBitmap());
    }

    @Test
    public void avatarTheStorageRefusesKeepsTheOldOne() {
        PersonalInfoActivity profile = profile("lisi", "fca123");
        StorageApi.revokeKey(); // the backend's upload tokens are no longer the storage's
        pickAndCrop(profile);
        waitForToast("头像上传失败!");
        // With the upload refused, the stored avatar URL stays at the backend's default for this
        // account.
        assertEquals(BackendServer.BASE + "/ssocucavatar/lisi", SysUtil.getSp().getString("CLOUD_USER_HEADURL", ""));
    }

    /** Picks a picture from the gallery through the header's menu and hands back its crop. */
    private Bitmap pickAndCrop(PersonalInfoActivity profile) {
        // The header row opens a popup menu; its pick button must start an `ACTION_PICK` gallery
        // intent.
        profile.findViewById(R.id.rl_user_head).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_pick_photo).performClick();
        Intent gallery = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Feeding the picked Uri back makes the app start a crop on that same Uri, asking for a
        // 150-pixel output width.
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(profile).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());
        assertEquals(150, crop.getIntExtra("outputX", 0));
        Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        // The crop result carries the bitmap in the `data` extra; the same object is returned so
        // callers can compare it with what the header shows.
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        return cropped;
    }

    @Test
    public void cloudUserBindsAnEnterpriseAccount() {
        PersonalInfoActivity profile = profile("13800000004", "user123");
        // This cloud account starts unverified, so the identity row leads to the
        // enterprise-account binding screen.
        assertTrue(AppDriver.texts(profile).contains("未认证"));
        Activity bind = open(profile, R.id.rl_identity_auth);
        type(bind, R.id.account, "20150001");
        type(bind, R.id.password, "wrong");
        bind.findViewById(R.id.commit).performClick();
        // `settle` lets the backend request and its callback finish before the toast is read.
        driver.settle();
        assertEquals("企业账号或密码错误", ShadowToast.getTextOfLatestToast());

        type(bind, R.id.password, "sso123");
        bind.findViewById(R.id.commit).performClick();
        driver.settle();
        assertEquals("认证成功", ShadowToast.getTextOfLatestToast());
        assertTrue(bind.isFinishing());
        // The identity is read straight from the named preferences file rather than through
        // `SysUtil.getSp`.
        assertEquals("CH_SSO", bind.getSharedPreferences("TouchC_Mobile_Shared", Context.MODE_PRIVATE)
                .getString("USER_IDENTITY", ""));
    }

    @Test
    public void phoneIsVerifiedBySmsThenTheNewOneIsBound() {
        PersonalInfoActivity profile = profile("20150001", "sso123");
        AuthenticationActivity verify = (AuthenticationActivity) open(profile, R.id.rl_change_phone);
        assertEquals("138****0001", ((TextView) verify.findViewById(R.id.phone_num)).getText().toString());
        verify.findViewById(R.id.code_obtain).performClick();
        driver.settle();
        // Requesting a code turns the button into a countdown, which reads 59 after the first
        // settle.
        assertEquals("获取（59）", ((TextView) verify.findViewById(R.id.code_obtain)).getText().toString());
        // The code is taken from the stub server's record of the last message sent to that number.
        type(verify, R.id.verify_code, BackendServer.lastSmsCode("13800000001"));
        verify.findViewById(R.id.commit).performClick();
        driver.settle();
        // A correct code starts the new-number screen and finishes the verification screen.
        ChangePhoneNumActivity change = (ChangePhoneNumActivity) open(verify, ChangePhoneNumActivity.class);
        assertTrue(verify.isFinishing());

        // The number the cloud-account test signs in with is already registered, so it is refused
        // and no code is sent.
        type(change, R.id.phone_num, "13800000004");
        change.findViewById(R.id.code_obtain).performClick();
        driver.settle();
        assertEquals("手机号已注册", ShadowToast.getTextOfLatestToast());
        type(change, R.id.phone_num, "13900000001");
        change.findViewById(R.id.code_obtain).performClick();
        driver.settle();
        type(change, R.id.verify_code, BackendServer.lastSmsCode("13900000001"));
        change.findViewById(R.id.commit).performClick();
        driver.settle();
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // After the change, the new number is stored in preferences and the change screen closes.
        assertEquals("13900000001", SysUtil.getSp().getString("CLOUD_USER_PHONENUMBER", ""));
        assertTrue(change.isFinishing());
    }

    @Test
    public void phoneChangeIsAlsoVerifiedByTheEnterpriseOrTheCloudPassword() {
        PersonalInfoActivity profile = profile("20150001", "sso123");
        Activity verify = open(profile, R.id.rl_change_phone);
        // The enterprise path opens the password screen with the enterprise account prefilled.
        verify.findViewById(R.id.change_phonenum_by_sso).performClick();
        Activity sso = open(verify, ChangePhoneNumCHActivity.class);
        assertEquals("20150001", ((TextView) sso.findViewById(R.id.sso_account)).getText().toString());
        type(sso, R.id.sso_password, "wrong");
        sso.findViewById(R.id.commit).performClick();
        driver.settle();
        // The verification screen stays usable after the enterprise path, so the cloud path is
        // driven from the same instance further down.
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        type(sso, R.id.sso_password, "sso123");
        sso.findViewById(R.id.commit).performClick();
        driver.settle();
        open(sso, ChangePhoneNumActivity.class);

        // The backend keeps the cloud password Blowfish-encrypted; seeding it this way makes the
        // plain value cloud123 the right answer on the cloud path.
        BackendServer.setCloudPassword("13800000001", new Blowfish("BLOWFISH_KEY_PLACEHOLDER").encryptString("cloud123"));
        verify.findViewById(R.id.change_phonenum_by_cloudaccount).performClick();
        Activity cloud = open(verify, ChangePhoneNumCHActivity.class);
        // On the cloud path the same screen class is prefilled with the phone number instead of
        // the enterprise account.
        assertEquals("13800000001", ((TextView) cloud.findViewById(R.id.sso_account)).getText().toString());
        type(cloud, R.id.sso_password, "cloud123");
        cloud.findViewById(R.id.commit).performClick();
        driver.settle();
        open(cloud, ChangePhoneNumActivity.class);
        // A successful cloud-password check also keeps that password in preferences.
        assertEquals("cloud123", SysUtil.getSp().getString("CLOUD_USER_PASSWORD", ""));
    }

    @Test
    public void emailIsBoundWithTheMailedCodeAndShownOnTheProfile() {
        PersonalInfoActivity profile = profile("20150001", "sso123");
        profile.findViewById(R.id.rl_user_email).performClick();
        // The started intent is kept so the e-mail screen's result can later be returned to the
        // profile under that same request.
        Intent asked = shadowOf(profile).getNextStartedActivity();
        Activity email = driver.launch(AppDriver.activityClass(asked), asked);
        type(email, R.id.email_num, "lisi@example.com");
        email.findViewById(R.id.code_obtain).performClick();
        driver.settle();
        // An address already bound to another account is refused before any code is sent.
        assertEquals("邮箱已注册", ShadowToast.getTextOfLatestToast());

        type(email, R.id.email_num, "zhang.san@example.org");
        email.findViewById(R.id.code_obtain).performClick();
        driver.settle();
        // The stub server records e-mailed codes under the address, just as it records SMS codes
        // under the number.
        type(email, R.id.verify_code, BackendServer.lastSmsCode("zhang.san@example.org"));
        email.findViewById(R.id.commit).performClick();
        driver.settle();
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals("zhang.san@example.org", SysUtil.getSp().getString("CLOUD_USER_EMAIL", ""));
        // The e-mail screen answers with result code 1001; passing that result back to the profile
        // refreshes the address it shows.
        assertEquals(1001, shadowOf(email).getResultCode());
        shadowOf(profile).receiveResult(asked, shadowOf(email).getResultCode(), shadowOf(email).getResultIntent());
        assertEquals("zhang.san@example.org", ((TextView) profile.findViewById(R.id.user_mail)).getText().toString());
    }

    @Test
    public void passwordIsCheckedThenChanged() {
        PersonalInfoActivity profile = profile("20150001", "sso123");
        BackendServer.setCloudPassword("13800000001", new Blowfish("BLOWFISH_KEY_PLACEHOLDER").encryptString("old12345"));
        Activity password = open(profile, R.id.changePassword);
        type(password, R.id.old_password, "old12345");
        type(password, R.id.new_password, "new12");
        password.findViewById(R.id.commit).performClick();
        // No settle is needed here: the length rule (6 to 20 characters, and new12 has 5) is
        // checked on the click itself, before any request.
        assertEquals("新密码必须为6~20位", ShadowToast.getTextOfLatestToast());
        type(password, R.id.new_password, "new12345");
        type(password, R.id.new_password_again, "new12346");
        password.findViewById(R.id.commit).performClick();
        // The repeat must match the new password; this is also checked locally.
        assertEquals("新密码两次输入不一致", ShadowToast.getTextOfLatestToast());
        type(password, R.id.new_password_again, "new12345");
        type(password, R.id.old_password, "old00000");
        password.findViewById(R.id.commit).performClick();
        // Only once both local checks pass does the old password reach the backend, which rejects
        // old00000.
        driver.settle();
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        type(password, R.id.old_password, "old12345");
        password.findViewById(R.id.commit).performClick();
        driver.settle();
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        assertTrue(password.isFinishing());
    }

    @Test
    public void devicesListTheOtherBoundPhonesAndOneIsUnbound() {
        PersonalInfoActivity profile = profile("20150001", "sso123");
        Activity devices = open(profile, R.id.deviceManage);
        // The current device is shown on its own at the top; the list below holds the other two
        // bound devices.
        assertEquals("Android 手机", ((TextView) devices.findViewById(R.id.device_name)).getText().toString());
        ListView others = devices.findViewById(R.id.listview);
        assertEquals(2, others.getAdapter().getCount());
        assertTrue(AppDriver.texts(devices).containsAll(List.of("华为 Mate 10", "2023-11-02 09:12:00", "小米 6")));

        // Tapping a row opens a popup whose delete button unbinds that device.
        others.performItemClick(others.getChildAt(0), 0, 0);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.btn_delete).performClick();
        driver.settle();
        assertEquals(1, others.getAdapter().getCount());
        assertTrue(AppDriver.texts(devices).contains("小米 6"));
        assertFalse(AppDriver.texts(devices).contains("华为 Mate 10"));
        // After the unbind, the backend reports no owner for the device id checked here.
        assertEquals(null, BackendServer.deviceOwner("860000000000002"));
    }

    @Test
    public void accountBindScreenShowsTheMaskedPhone() {
        driver.signIn("20150001", "sso123");
        // nothing in the app opens it: it is reached by its class name, as a NATIVE app's entrance
        Activity bind = driver.launch(AccountBindActivity.class, new Intent(RuntimeEnvironment.getApplication(), AccountBindActivity.class));
        assertEquals("138****0001", ((TextView) bind.findViewById(R.id.tv_phone)).getText().toString());
    }

    /** Signs in, opens the personal tab and taps its header. */
    private PersonalInfoActivity profile(String account, String password) {
        // Signing in lands on the main screen; the personal tab is selected there, and `settle`
        // lets it finish loading before its header is tapped.
        MainActivity main = driver.signIn(account, password);
        driver.waitFor(Duration.ofSeconds(1));
        main.findViewById(R.id.radio04).performClick();
        driver.settle();
        return (PersonalInfoActivity) open(main, R.id.rl_header);
    }

    /** Taps the entry and opens the screen it starts. */
    private Activity open(Activity screen, int entry) {
        // Intents started through the driver's own record are checked first; only when it has none
        // is the screen's shadow asked.
        screen.findViewById(entry).performClick();
        Intent started = nextStarted();
        if (started == null) {
            started = shadowOf(screen).getNextStartedActivity();
        }
        // The class to launch is taken from the started intent, so any screen the entry starts is
        // handled the same way.
        return driver.launch(AppDriver.activityClass(started), started);
    }

    /** Opens the screen of that class the given one has just started. */
    private Activity open(Activity screen, Class<? extends Activity> expected) {
        Intent started = shadowOf(screen).getNextStartedActivity();
        // The failure message carries the latest toast, so a refused request shows its reason when
        // nothing was started.
        assertTrue("nothing started; toast: " + ShadowToast.getTextOfLatestToast(), started != null);
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return driver.launch(expected, started);
    }

    /** Taps the profile row, types the value into the edit dialog and confirms; returns the dialog. */
    private Dialog edit(Activity profile, int row, String value) {
        profile.findViewById(row).performClick();
        // The dialog just shown by the row's click is the latest one Robolectric has recorded.
        Dialog dialog = ShadowDialog.getLatestDialog();
        edit(dialog, value);
        return dialog;
    }

    /**
     * Sets the dialog's text, confirms it, and settles so the backend's answer and its toast are
     * in place before the caller asserts.
     */
    private void edit(Dialog dialog, String value) {
        ((TextView) dialog.findViewById(R.id.edit_user)).setText(value);
        dialog.findViewById(R.id.positiveButton).performClick();
        driver.settle();
    }

    private void waitForToast(String toast) {
        // Checks for the toast and waits one second between checks, at most 30 times, stopping as
        // soon as it matches; a toast that appears after three waits ends the loop at second 3,
        // and the final assert reports the last toast seen if the wanted one never came.
        for (int second = 0; second < 30 && !toast.equals(ShadowToast.getTextOfLatestToast()); second++) {
            driver.waitFor(Duration.ofSeconds(1));
        }
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }
}
