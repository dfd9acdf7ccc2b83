/*
 * Shows one approval task fetched by the id passed in the Intent, and lets the user act on it and
 * submit. onCreate starts two independent async loads, detail and history, and both read the id
 * field, so it must be set before they run. A successful detail load fills the summary text,
 * attachments and one radio button per next action. Each button then triggers its own handler
 * lookup, which fills actionValueMap, needSelectMap, singleSelectionMap and nextHandlePersonMap.
 * onCheckedChanged, privateDialog and onClickBtnSend read those maps through the checked button's
 * text. Attachments are either shown as web pages or downloaded into a temp directory, moved into
 * a download directory and opened.
 */
package com.syvovio.camp.product.approval.main.mmis;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.approval.MainActivity;
import com.syvovio.camp.product.approval.utils.CDialog;
import com.syvovio.camp.product.approval.utils.Constant;
import com.syvovio.camp.product.approval.utils.CustomProgress;
import com.syvovio.camp.product.approval.utils.CustomProgressDialog;
import com.syvovio.camp.product.approval.utils.CustomTipsDialog;
import com.syvovio.camp.product.approval.utils.DetailNextHandlePersonList;
import com.syvovio.camp.product.approval.utils.DetailViewAttachActivity;
import com.syvovio.camp.product.approval.utils.DialogListItemAdapter;
import com.syvovio.camp.product.approval.utils.FileHelper;
import com.syvovio.camp.product.approval.utils.NetWorkUtil;
import com.syvovio.camp.product.approval.utils.NextHandlePerson;
import com.syvovio.camp.product.approval.utils.ToolUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements both listener interfaces so that action selection in rg_sp_chuli and clicks on the
 * history toggle, send button, handler row and back icon are all routed to this class's
 * onCheckedChanged and onClick.
 */
public class MMISDetail extends BaseActivity implements RadioGroup.OnCheckedChangeListener,View.OnClickListener	{
	
	/**
	 * Array resource picked by privateDialog from the action value; it keeps its previous value
	 * (initially 0) when the value is none of "0" to "3".
	 */
	private int resid;
	
	private SharedPreferences preferences;
	/**
	 * Read from preferences in onCreate and updated through handler; when true, non-web
	 * attachments skip the first confirmation dialog.
	 */
	private boolean isDownloadConfirm;
	
	@ViewInject(R.id.layout_title)
	RelativeLayout layout_title;
	
	@ViewInject(R.id.layout_bottom)
	LinearLayout layout_bottom;
	
	
	@ViewInject(R.id.layout_content)
	LinearLayout layout_content;
	
	
	@ViewInject(R.id.ll_spdetail_attach)
	LinearLayout ll_spdetail_attach;
	@ViewInject(R.id.sv_spdetail)
	ScrollView scrollView;
	@ViewInject(R.id.btn_send)
	Button btn_send;
	@ViewInject(R.id.et_yijian)
	EditText et_yijian;
	@ViewInject(R.id.et_ApplyAmount)
	EditText et_ApplyAmount;
	@ViewInject(R.id.et_LoanAmount)
	TextView et_LoanAmount;
	@ViewInject(R.id.rl_amount)
	RelativeLayout rl_amount;
	@ViewInject(R.id.tv_LoanAmount)
	TextView tv_LoanAmount;
	
	@ViewInject(R.id.ii_spdetail_warning)
	ImageView ii_spdetail_warning;
	@ViewInject(R.id.tv_spdetail_title)
	TextView tv_spdetail_title;
	@ViewInject(R.id.ii_spdetail_important)
	ImageView ii_spdetail_important;
	@ViewInject(R.id.tv_spdetail_time)
	TextView tv_spdetail_time;
	@ViewInject(R.id.tv_shenpi_status)
	TextView tv_shenpi_status;
	@ViewInject(R.id.tv_spdetail_content)
	TextView tv_spdetail_content;
	@ViewInject(R.id.tv_spdetail_content_more)
	TextView tv_spdetail_content_more;
	@ViewInject(R.id.tv_spdetail_history_more)
	TextView tv_spdetail_history_more;
	@ViewInject(R.id.rg_sp_chuli)
	RadioGroup rg_sp_chuli;
	@ViewInject(R.id.tv_zhuan_name)
	TextView tv_zhuan_name;
	@ViewInject(R.id.tv_zhuan_id)
	TextView tv_zhuan_id;
	@ViewInject(R.id.lv_spdetail_sphistorylist)
	LinearLayout lv_spdetail_sphistorylist;
	@ViewInject(R.id.linear_zhuan)
	LinearLayout linear_zhuan;
	@ViewInject(R.id.linear_chuli)
	LinearLayout linear_chuli;
	@ViewInject(R.id.ic_back)
	private ImageView ic_back;
	
