/*
 * Signs in with two kinds of account and opens the screen the profile's identity row leads to,
 * which differs by account. The finance cloud card only shows rows the server fills, while the
 * group card masks the id and card numbers and leads to an edit screen. Each test starts the stub
 * backend, resets it and starts the app before anything is tapped, and card() does the shared
 * sign-in and navigation. Results between screens are handed over with receiveResult, and the card
 * is read again afterwards to see the saved changes.
 */
package com.syvovio.camp.personal;

import static com.syvovio.camp.AppDriver.nextStarted;
import static com.syvovio.camp.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.touchc.MainActivity;
import com.syvovio.camp.touchc.personal.detail.PersonalFCAInfoActivity;
import com.syvovio.camp.touchc.personal.detail.PersonalSSOEditInfoActivity;
import com.syvovio.camp.touchc.personal.detail.PersonalSSOEditPhoneNumActivity;
import com.syvovio.camp.touchc.personal.detail.PersonalSSOInfoActivity;
import com.syvovio.camp.touchc.personal.detail.addpicker.CustomWheelViewActivity;
import com.syvovio.camp.touchc.personal.detail.addpicker.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import stubserver.BackendServer;

/** The employee cards the profile's identity row opens, and the group card's editing. */
@RunWith(RobolectricTestRunner.class)
public class EmployeeCardTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own driver and no
     * screen state carries over.
     */
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        // The backend must be running and reset before the app starts, so every test sees the same
        // stub accounts and no SMS codes from earlier tests.
        BackendServer.start();
        BackendServer.reset();
        AppDriver.prepareDevice();
        driver.startApp();
    }

    @Test
    public void financeCloudUserSeesTheRowsTheServerFills() {
        Activity card = card("lisi", "fca123");
        // The card's class shows which account path the identity row took.
        assertEquals(PersonalFCAInfoActivity.class, card.getClass());
        List<String> texts = AppDriver.texts(card);
        assertTrue(texts.toString(), texts.containsAll(List.of("lisi", "李四", "E0002", "财务共享中心", "lisi@example.com",
                "13800000002")));
        // This account has no tenant name, so the company row is hidden rather than shown empty.
        assertEquals(View.GONE, card.findViewById(R.id.rl_user_company).getVisibility()); // no tenant name
    }

    @Test
    public void groupUserSeesTheCardMaskedAndEditsItsPhonesAndAccounts() {
        Activity card = card("20150001", "sso123");
        assertEquals(PersonalSSOInfoActivity.class, card.getClass());
        List<String> texts = AppDriver.texts(card);
        // The id number keeps its first five and last three digits, and the card number only its
        // last four. The other values are shown as the server sent them.
        assertTrue(texts.toString(), texts.containsAll(List.of("张三", "20150001", "11010**********234", "***************3445",
                "13800000001", "010-88880001", "010-88880000", "信息技术部", "工程师", "北京市海淀区中关村大街1号", "QQ", "10001")));
        assertEquals(View.GONE, card.findViewById(R.id.rl_user_spare_mobile).getVisibility()); // "[]": none

        card.findViewById(R.id.bt_edit1).performClick();
        // nextStarted takes the intent the card just queued, so the edit screen gets the same
        // extras the card passed.
        Intent editing = nextStarted();
        assertEquals(PersonalSSOEditInfoActivity.class.getName(), editing.getComponent().getClassName());
        Activity edit = driver.launch(PersonalSSOEditInfoActivity.class, editing);
        assertEquals("010-88880001", ((EditText) edit.findViewById(R.id.user_phonenumber_office)).getText().toString());
        // The spare mobile starts empty, so only its hint shows.
        assertEquals("请输入备用手机号码", ((EditText) edit.findViewById(R.id.user_spare_mobile)).getHint().toString());
        // Spaces typed here are gone after saving: the card later shows the same digits with no
        // spaces.
        type(edit, R.id.user_spare_mobile, "139 0000 0002");

        edit.findViewById(R.id.tv_add_other).performClick();
        Intent picking = shadowOf(edit).getNextStartedActivity();
        Activity picker = driver.launch(CustomWheelViewActivity.class, picking);
        ((WheelView) picker.findViewById(R.id.wheel)).setValue(2);
        picker.findViewById(R.id.btn_confirm).performClick();
        assertEquals("微信", shadowOf(picker).getResultIntent().getStringExtra("wheelvalue"));
        // The picker's result is fed to the edit screen by hand. The edit screen then appends a
        // key and value row to ll_add, so the newest row is the last child.
        shadowOf(edit).receiveResult(picking, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ViewGroup added = edit.findViewById(R.id.ll_add);
        View wechat = added.getChildAt(added.getChildCount() - 1);
        assertEquals("微信", ((TextView) wechat.findViewById(R.id.tv_key)).getText().toString());
        ((EditText) wechat.findViewById(R.id.tv_value)).setText("zhangsan_wx微信");
        // The value field drops the trailing Chinese characters of the set text and keeps the
        // rest.
        assertEquals("zhangsan_wx", ((EditText) wechat.findViewById(R.id.tv_value)).getText().toString());

        // Saving sends the edits to the backend, and settle lets the reply arrive before the toast
        // and finishing are checked.
        edit.findViewById(R.id.bt_save).performClick();
        driver.settle();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        // the card reloads on the app's broadcast and shows what was saved
        texts = AppDriver.texts(card);
        assertTrue(texts.toString(), texts.containsAll(List.of("13900000002", "QQ", "10001", "微信", "zhangsan_wx")));
        // Now that a spare mobile is saved, its row shows.
        assertEquals(View.VISIBLE, card.findViewById(R.id.rl_user_spare_mobile).getVisibility());
    }

    @Test
    public void groupUsersMobileIsChangedWithAnSmsCode() {
        Activity card = card("20150001", "sso123");
        card.findViewById(R.id.bt_edit1).performClick();
        Activity edit = driver.launch(PersonalSSOEditInfoActivity.class, nextStarted());
        edit.findViewById(R.id.rl_user_phonenumber).performClick();
        Intent changing = shadowOf(edit).getNextStartedActivity();
        Activity phone = driver.launch(PersonalSSOEditPhoneNumActivity.class, changing);
        // The phone screen opens with the current mobile filled in.
        assertEquals("13800000001", ((TextView) phone.findViewById(R.id.phone_num)).getText().toString());

        type(phone, R.id.phone_num, "13900000003");
        // Requesting a code makes the backend record one for the new number, which lastSmsCode
        // then returns.
        phone.findViewById(R.id.code_obtain).performClick();
        driver.settle();
        // Picks a code sure to differ from the real one: ones when the sent code is all zeros,
        // otherwise all zeros.
        type(phone, R.id.verify_code, "000000".equals(BackendServer.lastSmsCode("13900000003")) ? "111111" : "000000");
        phone.findViewById(R.id.commit).performClick();
        driver.settle();
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // The real code for the number just requested.
        type(phone, R.id.verify_code, BackendServer.lastSmsCode("13900000003"));
        phone.findViewById(R.id.commit).performClick();
        driver.settle();
        assertEquals("变更手机号码成功", ShadowToast.getTextOfLatestToast());
        // On success the phone screen sets result code 21, which is handed on to the edit screen.
        assertEquals(21, shadowOf(phone).getResultCode());
        shadowOf(edit).receiveResult(changing, shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());
        assertEquals("13900000003", ((TextView) edit.findViewById(R.id.user_phonenumber)).getText().toString());
        // The card updates as well, and the old mobile no longer appears on it.
        assertTrue(AppDriver.texts(card).contains("13900000003"));
        assertFalse(AppDriver.texts(card).contains("13800000001"));
    }

    /** Signs in, opens the profile from the personal tab and taps its identity row. */
    private Activity card(String account, String password) {
        MainActivity main = driver.signIn(account, password);
        driver.waitFor(Duration.ofSeconds(1));
        main.findViewById(R.id.radio04).performClick();
        driver.settle();
        main.findViewById(R.id.rl_header).performClick();
        // The header starts the profile screen, whose class is read from the queued intent rather
        // than named here.
        Activity profile = driver.launch(AppDriver.activityClass(nextStarted()), null);
        profile.findViewById(R.id.rl_identity_auth).performClick();
        Intent opened = nextStarted();
        // The card's class depends on the account type, so it is taken from the started intent.
        // That intent is also passed so the card gets its extras.
        return driver.launch(AppDriver.activityClass(opened), opened);
    }
}
