/*
 * Lets the user fill in a meeting's theme, place, description, start and end time and a list of
 * participants, then posts it to the server as a JSON request. The text fields and the time text
 * views are the form's state, mirrored in the str_* fields and in jsonarray, which
 * onSaveInstanceState writes out and initViewData reads back after the system recreates the
 * activity. Participants come back from AddMemberActivity through onActivityResult, and
 * addMembersView rebuilds their row in ll_add_member from jsonarray. In delete mode each member
 * view shows a remove badge, and removing one drops the view and the jsonarray entry at the same
 * index. The start button runs the checks in order: theme, place, participant count, then
 * checkTime. start() is reached only after checkTime succeeds, because it sends the str_start_time
 * and str_end_time values that checkTime fills in.
 */
package com.syvovio.camp.product.meeting.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.modules.CircleImage;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.common.utils.UserUtil;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.product.meeting.utils.ToolUtils;
import com.syvovio.camp.product.meeting.view.CustomTimePicker;
import com.syvovio.camp.product.meeting.view.ResizeScrollView;
import com.syvovio.camp.product.phonebook.main.label.AddMemberActivity;
import com.syvovio.camp.product.task.view.CustomLinearLayout;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 会议管理界面
 */
public class OrganizeMeetingActivity extends BaseActivity {
	@ViewInject(R.id.start_time_edit)
	private TextView tv_start_time;
	@ViewInject(R.id.end_time_edit)
	private TextView tv_end_time;
	@ViewInject(R.id.hy_meeting_theme_edit)
	private EditText et_theme;
	@ViewInject(R.id.hy_meeting_ads_edit)
	private EditText et_address;
	@ViewInject(R.id.hy_meeting_desc_edit)
	private EditText et_desc;
	/**
	 * Kept in sync by the TextWatchers and the theme color setup, so they can be saved and sent
	 * without reading the views again.
	 */
	private String str_theme, str_address, str_desc, str_start_time, str_end_time, str_color;// 存储界面编辑之后的结果
	@ViewInject(R.id.hy_organize_big)
	private ResizeScrollView rl_big;
	@ViewInject(R.id.hy_back)
	private ImageView btn_back;
	@ViewInject(R.id.fl_organize_main)
	private FrameLayout fl_organize_main;
	@ViewInject(R.id.hy_organize_start)
	private TextView btn_organize_start;
	/**
	 * iv_del_part is created lazily once by addDelPrtBtn and reused each time the member row is
	 * rebuilt.
	 */
	private CircleImage iv_add_part;
	private View iv_del_part = null;
	private CustomLinearLayout ll_add_member;
	/**
	 * This one pattern is used for the time text views, for parsing in checkTime and the pickers,
	 * and for the request's timestamp query parameter.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
	/**
	 * Each entry is a JSONObject with "id" and "name". Entry i matches child i of ll_add_member,
	 * and delete mode relies on this.
	 */
	private JSONArray jsonarray = new JSONArray();
	/**
	 * Eight-digit ARGB hex values. setThemeColor adds a "#" prefix before Color.parseColor.
	 */
	private static final String[] colors = { "ff70bcf7", "ff95e5e4", "fffe94b2"
			, "ff93da63", "fffcc640", "ffcc8fff", "ff63daaf", "ff8583db"
			, "ff3bbdc2", "ffc5cb63", "ffff986b" };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hy_activity_organizemeeting);
		initView();
		// A non-null bundle means the system is recreating the activity, so the saved color is
		// restored instead of a new random one being picked.
		if (savedInstanceState != null) {
			initViewData(savedInstanceState);
		} else {
			setThemeColor();
		}
		
		// 带入联系人时预先添加为参与人
		String id = getIntent().getStringExtra("contactId");
		String name = getIntent().getStringExtra("contactName");
		// A preset contact is added only on a fresh start. After recreation the saved participant
		// list already holds it.
		if (savedInstanceState == null && id != null && name != null) {
			JSONObject o = new JSONObject();
			o.put("id", id);
			o.put("name", name);
			jsonarray.add(o);
			addMembersView(jsonarray);
		}
	}

	/**
	 * While true, touches on the add button are ignored and each member shows its remove badge.
	 */
	private boolean isDeleteMode = false;

	/**
	 * 程序被系统杀死之前，保存Activity之前，主动销毁的情况下不会走这个地方
	 */
	public void onSaveInstanceState(Bundle outState) {
		LogUtils.w("OrganizeMeetingActivity--->onSaveInstanceState");
		if (this.str_color != null) {
			outState.putString("color", str_color);
		}
		if (this.str_theme != null) {
			outState.putString("theme", str_theme);
		}
		if (this.str_address != null) {
			outState.putString("address", str_address);
		}
		if (this.str_desc != null) {
			outState.putString("desc", str_desc);
		}
		// The time texts are always saved, even when unchanged, because they hold the user's
		// picked times and not a str_* field.
		outState.putString("startTime", tv_start_time.getText().toString());
		outState.putString("endTime", tv_end_time.getText().toString());
		// The saved value is read back in initViewData as a List of Map entries, which fastjson's
		// JSONArray and JSONObject satisfy.
		if (jsonarray.size() > 0) {
			outState.putSerializable("person", this.jsonarray);
		}
		super.onSaveInstanceState(outState);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch is on resultCode, not requestCode. Result 10 is the member picker returning
		// its list, and any other result leaves the participants unchanged.
		switch (resultCode) {
		case 10:// 从通讯录返回
			String result = data.getExtras().get("jsonarray").toString();
			if (result != null) {
				// The returned list replaces the current one entirely, then the member row is
				// rebuilt from it.
				jsonarray = JSONArray.parseArray(result);
				LogUtils.d("sonarray.size:" + jsonarray.size());
				addMembersView(jsonarray);
			}
			break;
		default:
			break;
		}
	}

	private Toast mToast = null;

	private void initView() {
		ll_add_member = (CustomLinearLayout) findViewById(R.id.add_part);
		iv_add_part = (CircleImage) findViewById(R.id.circleImage);
		String curTime = sdf.format(Long.valueOf(System.currentTimeMillis()));
		tv_start_time.setText(curTime);
		tv_end_time.setText(curTime);
		// One member item is inflated only to measure it, so the member container's max height
		// equals one item's natural height.
		View v = LayoutInflater.from(this).inflate(R.layout.hy_member_item, null);
		v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		ll_add_member.setMaxHeight(v.getMeasuredHeight());
		ll_add_member.setDividerLine(0, ToolUtils.dp2px(getApplicationContext(), 40));
		
		// 输入框条件限制
		final Pattern pattern = Pattern.compile("[\\p{P}|\\p{S}|\n|\r|\r\n]");
		InputFilter filter1 = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
					int dend) {
				// Any rejected character in the inserted range throws away the whole insertion by
				// returning "". Returning null keeps the input as typed. For example, pasting
				// "ab\tc" is dropped completely, because tab is a control character: it is not a
				// letter, digit, space char or class member.
				for (int i = start; i < end; i++) {
					Matcher matcher = pattern.matcher(Character.toString(source.charAt(i)));
					if (Character.isLetterOrDigit(source.charAt(i)) || matcher.matches()
							|| Character.isSpaceChar(source.charAt(i))) {
					} else {
						return "";
					}
				}
				return null;
			}
		};

		// 返回按钮
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 添加参与人
		iv_add_part.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, android.view.MotionEvent event) {
				// Only ACTION_DOWN outside delete mode opens the picker, and the current list is
				// passed in as a JSON string. Other events return false, so they still reach the
				// view.
				if (event.getAction() == MotionEvent.ACTION_DOWN && !isDeleteMode) {
					Intent intent = new Intent().setClass(OrganizeMeetingActivity.this, AddMemberActivity.class);
					intent.putExtra("jsonarray", jsonarray.toString());
					intent.putExtra("flag", true);
					intent.putExtra("tab", true);
					startActivityForResult(intent, 0);
					return true;
				}
				return false;
			}
		});

		// 会议主题
		et_theme.setFilters(new InputFilter[] { filter1, new InputFilter.LengthFilter(50) });
		et_theme.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null) {
					str_theme = s.toString();
					if (s.length() >= 50) {
						ToolUtils.showToast("已达最大限制50字符");
					}
				}
			}
		});

		// 会议地点
		et_address.setFilters(new InputFilter[] { filter1, new InputFilter.LengthFilter(50) });
		et_address.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null) {
					str_address = s.toString();
					if (s.length() >= 50) {
						ToolUtils.showToast("已达最大限制50字符");
					}
				}
			}
		});

		// 会议描述
		et_desc.setFilters(new InputFilter[] { filter1, new InputFilter.LengthFilter(200) });
		et_desc.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null) {
					str_desc = s.toString();
					if (s.length() >= 200) {
						ToolUtils.showToast("已达最大限制200字符");
					}
				}
			}
		});

		final Handler handler = new Handler();
		// 软键盘影响界面上下滑动
		rl_big.setListener(new ResizeScrollView.OnSizeChangedListener() {

			@Override
			public void changed(boolean sizeChanged) {
				// 监听软键盘弹出状态
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (et_address.hasFocus() || et_desc.hasFocus()) {
							// 实现上下滑动
							rl_big.smoothScrollBy(0, ToolUtils.dp2px(getBaseContext(), 130));
						}
					}
				}, 100);
			}
		});

		// 发起按钮
		btn_organize_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in the order shown on screen, and the first failure focuses its field
				// and stops. The time check runs last and only then calls start().
				if (str_theme == null || str_theme.isEmpty()) {
					showToast("请输入会议主题");
					et_theme.requestFocus();
					return;
				}
				if (str_address == null || str_address.isEmpty()) {
					showToast("请输入会议地点");
					et_address.requestFocus();
					return;
				}
				// 参与人至少1位，最多50位
				if (jsonarray.size() == 0) {
					showToast("请至少添加1位参与人");
					return;
				} else if (jsonarray.size() > 50) {
					showToast("最多添加50位参与人");
					return;
				}

				if (checkTime()) {
					start();
				}
			}
		});

		// 开始时间选择
		tv_start_time.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(tv_start_time.getWindowToken(), 0);

					try {
						// The picker opens at the currently shown time, parsed back with sdf. Its
						// view is laid over the form inside fl_organize_main and removes itself
						// once a time is chosen.
						CustomTimePicker ctp = new CustomTimePicker(context, new CustomTimePicker.OnTimeChangedListener() {

							@Override
							public void onChanged(View parent, int year, int month, int date, int hour, int mimute) {
								// Every part except the year is padded to two digits, so the text
								// stays parseable by sdf and keeps the fixed positions that
								// checkTime compares.
								String time = year + "年" + String.format("%02d", month) + "月" + String.format("%02d", date)
										+ "日 " + String.format("%02d", hour) + ":" + String.format("%02d", mimute);
								tv_start_time.setText(time);
								// 手动移除视图
								fl_organize_main.removeView(parent);
							}
						});
						View view = ctp.addTimePicker(sdf, sdf.parse(tv_start_time.getText().toString()));
						fl_organize_main.addView(view);
					} catch (Exception e) {
						LogUtils.e("parse time error!");
					}
				}
				// The event is consumed even when it is not ACTION_UP, so the text view never gets
				// focus or a keyboard.
				return true; // 不向下传递
			}
		});

		// 结束时间选择
		tv_end_time.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(tv_end_time.getWindowToken(), 0);
					try {
						CustomTimePicker ctp = new CustomTimePicker(context, new CustomTimePicker.OnTimeChangedListener() {
							@Override
							public void onChanged(View parent, int year, int month, int date, int hour, int mimute) {
								String time = year + "年" + String.format("%02d", month) + "月" + String.format("%02d", date)
										+ "日 " + String.format("%02d", hour) + ":" + String.format("%02d", mimute);
								tv_end_time.setText(time);
								// 手动移除视图
								fl_organize_main.removeView(parent);
							}

						});
						View view = ctp.addTimePicker(sdf, sdf.parse(tv_end_time.getText().toString()));
						fl_organize_main.addView(view);
					} catch (Exception e) {
						LogUtils.e("parse time error!");
					}
				}
				return true;
			}

		});

		// 点击布局，进行清除编辑框焦点和软键盘收回但不影响其他View的点击
		rl_big.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Releasing a touch anywhere on the form clears focus from all three inputs, hides
				// the keyboard and leaves delete mode. Returning false lets child views handle the
				// same touch.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					et_theme.clearFocus();
					et_address.clearFocus();
					et_desc.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et_address.getWindowToken(), 0);
					exitDeleteMode();
				}
				return false;
			}
		});
	}

	/**
	 * Values missing from the bundle come back as null and are skipped, so the views keep what
	 * initView set, such as the current time.
	 */
	private void initViewData(Bundle savedInstanceState) {
		str_color = savedInstanceState.getString("color");
		str_theme = savedInstanceState.getString("theme");
		str_address = savedInstanceState.getString("address");
		String sTime = savedInstanceState.getString("startTime");
		String eTime = savedInstanceState.getString("endTime");
		str_desc = savedInstanceState.getString("desc");
		if (str_color != null) { 
			setThemeColor();
		}
		if (str_theme != null) {
			et_theme.setText(str_theme);
		}
		if (str_address != null) {
			et_address.setText(str_address);
		}
		if (str_desc != null) {
			et_desc.setText(str_desc);
		}
		if (sTime != null) {
			tv_start_time.setText(sTime);
		}
		if (eTime != null) {
			tv_end_time.setText(eTime);
		}
		// Only a list whose entries are all maps (the saved JSONArray) is restored. The first entry of another
		// type ends restoration and leaves jsonarray as it was.
		Object person = savedInstanceState.get("person");
		List temp = null;
		if (person != null && person instanceof List) {
			 temp = (List) person;
		}
		if (temp != null) {
			JSONArray jsA = new JSONArray();
			for (int i = 0; i < temp.size(); i++) {
				JSONObject o = new JSONObject();
				if (!(temp.get(i) instanceof Map)) {
					return;
				}
				Map m = (Map) temp.get(i);
				o.put("name", m.get("name"));
				o.put("id", m.get("id"));
				jsA.add(o);
			}
			jsonarray = jsA;
			LogUtils.d("jsonarray.size():" +jsonarray.size());
			addMembersView(jsonarray);
		}
	}

	/**
	 * 获取时间是否有错误
	 * 
	 * @return true为正常时间，false为不正常时间，做出提示
	 */
	private boolean checkTime() {
		// Stays false unless every check passes. A time that cannot be parsed is only printed and
		// also yields false.
		boolean b = false;
		try {
			String startTime = tv_start_time.getText().toString();
			String endTime = tv_end_time.getText().toString();
			long s = sdf.parse(startTime).getTime();
			long e = sdf.parse(endTime).getTime();
			long ms = 600000;
			// Both times must not be earlier than now, compared at millisecond precision.
			if (s < System.currentTimeMillis() || e < System.currentTimeMillis()) {
				showToast("请确认会议时间");
			} else if (!(startTime.substring(0, 4).equals(endTime.substring(0, 4))
					&& startTime.substring(5, 7).equals(endTime.substring(5, 7))
					&& startTime.substring(8, 10).equals(endTime.substring(8, 10)))) {
				showToast("会议时间请不要跨天");
			} else if (e - s < ms) {
				showToast("会议时间至少为10分钟");
			} else {
				// On success the times are stored in a second-precision format for the request,
				// for example 14:30 becomes "14:30:00".
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				b = true;
				str_start_time = sdf1.format(Long.valueOf(s));
				str_end_time = sdf1.format(Long.valueOf(e));
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return b;
	}

	private void start() {
		if (NetWorkUtil.isConnect(context)) {
			// The button stays disabled while the request is in flight, and both callbacks turn it
			// back on, so a second tap cannot send a duplicate.
			btn_organize_start.setEnabled(false);
			final ProgressDialog dialog = new CProgressDialog(this);
			dialog.show();
			// http请求
			String userId = SysUtil.getSp(this).getString("USER_ID", "");
			String userName = SysUtil.getSp(this).getString("USER_NAME", "");
			HttpUtils httpUtils = SysUtil.getHttpUtils();

			JSONObject obj = new JSONObject();
			obj.put("conference_title", this.str_theme);
			obj.put("conference_address", this.str_address);
			obj.put("conference_note", this.str_desc);
			obj.put("sponsor_user_id", userId);
			obj.put("sponsor_user_name", userName);
			obj.put("conference_start_time", this.str_start_time);
			obj.put("conference_end_time", this.str_end_time);
			obj.put("conference_bg_color", this.str_color);
			JSONArray members = new JSONArray();
			JSONObject o = new JSONObject();
			// Local "name"/"id" keys are renamed to the server's "user_name"/"user_id" fields. The
			// order stays the same.
			for (int i = 0; i < jsonarray.size(); i++) {
				o = (JSONObject) jsonarray.get(i);
				JSONObject m = new JSONObject();
				m.put("user_name", o.get("name"));
				m.put("user_id", o.get("id"));
				members.add(m);
			}
			obj.put("conference_member", members);
			RequestParams params = SysUtil.getJsonParams(obj.toString());
			// The timestamp uses the same display pattern as the time fields, not the request's
			// time format.
			params.addQueryStringParameter("timestamp", sdf.format(System.currentTimeMillis()));
			httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("hy_save"), params, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException arg0, String error) {
					LogUtils.d("Organize meeting failed!!!" + error);
					btn_organize_start.setEnabled(true);
					dialog.dismiss();
					showToast("发起失败");
				}

				@Override
				public void onSuccess(ResponseInfo<String> response) {
					try {
						LogUtils.d("Organize meeting successed!!!" + response.statusCode);
						LogUtils.d(" " + response.result);
						btn_organize_start.setEnabled(true);
						dialog.dismiss();
						// Success needs both HTTP 200 and a body whose "code" is "1000". Any other
						// status or code shows the failure toast. A missing code or an unparsable
						// body throws, and the catch also shows the failure toast.
						switch (response.statusCode) {
						case 200:
							JSONObject result = (JSONObject) JSONObject.parse(response.result);
							if (result.get("code").toString().equals("1000")) {
								showToast("发起成功");
								finish();
							} else {
								showToast("发起失败");
							}
							break;
						default:
							showToast("发起失败");
							break;
						}
					} catch (Exception e) {
						showToast("发起失败");
					}
				}
			});
		} else {
			showToast("网络连接不可用，请打开网络后重试！");
		}
	}

	/**
	 * 显示吐司提示框
	 * 
	 * @param msg
	 */
	private void showToast(String msg) {
		// A single Toast is reused, so a new message replaces the one showing instead of queueing
		// after it.
		if (mToast == null) {
			mToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(msg);
		}
		mToast.show();
	}

	/**
	 * 添加参与人view
	 * 
	 */
	private void addMembersView(JSONArray members) {
		// The last child is always the add button, so removing every child before it clears the
		// old member views and the delete button. For an empty list the row ends with only the add
		// button.
		ll_add_member.removeViews(0, ll_add_member.getChildCount() - 1);
		if (members.size() == 0) {
			return;
		}
		for (int i = 0; i < members.size(); i++) {
			JSONObject m = members.getJSONObject(i);
			String name = m.get("name").toString();
			String id = m.get("id").toString();
			View tv = LayoutInflater.from(this).inflate(R.layout.hy_member_item, null);
			TextView tv_name = (TextView) tv.findViewById(R.id.tv_name);
			CircleImage circleImage = (CircleImage) tv.findViewById(R.id.circleImage);
			tv_name.setText(name);
			UserUtil.displaySSOUserIcon(context, circleImage, id, name);
			// Inserting at childCount-1 keeps the add button last and the members in list order.
			// For example, [add] becomes [m0, add], then [m0, m1, add].
			int index = ll_add_member.getChildCount() - 1 >= 0 ? ll_add_member.getChildCount() - 1 : 0;
			ll_add_member.addView(tv, index);
		}
		addDelPrtBtn();
	}

	private void addDelPrtBtn() {
		if (iv_del_part == null) {
			iv_del_part = LayoutInflater.from(this).inflate(R.layout.hy_member_item, null);
			iv_del_part.setClickable(true);
			TextView tv_name = (TextView) iv_del_part.findViewById(R.id.tv_name);
			CircleImage circleImage = (CircleImage) iv_del_part.findViewById(R.id.circleImage);
			tv_name.setText("");
			circleImage.setImageResource(R.drawable.hy_icon_del_member);
			circleImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toDeleteMode();
				}
			});
		}
		// The delete button goes just before the add button, but only when at least one member
		// exists, giving [m0, m1, del, add].
		if (ll_add_member.getChildCount() > 1) {
			ll_add_member.addView(iv_del_part, ll_add_member.getChildCount() - 1);
		}
	}

	private void toDeleteMode() {
		isDeleteMode = true;
		iv_del_part.setEnabled(false);
		iv_add_part.setEnabled(false);
		// The last two children are the delete and add buttons, so the first childCount-2 children
		// are member views.
		int size = ll_add_member.getChildCount() - 2;
		for (int i = 0; i < size; i++) {
			View del = ll_add_member.getChildAt(i).findViewById(R.id.del_small);
			del.setVisibility(View.VISIBLE);
			// The tag holds the view's position, which is also its index in jsonarray.
			del.setTag(i);
			del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag();
					// The view and the list entry are removed at the same index to keep them
					// aligned. When only the delete and add buttons remain, the delete button at
					// index 0 is removed and delete mode ends.
					ll_add_member.removeViewAt(index);
					jsonarray.remove(index);
					if (ll_add_member.getChildCount() == 2) {
						ll_add_member.removeViewAt(0);
						iv_add_part.setEnabled(true);
						isDeleteMode = false;
					}
					updateTag();
				}
			});
		}
	}

	/**
	 * Removal shifts later members down one place, so the tags are renumbered to match. For
	 * example, after removing index 0 of three, the old tags 1 and 2 become 0 and 1.
	 */
	private void updateTag() {
		int size = jsonarray.size();
		for (int i = 0; i < size; i++) {
			View del = ll_add_member.getChildAt(i).findViewById(R.id.del_small);
			del.setTag(i);
		}
	}

	private void exitDeleteMode() {
		if (isDeleteMode) {
			// This hides the badges on the member views only and brings both buttons back. It does
			// nothing when the activity is not in delete mode.
			int size = ll_add_member.getChildCount() - 2;
			for (int i = 0; i < size; i++) {
				View del = ll_add_member.getChildAt(i).findViewById(R.id.del_small);
				del.setVisibility(View.GONE);
			}
			if (iv_del_part != null) {
				iv_del_part.setEnabled(true);
			}
			if (iv_add_part != null) {
				iv_add_part.setEnabled(true);
			}
			isDeleteMode = false;
		}
	}

	/**
	 * 初始化颜色
	 * 
	 */
	private void setThemeColor() {
		// The color is picked only once and then kept in str_color. That way the same value is
		// saved, restored and sent as conference_bg_color. nextInt(6) picks one of the first six
		// entries of colors.
		if (str_color == null) {
			Random random = new Random();
			str_color = String.valueOf(colors[random.nextInt(6)]);
		}
		et_theme.setBackgroundColor(Color.parseColor("#" + str_color));
	}
}
