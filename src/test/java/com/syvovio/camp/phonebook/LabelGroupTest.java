/*
 * Drives the phonebook's label-group screens through Robolectric against the stub backend and its
 * phonebook data. `PhonebookTabTest`'s helpers reach the phonebook tab, launch the screen a tap
 * started, and read a contact's labels. Every test resets both the server and the phonebook data
 * before starting the app. Screens that answer their caller have their result codes handed back by
 * hand with `receiveResult`, and `PhonebookApi.labelGroups` reads what the backend stored.
 */
package com.syvovio.camp.phonebook;

import static com.syvovio.camp.phonebook.PhonebookTabTest.labels;
import static com.syvovio.camp.phonebook.PhonebookTabTest.next;
import static com.syvovio.camp.phonebook.PhonebookTabTest.phonebookTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.product.phonebook.main.contact.ContactDetailActivity;
import com.syvovio.camp.product.phonebook.main.label.AddMemberActivity;
import com.syvovio.camp.product.phonebook.main.label.CreateLabelGroupActivity;
import com.syvovio.camp.product.phonebook.main.label.EditContactLabelActivity;
import com.syvovio.camp.product.phonebook.main.label.EditLabelGroupActivity;
import com.syvovio.camp.product.phonebook.main.label.LabelGroupListActivity;
import com.syvovio.camp.touchc.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.BackendServer;
import stubserver.PhonebookApi;

