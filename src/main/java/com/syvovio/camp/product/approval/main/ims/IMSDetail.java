/*
 * Shows one approval task and lets the user act on it. onCreate reads taskId, executionId and
 * userId from the Intent and requests the task detail. On success, loadSpDetailData fills the
 * summary, content and detail table, then starts the history request, builds the attachment rows
 * and creates one radio button per next action. Each action button fires its own
 * ims_getNextHandlePerson request, which fills maps keyed by actionValue; onCheckedChanged and
 * onClickBtnSend read those maps to choose and check the next handler. Attachments are downloaded
 * under Constant.phone.downloadPath_SP and reused from there, and a SharedPreferences flag decides
 * whether a confirmation dialog appears before opening one.
 */
package com.syvovio.camp.product.approval.main.ims;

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
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.approval.utils.CDialog;
import com.syvovio.camp.product.approval.utils.Constant;
import com.syvovio.camp.product.approval.utils.CustomProgress;
import com.syvovio.camp.product.approval.utils.CustomProgressDialog;
import com.syvovio.camp.product.approval.utils.CustomTipsDialog;
import com.syvovio.camp.product.approval.utils.DetailNextHandlePersonList;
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
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * IMS详情
 */
public class IMSDetail extends BaseActivity implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	@ViewInject(R.id.layout_title) RelativeLayout layout_title;
	@ViewInject(R.id.ic_back) private ImageView ic_back;
	/**
	 * layout_content and layout_bottom start hidden in onCreate and are shown only when the detail
	 * request reports success.
	 */
	@ViewInject(R.id.layout_content) LinearLayout layout_content;
	@ViewInject(R.id.layout_bottom) LinearLayout layout_bottom;
	@ViewInject(R.id.horizontalScrollView2) private HorizontalScrollView horizontalScrollView2;
	@ViewInject(R.id.tv_spdetail_time) TextView tv_spdetail_time;
	@ViewInject(R.id.ii_spdetail_important) ImageView ii_spdetail_important;
	@ViewInject(R.id.ii_spdetail_warning) ImageView ii_spdetail_warning;
	@ViewInject(R.id.tv_shenpi_status) TextView tv_shenpi_status;
	@ViewInject(R.id.tv_spdetail_title) TextView tv_spdetail_title;
	@ViewInject(R.id.tv_spdetail_content) TextView tv_spdetail_content;
	@ViewInject(R.id.tl_spdetail_detail) TableLayout tl_spdetail_detail;
	@ViewInject(R.id.tv_spdetail_content_more) TextView tv_spdetail_content_more;
	@ViewInject(R.id.ll_spdetail_attach) LinearLayout ll_spdetail_attach;
	@ViewInject(R.id.lv_spdetail_sphistorylist) LinearLayout lv_spdetail_sphistorylist;
	@ViewInject(R.id.tv_spdetail_history_more) TextView tv_spdetail_history_more;
	@ViewInject(R.id.linear_zhuan) LinearLayout linear_zhuan;
	@ViewInject(R.id.linear_chuli) LinearLayout linear_chuli;
	@ViewInject(R.id.tv_zhuan_name) TextView tv_zhuan_name;
	@ViewInject(R.id.tv_zhuan_id) TextView tv_zhuan_id;
	@ViewInject(R.id.et_yijian) EditText et_yijian;
	@ViewInject(R.id.btn_send) Button btn_send;
	@ViewInject(R.id.rg_sp_chuli) RadioGroup rg_sp_chuli;
	@ViewInject(R.id.sv_spdetail) ScrollView scrollView;

	/**
	 * taskId, executionId and userId come from the launching Intent and go out as query parameters
	 * on the server requests; the detail request sends only the first two.
	 */
	private String taskId;
	private String executionId;
	private String userId;
	/**
	 * contentLineCount toggles between 0 and the rendered line count of tv_spdetail_content in the
	 * Runnable posted by showSpDetailInfo, and is then passed to setLines.
	 */
	private int contentLineCount;
	/**
	 * checkedRadioButton is null until the user checks an action; its text is the key used to look
	 * up actionValueMap.
	 */
	private RadioButton checkedRadioButton;
	/**
	 * resid keeps its value between privateDialog calls; it is reset only when actionValue is one
	 * of "0" to "3".
	 */
	private int resid;
	/**
	 * spHistoryList holds every entry of the last history response; the collapsed view renders
	 * only index 0, and the expanded view renders all of them.
	 */
	List<JSONObject> spHistoryList = new ArrayList<JSONObject>();
	/**
	 * The key is the button's display text, so two actions with the same actionName share one
	 * entry and the later actionValue wins.
	 */
	private Map<String, String> actionValueMap = new HashMap<String, String>();// 动作名与动作值对应的集合
	/**
	 * nextHandlePersonMap is keyed by actionValue and gets an entry only when the server returns
	 * at least one person and needSelect is true.
	 */
	private Map<String, List<NextHandlePerson>> nextHandlePersonMap = new HashMap<String, List<NextHandlePerson>>();
	private Map<String, Boolean> singleSelectionMap = new HashMap<String, Boolean>();// 存放为selectPerson
																						// multiple/single值
	private Map<String, Boolean> needSelectMap = new HashMap<String, Boolean>();// 存放为selectPerson
																						// needSelect的map
	private boolean isDownloadConfirm;//下载附件确定的默认选择
	/**
	 * The "Approval_Mobile_Shared" preference file keeps isDownloadConfirm across launches of this
	 * screen.
	 */
	private SharedPreferences preferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approve_ims_detail);
		preferences = getSharedPreferences(
				"Approval_Mobile_Shared", MODE_PRIVATE);
		// The flag is read once here; later changes reach the field through handler, not through
		// another read of the preferences.
		isDownloadConfirm = preferences.getBoolean("isDownloadConfirm", false);
		Intent intent = getIntent();
		taskId = intent.getStringExtra("taskId");
		executionId = intent.getStringExtra("executionId");
		userId = intent.getStringExtra("userId");
		layout_content.setVisibility(View.GONE);
		layout_bottom.setVisibility(View.GONE);
		// The request is asynchronous, so the listener setup below always runs before its callback
		// fills the views.
		loadSpDetailData(taskId, executionId);
		rg_sp_chuli.setOnCheckedChangeListener(this);
		// At this point the group holds only the children defined in the layout; the action
		// buttons are added later by showRadioButton.
		if (rg_sp_chuli.getChildCount() <= 0) {
			layout_bottom.setVisibility(View.GONE);
		}
		tv_spdetail_history_more.setOnClickListener(this);
		btn_send.setOnClickListener(this);
		linear_zhuan.setOnClickListener(this);
		ic_back.setOnClickListener(this);
		// A long press on the opinion box opens the quick-reply list; returning false leaves the
		// event unconsumed, so the default long-click handling still runs.
		et_yijian.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				privateDialog();
				return false;
			}
		});
	}

	/**
	 * 初始化审批历史信息
	 */
	private void loadSpDetailHistory() {
		// When offline, only a toast is shown and no request is sent, so the history area stays
		// empty.
		if (!NetWorkUtil.isConnect(this)) {
			Toast.makeText(this, R.string.exception_network, Toast.LENGTH_SHORT)
					.show();
		} else {
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = ToolUtils.getParams();
			params.addQueryStringParameter("taskId", taskId);
			params.addQueryStringParameter("executionId", executionId);
			params.addQueryStringParameter("userId", userId);
			httpUtils.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("ims_getIMSSPHistory"), params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> t) {
					try {
						JSONObject jsonO = JSONObject.parseObject(t.result);
						if (jsonO.getBoolean("success")) {
							JSONArray jsonArray = JSONArray.parseArray(jsonO.getString("result"));
							// Each entry is stored for later toggling, but only the first one (i
							// == 0) is inflated here, which matches the collapsed "展开全部∨" state.
							if (jsonArray.size() > 0) {
								lv_spdetail_sphistorylist.setVisibility(View.VISIBLE);
								for (int i = 0; i < jsonArray.size(); i++) {
									JSONObject o = jsonArray.getJSONObject(i);
									spHistoryList.add(o);
									if (i == 0) {
										View v = getLayoutInflater().inflate(R.layout.approve_sp_detail_sphistoryitem, null);
										// 设置审批人与审批处理结果信息。
										StringBuffer spnameBuffer = new StringBuffer();
										// The HTML shows the person and step in grey, followed by
										// the suggestion in dark grey; for example handlePerson
										// "A", activitiname "B" and suggestion "ok" render as
										// A[B]：  ok, with two non-breaking spaces.
										spnameBuffer.append("<font color='#777777'>").append(o.getString("handlePerson")).append("[").append(o.getString("activitiname")).append("]：&nbsp;&nbsp;").append("</font>");
										spnameBuffer.append("<font color='#333333'>").append(o.getString("suggestion")).append("</font>");
										((TextView) v.findViewById(R.id.tv_spdetail_spname)).append(Html .fromHtml(spnameBuffer.toString()));
										// 设置审批时间
										((TextView) v.findViewById(R.id.tv_spdetail_sptime)).setText(o.getString("date"));
										lv_spdetail_sphistorylist.addView(v);
									}
								}
							}
						} else {
							// A response with success=false only shows a toast; spHistoryList
							// stays unchanged.
							Toast.makeText(IMSDetail.this, "初始化审批历史失败！", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(HttpException arg0, String arg1) {
					arg0.printStackTrace();
				}
			});
		}
	}

	/**
	 * 初始化审批信息
	 */
	private void loadSpDetailData(String taskId, final String executionId) {
		if (!NetWorkUtil.isConnect(this)) {
			Toast.makeText(this, R.string.exception_network,
					Toast.LENGTH_SHORT).show();
		} else {
			// The blocking dialog is dismissed in onFailure, or at the end of onSuccess after
			// either branch or a caught exception.
			final CDialog pd = new CDialog(this);
			pd.show();
			pd.setCanceledOnTouchOutside(false);
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = ToolUtils.getParams();
			params.addQueryStringParameter("taskId", taskId);
			params.addQueryStringParameter("executionId", executionId);
			httpUtils.send(
					HttpRequest.HttpMethod.GET,
					SysUtil.getUrl("ims_detail"),
					params,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException arg0, String arg1) {
							arg0.printStackTrace();
							pd.dismiss();
							Toast.makeText(IMSDetail.this, "初始化审批信息失败！",
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> t) {
							try {
								JSONObject obj = JSONObject
										.parseObject(t.result);
								// On success the order matters: showSpDetailInfo fills the texts,
								// onClickTVSPDetailContentMore collapses the detail table, and
								// then the history request, the attachment rows and the action
								// buttons (each starting its own person request) follow.
								if (obj.getBoolean("success")) {
									JSONObject result = JSONObject
											.parseObject(obj.getString("result"));
									layout_content.setVisibility(View.VISIBLE);
									layout_bottom.setVisibility(View.VISIBLE);
									// 界面信息填充
									showSpDetailInfo(result);
									onClickTVSPDetailContentMore(result);
									// 审批历史
									loadSpDetailHistory();
									showAttachList(result);// 显示附件及附件打开
									showRadioButton(result);
								} else {
									// The non-cancelable dialog shows the server's msg, and its
									// only button returns result code 202 and closes the screen,
									// the same code a successful submit returns.
									AlertDialog.Builder builder = new AlertDialog.Builder(
											IMSDetail.this);
									builder.setMessage(obj.getString("msg"))
											.setTitle("提示").setCancelable(false)
											.setPositiveButton("任务已被处理",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int id) {
															setResult(202);
															finish();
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

	private void showRadioButton(JSONObject jsonO) {
		// The group is cleared first, so a repeated call does not add duplicate buttons.
		rg_sp_chuli.removeAllViews();
		try {
			// A missing nextactionList or nextaction throws inside the try, and the catch then
			// hides the bottom bar.
			JSONArray jsonA = jsonO.getJSONObject("nextactionList").getJSONArray("nextaction");
			if (jsonA.size() == 0) {
				layout_bottom.setVisibility(View.GONE);
			} else {
				layout_bottom.setVisibility(View.VISIBLE);
				rg_sp_chuli.setVisibility(View.VISIBLE);
			}
			// Each action becomes an equal-weight centred button, with a 2-pixel-wide divider
			// between neighbours and none after the last; three actions give five children:
			// button, divider, button, divider, button.
			for (int i = 0; i < jsonA.size(); i++) {
				RadioButton radioButton = (RadioButton) getLayoutInflater()
						.inflate(R.layout.approve_sp_detail_nextactionitem, null);
				JSONObject o = jsonA.getJSONObject(i);

				RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
						RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT);
				RadioGroup.LayoutParams paramsView = new RadioGroup.LayoutParams(2,
						RadioGroup.LayoutParams.MATCH_PARENT);
				View view = new View(this);
				view.setBackgroundResource(R.color.devidercolor);
				view.setLayoutParams(paramsView);
				params.weight = 1;
				params.gravity = Gravity.CENTER;
				radioButton.setLayoutParams(params);
				radioButton.setText(o.getString("actionName"));
				rg_sp_chuli.addView(radioButton);
				if (i != jsonA.size() - 1) {
					rg_sp_chuli.addView(view);
				}
				// One person request starts per action, so N actions give N parallel requests
				// whose results can arrive in any order.
				actionValueMap.put(o.getString("actionName"),
						o.getString("actionValue"));
				loadNextHandlePerson(o.getString("actionValue"),
						o.getString("actionName"));
			}
		} catch (Exception e) {
			layout_bottom.setVisibility(View.GONE);
			e.printStackTrace();
		}
	}

	private void loadNextHandlePerson(final String actionValue,
			final String actionName) {
		final CDialog pd = new CDialog(this);
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = ToolUtils.getParams();
		params.addQueryStringParameter("taskId", taskId);
		params.addQueryStringParameter("executionId", executionId);
		params.addQueryStringParameter("userId", userId);
		params.addQueryStringParameter("actionValue", actionValue);
		httpUtils.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("ims_getNextHandlePerson"), params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String arg1) {
						arg0.printStackTrace();
						pd.dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> t) {
						try {
							JSONObject jsonO = JSONObject.parseObject(t.result);
							// When handPerson is empty, no entry is written to any map, so
							// onCheckedChanged treats that action as needing no next handler.
							if (jsonO.getBoolean("success")) {
								JSONObject jsonObject = jsonO.getJSONObject("result");
								JSONArray handPerson = jsonObject.getJSONArray("handPerson");
								if (handPerson.size() > 0) {
									boolean needSelect = jsonObject.getBoolean("needSelect");
									needSelectMap.put(actionValue, needSelect);
									// Persons are stored only when needSelect is true; each starts
									// unchecked, and singleSelection is passed on to the picker.
									if (needSelect) {
										boolean singleSelection = jsonObject.getBoolean("singleSelection");
										singleSelectionMap.put(actionValue, singleSelection);
										List<NextHandlePerson> persons = new ArrayList<NextHandlePerson>();
										for (int i = 0; i < handPerson.size(); i++) {
											JSONObject o2 = handPerson.getJSONObject(i);
											NextHandlePerson person = new NextHandlePerson();
											person.setUserId(o2.getString("userId"));
											person.setName(o2.getString("name"));
											person.setChecked(false);
											persons.add(person);
										}
										nextHandlePersonMap.put(actionValue, persons);
									}
								}
							} else {
								// On success=false the server's msg is shown, and the maps stay
								// without an entry for this action.
								Toast.makeText(IMSDetail.this,
										jsonO.getString("msg"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						pd.dismiss();
					}
				});
	}

	private void showAttachList(JSONObject jsonO) {
		ll_spdetail_attach.removeAllViews();
		try {
			// Each attachment becomes a row with the attach icon and the name in 《》 brackets;
			// clicking the row passes the attachment's fileId to openAttach as its path argument.
			JSONArray attachArray = jsonO.getJSONArray("attachment");
			if (attachArray.size() != 0) {
				ll_spdetail_attach.setVisibility(View.VISIBLE);
				for (int i = 0; i < attachArray.size(); i++) {
					final JSONObject o = attachArray.getJSONObject(i);
					LinearLayout linearLayout = new LinearLayout(this);
					ImageView imageView = new ImageView(this);
					TextView textView = new TextView(this);
					imageView.setImageResource(R.drawable.approve_ic_attach);
					textView.setText("《" + o.getString("name") + "》");
					textView.setTextColor(Color.rgb(53, 170, 220));
					textView.setTextSize(16);
					textView.setGravity(Gravity.CENTER_VERTICAL);
					linearLayout.addView(imageView);
					linearLayout.addView(textView);
					linearLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// With the stored flag set, the file opens at once; otherwise the
								// tips dialog asks first.
								if(isDownloadConfirm){
									openAttach(o.getString("name"), o.getString("fileId"),
											false);									
								}else{
									final CustomTipsDialog dialog = new CustomTipsDialog(IMSDetail.this, R.style.CustomTipsDialogStyle, R.layout.approve_dialog_tips_custom);
									dialog.setCancelable(false);
									dialog.show();
									final SharedPreferences.Editor editor = preferences.edit();
									final CheckBox checkBox = (CheckBox)dialog.getWindow().findViewById(R.id.check);
									// The listener sets the box to the state it has just changed
									// to.
									checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
										@Override
										public void onCheckedChanged(CompoundButton arg0,
												boolean arg1) {
											if(arg1){
												checkBox.setChecked(true);
											}else{
												checkBox.setChecked(false);
											}
											
										}
									});
									//取消对话框
									dialog.getWindow().findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											dialog.dismiss();
										}
									});
									//确定打开附件
									dialog.getWindow().findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											dialog.dismiss();
											// The checkbox state is saved so later launches honour
											// it, and the handler message updates the in-memory
											// field read on the next click in this screen.
											editor.putBoolean("isDownloadConfirm", checkBox.isChecked());
											editor.commit();
											if(checkBox.isChecked()){
												handler.sendEmptyMessage(1);
											}else{
												handler.sendEmptyMessage(0);
											}
											openAttach(o.getString("name"), o.getString("fileId"),
													false);
										}
									});
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					ll_spdetail_attach.addView(linearLayout);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * handler maps message 1 to true and message 0 to false for isDownloadConfirm and ignores
	 * other values. It is created when the Activity is constructed, so it uses that thread's
	 * Looper.
	 */
	public Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				isDownloadConfirm = true;
			}else if(msg.what == 0){
				isDownloadConfirm = false;
			}
			super.handleMessage(msg);
		};
	};

	private void showSpDetailInfo(final JSONObject jsonO)
			throws JSONException {
		// 界面数据填充
		String time = jsonO.getString("time");
		String activitiname = jsonO.getString("activitiname");
		String title = jsonO.getString("title");
		tv_spdetail_time.setText(time);
		tv_shenpi_status.setText(activitiname);
		tv_spdetail_title.setText(Html.fromHtml("<b>"
				+ title + "</b> "));

		// 获取图片宽度（星星）
		int urgencylevel = jsonO.getIntValue("urgencylevel");
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ii_spdetail_important
				.getLayoutParams();
		params.width = BitmapFactory.decodeResource(getResources(),
				R.drawable.approve_ic_star).getWidth()
				* urgencylevel;
		ii_spdetail_important.setLayoutParams(params);

		// 概述信息部分
		try {
			// Summary entries are written as a bold "key：" followed by the value, with a newline
			// between entries but none after the last. If summary is not a JSON object, the raw
			// string replaces the text.
			JSONObject summaryJson = JSONObject.parseObject(jsonO
					.getString("summary"));
			Iterator<?> it = summaryJson.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next().toString();
				String value = summaryJson.getString(key);
				tv_spdetail_content.append(Html.fromHtml("<b>" + key
						+ "：  </b> " + value));
				if (it.hasNext()) {
					tv_spdetail_content.append("\n");
				}
			}
		} catch (JSONException e) {
			tv_spdetail_content.setText(jsonO.getString("summary"));
			e.printStackTrace();
		}

		// 内容(第一部分)
		try {
			// Content entries are each prefixed with a newline so they follow the summary. Empty
			// content is skipped. A parse failure calls setText with the raw content, which
			// replaces the summary already shown.
			String content = jsonO.getString("content");
			if (!content.equals("")) {
				JSONObject contentObj = JSONObject.parseObject(content);
				Iterator<?> it = contentObj.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next().toString();
					String value = contentObj.getString(key);
					tv_spdetail_content.append("\n");
					tv_spdetail_content.append(Html.fromHtml("<b>"
							+ key + "：  </b> " + value));
				}
			}
		} catch (JSONException e) {
			tv_spdetail_content.setText(jsonO.getString("content"));
			e.printStackTrace();
		}

		// 内容(第二部分)
		try {
			// Only the first key of detail is used. Its value is split on '#' into rows and each
			// row on '|' into cells, and limit -1 keeps trailing empty cells: "A|B#1|" gives the
			// rows [A,B] and [1,""].
			String detail = jsonO.getString("detail");
			JSONObject detailJson = JSONObject.parseObject(detail);
			horizontalScrollView2.setVisibility(View.VISIBLE);
			tl_spdetail_detail.setVisibility(View.VISIBLE);
			tl_spdetail_detail.removeAllViews();
			Iterator<?> keys = detailJson.keySet().iterator();
			if (keys.hasNext()) {
				String key = keys.next().toString();
				String[] value = detailJson.getString(key).split("#");
				for (int i = 0; i < value.length; i++) {
					TableRow rowHead = new TableRow(this);
					String[] val = value[i].split("\\|", -1);
					for (int j = 0; j < val.length; j++) {
						TextView tv = new TextView(this);
						tv.setBackgroundColor(Color.rgb(245, 245, 245));
						tv.setTextColor(Color.rgb(0, 0, 0));
						// Cells wrap beyond 120 pixels.
						tv.setMaxWidth(120);
						TableRow.LayoutParams tvparams = new TableRow.LayoutParams(
								TableRow.LayoutParams.WRAP_CONTENT,
								TableRow.LayoutParams.MATCH_PARENT);
						tvparams.topMargin = 1;
						tvparams.bottomMargin = 1;
						tvparams.rightMargin = 1;
						// Every cell gets a 1-pixel top, bottom and right margin, and only column
						// 0 adds a left margin, so the gap between neighbouring cells stays 1
						// pixel.
						if (j == 0) {
							tvparams.leftMargin = 1;
						}
						tv.setLayoutParams(tvparams);
						// Row 0 is rendered bold as the header; the other rows are plain text.
						tv.setText(i == 0 ? Html.fromHtml("<b>" + val[j]
								+ "</b") : val[j]);
						rowHead.addView(tv);
					}
					tl_spdetail_detail.addView(rowHead);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// post defers the work until after layout, so getLineCount reflects the appended text; the
		// first run after load turns 0 into the real count (for example 5), and a later run turns
		// a non-zero value back to 0.
		tv_spdetail_content.post(new Runnable() {
			@Override
			public void run() {
				contentLineCount = contentLineCount == 0 ? tv_spdetail_content
						.getLineCount() : 0;
				onClickTVSPDetailContentMore(jsonO);
			}
		});
	}

	/**
	 * Resets the toggle to the collapsed "详情∨" state, hides the detail table, and fixes the text
	 * to contentLineCount lines without ellipsis.
	 */
	public void onClickTVSPDetailContentMore(JSONObject jsonO) {
		tv_spdetail_content_more.setText("详情∨");
		tl_spdetail_detail.setVisibility(View.GONE);
		tv_spdetail_content.setLines(contentLineCount);
		tv_spdetail_content.setEllipsize(null);
		tv_spdetail_content_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (tv_spdetail_content_more.getText().equals("详情∨")) {
					tv_spdetail_content_more.setText("收起∧");
					tl_spdetail_detail.setVisibility(View.VISIBLE);
				} else {
					tv_spdetail_content_more.setText("详情∨");
					tl_spdetail_detail.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * The label text is again the state: "隐藏历史∧" means expanded, so a click collapses the list to
	 * the first entry; any other label expands it to every entry in spHistoryList.
	 */
	public void onClickTVSPDetailHistoryMore() {
		try {
			// The list is cleared first so each click rebuilds the list from scratch instead of
			// adding to it; any exception is swallowed and leaves the list partly built.
			lv_spdetail_sphistorylist.removeAllViews();
			if (tv_spdetail_history_more.getText().equals("隐藏历史∧")) {
				tv_spdetail_history_more.setText("展开全部∨");
				if (spHistoryList.size() > 0) {
					JSONObject o = spHistoryList.get(0);
					View v = getLayoutInflater().inflate(R.layout.approve_sp_detail_sphistoryitem, null);
					// 设置审批人与审批处理结果信息。
					StringBuffer spnameBuffer = new StringBuffer();
					spnameBuffer.append("<font color='#777777'>").append(o.getString("handlePerson")).append("[").append(o.getString("activitiname")).append("]：&nbsp;&nbsp;").append("</font>");
					spnameBuffer.append("<font color='#333333'>").append(o.getString("suggestion")).append("</font>");
					((TextView) v.findViewById(R.id.tv_spdetail_spname)).append(Html.fromHtml(spnameBuffer.toString()));
					// 设置审批时间
					((TextView) v.findViewById(R.id.tv_spdetail_sptime)).setText(o.getString("date"));
					lv_spdetail_sphistorylist.addView(v);
				}
			} else {
				tv_spdetail_history_more.setText("隐藏历史∧");
				for (JSONObject o : spHistoryList) {
					View v = getLayoutInflater().inflate(R.layout.approve_sp_detail_sphistoryitem, null);
					// 设置审批人与审批处理结果信息。
					StringBuffer spnameBuffer = new StringBuffer();
					spnameBuffer.append("<font color='#777777'>").append(o.getString("handlePerson")).append("[").append(o.getString("activitiname")).append("]：&nbsp;&nbsp;").append("</font>");
					spnameBuffer.append("<font color='#333333'>").append(o.getString("suggestion")).append("</font>");
					((TextView) v.findViewById(R.id.tv_spdetail_spname)).append(Html .fromHtml(spnameBuffer.toString()));
					// 设置审批时间
					((TextView) v.findViewById(R.id.tv_spdetail_sptime)).setText(o.getString("date"));
					lv_spdetail_sphistorylist.addView(v);
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The checked id is looked up on the whole Activity, and the button's text maps to its
		// actionValue through actionValueMap.
		checkedRadioButton = (RadioButton) this.findViewById(checkedId);
		String actionValue = actionValueMap.get(checkedRadioButton.getText());
		if (linear_chuli.getVisibility() == View.GONE) {
			linear_chuli.setVisibility(View.VISIBLE);
		}
		// The previous action's chosen handler is cleared so it cannot be sent with a different
		// action.
		tv_zhuan_id.setText("");
		tv_zhuan_name.setText("");
		
		List<NextHandlePerson> persons = nextHandlePersonMap.get(actionValue);
		// With more than one person, the picker row is shown and the picker opens at once. With
		// exactly one, that person's userId is filled in silently and linear_zhuan keeps its
		// current visibility. Without stored persons, the row is hidden, and onClickBtnSend skips
		// the handler check.
		if (persons != null && needSelectMap.get(actionValue) != null && needSelectMap.get(actionValue)) {
			if (persons.size() > 1) {
				linear_zhuan.setVisibility(View.VISIBLE);
				new DetailNextHandlePersonList(IMSDetail.this, getWindowManager(),
						tv_zhuan_id, tv_zhuan_name, actionValue,
						nextHandlePersonMap.get(actionValue),
						singleSelectionMap.get(actionValue));
			} else {
				tv_zhuan_id.setText(persons.get(0).getUserId());
			}
		} else {
			linear_zhuan.setVisibility(View.GONE);
		}
	}
	
	public void privateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("快捷回复");
		// "1" uses pos_suggestion, "0" neg_suggestion, and "2" and "3" both use nitongyi; any
		// other value keeps resid from the previous call, and no dialog appears while resid is
		// still 0.
		final String actionValue = actionValueMap.get(checkedRadioButton.getText());
		if (actionValue.equals("1")) {
			resid = R.array.pos_suggestion;
		} else if (actionValue.equals("0")) {
			resid = R.array.neg_suggestion;
		} else if (actionValue.equals("2")) {
			resid = R.array.nitongyi;
		} else if (actionValue.equals("3")) {
			resid = R.array.nitongyi;
		}
		if (resid!=0) {
			BaseAdapter adapter = new DialogListItemAdapter(this, resid);
			// The listener reads the same array as the adapter, so the index which maps to the
			// tapped entry.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					if (actionValue.equals("1")) {
						String str = getResources().getStringArray(R.array.pos_suggestion)[which];
						et_yijian.setText(str);
					} else if (actionValue.equals("0")) {
						String str = getResources().getStringArray(R.array.neg_suggestion)[which];
						et_yijian.setText(str);
					} else if (actionValue.equals("2")) {
						String str = getResources().getStringArray(R.array.nitongyi)[which];
						et_yijian.setText(str);
					} else if (actionValue.equals("3")) {
						String str = getResources().getStringArray(R.array.nitongyi)[which];
						et_yijian.setText(str);
					} 
				}
			};
			builder.setAdapter(adapter, listener);
			builder.create().show();
			}
	}

	/**
	 * Closes the screen without setting a result.
	 */
	public void onClickBtnSpBack(View view) {
		this.finish();
	}

	/**
	 * Reopens the picker for the checked action with the same maps that onCheckedChanged used; the
	 * picker writes its choice into tv_zhuan_id and tv_zhuan_name.
	 */
	public void onClickLinearZhuan() {
		String actionValue = actionValueMap.get(checkedRadioButton.getText());
		new DetailNextHandlePersonList(IMSDetail.this, getWindowManager(),
				tv_zhuan_id, tv_zhuan_name, actionValue,
				nextHandlePersonMap.get(actionValue),
				singleSelectionMap.get(actionValue));
	}

	public void onClickBtnSend() {
		String actionValue = actionValueMap.get(checkedRadioButton.getText());
		String suggestion = et_yijian.getText().toString();
		String nextHandleUserId = tv_zhuan_id.getText().toString();
		// A blank opinion (after trimming) is allowed only for actionValue "1"; for any other
		// action the user is asked to enter one.
		if ((et_yijian.getText().toString().trim().equals(""))&&(!actionValue.equals("1"))) {
			Toast.makeText(this, "请输入“" + checkedRadioButton.getText() + "”意见！",
					Toast.LENGTH_SHORT).show();
		} else if (linear_zhuan.getVisibility() == View.VISIBLE
				&& nextHandleUserId.equals("")) {
			Toast.makeText(this, "请选择'@'处理人！", Toast.LENGTH_SHORT).show();
		} else {
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = ToolUtils.getParams();
			params.addQueryStringParameter("taskId", taskId);
			params.addQueryStringParameter("executionId", executionId);
			params.addQueryStringParameter("userId", userId);
			params.addQueryStringParameter("actionValue", actionValue);
			params.addQueryStringParameter("suggestion", suggestion);
			params.addQueryStringParameter("nextHandleUserId", nextHandleUserId);
			final CustomProgress dialog = new CustomProgress(this);
			dialog.show();
			dialog.setCanceledOnTouchOutside(false);
			// On success the screen returns 202 and closes; on success=false it stays open so the
			// user can retry.
			httpUtils.send(HttpRequest.HttpMethod.GET,
					SysUtil.getUrl("ims_handleIMS"), params,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException arg0, String arg1) {
							arg0.printStackTrace();
							dialog.dismiss();
							Toast.makeText(IMSDetail.this,
									"提交服务器出错，请稍后重试！", Toast.LENGTH_SHORT)
									.show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> t) {
							try {
								JSONObject jsonO = JSONObject
										.parseObject(t.result);
								if (jsonO.getBoolean("success")) {
									Toast.makeText(IMSDetail.this, "提交审批处理成功！",
											Toast.LENGTH_SHORT).show();
									IMSDetail.this.setResult(202);
									IMSDetail.this.finish();
								} else {
									Toast.makeText(IMSDetail.this, "提交审批处理失败！",
											Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							dialog.dismiss();
						}
					});
		}
	}

	/**
	 * Both paths are made canonical, so ".." and symbolic links are resolved first. The trailing
	 * separator keeps "/sd/dl2/x" from matching the folder "/sd/dl"; for example "/sd/dl/../x"
	 * resolves to "/sd/x" and returns false.
	 */
	private boolean isInsideFolder(String folder, File file) throws java.io.IOException {
		String basePath = new File(folder + "/").getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * path holds the attachment's fileId. A file already on disk is opened directly unless reload
	 * is true; otherwise it is downloaded to the same path and opened once the download finishes.
	 */
	private void openAttach(String name, String path, boolean reload) {
		LogUtils.i(name);
		LogUtils.i(path);
		LogUtils.i(reload + "");
		final CustomProgressDialog cpd = new CustomProgressDialog(this, R.style.MyDialog);
		cpd.setCanceledOnTouchOutside(false);
		try {
			// The fileId appears in brackets as a prefix before the name, e.g. fileId "7" and name
			// "a.pdf" give downloadPath_SP + "/(7)a.pdf".
			final String downloadPath = Constant.phone.downloadPath_SP
					+ "/(" + path + ")" + name;
			LogUtils.i("downloadPath:" + downloadPath);
			File downFile = new File(downloadPath);
			// A name that resolves outside the download folder makes the method return without any
			// message or download.
			if (!isInsideFolder(Constant.phone.downloadPath_SP, downFile)) {
				return;
			}
			if (downFile.exists() && downFile.isFile() && !reload) {
				try {
					new FileHelper(this).openFile(downFile.getAbsolutePath());
				} catch (Exception e1) {
					// A failure to open the file is shown as "no app installed to open this file
					// type".
					Toast.makeText(this, "系统未安装打开此类型文件的软件", Toast.LENGTH_SHORT).show();
				}
			} else {
				HttpUtils httpUtils = new HttpUtils();
				LogUtils.i("url:"+SysUtil.getUrl("new_http_ims_filedownload")+"?fileId="+path);
				final HttpHandler<?> handler = httpUtils.download(
						SysUtil.getUrl("new_http_ims_filedownload")+"?fileId="+path, downloadPath, new RequestCallBack<File>() {
							@Override
							public void onStart() {
								// The progress dialog appears only when the download actually
								// starts.
								cpd.show();
								
							}

							@Override
							public void onSuccess(ResponseInfo<File> f) {
								if (f.result.exists() && f.result.isFile()) {
									f.result.renameTo(new File(downloadPath));
									// If the dialog was hidden with "后台下载", the download finished
									// in the background, so the user is asked to tap the
									// attachment again; that tap finds the file on disk and opens
									// it.
									if(cpd.isShowing()){
										cpd.dismiss();
										try {
											new FileHelper(IMSDetail.this).openFile(downloadPath);
										} catch (Exception e) {
											Toast.makeText(IMSDetail.this,
													"系统未安装打开此类型文件的软件",
													Toast.LENGTH_SHORT).show();
										}
									} else {
										Toast.makeText(IMSDetail.this,
												"附件加载完成，请重新点击附件打开",
												Toast.LENGTH_SHORT).show();
									}
								} else {
									cpd.dismiss();
								}
							}
							@Override
							public void onFailure(HttpException arg0, String arg1) {
								// The partial file is deleted so a later click does not open it.
								// For the "user stop download thread" message the dismiss is
								// skipped, because the cancel button has already closed the
								// dialog.
								new File(downloadPath).delete();
								if(!arg1.equals("user stop download thread")){
									cpd.dismiss();
								}
								
							}

							@Override
							public void onLoading(long total, long current,
									boolean isUploading) {
								super.onLoading(total, current, isUploading);
								// Sizes are shown in MB, rounded half-up to two decimals: 1572864
								// bytes gives "1.50M". A total that rounds to 0.00M, that is under
								// about 5243 bytes, is shown as "未知".
								String max = new BigDecimal(total / 1024.0 / 1024.0).setScale(2, BigDecimal.ROUND_HALF_UP) + "M";
								String now = new BigDecimal(current / 1024.0 / 1024.0).setScale(2, BigDecimal.ROUND_HALF_UP) + "M";
								cpd.setTag("总大小：" + (max.equals("0.00M")?"未知":max) + " 已下载：" + now);
								cpd.setProgress((int) current);
								cpd.setMax((int) total);
							}
						});
				// "后台下载" only hides the dialog and the download keeps running, which is why
				// onSuccess checks isShowing.
				cpd.setPostButtonListener("后台下载", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cpd.dismiss();
					}
				});
				cpd.setNegativeButtonListener("取消下载", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancelling stops the request, which leads to onFailure and removes the
						// partial file.
						handler.cancel();
						cpd.dismiss();
					}
				});
			}
		} catch (Exception e) {
			// Any exception while preparing the path or starting the download closes the dialog,
			// and no message is shown.
			cpd.dismiss();
		}
	}

	@Override
	public void onClick(View view) {
		// All four clickable views registered in onCreate share this switch and are told apart by
		// view id.
		switch (view.getId()) {
		case R.id.tv_spdetail_history_more:
			onClickTVSPDetailHistoryMore();
			break;
		case R.id.ic_back:
			this.finish();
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
