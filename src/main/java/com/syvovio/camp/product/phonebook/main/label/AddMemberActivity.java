/*
 * Lets the user pick members from a list of followed contacts or from a paged server search, shows
 * each pick as a removable avatar chip in a horizontal strip, and hands the picks on as a JSON
 * array. With flag true up to 50 distinct members can be picked, and when tab is also true the
 * logged-in user is left out of both lists; with flag false only one pick is allowed and the
 * sponsor is left out. The followed list comes from the server when the device is online and from
 * a local database through GetCommonContactTask when offline. Search rows carry a follow checkbox
 * whose state lives in collectMap, keyed by row position; toggling it posts to the server, updates
 * the local table and sends an UPDATE_COMMON_CONTACT_DATA broadcast that ReciverCollect listens
 * for. Saving either returns the array to the caller with result code 10 or opens the activity
 * named in the "activity" extra, whose results come back through onActivityResult.
 */
package com.syvovio.camp.product.phonebook.main.label;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.modules.CircleImage;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.common.utils.UserUtil;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.product.phonebook.bean.CommonContactBean;
import com.syvovio.camp.product.phonebook.bean.Contact;
import com.syvovio.camp.product.phonebook.main.contact.ContactDetailActivity;
import com.syvovio.camp.product.phonebook.util.ToolUtils;
import com.syvovio.camp.product.phonebook.widget.AutomaticLoadListView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles clicks on the back, save and search views itself; list rows, chips and checkboxes use
 * anonymous listeners created in onCreate and the adapters.
 */
