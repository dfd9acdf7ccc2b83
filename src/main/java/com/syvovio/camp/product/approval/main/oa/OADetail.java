/*
 * Shows one OA document's details and lets the user act on it. onCreate reads the intent extras
 * and calls loadData, which fetches the detail XML, parses it with parseXml and fills the header
 * views. loadData then passes each XML section on in a fixed order: the body to
 * onClickTVSPDetailContent, the attachments to showAttachList, the history to loadSpDetailHistory
 * and the available actions to showRadioButton. showRadioButton fills actionValueMap and
 * actionName_targetUrl, both keyed by button text; onCheckedChanged, privateDialog and
 * onClickBtnSend look up the selected checkedRadioButton in these maps. A "拟同意" action whose URL
 * lacks fSelectPerson1 needs handlers picked in SearchActivity; onActivityResult stores them in
 * noteName and name, and submission then goes to oa_ntyHandleCommit instead of oa_handTask. Files
 * download into Constant.FilePath.APPROVAL_PATH through openAttach or detailOnClick, and the
 * shared isDownloadConfirm flag decides whether a confirm dialog appears first.
 */
package com.syvovio.camp.product.approval.main.oa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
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

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.approval.utils.CDialog;
import com.syvovio.camp.product.approval.utils.CustomProgress;
import com.syvovio.camp.product.approval.utils.CustomProgressDialog;
import com.syvovio.camp.product.approval.utils.CustomTipsDialog;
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
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * OA公文明细信息
 */
public class OADetail extends BaseActivity implements RadioGroup.OnCheckedChangeListener , View.OnClickListener {

	/**
	 * The ViewInject fields are never assigned in this class, yet onCreate uses them right after
	 * setContentView, so they depend on that injection having already run.
	 */
	@ViewInject(R.id.iv_back)
	private ImageView iv_back;
	@ViewInject(R.id.layout_title)
	RelativeLayout layout_title;
	@ViewInject(R.id.layout_bottom)
	LinearLayout layout_bottom;

	/**
	 * onClickTVSPDetailContent attaches the download listener to this container. loadData hides it
	 * when the response has no usable content element.
	 */
	@ViewInject(R.id.ll_spdetail_content)
	RelativeLayout ll_spdetail_content;// 正文容器

	@ViewInject(R.id.ll_spdetail_attach)
	LinearLayout ll_spdetail_attach;

	@ViewInject(R.id.tv_spdetail_title)
	TextView tv_spdetail_title;
	@ViewInject(R.id.tv_spdetail_time)
	TextView tv_spdetail_time;
	@ViewInject(R.id.tv_shenpi_status)
	TextView tv_shenpi_status;
	@ViewInject(R.id.tv_spdetail_content_more)
	TextView tv_spdetail_content_more;
	@ViewInject(R.id.tv_spdetail_content)
	TextView tv_spdetail_content;
	/**
	 * Used as a plain list: loadSpDetailHistory inflates one row per history element and appends
	 * it, and onClickTVSPDetailHistoryMore clears it and rebuilds it with a single row.
	 */
	@ViewInject(R.id.lv_spdetail_sphistorylist)
	LinearLayout lv_spdetail_sphistorylist;

	@ViewInject(R.id.sv_spdetail)
	ScrollView scrollView;

	@ViewInject(R.id.layout_content)
	LinearLayout layout_content;

	@ViewInject(R.id.btn_send)
	Button btn_send;

	@ViewInject(R.id.linear_chuli)
	LinearLayout linear_chuli;
	@ViewInject(R.id.rg_sp_chuli)
	RadioGroup rg_sp_chuli;
	@ViewInject(R.id.et_yijian)
	EditText et_yijian;
	@ViewInject(R.id.tv_zhuan_name)
	TextView tv_zhuan_name;
	@ViewInject(R.id.tv_zhuan_id)
	TextView tv_zhuan_id;
	@ViewInject(R.id.linear_zhuan)
	LinearLayout linear_zhuan;

	// oa使用
	@ViewInject(R.id.document_affiliation)
	private TextView document_affiliation;// 隶属性

	@ViewInject(R.id.from_company)
	private TextView from_company;// 公司

	@ViewInject(R.id.from_writer)
	private TextView from_writer;// 起草人

	/**
	 * loadData fills this from the bljg field, keeping only its multi-byte characters.
	 */
	@ViewInject(R.id.document_type)
	private TextView ii_spdetail_important;// 紧急//普件

	@ViewInject(R.id.ii_spdetail_warning)
	ImageView ii_spdetail_warning;// 铃铛预警

	/**
	 * These three show the 72-hour limit. They show either a running countdown from MyCount or,
	 * once past the limit, how far it has been exceeded.
	 */
	@ViewInject(R.id.time_limit)
	private TextView limit_time;
	@ViewInject(R.id.hours)
	private TextView hours;
	@ViewInject(R.id.minutes)
	private TextView minutes;

	/**
	 * Only the isDownloadConfirm key is read and written through these preferences.
	 */
	private SharedPreferences preferences;
	/**
	 * When true, attachment and body clicks start the download at once. When false, a confirm
	 * dialog appears first. It is loaded in onCreate and later updated through handler.
	 */
	private boolean isDownloadConfirm;
	/**
	 * The raw history elements, kept so onClickTVSPDetailHistoryMore can reuse them. The field
	 * stays null until loadSpDetailHistory runs.
	 */
	List history = null;

	private String id = "0";
	private int contentLineCount;// 正文内容行数
	/**
	 * Sent to oa_detail as a query parameter and URL-encoded into each attachment download URL.
	 */
	private String detailUrl;
	private String ssoAccount;
	private String activitiname;

	/**
	 * These are comma-joined lists built in onActivityResult. Both must be non-empty before a
	 * "拟同意" submission is sent.
	 */
	private String noteName,name;
	/**
	 * Passed to SearchActivity as hasSelected and replaced by whatever list that activity returns.
	 */
	private ArrayList<Contact> selectedList;

	/**
	 * Maps each action's text to its 1-based position in the action XML. Skipped empty entries
	 * still use up a number, so with actions [同意, (empty), 不同意], 不同意 maps to "3". onClickBtnSend
	 * lets only the action mapped to "1" be sent without opinion text.
	 */
	private Map<String, String> actionValueMap = new HashMap<String, String>();// 按钮的名称与对应的值

