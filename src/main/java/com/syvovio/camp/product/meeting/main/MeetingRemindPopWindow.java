/*
 * Displays a pop-up for choosing a meeting reminder 5, 10 or 30 minutes before the start of the
 * meeting passed in the launching intent. onCreate works out the whole minutes left until the
 * start with setTime. It then hides any choice that no longer fits, or closes at once with a tip
 * when fewer than 5 minutes remain. A button press builds a MeetingMessageBean whose message time
 * is the start minus the chosen minutes and returns it to the caller as the activity result. The
 * activity then finishes.
 */
package com.syvovio.camp.product.meeting.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.meeting.bean.Conferencelist;
import com.syvovio.camp.product.meeting.bean.MeetingMessageBean;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MeetingRemindPopWindow extends BaseActivity implements View.OnClickListener {

	/**
	 * Meeting read from the "conferenceMember" extra; its start time, id and title feed both the
	 * visibility checks and the returned reminder.
	 */
	private Conferencelist meetingInfo;
	// 5分钟
	@ViewInject(R.id.hy_remind_5)
	Button remind5;
	// 10分钟
	@ViewInject(R.id.hy_remind_10)
	Button remind10;
	// 30分钟
	@ViewInject(R.id.hy_remind_30)
	Button remind30;

	@ViewInject(R.id.pop_layout)
	LinearLayout layout;

	/**
	 * Whole minutes from now until the meeting start, written by setTime and read by the
	 * visibility checks in onCreate.
	 */
	long min = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hy_detail_remind_popwindow_layout);
		meetingInfo = (Conferencelist) getIntent().getSerializableExtra("conferenceMember");

		// A click on the pop-up's own layout only shows a closing tip, so taps inside the window
		// do not dismiss it the way onTouchEvent does.
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.hy_remind_tip_close),
						Toast.LENGTH_SHORT).show();

			}
		});

		// min must be computed before the checks below, which all read it.
		setTime(meetingInfo.getConference_start_time());

		// Example: 7 minutes 50 seconds left gives min 7, so the 30- and 10-minute buttons are
		// hidden and only 5 stays.
		if (min < 30)
			remind30.setVisibility(View.GONE);
		if (min < 10)
			remind10.setVisibility(View.GONE);
		// Between 0 and 4 minutes even the 5-minute reminder cannot fire before the start. Because
		// the division truncates toward zero, a start 30 seconds in the past also gives 0 and
		// lands here.
		if (min < 5 && min >= 0) {
			Toast.makeText(this, getResources().getString(R.string.hy_remind_tip_5min), Toast.LENGTH_SHORT).show();
			finish();
		}
		if (min < 0) {
			Toast.makeText(this, getResources().getString(R.string.hy_remind_tip_0min), Toast.LENGTH_SHORT).show();
			finish();
		}
		remind5.setOnClickListener(this);
		remind10.setOnClickListener(this);
		remind30.setOnClickListener(this);
	}

	/**
	 * Touches that no child view consumes, such as those outside the pop-up layout, close the
	 * activity.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		this.finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hy_remind_30:
			putToDataBase(30);
			break;
		case R.id.hy_remind_10:
			putToDataBase(10);
			break;
		case R.id.hy_remind_5:
			putToDataBase(5);
			break;
		}
		// Reached for every button, so a choice always closes the pop-up after its result is set.
		finish();
	}

	/**
	 * Builds the reminder and hands it back through setResult; nothing is stored here. If the
	 * start time cannot be parsed, no result is set.
	 */
	private void putToDataBase(int timeDistance) {
		try {
			MeetingMessageBean messageBean = new MeetingMessageBean();
			messageBean.setConferenceId(meetingInfo.getConference_id());
			messageBean.setConferenceName(meetingInfo.getConference_title());
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");

			Date date = df.parse(meetingInfo.getConference_start_time());

			// Example: a start of 09:00 with timeDistance 10 gives a message time of 08:50 in
			// epoch milliseconds. 30 * 60 * 1000 = 1,800,000 fits in an int.
			messageBean.setMessageTime(date.getTime() - timeDistance * 60 * 1000);
			messageBean.setTimeDistance("" + timeDistance);
			messageBean.setUserId(SysUtil.getSp().getString("USER_ID", "-1"));
			Bundle bundle = new Bundle();
			bundle.putSerializable("messageBean", messageBean);
			Intent intent = new Intent();
			// 把Bundle塞入Intent里面
			intent.putExtras(bundle);
			// Result code 10000 together with the "messageBean" extra is what the caller receives.
			this.setResult(10000, intent);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm" and stores the whole minutes left, truncated toward zero, in min.
	 * On a parse failure, min keeps its previous value.
	 */
	public long setTime(String StartTime) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			Date date = df.parse(StartTime);
			min = (date.getTime() - System.currentTimeMillis()) / (1000 * 60);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return min;
	}

}
