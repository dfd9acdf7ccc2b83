/*
 * Shows a month calendar above two collapsible lists, meetings and tasks, for the selected day.
 * Picking a date through dateClick clears both lists, increments loadGen and sends two POST
 * requests in parallel. Each reply appends its parsed page to a list held by the activity and to
 * the adapter, and one progress dialog closes after both have answered. Replies from an older
 * generation are dropped. Scroll events go to a Handler that shows a floating meeting or task
 * header once the matching section has scrolled under the top, using offsets measured in
 * onWindowFocusChanged.
 */
package com.syvovio.camp.product.calendar.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.product.calendar.adapter.LvAdapter;
import com.syvovio.camp.product.calendar.bean.MeetingTaskBean;
import com.syvovio.camp.product.calendar.callback.ClickCallBack;
import com.syvovio.camp.product.calendar.util.Cst;
import com.syvovio.camp.product.calendar.view.CalendarListTitle;
import com.syvovio.camp.product.calendar.view.MyCalendarView;
import com.syvovio.camp.product.calendar.view.MyScrollView;
import com.syvovio.camp.product.task.view.NoScrollListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 我的 > 日历，界面当中上面是日历，下面展示会议和任务
 */
@SuppressLint("SimpleDateFormat")
public class CalendarActivity extends Activity implements ClickCallBack {
	/**
	 * Holds the last network-error toast. It is replaced on each failed connectivity check.
	 */
	private static Toast toast;
	private MyScrollView sv;

	private LinearLayout dataLayout; // 用于获取 日历下面 会议和任务listview上面模块距离顶部的高度
	private TextView dateTv; // 日期
	private TextView meetEmpty, taskEmpty; // 会议空提示、任务空提示
	private NoScrollListView meetLv, taskLv;
	private CalendarListTitle meetTitle, taskTitle;
	private LvAdapter meetAdapter, taskAdapter;
	/**
	 * All data loaded for the selected date, kept apart from the adapters so toggleList can refill
	 * a collapsed list without a new request.
	 */
	private List<MeetingTaskBean> meetList = new ArrayList<>();
	private List<MeetingTaskBean> taskList = new ArrayList<>();
	/**
	 * The count of pages already loaded. Requests ask for page+1, the counter rises only on a
	 * success code, and clearData resets it to 0.
	 */
	private int meet_page = 0, task_page = 0;

	private String userId;

