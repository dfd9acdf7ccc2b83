/*
 * Shows one workflow approval task and lets the user approve or reject it. On creation it loads
 * the task page into a web view, checks that page from a background thread, and fetches the
 * approval history when a task id is given. When the caller's flag is set, it also fetches
 * next-step executor candidates for both the agree ("1") and disagree ("2") actions, and builds a
 * checkbox column for each. Each fetch fills a list of executor maps, a list of task keys and a
 * container of rows at matching indexes, then posts message 0 or 1 so the handler can apply
 * default ticks and locks. commit reads the chosen action and pairs every ticked executor with
 * every task key into NextExecutors. It posts the result and, when the server reports success,
 * finishes with result code 4.
 */
package com.syvovio.camp.product.approval.main.eiap;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.syvovio.camp.product.approval.utils.TaskDialog;
import com.syvovio.camp.product.approval.utils.ToolUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Expects the intent extras "url" (required), "taskId" and "flag" read in onCreate.
 */
public class EIAPDetail_old  extends BaseActivity {
	/**
	 * Annotated for xUtils view injection; initView never looks this button up, so initClick
	 * depends on that injection having already filled it.
	 */
	@ViewInject(R.id.btn_task)
	private Button btn_task;
	@ViewInject(R.id.divider_history)
	private ImageView divider_history;
	/**
	 * The rewritten address, used both for the web view and for the HEAD status probe.
	 */
	private String url;
	/**
	 * True when the caller allows acting on the task; it decides whether the action bar is shown
	 * and whether the next-step lookups run.
	 */
	private boolean flag = false;
	private LinearLayout ll_btn;
	private TextView tv_noexe;
	private ImageView back;
	private String taskId;
	private RadioButton agree;
	private RadioButton disagree;
	private RadioGroup rg_btn;
	private LinearLayout ll_execute;
	private TextView ok;
	private TextView cancel;
	/**
	 * Set to "1" or "2" by the radio group listener; commit branches on it and sends it as
	 * ActionValue.
	 */
	private String isAgree;
	private EIAPContentWebView webView;
	private EditText note;
	private LinearLayout ll_executor;
	private LinearLayout ll_executor_dis;
	/**
	 * Copied from the agree-action next-step response; the handler applies them in message 0 and
	 * commit checks the multi-select flag.
	 */
	private boolean NeedSelectUser;
    private boolean IsMultiSelect;
    private boolean DefaultSelectAll;
    /**
     * Same three flags taken from the disagree-action response; used by message 1 and the disagree
     * branch of commit.
     */
    private boolean NeedSelectUser_dis;
    private boolean IsMultiSelect_dis;
    private boolean DefaultSelectAll_dis;
	/**
	 * True only when the agree response listed at least one executor; commit attaches
	 * NextExecutors only when it is set.
	 */
	private boolean isHave;
	private boolean isHave_dis;
	private TableLayout tbl_history;
	private RelativeLayout open_rl;
	private TextView open_tv;
	private ImageView open_img;
	/**
	 * Tracks whether the extra history rows are expanded; flipped on each tap of open_rl.
	 */
	private boolean isOpen = false;
	private TextView lishi_title;
	private RelativeLayout rl_history;
	private TaskDialog taskDialog;
	/**
	 * Holds the login token that every request here sends as the "token" header.
	 */
	private SharedPreferences sharedPreferences;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approve_eiap_detail);
		sharedPreferences=getSharedPreferences("Approval_Mobile_Shared", Context.MODE_PRIVATE);
		// rewrite the internal web app address to the externally reachable one
		String u1="http://workflow.example/EIAP.Mobile.WebApp";
		String u2= "https://portal.example:10087/EIAP.Mobile.WebApp";
		// replaceAll treats u1 as a regular expression, so each dot in it matches any character; a
		// missing "url" extra makes getStringExtra return null here.
		url=this.getIntent().getStringExtra("url").replaceAll(u1,u2);
		taskId=this.getIntent().getStringExtra("taskId");
		// Defaults to false, so a caller that omits the extra gets the read-only layout.
		flag=this.getIntent().getBooleanExtra("flag",false);
		// initView must run first because initClick attaches listeners to the views that initView
		// assigns.
		initView();
		initClick();
	}
	private void initView() {
		webView=(EIAPContentWebView) findViewById(R.id.webView);
		webView.loadUrl(this.url);
		// probe the detail page in the background and report a failure through the handler
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message msg = new Message();
				// The probe does blocking network I/O, so it runs on this worker thread. Any
				// status other than 200 posts -10: a redirect such as 302, or -1 when the request
				// threw an IOException.
				int status = getRespStatus(url);
				if (status == 200) {
				} else {
					msg.what = -10;
					handler.sendMessage(msg);
				}
			}
		}).start();
		ll_btn=(LinearLayout) findViewById(R.id.ll_btn);
		tv_noexe=(TextView) findViewById(R.id.tv_noexe);
		back=(ImageView) findViewById(R.id.ic_back);
		agree=(RadioButton) findViewById(R.id.agree);
		disagree=(RadioButton) findViewById(R.id.disagree);
		rg_btn=(RadioGroup) findViewById(R.id.rg_btn);
		ll_execute=(LinearLayout) findViewById(R.id.ll_execute);
		ok=(TextView) findViewById(R.id.ok);
		cancel=(TextView) findViewById(R.id.cancel);
		note=(EditText) findViewById(R.id.note);
		ll_executor=(LinearLayout) findViewById(R.id.ll_executor_agree);
		ll_executor_dis=(LinearLayout) findViewById(R.id.ll_executor_disagree);
		tbl_history=(TableLayout) findViewById(R.id.tbl_history);
		open_rl=(RelativeLayout) findViewById(R.id.open_rl);
		open_tv=(TextView) findViewById(R.id.open_tv);
		open_img=(ImageView) findViewById(R.id.open_img);
		lishi_title=(TextView) findViewById(R.id.lishi_title);
		rl_history=(RelativeLayout) findViewById(R.id.rl_history);
		// Built with an empty array. The dialog cannot be dismissed by back or outside touch; its
		// buttons broadcast the two actions that MyReceiver handles.
		taskDialog=new TaskDialog(this, R.style.task_dialog_style, new JSONArray());
		taskDialog.setCancelable(false);
		
		myReceiver=new MyReceiver();
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("TASK_DIALOG_CLICK_SUBMIT_BUTTON");
		intentFilter.addAction("TASK_DIALOG_CLICK_CANCLE_BUTTON");
		// The receiver is registered with a permission, so only broadcasters holding it are
		// delivered; onDestroy unregisters it.
		context.registerReceiver(myReceiver, intentFilter, "com.syvovio.camp.permission.TASK_DIALOG", null);
		// Without a task id there is no history to fetch, so the history header and the expand row
		// are hidden.
		if(taskId==null||taskId.equals("")){
			lishi_title.setVisibility(View.GONE);
			open_rl.setVisibility(View.GONE);
			}else{
			loadData();
		}
		// Both lookups run at the same time and finish in either order, because each one posts its
		// own handler message.
		if(flag){
			getNextAgree();
			getNextdisAgree();
		}else{
			ll_btn.setVisibility(View.GONE);
			tv_noexe.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Sends a HEAD request and returns its status code. It returns -1 when execute throws an
	 * IOException. Each call builds a new client, and the finally block shuts it down whether or
	 * not the request succeeded.
	 */
	private int getRespStatus(String url) {
		int i = -1;
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpHead httpHead = new HttpHead(url);
			HttpResponse response = httpClient.execute(httpHead);
			i = response.getStatusLine().getStatusCode();
		} catch (IOException e) {
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		Log.i("tag", "webview status:" + i);
		LogUtils.i("webview status:" + i);
		return i;
	}

	/**
	 * GETs the history for taskId. The progress dialog is dismissed in both callbacks, and a null
	 * parse result leaves the history views unchanged.
	 */
	private void loadData() {
		HttpUtils http = new HttpUtils();
		final CProgressDialog dialog = new CProgressDialog(this);
		dialog.show();
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("taskId", taskId);
		params.addHeader("token",sharedPreferences.getString("token",""));
		http.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("eiap_getHistories"), params, new RequestCallBack<String>() {
			
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				dialog.dismiss();
				arg0.printStackTrace();
				Toast.makeText(EIAPDetail_old.this, "获取审批历史失败！", Toast.LENGTH_LONG).show();
			}

			public void onSuccess(ResponseInfo<String> arg0) {
				dialog.dismiss();
				try {
					JSONObject jsonObject=JSONObject.parseObject(arg0.result);
					if(jsonObject==null){
					}else{
					LogUtils.i("listresult:"+jsonObject);
					LogUtils.i("Histories:"+jsonObject.getString("Histories"));
					JSONArray jsonArray=jsonObject.getJSONArray("Histories");
					// A missing or empty Histories array hides the whole history section.
					if(jsonArray==null||jsonArray.size()==0){
						lishi_title.setVisibility(View.GONE);
						open_rl.setVisibility(View.GONE);
						rl_history.setVisibility(View.GONE);
					}else{
						// One entry needs no expand toggle. With more than one entry, the toggle
						// and divider appear for the rows after the first.
						if(jsonArray.size()==1){
							lishi_title.setVisibility(View.VISIBLE);
							rl_history.setVisibility(View.VISIBLE);
							open_rl.setVisibility(View.GONE);
							divider_history.setVisibility(View.GONE);
						}else if(jsonArray.size()>1){
							lishi_title.setVisibility(View.VISIBLE);
							rl_history.setVisibility(View.VISIBLE);
							open_rl.setVisibility(View.VISIBLE);
							divider_history.setVisibility(View.VISIBLE);
						}
						// Entry 0 fills the fixed views, and every later entry becomes an inflated
						// row in tbl_history, which open_rl shows or hides. For example, three
						// entries put index 0 in the fixed views and indexes 1 and 2 in two table
						// rows.
						for(int i=0;i<jsonArray.size();i++){
							JSONObject json=jsonArray.getJSONObject(i);
							if(i==0){
							TextView executorName = (TextView) findViewById(R.id.ExecutorName);
							TextView executeTime=(TextView) findViewById(R.id.ExecuteTime);
							TextView Note = (TextView) findViewById(R.id.Note);
							// Each line joins two fields with four spaces, such as executor name
							// with task name, and execute time with elapsed time.
							executorName.setText(json.getString("ExecutorName")+"    "+json.getString("TaskName"));
							Note.setText(json.getString("Note"));
							executeTime.setText(json.getString("ExecuteTime")+"    "+json.getString("ElapsedTime"));
							}else{
							LinearLayout tbr = (LinearLayout) getLayoutInflater().inflate(
									R.layout.approve_eiap_item_history, null);
							TextView executorName = (TextView) tbr.findViewById(R.id.ExecutorName);
							TextView executeTime=(TextView) tbr.findViewById(R.id.ExecuteTime);
							TextView Note = (TextView) tbr.findViewById(R.id.Note);
							executorName.setText(json.getString("ExecutorName")+"    "+json.getString("TaskName"));
							Note.setText(json.getString("Note"));
							executeTime.setText(json.getString("ExecuteTime")+"    "+json.getString("ElapsedTime"));
							tbl_history.addView(tbr);
							}
						}
					}
				}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Asks the server for next-step info for the agree action (ActionValue "1", empty note). A
	 * missing or empty Executors array returns early, so message 0 is not posted and isHave stays
	 * false. Otherwise it posts message 0 after parsing, even when a JSONException was caught.
	 */
	private void getNextAgree() {
		final CProgressDialog dialog = new CProgressDialog(this);
		dialog.show();
		HttpUtils http = new HttpUtils();
		JSONObject object = new JSONObject();
		object.put("TaskId", taskId);
		object.put("ActionValue","1");
		object.put("ActionNote", "");
		RequestParams params = ToolUtils.getLoginJsonParams(object.toString());
		params.addHeader("token",sharedPreferences.getString("token",""));
		http.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("eiap_getNextStepInfo"), params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				dialog.dismiss();
				arg0.printStackTrace();
				Toast.makeText(EIAPDetail_old.this, "获取下一步执行人失败！", Toast.LENGTH_LONG).show();
			}
			public void onSuccess(ResponseInfo<String> arg0) {						
				dialog.dismiss();
				try {
					JSONObject jsonObject=JSONObject.parseObject(arg0.result);
					LogUtils.i("listresult:"+jsonObject);
					// getBooleanValue yields false for a missing key, so an absent flag reads as
					// false.
					NeedSelectUser=jsonObject.getBooleanValue("NeedSelectUser");
					IsMultiSelect=jsonObject.getBooleanValue("IsMultiSelect");
					DefaultSelectAll=jsonObject.getBooleanValue("DefaultSelectAll");
					JSONArray jsonArray = jsonObject.getJSONArray("Executors");
					if(jsonArray==null||jsonArray.size()==0){
						isHave=false;
						return;
					}else{
						isHave=true;
					for(int i=0;i<jsonArray.size();i++){
						// Each array element wraps its data under "Executor", and only that inner
						// object is kept.
						JSONObject json=jsonArray.getJSONObject(i).getJSONObject("Executor");
						HashMap<String, String> map = new HashMap<String, String>();
						// The raw executor JSON is stored so commit can parse it again. The map's
						// index in list matches the checkbox row's child index in ll_executor, and
						// the handler and commit depend on that pairing.
						map.put("Executors", json.toString());
						map.put("executor", json.getString("UserName"));
						list.add(map);
						LinearLayout tbr = (LinearLayout) getLayoutInflater().inflate(
								R.layout.approve_eiap_item_executor, null);
							CheckBox cb = (CheckBox) tbr.findViewById(R.id.cb_executor);
						cb.setText(json.getString("UserName"));
						// Only the last row gets 5 pixels of right padding.
						if(i==jsonArray.size()-1){
							tbr.setPadding(0, 0, 5, 0);
						}
						ll_executor.addView(tbr);
					}
			        // Task keys are gathered only when executors exist. Every ticked executor is
			        // later paired with each of these keys.
			        JSONArray taskArray = jsonObject.getJSONArray("Tasks");
			        for(int i=0;i<taskArray.size();i++){
			        String key  = taskArray.getJSONObject(i).getString("Key");
			        keyList.add(key);
			        }
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(0);
			}
		});
	}
	/**
	 * Same flow as getNextAgree for the disagree action (ActionValue "2"). It fills the _dis
	 * fields and ll_executor_dis, and posts message 1.
	 */
	private void getNextdisAgree() {
		final CProgressDialog dialog = new CProgressDialog(this);
		dialog.show();
		HttpUtils http = new HttpUtils();
		JSONObject object = new JSONObject();
		object.put("TaskId", taskId);
		object.put("ActionValue","2");
		object.put("ActionNote", "");
		RequestParams params = ToolUtils.getLoginJsonParams(object.toString());
		params.addHeader("token",sharedPreferences.getString("token",""));
		http.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("eiap_getNextStepInfo"), params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				dialog.dismiss();
				arg0.printStackTrace();
				Toast.makeText(EIAPDetail_old.this, "获取下一步执行人失败！", Toast.LENGTH_LONG).show();
			}
			public void onSuccess(ResponseInfo<String> arg0) {						
				dialog.dismiss();
				try {
					JSONObject jsonObject=JSONObject.parseObject(arg0.result);
					LogUtils.i("listresult:"+jsonObject);
					NeedSelectUser_dis=jsonObject.getBooleanValue("NeedSelectUser");
					IsMultiSelect_dis=jsonObject.getBooleanValue("IsMultiSelect");
					DefaultSelectAll_dis=jsonObject.getBooleanValue("DefaultSelectAll");
					JSONArray jsonArray = jsonObject.getJSONArray("Executors");
					if(jsonArray==null||jsonArray.size()==0){
						isHave_dis=false;
						return;
					}else{
						isHave_dis=true;
					for(int i=0;i<jsonArray.size();i++){
						JSONObject json=jsonArray.getJSONObject(i).getJSONObject("Executor");
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("Executors", json.toString());
						map.put("executor", json.getString("UserName"));
						list_dis.add(map);
						LinearLayout tbr = (LinearLayout) getLayoutInflater().inflate(
								R.layout.approve_eiap_item_executor, null);
							CheckBox cb = (CheckBox) tbr.findViewById(R.id.cb_executor);
						cb.setText(json.getString("UserName"));
						if(i==jsonArray.size()-1){
							tbr.setPadding(0, 0, 5, 0);
						}
						ll_executor_dis.addView(tbr);
					}
			        JSONArray taskArray = jsonObject.getJSONArray("Tasks");
			        for(int i=0;i<taskArray.size();i++){
			        String key  = taskArray.getJSONObject(i).getString("Key");
			        keyList_dis.add(key);
			        }
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(1);
			}
		});
	}
	private void initClick() {
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		rg_btn.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				// Any change to the radio group shows the execute panel. Clearing the group fires
				// this with id -1, which matches neither case.
				ll_execute.setVisibility(View.VISIBLE);
				switch(arg1){
				case R.id.agree:
					isAgree="1";
					ll_executor.setVisibility(View.VISIBLE);
					ll_executor_dis.setVisibility(View.GONE);
					break;
				case R.id.disagree:
					isAgree="2";
					ll_executor.setVisibility(View.GONE);
					ll_executor_dis.setVisibility(View.VISIBLE);
					break;
				}
			}
		});
		open_rl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Flips between showing and hiding the extra history rows, and swaps the label and
				// icon to match.
				if (isOpen) {
					tbl_history.setVisibility(View.GONE);
					open_tv.setText("全部展开");
					open_img.setBackgroundResource(R.drawable.approve_eiap_open);
				} else {
					tbl_history.setVisibility(View.VISIBLE);
					open_tv.setText("全部收起");
					open_img.setBackgroundResource(R.drawable.approve_eiap_close);
				}
				isOpen = !isOpen;
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				commit();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The group is cleared before the panel is hidden, because clearing fires the
				// listener, which would show the panel again.
				rg_btn.clearCheck();
				ll_execute.setVisibility(View.GONE);
				// Hides the soft keyboard that the note field may have opened.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(note.getWindowToken(), 0);
			}
		});
		btn_task.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				taskDialog.show();
			}
		});
	}
	/**
	 * Assigned and registered in initView, and unregistered in onDestroy.
	 */
	MyReceiver myReceiver;

    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            // Both broadcast actions only dismiss the task dialog; matching uses endsWith on the
            // action string.
            if(action.endsWith("TASK_DIALOG_CLICK_CANCLE_BUTTON")){
            	taskDialog.dismiss();
            }
            if(action.endsWith("TASK_DIALOG_CLICK_SUBMIT_BUTTON")){
            	taskDialog.dismiss();
            }
        }
    }
	/**
	 * list and list_dis hold one map per candidate, in the same order as the rows in their
	 * containers. keyList and keyList_dis hold the task keys from the matching response.
	 */
	private List<HashMap<String, String>> list=new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> list_dis=new ArrayList<HashMap<String, String>>();
	private List<String> keyList=new ArrayList<String>();
	private List<String> keyList_dis=new ArrayList<String>();
	/**
	 * Created when the activity is constructed on the main thread, so handleMessage runs on the UI
	 * thread; this lets the probe thread safely trigger a toast.
	 */
	MyHandler handler=new MyHandler();
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Posted by the status probe when the detail page did not answer with 200.
			case -10:
				Toast.makeText(context, "系统故障，无法获取详情页面，请稍后重试!", Toast.LENGTH_LONG).show();
				break;
			// Applies the agree response's flags. A single candidate is always ticked,
			// DefaultSelectAll ticks them all, and NeedSelectUser false locks every box. For
			// example, three candidates with DefaultSelectAll true and NeedSelectUser false end up
			// all ticked and locked.
			case 0:
				if(list.size()==1){
					View view = ll_executor.getChildAt(0);
					CheckBox cb = (CheckBox) view.findViewById(R.id.cb_executor);
					cb.setChecked(true);
				}
				if(DefaultSelectAll){
					for(int i=0;i<list.size();i++){
						View view = ll_executor.getChildAt(i);
						if(view==null){
							LogUtils.i("listresult:"+i);
						}
						CheckBox cb = (CheckBox) view.findViewById(R.id.cb_executor);
						cb.setChecked(true);
					}
				}
				if(!NeedSelectUser){
					for(int i=0;i<list.size();i++){
						View view = ll_executor.getChildAt(i);
						CheckBox cb = (CheckBox) view.findViewById(R.id.cb_executor);
						cb.setClickable(false);
						cb.setEnabled(false);
					}
				}
				break;
			// Same rules for the disagree candidates, using the _dis flags and ll_executor_dis.
			case 1:
				if(list_dis.size()==1){
					View view = ll_executor_dis.getChildAt(0);
					CheckBox cb = (CheckBox) view.findViewById(R.id.cb_executor);
					cb.setChecked(true);
				}
				if(DefaultSelectAll_dis){
					for(int i=0;i<list_dis.size();i++){
						View view = ll_executor_dis.getChildAt(i);
						if(view==null){
							LogUtils.i("listresult:"+i);
						}
						CheckBox cb = (CheckBox) view.findViewById(R.id.cb_executor);
						cb.setChecked(true);
					}
				}
				if(!NeedSelectUser_dis){
					for(int i=0;i<list_dis.size();i++){
						View view = ll_executor_dis.getChildAt(i);
						CheckBox cb = (CheckBox) view.findViewById(R.id.cb_executor);
						cb.setClickable(false);
						cb.setEnabled(false);
					}
				}
				break;
			default:
				break;
			}
		}

	}
	/**
	 * Builds and posts the execute request for the chosen action. count is the number of ticked
	 * executors, and NextExecutors gets one entry per ticked executor per task key. For example,
	 * two ticked executors and two keys give four entries with count 2.
	 */
	private void commit() {
			JSONArray NextExecutors=new JSONArray();
			int count=0;
		if(isAgree.equals("1")){
			// The dialog is created now but only shown from onStart, once the request begins.
			final ProgressDialog dialog = new CProgressDialog(this);
			HttpUtils http = new HttpUtils();
			JSONObject object = new JSONObject();
			object.put("TaskId", taskId);
			object.put("ActionValue",isAgree);
			// On approval an empty note is replaced by a default note text; the reject branch
			// instead requires a note.
			if(note.getText().toString().equals("")){
				object.put("ActionNote", "同意");
			}else{
				object.put("ActionNote", note.getText().toString());
			}
			if(isHave){
				for(int i=0;i<list.size();i++){
					View tbr = ll_executor.getChildAt(i);
					// Row i in ll_executor and map i in list describe the same candidate, because
					// getNextAgree added them together.
					CheckBox cb=(CheckBox) tbr.findViewById(R.id.cb_executor);
					if(cb.isChecked()){
						count++;
					for(int j=0;j<keyList.size();j++){
						String key=keyList.get(j);
						LogUtils.i("listresult:key>>>"+key);
						JSONObject json=JSONObject.parseObject(list.get(i).get("Executors"));
						// The "$id" field is stripped from each parsed copy before it is wrapped
						// with its task key.
						json.remove("$id");
						JSONObject jsonObject=new JSONObject();
						jsonObject.put("TaskId", key);
						jsonObject.put("Executor", json);
						NextExecutors.add(jsonObject);	
					}
				  }
				}
			// When multi-select is off, more than one ticked executor stops the submit before any
			// request is sent.
			if(!IsMultiSelect){
				if(count>1){
					Toast.makeText(EIAPDetail_old.this, "只能选择一个执行人！", Toast.LENGTH_LONG).show();
					return;
				}
			}
			// NextExecutors is attached only when candidates existed, so an approval with no
			// candidates sends just TaskId, ActionValue and ActionNote.
			object.put("NextExecutors", NextExecutors);
			}
			LogUtils.i("listresult:>>>"+object);
			RequestParams params = ToolUtils.getLoginJsonParams(object.toString());
			params.addHeader("token",sharedPreferences.getString("token",""));
			http.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("eiap_executeWorkflow"), params, new RequestCallBack<String>() {
				
				@Override
				public void onStart() {
					super.onStart();
					dialog.show();
				}
				
				@Override
				public void onFailure(HttpException arg0, String arg1) {
					dialog.dismiss();
					arg0.printStackTrace();
					Toast.makeText(EIAPDetail_old.this, "提交失败！", Toast.LENGTH_LONG).show();
				}
	
				public void onSuccess(ResponseInfo<String> arg0) {
					dialog.dismiss();
					try {
						JSONObject jsonObject=JSONObject.parseObject(arg0.result);
						LogUtils.i("listresult:"+jsonObject);
						Toast.makeText(EIAPDetail_old.this, jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
						// The server's Message is always toasted. Only IsSuccessful true returns
						// result code 4 to the caller and closes the screen.
						if(jsonObject.getBooleanValue("IsSuccessful")){
							Intent intent = new Intent();
							setResult(4, intent);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}else{
			// Rejection needs a non-empty note; otherwise a toast is shown and nothing is sent.
			if(note.getText().toString().equals("")){
				Toast.makeText(EIAPDetail_old.this, "请输入说明！", Toast.LENGTH_LONG).show();
			}else{
			final ProgressDialog dialog = new CProgressDialog(this);
			HttpUtils http = new HttpUtils();
			JSONObject object = new JSONObject();
			object.put("TaskId", taskId);
			object.put("ActionValue",isAgree);
			object.put("ActionNote", note.getText().toString());
			// Same pairing of ticked executors with task keys as the approval branch, using the
			// disagree candidates and keys.
			if(isHave_dis){
				for(int i=0;i<list_dis.size();i++){
					View tbr = ll_executor_dis.getChildAt(i);
					CheckBox cb = (CheckBox) tbr.findViewById(R.id.cb_executor);
					if(cb.isChecked()){
						count++;
						for(int j=0;j<keyList_dis.size();j++){
						String key=keyList_dis.get(j);
						LogUtils.i("listresult:key>>>"+key);
						JSONObject json=JSONObject.parseObject(list_dis.get(i).get("Executors"));
						json.remove("$id");
						JSONObject jsonObject=new JSONObject();
						jsonObject.put("TaskId", key);
						jsonObject.put("Executor", json);
						NextExecutors.add(jsonObject);	
						}
					}
				}
				// The single-select rule from the disagree response is checked the same way before
				// sending.
				if(!IsMultiSelect_dis){
					if(count>1){
						Toast.makeText(EIAPDetail_old.this, "只能选择一个执行人！", Toast.LENGTH_LONG).show();
						return;
					}
				}
				object.put("NextExecutors", NextExecutors);
			}
			LogUtils.i("listresult:>>>"+object);
			RequestParams params = ToolUtils.getLoginJsonParams(object.toString());
			params.addHeader("token",sharedPreferences.getString("token",""));
			http.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("eiap_executeWorkflow"), params, new RequestCallBack<String>() {
				@Override
				public void onStart() {
					super.onStart();
					dialog.show();
				}
				
				@Override
				public void onFailure(HttpException arg0, String arg1) {
					dialog.dismiss();
					arg0.printStackTrace();
					Toast.makeText(EIAPDetail_old.this, "提交失败！", Toast.LENGTH_LONG).show();
				}
	
				public void onSuccess(ResponseInfo<String> arg0) {
					dialog.dismiss();
					try {
						JSONObject jsonObject=JSONObject.parseObject(arg0.result);
						LogUtils.i("listresult:"+jsonObject);
						Toast.makeText(EIAPDetail_old.this, jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
						// Same handling as approval: the message is always shown, and only success
						// sets result 4 and finishes.
						if(jsonObject.getBooleanValue("IsSuccessful")){
							Intent intent = new Intent();
							setResult(4, intent);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			}
		}
	}

    @Override
    protected void onDestroy() {
        // Unregisters the receiver that initView registered, before the base class tears down.
        unregisterReceiver(myReceiver);
        super.onDestroy();
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}

}
