/*
 * Shows a task's message board inside a fragment, fetching pages of messages from
 * "rw_get_msg_board" and posting new ones to "rw_send_msg". Setting the task id through setTaskId
 * starts the first load, so it must come after onCreateView has bound the views. Loaded pages pass
 * through initAdapter and reverseList into the list adapter in oldest-first order. Meanwhile
 * curPage, show_num and isFooter carry paging state between the pull-to-refresh listeners and the
 * network callbacks. The "more" bar either opens MsgBoardActivity for result or, when already
 * hosted there, toggles expansion and returns the latest two messages.
 */
package com.syvovio.camp.product.task.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.modules.PullToRefreshView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.task.adapter.TaskMsgBoardAdapter;
import com.syvovio.camp.product.task.bean.TaskMsgBean;
import com.syvovio.camp.product.task.bean.TaskMsgBoardBean;
import com.syvovio.camp.product.task.main.MsgBoardActivity;
import com.syvovio.camp.product.task.main.TaskDetailActivity;
import com.syvovio.camp.product.task.utils.Cst;
import com.syvovio.camp.product.task.view.NoScrollListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class TaskMsgBoardFragment extends Fragment implements
		View.OnClickListener {
	private View mainView = null;

	private PullToRefreshView pullToRefreshView;
	private NoScrollListView msgLv;
	private String taskId;
	private ScrollView sv;
	/**
	 * Number of pages loaded so far; requests ask for curPage + 1, and only a successful response
	 * advances it.
	 */
	private int curPage = 0;
	private LinearLayout bottomLayout;
	private EditText msgEditText;
	private TextView sendTv;
	private String userId;
	private String userName;
	private Context mcontext;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.rw_detail_msg_board, container);
		pullToRefreshView = (PullToRefreshView)mainView.findViewById(R.id.rw_detail_msg_pullToRefresh);
		msgLv = (NoScrollListView)mainView.findViewById(R.id.rw_detail_msg_board_lv);
		sv = (ScrollView)mainView.findViewById(R.id.rw_detail_msg_board_sv);
		bottomLayout = (LinearLayout)mainView.findViewById(R.id.rw_detail_msg_board_bot);
		msgEditText = (EditText)mainView.findViewById(R.id.rw_detail_editText);
		sendTv = (TextView)mainView.findViewById(R.id.rw_detail_message_send);
		toggleTv = (ImageView)mainView.findViewById(R.id.rw_detail_message_more);
		msgEditText.addTextChangedListener(watcher);
		sendTv.setOnClickListener(this);
		titleLayout = (LinearLayout)mainView.findViewById(R.id.rw_detail_msg_more_layout);
		titleLayout.setOnClickListener(this);
		// The pull listeners registered here call loadData, which relies on the views bound above.
		initRefresh();
		return mainView;
	}
	private ImageView toggleTv;
	private LinearLayout titleLayout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both default to the empty string when no value is stored; userId is also passed to the
		// adapter and into sent messages.
		userId = SysUtil.getSp().getString("USER_ID", "");
		userName = SysUtil.getSp().getString("USER_NAME", "");
		mcontext = getActivity();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	public void setTaskId(String task_id){
		this.taskId = task_id;
		loadData();
	}
	/**
	 * Takes the same click path as a tap on the bar, so it needs onCreateView to have set
	 * titleLayout.
	 */
	public void setIsExpand(){
		titleLayout.callOnClick();
	}
	/**
	 * Last page parsed from the server; header refresh reads its message list and total page
	 * count.
	 */
	private TaskMsgBoardBean msgInfo;
	public ArrayList<TaskMsgBean> getLatestTwoMsg() {
		// Null until the first non-empty page or a sent message has created the adapter.
		if(adapter != null)
			return adapter.getLatestTwoMessage();
		else 
			return null;
	}
	/**
	 * Whether every message of a page is shown; in collapsed mode at most two are shown at first.
	 */
	private boolean isExpand = false;
	private TaskMsgBoardAdapter adapter = null;
	/**
	 * How many messages of msgInfo's list are already in the adapter.
	 */
	private int show_num = 2;
	/**
	 * Set by pull-up refresh so that the next loaded page replaces the adapter contents rather
	 * than adding to them.
	 */
	private boolean isFooter = false;
	private void initRefresh() {
		pullToRefreshView
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
					// First reveals messages of the current page that collapsed mode held back,
					// and only fetches the next page once all are shown. Example: a ten-message
					// page shown collapsed has show_num 2, so one pull inserts items 2 to 9 and
					// show_num becomes 10. The next pull then calls loadData if the total page
					// count exceeds curPage.
					public void onHeaderRefresh(PullToRefreshView view) {
						int msg_num = 0;
						if(msgInfo!=null&&msgInfo.getTaskList()!=null)
							msg_num = msgInfo.getTaskList().size();
						if(show_num < msg_num){
							List<TaskMsgBean> list = msgInfo.getTaskList().subList(show_num, msg_num);
							adapter.insertList(reverseList(list));
							show_num += list.size(); 
						}
						else if(msgInfo!=null&&msgInfo.getTotal_Pages()>curPage){
							loadData();
						}
						pullToRefreshView.onHeaderRefreshComplete();
					}
				});
		pullToRefreshView
				.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
					public void onFooterRefresh(PullToRefreshView view) {
						// Resetting curPage to 0 makes loadData fetch page 1 again, and isFooter
						// makes initAdapter clear the old rows first.
						isFooter = true;
						curPage = 0;
						loadData();
						pullToRefreshView.onFooterRefreshComplete();
					}
				});
	}

	private void loadData() {
		// When offline, only the header spinner is stopped and nothing is fetched.
		if(!Cst.isConnect(mcontext)){
			pullToRefreshView.onHeaderRefreshComplete();
		}else{
			HttpUtils httpUtils = SysUtil.getHttpUtils();
			JSONObject obj = new JSONObject();
			obj.put("task_id", taskId);
			obj.put("count_per_page", 10);
			obj.put("current_page", curPage + 1);
			RequestParams params = SysUtil.getJsonParams(obj.toString());
			httpUtils.send(HttpRequest.HttpMethod.POST,
	        		SysUtil.getUrl("rw_get_msg_board"),params,
					new RequestCallBack<String>() {
						public void onFailure(HttpException exception, String msg) {
							exception.printStackTrace();
							// Only an HTTP 400 shows its message to the user; other failures are
							// only logged.
							if(exception.getExceptionCode()==400)
								Cst.showToast(mcontext, msg);
							pullToRefreshView.onHeaderRefreshComplete();
						}
		
						public void onSuccess(ResponseInfo<String> response) {
							try {
								Cst.log("result = "+response.result);
								JSONObject jsonObject = JSONObject.parseObject(response.result);
								if(jsonObject.getIntValue("code") == Cst.SUCCESS_CODE){
									curPage++;
									JSONObject obj = jsonObject.getJSONObject("data");
									msgInfo = JSONObject.toJavaObject(obj, TaskMsgBoardBean.class);
									// When bean binding leaves TaskList null, the four message
									// fields are read by hand from the "TaskList" array of the
									// same data object.
									if(msgInfo != null && msgInfo.getTaskList() == null){
										JSONArray arr = obj.getJSONArray("TaskList");
										ArrayList<TaskMsgBean> list = new ArrayList<TaskMsgBean>();
										TaskMsgBean bean;
										JSONObject tmp;
										for (int i = 0; i < arr.size(); i++) {
											tmp = arr.getJSONObject(i);
											bean = new TaskMsgBean();
											bean.setUser_id(tmp.getString("user_id"));
											bean.setUser_name(tmp.getString("user_name"));
											bean.setMsg_time(tmp.getString("msg_time"));
											bean.setMsg_content(tmp.getString("msg_content"));
											list.add(bean);
										}
										msgInfo.setTaskList(list);
									}
									initAdapter(msgInfo.getTaskList());
								} 
							} catch (Exception e) {
								e.printStackTrace();
							}
							pullToRefreshView.onHeaderRefreshComplete();
						}
					});
		}
	}
	/**
	 * Adds one just-sent message, building the adapter around it if no page has been loaded yet,
	 * then scrolls to the bottom.
	 */
	private void initAdapter(TaskMsgBean data){
		if(adapter == null){
			adapter = new TaskMsgBoardAdapter(mcontext, data, userId);
			msgLv.setAdapter(adapter);
		}else
			adapter.addData(data);
		showLast();
	}
	/**
	 * 翻转数据排序
	 */
	private List<TaskMsgBean> reverseList(List<TaskMsgBean> tlist){
		// Always returns a new list, so the caller's list, which may be a subList view of
		// msgInfo's data, is never reordered.
		List<TaskMsgBean> list = new ArrayList<TaskMsgBean>();
		if(tlist != null && !tlist.isEmpty()){
			list.addAll(tlist);
			int len = tlist.size();
			if(len >= 2){
				// Times are compared as strings. A list whose first time sorts at or after its
				// last is taken as newest-first and flipped, so a list with equal first and last
				// times is reversed too.
				if(tlist.get(0).getMsg_time().compareTo(tlist.get(len - 1).getMsg_time()) >= 0){
					Collections.reverse(list);
				}
			}
		}
		return list;
	}
	/**
	 * A null or empty page changes nothing. On first use, the adapter is built from the whole page
	 * when expanded, or from its first one or two items when collapsed. Later pages are inserted
	 * into the existing adapter, and show_num is set to the new page's size.
	 */
	private void initAdapter(List<TaskMsgBean> tlist){
		if(tlist == null || tlist.isEmpty())
			return;
		if(adapter == null){
			List<TaskMsgBean> list = new ArrayList<TaskMsgBean>();
			if(tlist != null && !tlist.isEmpty()){
				if(isExpand){
					list.addAll(tlist);
					show_num = tlist.size();
					showLast();
				}else{
					show_num = tlist.size()>2?2:tlist.size();
					// subList returns a view of tlist, which reverseList copies before the adapter
					// receives it.
					list = tlist.subList(0, show_num);
				}
			}
			adapter = new TaskMsgBoardAdapter(mcontext, reverseList(list), userId);
			msgLv.setAdapter(adapter);
		}else{
			if(isFooter){
				adapter.clear();
				isFooter = false;
				showLast();
			}
			adapter.insertList(reverseList(tlist));
			show_num = tlist.size();
		}
	}
	//滑动到底部
	private void showLast() {
		// Delayed by 300 ms instead of scrolling at once, so the scroll is queued behind the
		// changes just made to the list.
		sv.postDelayed(new Runnable() {
			@Override
			public void run() {
				sv.fullScroll(ScrollView.FOCUS_DOWN);
			}
		}, 300);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rw_detail_msg_more_layout:
			// Inside MsgBoardActivity the bar toggles: expanding shows the input bar, and
			// collapsing finishes the activity with the latest two messages under "msg_latest".
			if(getActivity() instanceof MsgBoardActivity){
				isExpand = !isExpand;
				if(isExpand){
					toggleTv.setImageResource(R.drawable.rw_pack_up);
					bottomLayout.setVisibility(View.VISIBLE);
				}else{
					Intent intent = new Intent();
					intent.putExtra("msg_latest", getLatestTwoMsg());
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			}else{
				// Elsewhere the full board opens in MsgBoardActivity, started for result with
				// request code 6; task_level is passed only when the host is TaskDetailActivity.
				Intent it = new Intent();
				it.setClass(mcontext, MsgBoardActivity.class);
				it.putExtra("task_id", taskId);
				if(getActivity() instanceof TaskDetailActivity)
					it.putExtra("task_level", ((TaskDetailActivity)getActivity()).getTaskLevel());
				((Activity) mcontext).startActivityForResult(it, 6);
			}
			
			break;
		case R.id.rw_detail_message_send:
			sendMessage();
			break;
		default:
			break;
		}
	}
	@SuppressLint("SimpleDateFormat")
	private void sendMessage() {
		// Without a connection the tap is ignored without any message.
		if(!Cst.isConnect(mcontext))
			return;
		// The button stays disabled while the request is in flight, so repeated taps cannot send
		// the same text twice.
		sendTv.setEnabled(false);
		Cst.showDialog(mcontext);
		String msg = msgEditText.getText().toString().trim();
		// The locally displayed message uses this client-side time, taken before the request is
		// sent.
		String time = Cst.SDATESDF.format(new Date());
		final TaskMsgBean sendMsgbean = new TaskMsgBean(userId, userName, time, msg);
		HttpUtils httpUtils = SysUtil.getHttpUtils();
		JSONObject obj = new JSONObject();
		obj.put("task_id", taskId);
		obj.put("user_id", userId);
		obj.put("user_name", userName);
		obj.put("msgContent", msg);
		RequestParams params = SysUtil.getJsonParams(obj.toString());
		httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("rw_send_msg"), params, new RequestCallBack<String>() {
			public void onFailure(HttpException exception, String msg) {
				Cst.hideDialog();
				Cst.showToast(mcontext, msg);
				sendTv.setEnabled(true);
			}
			public void onSuccess(ResponseInfo<String> response) {
				Cst.hideDialog();
				try {
					Cst.log(response.result);
					JSONObject jsonObj = JSONObject.parseObject(response.result);
					if(jsonObj.getIntValue("code") == Cst.SUCCESS_CODE){
						// Clearing the text fires the watcher, which also disables and greys the
						// button; the explicit disable follows it.
						msgEditText.setText("");
						sendTv.setEnabled(false);
						Cst.showToast(mcontext, "发送成功");
						// The local copy is appended instead of reloading the page from the
						// server.
						initAdapter(sendMsgbean);
					}else{
						Cst.showToast(mcontext, "发送失败");
						sendTv.setEnabled(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// The button is red and enabled for any non-empty text, and grey and disabled when the
			// field is empty.
			if(s.length() > 0){
				sendTv.setEnabled(true);
				sendTv.setTextColor(getResources().getColor(R.color.rw_detail_red_color));
			}else{
				sendTv.setEnabled(false);
				sendTv.setTextColor(getResources().getColor(R.color.rw_detail_gray_color));
			}
			
		}
	};
	/**
	 * Replaces the shown messages with the given list as it is, without reverseList; a null or
	 * empty list leaves the board unchanged.
	 */
	public void refreshAdapter(List<TaskMsgBean> msglist) {
		if(msglist != null && !msglist.isEmpty()){
			if(adapter == null){
				adapter = new TaskMsgBoardAdapter(mcontext, msglist, userId);
				msgLv.setAdapter(adapter);
			}else{
				adapter.clear();
				adapter.insertList(msglist);
			}
			adapter.notifyDataSetChanged();
		}
	}

}
