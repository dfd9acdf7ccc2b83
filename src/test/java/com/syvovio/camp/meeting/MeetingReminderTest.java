package com.syvovio.camp.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import com.syvovio.camp.R;
import com.syvovio.camp.product.meeting.bean.MeetingMessageBean;
import com.syvovio.camp.product.meeting.db.DataHelper;
import com.syvovio.camp.product.meeting.main.MeetingDetailActivity;
import com.syvovio.camp.product.meeting.service.MeetingMessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/** Reminders kept on the phone: the service's check every half minute notifies the ones due; the notification opens the meeting. */
@RunWith(RobolectricTestRunner.class)
public class MeetingReminderTest extends MeetingScreens {

    @Test
    public void aDueReminderIsNotifiedAndOpensTheMeetingButOneOfACancelledMeetingIsNot() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ServiceController<MeetingMessageService> service = Robolectric.buildService(MeetingMessageService.class).create();
        // the first check comes half a minute after the start; both reminders are due 50 s from now
        DataHelper reminders = new DataHelper(app);
        reminders.SaveMeetingMessageBean(reminder("2003", "客户需求会"));
        reminders.SaveMeetingMessageBean(reminder("2000", "产品评审会"));
        // the push that 产品评审会 was cancelled drops its reminder (MessageReceiver on 取消会议通知)
        reminders.DelMeetingMessageBean("2000");
        reminders.Close();

        List<Notification> shown = notified(service, 45_000);

        assertEquals(1, shown.size());
        assertEquals("您发起的会议客户需求会还有10分钟就开始了,请尽快做好参加准备.",
                text(shown.get(0).contentView.apply(app, new FrameLayout(app)), R.id.text));
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MeetingDetailActivity.class.getName(), open.getComponent().getClassName());
        MeetingDetailActivity detail = driver.launch(MeetingDetailActivity.class, open);
        assertEquals("客户需求会", text(detail, R.id.hy_title));
        reminders = new DataHelper(app);
        assertTrue(reminders.GetMessageList().isEmpty()); // a notified reminder is dropped
        reminders.Close();
    }

    private static MeetingMessageBean reminder(String meetingId, String title) {
        MeetingMessageBean bean = new MeetingMessageBean();
        bean.setConferenceId(meetingId);
        bean.setConferenceName(title);
        bean.setMessageTime(System.currentTimeMillis() + 50_000);
        bean.setTimeDistance("10");
        bean.setUserId("20150001");
        return bean;
    }
}
