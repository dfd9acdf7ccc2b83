/*
 * Exercises the phonebook tab of MainActivity and the screens it opens against BackendServer and
 * the phonebook's local databases. Those screens are the unit tree, the contact detail, search,
 * and the StartActivity entry. setUp resets the server, the device and the local data before the
 * app starts. Each test then signs in (phonebookTab also switches to the tab) and walks screen to
 * screen. next() launches whatever activity the previous screen started and checks its class. The
 * remaining helpers read list rows, labels and history into plain string lists so assertions
 * compare whole lists.
 */
package com.syvovio.camp.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.phonebook.bean.AllLabelBean;
import com.syvovio.camp.product.phonebook.bean.CommonContactBean;
import com.syvovio.camp.product.phonebook.bean.GroupContactBean;
import com.syvovio.camp.product.phonebook.bean.ORGBean;
import com.syvovio.camp.product.phonebook.bean.SearchHistoryBean;
import com.syvovio.camp.product.phonebook.connect.StartActivity;
import com.syvovio.camp.product.phonebook.main.contact.ContactDetailActivity;
import com.syvovio.camp.product.phonebook.main.group.GroupContactActivity;
import com.syvovio.camp.product.phonebook.main.search.SearchActivity;
import com.syvovio.camp.touchc.MainActivity;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.BackendServer;
import stubserver.PhonebookApi;

