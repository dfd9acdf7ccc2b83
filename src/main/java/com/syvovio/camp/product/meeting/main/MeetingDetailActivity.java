/*
 * Loads one meeting from the hy_detail service and fills the screen from the returned
 * Conferencelist. The user's id, the member flags and the current time decide which actions are
 * shown. Accept, refuse, cancel and summary each post the meeting and user id, plus a flag or the
 * text, through post. On a "1000" reply, post reloads the details, so show() redraws everything.
 * Reminders take a separate path: the pop-up window returns a MeetingMessageBean, which is
 * inserted into or updated in the local reminder database. meeting stays null until the first
 * successful load.
 */
package com.syvovio.camp.product.meeting.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.modules.CircleImage;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.common.utils.UserUtil;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.product.meeting.adapter.MeetingDetailGridViewAdapter;
import com.syvovio.camp.product.meeting.bean.BaseResult;
import com.syvovio.camp.product.meeting.bean.ConferenceMember;
import com.syvovio.camp.product.meeting.bean.Conferencelist;
import com.syvovio.camp.product.meeting.bean.MeetingMessageBean;
import com.syvovio.camp.product.meeting.db.DataHelper;
import com.syvovio.camp.product.meeting.utils.MeetingDialogFactory;
import com.syvovio.camp.product.task.utils.Cst;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;

/**
 * 会议详情：主题、时间、地点、发起人、描述，已接受与其余参会人，以及按身份和会议状态给出的操作：
 * 参会人接受或拒绝，发起人取消会议，会前设置提醒（MeetingRemindPopWindow），会后发起人填写纪要。
 * 会议id取自 MeetingId，提醒通知打开时取自 MessageMeetingId
 */
public class MeetingDetailActivity extends BaseActivity implements View.OnClickListener {
	/** 提醒弹窗的请求码与其返回码 */
	private static final int REQUEST_REMIND = 1;
	/**
	 * The reminder window must return this code for its MeetingMessageBean to be saved. Any other
	 * code, such as the cancel code from a plain back press, is ignored.
	 */
	private static final int RESULT_REMIND = 10000;

	@ViewInject(R.id.back_iv)
	private ImageView back;
	@ViewInject(R.id.hy_title)
	private TextView title;
	@ViewInject(R.id.hy_time)
	private TextView time;
	@ViewInject(R.id.hy_address)
	private TextView address;
	@ViewInject(R.id.hy_note)
	private TextView note;
	@ViewInject(R.id.hy_initiator_headimg)
	private CircleImage initiatorImg;
	@ViewInject(R.id.hy_initiator_name)
	private TextView initiatorName;
	@ViewInject(R.id.hy_cancel_ll)
	private LinearLayout cancelLl;
	@ViewInject(R.id.hy_cancel_reason)
	private TextView cancelReason;
	@ViewInject(R.id.hy_accepter_title)
	private TextView accepterTitle;
	@ViewInject(R.id.hy_accpter_gridview)
	private GridView accepterGrid;
	@ViewInject(R.id.hy_wait_title)
	private TextView waitTitle;
	@ViewInject(R.id.hy_wait_gridview)
	private GridView waitGrid;
	@ViewInject(R.id.hy_summary_edit_ll)
	private LinearLayout summaryEditLl;
	@ViewInject(R.id.hy_summary_edit)
	private EditText summaryEdit;
	@ViewInject(R.id.hy_summary_save_ll)
	private View summarySave;
	@ViewInject(R.id.hy_summary_read_ll)
	private LinearLayout summaryReadLl;
	@ViewInject(R.id.hy_summary)
	private TextView summary;
	@ViewInject(R.id.hy_detail_bottom_rg)
	private View bottom;
	@ViewInject(R.id.hy_detail_conf_rb)
	private View confRb;
	@ViewInject(R.id.hy_detail_refuse_rb)
	private View refuseRb;
	@ViewInject(R.id.hy_detail_remind_rb)
	private View remindRb;
	@ViewInject(R.id.hy_detail_cancel_rb)
	private View cancelRb;