	private RadioButton checkedRadioButton;
	private Map<String, List<NextHandlePerson>> nextHandlePersonMap = new HashMap<String, List<NextHandlePerson>>();
	private Map<String, Boolean> singleSelectionMap = new HashMap<String, Boolean>();
	private Map<String, Boolean> needSelectMap = new HashMap<String, Boolean>();
	private String time;
	/**
	 * Maps action text to its target URL. Whether this URL contains fSelectPerson1 decides if a
	 * handler must be picked and which endpoint receives the submission.
	 */
	private Map<String, String> actionName_targetUrl = new HashMap<String, String>();

	/**
	 * Runs only while the item is within its limit. onDestroy cancels it.
	 */
	private MyCount mc;

	/**
	 * Holds the limit in milliseconds: 72 × 60 × 60 × 1000 = 259,200,000.
	 */
	private int timeLong;
	int minutesInt;
	int hoursInt;
	int secondsInt;
	/**
	 * Both are epoch milliseconds. arrivalTime comes from the step start time or from the latest
	 * history signTime.
	 */
	private Long nowTime;
	private Long arrivalTime;

	/**
	 * Receives 1 or 0 from the confirm dialogs after the checkbox state is committed to
	 * preferences. It sets the in-memory flag so later clicks in this screen follow the new
	 * choice.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {// 从 SharePreference中获得state为true,没有弹框
				isDownloadConfirm = true;
			} else if (msg.what == 0) {// 从 SharePreference中获得state为false,每次下载都会弹框
				isDownloadConfirm = false;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * The preference flag is read before loadData so that clicks handled after the response
	 * already see it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approve_oa_particulars);

		preferences = this.getSharedPreferences("TouchC_Mobile_Shared", MODE_PRIVATE);
		isDownloadConfirm = preferences.getBoolean("isDownloadConfirm", false);

		Intent intent = getIntent();
		ssoAccount = intent.getStringExtra("ssoAccount");
		activitiname = intent.getStringExtra("activitiname");
		detailUrl = intent.getStringExtra("detailUrl");
		time = intent.getStringExtra("time");

		// The request runs asynchronously. The two views hidden next therefore stay hidden until
		// onSuccess shows them, and stay hidden for good if the network check or request fails.
		loadData();

		layout_content.setVisibility(View.GONE);
		layout_bottom.setVisibility(View.GONE);

		rg_sp_chuli.setOnCheckedChangeListener(this);
		if (rg_sp_chuli.getChildCount() <= 0) {
			layout_bottom.setVisibility(View.GONE);
		}


		btn_send.setOnClickListener(this);
		linear_zhuan.setOnClickListener(this);
		iv_back.setOnClickListener(this);

		// privateDialog reads checkedRadioButton, so it needs an action to have been chosen first.
		// Returning false lets the default long-press handling still run.
		et_yijian.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				privateDialog();
				return false;
			}
		});
	}



	/**
	 * 加载审批明细的审批历史信息
	 */
	@SuppressWarnings("deprecation")
	private void loadSpDetailHistory(Element historylist) {
		// Sets the 72-hour limit and the countdown or overtime display, then adds one row per
		// history element. The arrival time is the step start time when there is no history, and
		// otherwise the signTime of the last history element.
		history = historylist.elements("history");
		// 从历史审批信息找出到达时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		nowTime = new Date().getTime();
		// This reads the text loadData set from setpStartTime, so loadData must fill that view
		// before calling this method.
		String setpStartTime = tv_spdetail_time.getText().toString();
		// 系统设的默认值为3天零0小时零0秒
		hoursInt = 72;
		minutesInt = 0;
		secondsInt = 0;
		// 小时转化为毫秒
		timeLong = hoursInt * 60 * 60 * 1000;
		if (history.size() == 0) {// 无审批历史，以待审描述中的时间作为到达时间
			try {
				arrivalTime = sdf.parse(setpStartTime).getTime();
				// Example: overTime of 95,400,000 ms (26 h 30 min) gives day 1, so the view shows
				// "1天" and hides minutes. Example: 18,600,000 ms (5 h 10 min) gives "5时" and
				// "10分". dd is 86,400,000, which still fits in an int.
				if (nowTime > (arrivalTime + timeLong)) {// 已经超时
					Long overTime = (nowTime - (arrivalTime + timeLong));
					Integer mi = 1000 * 60;
					Integer hh = mi * 60;
					Integer dd = hh * 24;
					Long day = overTime / dd;
					Long hour = (overTime - day * dd) / hh;
					Long minute = (overTime - day * dd - hour * hh) / mi;
					limit_time.setText("超时");
					if (day >= 1) {
						hours.setText(day + "天");
						minutes.setVisibility(View.GONE);
					} else {
						hours.setText(hour + "时");
						minutes.setText(minute + "分");
					}
				} else {// 未超时
					// The countdown starts from the time left until arrival + 72 h and ticks once
					// per second.
					mc = new MyCount(timeLong + arrivalTime - nowTime, 1000);
					mc.start();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// The last history element is taken as the arrival of the current step. If its
			// signTime is missing or malformed, parse throws and neither the countdown nor the
			// overtime display is set.
			Element temp = (Element) history.get(history.size() - 1);
			String sTime = temp.elementTextTrim("signTime");

			try {
				arrivalTime = sdf.parse(sTime).getTime();
				if (nowTime > (arrivalTime + timeLong)) {// 已经超时
					Long overTime = (nowTime - (arrivalTime + timeLong));
					Integer mi = 1000 * 60;
					Integer hh = mi * 60;
					Integer dd = hh * 24;
					Long day = overTime / dd;
					Long hour = (overTime - day * dd) / hh;
					Long minute = (overTime - day * dd - hour * hh) / mi;
					limit_time.setText("超时");
					if (day >= 1) {
						hours.setText(day + "天");
						minutes.setVisibility(View.GONE);
					} else {
						hours.setText(hour + "时");
						minutes.setText(minute + "分");
					}
				} else {// 未超时
					mc = new MyCount(timeLong + arrivalTime - nowTime, 1000);
					mc.start();
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// 展示审批历史
			for (int i = 0; i < history.size(); i++) {
				Element historyItem = (Element) history.get(i);
				String handlePerson = historyItem.elementTextTrim("uName");
				String signTime = historyItem.elementTextTrim("signTime");
				String department = historyItem.elementTextTrim("department");
				String content = historyItem.elementTextTrim("content");
				String isOvertime = historyItem.elementTextTrim("isOvertime");
				String label = historyItem.elementTextTrim("label");
				String arriveTime = historyItem.elementTextTrim("arriveTime");
				View v = getLayoutInflater().inflate(
						R.layout.approve_oa_sphistory_item, null);
				TextView auditor_type = (TextView) v
						.findViewById(R.id.auditor_type);
				TextView auditor = (TextView) v.findViewById(R.id.auditor);
				TextView from = (TextView) v.findViewById(R.id.from);
				TextView suggestion = (TextView) v
						.findViewById(R.id.suggestion);
				TextView time_limit = (TextView) v
						.findViewById(R.id.time_limit);
				TextView signTime_date = (TextView) v
						.findViewById(R.id.signTime);

				// Load History
				auditor_type.setText(label + "：");
				auditor.setText(handlePerson);
				from.setText(department);
				suggestion.setText(content);
				/**
				 * 每个节点的到达时间(arriveTime)+3天(24 * 60 * 60 * 1000 * 3)<=签名时间(signTime)
				 * 判断是否超时
				 */
				try {

					// Rows without an arriveTime get an INVISIBLE limit label, which keeps the
					// row's spacing. This format includes seconds, unlike the one used above.
					if (arriveTime != null && !arriveTime.equals("")) {
						SimpleDateFormat sdf1 = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");

						Long arriveTimeTemp = sdf1.parse(arriveTime).getTime();
						Long signTimeTemp = (sdf1.parse(signTime).getTime());
						// Example: arriving at 09:00:00 and signed four days later at 10:30:00
						// gives 25 h 30 min over the limit. That is days 1, hours 1, minutes 30,
						// shown as "超时1天1时30分".
						Long overTime = signTimeTemp
								- (arriveTimeTemp + 24 * 60 * 60 * 1000 * 3);
						long days = overTime / (1000 * 60 * 60 * 24);
						long hours = (overTime % (1000 * 60 * 60 * 24))
								/ (1000 * 60 * 60);
						long minutes = (overTime % (1000 * 60 * 60))
								/ (1000 * 60);
						long seconds = (overTime % (1000 * 60)) / 1000;

						// Only "否", "无" and "是" change the label. Any other value leaves the
						// layout's own text and color.
						if (isOvertime.equals("否") || isOvertime.equals("无")) {
							time_limit.setText("未超时");
							time_limit.setTextColor(Color.parseColor("#434343"));
						} else if (isOvertime.equals("是")) {
							time_limit.setText("超时" + days + "天" + hours + "时"
									+ minutes + "分");
							time_limit.setTextColor(Color.parseColor("#ff0000"));
						}
					} else {
						time_limit.setVisibility(View.INVISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				signTime_date.setText(signTime);
				lv_spdetail_sphistorylist.addView(v);
			}

		}
	}

	/***
	 * 显示审批处理的按钮
	 */
	@SuppressWarnings("unchecked")
	private void showRadioButton(List actionName, List actionUrl) {
		// actionName and actionUrl are paired by index, so actionUrl needs at least as many
		// elements. Each kept action adds a RadioButton and a 1-pixel divider view, so the group
		// holds two children per action. Any exception hides the whole bottom bar.
		try {
			rg_sp_chuli.removeAllViews();
			if (actionName.size() == 0) {
				layout_bottom.setVisibility(View.GONE);
			} else {
				layout_bottom.setVisibility(View.VISIBLE);
				rg_sp_chuli.setVisibility(View.VISIBLE);
			}
			for (int i = 0; i < actionName.size(); i++) {
				RadioButton radioButton = (RadioButton) getLayoutInflater()
						.inflate(R.layout.approve_sp_detail_nextactionitem,
								null);
				Element action = (Element) actionName.get(i);
				Element action_url = (Element) actionUrl.get(i);
				// Entries with empty text or an empty URL get no button. The loop index still
				// advances, which is why the stored values can have gaps.
				if ((!action.getText().isEmpty())
						&& (!action_url.getText().isEmpty())) {
					RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
							RadioGroup.LayoutParams.MATCH_PARENT,
							RadioGroup.LayoutParams.MATCH_PARENT);
					RadioGroup.LayoutParams paramsView = new RadioGroup.LayoutParams(
							1, RadioGroup.LayoutParams.MATCH_PARENT);
					View view = new View(this);
					view.setBackgroundResource(R.color.devidercolor);
					view.setLayoutParams(paramsView);
					// Weight 1 on every button spreads them evenly across the group's width.
					params.weight = 1.0f;
					params.gravity = Gravity.CENTER;
					radioButton.setLayoutParams(params);
					LogUtils.i("action--" + action.getText());
					radioButton.setText(action.getText());
					rg_sp_chuli.addView(radioButton);
					rg_sp_chuli.addView(view);
					actionValueMap.put(action.getText(),
							String.valueOf(i + 1));
					actionName_targetUrl.put(action.getText(),
							action_url.getText());
				}
			}
			// If every entry was skipped, only the radio group is hidden. layout_bottom stays as
			// set above.
			if (rg_sp_chuli.getChildCount() == 0) {
				rg_sp_chuli.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			layout_bottom.setVisibility(View.GONE);
			e.printStackTrace();
		}
	}

	/***
	 * 读取审批可下载的列表
	 */
	@SuppressWarnings("unchecked")
	private void showAttachList(Element attachments) {

		// Each attachment becomes one clickable row. A missing size attribute makes parseInt
		// throw, which propagates to the try block in loadData.
		ll_spdetail_attach.removeAllViews();

		if (Integer.parseInt(attachments.attributeValue("size")) > 0) {
			try {
				List attachmentsList = attachments.elements("attachment");
				for (final Object o : attachmentsList) {
					final Element attachment = (Element) o;
					final String name = attachment.elementTextTrim("name");
					// The file is fetched through the oa_fileDownload endpoint, with the SSO
					// account appended as it is and the file URL and detail URL encoded.
					final String url = SysUtil.getUrl("oa_fileDownload") + "?ssoAccount="
							+ ssoAccount + "&fileUrl="
							+ URLEncoder.encode(attachment.elementTextTrim("url"), "UTF-8")
							+ "&detailUrl=" + URLEncoder.encode(detailUrl, "UTF-8");

					View view = LayoutInflater.from(OADetail.this).inflate(
							R.layout.approve_oa_attach_item, null);// 加载布局
					ImageView view1 = (ImageView) view
							.findViewById(R.id.file_icon);
					final TextView attach_name = (TextView) view
							.findViewById(R.id.tv_spdetail_attach);// 附件名称
					ImageView view2 = (ImageView) view
							.findViewById(R.id.download_icon);
					attach_name.setText(name);// 附件名称
					// With confirmation turned off, the file opens directly. Otherwise a dialog
					// asks first and can save the "don't ask again" choice.
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							try {
								if (isDownloadConfirm) {
									openAttach(name, url, false);
								} else {
									final CustomTipsDialog dialog = new CustomTipsDialog(
											OADetail.this,
											R.style.CustomTipsDialogStyle,
											R.layout.approve_dialog_tips_custom);
									dialog.setCancelable(false);
									dialog.show();

									final SharedPreferences.Editor editor = preferences.edit();
									final CheckBox checkBox = (CheckBox) dialog
											.getWindow()
											.findViewById(R.id.check);
									checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

										@Override
										public void onCheckedChanged(
												CompoundButton buttonView,
												boolean isChecked) {

											if (isChecked) {
												checkBox.setChecked(true);
											} else {
												checkBox.setChecked(false);
											}

										}
									});

									dialog.getWindow()
											.findViewById(R.id.btn_cancle)
											.setOnClickListener(
													new View.OnClickListener() {
														@Override
														public void onClick(
																View view) {
															dialog.dismiss();
														}
													});

									// The checkbox choice is committed before the download starts.
									// The handler message updates the in-memory flag for later
									// clicks. Passing reload false lets a file already saved under
									// this name open without downloading again.
									dialog.getWindow()
											.findViewById(R.id.btn_confirm)
											.setOnClickListener(
													new View.OnClickListener() {
														@Override
														public void onClick(
																View view) {
															dialog.dismiss();
															editor.putBoolean(
																	"isDownloadConfirm",
																	checkBox.isChecked());
															editor.commit();
															if (checkBox
																	.isChecked()) {
																handler.sendEmptyMessage(1);
															} else {
																handler.sendEmptyMessage(0);
															}
															openAttach(name,
																	url, false);
														}
													});
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

					ll_spdetail_attach.addView(view);// 将view添加到布局中
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			ll_spdetail_attach.setVisibility(View.GONE);// 不显示
		}
	}

	/**
	 * 审批正文点击事件
	 * 
	 * @param content
	 *            包含正文下载地址
	 */
	@SuppressWarnings("rawtypes")
	public void onClickTVSPDetailContent(final Element content) {
		// Builds the local file name and download URL when clicked, not when loadData runs. It
		// uses the same confirm-dialog flow as attachments, but passes reload true so the body is
		// always downloaded again.
		ll_spdetail_content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					String path = content.elementTextTrim("content");// 获得内容
					String[] str = path.split("/");// 用/分割
					// The file name is the title followed by the last path segment. For title "T"
					// and a path ending in "/doc1.doc", name is "Tdoc1.doc". If loadData found no
					// title, the prefix is the text "null".
					final String name = oa_title + str[str.length - 1];
					// The SSO account is appended as it is, and only the content path is
					// URL-encoded.
					final String detailDownloadpath = SysUtil.getUrl("oa_detailFiledownload")
							+ "?ssoAccount=" + ssoAccount + "&oaUrl=" + URLEncoder.encode(path, "UTF-8");

					LogUtils.i("name==" + name);
					LogUtils.i("detailDownloadpath==" + detailDownloadpath);

					LogUtils.i("isDownloadConfirm===" + isDownloadConfirm);
					if (isDownloadConfirm) {
						detailOnClick(name, detailDownloadpath, true);
					} else {
						final CustomTipsDialog dialog = new CustomTipsDialog(
								OADetail.this, R.style.CustomTipsDialogStyle,
								R.layout.approve_dialog_tips_custom);
						dialog.setCancelable(false);
						dialog.show();

						final SharedPreferences.Editor editor = preferences.edit();
						final CheckBox checkBox = (CheckBox) dialog.getWindow()
								.findViewById(R.id.check);

						checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {

								if (isChecked) {
									checkBox.setChecked(true);
								} else {
									checkBox.setChecked(false);
								}

							}
						});

						dialog.getWindow()
								.findViewById(R.id.btn_cancle)
								.setOnClickListener(
										new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												dialog.dismiss();
											}
										});

						dialog.getWindow().findViewById(R.id.btn_confirm)
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										dialog.dismiss();
										editor.putBoolean("isDownloadConfirm",
												checkBox.isChecked());
										editor.commit();
										if (checkBox.isChecked()) {
											handler.sendEmptyMessage(1);
										} else {
											handler.sendEmptyMessage(0);
										}
										detailOnClick(name,
												detailDownloadpath, true);
									}
								});
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 点击更多后，显示第一条审批的详细信息
	 */
	public void onClickTVSPDetailHistoryMore() {
		// Clears the history list and shows only the first history element, reading its content
		// and time children. If history is still null, the views are already cleared when the
		// exception is silently swallowed.
		try {
			lv_spdetail_sphistorylist.removeAllViews();
			if (history.size() > 0) {
				Element element = (Element) history.get(0);
				String handlePerson = element.elementTextTrim("content");
				String time = element.elementTextTrim("time");
				View v = getLayoutInflater().inflate(
						R.layout.approve_sp_detail_sphistoryitem, null);
				StringBuffer spnameBuffer = new StringBuffer();
				spnameBuffer.append("<font color='#777777'>").append(handlePerson)
						.append("&nbsp;&nbsp;").append("</font>");
				((TextView) v.findViewById(R.id.tv_spdetail_spname))
						.append(Html.fromHtml(spnameBuffer.toString()));
				((TextView) v.findViewById(R.id.tv_spdetail_sptime))
						.setText(time);
				lv_spdetail_sphistorylist.addView(v);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Saves the chosen button for privateDialog and onClickBtnSend. Shows the opinion area on the
	 * first choice and clears any previously shown handler names on every change. A text missing
	 * from actionName_targetUrl gives a null URL, and the resulting exception is only logged.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		try {
			checkedRadioButton = (RadioButton) findViewById(checkedId);
			String s = actionValueMap.get(checkedRadioButton.getText());
			String action_url = actionName_targetUrl.get(checkedRadioButton
					.getText().toString());
			if (linear_chuli.getVisibility() == View.GONE) {
				linear_chuli.setVisibility(View.VISIBLE);
			}
			tv_zhuan_id.setText("");
			tv_zhuan_name.setText("");

			// The handler picker appears only for a "拟同意" text whose URL lacks
			// fSelectPerson1. Spaces are stripped here, as in privateDialog and
			// onClickBtnSend.
			if ((!action_url.contains("fSelectPerson1"))
					&& checkedRadioButton.getText().toString().replaceAll(" ", "").equals("拟同意")) {
				linear_zhuan.setVisibility(View.VISIBLE);
				tv_zhuan_id.setVisibility(View.VISIBLE);
			} else {
				linear_zhuan.setVisibility(View.GONE);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int resid;

	/***
	 * 处理审批意见的弹框
	 */
	public void privateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("快捷回复");
		// Spaces are removed so that labels like "同 意" still match the four cases.
		final String actionValue = checkedRadioButton.getText().toString()
				.replaceAll(" ", "");
		// resid is reset to 0 and set only when one of these four actions matches. The dialog
		// opens only then.
		resid = 0;
		if (actionValue.equals("同意")) {
			resid = R.array.pos_suggestion;
		} else if (actionValue.equals("不同意")) {
			resid = R.array.neg_suggestion;
		} else if (actionValue.equals("拟同意")) {
			resid = R.array.nitongyi;
		} else if (actionValue.equals("其他意见")) {
			resid = R.array.qitayijian;
		}
		if (resid != 0) {
			BaseAdapter adapter = new DialogListItemAdapter(this, resid);
			// The adapter and this listener use the same string array for each action, so which is
			// a valid index into the array the listener reads.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {

					if (actionValue.equals("同意")) {

						String str = getResources().getStringArray(
								R.array.pos_suggestion)[which];
						et_yijian.setText(str);
					} else if (actionValue.equals("不同意")) {

						String str = getResources().getStringArray(
								R.array.neg_suggestion)[which];
						et_yijian.setText(str);
					} else if (actionValue.equals("拟同意")) {
						String str = getResources().getStringArray(
								R.array.nitongyi)[which];
						et_yijian.setText(str);

					} else if (actionValue.equals("其他意见")) {
						String str = getResources().getStringArray(
								R.array.qitayijian)[which];
						et_yijian.setText(str);
					}

				}
			};
			builder.setAdapter(adapter, listener);
			builder.create().show();
		}
	}

	private String oa_title;

	public void onClickBtnSpBack(View view) {
		finish();
	}

	public void onClickLinearZhuan() {
        // Request code 501 starts the handler picker with the current selection. linear_zhuan is
        // then made non-clickable to block a second launch until onResume turns it back on.
        Intent intent = new Intent(this, SearchActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("hasSelected", selectedList);
        bundle.putString("ssoAccount",ssoAccount);
        intent.putExtras(bundle);
        startActivityForResult(intent,501);
		if(selectedList!=null&&selectedList.size()>0){
			selectedList.clear();
			tv_zhuan_id.setText("");
		}
		linear_zhuan.setClickable(false);
	}

	public void onClickBtnSend() {
		try {
			// Every path out of this method makes btn_send clickable again: each validation toast,
			// each HTTP callback and the outer catch.
			btn_send.setClickable(false);
			String actionValue = actionValueMap.get(checkedRadioButton.getText());// 同意，不同意，拟同意等按钮
			String targetUrl = actionName_targetUrl.get(checkedRadioButton
					.getText());// url
			final String suggestion = et_yijian.getText().toString()
					.replaceAll("\n", " ");// 审批意见信息
			// Blank opinion text is accepted only for the action whose stored value is "1", the
			// first entry in the action XML.
			if (et_yijian.getText().toString().trim().equals("")
					&& !actionValue.equals("1")) {
				Toast.makeText(
						OADetail.this,
						"请输入“" + checkedRadioButton.getText()
								+ "”意见！", Toast.LENGTH_SHORT)
						.show();
				btn_send.setClickable(true);
			} else {
				// A handler is required only while the picker row is visible for a URL without
				// fSelectPerson1. The row's text comes from onActivityResult and is cleared
				// whenever the action changes.
				if ((linear_zhuan.getVisibility() == View.VISIBLE)
						&& (!targetUrl.contains("fSelectPerson1"))
						&& tv_zhuan_id.getText().equals("")) {
					Toast.makeText(OADetail.this, "请选择'@'处理人！",
							Toast.LENGTH_SHORT).show();
					btn_send.setClickable(true);
				} else {
			        final CustomProgress dialog = new CustomProgress(
							OADetail.this);
					dialog.show();
					dialog.setCanceledOnTouchOutside(false);
					HttpUtils httpUtils = new HttpUtils();
					RequestParams params = ToolUtils.getParams();
					params.addBodyParameter("ssoAccount", ssoAccount);// token
					params.addBodyParameter("targetUrl", targetUrl);// targetUrl
					params.addBodyParameter("suggest", suggestion);// 意见
					LogUtils.e("suggestion===" + suggestion);
					// 普通提交
					if ((targetUrl.contains("fSelectPerson1"))
							|| !checkedRadioButton.getText().toString()
									.replaceAll(" ", "").equals("拟同意")) {
						httpUtils.send(HttpRequest.HttpMethod.POST,
								SysUtil.getUrl("oa_handTask"), params,
								new RequestCallBack<String>() {
									@Override
									public void onFailure(HttpException e,
											String s) {
										LogUtils.e("普通异常---" + s);
										e.printStackTrace();
										StringBuffer toastInfo = new StringBuffer();
										toastInfo.append("处理失败,");
										// isContainsSpecialChars returns true only when the whole
										// text matches its letter pattern. When it returns false,
										// the toast asks the user to check for special characters;
										// otherwise it says to try again later.
										if (!isContainsSpecialChars(suggestion)) {
											toastInfo.append("请检查是否输入了特殊字符");
										} else {
											toastInfo.append("请稍后再试");
										}
										Toast.makeText(OADetail.this,
												toastInfo.toString(),
												Toast.LENGTH_LONG).show();
										dialog.dismiss();
										btn_send.setClickable(true);
									}

									@Override
									public void onSuccess(
											ResponseInfo<String> responseInfo) {
										try {
											LogUtils.e("普通提交返回值--"
													+ responseInfo.result);
											Document document = parseXml(responseInfo.result);

											Element rootElement = document
													.getRootElement();
											Element base_info = rootElement
													.element("base_info");
											Element success = base_info
													.element("success");
											// The action counts as successful only when the reply
											// has a base_info/success element. Its text becomes
											// the toast, and result code 200 is returned to the
											// caller before finishing.
											if (success != null) {
												Toast.makeText(
														OADetail.this,
														success.getText(),
														Toast.LENGTH_SHORT)
														.show();
												setResult(200);
												finish();
											} else {
												StringBuffer toastInfo = new StringBuffer();
												toastInfo.append("处理失败,");
												if (!isContainsSpecialChars(suggestion)) {
													toastInfo
															.append("请检查是否输入了特殊字符");
												} else {
													toastInfo.append("请稍后再试");
												}
												Toast.makeText(
														OADetail.this,
														toastInfo.toString(),
														Toast.LENGTH_LONG)
														.show();
											}
										} catch (Exception e) {
											e.printStackTrace();
											Toast.makeText(OADetail.this, "处理失败,请稍后再试",
													Toast.LENGTH_LONG).show();
										}
										dialog.dismiss();
										btn_send.setClickable(true);
									}
								});
					} else {// 拟同意
						// Handler data is sent as query-string parameters on the POST, next to the
						// body fields. Empty or null names stop the request before it is sent.
						if (noteName != null&& !noteName.equals("") && name != null&& !name.equals("")) {
							params.addQueryStringParameter("notesname", noteName);// 处理人
							params.addQueryStringParameter("name", name);// 处理人
							httpUtils.send(HttpRequest.HttpMethod.POST,
									SysUtil.getUrl("oa_ntyHandleCommit"), params,
									new RequestCallBack<String>() {
										@Override
										public void onFailure(HttpException e,
												String s) {
											e.printStackTrace();
											LogUtils.e("拟同意异常---" + s);
											StringBuffer toastInfo = new StringBuffer();
											toastInfo.append("处理失败,");
											if (!isContainsSpecialChars(suggestion)) {
												toastInfo.append("请检查是否输入了特殊字符");
											} else {
												toastInfo.append("请稍后再试");
											}
											Toast.makeText(OADetail.this,
													toastInfo.toString(),
													Toast.LENGTH_LONG).show();
											dialog.dismiss();
											btn_send.setClickable(true);
										}

										@Override
										public void onSuccess(
												ResponseInfo<String> responseInfo) {
											try {
												LogUtils.e("拟同意提交返回值--"
														+ responseInfo.result);
												Document document = parseXml(responseInfo.result);
												Element rootElement = document
														.getRootElement();
												Element base_info = rootElement
														.element("base_info");
												Element success = base_info
														.element("success");
												if (success != null) {
													Toast.makeText(
															OADetail.this,
															success.getText(),
															Toast.LENGTH_SHORT)
															.show();
													setResult(200);
													finish();
												} else {
													StringBuffer toastInfo = new StringBuffer();
													toastInfo.append("处理失败,");
													if (!isContainsSpecialChars(suggestion)) {
														toastInfo
																.append("请检查是否输入了特殊字符");
													} else {
														toastInfo.append("请稍后再试");
													}
													Toast.makeText(
															OADetail.this,
															toastInfo.toString(),
															Toast.LENGTH_LONG)
															.show();
												}
											} catch (Exception e) {
												e.printStackTrace();
												Toast.makeText(OADetail.this, "处理失败,请稍后再试",
														Toast.LENGTH_LONG).show();
											}
											dialog.dismiss();
											btn_send.setClickable(true);
										}
									});
						} else {
							Toast.makeText(OADetail.this, "请选择'@'处理人！",
									Toast.LENGTH_SHORT).show();
							dialog.dismiss();
							btn_send.setClickable(true);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			btn_send.setClickable(true);
		}
	}

	/**
	 * Saves the file as APPROVAL_PATH/name. checkInApprovalDir throws for a name that resolves
	 * outside that directory, and the outer catch then only dismisses the dialog. Unlike
	 * detailOnClick, this method skips the network check and replaces spaces in the URL with %20.
	 */
	private void openAttach(String name, String path, boolean reload) {
		final CustomProgressDialog cpd = new CustomProgressDialog(this,
				R.style.MyDialog);
		cpd.setCanceledOnTouchOutside(false);
		try {
			final String downloadPath = Constant.FilePath.APPROVAL_PATH + "/"
					+ name;
			checkInApprovalDir(downloadPath);
			File downFile = new File(downloadPath);
			// An existing file is opened directly unless reload is set.
			if (downFile.exists() && downFile.isFile() && !reload) {
				try {
					new FileHelper(OADetail.this).openFile(downFile
							.getAbsolutePath());
				} catch (Exception e1) {
					Toast.makeText(OADetail.this, "系统未安装打开此类型文件的软件",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				HttpUtils httpUtils = new HttpUtils();
				final HttpHandler<?> handler = httpUtils.download(
						path.replaceAll(" ", "%20"), downloadPath,
						new RequestCallBack<File>() {
							@Override
							public void onStart() {
								cpd.show();
							}

							@Override
							public void onSuccess(ResponseInfo<File> res) {
								// If the user pressed "后台下载", the dialog is no longer showing, so
								// the file is not opened automatically and the user is told to tap
								// the attachment again.
								if (res.result.exists() && res.result.isFile()) {
									res.result.renameTo(new File(downloadPath));
									if (cpd.isShowing()) {
										cpd.dismiss();
										try {
											new FileHelper(OADetail.this)
													.openFile(downloadPath);
										} catch (Exception e) {
											Toast.makeText(OADetail.this, "系统未安装打开此类型文件的软件",
													Toast.LENGTH_SHORT).show();
										}
									} else {
										Toast.makeText(OADetail.this,
												"附件加载完成，请重新点击附件打开",
												Toast.LENGTH_SHORT).show();
									}
								} else {
									cpd.dismiss();
								}
							}

							@Override
							public void onFailure(HttpException e,
									String message) {
								// The partial file is deleted on every failure. The cancel button
								// dismisses the dialog itself, so the stop-download message skips
								// a second dismiss.
								new File(downloadPath).delete();
								if (!message
										.equals("user stop download thread")) {
									cpd.dismiss();
								}
							}

							@Override
							public void onLoading(long total, long current,
									boolean isUploading) {
								super.onLoading(total, current, isUploading);
								// Sizes are shown in megabytes to two decimal places. For example,
								// 3,145,728 bytes gives "3.00M". A zero total gives "0.00M", which
								// is shown as "未知".
								String max = new BigDecimal(total
										/ (double) 1024 / (double) 1024)
										.setScale(2, 4)
										+ "M";
								String now = new BigDecimal(current
										/ (double) 1024 / (double) 1024)
										.setScale(2, 4)
										+ "M";
								cpd.setTag("总大小："
										+ ((max.equals("0.00M")) ? "未知" : max)
										+ " 已下载：" + now);
								cpd.setProgress((int) current);
								cpd.setMax((int) total);
							}

						});
				// "后台下载" only closes the dialog and the download continues. "取消下载" stops it
				// through the HttpHandler, which leads to the stop-download failure above.
				cpd.setPostButtonListener("后台下载", new View.OnClickListener() {
					public void onClick(View v) {
						cpd.dismiss();
					}
				});
				cpd.setNegativeButtonListener("取消下载", new View.OnClickListener() {
					public void onClick(View v) {
						handler.cancel();
						cpd.dismiss();
					}
				});
			}
		} catch (Exception e1) {
			cpd.dismiss();
		}
	}

	public String getId() {
		return id;
	}

	@Override
	public void onClick(View v) {
		// In onCreate, only iv_back, linear_zhuan and btn_send are registered with this listener.
		switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.tv_spdetail_history_more:
				onClickTVSPDetailHistoryMore();
				break;
			case R.id.linear_zhuan:
				onClickLinearZhuan();
				break;
			case R.id.btn_send:
				onClickBtnSend();
				break;
			case R.id.ll_spdetail_content:
				finish();
				break;
		}
	}

	/**
	 * Without a network connection, only a toast appears and the content stays hidden. Otherwise
	 * the detail XML is fetched with the SSO account, detail URL and activity name.
	 */
	private void loadData() {
		if (!NetWorkUtil.isConnect(this)) {
			Toast.makeText(this, R.string.exception_network, Toast.LENGTH_SHORT)
					.show();
		} else {
			final CDialog pd = new CDialog(this);
			pd.show();

			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = ToolUtils.getParams();
			params.addQueryStringParameter("ssoAccount", ssoAccount);// token
			params.addQueryStringParameter("detailUrl", detailUrl);// 明细地址
			params.addQueryStringParameter("activitiname", activitiname);
			httpUtils.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("oa_detail"), params,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException e, String s) {
							e.printStackTrace();
							Toast.makeText(OADetail.this,
									"网络连接超时，请稍后再试！",
									Toast.LENGTH_SHORT).show();
							pd.dismiss();
						}

						@SuppressWarnings("unchecked")
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// Each section has its own try block, so one missing element does not
							// stop the others. The title must be set before the body section,
							// which uses it in the file name. The step start time must be set
							// before the history section, which reads it back from
							// tv_spdetail_time.
							try {
								layout_content.setVisibility(View.VISIBLE);
								layout_bottom.setVisibility(View.VISIBLE);
								String result = responseInfo.result;
								LogUtils.i("loadData===" + result);
								Document document = parseXml(result);
								Element rootElement = document.getRootElement();
								Element baseinfo = rootElement
										.element("baseinfo");
								try {

									oa_title = baseinfo
											.elementTextTrim("title");// 标题
									tv_spdetail_title.setText(oa_title);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// 待审评描述，使用当做到达时间
								try {
									String setpStartTime = baseinfo
											.elementTextTrim("setpStartTime");
									tv_spdetail_time.setText(setpStartTime);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// 起草人，公司
								try {
									String company = baseinfo
											.elementTextTrim("company");// 公司
									if (company != null
											&& !company.equals("")) {
										from_company.setText(company + "-");
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									String writer = baseinfo
											.elementTextTrim("writer");
									from_writer.setText(writer);
								} catch (Exception e) {
								}
								try {
									String gwly = baseinfo
											.elementTextTrim("gwly");
									document_affiliation.setText("[" + gwly
											+ "]");
								} catch (Exception e) {
									e.printStackTrace();
								}
								// 只保留多字节字符（汉字）
								try {
									try {
										String bljg = baseinfo
												.elementTextTrim("bljg");// 紧急
										StringBuffer jjcd = new StringBuffer();
										// String.getBytes uses the platform default charset, which
										// is UTF-8 on Android. ASCII characters take one byte and
										// are dropped, so "2-特急" becomes "特急".
										for (int i = 0; i < bljg.length(); i++) {
											if (("" + bljg.charAt(i))
													.getBytes().length > 1) {
												jjcd.append(bljg.charAt(i));// 多字节字符，即汉字
											}
										}
										ii_spdetail_important.setText(jjcd
												.toString());
									} catch (Exception e) {
										e.printStackTrace();
									}
									try {
										String summary = baseinfo
												.elementTextTrim("summary");

										if (summary == null) {
											summary.equals("");
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									try {
										// 正文
										Element content = rootElement
												.element("content");
										// The body label is always the title plus ".doc", whatever
										// the content path holds. A missing content element throws
										// here and hides the body container.
										String contentName = content
												.elementTextTrim("content");
										tv_spdetail_content.setText(oa_title
												+ ".doc");
										onClickTVSPDetailContent(content);
									} catch (Exception e) {
										ll_spdetail_content
												.setVisibility(View.GONE);
									}
									// 展示附件列表
									try {
										Element attachments = rootElement
												.element("attachments");
										showAttachList(attachments);
									} catch (Exception e) {
										e.printStackTrace();
									}
									// 审批历史
									try {
										Element historylist = rootElement
												.element("historylist");
										loadSpDetailHistory(historylist);// 展示审批历史记录
									} catch (Exception e) {
										e.printStackTrace();
									}
									// 审批处理按钮
									try {
										// Every name and url child of the single action element is
										// passed in document order, so the two lists line up by
										// index.
										Element action = rootElement.element("action");
										List actionName = action.elements("name");
										List actionUrl = action.elements("url");
										showRadioButton(actionName, actionUrl);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} catch (Exception e) {
									e.printStackTrace();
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
	 * 解析服务器返回的XML，不解析外部实体
	 */
	private static Document parseXml(String text) throws DocumentException {
		// Every external entity or DTD reference resolves to empty input, so parsing never reads
		// outside the given text. Malformed text throws DocumentException, which each caller
		// catches.
		SAXReader reader = new SAXReader();
		reader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return reader.read(new StringReader(text));
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		if (result == 500){
			selectedList = (ArrayList<Contact>) data.getSerializableExtra("selected");
			StringBuffer noteNameBuff = new StringBuffer();
			StringBuffer nameBuff = new StringBuffer();
			for (int i = 0; i < selectedList.size(); i++) {
				Contact contact = selectedList.get(i);
				if(i != selectedList.size()-1){
					noteNameBuff.append(contact.getNotesname());
					noteNameBuff.append(",");
					nameBuff.append(contact.getName());
					nameBuff.append(",");
				}else{
					noteNameBuff.append(contact.getNotesname());
					nameBuff.append(contact.getName());
				}
			}
			tv_zhuan_id.setText(nameBuff.toString());
			noteName = noteNameBuff.toString();
			name= nameBuff.toString();
		}
	}
	@Override
		protected void onResume() {
		super.onResume();
		// Turns the picker row back on after returning from SearchActivity, since
		// onClickLinearZhuan disabled it to block a second launch.
		linear_zhuan.setClickable(true);
	}


	/**
	 * Follows the same flow as openAttach, with three differences: it checks the network first,
	 * uses the URL without replacing spaces, and shows a toast on download failure other than a
	 * user cancel.
	 */
	private void detailOnClick(String name, String path, Boolean reload) {
		if (!NetWorkUtil.isConnect(this)) {
			Toast.makeText(this, R.string.exception_network, Toast.LENGTH_SHORT)
					.show();
		} else {
			final CustomProgressDialog cpd = new CustomProgressDialog(this,
					R.style.MyDialog);
			cpd.setCanceledOnTouchOutside(false);
			try {
				final String downloadPath = Constant.FilePath.APPROVAL_PATH + "/"
						+ name;
				checkInApprovalDir(downloadPath);
				File downFile = new File(downloadPath);
				if (downFile.exists() && downFile.isFile() && !reload) {
					try {
						new FileHelper(OADetail.this).openFile(downFile
								.getAbsolutePath());
					} catch (Exception e1) {
						Toast.makeText(OADetail.this, "系统未安装打开此类型文件的软件",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					HttpUtils httpUtils = new HttpUtils();
					final HttpHandler<?> handler = httpUtils.download(path,
							downloadPath, new RequestCallBack<File>() {
								@Override
								public void onStart() {
									cpd.show();
								}

								@Override
								public void onSuccess(ResponseInfo<File> res) {
									if (res.result.exists() && res.result.isFile()) {
										res.result.renameTo(new File(downloadPath));
										if (cpd.isShowing()) {
											cpd.dismiss();
											try {
												new FileHelper(OADetail.this)
														.openFile(downloadPath);
											} catch (Exception e) {
												Toast.makeText(OADetail.this, "系统未安装打开此类型文件的软件",
														Toast.LENGTH_SHORT).show();
											}
										} else {
											Toast.makeText(OADetail.this,
													"附件加载完成，请重新点击附件打开",
													Toast.LENGTH_SHORT).show();
										}
									} else {
										cpd.dismiss();
									}
								}

								@Override
								public void onFailure(HttpException e,
										String message) {
									new File(downloadPath).delete();
									if (!message
											.equals("user stop download thread")) {
										Toast.makeText(OADetail.this,
												"下载失败,请稍后重试", Toast.LENGTH_SHORT)
												.show();
										cpd.dismiss();
									}
								}

								@Override
								public void onLoading(long total, long current,
													  boolean isUploading) {
									super.onLoading(total, current, isUploading);
									String max = new BigDecimal(total
											/ (double) 1024 / (double) 1024)
											.setScale(2, 4)
											+ "M";
									String now = new BigDecimal(current
											/ (double) 1024 / (double) 1024)
											.setScale(2, 4)

											+ "M";
									cpd.setTag("总大小："
											+ ((max.equals("0.00M")) ? "未知" : max)
											+ " 已下载：" + now);
									cpd.setProgress((int) current);
									cpd.setMax((int) total);
								}

							});
					cpd.setPostButtonListener("后台下载", new View.OnClickListener() {
						public void onClick(View v) {
							cpd.dismiss();
						}
					});
					cpd.setNegativeButtonListener("取消下载", new View.OnClickListener() {
						public void onClick(View v) {
							handler.cancel();
							cpd.dismiss();
						}
					});
				}
			} catch (Exception e) {
				cpd.dismiss();
			}
		}
	}

	/**
	 * getCanonicalPath resolves "..", "." and symbolic links before the prefix check. The trailing
	 * separator stops a sibling directory whose name only starts with the base name from passing.
	 * For example, a name of "../x" resolves outside the base and throws IOException.
	 */
	private static void checkInApprovalDir(String downloadPath) throws IOException {
		String basePath = new File(Constant.FilePath.APPROVAL_PATH + "/").getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!new File(downloadPath).getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + downloadPath);
		}
	}

	private boolean isContainsSpecialChars(String inputText) {

		Pattern p = Pattern.compile("[a-zA-Z\u4e00-\u9fa5][a-zA-Z0-9\u4e00-\u9fa5]+");
		Matcher m = p.matcher(inputText);
		return m.matches();

	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops further ticks from writing to the views of a destroyed
		// activity.
		if (mc != null) {
			mc.cancel();
		}
		super.onDestroy();
	}


	/**
	 * The countdown display shows only whole hours and minutes. Hours are not folded into days, so
	 * 90,061,000 ms left shows as "25时" and "1分". The seconds are computed but never displayed.
	 */
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {

			hours.setText("0时");
			minutes.setText("0分");
		}

		@Override
		public void onTick(long millisUntilFinished) {

			long myhour = (millisUntilFinished / 1000) / 3600;
			long myminute = ((millisUntilFinished / 1000) - myhour * 3600) / 60;
			long seconds = (millisUntilFinished / 1000) - myhour * 3600
					- myminute * 60;
			hours.setText(myhour + "时");
			minutes.setText(myminute + "分");

		}
	}
}