	/**
	 * Every history record in server order; only the first is rendered until the expand toggle is
	 * used.
	 */
	List<JSONObject> spHistoryList = new ArrayList<JSONObject>();
	/**
	 * Keyed by the radio button's display text, so two actions with the same name share one entry
	 * and the later one wins.
	 */
	private Map<String,String> actionValueMap = new HashMap<String,String>();
	/**
	 * Keyed by action value and filled only for actions whose lookup reported needSelect true;
	 * every person starts unchecked.
	 */
	private Map<String,List<NextHandlePerson>> nextHandlePersonMap = new HashMap<String,List<NextHandlePerson>>();
	private Map<String,Boolean> singleSelectionMap = new HashMap<String,Boolean>();
	private Map<String,Boolean> needSelectMap = new HashMap<String,Boolean>();
	/**
	 * Null until the user picks an action; onClickBtnSend checks for this, while privateDialog and
	 * onClickLinearZhuan read its text directly and so rely on a selection already existing.
	 */
	private RadioButton checkedRadioButton;
	/**
	 * Full wrapped line count of the content text, captured after the first layout pass and used
	 * when the content is expanded.
	 */
	private int contentLineCount;
	
	private String userId;
	/**
	 * Taken from task.source in showSpDetailInfo; the value "oa" suppresses the extra "content"
	 * block.
	 */
	private String source = "";//判断是否为oa
	/**
	 * Replaced in onCreate by the Intent's "id" extra; used as the body parameter of every request
	 * and in attachment file names.
	 */
	private String id = "0";
	
