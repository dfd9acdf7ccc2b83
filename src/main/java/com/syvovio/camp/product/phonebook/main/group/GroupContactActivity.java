/*
 * Shows one group's organization tree as a flat, indented list. initData reads the group's
 * sub-organizations from the local xUtils database. When the signed-in user's department lies
 * below that group, it lays out the chain of ancestors expanded down to that department, with
 * their siblings collapsed. People in the deepest department come from the "search" endpoint when
 * online, and are cached in the database, or from that cache when offline. Each person is marked
 * collected when a CommonContactBean with their id exists. The refresh button reloads the whole
 * structure from the "struct" endpoint and rebuilds the rows, and a receiver and activity results
 * keep the collected flags current.
 */
package com.syvovio.camp.product.phonebook.main.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.product.phonebook.bean.CommonContactBean;
import com.syvovio.camp.product.phonebook.bean.GroupContactBean;
import com.syvovio.camp.product.phonebook.bean.ORGBean;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are held in the elements list that the TreeViewAdapter draws, so every load path edits that
 * list and then calls notifyDataSetChanged.
 */
public class GroupContactActivity extends BaseActivity  implements View.OnClickListener {
	@ViewInject(R.id.listView1)
	private ListView treeview;

	private TreeViewAdapter treeViewAdapter;

	/**
	 * Display order of the tree rows: a row's index is its position on screen and its level is its
	 * indent depth.
	 */
	private ArrayList<ORGBean> elements;
	private ReciverCollect reciverCollect;
	/**
	 * Static application context; the receiver is registered and unregistered through it, so both
	 * calls must use this same object.
	 */
	private static Context context;
	/**
	 * Contacts of the department being loaded, kept so they can be written to the database cache
	 * after a successful fetch.
	 */
	private List<GroupContactBean> groupContactList;
	private DbUtils db;
	/**
	 * Set by initData and read once when the adapter is built, so initData must run before the
	 * adapter is constructed in onCreate.
	 */
	private Boolean tag;
	@ViewInject(R.id.tv_group_name)
	private TextView tv_group_name;
	@ViewInject(R.id.textView1)
	private TextView tv_title;
	@ViewInject(R.id.iv_refresh)
	private ImageView refresh;
	@ViewInject(R.id.l_tip)
	private LinearLayout l_tip;
	@ViewInject(R.id.progressBar)
	private ProgressBar pb_refresh;
	@ViewInject(R.id.iv_loading)
	ImageView iv_loading;
	/**
	 * Background of iv_loading, driven by startAnimation while a refresh is running.
	 */
	private AnimationDrawable animationDrawable;

