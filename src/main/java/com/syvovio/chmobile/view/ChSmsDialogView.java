/*
 * Presents a full-window SMS compose screen with cancel and send buttons, a read-only recipients
 * field and an editable message body, and sends the message with SmsManager. The send click splits
 * the recipient string on ';', registers SMSSendResultReceiver on the caller's context, sends one
 * message or multipart set per recipient and counts the submissions in sending. The receiver
 * reports each result through SmsEventCallBack and decrements the same counter, unregistering
 * itself at zero, so the counter and the registration outlive the dismissed dialog.
 */
package com.syvovio.chmobile.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ChSmsDialogView extends Dialog implements View.OnClickListener {

	private Context mContext;

	/**
	 * Recipient string given to the constructor; several numbers are separated by ';'.
	 */
	private String sendPhoneNumber = "";
	private String sendInfo = "";
	private String[] phoneLists;
	private String KEY_PHONENUM = "phonenum";
	private SmsManager smsManager = SmsManager.getDefault();
	private SMSSendResultReceiver sendResultReceiver = new SMSSendResultReceiver();
	/**
	 * Count of submitted sends still waiting for a result broadcast; onClick and the receiver
	 * share it, and it decides when the receiver is unregistered.
	 */
	private int sending;

	private Button cancleButton, sendButton;

	private TextView numberTextView;
	private EditText smsEditText;

	@Override
	public void onClick(View v) {

		// Cancel only notifies with "cancle" and then reaches dismiss() below.
		if (v == cancleButton) {
			if (eventCallBack != null) {
				eventCallBack.onEventCallBack("cancle");
			}
		} else if (v == sendButton) {

			// Returning here skips dismiss(), so the dialog stays open when there is no number.
			if (TextUtils.isEmpty(sendPhoneNumber)) {
				return;
			}

			// E.g. "111;222" gives two recipients; trailing separators are dropped by split, but
			// "111;;222" yields an empty entry whose send throws into the catch below.
			phoneLists = sendPhoneNumber.split(";");
			// Registered before any send so no result broadcast is missed; the filter's action
			// matches the Intent built for each recipient.
			mContext.registerReceiver(sendResultReceiver, new IntentFilter(SENT_SMS_ACTION));

			for (int i = 0; i < phoneLists.length; i++) {

				try {

					Intent itSend = new Intent(SENT_SMS_ACTION);
					// The number travels in the broadcast so the receiver can name which recipient
					// succeeded or failed; request code i below keeps each recipient's
					// PendingIntent distinct so their extras are not shared.
					itSend.putExtra(KEY_PHONENUM, phoneLists[i]);

					// mSendPi用于标识当前短信的唯一性。
					PendingIntent mSendPi = PendingIntent.getBroadcast(mContext,
							i, itSend,
							PendingIntent.FLAG_ONE_SHOT);

					// sendTextMessage的第一个参数为电话号码，
					// 第二个为短信中心号码，第三个是发送的内容
					// 最后两个参数是用于跟踪短信的发送情况。

					String content = smsEditText.getText().toString();

					// divideMessage splits text too long for one SMS; each part is given the same
					// sent PendingIntent.
					ArrayList<String> parts = smsManager.divideMessage(content);
					if (parts.size() > 1) {
						ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
						for (int j = 0; j < parts.size(); j++) {
							sentIntents.add(mSendPi);
						}
						smsManager.sendMultipartTextMessage(phoneLists[i], null,
								parts, sentIntents, null);
					} else {
						smsManager.sendTextMessage(phoneLists[i], null, content,
								mSendPi, null);
					}
					// Counted only after the send call returns without throwing, so failed
					// submissions never wait for a broadcast.
					sending++;
				} catch (Exception e) {
					// An exception such as a missing SMS permission is reported by its message,
					// and the loop continues with the next number.
					if (eventCallBack != null) {
						eventCallBack.onEventCallBack(e.getMessage());
					}
				}
			}
			// If nothing was submitted no broadcast will arrive, so the receiver is unregistered
			// here.
			if (sending == 0) {
				mContext.unregisterReceiver(sendResultReceiver);
			}
		}
		dismiss();
	}

	public ChSmsDialogView(Context context, String phonenum, String info,
			SmsEventCallBack smsEventCallBack) {
		// android.R.style.Theme is not a floating dialog theme, so the dialog fills the window.
		super(context, android.R.style.Theme);
		sendPhoneNumber = phonenum;
		sendInfo = info;
		this.eventCallBack = smsEventCallBack;
		this.mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			RelativeLayout.LayoutParams root_par = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			RelativeLayout rl_root = new RelativeLayout(getContext());
			rl_root.setLayoutParams(root_par);
			rl_root.setBackgroundColor(Color.parseColor("#fefefe"));

			// 页面顶部布局
			RelativeLayout.LayoutParams page_prm1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, 100);

			// Explicit id so the number field can be placed with RelativeLayout.BELOW against the
			// header.
			int rl_header_Id = 100;

			// 页头的背景颜色
			RelativeLayout rl_header = new RelativeLayout(getContext());
			rl_header.setId(rl_header_Id);
			rl_header.setBackgroundColor(Color.parseColor("#2b2b2b"));
			rl_root.addView(rl_header, page_prm1);

			// 取消控件
			RelativeLayout.LayoutParams btn_cancel_prm = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			btn_cancel_prm.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			btn_cancel_prm.addRule(RelativeLayout.ALIGN_BASELINE);
			cancleButton = new Button(getContext());
			cancleButton.setBackgroundColor(Color.parseColor("#454545"));
			cancleButton.setText("取消");
			cancleButton.setTextColor(Color.parseColor("#c0c0c0"));
			cancleButton.setTextSize(14);
			rl_header.addView(cancleButton, btn_cancel_prm);
			cancleButton.setOnClickListener(this);

			// 发送控件
			RelativeLayout.LayoutParams btn_send_prm = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			btn_send_prm.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			btn_send_prm.addRule(RelativeLayout.ALIGN_BASELINE);
			sendButton = new Button(getContext());
			sendButton.setBackgroundColor(Color.parseColor("#454545"));
			sendButton.setText("发送");
			sendButton.setTextColor(Color.parseColor("#c0c0c0"));
			sendButton.setTextSize(14);
			rl_header.addView(sendButton, btn_send_prm);
			sendButton.setOnClickListener(this);

			// 标题控件
			RelativeLayout.LayoutParams btn_title_prm = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			btn_title_prm.addRule(RelativeLayout.CENTER_IN_PARENT);
			btn_title_prm.addRule(RelativeLayout.ALIGN_BASELINE);
			numberTextView = new TextView(getContext());
			numberTextView.setText("短信");
			numberTextView.setTextColor(Color.parseColor("#ffffff"));
			numberTextView.setTextSize(16);
			rl_header.addView(numberTextView, btn_title_prm);

			// 发送号码编辑框
			RelativeLayout.LayoutParams text_num_prm = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			text_num_prm.addRule(RelativeLayout.CENTER_IN_PARENT);
			text_num_prm.addRule(RelativeLayout.ALIGN_BASELINE);
			text_num_prm.addRule(RelativeLayout.BELOW, rl_header_Id);
			// Id referenced by the message body's BELOW rule.
			int numberTextViewId = 200;
			// Reassigns numberTextView: the title TextView stays in the header, while the field
			// from here on refers to this read-only EditText showing the recipients.
			numberTextView = new EditText(getContext());
			numberTextView.setId(numberTextViewId);
			numberTextView.setTextSize(14);
			numberTextView.setEnabled(false);
			numberTextView.setFocusable(false);
			rl_root.addView(numberTextView, text_num_prm);
			// 设置号码
			numberTextView.setText(sendPhoneNumber);

			// 短信内容编辑框
			RelativeLayout.LayoutParams text_msg_prm = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			text_msg_prm.addRule(RelativeLayout.ALIGN_TOP);
			text_msg_prm.addRule(RelativeLayout.BELOW, numberTextViewId);

			smsEditText = new EditText(getContext());
			smsEditText.setText(sendInfo);
			smsEditText.setTextSize(14);
			smsEditText.setGravity(Gravity.TOP);
			rl_root.addView(smsEditText, text_msg_prm);

			setContentView(rl_root);
		} catch (Exception e) {
			// A failure while building the layout is only printed, which can leave the buttons
			// null and the dialog without content.
			e.printStackTrace();
		}
	}

	/**
	 * Used both as the Intent action for each send and as the receiver's filter, which is how
	 * results reach SMSSendResultReceiver.
	 */
	public static final String SENT_SMS_ACTION = "SENT_SMS_ACTION";
	
	class SMSSendResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String phoneNum = intent.getStringExtra(KEY_PHONENUM);
			// The SMS stack sets the result code for the PendingIntent; only RESULT_OK counts as
			// success, and any other code is reported as a failure naming the number.
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				// 信息发送成功
				System.out.println("Send Message to " + phoneNum + " success!");
				if (eventCallBack != null) {
					eventCallBack.onEventCallBack("success");
				}
				break;
			default:
				// 信息发送失败
				System.err.println("Send Message to " + phoneNum + " fail!");
				if (eventCallBack != null) {
					eventCallBack.onEventCallBack("Send Message to " + phoneNum + " fail!");
				}
				break;
			}
			// Each result pays back one count from onClick; the last one unregisters this receiver
			// from the same context it was registered on.
			if (--sending == 0) {
				mContext.unregisterReceiver(this);
			}
		}
	}

	/**
	 * Receives "cancle", "success", a failure text naming the number, or an exception message.
	 */
	public interface SmsEventCallBack {
		void onEventCallBack(String result);
	}

	private SmsEventCallBack eventCallBack;
}