	/**
	 * Upper limit for the editable apply amount, parsed from other.ApplyAmount; it stays 0 when
	 * the response has no "other" block.
	 */
	private float ApplyAmount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approve_mmis_detail);
		
		preferences = getSharedPreferences("Approval_Mobile_Shared", MODE_PRIVATE);
		isDownloadConfirm = preferences.getBoolean("isDownloadConfirm", false);
		
		Intent intent = getIntent();
		userId = intent.getStringExtra("userId");
		// The local id shadows the field; the assignment below matters because both loaders read
		// the field, not this local.
		String id = intent.getStringExtra("id");
		this.id = id;
		
		// Content and bottom bar stay hidden until the detail request succeeds.
		layout_content.setVisibility(View.GONE);
		layout_bottom.setVisibility(View.GONE);
		loadSpDetailData(id);
		//加载审批历史
		loadSpDetailHistory();
		
		
		rg_sp_chuli.setOnCheckedChangeListener(this);
		//隐藏底部布局
		if (rg_sp_chuli.getChildCount() <= 0) {
			layout_bottom.setVisibility(View.GONE);
		}
		
		tv_spdetail_history_more.setOnClickListener(this);
		btn_send.setOnClickListener(this);
		linear_zhuan.setOnClickListener(this);
		ic_back.setOnClickListener(this);
		
		// A long press on the opinion box opens the quick-reply list; returning false lets the
		// default long-click handling continue as well.
		et_yijian.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
				privateDialog();
					return false;
				}
		});
	}
	
	/**
	 * 加载审批记录
	 */
	private void loadSpDetailHistory(){
		// 判断网络
		if(!NetWorkUtil.isConnect(this)){
			Toast.makeText(this, R.string.exception_network, Toast.LENGTH_SHORT).show();
		}else{
			final CDialog pd = new CDialog(this);
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams();
			//添加头信息
			params.addHeader("userId", userId);
			
			// Uses the id field, which onCreate has already assigned.
			params.addBodyParameter("id", id);
			httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("other_allTaskHistory"), params,new com.lidroid.xutils.http.callback.RequestCallBack<String>() {
				
				@Override
				public void onFailure(HttpException error, String msg) {
					error.printStackTrace();
					pd.dismiss();
				}
				
				@Override
				public void onSuccess(ResponseInfo<String> t) {
					
					try {
						JSONObject jsonO = JSONObject.parseObject(t.result);
						// The success flag is compared as text, so a boolean true, which getString
						// turns into "true", also passes.
						if(jsonO.getString("success").equals("true")){//成功
							JSONArray jsonArray = JSONArray.parseArray(jsonO.getString("result"));
							// All records are stored, but only index 0 is inflated now;
							// onClickTVSPDetailHistoryMore redraws from spHistoryList later.
							for(int i=0; i<jsonArray.size();i++)	{
								JSONObject o = jsonArray.getJSONObject(i);
								spHistoryList.add(o);
								if (i == 0) {
									View v = getLayoutInflater().inflate(R.layout.approve_sp_detail_sphistoryitem, null);
									StringBuffer spnameBuffer = new StringBuffer();
									// Builds "handlePerson[activitiname]：" in grey followed by the
									// suggestion in dark grey; for example "Li", "Review" and "OK"
									// render as "Li[Review]：  OK".
									spnameBuffer.append("<font color='#777777'>")
									.append(o.getString("handlePerson"))
									.append("[")
									.append(o.getString("activitiname"))
									.append("]：&nbsp;&nbsp;")
									.append("</font>");
									spnameBuffer.append("<font color='#333333'>")
									.append(o.getString("suggestion"))
									.append("</font>");
									((TextView) v.findViewById(R.id.tv_spdetail_spname)).append(Html.fromHtml(spnameBuffer.toString()));
									((TextView) v.findViewById(R.id.tv_spdetail_sptime)).setText(o.getString("date"));
									lv_spdetail_sphistorylist.addView(v);
								}
							}
						}else{
							Toast.makeText(MMISDetail.this, "初始化审批历史失败！", Toast.LENGTH_SHORT).show();
						}
					}catch (JSONException e) {
						e.printStackTrace();
					}
					pd.dismiss();
				}
			});
		}
	}
	
	/**
	 * 加载审批详情
	 */
	private void loadSpDetailData(String id) {
		//判断网络
		if(!NetWorkUtil.isConnect(this)){
			Toast.makeText(this, R.string.exception_network, Toast.LENGTH_SHORT).show();
		}else{
			final CDialog pd = new CDialog(this);
			HttpUtils httpUtils = new HttpUtils();
			
			RequestParams params = ToolUtils.getParams();
			//添加头信息
			params.addHeader("userId", userId);
			
			// this.id holds the same value as the parameter because onCreate assigns it first.
			params.addBodyParameter("id", this.id);
			
			httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("other_summaryAndAttach"),params,new com.lidroid.xutils.http.callback.RequestCallBack<String>() {
				@Override
				public void onStart() {
					super.onStart();
					pd.show();
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
					error.printStackTrace();
					pd.dismiss();
				}
				
				@Override
				public void onSuccess(ResponseInfo<String> t) {
					
					try {
						LogUtils.i("t.resut==="+t.result);
						JSONObject jsonO = JSONObject.parseObject(t.result);
						// Order matters: showSpDetailInfo fills the text before
						// onClickTVSPDetailContentMore collapses it, and showRadioButton runs last
						// because it starts one handler request per action.
						if (jsonO.getBoolean("success")) {
							layout_content.setVisibility(View.VISIBLE);
							layout_bottom.setVisibility(View.VISIBLE);
							//加载审批详情的各个需要显示的属性(标题
							showSpDetailInfo(jsonO);
							//显示审批主体内容  ，可展开
							onClickTVSPDetailContentMore(jsonO);
							//显示附件
							showAttachList(jsonO);
							//显示节点信息
							showRadioButton(jsonO);
						} else if (!jsonO.getBoolean("success")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(MMISDetail.this);
							builder.setMessage(jsonO.getString("msg")).setTitle("提示").setCancelable(false)
							.setPositiveButton("处理其他任务", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									if (MainActivity.instance != null) {
										setResult(201);
										finish();
									}
								}
							}).show();
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					pd.dismiss();
				}
			});
		}
	}
	
	/**
	 * 显示审批处理节点
	 */
	private void showRadioButton(JSONObject jsonO) {
		// Clears earlier buttons so a repeated load does not duplicate actions.
		rg_sp_chuli.removeAllViews();
		try {
			// A missing task or nextaction raises an exception caught below, which hides the
			// bottom bar.
			JSONArray jsonA = jsonO.getJSONObject("task").getJSONArray("nextaction");
			if (jsonA.size() == 0) {
				layout_bottom.setVisibility(View.GONE);
			} else {
				layout_bottom.setVisibility(View.VISIBLE);
				rg_sp_chuli.setVisibility(View.VISIBLE);
			}
			for (int i = 0; i < jsonA.size(); i++) {
				RadioButton radioButton = (RadioButton) getLayoutInflater().inflate(R.layout.approve_sp_detail_nextactionitem, null);
				final JSONObject o = jsonA.getJSONObject(i);
				// Every button gets weight 1 so the actions share the row width equally; the
				// divider is a fixed 2-pixel-wide view.
				RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT);
				RadioGroup.LayoutParams paramsView = new RadioGroup.LayoutParams(2, RadioGroup.LayoutParams.MATCH_PARENT);
				View view = new View(this);
				view.setBackgroundResource(R.color.devidercolor);
				view.setLayoutParams(paramsView);
				params.weight = 1;
				// 设置文本居中
				params.gravity = Gravity.CENTER;
				radioButton.setLayoutParams(params);
				radioButton.setText(o.getString("actionName"));
				// RadioGroup gives children added without an id a generated one, which
				// onCheckedChanged resolves with findViewById.
				rg_sp_chuli.addView(radioButton);
				
				// Dividers go only between buttons: three actions give button, divider, button,
				// divider, button.
				if (i!= (jsonA.size()-1)) {
					rg_sp_chuli.addView(view);
				}
				actionValueMap.put(o.getString("actionName"), o.getString("actionValue"));
				// The handler lookup is asynchronous, so the user may pick this action before its
				// persons arrive; onCheckedChanged then hides the handler row.
				loadNextHandlePerson(o.getString("actionValue"),o.getString("actionName"));
			}
		} catch (Exception e) {
			layout_bottom.setVisibility(View.GONE);
			e.printStackTrace();
		}
	}
	
	/**
	 * 加载下一处理人
	 * @param actionValue
	 */
	private void loadNextHandlePerson(String actionValue,final String actionName){
		//进度条
		final CDialog pd = new CDialog(this);
		HttpUtils httpUtils = new HttpUtils();
		
		RequestParams params = new RequestParams();
		params.addBodyParameter("id", id);
		params.addBodyParameter("actionValue", actionValue);
		
		httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("other_notifyPerson"), params,new RequestCallBack<String>() {
			
			@Override
			public void onFailure(HttpException error, String msg) {
				error.printStackTrace();
				pd.dismiss();
			};
			
			@Override
			public void onSuccess(ResponseInfo<String> t) {
				try {
					JSONObject jsonO = JSONObject.parseObject(t.result);
					if(jsonO.getBoolean("success")){//成功
						JSONArray resultArray = jsonO.getJSONArray("result");
						// An empty result leaves every map untouched for this action, which makes
						// onCheckedChanged hide the handler row.
						if (resultArray.size() > 0) {
							JSONArray jsonArray = jsonO.getJSONArray("result").getJSONObject(0).getJSONArray("handPerson");
							
							// needSelect and singleSelection are read from the first result
							// element only.
							boolean needSelect = jsonO.getJSONArray("result").getJSONObject(0).getBoolean("needSelect");

							//保存可选项
							needSelectMap.put(actionValue, needSelect);
							//是否需要选择
							if(needSelect){
								//是否单选
								boolean singleSelection = jsonO.getJSONArray("result").getJSONObject(0).getBoolean("singleSelection");
								
								singleSelectionMap.put(actionValue,singleSelection);
								List<NextHandlePerson> persons = new ArrayList<NextHandlePerson>();
								for (int i = 0; i < jsonArray.size(); i++) {
									JSONObject o = jsonArray.getJSONObject(i);
									NextHandlePerson person = new NextHandlePerson();
									person.setUserId(o.getString("userId"));
									person.setName(o.getString("name"));
									person.setChecked(false);
									persons.add(person);
								}
								nextHandlePersonMap.put(actionValue,persons);
							}
						}
					}else{
						Toast.makeText(MMISDetail.this , jsonO.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				pd.dismiss();
			}
		});
	}
	
	/**
	 * 显示附件列表
	 * @param jsonO
	 */
	private void showAttachList(JSONObject jsonO) {
		ll_spdetail_attach.removeAllViews();
		try {
			JSONArray attachArray = jsonO.getJSONArray("attach");
			// An empty list hides the whole attachment area.
			if(attachArray.size()==0){
				ll_spdetail_attach.setVisibility(View.GONE);
			}
			for (int i = 0; i < attachArray.size(); i++) {
				final JSONObject o = attachArray.getJSONObject(i);
				//创建线性布局
				LinearLayout linearLayout = new LinearLayout(this);
				ImageView imageView = new ImageView(this);
				TextView textView = new TextView(this);
				imageView.setImageResource(R.drawable.approve_ic_attach);
				// Each attachment is shown as its name in 《》 marks, in blue at 16sp, next to an
				// attach icon.
				textView.setText("《" + o.getString("name") + "》");
				textView.setTextColor(Color.rgb(53, 170, 220));
				textView.setTextSize(16);
				textView.setGravity(Gravity.CENTER_VERTICAL);
				
				linearLayout.addView(imageView);
				linearLayout.addView(textView);
				
				//点击附件事件
				linearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							final String ext = o.getString("ext");
							final String name = o.getString("name");
							final String path = o.getString("path");
							// Extension "web" opens the path in DetailViewAttachActivity through
							// the "attachURL" extra; every other extension goes through openAttach
							// for download or local open.
							if(ext.equals("web")){
								Intent intent = new Intent();
								intent.putExtra("attachURL", o.getString("path"));
								intent.setClass(MMISDetail.this, DetailViewAttachActivity.class);
								startActivity(intent);
							}else{
								if (isDownloadConfirm) {
									openAttach(o.getString("name"),o.getString("path"),false);
								} else {
									// First-time prompt: its checkbox lets the user skip this
									// prompt from now on.
									final CustomTipsDialog dialog = new CustomTipsDialog(MMISDetail.this, R.style.CustomTipsDialogStyle, R.layout.approve_dialog_tips_custom);
									dialog.setCancelable(false);
									dialog.show();
									final SharedPreferences.Editor editor = preferences.edit();
									
									final CheckBox checkBox = (CheckBox) dialog.getWindow().findViewById(R.id.check);
									checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
										@Override
										public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
											if (isChecked) {
												checkBox.setChecked(true);
											} else {
												checkBox.setChecked(false);
											}
										}
									});
									dialog.getWindow().findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											dialog.dismiss();
										}
									});
									dialog.getWindow().findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											dialog.dismiss();
											// Persisted so later launches read it in onCreate; the
											// in-memory flag is updated separately through
											// handler.
											editor.putBoolean("isDownloadConfirm", checkBox.isChecked());
											editor.commit();
											if (checkBox.isChecked()) {
												// The message is handled later on the main looper,
												// so isDownloadConfirm changes after this click
												// returns; openAttach below does not read the flag.
												handler.sendEmptyMessage(1);
											} else {
												handler.sendEmptyMessage(0);
											}
											// reload is false, so a file already downloaded opens
											// without another request.
											openAttach(name, path,false);
										}
									});
									
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				});
				ll_spdetail_attach.addView(linearLayout);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ll_spdetail_attach.setVisibility(View.GONE);
		}
	}

	/**
	 * Updates isDownloadConfirm: what 1 sets it true, what 0 sets it false, and any other value
	 * changes nothing.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				isDownloadConfirm = true;
			} else if (msg.what == 0) {
				isDownloadConfirm = false;
			}
			super.handleMessage(msg);
		}
		
	};
	
	
	/**
	 *  加载审批主体内容
	 */
	private void showSpDetailInfo(JSONObject jsonO) throws JSONException {
		
		// A missing task causes an exception that propagates to the catch in loadSpDetailData.
		JSONObject task = jsonO.getJSONObject("task");
		tv_spdetail_time.setText(task.getString("time"));
		tv_shenpi_status.setText(task.getString("activitiname"));
		source = task.getString("source");
		LogUtils.i("this.source===" + source);
		
		// Shows the amount row unconditionally; the loan part is hidden further down when
		// LoanAmount is empty.
		rl_amount.setVisibility(View.VISIBLE);
		
		
		// A non-zero processNum shows the warning icon and adds two tabs so the title text starts
		// after it; the title is appended, so the view is expected to start empty.
		int processNum = task.getIntValue("processNum");
		if (processNum != 0) {
			ii_spdetail_warning.setVisibility(View.VISIBLE);
			tv_spdetail_title.append("\t\t");
		}else{
			ii_spdetail_warning.setVisibility(View.GONE);
		}
		tv_spdetail_title.append(Html.fromHtml("<b>" + task.getString("title") + "</b> "));
		int urgencylevel = task.getIntValue("urgencylevel");
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ii_spdetail_important.getLayoutParams();
		// The importance view's width is the star bitmap width times urgencylevel; with a 24-pixel
		// star, level 3 gives 72 pixels and level 0 gives zero width.
		params.width = BitmapFactory.decodeResource(getResources(), R.drawable.approve_ic_star).getWidth() * urgencylevel;
		ii_spdetail_important.setLayoutParams(params);
		
		try {
			// Each summary entry becomes a bold "key：" line followed by its value, with a newline
			// between entries but none after the last; if summary cannot be read as an object, its
			// raw string replaces the text.
			JSONObject summary = jsonO.getJSONObject("summary");
			Iterator<?> it = summary.keySet().iterator();
			while(it.hasNext()){
				String key = (String) it.next();
				String value = summary.getString(key);
				tv_spdetail_content.append(Html.fromHtml("<b>"+key+"：  </b> " + value));
				if (it.hasNext()) {
					tv_spdetail_content.append("\n");
				}
			}
		} catch (JSONException e) {
			tv_spdetail_content.setText(jsonO.getString("summary"));
			e.printStackTrace();
		}
		
		// Only for sources other than "oa": each content entry is prefixed with a newline because
		// the summary left none at its end; the fallback setText replaces the summary text too.
		if(!source.equals("oa")){
			try {
				if (!jsonO.getString("content").equals("")) {
					JSONObject content = jsonO.getJSONObject("content");
					Iterator<?> it = content.keySet().iterator();
					while(it.hasNext()){
						String key = (String) it.next();
						String value = content.getString(key);
						tv_spdetail_content.append("\n");
						tv_spdetail_content.append(Html.fromHtml("<b>"+key+"：  </b> " + value));
					}
				}
			} catch (JSONException e) {
				tv_spdetail_content.setText(jsonO.getString("content"));
				e.printStackTrace();
			}
		}
		
		//加载其他内容
		try {
			// An empty "other" is skipped; ApplyAmount both fills the editable field and becomes
			// the cap in ApplyAmount, and a non-numeric value throws NumberFormatException, which
			// reaches the catch in loadSpDetailData rather than this one.
			if (!jsonO.getString("other").equals("")) {
				final JSONObject other = jsonO.getJSONObject("other");
				et_ApplyAmount.setText(other.getString("ApplyAmount"));
				ApplyAmount = Float.parseFloat(other.getString("ApplyAmount"));
				// An empty LoanAmount hides both the label and the value, and onClickBtnSend then
				// submits LoanAmount as null.
				if (other.getString("LoanAmount").equals("")) {
					tv_LoanAmount.setVisibility(View.GONE);
					et_LoanAmount.setVisibility(View.GONE);
				} else {
					et_LoanAmount.setText(other.getString("LoanAmount"));
				}
			}
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		//判断主体内容是否显示	详情
		tv_spdetail_content.post(new Runnable() {
			@Override
			public void run() {
				contentLineCount = contentLineCount == 0 ? tv_spdetail_content.getLineCount() : 0;
				onClickTVSPDetailContentMore(jsonO);
			}
		});
	}
	
	/**
	 * 显示审批主题内容  内容可展开
	 */
	public void onClickTVSPDetailContentMore(final JSONObject jsonO) {
		// 详情
		tv_spdetail_content_more.setText("详情∨");
		// Collapses to at most five lines with an end ellipsis: 3 lines stay 3, while 12 lines
		// become 5.
		tv_spdetail_content.setLines(tv_spdetail_content.getLineCount() < 5 ? tv_spdetail_content.getLineCount() : 5);
		tv_spdetail_content.setEllipsize(TextUtils.TruncateAt.END);
		tv_spdetail_content_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 详情
				if (tv_spdetail_content_more.getText().equals("详情∨")) {
					tv_spdetail_content_more.setText("收起∧");
					tv_spdetail_content.setLines(contentLineCount);
					tv_spdetail_content.setEllipsize(null);
				}
				// 收起
				else {
					tv_spdetail_content_more.setText("详情∨");
							tv_spdetail_content.setLines(tv_spdetail_content.getLineCount() < 5 ? tv_spdetail_content
									.getLineCount() : 5);
					tv_spdetail_content.setEllipsize(TextUtils.TruncateAt.END);
				}
			}
		});
	}
	
	/**
	 * 审批记录展开
	 */
	public void onClickTVSPDetailHistoryMore() {
		try {
			// Rebuilds from scratch each time; when the label shows the hide text, the list
			// collapses to the first record, otherwise every stored record is drawn; exceptions
			// are silently ignored.
			lv_spdetail_sphistorylist.removeAllViews();
			if (tv_spdetail_history_more.getText().equals("隐藏历史∧")) {
				tv_spdetail_history_more.setText("展开全部∨");
				if (spHistoryList.size() > 0){
					JSONObject o = spHistoryList.get(0);
					View v = getLayoutInflater().inflate(R.layout.approve_sp_detail_sphistoryitem, null);
					StringBuffer spnameBuffer = new StringBuffer();
					spnameBuffer.append("<font color='#777777'>")
					.append(o.getString("handlePerson"))
					.append("[")
					.append(o.getString("activitiname"))
					.append("]：&nbsp;&nbsp;")
					.append("</font>");
					spnameBuffer.append("<font color='#333333'>")
					.append(o.getString("suggestion"))
					.append("</font>");
					((TextView) v.findViewById(R.id.tv_spdetail_spname)).append(Html.fromHtml(spnameBuffer.toString()));
					((TextView) v.findViewById(R.id.tv_spdetail_sptime)).setText(o.getString("date"));
					lv_spdetail_sphistorylist.addView(v);
				}
			} else {
				tv_spdetail_history_more.setText("隐藏历史∧");
				for (JSONObject o : spHistoryList) {
					View v = getLayoutInflater().inflate(R.layout.approve_sp_detail_sphistoryitem, null);
					StringBuffer spnameBuffer = new StringBuffer();
					spnameBuffer.append("<font color='#777777'>")
					.append(o.getString("handlePerson"))
					.append("[")
					.append(o.getString("activitiname"))
					.append("]：&nbsp;&nbsp;")
					.append("</font>");
					spnameBuffer.append("<font color='#333333'>")
					.append(o.getString("suggestion"))
					.append("</font>");
					((TextView) v.findViewById(R.id.tv_spdetail_spname)).append(Html.fromHtml(spnameBuffer.toString()));
					((TextView) v.findViewById(R.id.tv_spdetail_sptime)).setText(o.getString("date"));
					lv_spdetail_sphistorylist.addView(v);
				}
			}
		}catch (Exception e) {
		}
	}
	
	
	
	
	/**
	 * RadioButton事件
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Resolves the checked button by id, then maps its text to the action value that keys the
		// other maps.
		checkedRadioButton = (RadioButton) findViewById(checkedId);
		String actionValue = actionValueMap.get(checkedRadioButton.getText());
		if (linear_chuli.getVisibility() == View.GONE) {
			linear_chuli.setVisibility(View.VISIBLE);
		}
		// Clears any handler chosen for a previously selected action so it is not submitted with
		// this one.
		tv_zhuan_id.setText("");
		tv_zhuan_name.setText("");
		List<NextHandlePerson> persons = nextHandlePersonMap.get(actionValue);
		// The handler row is hidden when the list is missing, has at most one person, or
		// needSelect is absent or false; two candidates with needSelect true show it and open the
		// picker at once.
		if(persons==null||persons.size()<=1||needSelectMap.get(actionValue)==null||!needSelectMap.get(actionValue)){
			linear_zhuan.setVisibility(View.GONE);
		}else{
			linear_zhuan.setVisibility(View.VISIBLE);
			new DetailNextHandlePersonList(this, getWindowManager(),tv_zhuan_id,tv_zhuan_name,actionValue,
					nextHandlePersonMap.get(actionValue),singleSelectionMap.get(actionValue));
		}
	}
	
	public void privateDialog() { // 弹出快捷回复选项
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("快捷回复");
		// Values "2" and "3" share the nitongyi array; any other value reuses the previous resid.
		final String actionValue = actionValueMap.get(checkedRadioButton.getText());
		
		if (actionValue.equals("1")) {
			resid = R.array.pos_suggestion;
		} else if(actionValue.equals("0")) {
			resid = R.array.neg_suggestion;
		} else if(actionValue.equals("2")) {
			resid = R.array.nitongyi;
		}else if(actionValue.equals("3")) {
			resid = R.array.nitongyi;
		}
		BaseAdapter adapter = new DialogListItemAdapter(this, resid);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Reads the string at index which from the same array the adapter used and
				// replaces, rather than appends to, the opinion text.
				if (actionValue.equals("1")) {
					String str = getResources().getStringArray(R.array.pos_suggestion)[which];
					et_yijian.setText(str);
				} else if(actionValue.equals("0")) {
					String str = getResources().getStringArray(R.array.neg_suggestion)[which];
					et_yijian.setText(str);
				} else if(actionValue.equals("2")) {
					String str = getResources().getStringArray(R.array.nitongyi)[which];
					et_yijian.setText(str);
				} else if(actionValue.equals("3")) {
					String str = getResources().getStringArray(R.array.nitongyi)[which];
					et_yijian.setText(str);
				}
			}
		};
		builder.setAdapter(adapter, listener); 
		builder.create().show();
	}

	
	public void onClickBtnSpBack(View view){
		finish();
	}
	
	/**
	 * Reopens the picker with the same stored list and selection mode that onCheckedChanged used.
	 */
	public void onClickLinearZhuan(){
		String actionValue = actionValueMap.get(checkedRadioButton.getText());
		new DetailNextHandlePersonList(this, getWindowManager(),tv_zhuan_id,tv_zhuan_name,actionValue,
							nextHandlePersonMap.get(actionValue),singleSelectionMap.get(actionValue));
	}
	
	
	public void onClickBtnSend(){
		//判断是否选择下一个处理人
		if (checkedRadioButton == null) {
			return;
		}
		String actionValue = actionValueMap.get(checkedRadioButton.getText());
		
		String suggestion = et_yijian.getText().toString();
		String nextHandleUserId = tv_zhuan_id.getText().toString();
		
		// An opinion is required for every action except value "1"; a visible handler row also
		// requires a picked handler id.
		if(et_yijian.getText().toString().trim().equals("") && !actionValue.equals("1")){
			Toast.makeText(this, "请输入“"+checkedRadioButton.getText()+"”意见！", Toast.LENGTH_SHORT).show();
		}else if(linear_zhuan.getVisibility()==View.VISIBLE && nextHandleUserId.equals("")){
			Toast.makeText(this, "请选择'@'处理人！", Toast.LENGTH_SHORT).show();
		}else{
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams();
			
			params.addBodyParameter("id", id);
			params.addBodyParameter("actionValue", actionValue);
			// The action name is prefixed with a full-width comma, for example "Agree，fine".
			params.addBodyParameter("suggestion", checkedRadioButton.getText()+"，"+suggestion);
			params.addBodyParameter("nextHandleUserId", nextHandleUserId);
			
			// Amount checks run after the parameters are built: with a cap of 5000, 6000 is
			// rejected; a loan amount of 3000 against an apply amount of 2000 is also rejected.
			if(et_ApplyAmount.getText().toString().equals("")){
				Toast.makeText(this, "“申请审批金额”不能为空", Toast.LENGTH_SHORT).show();
			}else if(Float.parseFloat(et_ApplyAmount.getText().toString()) > ApplyAmount){
				Toast.makeText(this, "“申请审批金额”不能大于"+ApplyAmount, Toast.LENGTH_SHORT).show();
			}else if(!et_LoanAmount.getText().toString().equals("") && Float.parseFloat(et_LoanAmount.getText().toString()) > Float.parseFloat(et_ApplyAmount.getText().toString())){
				Toast.makeText(this, "“申请审批金额 ”不能小于“借款审批金额”", Toast.LENGTH_SHORT).show();
			}else{
				// Builds the JSON by concatenation with the numbers unquoted, for example
				// {"ApplyAmount":2000,"LoanAmount":null} when the loan field is empty.
				params.addBodyParameter("other","{\"ApplyAmount\":" + et_ApplyAmount.getText()+",\"LoanAmount\":"+(et_LoanAmount.getText().toString().equals("") ? "null" : et_LoanAmount.getText()) + "}");
				
				final CustomProgress dialog = new CustomProgress(this);
				dialog.show();
				httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("other_notifyPerson"), params,new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						error.printStackTrace();
						dialog.dismiss();
					}
					
					@Override
					public void onSuccess(ResponseInfo<String> t) {
						
						try {
							JSONObject jsonO = JSONObject.parseObject(t.result);
							// Only success shows a toast and finishes with result 201; otherwise
							// the progress dialog is simply dismissed.
							if(jsonO.getBoolean("success")){
								Toast.makeText(MMISDetail.this, "提交审批处理成功！", Toast.LENGTH_SHORT).show();
								setResult(201);
								finish();
							}
						} catch (JSONException e) {
							
							e.printStackTrace();
						}
						dialog.dismiss();
					}
				});
			}
		}
	}
	
	//打开附件
	private void openAttach(final String name, final String path,boolean reload) {
			// 进度条
			final CustomProgressDialog cpd = new CustomProgressDialog(
					MMISDetail.this, R.style.MyDialog);
			try {
				// 源文件路径  下载文件路径
				String downloadPath = Constant.phone.downloadPath_SP + "/("
						+getId()+")" + name;
				final String downloadTempPath = Constant.phone.downloadPath_Temp
						+ "/("+getId()+")" + name;
				
				File downFile = new File(downloadPath);
				// If the canonical form of either path leaves its directory, for example a name
				// containing "../", the method returns without opening or downloading.
				if (!isInsideDir(new File(Constant.phone.downloadPath_SP), downFile)
						|| !isInsideDir(new File(Constant.phone.downloadPath_Temp), new File(downloadTempPath))) {
					return;
				}
				// An existing regular file opens directly unless reload is set; if FileHelper
				// throws, a toast says no app can open this type.
				if (downFile.exists() && downFile.isFile() && !reload) {
					try {
						new FileHelper(MMISDetail.this).openFile(downFile
								.getAbsolutePath());
					} catch (Exception e1) {
						Toast.makeText(
								MMISDetail.this,
								"系统未安装打开此类型文件的软件",
								Toast.LENGTH_SHORT).show();
					}
					
				} else {
					// Second prompt, which asks whether to start the download.
					final CustomTipsDialog dialog = new CustomTipsDialog(
							MMISDetail.this,
							R.style.CustomTipsDialogStyle,
							R.layout.approve_dialog_tips_custom);
					dialog.setCancelable(false);
					dialog.show();
					
					// 取消 下载
					dialog.getWindow().findViewById(R.id.btn_cancle)
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
					// 确定 下载
					dialog.getWindow().findViewById(R.id.btn_confirm)
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									dialog.dismiss();
									
									HttpUtils httpUtils = new HttpUtils();
									RequestParams params = new RequestParams();
									//添加头信息
									params.addHeader("userId", userId);
									
									// Downloads into the temp path first; onSuccess moves the file
									// to downloadPath so that only completed files are found by
									// the existence check above.
									final HttpHandler<?> handler = httpUtils
											.download(
													path,
													downloadTempPath,
													new RequestCallBack<File>() {
														@Override
														public void onStart() {
															cpd.show();
														};
														
														@Override
														public void onSuccess(
																ResponseInfo<File> response) {
															// 下载成功后移动到相应目录并打开
															final File file = response.result;
															if (file.exists()
																	&& file.isFile()) {
																file.renameTo(new File(
																		downloadPath));
																
																// The progress dialog is still showing only if the
																// user did not choose background download; in that
																// case the file opens at once, otherwise a toast
																// asks the user to tap the attachment again.
																if (cpd.isShowing()) {
																	cpd.dismiss();
																	// 附件加载完成
																	// 打开附件
																	try {
																		new FileHelper(
																				MMISDetail.this)
																				.openFile(downloadPath);
																	} catch (Exception e1) {
																		Toast.makeText(
																								MMISDetail.this,
																								"系统未安装打开此类型文件的软件",
																								Toast.LENGTH_SHORT)
																								.show();
																	}
																} else {
																	// 附件加载完成
																	Toast.makeText(
																			MMISDetail.this,
																			"附件加载完成，请重新点击附件打开",
																			Toast.LENGTH_SHORT)
																			.show();
																}
															} else {
																cpd.dismiss();
															}
														}
														
														@Override
														public void onFailure(
																HttpException error,
																String msg) {
															// A failure whose message equals this text leaves
															// the dialog alone; the cancel button below has
															// already dismissed it.
															if (!msg.equals("user stop download thread")) {
																cpd.dismiss();
															}
														}
														
														@Override
														public void onLoading(
																long total,
																long current,
																boolean isUploading) {
															super.onLoading(
																	total,
																	current,
																	isUploading);
															// Converts bytes to megabytes with two decimals:
															// 1572864 gives "1.50M"; a total that rounds to
															// 0.00, such as 0 or 5000 bytes, is shown as the
															// unknown label.
															String max = new BigDecimal(
																	total / 1024.0 / 1024.0).setScale(
																	2,
																	BigDecimal.ROUND_HALF_UP)
																	+ "M";
															if (max.equals("0.00M")) {
																max = "未知";
															}
															String now = new BigDecimal(
																	current / 1024.0 / 1024.0)
																	.setScale(
																			2,
																			BigDecimal.ROUND_HALF_UP)
																	+ "M";
															cpd.setTag("总大小："
																	+ max
																	+ " 已下载："
																	+ now);
															// The casts to int wrap for sizes above 2147483647
															// bytes.
															cpd.setProgress((int) current);
															cpd.setMax((int) total);
														}
													});
									
									// 后台下载
									cpd.setPostButtonListener(
											"后台下载",
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													// 后台下载保存到本地 并不打开
													cpd.dismiss();
												}
											});
									// 取消下载
									cpd.setNegativeButtonListener(
											"取消下载",
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													// Stops the transfer through the HttpHandler
													// returned by download.
													handler.cancel();
													cpd.dismiss();
												}
											});
									
								}
							});
				}
			} catch (Exception e1) {
				// Exceptions such as an IOException from canonical path resolution end here, only
				// dismissing the progress dialog.
				cpd.dismiss();
			}
		}

	/**
	 * Canonical paths resolve ".." and symbolic links; the trailing separator keeps "/data/dl2/x"
	 * from counting as inside "/data/dl".
	 */
	private static boolean isInsideDir(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	public String getId() {
		return id;
	}
	@Override
	public void onClick(View v) {
		// Routes clicks on the four views registered in onCreate; any other id is ignored.
		switch (v.getId()) {
		case R.id.tv_spdetail_history_more:
			onClickTVSPDetailHistoryMore();
			break;
		case R.id.ic_back:
			finish();
			break;
		case R.id.linear_zhuan:
			onClickLinearZhuan();
			break;
		case R.id.btn_send:
			onClickBtnSend();
			break;
		default:
			break;
		}
	}
}
