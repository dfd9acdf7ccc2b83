package com.syvovio.camp.touchc.messagebox;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseFragment;
import com.syvovio.camp.common.modules.PullToRefreshView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.product.approval.connect.StartActivity;
import com.syvovio.camp.product.mail.MailMainActivity;
import com.syvovio.camp.touchc.application.PluginAppInfo;
import com.syvovio.camp.touchc.modules.messagebox.EIAPMessage;
import com.syvovio.camp.touchc.modules.messagebox.MailMesssage;
import com.syvovio.camp.touchc.modules.web.WebContentActivity;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageFragment extends BaseFragment implements View.OnClickListener {


	@ViewInject(R.id.message_list)
	private ListView message_list;
	private List<ModulesBean> list = new ArrayList<ModulesBean>();
	private ModulesAdapter messageAdapter;
	@ViewInject(R.id.pullToRefreshView)
	private PullToRefreshView pullToRefreshView;
	private DbUtils dbUtils;
	private DbUtils appDb;
	private ModulesBean module_eiap = new ModulesBean();
	private ModulesBean module_mail = new ModulesBean();
	private ModulesBean module_documents = new ModulesBean();
	private ModulesBean module_emself = new ModulesBean();
	private ModulesBean module_oil = new ModulesBean();
	private ModulesBean module_tax = new ModulesBean();
	private BroadcastReceiver receiver;
	private int notRead;
	private String appName;
	private String appKey;
	private List<PluginAppInfo> appList = new ArrayList<PluginAppInfo>();
	private SharedPreferences sp;
	private String identity;
	@ViewInject(R.id.ad_rl) private RelativeLayout ad_rl;
	@ViewInject(R.id.ad_img) private ImageView ad_img;
	@ViewInject(R.id.ad_dele) private ImageView ad_dele;
	private String adUrl;
	private int durationTime;
	private String hrefUrl;
	private static final int DELETE_ADS = 0;
	private static final int SHOW_ADS = 1;
	private static final int REFRESH_LIST = 2;
	private Handler mHandler = new Handler(){
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DELETE_ADS:
					ad_rl.setVisibility(View.GONE);
					break;
				case SHOW_ADS:
					ad_rl.setVisibility(View.VISIBLE);
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(durationTime * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							mHandler.sendEmptyMessage(DELETE_ADS);
						}
					}).start();
					break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = onCreateView(inflater, R.layout.message_fragment_layout);
		sp = SysUtil.getSp(context);
		identity = sp.getString("USER_IDENTITY", "");
		dbUtils = SysUtil.getDb("MsgCentre.CHDB");
		appDb = SysUtil.getDb("TouchCV3.CHDB");
		try {
			appList = appDb.findAll(PluginAppInfo.class);
		} catch (DbException e1) {
			appList = null;
			e1.printStackTrace();
		}
		if(appList==null) {
			requestAppList();
		}
		initView();
		initClick();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.syvovio.camp.ACTION_MAIN_ITEM_TIPS");
		intentFilter.addAction("com.syvovio.camp.MESSAGE_CENTRE_LIST");
		if (receiver != null) {
			context.unregisterReceiver(receiver);
		}
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				try{
					LogUtils.i("onResume.MessageFragment...onReceive!");
					int actionCode = intent.getIntExtra("actionCode", 0);
					if(actionCode==0) {
						/*
						 * actionCode:0 应用未读数改变
						 * notifyNUM:该应用通知的未读数目
						 * appKey:定义的apikey
						 */
						notRead = intent.getIntExtra("notifyNUM",0);
						appName = intent.getStringExtra("appName");
						appKey = intent.getStringExtra("appKey");
						reFreshMessage();
					} else if(actionCode==1001) {
						/*
						 * actionCode:1001 收到推送
						 * title:通知的title
						 * content：推送的内容
						 * 最后刷新消息列表
						 */
						reFreshList(intent.getStringExtra("title"), intent.getStringExtra("content"), intent.getStringExtra("custom"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		context.registerReceiver(receiver, intentFilter);
		
		return view;
	}

	@Override
	public void onDestroy() {
		context.unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		context.sendBroadcast(new Intent("com.syvovio.camp.ACTION_MAIN_ITEM_TIPS"));
		loadData();
		super.onResume();
	}

	private void initView() {
		pullToRefreshView.setEnablePullLoadMoreDataStatus(false);
		messageAdapter = new ModulesAdapter(context, list);
		message_list.setAdapter(messageAdapter);
		module_eiap.setApiKey("10002");
		module_eiap.setIcon(null);
		module_eiap.setLastTime("1999-12-31 00:00:00");
		module_eiap.setLastTitle("暂无新待办");
		module_eiap.setMsgCount(0);
		module_eiap.setName("星河业务协作平台");
		module_eiap.setModuleType("");
		
		module_mail.setApiKey("10001");
		module_mail.setIcon(null);
		module_mail.setLastTime("1999-12-31 00:00:00");
		module_mail.setLastTitle("暂无新邮件");
		module_mail.setMsgCount(0);
		module_mail.setName("星河邮箱");
		module_mail.setModuleType("");
		checkAD();
	}

	private void checkAD(){
		HttpUtils httpUtils = SysUtil.getHttpUtils();
		RequestParams params = SysUtil.getJsonParams(null);
		httpUtils.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("msgAd"), params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException exception, String errorMsg) {
				exception.printStackTrace();
				LogUtils.i("获取广告失败："+errorMsg);
				loadData();
			}

			@Override
			public void onSuccess(com.lidroid.xutils.http.ResponseInfo<String> response) {
				loadData();	//获取广告后再去加载列表
				try {
					String result = response.result;
					LogUtils.i("获取广告成功："+result);
					JSONObject jsonObject = JSONObject.parseObject(result);
					adUrl = jsonObject.getString("pictureUrl");
					hrefUrl = jsonObject.getString("hrefUrl");
					try {
						durationTime = Integer.parseInt(jsonObject.getString("durationTime"));
					} catch (Exception e) {
						durationTime = 5;
						e.printStackTrace();
					}
					BitmapUtils bitmapUtils = new BitmapUtils(context);
					String url = adUrl.substring(0, adUrl.lastIndexOf("/") + 1) + Uri.encode(adUrl.substring(adUrl.lastIndexOf("/") + 1));
					bitmapUtils.display(ad_img, url, new BitmapLoadCallBack<View>() {
						@Override
						public void onLoadCompleted(View view, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
							ad_img.setImageBitmap(bitmap);
							mHandler.sendEmptyMessage(SHOW_ADS);
							LogUtils.i("加载广告图成功："+uri);
						}

						@Override
						public void onLoadFailed(View view, String uri, Drawable drawable) {
							LogUtils.i("加载广告图失败："+uri);
						}
					});
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		});
	}

	private void initClick() {
		ad_img.setOnClickListener(this);
		ad_dele.setOnClickListener(this);
		pullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				checkAD();
			}
		});
		pullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				pullToRefreshView.onFooterRefreshComplete();
			}
		});

		message_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LogUtils.i("点击item!!!!:  " + position);
				ModulesBean modules = list.get(position);
				LogUtils.i("点击item ModulesBean>>>>:  " + modules.getName() + modules.getApiKey());
				Intent intent = null;
				String apiKey = modules.getApiKey();
				if (apiKey.equals("10001")) {
					intent = new Intent(context, MailMainActivity.class);
					modules.setMsgCount(0);
				} else if (apiKey.equals("10002")) {
					intent = new Intent(context, StartActivity.class).putExtra("model", "brm");
					modules.setMsgCount(0);
				} else {
					if(modules.getModuleType().equals("BUSINESS")){
						intent = new Intent(context, MessageListActivity.class);
					} else {
						intent = new Intent(context, SpecialListActivity.class);
						modules.setMsgCount(0);
						try {
							dbUtils.saveOrUpdate(modules);
						} catch (DbException e) {
							e.printStackTrace();
						}
					}
					intent.putExtra("apiKey", apiKey);
					intent.putExtra("name", modules.getName());
				}
				startActivity(intent);
				NotificationManager systemService = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				systemService.cancelAll();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ad_img:
				if(hrefUrl!=null&&!hrefUrl.equals("")) {
					Intent intent = new Intent(context, WebContentActivity.class);
					intent.putExtra("url", hrefUrl);
					intent.putExtra("title", "推广");
					startActivity(intent);
				}
				break;
			case R.id.ad_dele:
				ad_rl.setVisibility(View.GONE);
				break;
		}
	}

	private void reFreshMessage() {
		if(notRead!=0){
			SimpleDateFormat myDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date curDate = new Date();
			String date = myDate.format(curDate);
			LogUtils.i("onResume.MessageFragment...appKey!" + appKey);
			if (appKey.equals("10001")) {
				module_mail.setMsgCount(notRead);
				module_mail.setLastTime(date);
				module_mail.setLastTitle("您有" + notRead + "封新邮件");
			} else if (appKey.equals("10002")) {
				module_eiap.setMsgCount(notRead);
				module_eiap.setLastTime(date);
				module_eiap.setLastTitle("您有" + notRead + "条待办未处理");
			}
			bubbleSort();
			messageAdapter.notifyDataSetChanged();
		}
	}

	private void loadData() {
		if (!NetWorkUtil.isConnect(context)) {
			pullToRefreshView.onHeaderRefreshComplete();
			Toast.makeText(context, R.string.exception_network, Toast.LENGTH_SHORT).show();
		} else {
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = SysUtil.getRequestParams();
			if (identity.equals("USER")) {
				params.addQueryStringParameter("receiver", sp.getString("CLOUD_USER_PHONENUMBER", ""));
			} else if (identity.equals("CH_SSO")) {
				params.addQueryStringParameter("receiver", sp.getString("USER_ID", ""));
			} else if (identity.equals("DCHF_CLOUD")) {
				params.addQueryStringParameter("receiver", sp.getString("FCA_USER_ID", ""));
			} else if (identity.equals("SPM")) {
				params.addQueryStringParameter("receiver", sp.getString("SPM_USER_ID", ""));
			}
			httpUtils.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("msgsModules"), params, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException exception, String errorMsg) {
					exception.printStackTrace();
					if(exception.getExceptionCode()==400){
						Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
					}
					pullToRefreshView.onHeaderRefreshComplete();
				}

				@Override
				public void onSuccess(ResponseInfo<String> response) {
					try {
						String result = response.result;
						LogUtils.i("消息列表：>>>>>"+result);
						list.clear();
						if (!identity.equals("USER")) {
							if (identity.equals("CH_SSO")) {
								list.add(module_eiap);
								list.add(module_mail);
								new MailMesssage(context).execute();
								new EIAPMessage(context).execute();
							} else if (identity.equals("DCHF_CLOUD")) {
							}
						}
						JSONArray jsonArray = JSONArray.parseArray(result);
						for (int i = 0; i < jsonArray.size(); i++) {
							JSONObject json = jsonArray.getJSONObject(i);
							ModulesBean msgBean = dbUtils.findById(ModulesBean.class, json.getString("apiKey"));
							if (msgBean == null) {
								msgBean = new ModulesBean();
							}
							msgBean.setName(json.getString("name"));
							msgBean.setApiKey(json.getString("apiKey"));
							msgBean.setModuleType(json.getString("moduleType"));
							if(json.getString("moduleType").equals("SPECIAL")){
								if(msgBean.getMsgCount()==0) {
									msgBean.setMsgCount(json.getIntValue("msgCount"));
									msgBean.setLastTime(json.getString("lastTime"));
									msgBean.setLastTitle(json.getString("title"));
								}
							} else {
								msgBean.setMsgCount(json.getIntValue("msgCount"));
								msgBean.setLastTime(json.getString("lastTime"));
								msgBean.setLastTitle(json.getString("title"));
							}
							msgBean.setReadCount(json.getIntValue("readCount"));
							msgBean.setAppId(json.getIntValue("appId"));
							msgBean.setIcon(json.getString("icon"));
							dbUtils.saveOrUpdate(msgBean);
							if(msgBean.getModuleType().equals("SPECIAL")&&msgBean.getLastTime()!=null){
								list.add(msgBean);
							} else if(!(msgBean.getMsgCount()==0&&msgBean.getReadCount()==0)) {
								list.add(msgBean);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					bubbleSort();
					messageAdapter.notifyDataSetChanged();
					pullToRefreshView.onHeaderRefreshComplete();
				}
			});
		}
	}

	private void reFreshList(String title, String content, String custom) {
		LogUtils.i("收到推送，开始刷新列表：>>>>>"+title+content+custom);
		SimpleDateFormat myDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date();
		String date = myDate.format(curDate);
		JSONObject jsonObject = JSONObject.parseObject(custom);
		String messageKey = jsonObject.getString("apiKey");
		for(int i =0;i<=list.size();i++){	//在列表中查找匹配的模块，列表为空时也查本地数据库
			ModulesBean modulesBean = i < list.size() ? list.get(i) : null;
			if(modulesBean != null && modulesBean.getApiKey().equals(messageKey)){
				LogUtils.i("在列表中查到此模块，开始更新数据...");
				modulesBean.setLastTitle(title);
				modulesBean.setLastTime(date);
				int i1 = modulesBean.getMsgCount();
				modulesBean.setMsgCount(i1 + 1);
				try {
					dbUtils.saveOrUpdate(modulesBean);
				} catch (DbException e) {
					e.printStackTrace();
				}
				break;
			} else if(i==list.size()){
				LogUtils.i("此消息列表中不存在，开始从本地数据库查找...");
				ModulesBean modulesBean1 = null;
				try {
					modulesBean1 = dbUtils.findById(ModulesBean.class, messageKey);
					if(modulesBean1==null){
						loadData();
						return;
					} else {
						LogUtils.i("查找到对应消息模块"+modulesBean1.getName()+modulesBean1.getMsgCount());
						modulesBean1.setMsgCount(modulesBean1.getMsgCount()+1);
						modulesBean1.setLastTime(date);
						modulesBean1.setLastTitle(title);
						dbUtils.saveOrUpdate(modulesBean1);
						list.add(modulesBean1);
						break;
					}
				} catch (DbException e) {
					loadData();
					e.printStackTrace();
					break;
				}
			}
		}
		bubbleSort();
		messageAdapter.notifyDataSetChanged();
	}
	
	private void requestAppList() {
		LogUtils.i("开始缓存app应用数据！");
		HttpUtils httpUtils = SysUtil.getHttpUtils();
		RequestParams params = SysUtil.getJsonParams(null);
		httpUtils.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("apps"), params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException exception, String errorMsg) {
				LogUtils.e("消息列表应用缓存失败" + errorMsg, exception);
			}

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				try {
					appList = new ArrayList<PluginAppInfo>();
					LogUtils.i(response.result);
					JSONObject jsonObject = JSONObject.parseObject(response.result);
					JSONArray array = new JSONArray();
					if (jsonObject.getJSONArray("upclassifiedsection") != null){
						array.addAll(jsonObject.getJSONArray("upclassifiedsection"));
					}
					if (jsonObject.getJSONArray("downclassifiedsection") != null){
						array.addAll(jsonObject.getJSONArray("downclassifiedsection"));
					}
					for (int i = 0; i < array.size(); i++) {
						PluginAppInfo upInfo = new PluginAppInfo();
						JSONObject object = array.getJSONObject(i);
						upInfo.setAppId(object.getString("id"));
						upInfo.setAppName(object.getString("name"));
						upInfo.setAppKey(object.getString("appKey"));
						upInfo.setIcon(object.getString("icon"));
						upInfo.setCustom(TextUtils.isEmpty(object.getString("custom")) ? upInfo.getCustom() : object.getString("custom"));
						upInfo.setAppType(object.getString("appType"));
						upInfo.setEntrance(object.getString("entrance"));
						upInfo.setVersionNumber(object.getString("versionNumber"));
						upInfo.setVersionName(object.getString("versionName"));
						upInfo.setNotifyNUM(0);
						appList.add(upInfo);
					}
					appDb.saveOrUpdateAll(appList);
					LogUtils.i("应用缓存成功！");

				} catch (Exception e) {
					LogUtils.e("requestAppList", e);
				}
			}
		});
	}
	private void bubbleSort(){//冒泡排序，按最后时间从新到旧
		ModulesBean modulesBean = new ModulesBean();
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			for(int i=0;i<list.size();i++){
				for(int j=i+1;j<list.size();j++){
					long time1 = list.get(i).getLastTime() == null ? 0 : simpleDate.parse(list.get(i).getLastTime()).getTime();
					long time2 = list.get(j).getLastTime() == null ? 0 : simpleDate.parse(list.get(j).getLastTime()).getTime();
					if (time1<time2) {
						 modulesBean = list.get(i);
						 list.set(i,list.get(j));
						 list.set(j,modulesBean);
					}
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
