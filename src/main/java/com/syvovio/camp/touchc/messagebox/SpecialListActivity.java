/*
 * Shows a paged list of messages for the channel named by the "apiKey" extra, fetched by HTTP GET
 * ten rows at a time. Pulling down reloads page 1 and replaces the rows, while pulling up requests
 * the next page and appends to them. The `page` field is shared by the refresh listeners and
 * loadData. It is raised before a pull-up load and lowered again when that load gets no network,
 * fails, returns nothing or cannot be parsed, so the next pull-up asks for the same page. Tapping
 * a row that has a link opens SpecialMsgActivity with that row's fields as extras.
 */
package com.syvovio.camp.touchc.messagebox;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.modules.PullToRefreshView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class SpecialListActivity extends BaseActivity implements View.OnClickListener {
	@ViewInject(R.id.message_list)
	private ListView message_list;// 消息列表
	@ViewInject(R.id.iv_back)
	private ImageView iv_back;//返回
	@ViewInject(R.id.pullToRefreshView)
	private PullToRefreshView pullToRefreshView;//刷新控件
	@ViewInject(R.id.navTitle)
	private TextView navTitle;//标题
	private SpecialListAdapter messageAdapter;//适配器
	/**
	 * Handed to the adapter in onCreate; loadData clears or appends to it and then calls
	 * notifyDataSetChanged so the list view follows.
	 */
	private List<SpecialMsgBean> list = new ArrayList<SpecialMsgBean>();//显示的列表数据
	private SharedPreferences sp;
	private String apiKey;
	/**
	 * One-based page number sent as the "page" query parameter.
	 */
	private int page = 1;
	/**
	 * Chooses which preference key supplies the receiver ID in loadData.
	 */
	private String identity;//用户身份类型
	private String title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_special_listactivity_layout);
		sp = SysUtil.getSp();
		// Defaults to "" so the equals checks in loadData need no null test; an identity that
		// matches no branch leaves the receiver ID empty.
		identity = sp.getString("USER_IDENTITY", "");
		Intent intent = getIntent();
		apiKey = intent.getStringExtra("apiKey");
		title = intent.getStringExtra("name");
		navTitle.setText(title);
		messageAdapter = new SpecialListAdapter(context, list);
		message_list.setAdapter(messageAdapter);
		initClick();//初始化点击事件
		// true: the first response replaces the rows instead of appending.
		loadData(true);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 不重复创建activity，可以调用这个方法获取新的intent,然后重新加载数据
		apiKey = intent.getStringExtra("apiKey");
		title = intent.getStringExtra("name");
		navTitle.setText(title);
		// A new apiKey starts again from page 1; the old rows stay until loadData(true) clears
		// them when the response arrives.
		page = 1;
		loadData(true);
	}

	/**
	 * 设置监听器
	 */
	private void initClick() {
		iv_back.setOnClickListener(this);
		pullToRefreshView
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						//刷新把页数置为1
						page = 1;
						loadData(true);
					}
				});
		pullToRefreshView
				.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						//加载把页数加一
						page++;
						loadData(false);
					}
				});
		//列表点击事件
		message_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes straight into `list`, the same rows the adapter shows.
				SpecialMsgBean msgBean=list.get(position);
				String hreUrl = msgBean.getHrefUrl();
				// Rows without a link only log and show a toast.
				if (hreUrl != null && !hreUrl.equals("")) {
					Intent intent = new Intent(context,
							SpecialMsgActivity.class);
					//传递数据
					intent.putExtra("id", msgBean.getId());
					intent.putExtra("title", msgBean.getTitle());
					intent.putExtra("pictureUrl", msgBean.getPictureUrl());
					intent.putExtra("content", msgBean.getContent());
					intent.putExtra("hrefUrl", msgBean.getHrefUrl());
					intent.putExtra("published", msgBean.getPublished());
					intent.putExtra("updateTime", msgBean.getUpdateTime());
					intent.putExtra("name", msgBean.getName());
					intent.putExtra("specialId", msgBean.getSpecialId());
					// Passes this list's title on so the detail screen shows the same heading.
					intent.putExtra("nTitle", title);
					context.startActivity(intent);
					((Activity)context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				} else {
					LogUtils.i("没有连接地址");
					Toast.makeText(context, "无详情页", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	/**
	 * 点击事件处理
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 加载数据
	 */
	private void loadData(final boolean isNew) {
		// Offline: ends both refresh indicators and undoes a pull-up increment, since no request
		// is sent.
		if (!NetWorkUtil.isConnect(context)) {
			pullToRefreshView.onHeaderRefreshComplete();
			pullToRefreshView.onFooterRefreshComplete();
			if(!isNew){
				page--;
			}
			Toast.makeText(context, R.string.exception_network, Toast.LENGTH_SHORT)
					.show();
		} else {
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = SysUtil.getRequestParams();
			params.addQueryStringParameter("page", page + "");
			params.addQueryStringParameter("pageSize", "10");
			String userID = "";
			// Each identity keeps its user ID under a different preference key.
			if(identity.equals("USER")){
				userID = sp.getString("CLOUD_USER_PHONENUMBER", "");
			}else if(identity.equals("CH_SSO")){
				userID = sp.getString("USER_ID", "");
			}else if(identity.equals("DCHF_CLOUD")){
				userID = sp.getString("FCA_USER_ID", "");
			}else if(identity.equals("SPM")){
				userID = sp.getString("SPM_USER_ID", "");
			}
			// Fills the {receiver} and {apiKey} placeholders of the configured "msgsReceiver" URL
			// template.
			String url = SysUtil.getUrl("msgsReceiver")
					.replaceAll("\\{receiver\\}",userID)
					.replaceAll("\\{apiKey\\}",apiKey);
			httpUtils.send(HttpRequest.HttpMethod.GET, url,
					params, new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException exception, String msg) {
							exception.printStackTrace();
							// Only a 400 response shows the server's message; other failures just
							// end the refresh and roll back the page.
							if (exception.getExceptionCode() == 400) {
								Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
							}
							pullToRefreshView.onHeaderRefreshComplete();
							pullToRefreshView.onFooterRefreshComplete();
							if(!isNew){
								page--;
							}
						}

						@Override
						public void onSuccess(ResponseInfo<String> response) {
							try {
								String result = response.result;
								LogUtils.i("消息列表：>>>>>" + result);
								// Clearing here, rather than before the request, keeps the old
								// rows on screen until new data arrives.
								if (isNew) {// 清空原有数据；
									list.clear();
								}
								JSONObject returnData = JSONObject
										.parseObject(result);
								JSONArray jsonArray = returnData.getJSONArray("content");
								// 解析最终结果
								if (jsonArray.size() == 0) {
									messageAdapter.notifyDataSetChanged();
									Toast.makeText(context, "暂无更多数据", Toast.LENGTH_SHORT)
											.show();
									if(!isNew){
										page--;
									}
									pullToRefreshView.onHeaderRefreshComplete();
									pullToRefreshView.onFooterRefreshComplete();
									return;
								}
								for (int i = 0;i < jsonArray.size();i++) {
									JSONObject json = jsonArray.getJSONObject(i);
									SpecialMsgBean msgBean = new SpecialMsgBean();
									msgBean.setContent(json.getString("content"));
									msgBean.setHrefUrl(json.getString("hrefUrl"));
									// The numeric id is stored as a string; it is later passed as
									// the "id" extra and used as the database key on the detail
									// screen.
									msgBean.setId(json.getIntValue("id")+"");
									msgBean.setName(json.getString("name"));
									msgBean.setPictureUrl(json.getString("pictureUrl"));
									msgBean.setPublished(json.getBooleanValue("published"));
									msgBean.setSpecialId(json.getIntValue("specialId"));
									msgBean.setTitle(json.getString("title"));
									msgBean.setUpdateTime(json.getString("updateTime"));
									list.add(msgBean);
								}
								messageAdapter.notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
								messageAdapter.notifyDataSetChanged();
								if(!isNew){
									page--;
								}
							}
							// Both indicators are ended whichever one started the load.
							pullToRefreshView.onHeaderRefreshComplete();
							pullToRefreshView.onFooterRefreshComplete();
						}
					});
		}
	}
}