/** Label groups: the list (J8), a new group (J9), editing and deleting one (J10) and a contact's labels (J11). */
@RunWith(RobolectricTestRunner.class)
public class LabelGroupTest {
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        BackendServer.reset();
        AppDriver.prepareDevice();
        // Phonebook data is reset after the server so seeded groups and contacts are back in place
        // before the app loads them.
        PhonebookTabTest.resetPhonebookData();
        driver.startApp();
    }

    @Test
    public void newGroupIsMadeFromPickedMembersAndListed() {
        LabelGroupListActivity groups = labelGroups();
        // Each group is listed with its member count beside its name.
        assertTrue(AppDriver.texts(groups).containsAll(List.of("项目组", "2人", "同事", "1人")));

        groups.findViewById(R.id.btn_addgroup).performClick();
        Intent toPicker = shadowOf(groups).getNextStartedActivity();
        AddMemberActivity picker = driver.launch(AddMemberActivity.class, toPicker);
        ListView favourites = picker.findViewById(R.id.listview_common_contact);
        // A null view is enough here: the favourites list selects by position, so rows 0 and 1 are
        // picked.
        favourites.performItemClick(null, 0, 0);
        favourites.performItemClick(null, 1, 1);
        picker.findViewById(R.id.iv_save).performClick();
        Intent toCreate = shadowOf(picker).getNextStartedActivity();
        CreateLabelGroupActivity create = driver.launch(CreateLabelGroupActivity.class, toCreate);
        // The create screen shows how many members were picked and lists them.
        assertTrue(AppDriver.texts(create).containsAll(List.of("成员（2人）", "孙七", "周八")));

        AppDriver.type(create, R.id.et_name, "项目组");
        create.findViewById(R.id.iv_save).performClick();
        driver.settle();
        // A name already in use is refused and the create screen stays open for another name.
        assertEquals("标签组名称已存在，请重新输入", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());

        AppDriver.type(create, R.id.et_name, "读书会");
        create.findViewById(R.id.iv_save).performClick();
        driver.settle();
        // Results travel back one step at a time: create answers the picker with 30, the picker
        // then answers with 10 and finishes, and the group list reloads on receiving 10.
        assertEquals(30, shadowOf(create).getResultCode());
        shadowOf(picker).receiveResult(toCreate, 30, shadowOf(create).getResultIntent());
        assertEquals(10, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());
        shadowOf(groups).receiveResult(toPicker, 10, shadowOf(picker).getResultIntent());
        driver.settle();
        assertTrue(AppDriver.texts(groups).containsAll(List.of("项目组", "同事", "读书会")));
        // The backend now holds the new group with both picked members counted.
        assertTrue(PhonebookApi.labelGroups("20150001").contains(
                "\"name\":\"读书会\",\"count\":2"));
    }

    @Test
    public void groupIsRenamedWithItsMembersKeptAndDeletedAfterTheConfirmation() {
        LabelGroupListActivity groups = labelGroups();
        ((ListView) groups.findViewById(R.id.lv_labelgroup)).performItemClick(null, 0, 0);
        EditLabelGroupActivity edit = driver.launch(EditLabelGroupActivity.class,
                shadowOf(groups).getNextStartedActivity());
        assertTrue(AppDriver.texts(edit).containsAll(List.of("项目组", "成员（2人）", "孙七", "David")));

        AppDriver.type(edit, R.id.et_name, "项目一组");
        edit.findViewById(R.id.iv_save).performClick();
        driver.settle();
        // Saving the rename answers the list with 10, the same code creating a group ends with.
        assertEquals(10, shadowOf(edit).getResultCode());
        // the members go back under their own names ("David" holds "id")
        String saved = PhonebookApi.labelGroups("20150001");
        assertTrue(saved, saved.contains("{\"openId\":\"20150006\",\"name\":\"David\"}") && saved.contains("项目一组"));

        ((ListView) groups.findViewById(R.id.lv_labelgroup)).performItemClick(null, 1, 1);
        edit = driver.launch(EditLabelGroupActivity.class, shadowOf(groups).getNextStartedActivity());
        edit.findViewById(R.id.tv_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // In this dialog the confirming button is the one with the negative id, labelled 确定.
        assertEquals("确定", ((android.widget.Button) confirm.findViewById(R.id.negativeButton)).getText().toString());
        confirm.findViewById(R.id.negativeButton).performClick();
        driver.settle();
        // Deleting also answers with 10, and the group is gone from the backend.
        assertEquals(10, shadowOf(edit).getResultCode());
        assertFalse(PhonebookApi.labelGroups("20150001").contains("同事"));
    }

    @Test
    public void contactLabelsAreChosenAndANewGroupIsMadeFromTheDetail() {
        MainActivity main = phonebookTab(driver);
        ((ListView) main.findViewById(R.id.listview_common_contact)).performItemClick(null, 0, 0);
        ContactDetailActivity detail = next(driver, main, ContactDetailActivity.class);
        driver.settle();
        // The first favourite contact starts with a single label.
        assertEquals(List.of("项目组"), labels(detail));

        detail.findViewById(R.id.btn_enter_label).performClick();
        Intent toLabels = shadowOf(detail).getNextStartedActivity();
        EditContactLabelActivity edit = driver.launch(EditContactLabelActivity.class, toLabels);
        ViewGroup all = edit.findViewById(R.id.ll_all_label);
        // There is one row per existing group, each starting with a checkbox.
        assertEquals(2, all.getChildCount());
        CheckBox project = (CheckBox) ((ViewGroup) all.getChildAt(0)).getChildAt(0);
        // A label the contact already holds is shown checked and cannot be clicked, so it cannot
        // be removed here.
        assertTrue(project.isChecked() && !project.isClickable());
        ((CheckBox) ((ViewGroup) all.getChildAt(1)).getChildAt(0)).performClick();

        // a new group under a name already taken is refused with the server's reason
        AppDriver.type(edit, R.id.et_addlabel, "同事");
        edit.findViewById(R.id.btn_addgroup).performClick();
        driver.settle();
        // The toast carries the backend's own wording for a taken name.
        assertEquals("标签组名称已存在", ShadowToast.getTextOfLatestToast());

        AppDriver.type(edit, R.id.et_addlabel, "羽毛球");
        edit.findViewById(R.id.btn_addgroup).performClick();
        driver.settle();
        // Creating the new group answers the detail screen with 2, and the detail then shows all
        // three labels in order.
        assertEquals(2, shadowOf(edit).getResultCode());
        shadowOf(detail).receiveResult(toLabels, 2, shadowOf(edit).getResultIntent());
        driver.settle();
        assertEquals(List.of("项目组", "同事", "羽毛球"), labels(detail));
    }

    /** A member without an avatar gets a drawn one in a colour of the six by his number (20150003: the sixth). */
    @Test
    public void drawnAvatarTakesItsColourByTheMemberNumber() {
        LabelGroupListActivity groups = labelGroups();
        ListView list = groups.findViewById(R.id.lv_labelgroup);
        // The row view is built straight from the adapter, so its icon can be read without laying
        // out the list.
        View row = list.getAdapter().getView(1, null, list);
        ImageView icon = row.findViewById(R.id.im_icongroup);
        // Robolectric records how a bitmap was drawn in its description, so the colour used shows
        // up there as an integer.
        String drawn = shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getDescription();
        assertTrue(drawn, drawn.contains("-3371009"));
    }

    /** After a failed load, a successful retry hides the failure panel. */
    @Test
    public void retryAfterAFailedLoadShowsTheGroups() {
        MainActivity main = phonebookTab(driver);
        // Stopping the server makes the first load fail, which must raise the failure toast and
        // show the failure panel.
        BackendServer.stop();
        main.findViewById(R.id.rl_label).performClick();
        LabelGroupListActivity groups = next(driver, main, LabelGroupListActivity.class);
        assertEquals("获取标签组失败", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, groups.findViewById(R.id.ll_loadfailed).getVisibility());

        BackendServer.start();
        // After the server is back, the refresh button reloads the groups and hides the panel.
        groups.findViewById(R.id.btn_refreash).performClick();
        driver.settle();
        assertEquals(View.GONE, groups.findViewById(R.id.ll_loadfailed).getVisibility());
        assertTrue(AppDriver.texts(groups).containsAll(List.of("项目组", "同事")));
    }

    /**
     * Opens the phonebook tab, taps its label entry and settles until the group list has loaded.
     */
    private LabelGroupListActivity labelGroups() {
        MainActivity main = phonebookTab(driver);
        main.findViewById(R.id.rl_label).performClick();
        LabelGroupListActivity groups = next(driver, main, LabelGroupListActivity.class);
        driver.settle();
        return groups;
    }
}
