/*
 * Drives the member picker through AppDriver against BackendServer and checks its intent contract.
 * In go the extras "jsonarray", "flag", "tab" and "sponsorId"; out come result code 10 and a JSON
 * array of name/id objects. setUp restores the server, prepares the device, starts the app and
 * signs in before each test, so every test starts from the same signed-in state. open() then
 * launches the picker with the extras the caller built. One test covers multi-pick with a refused
 * duplicate; the other covers single-pick with a sponsor left out.
 */
package com.syvovio.camp.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.product.phonebook.main.label.AddMemberActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.BackendServer;

/** The member picker (J7) as the meeting and task screens open it: favourites, a server search, picks, result 10. */
@RunWith(RobolectricTestRunner.class)
public class MemberPickerTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own driver.
     */
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        BackendServer.start();
        // Reset follows start so each test sees the server's initial data, whatever an earlier
        // test changed.
        BackendServer.reset();
        AppDriver.prepareDevice();
        driver.startApp();
        // User 20150001 is the signed-in user, which is why the search count below is one short of
        // the matching staff.
        driver.signIn("20150001", "sso123");
    }

    /** The meeting's contract: request 0, the current members, flag and tab; the user is left out of the search. */
    @Test
    public void picksFromFavouritesAndSearchAndReturnsThemWithResult10() {
        // One member is already chosen; flag true allows several picks.
        AddMemberActivity picker = open(new Intent().putExtra("jsonarray", "[{\"name\":\"吴九\",\"id\":\"20150004\"}]")
                .putExtra("flag", true).putExtra("tab", true));
        List<String> texts = AppDriver.texts(picker);
        // Headings carry counts: one member already added and two favourites.
        assertTrue(texts.toString(), texts.containsAll(List.of("已添加（1人）", "吴九", "特别关注（2人）", "孙七", "周八")));

        ListView favourites = picker.findViewById(R.id.listview_common_contact);
        favourites.performItemClick(null, 0, 0);
        // The second click on the same favourite is refused with a toast, so the added count stays
        // at two.
        favourites.performItemClick(null, 0, 0);
        assertEquals("您已添加此联系人", ShadowToast.getTextOfLatestToast());

        AppDriver.type(picker, R.id.et_search, "2015000");
        picker.findViewById(R.id.tv_search).performClick();
        // settle lets the search request to the server finish before the list is read.
        driver.settle();
        // seven staff match; the signed-in user 20150001 is left out
        assertTrue(AppDriver.texts(picker).contains("搜索结果（6条）"));
        ListView found = picker.findViewById(R.id.listview_search_contact);
        // A ListView with footers reports the footers in its adapter count, so they are subtracted
        // to get the real result rows.
        assertEquals(6, found.getAdapter().getCount() - found.getFooterViewsCount());
        // The fifth result is the person with id 20150006, which makes three added: 1 passed in +
        // 1 favourite + 1 from search.
        found.performItemClick(null, 4, 4);
        assertTrue(AppDriver.texts(picker).contains("已添加（3人）"));

        picker.findViewById(R.id.iv_save).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(10, shadowOf(picker).getResultCode());
        JSONArray chosen = JSONArray.parseArray(shadowOf(picker).getResultIntent().getStringExtra("jsonarray"));
        // The result keeps the order of adding: passed-in member, favourite, then search pick.
        assertEquals(List.of("吴九", "孙七", "David"), List.of(chosen.getJSONObject(0).getString("name"),
                chosen.getJSONObject(1).getString("name"), chosen.getJSONObject(2).getString("name")));
        assertEquals("20150006", chosen.getJSONObject(2).getString("id"));
    }

    /** The task's single-pick mode (flag false) with a sponsor: the sponsor is not offered and a second pick is refused. */
    @Test
    public void singlePickLeavesOutTheSponsorAndTakesOnePerson() {
        // flag false is single-pick mode; sponsorId 20150002 must be missing from both favourites
        // and search.
        AddMemberActivity picker = open(new Intent().putExtra("jsonarray", "[]").putExtra("flag", false)
                .putExtra("sponsorId", "20150002"));
        List<String> texts = AppDriver.texts(picker);
        assertTrue(texts.toString(), texts.contains("特别关注（1人）") && !texts.contains("孙七"));

        ListView favourites = picker.findViewById(R.id.listview_common_contact);
        favourites.performItemClick(null, 0, 0);
        AppDriver.type(picker, R.id.et_search, "孙");
        picker.findViewById(R.id.tv_search).performClick();
        driver.settle();
        // The keyword is the sponsor's surname, so zero results shows the sponsor is left out of
        // search too.
        assertTrue(AppDriver.texts(picker).contains("搜索结果（0条）"));
        favourites.performItemClick(null, 0, 0);
        // A second pick is refused with the one-person toast even though one slot was filled by a
        // favourite.
        assertEquals("只能选择一个人", ShadowToast.getTextOfLatestToast());

        picker.findViewById(R.id.iv_save).performClick();
        // The exact string also pins the key order, name before id.
        assertEquals("[{\"name\":\"周八\",\"id\":\"20150003\"}]",
                shadowOf(picker).getResultIntent().getStringExtra("jsonarray"));
    }

    /**
     * open sets the component on the caller's intent, so callers supply only the extras.
     */
    private AddMemberActivity open(Intent intent) {
        return driver.launch(AddMemberActivity.class, intent.setClass(RuntimeEnvironment.getApplication(),
                AddMemberActivity.class));
    }
}
