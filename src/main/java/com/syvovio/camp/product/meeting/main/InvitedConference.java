/*
 * Shows the signed-in user's meetings in one of two modes, invitations (conference_flag 0) or
 * refused ones (conference_flag 2), loaded 10 per page by POST to the "hy_list" URL. Each response
 * goes through changeData, which ranks the meetings and calls RegroupData to turn them into rows:
 * single meetings, or groups of consecutive conflicting meetings. Those rows are stored in
 * conflict_list, the list the adapter shows. The initial load and mode switches replace the list,
 * a header pull reloads it, and a footer pull appends the next page. The static page and mode
 * fields, the rank counter and the grouping cache are shared across these calls and reset at set
 * points.
 */
package com.syvovio.camp.product.meeting.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.modules.PullToRefreshView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.product.meeting.adapter.InvitedConferenceAdapter;
import com.syvovio.camp.product.meeting.bean.ConferenceConflictBean;
import com.syvovio.camp.product.meeting.bean.Conferencelist;
import com.syvovio.camp.product.meeting.bean.ParseConferenceList;
import com.syvovio.camp.product.task.utils.Cst;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 邀请我的会议
 */
public class InvitedConference extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	/**
	 * Static reference to the live screen; onDestroy clears it only while it still points to that
	 * instance.
	 */
	public static Activity activity;
	private String userID;
	private PopupWindow pop;
	private TextView pop_sponsor, pop_recive;
	private final String TAG = "HY";
	private static int current_page = 1;
	private ImageView left;
	private static int confer_flag = 0;// 0 邀请我的会议 2 我拒绝的会议
	/**
	 * Raw meetings from the most recent response page, before grouping.
	 */
	private ArrayList<Conferencelist> list_data = new ArrayList<Conferencelist>();
	/**
	 * The list that backs the adapter; the adapter is built with this same list, so rows change
	 * only when it is mutated and then notifyDataSetChanged is called.
	 */
	private ArrayList<ConferenceConflictBean> conflict_list = new ArrayList<ConferenceConflictBean>();

	private PullToRefreshView pullToRefreshView;
	private ListView conferList;
	private TextView time;
	private Conferencelist bean;
	private TextView title;
	private int totalPages;

	private TextView refuse;
	private InvitedConferenceAdapter adapter;
	private String refuseText = "我拒绝的会议";
	private String invitedText = "邀请我的会议";
	private String currentTime;

	/**
	 * Used both as the handler message code for a refresh and as refresh_flag 0, the load that
	 * replaces the list and shows the per-mode empty message.
	 */
	private static final int INVITED = 0;
	private static final int REFUSED = 1;
	/**
	 * Conflicting meetings collected by RegroupData for the group still being built; emptied only
	 * when a group is flushed or a page is fully applied.
	 */
	private ArrayList<Conferencelist> cacheList = new ArrayList<Conferencelist>();
	/**
	 * The meeting RegroupData handled just before the current one; it decides whether a group
	 * continues or closes.
	 */
	private Conferencelist cache;

	private ConferenceConflictBean cacheBean;

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hy_invited_list);
		activity = this;
		// The user id comes from shared preferences, with an empty string if none is stored.
		userID = SysUtil.getSp(InvitedConference.this)
				.getString("USER_ID", "");

		initPopupWindow();

		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy年MM月dd日 HH:mm:ss");
		// The first 11 characters of this pattern are the date part: a 4-digit year, 年, 2-digit
		// month, 月, 2-digit day, 日. The header shows it when the server reports no meetings.
		currentTime = sdf.format(new Date()).substring(0, 11);

		// confer_flag and current_page are static, so they outlive this activity; they are reset
		// here so each new screen starts on the invited list (0) at page 1. The refused list is 2.
		confer_flag = 0;
		current_page = 1;
		// The request is asynchronous, so its callbacks run after onCreate has assigned the views
		// and the adapter they use.
		getData(current_page, userID, confer_flag, INVITED);

		initView();

		adapter = new InvitedConferenceAdapter(this, conflict_list);
		conferList.setAdapter(adapter);
		// Refreshes the list again one second later through the handler, in case the first notify
		// came before the rows were ready.
		handler.sendEmptyMessageDelayed(INVITED, 1000);
		addListener();
	}

	private void initView() {
		pullToRefreshView = (PullToRefreshView) findViewById(R.id.pullToRefresh);
		conferList = (ListView) findViewById(R.id.invited_list);
		left = (ImageView) findViewById(R.id.hy_invieted_left);
		title = (TextView) findViewById(R.id.title);
		time = (TextView) findViewById(R.id.conferce_time);
		refuse = (TextView) findViewById(R.id.refuse_meeting);

		left.setOnClickListener(this);
		refuse.setOnClickListener(this);

		conferList.setOnItemClickListener(this);

		conferList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			/**
			 * 
			 * @param view
			 * @param firstVisibleItem
			 *            在当前屏幕显示的第一个listItem在整个listView里面的位置（
			 *            下标从0开始）
			 * @param visibleItemCount
			 *            在当前屏幕可以看到的item总数
			 * @param totalItemCount
			 *            整个listView的item总数
			 */
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// firstVisibleItem is used directly as an index into conflict_list, which assumes
				// one list row per entry.
				if (conflict_list != null && conflict_list.size() > 0) {
					// 用作判断firstVisibleItem是不是屏幕上第一在显示的位置的下标
					/**
					 * 第一个可见item的位置下标, 在整个listView的里面位置（下标从0开始）,
					 * 为了方便理解，定为s。 显示的数据（在本应用中）为0、事项1、事项2、事项3。。。。。。
					 * s=0时，在屏幕上显示的事0事项1 子项目。 s=1时，则显示事项1事项2子项目。
					 */

					int conflict_flag = conflict_list.get(firstVisibleItem)
							.getConflict_flag();
					// A single meeting shows its own start time. A conflict group shows the start
					// of its first meeting.
					if (conflict_flag == 0)// 0表示为没有时间上的冲突的
					{
						String start_time = conflict_list.get(firstVisibleItem)
								.getBean().getConference_start_time();
						// DateFormatString expects text like "yyyy-MM-dd HH:mm". Cutting to 11
						// characters keeps only the Chinese-style date.
						String ti = DateFormatString(start_time).substring(0,
								11);
						time.setText(ti);
					} else {
						String start_time = conflict_list.get(firstVisibleItem)
								.getList().get(0).getConference_start_time();
						String ti = DateFormatString(start_time).substring(0,
								11);
						time.setText(ti);
					}
				}
			}
		});
	}

	private void initPopupWindow() {
		LayoutInflater inflater = this
				.getLayoutInflater();
		View view = inflater.inflate(R.layout.hy_list_pop, null);
		pop = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		// Outside touches and focus make a tap elsewhere dismiss the popup. Many Android versions
		// need a background drawable set before outside touches take effect.
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());

		pop_sponsor = ((TextView) view.findViewById(R.id.pop_sponsor));
		pop_sponsor.setText(R.string.invited_me);
		pop_recive = ((TextView) view.findViewById(R.id.pop_recive));
		pop_recive.setText(R.string.refuse);

		pop_sponsor.setOnClickListener(this);
		pop_recive.setOnClickListener(this);
		pop.update();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.hy_invieted_left:
			finish();
			break;

		case R.id.refuse_meeting:
			if (pop.isShowing()) {
				pop.dismiss();
			} else {
				pop.showAsDropDown(refuse);
			}
			break;

		case R.id.pop_sponsor:
			// The text on the refuse button records the current mode, so picking the mode already
			// shown only closes the popup.
			if (refuse.getText().toString()
					.equals(getResources().getString(R.string.invited_me))) {
				pop.dismiss();
			} else {
				// Switching modes restarts the rank counter, empties the shown rows and reloads
				// page 1 with refresh_flag 0, so the result replaces the list.
				index = 1;
				adapter.removeList(conflict_list);
				title.setText(R.string.invited_me);
				refuse.setText(R.string.invited_me);
				confer_flag = 0;
				current_page = 1;
				getData(current_page, userID, confer_flag, INVITED);
				handler.sendEmptyMessageDelayed(INVITED, 500);
				pop.dismiss();
			}

			break;
		case R.id.pop_recive:
			if (refuse.getText().toString()
					.equals(getResources().getString(R.string.refuse))) {
				pop.dismiss();
			} else {

				index = 1;
				adapter.removeList(conflict_list);
				title.setText(R.string.refuse);
				refuse.setText(R.string.refuse);
				// Flag 2 requests the refused meetings.
				confer_flag = 2;
				current_page = 1;
				getData(current_page, userID, confer_flag, INVITED);
				handler.sendEmptyMessageDelayed(INVITED, 500);

				pop.dismiss();
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A flag-0 row opens the meeting detail screen by conference id. A conflict row passes its
		// whole meeting list to the conflict screen.
		if (conflict_list.get(position).getConflict_flag() == 0)// 不冲突的会议
		{
			Intent intent = new Intent(InvitedConference.this,
					MeetingDetailActivity.class);// 会议详情
			String hy_id = conflict_list.get(position).getBean()
					.getConference_id();
			intent.putExtra("MeetingId", hy_id);
			startActivity(intent);
		} else {
			Intent intent = new Intent(InvitedConference.this,
					ConflictingMeetingActivity.class);// 冲突会议
			intent.putExtra("conferenceList", conflict_list.get(position)
					.getList());

			startActivity(intent);
		}

	}

	public void StartActivity(Class clazz) {
		Intent intent = new Intent(InvitedConference.this, clazz);
		startActivity(intent);
	}

	/**
	 * The request body uses the current_page field, not the page argument, while the mode comes
	 * from the confer_flag argument. refresh_flag controls how changeData applies the result: 0
	 * for the initial load, 1 for a header refresh, 2 for a footer append.
	 */
	public void getData(int page, String userId, int confer_flag,
			final int refresh_flag) {
		// Every path out of this method hides the dialog again: no network, onFailure and
		// onSuccess.
		Cst.showDialog(this);
		if (!NetWorkUtil.isConnect(this)) {
			Toast.makeText(this, R.string.exception_network, Toast.LENGTH_SHORT).show();
			Cst.hideDialog();
			return;
		}
		String time = "";
		/*
		 * 每个下拉的时候都是取当前解析得到的conflict_list的最后item里面的list列表的最后一个的时间
		 */

		if (conflict_list != null && conflict_list.size() > 0) {
			int length = conflict_list.size();

			if (conflict_list.get(length - 1).getConflict_flag() == 1) {
				int size = conflict_list.get(length - 1).getList().size();
				time = conflict_list.get(length - 1).getList().get(size - 1)
						.getConference_start_time().substring(0, 11);
			} else {
				time = conflict_list.get(length - 1).getBean()
						.getConference_start_time().substring(0, 11);
			}
		}

		// With an empty list, time is "" and nextDate returns a single space, which is sent as the
		// cursor.
		curren_time = nextDate(time);
		if (refresh_flag == 1)// 下拉刷新
		{
			// A header refresh sends no cursor, so the server lists from the start.
			curren_time = "";
		}

		JSONObject obj = new JSONObject();
		obj.put("user_id", userId);
		obj.put("curren_time", curren_time);
		obj.put("conference_flag", confer_flag);
		obj.put("current_page", current_page);
		obj.put("count_per_page", 10);
		RequestParams params = SysUtil.getJsonParams(obj.toString());

		HttpUtils httpUtils = SysUtil.getHttpUtils();

		httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("hy_list"), params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String arg1) {

						// On failure both pull indicators are closed and the shown rows are
						// cleared, whatever mode or pull started the request.
						pullToRefreshView
								.onHeaderRefreshComplete();
						pullToRefreshView
								.onFooterRefreshComplete();
						LogUtils.i("Dana Organize meeting failed!!!" + arg1);
						conflict_list.clear();
						adapter.notifyDataSetChanged();
						Cst.hideDialog();
					}

					@Override
					public void onSuccess(ResponseInfo<String> info) {
						LogUtils.i("Dana Organize meeting successed!!!"
								+ info.statusCode);
						LogUtils.i("111 " + info.result);
						changeData(info.result, refresh_flag);
						Cst.hideDialog();
					}
				});
	}

	public void addListener() {
		pullToRefreshView
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

					@Override
					public void onHeaderRefresh(PullToRefreshView view) {

						// A header refresh restarts ranks at 1 and asks for page 1. The 0 passed
						// as page is not what the request sends.
						index = 1;
						current_page = 1;

						getData(0, userID, confer_flag, 1);

						// The header indicator is closed right away, not when the response
						// arrives.
						pullToRefreshView.onHeaderRefreshComplete();
					}
				});

		pullToRefreshView
				.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						// The page is clamped to totalPages when it is known.
						current_page++;
						if (totalPages > 0 && current_page >= totalPages) {
							current_page = totalPages;
						}
						// refresh_flag 2 makes changeData append the page, with a check for a
						// repeated tail.
						getData(current_page, userID, confer_flag, 2);
						pullToRefreshView.onFooterRefreshComplete();
					}
				});
	}

	/**
	 * The day after the newest loaded meeting, as "yyyy-MM-dd". It is rebuilt before each request
	 * and emptied after a page is applied.
	 */
	String curren_time;
	/**
	 * Running rank given to each meeting across pages. It starts at 1 and is reset on a mode
	 * switch or header refresh.
	 */
	private int index = 1;

	/**
	 * Parses a server reply and applies it according to refresh_flag. If the reply carries the
	 * server's no-meetings message, every row is cleared and the header shows today's date, even
	 * during a footer load. Otherwise the page is ranked, grouped and then either replaces or
	 * extends conflict_list.
	 */
	public void changeData(String json, int refresh_flag) {

		JSONObject jsonObject = JSONObject.parseObject(json);

		JSONObject parseObject = jsonObject.getJSONObject("data");

		String msg = jsonObject.getString("msg");

		if (msg.equals("该用户当前没有会议")) {

			time.setText(currentTime);
			conflict_list.clear();

			if (conflict_list != null) {
				conflict_list.clear();
				adapter.notifyDataSetChanged();
			}

			// Only the initial load and mode switches (0) show a per-mode empty message, and only
			// footer loads (2) say there is no more data. A header refresh (1) stays silent.
			if (refresh_flag == 0) {
				if (confer_flag == 0) {
					Toast.makeText(InvitedConference.this, "暂无邀请我的会议", Toast.LENGTH_SHORT).show();

				} else {
					Toast.makeText(InvitedConference.this, "暂无我拒绝的的会议", Toast.LENGTH_SHORT)
							.show();

				}
			} else if (refresh_flag == 2) {
				Toast.makeText(InvitedConference.this, "暂无更多数据", Toast.LENGTH_SHORT).show();

			}

		} else {

			ParseConferenceList list = JSONObject.toJavaObject(parseObject,
					ParseConferenceList.class);
			// Ranks keep counting across pages. For example, with index at 1 and three meetings,
			// they get ranks 1, 2 and 3, and index becomes 4 for the next page.
			list_data = list.getConference_list();
			if (list_data != null) {
				for (int i = 0; i < list_data.size(); i++) {
					list_data.get(i).setRank(index);
					index++;
				}
			} else {
				return;
			}

			ArrayList<ConferenceConflictBean> data = RegroupData(list_data);

			if (data == null || data.size() == 0) {
				if (refresh_flag == 2) {
					Toast.makeText(InvitedConference.this, "暂无更多数据", Toast.LENGTH_SHORT).show();
					adapter.notifyDataSetChanged();

				}
				return;
			}

			// The sticky date header jumps to the first row of the new data.
			if (data.get(0).getConflict_flag() == 0) {
				String start_time = data.get(0).getBean()
						.getConference_start_time();
				String shijian = DateFormatString(start_time).substring(0, 11);
				time.setText(shijian);
			} else {
				String start_time = data.get(0).getList().get(0)
						.getConference_start_time();
				String ti = DateFormatString(start_time).substring(0, 11);
				time.setText(ti);
			}

			// Cases 0 and 1 both replace all rows. Case 2 appends only when conflict_list is not
			// empty.
			switch (refresh_flag) {
			case 0:
				conflict_list.clear();
				conflict_list.addAll(data);
				adapter.notifyDataSetChanged();
				break;

			case 1:
				conflict_list.clear();
				conflict_list.addAll(data);
				adapter.notifyDataSetChanged();
				break;

			case 2:
				if (conflict_list != null && conflict_list.size() > 0) {
					int length1 = conflict_list.size();
					int length2 = data.size();

					int flag1 = conflict_list.get(length1 - 1)
							.getConflict_flag();
					int flag2 = data.get(length2 - 1).getConflict_flag();

					// A page is treated as repeated when its last row has the same kind and the
					// same identifying conference id as the current last row. That id is the bean
					// id for a single meeting or the first member's id for a group. A repeated
					// page is not appended and the user is told there is no more data.
					if (flag1 == flag2) {
						if (flag1 == 0) {
							String hy_id1 = conflict_list.get(length1 - 1)
									.getBean().getConference_id();
							String hy_id2 = data.get(length2 - 1).getBean()
									.getConference_id();

							if (hy_id1.equals(hy_id2)) {
								Toast.makeText(InvitedConference.this, "暂无更多数据", Toast.LENGTH_SHORT)
										.show();
								adapter.notifyDataSetChanged();
							} else {

								conflict_list.addAll(data);
								// Message 0 (INVITED) makes the handler notify the adapter and
								// redraw the list.
								handler.sendEmptyMessage(0);
							}
						} else {
							String hy_id1 = conflict_list.get(length1 - 1)
									.getList().get(0).getConference_id();

							String hy_id2 = data.get(length2 - 1).getList()
									.get(0).getConference_id();

							if (hy_id1.equals(hy_id2)) {
								Toast.makeText(InvitedConference.this, "暂无更多数据", Toast.LENGTH_SHORT)
										.show();
								adapter.notifyDataSetChanged();
							} else {
								conflict_list.addAll(data);
								handler.sendEmptyMessage(0);
							}
						}

					} else {
						conflict_list.addAll(data);
						adapter.notifyDataSetChanged();
						handler.sendEmptyMessage(0);
					}
				}

				break;
			}

			adapter.notifyDataSetChanged();
			// Clearing the grouping cache means the next page is grouped from scratch, so a
			// conflict group never spans two pages.
			cache = null;
			cacheList = new ArrayList<Conferencelist>();
			curren_time = "";

		}

	}

	/**
	 * Handler created on the main thread at construction, so its messages are handled on the UI
	 * thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INVITED:
				adapter.notifyDataSetChanged();
				conferList.postInvalidate();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 重新解析得到的列表，分成有会议冲突和无会议冲突的两类
	 * 
	 * @param list_data2
	 * @return
	 */

	private ArrayList<ConferenceConflictBean> RegroupData(
			ArrayList<Conferencelist> list_data2) {

		// Goes through the meetings in order. Conflicting ones (isConflict not 0) are gathered
		// while consecutive ones share a conflictId. A change of conflictId, a following
		// non-conflicting meeting, or the end of the page closes the group as a flag-1 row. Each
		// non-conflicting meeting becomes its own flag-0 row. For example, A(isConflict 0), B(1,
		// id 5), C(1, id 5) and D(1, id 7) give [A], [B,C] and [D].
		ArrayList<ConferenceConflictBean> data = new ArrayList<ConferenceConflictBean>();
		if (list_data2 == null) {
			data = null;
		} else {
			for (int i = 0; i < list_data2.size(); i++) {

				Conferencelist bean = list_data2.get(i);

				int intconflictId = bean.getConflictId();
				int intisConflict = bean.getIsConflict();

				if (intisConflict != 0) {
					if (cache == null) {
						cacheList.add(bean);
					} else if (cache.getConflictId() != intconflictId
							&& cache.getIsConflict() >= 1) {
						cacheBean = new ConferenceConflictBean();
						cacheBean.setConflict_flag(1);
						cacheBean.setList(cacheList);
						data.add(cacheBean);
						cacheList = new ArrayList<Conferencelist>();

						cacheList.add(bean);
					} else {
						cacheList.add(bean);
					}
				} else {
					if (cache == null) {
						cacheBean = new ConferenceConflictBean();
						cacheBean.setBean(bean);
						cacheBean.setConflict_flag(0);
						data.add(cacheBean);
					} else if (cache.getConflictId() >= 1) {
						cacheBean = new ConferenceConflictBean();
						cacheBean.setConflict_flag(1);
						cacheBean.setList(cacheList);
						data.add(cacheBean);
						cacheList = new ArrayList<Conferencelist>();
						cacheBean = new ConferenceConflictBean();
						cacheBean.setConflict_flag(0);
						cacheBean.setBean(bean);
						data.add(cacheBean);
					} else {
						cacheBean = new ConferenceConflictBean();
						cacheBean.setBean(bean);
						cacheBean.setConflict_flag(0);
						data.add(cacheBean);
					}
				}
				cache = bean;

				// A page that ends on a conflicting meeting would otherwise leave its last group
				// unsaved.
				if (i == list_data2.size() - 1 && intisConflict != 0) {
					cacheBean = new ConferenceConflictBean();
					cacheBean.setConflict_flag(1);
					cacheBean.setList(cacheList);
					data.add(cacheBean);
				}
			}
		}

		return data;
	}

	public String DateFormatString(String time) {
		// Needs at least one space and two hyphens in the date part, or indexing fails. Nothing
		// separates 日 from the time.
		String[] str = time.split(" ");
		String[] str2 = str[0].split("-");

		String formatTime = str2[0] + "年" + str2[1] + "月" + str2[2] + "日"
				+ str[1];
		return formatTime;

	}

	/**
	 * Returns the day after a "yyyy-MM-dd..." string, read by fixed positions (year 0–4, month
	 * 5–7, day 8–10). An empty input returns a single space.
	 */
	public String nextDate(String time) {
		String newTime = null;
		if (time.equals("")) {
			newTime = " ";
		} else {
			String yearStr = time.substring(0, 4);
			int year = Integer.parseInt(yearStr);

			String monthStr = time.substring(5, 7);
			int month = Integer.parseInt(monthStr);

			String dayStr = time.substring(8, 10);
			int day = Integer.parseInt(dayStr);

			day++;

			StringBuffer sb = new StringBuffer();

			// Gregorian leap rule: divisible by 4 but not 100, or divisible by 400. In such a year
			// February rolls over after day 29, otherwise after day 28.
			if (((year % 4) == 0 && (year % 100) != 0) || year % 400 == 0) {
				if (month == 2) {
					if (day == 30) {
						day = 1;
					}
				}
			} else {
				if (month == 2) {
					if (day == 29) {
						day = 1;
					}
				}
			}

			// Day 31 stays valid only in 31-day months, and elsewhere wraps to 1. Day 32 always
			// wraps, so the last day of December becomes day 1 and month 13, which then rolls to
			// January of the next year.
			if (day == 31) {
				if (month == 1 || month == 3 || month == 5 || month == 7
						|| month == 8 || month == 10 || month == 12) {
					day = 31;
				} else {
					day = 1;
				}
			} else if (day == 32) {
				day = 1;
			}

			// day is only 1 here after rolling over the end of a month
			if (day == 1) {
				month++;
			}
			if (month == 13) {
				year++;
				month = 1;
			}
			newTime = year + "-";
			// Month and day are zero-padded to two digits so the result keeps the fixed layout
			// that the server cursor uses.
			if (month < 10) {
				newTime = newTime + "0" + month + "-";
			} else {
				newTime = newTime + month + "-";
			}

			if (day < 10) {
				newTime = newTime + "0" + day;
			} else {
				newTime = newTime + day;
			}
			System.out.println(newTime);
		}

		return newTime;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guards against a newer instance, created before this one is destroyed, losing its static
		// reference.
		if (activity == this) {
			activity = null;
		}
	}

}