/** The phonebook tab (J1), the unit tree (J3, J4), favourites (J5, J12), search (J6) and the legacy entry (J2). */
@RunWith(RobolectricTestRunner.class)
public class PhonebookTabTest {
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        BackendServer.reset();
        AppDriver.prepareDevice();
        // Local data is reset before startApp so the app opens on the shipped data, not on what an
        // earlier test saved.
        resetPhonebookData();
        driver.startApp();
    }

    /** Puts the phonebook's local data back as shipped (the database files outlive one test). */
    static void resetPhonebookData() throws Exception {
        if (new File(Constant.FilePath.DB_PATH, "PhoneBookV4.CHDB").exists()) {
            DbUtils db = SysUtil.getDb("PhoneBookV4.CHDB");
            db.delete(ORGBean.class, WhereBuilder.b("org_id", "=", "D130"));
            db.deleteAll(CommonContactBean.class);
            db.deleteAll(GroupContactBean.class);
            db.deleteAll(AllLabelBean.class);
        }
        SysUtil.getDb("TouchCV3.CHDB").deleteAll(SearchHistoryBean.class);
    }

    @Test
    public void tabShowsTheDepartmentAndFavouritesAndOpensTheUnitTreeWhichRefreshes() throws Exception {
        MainActivity main = phonebookTab(driver);
        List<String> texts = AppDriver.texts(main);
        assertTrue(texts.toString(), texts.containsAll(List.of("信息技术部", "特别关注（2人）", "孙七", "周八")));
        // the organisation database was copied from the shipped asset
        assertEquals(6, SysUtil.getDb("PhoneBookV4.CHDB").findAll(ORGBean.class).size());

        main.findViewById(R.id.rl_department).performClick();
        GroupContactActivity tree = next(driver, main, GroupContactActivity.class);
        driver.settle();
        assertEquals("本单位组织通讯录", text(tree, R.id.textView1));
        // The refresh button shows when the tree is opened from the tab; when it is opened from
        // search it is gone.
        assertEquals(View.VISIBLE, tree.findViewById(R.id.iv_refresh).getVisibility());
        // the sub-units of D100, then its own staff from the search service; 孙七 is a favourite
        assertEquals(List.of("软件开发组", "运维保障组", "张三", "孙七"), rows(tree));
        assertTrue(row(tree, 3).isCollect());

        ListView list = tree.findViewById(R.id.listView1);
        list.performItemClick(null, 0, 0);
        driver.settle();
        // Clicking a unit row expands its staff in place right after it; clicking it again
        // collapses them.
        assertEquals(List.of("软件开发组", "吴九", "郑十", "运维保障组", "张三", "孙七"), rows(tree));
        list.performItemClick(null, 0, 0);
        assertEquals(List.of("软件开发组", "运维保障组", "张三", "孙七"), rows(tree));

        tree.findViewById(R.id.iv_refresh).performClick();
        // The tip is visible while the refresh request runs and hidden once settle lets it finish.
        assertEquals(View.VISIBLE, tree.findViewById(R.id.l_tip).getVisibility());
        driver.settle();
        assertEquals(View.GONE, tree.findViewById(R.id.l_tip).getVisibility());
        assertEquals("数据更新完成", ShadowToast.getTextOfLatestToast());
        // The refresh brings a third sub-unit that the local data did not have before.
        assertEquals(List.of("软件开发组", "运维保障组", "测试组", "张三", "孙七"), rows(tree));
    }

    @Test
    public void starsInTheTreeAndOnTheDetailChangeTheFavouritesEverywhere() {
        MainActivity main = phonebookTab(driver);
        main.findViewById(R.id.rl_department).performClick();
        GroupContactActivity tree = next(driver, main, GroupContactActivity.class);
        driver.settle();

        // the star of 张三's row adds him on the server and in the tab
        ListView list = tree.findViewById(R.id.listView1);
        // getView(2, null, list) builds a fresh row for position 2 with the adapter's listeners,
        // so clicking its star reaches the same code as a tap in the list.
        View row = list.getAdapter().getView(2, null, list);
        row.findViewById(R.id.cb_collect).performClick();
        driver.settle();
        assertEquals("收藏成功!", ShadowToast.getTextOfLatestToast());
        assertTrue(row(tree, 2).isCollect());
        assertTrue(AppDriver.texts(main).contains("特别关注（3人）"));
        // The starred row holds id 20150001, the signed-in user's own id, so the server's
        // favourites for 20150001 now include it.
        assertTrue(PhonebookApi.favouriteIds("20150001").contains("20150001"));

        // 孙七's detail takes the star off; the tree and the tab follow
        list.performItemClick(null, 3, 3);
        Intent toDetail = shadowOf(tree).getNextStartedActivity();
        // The detail is started for a result with request code 1.
        assertEquals(1, shadowOf(tree).getNextStartedActivityForResult().requestCode);
        ContactDetailActivity detail = driver.launch(ContactDetailActivity.class, toDetail);
        assertEquals("孙七", text(detail, R.id.pb_tv_name));
        assertEquals("工程师", text(detail, R.id.tv_position));
        assertEquals(List.of("项目组"), labels(detail));
        CheckBox star = detail.findViewById(R.id.cb_collection);
        assertTrue(star.isChecked());
        star.performClick();
        driver.settle();
        assertFalse(star.isChecked());
        // Unstarring sets result code 2 on the detail.
        assertEquals(2, shadowOf(detail).getResultCode());
        // Robolectric does not pass results between separately launched activities, so the
        // detail's result is delivered to the tree by hand.
        shadowOf(tree).receiveResult(toDetail, 2, shadowOf(detail).getResultIntent());
        assertFalse(row(tree, 3).isCollect());
        assertFalse(PhonebookApi.favouriteIds("20150001").contains("20150002"));
        List<String> texts = AppDriver.texts(main);
        // The tab's favourites drop to two and the unstarred person is gone, with no reload of the
        // tab.
        assertTrue(texts.toString(), texts.contains("特别关注（2人）") && !texts.contains("孙七"));
    }

    @Test
    public void searchFindsPeopleOnTheServerAndUnitsLocallyAndKeepsTheHistory() {
        MainActivity main = phonebookTab(driver);
        main.findViewById(R.id.iv_search).performClick();
        SearchActivity search = next(driver, main, SearchActivity.class);
        // A new search screen starts in contact (person) mode.
        assertEquals("联系人", text(search, R.id.tv_search_type));

        AppDriver.type(search, R.id.editText1, "郑");
        search.findViewById(R.id.tv_search).performClick();
        driver.settle();
        // A person result shows the count and the person's unit.
        assertTrue(AppDriver.texts(search).containsAll(List.of("当前显示条数：1", "郑十", "软件开发组")));
        ((ListView) search.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        // The detail receives the person's id under the extra "PERNR".
        assertEquals("20150005", next(driver, search, ContactDetailActivity.class).getIntent().getStringExtra("PERNR"));

        // a keyword with a reserved character finds nothing without asking the server
        AppDriver.type(search, R.id.editText1, "郑_");
        search.findViewById(R.id.tv_search).performClick();
        driver.settle();
        // settle runs, yet the count is zero.
        assertTrue(AppDriver.texts(search).contains("当前显示条数：0"));

        search.findViewById(R.id.ll_search_type).performClick();
        // The type chooser is a popup window; Robolectric's latest popup gives its content view,
        // whose struct item switches to unit search.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.struct).performClick();
        assertEquals("组织", text(search, R.id.tv_search_type));
        AppDriver.type(search, R.id.editText1, "组");
        search.findViewById(R.id.tv_search).performClick();
        driver.settle();
        // Unit search finds two units for one character.
        assertTrue(AppDriver.texts(search).containsAll(List.of("当前显示条数：2", "软件开发组", "运维保障组")));
        ((ListView) search.findViewById(R.id.listView1)).performItemClick(null, 1, 1);
        GroupContactActivity unit = next(driver, search, GroupContactActivity.class);
        driver.settle();
        assertEquals("组织通讯录", text(unit, R.id.textView1));
        // A tree opened from search has another title, no refresh button, and the unit name in its
        // header.
        assertEquals(View.GONE, unit.findViewById(R.id.iv_refresh).getVisibility());
        assertEquals("运维保障组", text(unit, R.id.tv_group_name));
        assertEquals(List.of("David"), rows(unit));

        // clearing the field shows the history, newest first; clearing the history empties it
        AppDriver.type(search, R.id.editText1, "");
        // Every search is kept, even the one that found nothing, newest first.
        assertEquals(List.of("组", "郑_", "郑"), history(search));
        search.findViewById(R.id.tv_delete_history).performClick();
        // Clearing the history also hides its list.
        assertEquals(View.GONE, search.findViewById(R.id.listview_history).getVisibility());
        assertTrue(history(search).isEmpty());
    }

    /** J6: the search field takes a keyword typed over a full one, and a selection is deleted whole. */
    @Test
    public void searchFieldTakesAReplacementAndDeletesASelection() {
        MainActivity main = phonebookTab(driver);
        main.findViewById(R.id.iv_search).performClick();
        SearchActivity search = next(driver, main, SearchActivity.class);
        EditText field = search.findViewById(R.id.editText1);
        field.setText("软件开发组运维保障组"); // ten Chinese characters, the most the field takes
        // replace over the full length stands for typing over a selected keyword.
        field.getText().replace(0, field.length(), "郑十"); // typed over the whole selected keyword
        assertEquals("郑十", field.getText().toString());
        field.setText("张三丰");
        // delete over the full length stands for deleting a selection whole.
        field.getText().delete(0, 3);
        assertEquals("", field.getText().toString());
    }

    /** J2: the legacy entry (the app 通讯录) on a fresh install copies the organisation database and shows the phonebook. */
    @Test
    public void legacyEntryShowsThePhonebookWithTheShippedUnits() throws Exception {
        MainActivity main = driver.signIn("20150001", "sso123");
        // Deleting the database file makes this run behave like a fresh install, so opening the
        // phonebook must copy it again.
        new File(Constant.FilePath.DB_PATH, "PhoneBookV4.CHDB").delete();
        // radio03 is the tab holding the app grid that tapApp searches by label.
        main.findViewById(R.id.radio03).performClick();
        driver.settle();
        driver.tapApp(main, "通讯录");
        StartActivity entry = next(driver, main, StartActivity.class);
        // The entry stays open and shows the phonebook itself rather than finishing.
        assertFalse(entry.isFinishing());
        List<String> texts = AppDriver.texts(entry);
        assertTrue(texts.toString(), texts.containsAll(List.of("信息技术部", "特别关注（2人）", "孙七")));
        // The entry stores the signed-in id under "USERID" in its own preferences.
        assertEquals("20150001", entry.getSharedPreferences("TouchC_Mobile_Contacts_Shared", 0).getString("USERID", ""));
        // the copy comes from the asset the app ships: the units are there for the search
        assertEquals(6, SysUtil.getDb("PhoneBookV4.CHDB").findAll(ORGBean.class).size());
    }

    /** J2: turning the phone recreates the legacy entry; it shows one phonebook, not two stacked. */
    @Test
    public void legacyEntryKeepsOnePhonebookWhenRecreated() {
        MainActivity main = driver.signIn("20150001", "sso123");
        main.findViewById(R.id.radio03).performClick();
        driver.settle();
        driver.tapApp(main, "通讯录");
        // The intent is found as in next(): first from the driver's record, then from the starting
        // activity's shadow.
        Intent intent = AppDriver.nextStarted();
        if (intent == null) {
            intent = shadowOf(main).getNextStartedActivity();
        }
        // setup() runs the activity through create, start and resume before recreate() simulates a
        // configuration change.
        ActivityController<StartActivity> entry = Robolectric.buildActivity(StartActivity.class, intent).setup();
        driver.settle();
        entry.recreate();
        driver.settle();
        // A single child of the content view means the phonebook was not added again on
        // recreation.
        assertEquals(1, ((android.view.ViewGroup) entry.get().findViewById(android.R.id.content)).getChildCount());
    }

    static MainActivity phonebookTab(AppDriver driver) {
        MainActivity main = driver.signIn("20150001", "sso123");
        // The driver waits one second after sign-in before radio02 switches to the phonebook tab.
        driver.waitFor(Duration.ofSeconds(1));
        main.findViewById(R.id.radio02).performClick();
        driver.settle();
        return main;
    }

    /** The activity of that class the screen started, launched. */
    static <T extends Activity> T next(AppDriver driver, Activity from, Class<T> type) {
        Intent intent = AppDriver.nextStarted();
        if (intent == null) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return driver.launch(type, intent);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static ORGBean row(GroupContactActivity tree, int position) {
        // Every tree row, unit or person, is an ORGBean, and a person's name sits in org_name.
        return (ORGBean) ((ListView) tree.findViewById(R.id.listView1)).getAdapter().getItem(position);
    }

    static List<String> rows(GroupContactActivity tree) {
        List<String> names = new ArrayList<>();
        ListView list = tree.findViewById(R.id.listView1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(row(tree, i).getOrg_name());
        }
        return names;
    }

    /**
     * Each label chip in ll_label holds its text in a tv_label view.
     */
    static List<String> labels(ContactDetailActivity detail) {
        List<String> names = new ArrayList<>();
        android.view.ViewGroup chips = detail.findViewById(R.id.ll_label);
        for (int i = 0; i < chips.getChildCount(); i++) {
            names.add(((TextView) chips.getChildAt(i).findViewById(R.id.tv_label)).getText().toString());
        }
        return names;
    }

    private static List<String> history(SearchActivity search) {
        List<String> words = new ArrayList<>();
        ListView list = search.findViewById(R.id.listview_history);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            words.add(((SearchHistoryBean) list.getAdapter().getItem(i)).getKeyWord());
        }
        return words;
    }
}
