/*
 * Runs a phone book search screen that finds either people, through a paged HTTP query, or
 * organizations, through a paged query on a local database, and shows matches in a list that loads
 * more rows when scrolled. The search button in onClick records the chosen type and keyword,
 * resets paging and the result lists, then calls getData for people or seartOrg for organizations;
 * the list's load listener calls the same routines again with the next page. Results go into lists
 * that the adapters share by reference, so each load only appends and notifies. Past keywords are
 * stored per user and shown whenever the search field is empty, and a generation counter drops
 * replies that belong to an earlier search.
 */
package com.syvovio.camp.product.phonebook.main.search;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.syvovio.camp.product.phonebook.bean.Contact;
import com.syvovio.camp.product.phonebook.bean.ORGBean;
import com.syvovio.camp.product.phonebook.bean.SearchHistoryBean;
import com.syvovio.camp.product.phonebook.main.contact.ContactDetailActivity;
import com.syvovio.camp.product.phonebook.main.group.GroupContactActivity;
import com.syvovio.camp.product.phonebook.widget.AutomaticLoadListView;
import com.syvovio.camp.product.phonebook.widget.SearchTypePopWindow;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps the state of one search session: the search branch of onClick resets it, the list's load
 * listener advances it, and the HTTP callbacks and the local queries fill it in.
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.listView1)
    private AutomaticLoadListView listView;
    /**
     * Page number for the people search, 1-based: the first request asks for page 1 and each later
     * scroll load increments it before asking again.
     */
    private int index = 1;
    /**
     * Page number for the organization search, 0-based, because seartOrg turns it into a row
     * offset of ORGpage * size.
     */
    private int ORGpage = 0;
    @ViewInject(R.id.iv_loading)
    ImageView iv_loading;
    private SearchAdapter searchAdapter;
    private ORGSearchAdapter orgSearchAdapter;
    private List<Contact> contacts = new ArrayList<Contact>();
    private List<ORGBean> orglist = new ArrayList<ORGBean>();
    @ViewInject(R.id.tv_delete_history)
    private TextView tv_delete_history;
    @ViewInject(R.id.tv_history_tip)
    private TextView tv_history_tip;
    @ViewInject(R.id.listview_history)
    private ListView listview_history;
    @ViewInject(R.id.l_tip)
    private LinearLayout l_tip;
    @ViewInject(R.id.tv_search_result)
    private TextView tv_result;
    @ViewInject(R.id.rl_tip)
    private RelativeLayout rl_tip;
    private List<SearchHistoryBean> historyList = new ArrayList<SearchHistoryBean>();
    private HistoryAdapter historyAdapter;
    @ViewInject(R.id.iv_back)
    private ImageView iv_back;
    @ViewInject(R.id.tv_search)
    private TextView tv_search;
    @ViewInject(R.id.editText1)
    private EditText et_search;
    @ViewInject(R.id.ll_search_type)
    private LinearLayout ll_search_type;
    @ViewInject(R.id.tv_search_type)
    private TextView tv_search_type;
    private SharedPreferences preferences;
    private String userId;
    private String commonContactArray;
    /**
     * Type label copied from tv_search_type when a search starts, so scroll loads keep the
     * original type even if the user picks another type in the popup afterwards.
     */
    private String searchType;
    /**
     * Keyword copied from the field when a search starts; getData and seartOrg read this value
     * rather than the live field, so editing the text later does not change which query the next
     * page continues.
     */
    private String searchKeyword = "";
    /**
     * Incremented on every search. getData copies it into each request, and a reply whose copy no
     * longer matches is ignored, so a slow answer to an old keyword cannot append rows to the new
     * result list.
     */
    private int searchGeneration = 0;

    /**
     * False while a people request is running. The load listener only asks for the next contact
     * page when this is true, which keeps two requests from fetching the same page at once. Every
     * completion path of a current request sets it back to true.
     */
    private boolean dataLoaded = true;

    private AnimationDrawable animationDrawable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pb_activity_search);
        preferences = SysUtil.getSp(context);
        userId = preferences.getString("USER_ID", "");
        commonContactArray = getIntent().getStringExtra("commonContactArray");
        // The cast requires the loading image's background to be an AnimationDrawable;
        // startAnimation later starts and stops this one instance.
        animationDrawable = (AnimationDrawable) iv_loading.getBackground();

        iv_back.setOnClickListener(this);
        tv_search.setOnClickListener(this);
        tv_delete_history.setOnClickListener(this);
        ll_search_type.setOnClickListener(this);

        //只显示布局
        rl_tip.setVisibility(View.VISIBLE);
        // The search button stays disabled until the field holds text; the watcher below turns it
        // on and off as the length changes.
        tv_search.setEnabled(false);

        // The watcher uses historyAdapter, which is only assigned further down in onCreate, so it
        // must not fire before that point; it runs only when the text changes.
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field hides the results and reloads the saved keywords from the
                // database, so history that searches have added since the screen opened is shown
                // too.
                if (s.length() <= 0) {
                    tv_search.setEnabled(false);
                    listView.setVisibility(View.GONE);
                    tv_result.setVisibility(View.GONE);
                    try {
                        // The list is cleared before refilling, or every time the field empties
                        // the same keywords would be appended again.
                        historyList.clear();
                        List<SearchHistoryBean> listtemp = SysUtil.getDb("TouchCV3.CHDB")
                                .findAll(Selector.from(SearchHistoryBean.class).where("userId", "=", userId).orderBy("searchTime", true));
                        if (listtemp != null) {
                            historyList.addAll(listtemp);
                            if (historyList.size() > 0) {
                                historyAdapter.notifyDataSetChanged();
                                rl_tip.setVisibility(View.GONE);
                                listview_history.setVisibility(View.VISIBLE);
                                tv_delete_history.setVisibility(View.VISIBLE);
                                tv_history_tip.setVisibility(View.VISIBLE);
                            } else {
                                rl_tip.setVisibility(View.VISIBLE);
                                listview_history.setVisibility(View.GONE);
                                tv_delete_history.setVisibility(View.GONE);
                                tv_history_tip.setVisibility(View.GONE);
                            }
                            // Once five or more keywords are shown, the history list is given a
                            // fixed height instead of its layout height, and the rows beyond that
                            // height scroll inside it.
                            if (historyList.size() >= 5) {
                                LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) listview_history.getLayoutParams();
                                linearParams.height = 615;
                                listview_history.setLayoutParams(linearParams);
                            }
                        }
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any non-empty text enables the button, including text that is only spaces.
                    tv_search.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        //限制输入长度（GB18030 字节数不超过 20）
        InputFilter inputFilter = new InputFilter() {

            // Measures the text already in the field and the incoming text in GB18030 bytes, each
            // trimmed, and refuses the edit when the sum passes 20. GB18030 takes 2 bytes per
            // Chinese character and 1 per ASCII letter, so 10 Chinese or 20 English characters
            // both reach 20, as the toast says. dest is measured without the range dstart..dend
            // that the edit replaces.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                try {
                    // Example: dest "abcdef" with the edit replacing positions 2 to 4 by "xy"
                    // gives kept "abef", 4 bytes, plus 2 bytes for the source, 6 in all, well
                    // under the limit. Because both parts are trimmed, leading and trailing spaces
                    // are not counted.
                    String kept = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length()).toString();
                    int destLen = kept.trim().getBytes("GB18030").length;
                    int sourceLen = source.toString().trim().getBytes("GB18030").length;
                    Log.e("filter", String.valueOf((destLen + sourceLen)));
                    if ((destLen + sourceLen) > 20) {
                        Toast.makeText(SearchActivity.this, "中文不得超过10个字，\n英文不得超过20个字!", Toast.LENGTH_LONG).show();
                        // Returning an empty string drops the whole incoming text, so a paste that
                        // would pass the limit inserts nothing at all; it is not cut down to fit.
                        source = "";
                    } else if (source.length() < 1) {
                        // An empty source with a non-empty range is a deletion; returning an empty
                        // string lets the range be removed as typed.
                        if (dend - dstart >= 1) {
                            source = "";
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // If the charset cannot be used, every edit is refused, so the field cannot
                    // take text at all.
                    source = "";
                }
                return source;
            }
        };
        et_search.setFilters(new InputFilter[]{inputFilter});

        listView.setOnLoadListener(new AutomaticLoadListView.OnLoadListener() {
            @Override
            public void onLoad() {

                // Contact pages are fetched only while no request is in flight; organization pages
                // are read from the local database at once, so that branch needs no such guard.
                if ("联系人".equals(searchType) && dataLoaded == true) {
                    index++;
                    getData(index, 20);
                } else if ("组织".equals(searchType)) {
                    ORGpage++;
                    //读取本地数据库
                    try {
                        // Page number 1 here means rows 21 to 40 when the page size is 20 (offset
                        // 1 * 20), because the first search read page 0.
                        List<ORGBean> groupList = seartOrg(ORGpage, 20);
                        orglist.addAll(groupList);

                        DbUtils dbUtils = SysUtil.getDb("PhoneBookV4.CHDB");
                        // Counts every matching organization so the list can tell whether the rows
                        // loaded so far are all of them; the count query runs again on each scroll
                        // load.
                        int listAllSize = dbUtils.findAll(Selector.from(ORGBean.class).where(WhereBuilder.b("org_name", "like", "%" + searchKeyword + "%"))).size();
                        if (listAllSize == -1) {
                            listView.onLoadfailed();
                            orgSearchAdapter.notifyDataSetChanged();
                            tv_result.setText("当前显示条数：" + orglist.size());
                        } else if (orglist.size() == listAllSize) {
                            listView.onNoMoreData();
                            orgSearchAdapter.notifyDataSetChanged();
                            tv_result.setText("当前显示条数：" + orglist.size());
                        } else {
                            listView.onLoadComplete();
                            orgSearchAdapter.notifyDataSetChanged();
                            tv_result.setText("当前显示条数：" + orglist.size());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        listView.onLoadfailed();
                    }
                }
            }
        });

        // The adapter wraps historyList itself, so the clear and addAll calls on that list
        // followed by notifyDataSetChanged are all the refresh it needs.
        historyAdapter = new HistoryAdapter(historyList, context);
        listview_history.setAdapter(historyAdapter);
        listview_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Filling the field with a past keyword fires the watcher, which enables the
                // search button; the search still has to be started by tapping it.
                et_search.setText(historyList.get(i).getKeyWord());
                et_search.setSelection(et_search.getText().toString().length());
            }
        });
        // Shows the stored keywords when the screen opens, the same way the watcher does when the
        // field is emptied.
        try {
            List<SearchHistoryBean> listtemp = SysUtil.getDb("TouchCV3.CHDB")
                    .findAll(Selector.from(SearchHistoryBean.class).where("userId", "=", userId).orderBy("searchTime", true));
            if (listtemp != null) {
                historyList.addAll(listtemp);
                if (historyList.size() > 0) {
                    historyAdapter.notifyDataSetChanged();
                    rl_tip.setVisibility(View.GONE);
                    listview_history.setVisibility(View.VISIBLE);
                    tv_delete_history.setVisibility(View.VISIBLE);
                    tv_history_tip.setVisibility(View.VISIBLE);
                } else {
                    rl_tip.setVisibility(View.VISIBLE);
                    listview_history.setVisibility(View.GONE);
                    tv_delete_history.setVisibility(View.GONE);
                    tv_history_tip.setVisibility(View.GONE);
                }
                if (historyList.size() >= 5) {
                    LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) listview_history.getLayoutParams();
                    linearParams.height = 615;//控件的高强制设成615
                    listview_history.setLayoutParams(linearParams); //使设置好的布局参数应用到控件

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_search:
                //收键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is closed first so it does not cover the spinner and the results.
                imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);

                //清空列表
                contacts.clear();
                orglist.clear();
                // Paging restarts for each new search: people from page 1, organizations from page
                // 0.
                index = 1;
                ORGpage = 0;
                // Bumping the generation before any request is sent makes the replies to the
                // previous search stale.
                searchGeneration++;
                // The type and keyword are copied here, once per search, and every later page of
                // this search uses these copies.
                searchType = tv_search_type.getText().toString();
                searchKeyword = et_search.getText().toString();
                //隐藏结果
                tv_result.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);

                //开始展示动画
                l_tip.setVisibility(View.VISIBLE);
                startAnimation(true);
                rl_tip.setVisibility(View.GONE);

                listview_history.setVisibility(View.GONE);
                tv_delete_history.setVisibility(View.GONE);
                tv_history_tip.setVisibility(View.GONE);

                // The branch follows the text of the type label, so it has to match the labels the
                // popup copies into tv_search_type exactly; any other text loads nothing.
                if (tv_search_type.getText().toString().equals("联系人")) {
                    searchAdapter = new SearchAdapter(contacts, this);
                    listView.setDivider(null);
                    listView.setDividerHeight(0);
                    listView.setAdapter(searchAdapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent intent = new Intent(SearchActivity.this, ContactDetailActivity.class);
                            // Positions in the list match positions in contacts because the
                            // adapter shows that same list.
                            intent.putExtra("PERNR", contacts.get(position).getId());
                            intent.putExtra("PERNRNAME", contacts.get(position).getName());
                            startActivity(intent);
                        }
                    });

                    // The first page is requested here; later pages come from the load listener
                    // with index.
                    getData(1, 20);
                } else if (tv_search_type.getText().toString().equals("组织")) {

                    orgSearchAdapter = new ORGSearchAdapter(orglist, this);
                    listView.setDivider(null);
                    listView.setDividerHeight(0);
                    listView.setAdapter(orgSearchAdapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent intent = new Intent(SearchActivity.this, GroupContactActivity.class);
                            // The group screen receives the organization's name and id together
                            // with the contact array this screen got in its intent.
                            intent.putExtra("groupName", orglist.get(position).getOrg_name());
                            intent.putExtra("groupId", orglist.get(position).getOrg_id());
                            intent.putExtra("commonContactArray", commonContactArray.toString());
                            intent.putExtra("flag", true);
                            startActivity(intent);
                        }
                    });

                    //读取本地数据库
                    try {
                        // Organizations are read from the local database in the same call, so the
                        // spinner is stopped right after this read instead of in a callback.
                        List<ORGBean> groupList = seartOrg(0, 20);
                        orglist.addAll(groupList);
                        listView.setVisibility(View.VISIBLE);
                        tv_result.setVisibility(View.VISIBLE);
                        l_tip.setVisibility(View.GONE);
                        startAnimation(false);
                        DbUtils dbUtils = SysUtil.getDb("PhoneBookV4.CHDB");
                        // This count uses the live field text, which at this moment is the same as
                        // searchKeyword because both were read in this same click.
                        int listAllSize = dbUtils.findAll(Selector.from(ORGBean.class).where(WhereBuilder.b("org_name", "like", "%" + et_search.getText().toString() + "%"))).size();
                        if (listAllSize == -1) {
                            listView.onLoadfailed();
                            orgSearchAdapter.notifyDataSetChanged();
                            tv_result.setText("当前显示条数：" + orglist.size());
                        } else if (orglist.size() == listAllSize) {
                            listView.onNoMoreData();
                            orgSearchAdapter.notifyDataSetChanged();
                            tv_result.setText("当前显示条数：" + orglist.size());
                        } else {

                            listView.onLoadComplete();
                            orgSearchAdapter.notifyDataSetChanged();
                            tv_result.setText("当前显示条数：" + orglist.size());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        listView.setVisibility(View.VISIBLE);
                        tv_result.setVisibility(View.VISIBLE);
                        l_tip.setVisibility(View.GONE);
                        startAnimation(false);
                        listView.onLoadfailed();
                        orgSearchAdapter.notifyDataSetChanged();
                        tv_result.setText("搜索结果：");
                    }
                }
                // History stores the keyword trimmed, while the search itself used the untrimmed
                // text; a keyword that is only spaces is searched but never saved.
                String keyWords = et_search.getText().toString().trim();
                if (!TextUtils.isEmpty(keyWords)) {
                    searchHistory(keyWords);
                }
                break;

            case R.id.ll_search_type:
                // The popup sets tv_search_type to the text of the option picked; that text then
                // decides the branch of the next search.
                final SearchTypePopWindow searchTypePopWindow = new SearchTypePopWindow(this);
                searchTypePopWindow.showPopupWindow(iv_back);
                final TextView contact = (TextView) searchTypePopWindow.getContentView().findViewById(R.id.contact);
                final TextView struct = (TextView) searchTypePopWindow.getContentView().findViewById(R.id.struct);

                contact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tv_search_type.setText(contact.getText().toString());
                        searchTypePopWindow.dismiss();
                    }
                });
                struct.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tv_search_type.setText(struct.getText().toString());
                        searchTypePopWindow.dismiss();
                    }
                });
                break;
            case R.id.tv_delete_history:
                try {
                    historyList.clear();
                    DbUtils db = SysUtil.getDb("TouchCV3.CHDB");
                    // Deletes only this user's keywords, matching the userId filter that every
                    // history query uses.
                    db.delete(SearchHistoryBean.class, WhereBuilder.b("userId", "=", userId));
                    historyAdapter.notifyDataSetChanged();
                    rl_tip.setVisibility(View.VISIBLE);
                    listview_history.setVisibility(View.GONE);
                    tv_delete_history.setVisibility(View.GONE);
                    tv_history_tip.setVisibility(View.GONE);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    /**
     * Requests one page of people from the server and appends the matches to contacts. The page
     * and size go into the query string; whatever the outcome, the spinner stops and the list
     * shows its result state.
     */
    public void getData(int page, int pageSize) {


        // All spaces are removed, not just trimmed: "张 三" is sent as "张三".
        String inputString = searchKeyword.replaceAll(" ", "");
        String oucode = "";


        // Cleared before any early return; each exit path below sets it back to true.
        dataLoaded = false;
        // Without a network connection no request is sent; the list shows its bad-network state
        // and the rows already loaded stay on screen.
        if (!NetWorkUtil.isConnect(context)) {
            listView.setVisibility(View.VISIBLE);
            tv_result.setVisibility(View.VISIBLE);
            l_tip.setVisibility(View.GONE);
            startAnimation(false);
            listView.onBadNet();
            tv_result.setText("搜索结果：");
            searchAdapter.notifyDataSetChanged();
            dataLoaded = true;
            return;
        }

        // A keyword containing any of these characters never reaches the server; the list reports
        // zero results at once.
        if (inputString.contains("%") || inputString.contains("‘") || inputString.contains("^") || inputString.contains("`") || inputString.contains("&") || inputString.contains("|") || inputString.contains("#") || inputString.contains("+") || inputString.contains("﹨") || inputString.contains("＼") || inputString.contains("\\") || inputString.contains("<") || inputString.contains(">") || inputString.contains("_") || inputString.contains("\"")) {
            listView.setVisibility(View.VISIBLE);
            tv_result.setVisibility(View.VISIBLE);
            l_tip.setVisibility(View.GONE);
            startAnimation(false);
            listView.onNoMoreData();
            tv_result.setText("当前显示条数：" + "0");
            searchAdapter.notifyDataSetChanged();
            dataLoaded = true;
            return;
        }

        // The generation is captured before sending so the callbacks can compare it with the
        // current one when they run.
        final int generation = searchGeneration;
        HttpUtils httpUtils = SysUtil.getHttpUtils();
        // oucode is always empty here, so the server receives the parameter with no value.
        httpUtils.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("search") + "?page_num=" + page + "&curr_num=" + pageSize + "&value=" + inputString + "&oucode=" + oucode, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException arg0, String arg1) {
                arg0.printStackTrace();
                // The stack trace is printed even for stale replies, but only the current search
                // may change the screen.
                if (generation != searchGeneration) {
                    return;
                }

                listView.setVisibility(View.VISIBLE);
                tv_result.setVisibility(View.VISIBLE);
                l_tip.setVisibility(View.GONE);
                startAnimation(false);
                listView.onLoadfailed();
                searchAdapter.notifyDataSetChanged();
                tv_result.setText("搜索结果：");

                dataLoaded = true;

            }

            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                // A stale success is dropped before parsing, so its rows never reach contacts.
                if (generation != searchGeneration) {
                    return;
                }
                try {
                    // The reply is expected to wrap the count and the rows in a "message" object;
                    // a missing field or non-JSON text throws and lands in the catch below, which
                    // shows the load-failed state.
                    JSONObject object = JSONObject.parseObject(arg0.result).getJSONObject("message");
                    String total = object.getString("total");
                    JSONArray jsonArray = object.getJSONArray("Data");

                    // total is compared as text, so only the exact string "0" takes this branch;
                    // other totals go on to be parsed as integers below.
                    if (total.equals("0")) {
                        listView.setVisibility(View.VISIBLE);
                        tv_result.setVisibility(View.VISIBLE);
                        l_tip.setVisibility(View.GONE);
                        startAnimation(false);
                        listView.onNoMoreData();
                        tv_result.setText("当前显示条数：" + 0);
                        searchAdapter.notifyDataSetChanged();
                        dataLoaded = true;
                    } else {
                        // Each row becomes a Contact built from fixed keys; a key missing from a
                        // row leaves that field null rather than failing.
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            Contact contact = new Contact();
                            contact.setName(obj.getString("SNAME"));
                            contact.setId(obj.getString("PERNR"));
                            contact.setPositon(obj.getString("Postion"));
                            contact.setDept_id(obj.getString("OU_CODE"));
                            contact.setDept_name(obj.getString("OU"));
                            contacts.add(contact);
                        }

                        listView.setVisibility(View.VISIBLE);
                        tv_result.setVisibility(View.VISIBLE);
                        l_tip.setVisibility(View.GONE);
                        startAnimation(false);
                        // Paging ends when the rows collected over all pages equal the server's
                        // total. Example: total 45 with 20 per page gives 20, then 40, then 45,
                        // and the third page shows the end state. A total that is not a number
                        // throws and is handled by the catch.
                        if (contacts.size() == Integer.parseInt(total)) {
                            listView.onNoMoreData();
                            tv_result.setText("当前显示条数：" + contacts.size());
                            searchAdapter.notifyDataSetChanged();
                        } else {
                            listView.onLoadComplete();
                            tv_result.setText("当前显示条数：" + contacts.size());
                            searchAdapter.notifyDataSetChanged();
                        }
                        dataLoaded = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listView.setVisibility(View.VISIBLE);
                    tv_result.setVisibility(View.VISIBLE);
                    l_tip.setVisibility(View.GONE);
                    startAnimation(false);
                    listView.onLoadfailed();
                    searchAdapter.notifyDataSetChanged();
                    tv_result.setText("搜索结果：");
                    dataLoaded = true;
                }
            }
        });
    }

    /**
     * Renders one row per contact from the list it was built with, which is the activity's
     * contacts list, so rows appended there appear after notifyDataSetChanged.
     */
    public class SearchAdapter extends BaseAdapter {

        private List<Contact> contacts;
        private Context context;


        public SearchAdapter(List<Contact> contacts, Context context) {
            this.contacts = contacts;
            this.context = context;
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The ViewHolder constructor stores itself as the view's tag, which is why getTag
            // below returns a holder both for new and for recycled views.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.pb_search_listview_item, null);
                new ViewHolder(convertView);
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            UserUtil.displaySSOUserIcon(viewHolder.circleImage, contacts.get(position).getId(), contacts.get(position).getName());
            viewHolder.tv_name.setText(contacts.get(position).getName());
            viewHolder.tv_department.setText(contacts.get(position).getDept_name());
            // A department text of exactly "[]" hides the line. Visibility is set in both branches
            // because a recycled row may still be hidden from an earlier contact.
            if (viewHolder.tv_department.getText().toString().equals("[]")) {
                viewHolder.tv_department.setVisibility(View.GONE);
            } else {
                viewHolder.tv_department.setVisibility(View.VISIBLE);

            }
            return convertView;
        }

        /**
         * Looks up the row's views once and attaches itself to the row with setTag, so recycled
         * rows skip the lookups.
         */
        class ViewHolder {
            private CircleImage circleImage;
            private TextView tv_name;
            private TextView tv_department;

            public ViewHolder(View v) {
                circleImage = (CircleImage) v.findViewById(R.id.circleImage);
                tv_name = (TextView) v.findViewById(R.id.tv_name);
                tv_department = (TextView) v.findViewById(R.id.tv_department);
                v.setTag(this);
            }
        }
    }

    /**
     * Shows the saved keywords from the list it was built with, which is historyList.
     */
    private class HistoryAdapter extends BaseAdapter {
        List<SearchHistoryBean> list;
        Context context;

        public HistoryAdapter(List<SearchHistoryBean> list, Context context) {
            this.list = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View contentView, ViewGroup viewGroup) {

            // A new row builds its holder and stores it as the tag; a recycled row takes the
            // holder back from the tag.
            ViewHolder holder = null;
            if (contentView == null) {
                holder = new ViewHolder();
                contentView = LayoutInflater.from(context).inflate(R.layout.pb_history_item, null);
                holder.keyword = (TextView) contentView.findViewById(R.id.ft_search_history);
                contentView.setTag(holder);
            } else {
                holder = (ViewHolder) contentView.getTag();
            }
            holder.keyword.setText(list.get(i).getKeyWord());
            return contentView;
        }

        class ViewHolder {
            private TextView keyword;
        }
    }

    /**
     * Saves a keyword for the current user with the current time. Any older row with the same user
     * and keyword is deleted first, so each keyword is stored once and, since the history queries
     * sort by searchTime with the newest first, a repeated search moves it to the top.
     */
    private void searchHistory(String keyWords) {
        DbUtils dbUtils;
        try {
            dbUtils = SysUtil.getDb("TouchCV3.CHDB");
            // Both conditions are needed: matching on keyword alone would also delete the same
            // keyword saved by other users.
            dbUtils.delete(SearchHistoryBean.class, WhereBuilder.b("userId", "=", userId).and("keyWord", "=", keyWords));
            SearchHistoryBean historyBean = new SearchHistoryBean();
            historyBean.setUserId(userId);
            historyBean.setKeyWord(keyWords);
            historyBean.setSearchTime(new Date());
            dbUtils.save(historyBean);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one page of organizations whose names contain searchKeyword, read from the local
     * database with limit size and offset ORGpage * size; for example, page 2 with size 20 skips
     * 40 rows and returns rows 41 to 60. If the query throws, the error is printed and null is
     * returned.
     */
    private List<ORGBean> seartOrg(int ORGpage, int size) {
        DbUtils dbUtils = SysUtil.getDb("PhoneBookV4.CHDB");
        List<ORGBean> list = null;
        try {
            try {
                List<ORGBean> listAll = dbUtils.findAll(Selector.from(ORGBean.class).where(WhereBuilder.b("org_name", "like", "%" + searchKeyword + "%")));
                LogUtils.i("listAllSize----------->" + listAll.size());
                // Only this second query makes up the result; the first one above serves the size
                // that is logged.
                list = dbUtils.findAll(Selector.from(ORGBean.class).where(WhereBuilder.b("org_name", "like", "%" + searchKeyword + "%")).limit(size).offset(ORGpage * size));
                LogUtils.i("listBackSize----------->" + list.size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {

        }
        return list;
    }

    /**
     * Renders one row per organization, showing only its name, from the list it was built with,
     * which is orglist.
     */
    public class ORGSearchAdapter extends BaseAdapter {

        private List<ORGBean> orglist;
        private Context context;

        public ORGSearchAdapter(List<ORGBean> orglist, Context context) {
            this.orglist = orglist;
            this.context = context;
        }

        @Override
        public int getCount() {
            return orglist.size();
        }

        @Override
        public Object getItem(int position) {
            return orglist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // As in SearchAdapter, the ViewHolder constructor tags the row with itself, so getTag
            // works for new and for recycled rows.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.pb_search_listview_item_org, null);
                new ViewHolder(convertView);
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.tv1.setText(orglist.get(position).getOrg_name());
            return convertView;
        }

        class ViewHolder {
            private TextView tv1;

            public ViewHolder(View v) {
                tv1 = (TextView) v.findViewById(R.id.textView1);
                v.setTag(this);
            }
        }
    }

    /**
     * Stops the loading animation if it is running, then starts it again only when b is true, so
     * true always plays it from the start and false leaves it stopped.
     */
    private void startAnimation(boolean b) {
        if (animationDrawable.isRunning())
            animationDrawable.stop();
        if (b) {
            animationDrawable.start();
        }
    }
}