	private SharedPreferences preferences;
	/**
	 * The user's own department id from shared preferences; an empty string when none is stored.
	 */
	private String depId;
	@ViewInject(R.id.iv_back)
	private ImageView iv_back;
	/**
	 * Order matters here: elements must exist before initData fills it, and initData must finish
	 * setting tag before TreeViewAdapter is created with both.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pb_activity_group_contact);
		context = GroupContactActivity.this.getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		preferences=context.getSharedPreferences("TouchC_Mobile_Shared",Context.MODE_PRIVATE);
		depId=preferences.getString("USER_DEPTID","");
		Log.i("xyy","depId==="+depId);
			elements = new ArrayList<ORGBean>();
				animationDrawable=(AnimationDrawable) iv_loading.getBackground();
		initData();
		treeViewAdapter = new TreeViewAdapter(this, elements, inflater, tag);
		treeview.setAdapter(treeViewAdapter);
		TreeViewItemClickListener treeViewItemClickListener = new TreeViewItemClickListener(this, treeViewAdapter);
		treeview.setOnItemClickListener(treeViewItemClickListener);

		iv_back.setOnClickListener(this);
		refresh.setOnClickListener(this);

		// The receiver goes on the application context, and onDestroy unregisters it from that
		// same context.
		reciverCollect = new ReciverCollect();
		IntentFilter filter3 = new IntentFilter();
			filter3.addAction("UPDATE_COMMON_CONTACT_DATA");
			context.registerReceiver(reciverCollect, filter3);
	}

	/**
	 * Builds the rows for the intent's groupId. The intent's flag chooses between the plain view
	 * of the group and a view opened down to the user's department. It is also rerun after a
	 * refresh, on an emptied elements list.
	 */
	public void initData() {
		String groupName = getIntent().getStringExtra("groupName");
		final String groupId = getIntent().getStringExtra("groupId");
		Log.i("xyy","groupId==="+groupId);
		// True means the whole-organization view (refresh hidden, title "组织通讯录"); false means the
		// user's own unit (refresh shown, title "本单位组织通讯录").
		final Boolean flag = getIntent().getExtras().getBoolean("flag");
		tv_group_name.setText(groupName);
		if (flag) {
			refresh.setVisibility(View.GONE);
			tv_title.setText("组织通讯录");
		} else {
			refresh.setVisibility(View.VISIBLE);
			tv_title.setText("本单位组织通讯录");
		}

		db = SysUtil.getDb("PhoneBookV4.CHDB");


		try {
			// Direct sub-organizations of the group, read only from the local table that
			// updateElements fills.
			List<ORGBean> localList = db.findAll(Selector.from(ORGBean.class).where("parent_id", "=", groupId));


			if (localList != null) {
				final int size = localList.size();
				Log.i("xyy", "localList.size()===" + size);
				if (size > 0) {
					tag = false;
					// The path is expanded only in the own-unit view, and only when the group is
					// not itself the user's department. Otherwise the children are listed flat at
					// level 0.
					if (!flag && !depId.equals(groupId)) {
							// 从本部门逐级向上查找，直到 groupId 为止
							String id = "";
							// Counts upward steps taken. The loop bound i <= circle grows with it,
							// so the walk goes on until the id reaches groupId or a lookup finds
							// no org.
							int circle = 0;
							StringBuffer sbuffer = new StringBuffer();
							// Trace with depId D, parent P, grandparent G = groupId. Step 0
							// appends D and then P. Step 1 appends G. Step 2 stops because id
							// equals G. This gives the buffer "D☆P☆G☆" with circle 2.
							for (int i = 0; i <= circle; i++) {
								if (id.equals(groupId)) {
									break;
								} else {
								if (i == 0) {
										id = depId;
										sbuffer.append(id + "☆");
									}
								// Looks up the current id's own row so that its parent_id becomes
								// the next id; if the row is missing, the walk stops early.
								List<ORGBean> list = db.findAll(Selector.from(ORGBean.class).where("org_id", "=", id));
								if (list == null || list.isEmpty()) {
									break;
								}


								for (int j = 0; j < list.size(); j++) {
										id = list.get(j).getParent_id();
										Log.i("xyy", "g===" + i);
										Log.i("xyy", "id===" + id);
										sbuffer.append(id + "☆");

								}
								circle++;
								Log.i("xyy", "sbuffer===" + sbuffer.toString());
								Log.i("xyy", "circle===" + circle);
								}

							}

							// 截取所有节点到JSONObject中存放
							JSONObject jsonExpanded = new JSONObject();
							int level = circle;
							// 按照☆拆分
							String[] temp = sbuffer.toString().split("☆");
							// 转化成jsonObject 方便遍历
							for (int i = 0; i < circle; i++) {
								// Keys run from circle-1 down to 0, so key 0 is the node just
								// below groupId and the top key is depId. For the trace above this
								// gives {"0":P,"1":D}; groupId itself is never stored.
								level = level - 1;
								jsonExpanded.put(String.valueOf(level), temp[i]);
							}
							Log.i("xyy", "jsonExpanded===" + jsonExpanded.toString());

							String parentIdExpanded = "";
							int i = 0;
							// One pass per level: each pass lists the children of
							// parentIdExpanded, keeping the path node apart from its siblings.
							for (; i < jsonExpanded.size(); i++) {
								if (i == 0) {
									parentIdExpanded = groupId;
								}
								List<ORGBean> listAll = db.findAll(Selector.from(ORGBean.class).where("parent_id", "=", parentIdExpanded));
								// At most the path node at this level; it is matched by both
								// parent and org_id.
								List<ORGBean> listExpanded = db.findAll(Selector.from(ORGBean.class).where("parent_id", "=", parentIdExpanded).and("org_id", "=", jsonExpanded.getString(String.valueOf(i))));
								Log.i("xyy", "i===" + i);
								Log.i("xyy", "parentIdExpanded===" + parentIdExpanded);
								Log.i("xyy", "id===" + jsonExpanded.getString(String.valueOf(i)));
								Log.i("xyy", "listAll.size===" + listAll.size());
								Log.i("xyy", "listExpanded.size===" + listExpanded.size());
								// The path node is taken out of listAll so that it is added only
								// once, as the expanded row below.
								if (listExpanded.size() > 0) {
									// 移除重复的子节点
									for (int j = 0; j < listAll.size(); j++) {
										if (listAll.get(j).getOrg_id().equals(jsonExpanded.getString(String.valueOf(i)))) {
											listAll.remove(j);
										}

									}
								}
								// Siblings are collapsed rows at depth i. At level 0 they are
								// appended. Deeper down they are inserted from index i onward,
								// right under the path node above them.
								for (int j = 0; j < listAll.size(); j++) {
									// 此时j从0开始
									listAll.get(j).setExpanded(false);
									listAll.get(j).setLevel(i);
									listAll.get(j).setMhasChild(true);
									listAll.get(j).setCollect(false);
									listAll.get(j).setClickable(true);
									listAll.get(j).setFirstLevel(true);
									if (i == 0) {
										elements.add(listAll.get(j));
									} else {
										elements.add(i + j, listAll.get(j));
									}
								}
								// The path node is inserted at index i, ahead of its siblings.
								// This yields, for example, [P, D, D's siblings…, P's siblings…].
								for (int j = 0; j < listExpanded.size(); j++) {
									// 此时j从0开始
									Log.i("xyy", "listExpanded===" + listExpanded.get(j).getOrg_id() + "+" + listExpanded.get(j).getOrg_name());
									listExpanded.get(j).setExpanded(true);
									listExpanded.get(j).setLevel(i);
									listExpanded.get(j).setMhasChild(true);
									listExpanded.get(j).setCollect(false);
									listExpanded.get(j).setClickable(true);
									// 此时j从0开始
									elements.add(i, listExpanded.get(j));
								}
								// The next pass lists the children of the node just expanded.
								parentIdExpanded = jsonExpanded.getString(String.valueOf(i));
							}
							// 查找最底层节点的人员信息
							groupContactList = new ArrayList<GroupContactBean>();

							// Offline case: contacts of the deepest path node (the user's
							// department) come only from the cached GroupContactBean rows.
							if (!NetWorkUtil.isConnect(context)) {

								groupContactList = db.findAll(Selector.from(GroupContactBean.class).where(WhereBuilder.b("OU_CODE", "=", jsonExpanded.getString(String.valueOf(jsonExpanded.size() - 1)))));
								if (groupContactList != null && groupContactList.size() > 0) {
									for (int j = 0; j < groupContactList.size(); j++) {
										ORGBean orgBean = new ORGBean();
										orgBean.setOrg_id(groupContactList.get(j).getPERNR());
										orgBean.setOrg_name(groupContactList.get(j).getSNAME());
										orgBean.setDpt_name(groupContactList.get(j).getOU());
										orgBean.setExpanded(false);
										// Contacts sit one level below the deepest department,
										// which has level size-1.
										orgBean.setLevel(jsonExpanded.size());
										orgBean.setMhasChild(false);  //无需区别父亲节点
										orgBean.setParent_id(jsonExpanded.getString(String.valueOf(jsonExpanded.size() - 1)));
										CommonContactBean  commonContactBean = db.findById(CommonContactBean.class, groupContactList.get(j).getPERNR());
										if (commonContactBean != null) {
											orgBean.setCollect(true);
										}
										orgBean.setClickable(true);
										// The deepest department row is at index size-1, so its
										// contacts are inserted directly beneath it in fetch
										// order.
										elements.add(jsonExpanded.size() + j, orgBean);
									}
								} else {
									Toast.makeText(context, R.string.exception_network, Toast.LENGTH_SHORT).show();
								}
							} else {
								// Every existing row is made unclickable while the request is
								// running; each outcome in the callback turns clicking back on and
								// closes the dialog.
								final CProgressDialog dialog = new CProgressDialog(this);
								dialog.show();
								for (int j = 0; j < elements.size(); j++) {
									elements.get(j).setClickable(false);
								}

								HttpUtils httpUtils = SysUtil.getHttpUtils();
								// Asks for up to 1000 contacts with an empty search value,
								// filtered by the deepest department's code.
								httpUtils.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("search") + "?page_num=1&curr_num=1000&value=&oucode=" + jsonExpanded.getString(String.valueOf(jsonExpanded.size() - 1)), new RequestCallBack<String>() {
									@Override
									public void onSuccess(ResponseInfo<String> responseInfo) {
										try {
											JSONObject object = JSONObject.parseObject(responseInfo.result);
											// A total of "0" means the department has no people
											// ("此部门没有联系人"); the rows are re-enabled without any
											// change.
											if (object.getJSONObject("message").getString("total").equals("0")) {
												Toast.makeText(context, "此部门没有联系人", Toast.LENGTH_SHORT).show();
												for (int j = 0; j < elements.size(); j++) {
													elements.get(j).setClickable(true);
												}
												treeViewAdapter
														.notifyDataSetChanged();
												dialog.dismiss();
											} else {
												JSONArray jsonArray = object.getJSONObject("message").getJSONArray("Data");

												// The list is emptied so that only this response is
												// saved to the cache below.
												groupContactList.clear();
												for (int i = 0; i < jsonArray.size(); i++) {
													JSONObject obj = jsonArray.getJSONObject(i);
													ORGBean orgBean = new ORGBean();
													orgBean.setOrg_id(obj.getString("PERNR"));
													orgBean.setOrg_name(obj.getString("SNAME"));
													orgBean.setDpt_name(obj.getString("OU"));
													orgBean.setExpanded(false);
													orgBean.setLevel(jsonExpanded.size());
													orgBean.setMhasChild(false); //无需区别父亲节点
														orgBean.setParent_id(jsonExpanded.getString(String.valueOf(jsonExpanded.size() - 1)));

													GroupContactBean bean = new GroupContactBean();
													bean.setOU(obj.getString("OU"));
													bean.setOU_CODE(obj.getString("OU_CODE"));
													bean.setPERNR(obj.getString("PERNR"));
													bean.setSNAME(obj.getString("SNAME"));

													groupContactList.add(bean);

													CommonContactBean  commonContactBean = db.findById(CommonContactBean.class, obj.getString("PERNR"));
													if (commonContactBean != null) {
														orgBean.setCollect(true);
													}
													orgBean.setClickable(true);
													// Same placement as the offline case: each contact
													// goes right under the deepest department, at index
													// size+i.
													elements.add(jsonExpanded.size() + i, orgBean);
													treeViewAdapter
															.notifyDataSetChanged();
												}

												//保存搜索到的结果 可以加到顶层循环中
												db.createTableIfNotExist(GroupContactBean.class);
												// Rows are updated or inserted, so repeated loads of
												// the same department do not add duplicates by key.
												db.saveOrUpdateAll(groupContactList);


												for (int j = 0; j < elements.size(); j++) {
													elements.get(j).setClickable(true);
												}
												treeViewAdapter
														.notifyDataSetChanged();
												dialog.dismiss();

											}

										} catch (Exception e) {
											// Any parse or database error still re-enables the
											// rows and closes the dialog, so the screen is not
											// left locked.
											e.printStackTrace();
											for (int j = 0; j < elements.size(); j++) {
												elements.get(j).setClickable(true);
											}
											treeViewAdapter.notifyDataSetChanged();
											dialog.dismiss();
										}
									}

									@Override
									public void onFailure(HttpException e, String s) {
										e.printStackTrace();

										Toast.makeText(context, "请求数据失败，请稍后重试", Toast.LENGTH_SHORT).show();

										for (int j = 0; j < elements.size(); j++) {
											elements.get(j).setClickable(true);
										}
										treeViewAdapter.notifyDataSetChanged();
										dialog.dismiss();
									}
								});
							}


					} else {
						// 如果顶层节点有了数据，直接在前端显示，否则联网获取
						// 循环添加顶层的显示
						for (int m = 0; m < size; m++) {
							localList.get(m).setExpanded(false);
							localList.get(m).setLevel(0);
							localList.get(m).setMhasChild(true);
							localList.get(m).setCollect(false);
							localList.get(m).setClickable(true);
							elements.add(localList.get(m));
						}


					}
				}

				// A list size is never negative, so this block runs for every non-null local list.
				// The group's own direct contacts are then appended after any sub-organization
				// rows.
				if (size >= 0) {
					tag = true;
					groupContactList = new ArrayList<GroupContactBean>();

					if (!NetWorkUtil.isConnect(context)) {
						// Offline, the group's contacts come only from the cache keyed by OU_CODE
						// equal to groupId; an empty cache shows the network error toast.
						groupContactList = db.findAll(Selector.from(GroupContactBean.class).where(WhereBuilder.b("OU_CODE", "=", groupId)));
						if (groupContactList != null && groupContactList.size() > 0) {
							for (int i = 0; i < groupContactList.size(); i++) {
								ORGBean orgBean = new ORGBean();
								orgBean.setOrg_id(groupContactList.get(i).getPERNR());
								orgBean.setOrg_name(groupContactList.get(i).getSNAME());
								orgBean.setDpt_name(groupContactList.get(i).getOU());
								orgBean.setExpanded(false);
								orgBean.setLevel(0);
								orgBean.setMhasChild(false);
								orgBean.setParent_id(groupId); //无需区别父亲节点
								CommonContactBean  commonContactBean = db.findById(CommonContactBean.class, groupContactList.get(i).getPERNR());
								if (commonContactBean != null) {
									orgBean.setCollect(true);
								}
								orgBean.setClickable(true);
								elements.add(orgBean);
							}
						} else {
							Toast.makeText(context, R.string.exception_network, Toast.LENGTH_SHORT).show();
						}
					}
					else {
						final CProgressDialog mdialog = new CProgressDialog(this);
						// The dialog and the toasts are used only when the group has no
						// sub-organizations, so otherwise the contacts load quietly below the tree
						// rows.
						if (size==0)
						{
							mdialog.show();
						}

						HttpUtils httpUtils = SysUtil.getHttpUtils();
						// Same search as in the path case, but for the group's own code; results
						// are appended to the end of elements.
						httpUtils.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("search") + "?page_num=1&curr_num=1000" + "&value=" + "" + "&oucode=" + groupId, new RequestCallBack<String>() {
							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								try {
									JSONObject object = JSONObject.parseObject(responseInfo.result);
									if (object.getJSONObject("message").getString("total").equals("0")) {
										if (size==0){
											Toast.makeText(GroupContactActivity.this, "此部门没有联系人", Toast.LENGTH_SHORT).show();
											mdialog.dismiss();
										}

									} else {
										JSONArray jsonArray = object.getJSONObject("message").getJSONArray("Data");

										groupContactList.clear();
										for (int i = 0; i < jsonArray.size(); i++) {
											JSONObject obj = jsonArray.getJSONObject(i);
											ORGBean orgBean = new ORGBean();
											orgBean.setOrg_id(obj.getString("PERNR"));
											orgBean.setOrg_name(obj.getString("SNAME"));
											orgBean.setDpt_name(obj.getString("OU"));
											orgBean.setMhasChild(false); //无需区别父亲节点


											GroupContactBean bean = new GroupContactBean();
											bean.setOU(obj.getString("OU"));
											bean.setOU_CODE(obj.getString("OU_CODE"));
											bean.setPERNR(obj.getString("PERNR"));
											bean.setSNAME(obj.getString("SNAME"));

											groupContactList.add(bean);
											CommonContactBean  commonContactBean = db.findById(CommonContactBean.class, obj.getString("PERNR"));
											if (commonContactBean != null) {
												orgBean.setCollect(true);
											}
											// Rows are appended and the adapter is notified after
											// each one, so contacts appear one by one as they are
											// parsed.
											elements.add(orgBean);
											treeViewAdapter.notifyDataSetChanged();
										}

										//保存搜索到的结果 可以加到顶层循环中
										db.createTableIfNotExist(GroupContactBean.class);
										// The fetched contacts replace nothing; they are upserted
										// into the cache used by the offline branch above.
										db.saveOrUpdateAll(groupContactList);



										if (size==0)
										{
											mdialog.dismiss();
										}
									}

								} catch (Exception e) {
									e.printStackTrace();
									if (size==0) {
										mdialog.dismiss();
									}
								}
							}

							// Failures are logged, and the user is told only when the group has no
							// sub-organizations to show instead.
							@Override
							public void onFailure(HttpException e, String s) {
								e.printStackTrace();
								if (size==0) {
									Toast.makeText(context, "请求数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
									mdialog.dismiss();
								}
							}
						});
					}
				}



			}



		} catch (DbException e) {
			e.printStackTrace();
		}


	}

	/**
	 * Routes the back arrow to finish and the refresh icon to a full structure reload.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.iv_back:
				finish();
				break;
			case R.id.iv_refresh:
				updateElements();
				break;
			default:
				break;
		}
	}

	/**
	 * Reloads the whole organization structure. It does nothing but show a toast when offline.
	 */
	public void updateElements(){
		if (!NetWorkUtil.isConnect(this)){
			Toast.makeText(context, R.string.exception_network, Toast.LENGTH_SHORT).show();
		}else{
			// The list is hidden behind the loading tip until the handler or an error path
			// restores the views.
			refresh.setVisibility(View.GONE);
			pb_refresh.setVisibility(View.VISIBLE);
			treeview.setVisibility(View.GONE);
			l_tip.setVisibility(View.VISIBLE);
			startAnimation(true);
			// An empty oucode asks the struct endpoint for the whole structure, not for one
			// branch.
			String urlString=SysUtil.getUrl("struct")+"?oucode=";
			HttpUtils httpUtils = SysUtil.getHttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.GET, urlString, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						JSONObject object = JSONObject.parseObject(responseInfo.result);
						final JSONArray jsonArray = object.getJSONArray("message");
						// A response without the array ends the refresh in the catch below.
						if (jsonArray == null) {
							throw new IllegalStateException("no message array");
						}

						// Created inside the callback, so it runs on that callback's thread. The
						// worker thread below posts to it to rebuild the list after saving.
						final Handler handler = new Handler(){
							@Override
							public void handleMessage(Message msg) {
								if (msg.what == 1) {
									// The list is cleared in place before initData refills it, so
									// the adapter sees the rebuilt rows on notify.
									elements.clear();
									initData();
									treeview.setVisibility(View.VISIBLE);
									refresh.setVisibility(View.VISIBLE);
									pb_refresh.setVisibility(View.GONE);
									l_tip.setVisibility(View.GONE);
									startAnimation(false);
									treeViewAdapter.notifyDataSetChanged();
									Toast.makeText(GroupContactActivity.this, "数据更新完成", Toast.LENGTH_SHORT).show();
								}
							}
						};

						// Database writes run off the callback thread. An org that fails to save
						// is logged and skipped, and the others still go through.
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								for (int i = 0; i < jsonArray.size(); i++) {
									JSONObject obj = jsonArray.getJSONObject(i);
									try {
										ORGBean orgBean = new ORGBean();
										orgBean.setOrg_id(obj.getString("code"));
										orgBean.setOrg_name(obj.getString("name"));
										orgBean.setDpt_name("");
										orgBean.setMhasParent(true);
										orgBean.setMhasChild(false); //等待后期触发数据更新
										orgBean.setParent_id(obj.getString("parentid"));
										orgBean.setLevel(0);
										orgBean.setExpanded(true);
										orgBean.setCollect(false);
										orgBean.setClickable(true);
										orgBean.setFirstLevel(true);
										// Rows are upserted by key, so nodes already saved are
										// replaced, not duplicated. Each is stored at level 0
										// without children, and the tree builder sets the real
										// levels later.
										db.saveOrUpdate(orgBean);
									} catch (DbException e) {
										e.printStackTrace();

									}
								}
								Message msg = new Message();
								msg.what = 1;
								handler.sendMessage(msg);
							}
						});
						t.start();
					} catch (Exception e) {
						// The error path restores the views the same way as a finished refresh,
						// but shows no toast and leaves the data unchanged.
						e.printStackTrace();
						treeview.setVisibility(View.VISIBLE);
						refresh.setVisibility(View.VISIBLE);
						pb_refresh.setVisibility(View.GONE);
						l_tip.setVisibility(View.GONE);
						startAnimation(false);
					}
				}

				@Override
				public void onFailure(HttpException e, String s) {
					e.printStackTrace();
					Toast.makeText(context, "请求数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
					treeview.setVisibility(View.VISIBLE);
					refresh.setVisibility(View.VISIBLE);
					pb_refresh.setVisibility(View.GONE);
					l_tip.setVisibility(View.GONE);
					startAnimation(false);
				}
			});
		}
	}

	/**
	 * Applies a collect toggle that a child screen returns with result code 2: every row whose
	 * org_id equals the returned contactId takes the new flag.
	 */
	@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (2 == resultCode) {

		ArrayList<ORGBean> listformadapter = treeViewAdapter.getElements();
		String contactId = data.getStringExtra("contactId");
		boolean isCollected = data.getBooleanExtra("isCollected", false);
		try {
		for (int i = 0; i < listformadapter.size(); i++) {
		if (listformadapter.get(i).getOrg_id().equals(contactId)) {
		listformadapter.get(i).setCollect(isCollected);
		}
		}
		treeViewAdapter.notifyDataSetChanged();
		} catch (Exception e) {
		e.printStackTrace();
		}
		}
	}

	/**
	 * Unregisters from the same application context that was used to register in onCreate.
	 */
	@Override
	public void onDestroy() {
			super.onDestroy();
			context.unregisterReceiver(reciverCollect);
		}
		/**
		 * Keeps collect stars current when another screen broadcasts UPDATE_COMMON_CONTACT_DATA
		 * with a contactId and an isCollected flag. It uses the same matching rule as
		 * onActivityResult.
		 */
		public class ReciverCollect extends BroadcastReceiver {
		@Override
			public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("UPDATE_COMMON_CONTACT_DATA")) {
			ArrayList<ORGBean> listformadapter = treeViewAdapter.getElements();
			String contactId = intent.getStringExtra("contactId");
			boolean isCollected = intent.getBooleanExtra("isCollected", false);
				for (int i = 0; i < listformadapter.size(); i++) {
					if (listformadapter.get(i).getOrg_id().equals(contactId)) {
						listformadapter.get(i).setCollect(isCollected);
					}
				}
				treeViewAdapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Stopping first means a start always runs from the beginning; false only stops the animation.
	 */
	private void startAnimation(boolean isStart){
		if (animationDrawable.isRunning()){
			animationDrawable.stop();
		}
		if (isStart){
			animationDrawable.start();
		}
	}

}