public class AddMemberActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.iv_back)
    private ImageView iv_back;
    @ViewInject(R.id.iv_save)
    private ImageView iv_save;
    @ViewInject(R.id.ll_add_person)
    private LinearLayout ll_add_person;
    @ViewInject(R.id.tv_add_person)
    private TextView tv_add_person;
    @ViewInject(R.id.listview_common_contact)
    private ListView listview_common_contact;
    /**
     * Header above the lists; it shows the followed-contact count while the search box is empty
     * and the running search count during a search.
     */
    @ViewInject(R.id.tv_search_result)
    private TextView tv_search_result;
    @ViewInject(R.id.et_search)
    private EditText et_search;
    @ViewInject(R.id.tv_search)
    private TextView tv_search;
    @ViewInject(R.id.listview_search_contact)
    private AutomaticLoadListView listview_search_contact;
    /**
     * Second header, shown in place of tv_search_result after a follow state changes from a search
     * row or from a detail page opened from the search list.
     */
    @ViewInject(R.id.tv_result)
    private TextView tv_result;
    @ViewInject(R.id.iv_loading)
    ImageView iv_loading;
    /**
     * Taken from iv_loading's background in onCreate and driven only through startAnimation.
     */
    private AnimationDrawable animationDrawable;
    /**
     * Loading tip, shown while the first page of a search is pending and hidden on every outcome
     * of getSearchData.
     */
    @ViewInject(R.id.l_tip)
    private LinearLayout l_tip;

    /**
     * Wraps ll_add_person; after each pick it is scrolled to the strip's width so the newest chip
     * is in view.
     */
    @ViewInject(R.id.horizontalscrollview)
    private HorizontalScrollView horizontalscrollview;

    /**
     * Followed contacts; CommonContactAdapter holds this same list object, so clearing and
     * refilling it here shows up after notifyDataSetChanged without a new adapter.
     */
    private List<CommonContactBean> commonContactList = new ArrayList<CommonContactBean>();
    private CommonContactAdapter commonContactAdapter;
    /**
     * 1-based page number of the current search; the search button resets it to 1 and each
     * load-more adds one before requesting.
     */
    private int index = 1;

    /**
     * Search rows dropped so far across all pages of the current search.
     */
    private int droppedCount = 0;

    private SearchAdapter searchAdapter;
    /**
     * Accumulates rows over every page of the current search and is shared by reference with
     * SearchAdapter; only the search button clears it.
     */
    private List<Contact> searchContactList = new ArrayList<Contact>();
    private SharedPreferences preferences;
    /**
     * Logged-in user id read from preferences, defaulting to an empty string; used in the
     * collection URLs and to exclude the user from pick lists.
     */
    private String userId;

    /**
     * Reopened from SysUtil.getDb in both the checkbox handler and the offline task, so it holds
     * whichever handle was opened last.
     */
    private DbUtils dbUtils;

    /**
     * Set false when getSearchData starts and true on each handled outcome; the load-more listener
     * only fires a request while it is true.
     */
    private boolean dataLoaded = true;// 防止加载与刷新冲突

    // 各位置的收藏状态
    private Map<Integer, Boolean> collectMap;

    /**
     * Picked members, each a JSON object with "name" and "id"; contains and remove compare objects
     * by their entries, so a fresh object with the same name and id counts as already present.
     */
    private JSONArray jsonarray;
    /**
     * Read from the "tab" extra; together with flag it decides whether the logged-in user is
     * hidden from both lists.
     */
    private Boolean tab;
    /**
     * Only set from a result of the next activity and passed back to it on the following save.
     */
    private String labelname;
    /**
     * Contact hidden from both lists when flag is false; a null sponsorId hides no one.
     */
    private String sponsorId;
    /**
     * Fully qualified class name of the activity to open on save; null or empty means the picks go
     * straight back to the caller.
     */
    private String nextActivity;

    /**
     * True allows up to 50 distinct picks; false allows a single pick and the user must delete the
     * existing chip before choosing another.
     */
    private Boolean flag;

    /**
     * Local database row for the contact whose follow checkbox was just tapped; the cancel path
     * deletes it and the follow path replaces it with a new row to save.
     */
    private CommonContactBean commonContact;

    private ReciverCollect reciverCollect;

    /**
     * Page of the local table read by GetCommonContactTask; every assignment in this class sets it
     * to 0, and getSearchData's own page parameter shadows it.
     */
    private int page = 0;
    /**
     * Rows per page of the local table query; getSearchData's pageSize parameter, passed as 20,
     * shadows it.
     */
    private final int pageSize = 200;

    /**
     * Reads the launch extras, restores any chips already picked, wires both lists, the search box
     * and its byte filter, starts loading followed contacts, and registers the broadcast receiver
     * that onDestroy unregisters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pb_activity_addmember);
        preferences = SysUtil.getSp(context);
        userId = preferences.getString("USER_ID", "");
        collectMap = new HashMap<Integer, Boolean>();

        iv_back.setOnClickListener(this);
        iv_save.setOnClickListener(this);
        tv_search.setOnClickListener(this);

        animationDrawable = (AnimationDrawable) iv_loading.getBackground();

        sponsorId = getIntent().getStringExtra("sponsorId");
        Log.i("xyy", "sponsorId===" + sponsorId);

        // getExtras returns null when the launching intent carries no extras, so callers must
        // always send at least one extra; a missing "tab" or "flag" reads as false.
        tab = getIntent().getExtras().getBoolean("tab");

        flag = getIntent().getExtras().getBoolean("flag");

        // 保存时要打开的下一个页面
        nextActivity = getIntent().getStringExtra("activity");
        // A missing extra gives null here, which the next check turns into an empty array instead
        // of building chips.
        jsonarray = JSONArray.parseArray(getIntent().getStringExtra("jsonarray"));
        if (jsonarray == null || jsonarray.isEmpty()) {
            jsonarray = new JSONArray();
        } else {
            // 初始化已选成员
            getAddPersonData();
        }

        // Dividers are removed and the height set to zero so rows sit flush.
        listview_common_contact.setDivider(null);
        listview_common_contact.setDividerHeight(0);
        commonContactAdapter = new CommonContactAdapter(commonContactList, context);
        listview_common_contact.setAdapter(commonContactAdapter);

        listview_common_contact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Multi-pick mode: the duplicate check runs before the 50-member cap, so tapping
                // someone already picked reports the duplicate even when the list is full.
                if (flag) {

                    JSONObject jsonobject = new JSONObject();
                    jsonobject.put("name", commonContactList.get(position).getCollectionName());
                    jsonobject.put("id", commonContactList.get(position).getCollectionId());
                    if (jsonarray.contains(jsonobject)) {
                        Toast.makeText(AddMemberActivity.this, "您已添加此联系人", Toast.LENGTH_SHORT).show();
                    } else if (jsonarray.size() >= 50) {
                        Toast.makeText(AddMemberActivity.this, "成员不能超过50人", Toast.LENGTH_SHORT).show();
                    } else {
                        jsonarray.add(jsonobject);
                    }
                    // getAddPersonData appends one chip per array entry, so the strip is emptied
                    // first; skipping this would show every earlier pick twice.
                    ll_add_person.removeAllViews();
                    getAddPersonData();

                } else {

                    JSONObject jsonobject = new JSONObject();
                    jsonobject.put("name", commonContactList.get(position).getCollectionName());
                    jsonobject.put("id", commonContactList.get(position).getCollectionId());
                    // Single-pick mode: any existing entry, even the same person, blocks the tap
                    // until the chip is removed.
                    if (jsonarray.size() >= 1) {
                        Toast.makeText(AddMemberActivity.this, "只能选择一个人", Toast.LENGTH_SHORT).show();
                    } else {
                        jsonarray.add(jsonobject);
                    }
                    ll_add_person.removeAllViews();
                    getAddPersonData();

                }

                // The 200 ms delay lets the new chip be laid out so getWidth includes it;
                // HorizontalScrollView clamps a scrollTo past its range to the right edge.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        horizontalscrollview.scrollTo(ll_add_person.getWidth(), 0);
                    }
                }, 200L);

            }
        });

        // Online the server list is fetched; offline the first 200 rows of the local table are
        // read off the UI thread.
        if (NetWorkUtil.isConnect(context)) {
            loadCommonContact();
        } else {
            page = 0;
            new GetCommonContactTask().execute();
        }

        // The search button stays disabled until the box has text; the watcher below enables it on
        // the first character.
        tv_search.setEnabled(false);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the box leaves search mode: the search list is hidden and the followed
                // list and its count come back, without touching searchContactList.
                if (s.length() <= 0) {
                    tv_search.setEnabled(false);
                    listview_common_contact.setVisibility(View.VISIBLE);
                    listview_search_contact.setVisibility(View.GONE);
                    tv_search_result.setVisibility(View.VISIBLE);
                    tv_result.setVisibility(View.GONE);
                    tv_search_result.setText("特别关注（" + commonContactList.size() + "人）");
                }else {
                    tv_search.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Limits the search box by GB18030 byte length, where ASCII characters take one byte and
        // common Chinese characters two, so at most 20 ASCII or 10 Chinese characters fit.
        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                try {
                    // Example: existing text "张三a" is 5 bytes; typing "李" adds 2 for 7, which is
                    // accepted; with 9 Chinese characters (18 bytes) a tenth makes 20 and passes,
                    // an eleventh makes 22 and is refused.
                    int destLen = dest.toString().trim().getBytes("GB18030").length;
                    int sourceLen = source.toString().trim().getBytes("GB18030").length;
                    Log.e("filter", String.valueOf(destLen + sourceLen));
                    // Both sides are trimmed before counting, so leading and trailing spaces do
                    // not use up the byte budget.
                    if (destLen + sourceLen > 20) { // 按GB18030字节数限制，最多20字节
                        Toast.makeText(AddMemberActivity.this, "中文不得超过10个字，\n英文不得超过20个字!", Toast.LENGTH_LONG).show();
                        // Returning an empty string drops the whole insertion, so a pasted string
                        // that would exceed the limit inserts nothing rather than a shortened
                        // part.
                        source = "";
                    } else if (source.length() < 1 && dend - dstart >= 1) {
                        source = "";

                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // If the charset cannot be encoded, every insertion is refused.
                    source = "";
                }
                return source;
            }
        };
        // setFilters replaces any filters already on the view, including a length limit set in the
        // layout.
        et_search.setFilters(new InputFilter[]{inputFilter});

        listview_search_contact.setDivider(null);
        listview_search_contact.setDividerHeight(0);
        // collectMap is handed over by reference, so initCollect and the result handlers change
        // what the adapter reads.
        searchAdapter = new SearchAdapter(searchContactList, context, collectMap);
        listview_search_contact.setAdapter(searchAdapter);

        listview_search_contact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Same pick rules as the followed list, but name and id come from the search row's
                // Contact.
                if (flag) {

                    JSONObject jsonobject = new JSONObject();
                    jsonobject.put("name", searchContactList.get(position).getName());
                    jsonobject.put("id", searchContactList.get(position).getId());
                    if (jsonarray.contains(jsonobject)) {
                        Toast.makeText(AddMemberActivity.this, "您已添加此联系人", Toast.LENGTH_SHORT).show();
                    } else if (jsonarray.size() >= 50) {
                        Toast.makeText(AddMemberActivity.this, "成员不能超过50人", Toast.LENGTH_SHORT).show();
                    } else {
                        jsonarray.add(jsonobject);
                    }
                    ll_add_person.removeAllViews();
                    getAddPersonData();

                } else {

                    JSONObject jsonobject = new JSONObject();
                    jsonobject.put("name", searchContactList.get(position).getName());
                    jsonobject.put("id", searchContactList.get(position).getId());
                    if (jsonarray.size() >= 1) {
                        Toast.makeText(AddMemberActivity.this, "只能选择一个人", Toast.LENGTH_SHORT).show();
                    } else {
                        jsonarray.add(jsonobject);
                    }
                    ll_add_person.removeAllViews();
                    getAddPersonData();

                }

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        horizontalscrollview.scrollTo(ll_add_person.getWidth(), 0);
                    }
                }, 200L);
            }
        });
        // 加载更多搜索结果
        listview_search_contact.setOnLoadListener(new AutomaticLoadListView.OnLoadListener() {
            @Override
            public void onLoad() {
                // While a page is still loading the scroll-to-end event is ignored, so the same
                // page is never requested twice at once.
                if (dataLoaded) {
                    tv_search_result.setVisibility(View.VISIBLE);
                    tv_search_result.setText("搜索结果（" + searchContactList.size() + "条）");

                    tv_result.setVisibility(View.GONE);
                    // The first search asks for page 1, so the first load-more asks for page 2,
                    // the next for page 3, each of 20 rows.
                    index++;
                    getSearchData(index, 20);
                }
            }
        });

        // 注册广播更新数据
        reciverCollect = new ReciverCollect();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("UPDATE_COMMON_CONTACT_DATA");
        // Registered on context rather than this, and onDestroy unregisters it from the same
        // context.
        context.registerReceiver(reciverCollect, intentFilter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.iv_back:
                finish();
                break;

            // 搜索按钮
            case R.id.tv_search:
                // 隐藏键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The flag value 0 asks the input method to hide regardless of how it was shown.
                imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0); // 强制隐藏键盘
                // Old rows are dropped before the first page arrives; collectMap keeps its old
                // keys, but initCollect rewrites every position in use once results come in.
                searchContactList.clear();
                tv_search_result.setText("搜索结果");
                tv_search_result.setVisibility(View.GONE);
                tv_result.setVisibility(View.GONE);
                listview_search_contact.setVisibility(View.GONE);
                l_tip.setVisibility(View.VISIBLE);
                startAnimation(true);
                listview_common_contact.setVisibility(View.GONE);
                index = 1;
                // Resetting droppedCount keeps rows excluded in an earlier search from lowering
                // the next search's total.
                droppedCount = 0;
                getSearchData(1, 20);
                break;

            case R.id.iv_save:

                // Without a next activity the picks go back to the caller under result code 10 and
                // this screen closes.
                if (nextActivity == null || nextActivity.isEmpty()) {
                    Intent intent = new Intent();
                    intent.putExtra("jsonarray", jsonarray.toString());
                    setResult(10, intent);
                    finish();
                } else {
                    try {
                        // Class.forName loads the activity by name; if it cannot be found the
                        // exception is logged and the screen stays open with nothing sent.
                        Intent intent = new Intent(this, Class.forName(nextActivity));

                        intent.putExtra("jsonarray", jsonarray.toString());

                        intent.putExtra("labelname", labelname);

                        // Request code 100 is also used by the followed list's detail page, so
                        // onActivityResult tells them apart by result code: 20 and 30 from the
                        // next activity, 2 from the detail page.
                        startActivityForResult(intent, 100);

                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Each block checks both request and result code, so a result that matches none of the pairs
     * is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 下一页面保存后返回
        if (requestCode == 100 && resultCode == 20) {

            // The picks are only replaced when the next activity sent an array back; otherwise the
            // current chips stay.
            String jsonarray2 = data.getStringExtra("jsonarray");
            if (jsonarray2 != null) {
                // The returned array replaces the local one, and the strip is rebuilt from it
                // because old chips refer to objects of the previous array.
                jsonarray = JSONArray.parseArray(data.getStringExtra("jsonarray"));

                labelname = data.getStringExtra("labelname");

                ll_add_person.removeAllViews();
                getAddPersonData();
            }
        }

        // Result 30 closes this screen too, reporting code 10 to the caller with no array
        // attached.
        if (requestCode == 100 && resultCode == 30) {

            Intent intent = new Intent();
            setResult(10, intent);
            finish();
        }

        // 从联系人详情返回
        if (requestCode == 100 && resultCode == 2) {
            // 刷新
            if (NetWorkUtil.isConnect(context)) {
                // The detail page may have changed whether a contact is followed, so the followed
                // list is reloaded by the same online or offline path as at start.
                loadCommonContact();
            } else {
                page = 0;
                new GetCommonContactTask().execute();
            }

        }

        // Request code 110 comes only from a search row's avatar, so the change is applied to the
        // matching search rows before the followed list is reloaded.
        if (requestCode == 110 && resultCode == 2) {
            // 标记收藏状态
            tv_search_result.setVisibility(View.GONE);
            tv_result.setVisibility(View.VISIBLE);
            tv_result.setText("搜索结果（" + searchContactList.size() + "条）");
            listview_common_contact.setVisibility(View.GONE);
            String contactId = data.getStringExtra("contactId");
            boolean isCollected = data.getBooleanExtra("isCollected", false);
            // Every position whose id matches is updated, so a contact listed twice gets both rows
            // changed.
            for (int i = 0; i < searchContactList.size(); i++) {
                if (searchContactList.get(i).getId().equals(contactId)) {
                    collectMap.put(i, isCollected);
                    searchAdapter.notifyDataSetChanged();
                }
            }
            // 更新特别关注列表
            if (NetWorkUtil.isConnect(context)) {
                loadCommonContact();
            } else {
                page = 0;
                new GetCommonContactTask().execute();
            }
        }
    }

    /**
     * Fetches the user's followed contacts with a GET on the "commonContact" base URL plus userId
     * and "/collections"; the body must be a top-level array whose "id" entries parse as integers.
     */
    private void loadCommonContact() {
        Log.i("xyy", "lalala");
        HttpUtils httpUtils = SysUtil.getHttpUtils();
        RequestParams params = new RequestParams();
        params.addHeader("Content-Type", "application/json");
        httpUtils.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("commonContact") + userId + "/collections", params,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException error, String errorMsg) {
                        error.printStackTrace();
                        try {
                            Toast.makeText(context, "请求数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> response) {
                        try {
                            // Clearing before filling lets this run again after each follow change
                            // without duplicating rows.
                            commonContactList.clear();
                            JSONArray data = JSONArray.parseArray(response.result);
                            for (int i = 0; i < data.size(); i++) {
                                JSONObject item = data.getJSONObject(i);
                                // A non-numeric "id" throws, which the catch below only logs; rows
                                // parsed before it stay in the list.
                                int id = Integer.parseInt(item.getString("id"));
                                String collectionId = item.getString("collectionId");
                                String collectionName = item.getString("collectionName");
                                String collectionDpartment = item.getString("collectionDpartment");

                                // 排除登录人
                                if (flag && tab && userId.equals(collectionId)) {
                                    Log.i("xyy", "参与人不能包含登录人");
                                } else if (!flag && sponsorId != null && sponsorId.equals(collectionId)) {
                                    Log.i("xyy", "代理参会人不能是发起人");
                                } else {
                                    CommonContactBean bean = new CommonContactBean(id, collectionId, collectionName,
                                            collectionDpartment);
                                    commonContactList.add(bean);
                                }
                            }

                            // This header counts only the kept rows, after exclusions.
                            tv_search_result.setText("特别关注（" + commonContactList.size() + "人）");
                            // Search rows are re-marked against the new followed list, since a
                            // follow change may have added or removed ids.
                            initCollect();
                            commonContactAdapter.notifyDataSetChanged();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Requests one page of search results for the box text and appends kept rows to
     * searchContactList; offline and forbidden-character input end at once without a request, and
     * every outcome hides the loading tip and stops the animation.
     */
    public void getSearchData(int page, int pageSize) {

        // Only ASCII spaces are stripped; the text is then placed as is into the query string.
        String inputString = et_search.getText().toString().replaceAll(" ", "");
        // Sent as an empty "oucode" parameter with every request.
        String oucode = "";
        dataLoaded = false;
        if (!NetWorkUtil.isConnect(context)) {
            // Offline, the list is shown with the widget's bad-network state and whatever rows
            // were already loaded.
            listview_search_contact.setVisibility(View.VISIBLE);
            tv_search_result.setVisibility(View.VISIBLE);
            l_tip.setVisibility(View.GONE);
            startAnimation(false);
            listview_search_contact.onBadNet();
            tv_search_result.setText("搜索结果：");
            searchAdapter.notifyDataSetChanged();
            dataLoaded = true;
        } else if (inputString.contains("%") || inputString.contains("‘") || inputString.contains("^")
                || inputString.contains("`") || inputString.contains("&") || inputString.contains("|")
                || inputString.contains("#") || inputString.contains("+") || inputString.contains("﹨")
                || inputString.contains("＼") || inputString.contains("\\") || inputString.contains("<")
                || inputString.contains(">") || inputString.contains("_") || inputString.contains("\"")) {
            // Any of the listed characters makes the search report zero results without contacting
            // the server.
            listview_search_contact.setVisibility(View.VISIBLE);
            tv_search_result.setVisibility(View.VISIBLE);
            l_tip.setVisibility(View.GONE);
            startAnimation(false);
            listview_search_contact.onNoMoreData();

            tv_search_result.setText("搜索结果（0条）");
            searchAdapter.notifyDataSetChanged();
            dataLoaded = true;
        } else {
            HttpUtils httpUtils = SysUtil.getHttpUtils();
            // page_num is the 1-based page and curr_num the page size, 20 from both callers.
            httpUtils.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("search") + "?page_num=" + page + "&curr_num=" + pageSize
                            + "&value=" + inputString + "&oucode=" + oucode,
                    new RequestCallBack<String>() {
                        @Override
                        public void onFailure(HttpException error, String errorMsg) {
                            error.printStackTrace();
                            listview_search_contact.setVisibility(View.VISIBLE);
                            tv_search_result.setVisibility(View.VISIBLE);
                            l_tip.setVisibility(View.GONE);
                            startAnimation(false);
                            listview_search_contact.onLoadfailed();
                            searchAdapter.notifyDataSetChanged();
                            tv_search_result.setText("搜索结果：");
                            dataLoaded = true;
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> response) {
                            try {
                                JSONObject jsonObject = JSONObject.parseObject(response.result);
                                JSONObject message = jsonObject.getJSONObject("message");
                                // total is read as a string and compared with the literal "0", so
                                // an empty search is detected before the data array is read.
                                String total = message.getString("total");
                                JSONArray jsonArray = message.getJSONArray("Data");
                                // A zero total shows no rows; on the first page searchContactList
                                // was already cleared by the search button.
                                if (total.equals("0")) {
                                    listview_search_contact.setVisibility(View.VISIBLE);
                                    tv_search_result.setVisibility(View.VISIBLE);
                                    l_tip.setVisibility(View.GONE);
                                    startAnimation(false);
                                    listview_search_contact.onNoMoreData();
                                    tv_search_result.setText("搜索结果（0条）");
                                    searchAdapter.notifyDataSetChanged();
                                    dataLoaded = true;
                                } else {
                                    for (int i = 0; i < jsonArray.size(); i++) {
                                        JSONObject p = jsonArray.getJSONObject(i);

                                        // 排除登录人
                                        if (flag && tab && userId.equals(p.getString("PERNR"))) {
                                            Log.i("xyy", "参与人不能包含登录人");
                                            // The server total still counts rows dropped here, so
                                            // dropped rows are counted across pages and total is
                                            // lowered by that count before the end check below
                                            // compares it with the rows actually kept. For
                                            // example, a total of "21" with the logged-in user
                                            // among the results becomes 20, and loading stops
                                            // once 20 contacts are listed.
                                            droppedCount++;
                                        }
                                        // 排除代理参会人为发起人
                                        else if (!flag && sponsorId != null && sponsorId.equals(p.getString("PERNR"))) {
                                            Log.i("xyy", "代理参会人不能是发起人");
                                            droppedCount++;
                                        } else {
                                            // Each kept row maps SNAME, PERNR, Postion, OU_CODE
                                            // and OU onto the Contact's name, id, position,
                                            // department id and department name.
                                            Contact info = new Contact();
                                            info.setName(p.getString("SNAME"));
                                            info.setId(p.getString("PERNR"));
                                            info.setPositon(p.getString("Postion"));
                                            info.setDept_id(p.getString("OU_CODE"));
                                            info.setDept_name(p.getString("OU"));

                                            searchContactList.add(info);
                                        }

                                    }
                                    total = String.valueOf(Integer.parseInt(total) - droppedCount);
                                    // Runs over the whole accumulated list, so rows from earlier
                                    // pages are re-marked too.
                                    initCollect();
                                    listview_search_contact.setVisibility(View.VISIBLE);
                                    tv_search_result.setVisibility(View.VISIBLE);
                                    l_tip.setVisibility(View.GONE);
                                    startAnimation(false);
                                    Log.i("xyy", "total===" + total);
                                    Log.i("xyy", "size===" + searchContactList.size());
                                    // Example: a total of 45 with none excluded ends after page 3
                                    // (20, 40, then 45 rows); until then onLoadComplete leaves
                                    // load-more enabled.
                                    if (searchContactList.size() == Integer.parseInt(total)) {
                                        listview_search_contact.onNoMoreData();
                                        tv_search_result.setText("搜索结果（" + searchContactList.size() + "条）");
                                        searchAdapter.notifyDataSetChanged();
                                    } else {
                                        listview_search_contact.onLoadComplete();
                                        tv_search_result.setText("搜索结果（" + searchContactList.size() + "条）");
                                        searchAdapter.notifyDataSetChanged();
                                    }
                                    dataLoaded = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * 初始化收藏状态
     */
    private void initCollect() {
        Log.i("tag", "searchContactList.size():" + searchContactList.size());// 搜索列表
        Log.i("tag", "commonContactList.size():" + commonContactList.size());// 收藏列表
        // 先把所有搜索数据都标记为false，再判断它是否在收藏列表中
        for (int i = 0; i < searchContactList.size(); i++) {
            collectMap.put(i, false);
            // 根据用户ID是否在commonContactList中来判断是否被收藏
            for (int j = 0; j < commonContactList.size(); j++) {
                if (searchContactList.get(i).getId().equals(commonContactList.get(j).getCollectionId())) {
                    collectMap.put(i, true);
                }
            }
        }

    }

    /**
     * Appends one chip per entry of jsonarray to ll_add_person and updates the count label;
     * callers empty the strip first, since nothing here removes existing chips.
     */
    public void getAddPersonData() {

        // With no entries the loop never runs, so the label is set here from the strip's current
        // child count, 0 after the callers' removeAllViews.
        if (jsonarray.isEmpty()) {

            tv_add_person.setText("已添加（" + ll_add_person.getChildCount() + "人）");
        }

        for (int i = 0; i < jsonarray.size(); i++) {

            final JSONObject obj = jsonarray.getJSONObject(i);
            String name = obj.getString("name");
            String id = obj.getString("id");

            // Inflating with a null parent drops the layout parameters of the item's root element.
            final View itemView = LayoutInflater.from(this).inflate(R.layout.pb_addmember_item, null);
            LinearLayout ll_delete_person = (LinearLayout) itemView.findViewById(R.id.ll_delete_person);
            TextView tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            CircleImage circleImage = (CircleImage) itemView.findViewById(R.id.circleImage);

            tv_name.setText(name);
            // 加载照片
            UserUtil.displaySSOUserIcon(context, circleImage, id, name);

            ll_add_person.addView(itemView);

            // The label is set after each add, so it ends showing the number of chips in the
            // strip.
            tv_add_person.setText("已添加（" + ll_add_person.getChildCount() + "人）");

            ll_delete_person.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    ll_add_person.removeView(itemView);
                    // Removes the first entry equal to this object, so the strip and the array
                    // shrink by one together.
                    jsonarray.remove(obj);
                    tv_add_person.setText("已添加（" + ll_add_person.getChildCount() + "人）");

                }
            });
        }
    }

    // 特别关注
    private class CommonContactAdapter extends BaseAdapter {
        /**
         * The same list object as commonContactList, read live on each getView.
         */
        List<CommonContactBean> list;
        Context context;

        public CommonContactAdapter(List<CommonContactBean> list, Context context) {
            this.list = list;
            this.context = context;
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses row views through ViewHolder tags; the avatar listener is set again on every bind
         * so a recycled row opens the contact now shown in it.
         */
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.pb_fragment_common_contact_list_item,
                        null);
                holder.circleImage = (CircleImage) convertView.findViewById(R.id.circleImage);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_department = (TextView) convertView.findViewById(R.id.tv_department);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                final CommonContactBean info = list.get(position);
                holder.tv_name.setText(info.getCollectionName());
                holder.tv_department.setText(info.getCollectionDpartment());
                UserUtil.displaySSOUserIcon(holder.circleImage, info.getCollectionId(), info.getCollectionName());

                holder.circleImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(AddMemberActivity.this, ContactDetailActivity.class);
                        intent.putExtra("PERNR", info.getCollectionId());
                        intent.putExtra("PERNRNAME", info.getCollectionName());
                        // 打开详情页面
                        startActivityForResult(intent, 100);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    // 注销广播
    @Override
    public void onDestroy() {

        super.onDestroy();
        // Pairs with the registration in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        context.unregisterReceiver(reciverCollect);
    }

    /**
     * Caches the row views of the followed list so findViewById runs only when a row is first
     * inflated.
     */
    class ViewHolder {
        private CircleImage circleImage;
        private TextView tv_name;
        private TextView tv_department;
    }

    /**
     * Same as ViewHolder plus the follow checkbox shown on search rows.
     */
    class SearchViewHolder {

        private CircleImage circleImage;
        private TextView tv_name;
        private TextView tv_department;
        private CheckBox cb_collect;
    }

    /**
     * Search list adapter whose map is the same object as collectMap, so puts through map and
     * through collectMap change one shared map.
     */
    public class SearchAdapter extends BaseAdapter {
        private List<Contact> contacts;
        private Context context;
        private Map<Integer, Boolean> map;

        public SearchAdapter(List<Contact> contacts, Context context, Map<Integer, Boolean> map) {
            this.contacts = contacts;
            this.context = context;
            this.map = map;
        }

        public int getCount() {
            return contacts.size();
        }

        public Object getItem(int position) {
            return contacts.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds a search row and its follow checkbox; the checkbox starts from the map entry for
         * this position and a tap sends either a cancel or a follow request.
         */
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            final SearchViewHolder holder;
            if (convertView == null) {
                holder = new SearchViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.pb_common_contact_list_item, null);
                holder.circleImage = (CircleImage) convertView.findViewById(R.id.circleImage);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_department = (TextView) convertView.findViewById(R.id.tv_department);
                holder.cb_collect = (CheckBox) convertView.findViewById(R.id.cb_collect);
                convertView.setTag(holder);
            } else {
                holder = (SearchViewHolder) convertView.getTag();
            }
            try {
                final Contact info = contacts.get(position);
                holder.tv_name.setText(info.getName());
                holder.tv_department.setText(info.getDept_name());// 部门名称
                UserUtil.displaySSOUserIcon(holder.circleImage, info.getId(), info.getName());

                holder.cb_collect.setVisibility(View.VISIBLE);
                // The map must hold an entry for every position, which initCollect guarantees
                // after each load; the Boolean is unboxed here.
                holder.cb_collect.setChecked(collectMap.get(position));
                holder.cb_collect.setOnClickListener(new View.OnClickListener() {// 设置点击事件

                    @Override
                    public void onClick(View v) {
                        // The checkbox is disabled until the request returns, so a second tap
                        // cannot send a duplicate request; each callback re-enables it.
                        holder.cb_collect.setEnabled(false);
                        holder.cb_collect.setClickable(false);

                        try {
                            // Looks up the local row by contact id so the cancel path can delete
                            // it; a lookup error leaves commonContact as it was.
                            dbUtils = SysUtil.getDb("PhoneBookV4.CHDB");
                            commonContact = dbUtils.findById(CommonContactBean.class, info.getId());
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        // 是收藏 就 取消
                        if (map.get(position)) {
                            // The template's {openId} and {collectionId} placeholders are filled
                            // with the user id and the tapped contact's id.
                            String cancelcolect_url = SysUtil.getUrl("cancel_collect")
                                    .replace("{openId}", userId).replace("{collectionId}", info.getId());

                            HttpUtils httpUtils = SysUtil.getHttpUtils();
                            RequestParams params = new RequestParams();
                            params.addHeader("Content-Type", "application/json");

                            httpUtils.send(HttpRequest.HttpMethod.POST, cancelcolect_url, params, new RequestCallBack<String>() {
                                @Override
                                public void onFailure(HttpException error, String errorMsg) {
                                    error.printStackTrace();
                                    LogUtils.i("code：" + error.getExceptionCode() + ",异常信息：" + errorMsg);
                                    Toast.makeText(context, "取消收藏失败!", Toast.LENGTH_SHORT).show();
                                    // On failure the checkbox goes back to checked, matching the
                                    // map, which was not changed.
                                    holder.cb_collect.setChecked(true);
                                    holder.cb_collect.setEnabled(true);
                                    holder.cb_collect.setClickable(true);
                                }

                                @Override
                                public void onSuccess(ResponseInfo<String> response) {
                                    holder.cb_collect.setChecked(false);
                                    Toast.makeText(context, "取消收藏成功!", Toast.LENGTH_SHORT).show();
                                    // map and collectMap are the same object, so both puts store
                                    // the same entry.
                                    map.put(position, false);
                                    collectMap.put(position, false);
                                    tv_search_result.setVisibility(View.GONE);
                                    tv_result.setVisibility(View.VISIBLE);
                                    tv_result.setText("搜索结果（" + searchContactList.size() + "条）");
                                    listview_common_contact.setVisibility(View.GONE);

                                    // 更新特别关注列表
                                    if (NetWorkUtil.isConnect(context)) {
                                        loadCommonContact();
                                    } else {
                                        page = 0;
                                        new GetCommonContactTask().execute();
                                    }

                                    // 发送广播更新数据
                                    Intent intent = new Intent();
                                    intent.setAction("UPDATE_COMMON_CONTACT_DATA");
                                    try {
                                        // Only a row found by the lookup is deleted; the broadcast
                                        // is sent either way unless the delete throws.
                                        if (commonContact != null) {
                                            dbUtils.delete(commonContact);
                                        }
                                        // This broadcast carries no contactId or isCollected
                                        // extra, so in this activity's receiver no row id matches;
                                        // the map was already updated above.
                                        sendBroadcast(intent);
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                    }
                                    holder.cb_collect.setEnabled(true);
                                    holder.cb_collect.setClickable(true);

                                }
                            });

                        } else {// 未收藏就收藏
                            // Only {openId} is filled here; the contact is sent in the JSON body
                            // instead.
                            String addcolect_url = SysUtil.getUrl("add_collect")
                                    .replace("{openId}", userId);
                            HttpUtils httpUtils = SysUtil.getHttpUtils();
                            JSONObject object = new JSONObject();
                            object.put("collectionId", info.getId());// 被收藏信息联系人ID

                            object.put("collectionName", info.getName());// 被收藏信息姓名
                            object.put("collectionDpartment", info.getDept_name());// 被收藏信息部门

                            RequestParams params = ToolUtils.getLoginJsonParams(object.toString());
                            httpUtils.send(HttpRequest.HttpMethod.POST, addcolect_url, params, new RequestCallBack<String>() {
                                @Override
                                public void onFailure(HttpException error, String errorMsg) {
                                    error.printStackTrace();
                                    String msg = "收藏失败！请稍后再试";
                                    try {
                                        // The server may return an "info" field in the error body;
                                        // if parsing fails the default failure message is kept.
                                        JSONObject jsonObject = JSONObject.parseObject(errorMsg);
                                        msg = jsonObject.getString("info");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                        holder.cb_collect.setChecked(false);
                                        holder.cb_collect.setEnabled(true);
                                        holder.cb_collect.setClickable(true);
                                    }
                                }

                                @Override
                                public void onSuccess(ResponseInfo<String> response) {
                                    holder.cb_collect.setChecked(true);
                                    Toast.makeText(context, "收藏成功!", Toast.LENGTH_SHORT).show();
                                    map.put(position, true);
                                    collectMap.put(position, true);
                                    tv_search_result.setVisibility(View.GONE);
                                    tv_result.setVisibility(View.VISIBLE);
                                    tv_result.setText("搜索结果（" + searchContactList.size() + "条）");
                                    listview_common_contact.setVisibility(View.GONE);
                                    // 更新特别关注列表
                                    if (NetWorkUtil.isConnect(context)) {
                                        loadCommonContact();
                                    } else {
                                        page = 0;
                                        new GetCommonContactTask().execute();
                                    }

                                    // 发送广播更新数据
                                    Intent intent = new Intent();
                                    intent.setAction("UPDATE_COMMON_CONTACT_DATA");

                                    // A local row is saved so the offline path lists the new
                                    // follow without a server call.
                                    commonContact = new CommonContactBean();
                                    commonContact.setCollectionId(info.getId());
                                    commonContact.setCollectionName(info.getName());
                                    commonContact.setCollectionDpartment(info.getDept_name());
                                    try {
                                        // The table is created on demand, since a fresh database
                                        // may not have it before the first follow.
                                        dbUtils.createTableIfNotExist(CommonContactBean.class);
                                        dbUtils.save(commonContact);
                                        sendBroadcast(intent);
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                    }
                                    holder.cb_collect.setEnabled(true);
                                    holder.cb_collect.setClickable(true);

                                }
                            });

                        }
                        Log.i("tag", contacts.get(position).getName() + "=====" + map.get(position));
                        // Runs right after the request is sent, before either callback, so the row
                        // is rebound from the map as it stood before the tap.
                        notifyDataSetChanged();
                    }
                });

                // 点击头像进入详情页面
                holder.circleImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Request code 110 routes the detail page's result to the branch that
                        // updates this search row's checkbox.
                        Intent intent = new Intent(AddMemberActivity.this, ContactDetailActivity.class);
                        intent.putExtra("PERNR", info.getId());
                        intent.putExtra("PERNRNAME", info.getName());
                        // 打开详情页面
                        startActivityForResult(intent, 110);
                    }
                });
                convertView.setTag(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Reads followed contacts from the local table off the UI thread and fills commonContactList
     * on it; a database error returns null and onPostExecute then changes nothing.
     */
    private class GetCommonContactTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object[] params) {
            Log.i("xyy", "kakaka");
            Map<String, Object> map = null;
            try {
                dbUtils = SysUtil.getDb("PhoneBookV4.CHDB");
                List<CommonContactBean> listAll = dbUtils.findAll(CommonContactBean.class);

                // limit and offset give one page: with page 0 and pageSize 200 the rows at offsets
                // 0 to 199 are read.
                List<CommonContactBean> lists = dbUtils.findAll(Selector.from(CommonContactBean.class).limit(pageSize)
                        .offset(page * pageSize));

                map = new HashMap<String, Object>();
                // count is the number of all stored rows, taken before the exclusions in
                // onPostExecute.
                map.put("count", listAll.size());
                map.put("lists", lists);
            } catch (Exception e) {
                map = null;
            }
            return map;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result != null) {
                try {
                    Map<String, Object> map = (Map<String, Object>) result;
                    List<CommonContactBean> lists = (List<CommonContactBean>) map.get("lists");
                    int count = Integer.parseInt(map.get("count").toString());
                    // Only the first page clears the list; a later page would be appended to what
                    // is shown.
                    if (page == 0) {
                        commonContactList.clear();
                    }

                    for (CommonContactBean bean : lists) {
                        if (flag && tab && userId.equals(bean.getCollectionId())) {
                            continue;
                        }
                        if (!flag && sponsorId != null && sponsorId.equals(bean.getCollectionId())) {
                            continue;
                        }
                        commonContactList.add(bean);
                    }
                    commonContactAdapter.notifyDataSetChanged();
                    // The header shows the stored row count from doInBackground, which includes
                    // rows the checks above skipped.
                    tv_search_result.setText("特别关注（" + count + "人）");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Applies a follow change sent by broadcast to the matching search rows, using the contactId
     * and isCollected extras; a missing isCollected reads as false.
     */
    public class ReciverCollect extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("UPDATE_COMMON_CONTACT_DATA")) {
                // Guards against a broadcast arriving before the list or adapter is set up.
                if (searchContactList == null || searchAdapter == null)
                    return;
                String contactId = intent.getStringExtra("contactId");
                boolean isCollected = intent.getBooleanExtra("isCollected", false);
                for (int i = 0; i < searchContactList.size(); i++) {
                    if (searchContactList.get(i).getId().equals(contactId)) {
                        collectMap.put(i, isCollected);
                        searchAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * AnimationDrawable.start has no effect while the animation runs, so it is stopped first to
     * restart from the first frame; passing false only stops it.
     */
    private void startAnimation(boolean start) {
        if (animationDrawable.isRunning()) {
            animationDrawable.stop();
        }
        if (start) {
            animationDrawable.start();
        }
    }
}