	private Date cur_select_date = Calendar.getInstance().getTime(); // 默认选中的日期为当天

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_main);
		// An empty string is sent as the user id when none is stored.
		userId = SysUtil.getSp().getString("USER_ID", ""); // 用户id
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		findViewById(R.id.calendar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		dateTv = (TextView) findViewById(R.id.calendar_date);
		dateTv.setText(getDateFormat(cur_select_date)); // 设置当前日期

		floatTitle = (CalendarListTitle) findViewById(R.id.calendar_float_title);
		sv = (MyScrollView) findViewById(R.id.calendar_main_sv);
		meetEmpty = (TextView) findViewById(R.id.calendar_meeting_empty);
		taskEmpty = (TextView) findViewById(R.id.calendar_task_empty);
		MyCalendarView calendarView = (MyCalendarView) findViewById(R.id.calendar_view);
		calendarView.setCallBack(this);
		calendarView.bindScrollView(sv); // 开启手势
		meetLv = (NoScrollListView) findViewById(R.id.calendar_meeting_lv);
		taskLv = (NoScrollListView) findViewById(R.id.calendar_task_lv);
		// 会议
		meetTitle = new CalendarListTitle(this, Cst.MEETING, this); // 会议标题
		// The title is added as a non-selectable header, so taps on it do not count as list item
		// clicks.
		meetLv.addHeaderView(meetTitle, null, false);
		meetAdapter = new LvAdapter(this, meetList, Cst.MEETING);
		meetLv.setAdapter(meetAdapter);
		// 任务
		taskTitle = new CalendarListTitle(this, Cst.TASK, this); // 任务标题
		taskLv.addHeaderView(taskTitle, null, false);
		taskAdapter = new LvAdapter(this, taskList, Cst.TASK);
		taskLv.setAdapter(taskAdapter);

		dataLayout = (LinearLayout) findViewById(R.id.calendar_data_layout);

		loadData(); // 加载会议和任务数据
		initRefresh();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Views are laid out by the time focus arrives. Until then, top and titleH stay 0 and the
		// scroll logic uses those zeros.
		if (hasFocus) {
			// 加载完成才能知道各个模块的高度
			top = dataLayout.getTop();
			titleH = meetTitle.getHeight();
			Log.w("test", "top=" + top + ";; titleH=" + titleH);

		}
	}

	private int top;
	private int titleH;
	private CalendarListTitle floatTitle;
	private final int SCROLL = 1;
	private final int CLICK = 2;
	/**
	 * Created during field setup on the main thread. SCROLL carries the header type in obj, while
	 * CLICK works it out again from the current scroll position.
	 */
	private Handler handle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SCROLL:
				int type = Cst.DEFAULT;
				try {
					// A missing or non-Integer obj leaves type at DEFAULT, which hides the
					// floating header.
					type = (Integer) msg.obj;
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (type != Cst.DEFAULT) { // 悬浮的title
					floatTitle.setTypeAndCallBack(type, CalendarActivity.this);
					floatTitle.setVisibility(View.VISIBLE);
				} else {
					floatTitle.setVisibility(View.GONE);
				}
				break;
			case CLICK:
				int y = sv.getScrollY();
				// Uses the same ranges as onScroll. Meetings apply once scrolled past dataLayout's
				// top while the offset is still above taskLv's top; tasks apply past it.
				if (y > top && taskLv.getTop() > y - top) {
					floatTitle.setTypeAndCallBack(Cst.MEETING, CalendarActivity.this);
				} else if (y - top > taskLv.getTop()) {
					floatTitle.setTypeAndCallBack(Cst.TASK, CalendarActivity.this);
				} else {
					floatTitle.setVisibility(View.GONE);
				}
				break;
			}
		};
	};
	/**
	 * The scrollY of the previous event, used to tell whether scrolling is moving back up.
	 */
	private int lasty = 0;

	/**
	 * 初始化sv刷新事件
	 */
	private void initRefresh() {
		sv.setOnScrollListener(new MyScrollView.OnScrollListener() {
			@Override
			public void onScroll(int scrollY) {
				Message msg = new Message();
				msg.what = SCROLL;
				// Example: with top=400, titleH=50 and taskLv top=600, scrollY 500 gives dis 100,
				// which is in the meeting range. Moving from 440 to 430 gives 430-50=380, which is
				// below 400 while decreasing, so the header is hidden.
				int dis = scrollY - top;
				if (scrollY > top && taskLv.getTop() > dis) { // 展示会议
					// While scrollY is falling within titleH of the section start, the floating
					// header is hidden so the real header can come back into view.
					if (scrollY - titleH < top && lasty > scrollY) { // 向下滑动，该次刷新让title隐藏
						msg.obj = Cst.DEFAULT; // 去掉title
					} else {
						msg.obj = Cst.MEETING; // 展示会议类型的title
					}
				} else if (dis > taskLv.getTop()) { // 展示任务
					if (dis - titleH < taskLv.getTop() && lasty > scrollY) { // 向下滑动，该次刷新让title隐藏
						msg.obj = Cst.DEFAULT; // 去掉title
					} else {
						msg.obj = Cst.TASK; // 展示任务类型的title
					}
				} else { // 展示全日程（不展示浮动title）
					msg.obj = Cst.DEFAULT; // 去掉title
				}
				lasty = scrollY; // 记录上一次刷新的时候手指所在的位置
				handle.sendMessage(msg);
			}
		});
	}

	private CProgressDialog dialog;

	/**
	 * 加载数据
	 */
	private void loadData() {
		// With no network a toast is shown, and neither the dialog nor any request is started, so
		// the lists stay empty.
		if (!isConnect(this)) { // 网络错误时不用显示进度条
			return;
		} else {
			// Any earlier dialog is dismissed before a new one is created, so only one is ever
			// shown.
			if (dialog != null) {
				dialog.dismiss();
			}
			dialog = new CProgressDialog(this);
			dialog.show();
			// Resetting isLoad makes hideDialog count two replies again for this load.
			isLoad = false;
		}
		loadMeetingData();
		loadTaskData();
	}

	/**
	 * 判断网络状态
	 * 
	 * @param context
	 * @return
	 */
	public boolean isConnect(Context context) {
		boolean status = false;
		if (!NetWorkUtil.isConnect(context)) {
			toast = Toast.makeText(context.getApplicationContext(), R.string.exception_network,
					Toast.LENGTH_SHORT);
			toast.show();
		} else {
			status = true;
		}
		return status;
	}

	/**
	 * 获取有效请求参数
	 * 
	 * @return
	 */
	private JSONObject getParams_2() {
		JSONObject obj = new JSONObject();
		obj.put(Cst.CALENDAR_USERID, userId); // 用户id
		obj.put(Cst.CALENDAR_DATE, Cst.formatDate(cur_select_date)); // 日期
		// Page size for both lists, 20 rows per request.
		obj.put(Cst.CALENDAR_PER_PAGE, QUERY_COUNT); // 查询数目 选填
		return obj;
	}

	private static final int QUERY_COUNT = 20;

	/**
	 * 加载会议数据
	 */
	private void loadMeetingData() {
		HttpUtils httpUtils = SysUtil.getHttpUtils();
		JSONObject obj = getParams_2(); // 公共参数
		// Page numbers sent to the server start at 1.
		obj.put(Cst.CALENDAR_PAGE, meet_page + 1); // 会议页数
		// Captures the generation. If clearData has incremented loadGen since, both callbacks
		// return early, including their hideDialog call.
		final int gen = loadGen;
		RequestParams param = SysUtil.getJsonParams(obj.toString());
		httpUtils.send(HttpRequest.HttpMethod.POST,
				SysUtil.getUrl("rc_meeting_list"), param,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String msg) {
						if (gen != loadGen) {
							return;
						}
						hideDialog();
						arg0.printStackTrace();
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						if (gen != loadGen) {
							return;
						}
						hideDialog();
						// 数据解析
						try {
							JSONObject jsonObject = JSONObject
									.parseObject(arg0.result);
							int code = jsonObject.getIntValue("code");
							// Other codes leave the lists unchanged but still update the empty
							// hint.
							if (code == Cst.SUCCESS_CODE) {
								meet_page++;
								JSONObject obj = jsonObject
										.getJSONObject("data");
								List<MeetingTaskBean> list = new ArrayList<MeetingTaskBean>();
								// A missing data object or array throws, which is caught, so rows
								// already loaded are kept.
								JSONArray jarr = obj.getJSONArray("MeetingList");
								for (int i = 0; i < jarr.size(); i++) {
									JSONObject jobj = (JSONObject) jarr
											.get(i);
									MeetingTaskBean bean = new MeetingTaskBean();
									bean.setId(jobj.getString("conference_id"));
									bean.setTitle(jobj
											.getString("conference_title"));
									bean.setStartTime(jobj
											.getString("conference_start_time"));
									bean.setEndTime(jobj
											.getString("conference_end_time"));
									list.add(bean);
								}
								meetList.addAll(list);
								// The adapter already holds earlier pages, so only the new page is
								// passed to it.
								meetAdapter.addList(list); // 只添加新加的数据
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// 是否显示 空
						if (meetList == null || meetList.isEmpty()) {
							meetEmpty.setVisibility(View.VISIBLE);
						} else {
							meetEmpty.setVisibility(View.GONE);
						}
					}
				});
	}

	/**
	 * 加载任务数据
	 */
	private void loadTaskData() {
		HttpUtils httpUtils = SysUtil.getHttpUtils();
		JSONObject obj = getParams_2(); // 公共参数
		obj.put(Cst.CALENDAR_PAGE, task_page + 1);
		final int gen = loadGen;
		RequestParams param = SysUtil.getJsonParams(obj.toString());
		httpUtils.send(HttpRequest.HttpMethod.POST,
				SysUtil.getUrl("rc_task_list"), param,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String msg) {
						if (gen != loadGen) {
							return;
						}
						hideDialog();
						arg0.printStackTrace();
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						if (gen != loadGen) {
							return;
						}
						hideDialog();
						// 数据解析
						try {
							JSONObject jsonObject = JSONObject
									.parseObject(arg0.result);
							int code = jsonObject.getIntValue("code");
							if (code == Cst.SUCCESS_CODE) {
								// Same pagination rule as meetings: the page counter rises only on
								// a success code.
								task_page++;
								JSONObject obj = jsonObject
										.getJSONObject("data");
								List<MeetingTaskBean> list = new ArrayList<MeetingTaskBean>();
								JSONArray jarr = obj.getJSONArray("TaskList");
								for (int i = 0; i < jarr.size(); i++) {
									JSONObject jobj = (JSONObject) jarr
											.get(i);
									MeetingTaskBean bean = new MeetingTaskBean();
									bean.setId(jobj.getString("task_id"));
									bean.setTitle(jobj.getString("task_title"));
									bean.setStartTime(jobj
											.getString("task_start_time"));
									bean.setEndTime(jobj
											.getString("task_end_time"));
									// getIntValue yields 0 when task_type is absent.
									bean.setTask_type(jobj
											.getIntValue("task_type"));
									list.add(bean);
								}
								taskList.addAll(list);
								taskAdapter.addList(list);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// 是否显示 空
						if (taskList == null || taskList.isEmpty()) {
							taskEmpty.setVisibility(View.VISIBLE);
						} else {
							taskEmpty.setVisibility(View.GONE);
						}
					}
				});
	}

	@Override
	public void dateClick(Date d, boolean isSelect) {
		// Runs for swipes too, so changing month empties both lists. Only a real selection reloads
		// them.
		clearData(); // 清空数据 重新发送请求
		if (d != null) {
			if (isSelect) { // 选中日期
				cur_select_date = d;
				dateTv.setText(getDateFormat(cur_select_date)); // 设置当前日期
				loadData(); // 加载数据
			} else { // 滑动 设置标题显示
				// While swiping, the title shows only year and month, without a day.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM");
				String time = sdf.format(d);
				dateTv.setText(time);
			}
		}
	}

	private String getDateFormat(Date day) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
		return sdf.format(day);
	}

	/**
	 * 清除数据 有选中日期改变的时候要清除之前的数据
	 */
	private void clearData() {
		meetList.clear();
		taskList.clear();
		meet_page = 0;
		task_page = 0;
		// Invalidates every request still in flight for the previous date.
		loadGen++;

		// Both sections are reset to expanded, so rows for the new date are visible as they
		// arrive.
		meetTitle.resetExpand(true);
		taskTitle.resetExpand(true);
		meetAdapter.clear();
		taskAdapter.clear();
		meetEmpty.setVisibility(View.GONE);
		taskEmpty.setVisibility(View.GONE);
	}

	@Override
	public void toggleList(int type, boolean isExpand) {
		Log.w("test", "type = " + type + ";;; isExpand=" + isExpand);
		if (type == Cst.MEETING) { // 会议
			if (isExpand) {
				// resetList copies the kept list, so expanding shows every page loaded so far.
				meetAdapter.resetList(meetList);
			} else {
				meetAdapter.clear();
			}
			meetTitle.resetExpand(isExpand);
		} else if (type == Cst.TASK) { // 任务
			if (isExpand) {
				taskAdapter.resetList(taskList);
			} else {
				taskAdapter.clear();
			}
			taskTitle.resetExpand(isExpand);
		}
		// Expanding or collapsing changes section heights, so the floating header is recomputed
		// from the current scroll position.
		Message msg = new Message();
		msg.what = CLICK; // 界面内容改变时候调整悬浮title
		handle.sendMessage(msg);
	}

	/**
	 * false until the first reply of the current load arrives.
	 */
	private boolean isLoad = false;
	private int loadGen = 0;

	/**
	 * 关闭进度条
	 */
	private void hideDialog() {
		// The first reply only sets isLoad and the second one dismisses the dialog. For example,
		// if meetings fail and tasks succeed, that is still two calls, so the dialog closes.
		if (isLoad && dialog != null) { // 会议和任务两个请求都返回后才关闭进度条
			dialog.dismiss();
		} else {
			isLoad = true;
		}
	}

}
