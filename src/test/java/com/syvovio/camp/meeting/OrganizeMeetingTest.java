/*
 * Fills the organise form opened from the home and checks its refusals in order: missing
 * participant, then a meeting shorter than ten minutes, then success, after which the form
 * finishes. The invitee is then signed in and must find the meeting, with its time range, in
 * InvitedConference. pickTime drives the wheel picker that the form adds as the last child of
 * fl_organize_main. pickParticipants answers the form as the phonebook picker would, so the form's
 * handling of that result is covered, including across recreation.
 */
package com.syvovio.camp.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.product.meeting.main.HomePageActivity;
import com.syvovio.camp.product.meeting.main.InvitedConference;
import com.syvovio.camp.product.meeting.main.OrganizeMeetingActivity;
import com.syvovio.camp.product.meeting.view.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** A meeting organised from the home: its form, its participants, the time rules; the invitee sees it. */
@RunWith(RobolectricTestRunner.class)
public class OrganizeMeetingTest extends MeetingScreens {

    @Test
    public void anOrganisedMeetingIsInTheInviteesInvitations() {
        HomePageActivity home = driver.launch(HomePageActivity.class, null);
        click(home, R.id.hy_homepage_right);
        OrganizeMeetingActivity form = open(home, OrganizeMeetingActivity.class);
        AppDriver.type(form, R.id.hy_meeting_theme_edit, "新人培训");
        AppDriver.type(form, R.id.hy_meeting_ads_edit, "二楼培训室");
        AppDriver.type(form, R.id.hy_meeting_desc_edit, "介绍公司制度");
        click(form, R.id.hy_organize_start);
        // Theme, address and description are filled but no participant is added, so the start
        // button answers with this toast and the form stays open.
        assertEquals("请至少添加1位参与人", ShadowToast.getTextOfLatestToast().toString());

        touchAdd(form);
        // Members appear in add_part in the order they were picked, starting at child 0.
        pickFavourites(form, 0, 1); // 孙七, 周八
        ViewGroup members = form.findViewById(R.id.add_part);
        assertEquals("孙七", text(members.getChildAt(0), R.id.tv_name));
        assertEquals("周八", text(members.getChildAt(1), R.id.tv_name));
        // Start and end both at 9:00 next year make a zero-minute meeting, which is refused as
        // shorter than ten minutes.
        pickTime(form, R.id.start_time_edit, 9);
        pickTime(form, R.id.end_time_edit, 9);
        click(form, R.id.hy_organize_start);
        assertEquals("会议时间至少为10分钟", ShadowToast.getTextOfLatestToast().toString());
        // Moving the end to 11:00 makes a two-hour meeting, which is accepted and finishes the
        // form.
        pickTime(form, R.id.end_time_edit, 11);
        click(form, R.id.hy_organize_start);
        assertEquals("发起成功", ShadowToast.getTextOfLatestToast().toString());
        assertTrue(form.isFinishing());

        // Switches the current user to 周八 (20150003), one of the two invitees, before the
        // invitations screen loads.
        signedInAs("20150003", "周八");
        InvitedConference invited = driver.launch(InvitedConference.class, null);
        // pickTime set next year, so the invitation's time text must start with that year and end
        // with the chosen range 09:00-11:00.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        assertTrue(AppDriver.texts(invited).contains("新人培训"));
        assertTrue(AppDriver.texts(invited).toString(), AppDriver.texts(invited).stream()
                .anyMatch(t -> t.startsWith(year + "年") && t.endsWith(" 09:00-11:00")));
    }

    @Test
    public void participantsStayWhenTheFormIsRecreated() {
        ActivityController<OrganizeMeetingActivity> controller = Robolectric.buildActivity(OrganizeMeetingActivity.class).setup();
        pickParticipants(controller.get(), "[{\"name\":\"孙七\",\"id\":\"20150002\"}]");
        // recreate destroys and rebuilds the activity. The new instance from controller.get() must
        // still show the picked member.
        controller.recreate();
        driver.settle();

        OrganizeMeetingActivity form = controller.get();
        ViewGroup members = form.findViewById(R.id.add_part);
        assertEquals(3, members.getChildCount()); // 孙七, the delete button, the add button
        assertEquals("孙七", text(members.getChildAt(0), R.id.tv_name));
    }

    @Test
    public void aThemeOfFiftyCharactersIsTaken() {
        OrganizeMeetingActivity form = driver.launch(OrganizeMeetingActivity.class, null);
        // The five-character theme repeated ten times gives fifty characters. The form gets past
        // any theme check, so the next refusal it gives is the missing participant.
        AppDriver.type(form, R.id.hy_meeting_theme_edit, "季度总结会".repeat(10));
        AppDriver.type(form, R.id.hy_meeting_ads_edit, "二楼培训室");
        click(form, R.id.hy_organize_start);
        assertEquals("请至少添加1位参与人", ShadowToast.getTextOfLatestToast().toString());
    }

    /** Opens the time wheels of the field (a lift of the finger on it), sets them to next year at the hour given, confirms. */
    private void pickTime(Activity form, int field, int hour) {
        View view = form.findViewById(field);
        long time = SystemClock.uptimeMillis();
        // A lone ACTION_UP is sent, with no ACTION_DOWN before it, because the lift of the finger
        // is what opens the wheels.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 5, 5, 0));
        driver.settle();
        ViewGroup overlay = form.findViewById(R.id.fl_organize_main);
        // The picker is the overlay's last child, the view most recently added to
        // fl_organize_main.
        View picker = overlay.getChildAt(overlay.getChildCount() - 1);
        // the year wheel starts at 2010
        ((WheelView) picker.findViewById(R.id.year)).setCurrentItem(Calendar.getInstance().get(Calendar.YEAR) + 1 - 2010);
        ((WheelView) picker.findViewById(R.id.hour)).setCurrentItem(hour);
        ((WheelView) picker.findViewById(R.id.mimute)).setCurrentItem(0);
        // performClick returns true only when done has a click listener. Confirming writes the
        // chosen time into the field, and settle lets that apply.
        assertTrue(picker.findViewById(R.id.timepicker_done).performClick());
        driver.settle();
    }
}