	/**
	 * Sent as conference_id in every request built by params().
	 */
	private String meetingId;
	/**
	 * The logged-in user's id, empty if unset. show() compares it with member ids and the sponsor
	 * id.
	 */
	private String userId;
	/**
	 * The last loaded meeting. Each successful getDetail replaces it, and it is passed to the
	 * reminder window.
	 */
	private Conferencelist meeting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hy_detail);
		meetingId = getIntent().getStringExtra("MeetingId");
		if (meetingId == null) {
			meetingId = getIntent().getStringExtra("MessageMeetingId");
		}
		userId = SysUtil.getSp().getString("USER_ID", "");
		back.setOnClickListener(this);
		confRb.setOnClickListener(this);
		refuseRb.setOnClickListener(this);
		remindRb.setOnClickListener(this);
		cancelRb.setOnClickListener(this);
		summarySave.setOnClickListener(this);
		// The action buttons get their visibility from show(), and show() runs only after this
		// load succeeds.
		getDetail();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_iv:
			finish();
			break;
		case R.id.hy_detail_conf_rb:
			// Accepting posts participate_flag 1 without a confirmation. Refusing, below, posts 2
			// only after the dialog's confirm button is pressed.
			post("hy_join", params().fluentPut("participate_flag", 1), R.string.hy_detail_accept_success);
			break;
		case R.id.hy_detail_refuse_rb:
			MeetingDialogFactory.getInstance().showmeetingDialog(this, getString(R.string.hy_detail_refuse_msg),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MeetingDialogFactory.getInstance().dismissDialog();
							// The dialog is dismissed before the request starts, so it is not left
							// open while the request runs.
							post("hy_join", params().fluentPut("participate_flag", 2), R.string.hy_detail_refuse_success);
						}
					});
			break;
		case R.id.hy_detail_cancel_rb:
			MeetingDialogFactory.getInstance().showCancelDialog(this, getString(R.string.hy_detail_cancel_msg),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MeetingDialogFactory.getInstance().dismissDialog();
							// Cancelling sends only the meeting and user ids.
							post("hy_cancel", params(), R.string.hy_detail_cancel_success);
						}
					});
			break;
		case R.id.hy_detail_remind_rb:
			// The current Conferencelist goes under the key conferenceMember. The answer comes
			// back in onActivityResult with REQUEST_REMIND.
			startActivityForResult(new Intent(this, MeetingRemindPopWindow.class).putExtra("conferenceMember", meeting),
					REQUEST_REMIND);
			break;
		case R.id.hy_summary_save_ll:
			// Input made only of whitespace counts as empty and just shows a hint. The trimmed
			// text is what gets sent.
			String text = summaryEdit.getText().toString().trim();
			if (text.isEmpty()) {
				Toast.makeText(this, R.string.hy_detail_summary_msg, Toast.LENGTH_SHORT).show();
			} else {
				post("hy_summary", params().fluentPut("conference_summary", text), R.string.hy_detail_summary_success);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_REMIND && resultCode == RESULT_REMIND) {
			MeetingMessageBean bean = (MeetingMessageBean) data.getSerializableExtra("messageBean");
			// A helper is opened for each result and closed right after the write.
			DataHelper helper = new DataHelper(this);
			// 已设过提醒的会议改为新的提前时间
			boolean again = helper.HaveMeetingMessageBean(bean.getConferenceId());
			// If a reminder is set twice for one conference, the existing row is updated instead
			// of a second row being added.
			if (again) {
				helper.UpdateMeetingMessageBean(bean);
			} else {
				helper.SaveMeetingMessageBean(bean);
			}
			helper.Close();
			// The toast tells the user whether an earlier reminder was replaced.
			Toast.makeText(this, again ? R.string.hy_detail_remind_success_again : R.string.hy_detail_remind_success,
					Toast.LENGTH_SHORT).show();
		}
	}

	private JSONObject params() {
		// Builds a fresh object on each call, so callers can add fields with fluentPut without
		// affecting other requests. For example, accept sends {conference_id, user_id,
		// participate_flag: 1}.
		return new JSONObject().fluentPut("conference_id", meetingId).fluentPut("user_id", userId);
	}

	/** 取会议详情并显示 */
	private void getDetail() {
		// Offline, nothing is requested and the screen keeps whatever it showed before.
		if (!NetWorkUtil.isConnect(this)) {
			Toast.makeText(this, R.string.exception_network, Toast.LENGTH_SHORT).show();
			return;
		}
		// The progress dialog is hidden in both callbacks.
		Cst.showDialog(this);
		SysUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("hy_detail"),
				SysUtil.getJsonParams(params().toString()), new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException exception, String msg) {
						Cst.hideDialog();
						Toast.makeText(context, R.string.hy_request_fail_msg, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> info) {
						Cst.hideDialog();
						JSONObject result = JSONObject.parseObject(info.result);
						// Any code other than "1000" leaves meeting unchanged and shows the
						// server's msg.
						if ("1000".equals(result.getString("code"))) {
							// The data object is mapped onto Conferencelist field by field, by
							// name.
							meeting = JSONObject.toJavaObject(result.getJSONObject("data"), Conferencelist.class);
							show();
						} else {
							Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/** 回复、取消和纪要：成功后提示并重新取详情 */
	private void post(String key, JSONObject body, final int success) {
		// Offline, the action is dropped after a toast and nothing is sent.
		if (!NetWorkUtil.isConnect(this)) {
			Toast.makeText(this, R.string.exception_network, Toast.LENGTH_SHORT).show();
			return;
		}
		// Unlike getDetail, this shows no progress dialog. The getDetail reload that follows
		// success shows one.
		SysUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, SysUtil.getUrl(key), SysUtil.getJsonParams(body.toString()),
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException exception, String msg) {
						Toast.makeText(context, R.string.hy_request_fail_msg, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> info) {
						BaseResult answer = JSONObject.parseObject(info.result, BaseResult.class);
						if ("1000".equals(answer.getCode())) {
							Toast.makeText(context, success, Toast.LENGTH_SHORT).show();
							// Only a saved summary sets RESULT_OK for the caller. The success
							// string id doubles as the marker of which action ran.
							if (success == R.string.hy_detail_summary_success) {
								setResult(RESULT_OK);
							}
							// Reloading runs show() again, which hides buttons that no longer
							// apply, for example accept after accepting.
							getDetail();
						} else {
							Toast.makeText(context, answer.getMsg(), Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	private void show() {
		title.setText(meeting.getConference_title());
		// The times are compared as strings with now(), so they are read in the yyyy-MM-dd
		// HH:mm:ss layout. Characters 0 to 16 of the start give the date plus HH:mm, and
		// characters 11 to 16 of the end give only HH:mm, producing "date HH:mm - HH:mm".
		time.setText(meeting.getConference_start_time().substring(0, 16) + " - "
				+ meeting.getConference_end_time().substring(11, 16));
		address.setText(meeting.getConference_addr());
		note.setText(meeting.getConference_note());
		initiatorName.setText(meeting.getSponsor_user_name());
		UserUtil.displaySSOUserIcon(this, initiatorImg, meeting.getSponsor_user_id(), meeting.getSponsor_user_name());

		ArrayList<ConferenceMember> accepted = new ArrayList<ConferenceMember>();
		ArrayList<ConferenceMember> others = new ArrayList<ConferenceMember>();
		String myFlag = null;
		// Members with flag "1" go to the first grid, and everyone else, including members with a
		// null flag, goes to the second. The loop also records the current user's own flag, which
		// stays null if the user is not a member.
		for (ConferenceMember m : meeting.getConference_member()) {
			(("1").equals(m.getParticipate_flag()) ? accepted : others).add(m);
			if (userId.equals(m.getUser_id())) {
				myFlag = m.getParticipate_flag();
			}
		}
		accepterTitle.setText(getString(R.string.hy_detail_accept) + "（" + accepted.size() + "）");
		accepterGrid.setAdapter(new MeetingDetailGridViewAdapter(this, accepted, true));
		waitTitle.setText(getString(R.string.hy_detail_wait) + "（" + others.size() + "）");
		waitGrid.setAdapter(new MeetingDetailGridViewAdapter(this, others, false));

		boolean cancelled = meeting.getIs_cancelled() == 1;
		boolean sponsor = userId.equals(meeting.getSponsor_user_id());
		// Plain string comparison works because both sides use the same fixed-width date-time
		// layout. A start time equal to now already counts as started, and the same holds for
		// ended.
		boolean started = meeting.getConference_start_time().compareTo(now()) <= 0;
		boolean ended = meeting.getConference_end_time().compareTo(now()) <= 0;
		cancelLl.setVisibility(cancelled ? View.VISIBLE : View.GONE);
		cancelReason.setText(meeting.getCance_reson());
		// 纪要：有则显示，会后发起人可填写
		String text = meeting.getConference_summary();
		// The summary is shown read-only whenever the server sent one. The edit box appears only
		// for the sponsor, after the end of a meeting that has no summary and was not cancelled.
		summaryReadLl.setVisibility(text != null ? View.VISIBLE : View.GONE);
		summary.setText(text);
		summaryEditLl.setVisibility(text == null && sponsor && ended && !cancelled ? View.VISIBLE : View.GONE);

		// Every action requires a meeting that is neither cancelled nor started. Accept shows for
		// members unless they already accepted, and refuse unless they already refused. Remind
		// shows for the sponsor or an accepted member, and cancel for the sponsor only. For
		// example, a member with flag 2 sees accept but not refuse or remind.
		boolean open = !cancelled && !started;
		confRb.setVisibility(open && myFlag != null && !"1".equals(myFlag) ? View.VISIBLE : View.GONE);
		refuseRb.setVisibility(open && myFlag != null && !"2".equals(myFlag) ? View.VISIBLE : View.GONE);
		remindRb.setVisibility(open && (sponsor || "1".equals(myFlag)) ? View.VISIBLE : View.GONE);
		cancelRb.setVisibility(open && sponsor ? View.VISIBLE : View.GONE);
		// The action bar follows the same open test, so a cancelled or started meeting shows no
		// action area at all.
		bottom.setVisibility(open ? View.VISIBLE : View.GONE);
	}

	private static String now() {
		// Creates a new formatter on each call, using the default time zone. Its layout must match
		// the server's time strings for the comparisons in show() to hold.
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
	}
}
