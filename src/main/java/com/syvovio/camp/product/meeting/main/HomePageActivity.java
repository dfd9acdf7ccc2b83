/*
 * Drives the meeting home screen: a pull-to-refresh meeting list whose header row shows three
 * counters and the date of the top meeting, plus a popup that switches the list between the
 * waiting mode (flag 1) and the sponsor mode (flag 5). getConferenceCount and getData post JSON to
 * the "hy_count" and "hy_list" endpoints. Their callbacks store the results in fields and then
 * either post Handler messages or call getDataFromJson, which rewrites wait_list, the list the
 * adapter was built on. current_page, totalPages and confer_flag carry the paging state between
 * pull-down, pull-up and mode switches. The static isRefresh flag is set whenever another screen
 * is opened, which makes onStop empty the list and onResume reload page 1 of the waiting list.
 */
package com.syvovio.camp.product.meeting.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.modules.PullToRefreshView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.product.meeting.adapter.ConferenceAdapter;
import com.syvovio.camp.product.meeting.bean.Conferencelist;
import com.syvovio.camp.product.meeting.bean.ParseConferenceList;
import com.syvovio.camp.product.meeting.service.MeetingMessageService;
import com.syvovio.camp.product.task.utils.Cst;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 会议首页
 */

public class HomePageActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
   /* 左上角的返回键*/
    private ImageView homepageTitleLeft;
    /*右上角的会议标记*/
    private ImageView homepageTitleRight;

    private LinearLayout historyLiner;
    private RelativeLayout show_info;

    private final String TAG = "HY";
    private Intent intent = null;
    /**
     * Passed to the ConferenceAdapter in onCreate; this class afterwards only clears it, refills
     * it or appends to it. List position p maps to index p - 1 here because of the header row.
     */
    private ArrayList<Conferencelist> wait_list = new ArrayList<Conferencelist>();
    private ArrayList<Conferencelist> cache_data = new ArrayList<Conferencelist>();
    /**
     * Counters from the hy_count response, kept as strings and parsed to int only when the Handler
     * renders them; they stay "0" until the first successful response.
     */
    private String rank_count = "0";
    private String invited_count = "0";
    private String waitting_count = "0";
    /**
     * Today's date as the 11-character prefix yyyy年MM月dd日, compared with meeting start dates
     * reformatted by DateFormatString to decide whether to show the "今日会议" label.
     */
    String current_time;

    private HashMap<String, String> cacheCount;

    private ListView confer_list;
    private PullToRefreshView pullToRefreshView;
    private ConferenceAdapter adapter;

    //会议列表头部信息
    private LayoutInflater headerInflater;
    private LinearLayout headerView;
    private LinearLayout invitRel;
    private TextView invitCount;
    private LinearLayout waittingRel;
    private TextView waitingCount;
    private LinearLayout rankRel;
    private TextView rankCount;
    private TextView ISponsorMeeting;
    private TextView todayConferceTime;
    private TextView headerTodayConferce;
    private TextView sponsorMeeting;
    private TextView historyText;
    private SharedPreferences sharedPreferences;
    private String userID;
    private String userName;
    private PopupWindow pop;
    private TextView pop_sponsor;
    private TextView pop_recive;

    private RelativeLayout showTimeRel;
    private TextView showTimeText;
    private TextView  today_confer;
    private SimpleDateFormat sdf ;

    // 分页面标识变量
    private int current_page = 1;
    /**
     * Sent as conference_flag: 1 for the waiting list, 5 after the sponsor option is chosen in the
     * popup. getDataFromJson reads this field, not getData's parameter of the same name.
     */
    private int confer_flag = 1;
    /**
     * Page count from the last successful list response; the pull-up handler clamps current_page
     * to it.
     */
    private int totalPages = 0;

    // UI更新的what
    private final int UPDATE_UI = 1111;
    //发起的会议、待参加的会议是否刷新
    private static boolean isRefresh = false;
    /**
     * Label texts compared with sponsorMeeting when the waiting counter is tapped; the popup
     * branches compare with string resources instead.
     */
    private String waitText = "等待参加的会议";
    private String sponsorText = "我发起的会议";

    //hanler信息
    private final int GET_COUNT = 0;
    /**
     * Message codes for hander: GET_COUNT redraws the counters, GET_WAITTING_LIST refreshes the
     * list view, and UPDATE_UI handles scroll positions.
     */
    private final int GET_WAITTING_LIST = 1;

    /**
     * When launched with a "msgObject" extra (a JSON string carrying an "id"), the activity only
     * forwards to MeetingDetailActivity with that id and finishes without building its views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hy_activity_homepage);

        String msg = getIntent().getStringExtra("msgObject");
        if (msg != null) {
            JSONObject object = (JSONObject) JSONObject.parse(msg);
            String id = object.getString("id");
            startActivity(new Intent(this, MeetingDetailActivity.class).putExtra("MeetingId", id));
            finish();
        } else {
            // User id from shared preferences; a missing value becomes the empty string and is
            // still sent with every request.
            userID = SysUtil.getSp(this).getString("USER_ID", "");
            userName = SysUtil.getSp(this).getString("USER_NAME", "");
            sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
            // The pattern yields yyyy年MM月dd日 HH:mm:ss, and the first 11 characters (4 year digits,
            // 年, 2 month digits, 月, 2 day digits, 日) are the date part, the same shape
            // DateFormatString produces.
            current_time = sdf.format(new Date()).substring(0, 11);
            // Both requests start before initView runs. Their callbacks touch views, which works
            // because the HTTP library delivers results through the main thread after onCreate has
            // returned.
            getConferenceCount();
            getData(current_page, userID, confer_flag, 0);

            initView();/*初始化view*/
            initPopupWindow();/*初始化弹出框*/
            adapter = new ConferenceAdapter(this, wait_list);
            confer_list.setAdapter(adapter);
            // Redraws the counters a second later with whatever values have arrived by then; the
            // count response also posts GET_COUNT itself.
            hander.sendEmptyMessageDelayed(GET_COUNT, 1000);

            // Starts MeetingMessageService on every launch that is not forwarded to the detail
            // screen.
            startService(new Intent(this, MeetingMessageService.class));
            addListener();
        }
    }


    /**
     * Name: initPopupWindow
     * Feature：初始化弹出框
     */
    private void initPopupWindow() {
        // A background drawable together with outside-touchable and focusable lets a tap outside
        // the popup or the back key dismiss it; both options in the popup route to onClick.
        View view = getLayoutInflater().inflate(R.layout.hy_list_pop, null);
        pop = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        pop.setBackgroundDrawable(new BitmapDrawable());

        pop_sponsor = (TextView) view.findViewById(R.id.pop_sponsor);
        pop_sponsor.setText(R.string.sponsor);
        pop_recive = (TextView) view.findViewById(R.id.pop_recive);
        pop_recive.setText(R.string.hy_wait_text);
        pop_sponsor.setOnClickListener(this);
        pop_recive.setOnClickListener(this);
        pop.update();
    }


    /**
     * Name: initView
     * Feature：初始化view
     */
    private void initView() {
        homepageTitleLeft = (ImageView) findViewById(R.id.hy_hompage_left);
        homepageTitleRight = (ImageView) findViewById(R.id.hy_homepage_right);
        showTimeRel = (RelativeLayout) findViewById(R.id.scroll_show_conference_time);
        showTimeText = (TextView) findViewById(R.id.first_item_conferce_time);
        today_confer = (TextView) findViewById(R.id.today_confer);
        sponsorMeeting = (TextView) findViewById(R.id.start_meeting);
        // The floating date bar stays hidden until updateUI sees the list scrolled past its
        // header.
        showTimeRel.setVisibility(View.GONE);

        // 待参加实时会议列表
        pullToRefreshView = (PullToRefreshView) findViewById(R.id.pullToRefresh);
        confer_list = (ListView) findViewById(R.id.conference_list);

        headerInflater = (LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        //会议列表头部
        headerView = (LinearLayout) headerInflater.inflate(
                R.layout.hy_activity_homepage_title, null);
        // The header becomes list position 0, which is why onItemClick and updateUI subtract one
        // to index wait_list.
        confer_list.addHeaderView(headerView);

        //历史记录布局文件
        historyLiner = (LinearLayout) findViewById(R.id.history_liner);
        //最近邀请布局及最近邀请会议条数
        invitRel = (LinearLayout) headerView.findViewById(R.id.invited_liner);
        invitCount = (TextView) headerView.findViewById(R.id.invited_count);
        //等待参加的会议布局及其数量
        waittingRel = (LinearLayout) headerView.findViewById(R.id.waitting_relat);
        waitingCount = (TextView) headerView.findViewById(R.id.waitting_count);
        //会议排名布局及其次数
        rankRel = (LinearLayout) headerView.findViewById(R.id.rank_relat);
        rankCount = (TextView) headerView.findViewById(R.id.rank_count);

        show_info = (RelativeLayout) findViewById(R.id.show_time);
        ISponsorMeeting = (TextView) headerView.findViewById(R.id.sponsor);
        todayConferceTime = (TextView) headerView.findViewById(R.id.today_conferce_time);
        headerTodayConferce = (TextView) headerView.findViewById(R.id.header_today_conferce);

        //顶部左右两侧
        homepageTitleLeft.setOnClickListener(this);
        homepageTitleRight.setOnClickListener(this);
        //发会议|等待参加的会议
        sponsorMeeting.setOnClickListener(this);
        //列表头部及历史记录的点击事件
        invitRel.setOnClickListener(this);
        waittingRel.setOnClickListener(this);
        rankRel.setOnClickListener(this);
        historyLiner.setOnClickListener(this);
        ISponsorMeeting.setOnClickListener(this);
        confer_list.setOnItemClickListener(this);
        confer_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Each scroll callback is posted to hander as UPDATE_UI, carrying the first
                // visible position and the total item count, instead of updating the bar directly.
                Message msg = new Message();
                msg.what = UPDATE_UI;
                msg.arg1 = firstVisibleItem;
                msg.arg2 = totalItemCount;
                hander.sendMessage(msg);
            }
        });
    }

    /**
     * Name: updateUI
     * Feature：更新滚动时的会议时间显示
     */
    private void updateUI(int firstVisibleItem, int totalItemCount) {

        // Position 0 is the header, and totalItemCount includes it, so the bar appears only once
        // the header has scrolled off and at least three meeting rows exist. Example:
        // firstVisibleItem 3 shows the date of wait_list index 2.
        if(firstVisibleItem<1 || totalItemCount<4){
            showTimeRel.setVisibility(View.GONE);
        }else{
            showTimeRel.setVisibility(View.VISIBLE);
            // 显示该item对应的会议时间
            if (wait_list == null || wait_list.size() == 0)
                return;

            //开始时间
            String start_time = wait_list.get(firstVisibleItem - 1).getConference_start_time();
            // DateFormatString turns yyyy-MM-dd HH:mm:ss into yyyy年MM月dd日HH:mm:ss, so the first 11
            // characters can be compared directly with current_time.
            String time = DateFormatString(start_time).substring(0, 11);
            // 更新显示
            if (time.compareTo(current_time) == 0 ){
                // Today's meetings show the label plus the date; meetings on other days show only
                // the date, in the label's place.
                today_confer.setText("今日会议");
                showTimeText.setText(time);
            }else{
                today_confer.setText(time);
                showTimeText.setText("");
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hy_hompage_left:// 退出会议首页
                finish();
                break;
            case R.id.hy_homepage_right:// 去发起会议
                StartActivity(OrganizeMeetingActivity.class);
                // isRefresh makes onStop empty the list and onResume reload page 1 of the waiting
                // list when this screen comes back.
                isRefresh = true;
                break;
            case R.id.start_meeting:// 切换等待参加的会议 ｜ 我发起的会议
                if (pop.isShowing()) {
                    pop.dismiss();
                } else {
                    // The title-bar label and the header label both toggle the same popup,
                    // anchored under whichever one was tapped.
                    pop.showAsDropDown(sponsorMeeting);
                }
                break;
            case R.id.history_liner://去会议历史列表界面
                StartActivity(MeetingHistoryListActivity.class);
                isRefresh = true;
                break;
            case R.id.invited_liner://最近邀请
                StartActivity(InvitedConference.class);
                isRefresh = true;
                break;
            case R.id.waitting_relat://待参加的会议
                String text = sponsorMeeting.getText().toString();
                if (text.equals(sponsorText)) {
                    sponsorMeeting.setText(waitText);
                }
                // Reloads only when the sponsor mode is active; in waiting mode the current
                // contents are kept.
                if (confer_flag != 1)
                    loadWaitList();

                // 显示待参加列表
                showConferenceList();
                break;
            case R.id.rank_relat://去会议排名界面
                StartActivity(MeetingRankActivity.class);
                isRefresh = true;
                break;
            case R.id.sponsor: // 切换 等待参加的会议 ｜ 我发起的会议
                String sponsor_text = ISponsorMeeting.getText().toString();
                if (pop.isShowing()) {
                    pop.dismiss();
                } else {
                    pop.showAsDropDown(ISponsorMeeting);
                }
                break;
            case R.id.pop_sponsor:// 切换我发起的会议
                String temp = ISponsorMeeting.getText().toString();
                // Choosing the mode already shown only closes the popup. Otherwise both labels
                // change, the list restarts at page 1 with flag 5, and a GET_WAITTING_LIST message
                // refreshes the view again after 500 ms.
                if (temp.equals(getResources().getString(R.string.sponsor))) {
                    pop.dismiss();
                } else {
                    ISponsorMeeting.setText(R.string.sponsor);
                    sponsorMeeting.setText(R.string.sponsor);
                    adapter.removeList(wait_list);
                    confer_flag = 5;
                    current_page = 1;
                    getData(current_page, userID, confer_flag, 0);
                    adapter.notifyDataSetChanged();
                    hander.sendEmptyMessageDelayed(GET_WAITTING_LIST, 500);
                    pop.dismiss();
                }
                break;
            case R.id.pop_recive:// 切换我参与的会议
                String tem = ISponsorMeeting.getText().toString();
                // Same switch, back to flag 1; unlike the sponsor branch it posts no delayed list
                // refresh and relies on the notify in getDataFromJson.
                if (tem.equals(getResources().getString(R.string.hy_wait_text))) {
                    pop.dismiss();
                } else {
                    ISponsorMeeting.setText(R.string.hy_wait_text);
                    sponsorMeeting.setText(R.string.hy_wait_text);
                    adapter.removeList(wait_list);
                    confer_flag = 1;
                    current_page = 1;
                    getData(current_page, userID, confer_flag, 0);
                    adapter.notifyDataSetChanged();
                    pop.dismiss();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Name: loadWaitList
     * Feature：重新加载待参加的会议列表
     */
    private void loadWaitList(){
        // Forces waiting mode whatever the labels say. The request is asynchronous, so the 500 ms
        // refresh may run before or after the response arrives.
        sponsorMeeting.setText(waitText);
        ISponsorMeeting.setText(waitText);
        confer_flag = 1;
        current_page = 1;
        getData(current_page,userID,confer_flag,0);
        hander.sendEmptyMessageDelayed(GET_WAITTING_LIST, 500);
    }


    /**
     * Name: showConferenceList
     * Feature：显示等待参加的会议列表
     */
    private void showConferenceList() {
        // Uses whatever wait_list holds at the moment of the tap; if a reload was just started,
        // getDataFromJson rewrites the header date again once the response arrives.
        if(wait_list!=null && wait_list.size()>0){
           // 置顶显示
            confer_list.setSelection(1);

            //开始时间
            String start_time = wait_list.get(0).getConference_start_time();
            String time = DateFormatString(start_time).substring(0, 11);

            // 更新显示
            if (time.compareTo(current_time) == 0 ){
                headerTodayConferce.setText("今日会议");
                todayConferceTime.setText(time.substring(0,11));
            }else{
                headerTodayConferce.setText(time.substring(0,11));
            }
        }
    }


    /**
     * Name: onItemClick
     * Feature：列表点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header and is ignored; position n opens the meeting at wait_list index
        // n - 1.
        if(position>=1){
            intent = new Intent(HomePageActivity.this,MeetingDetailActivity.class);
            intent.putExtra("MeetingId",wait_list.get(position-1).getConference_id());
            startActivity(intent);
        }
    }



    /**
     *  Name: addListener
     *  Feature: 列表下拉刷新及上拉加载监听
     */
    public void addListener(){
        pullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) { // 下拉刷新
                // Pull-down restarts from page 1 in the current mode and also refreshes the
                // counters.
                current_page = 1;
                getConferenceCount();
                getData(current_page, userID, confer_flag, 1);
                // The refresh indicator closes right away, before the asynchronous request
                // finishes; the failure callback closes it again.
                pullToRefreshView.onHeaderRefreshComplete();
            }
        });


        pullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                // Example: with totalPages 3 and current_page 3, the increment gives 4, which is
                // clamped back to 3. Page 3 is then requested again, and the last-id check in
                // getDataFromJson reports that there is no more data.
                current_page ++;
                if(current_page >= totalPages)
                    current_page = totalPages;
                getData(current_page, userID, confer_flag, 2);
                pullToRefreshView.onFooterRefreshComplete();
            }
        });
    }


    /**
     * Name: StartActivity
     * Feature: 启动另一个activity
     * Params:clazz 目标activity
     */
    public void StartActivity(Class clazz) {
        // Opens the given screen with a plain intent and no extras.
        Intent intent = new Intent(this, clazz);
        startActivity(intent);
    }

     /**
     * Name: getConferenceCount
     * Feature：获取最近邀请人数、会议排名次数以及待参加会议条数
     */
    public void getConferenceCount(){
        // Failures, codes other than "1000" and parse errors are ignored, so the counters keep
        // their previous strings.
        try {
            JSONObject obj = new JSONObject();
            obj.put("user_id",userID);
            RequestParams params = SysUtil.getJsonParams(obj.toString());
            HttpUtils httpUtils = SysUtil.getHttpUtils();
            httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("hy_count"), params, new RequestCallBack<String>() {

                @Override
                public void onFailure(HttpException exception, String msg) {
                    // 响应失败
                }

                @Override
                public void onSuccess(ResponseInfo<String> info) {
                    try {
                        JSONObject jsonObject = JSONObject.parseObject(info.result);
                        String code = jsonObject.getString("code");
                        if("1000".equals(code)) {//请求成功
                            JSONObject jsonObject2 = jsonObject.getJSONObject("data");
                            rank_count = jsonObject2.getString("conference_rank");
                            invited_count = jsonObject2.getString("invited_count");
                            waitting_count = jsonObject2.getString("waiting_count");
                            // Posting GET_COUNT lets the Handler render the three new strings.
                            hander.sendEmptyMessage(GET_COUNT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            });
        }catch (Exception e) {
            e.printStackTrace();
        }
    };

    /**
     * Name: getData
     * Feature：获取会议列表
     */
    public void getData(int page, String userId, int confer_flag, final int refresh_flag) {
        // The progress dialog is shown first and hidden on every path: no network, request
        // failure, and success after parsing.
        Cst.showDialog(HomePageActivity.this);
        if (!NetWorkUtil.isConnect(this)) {
            Toast.makeText(this, R.string.exception_network, Toast.LENGTH_SHORT).show();
            // A load-more that cannot be sent undoes the page increment made by the pull-up
            // handler, so the next pull asks for the same page again; page 1 is never decremented.
            if (refresh_flag == 2 && current_page > 1)
                current_page--;
            Cst.hideDialog();
        } else {
            JSONObject obj = new JSONObject();
            obj.put("user_id", userId);    //用户ID
            obj.put("conference_flag", confer_flag); //会议标志
            obj.put("current_page", page);
            // Ten meetings per page.
            obj.put("count_per_page", 10);
            RequestParams params = SysUtil.getJsonParams(obj.toString());
            HttpUtils httpUtils = SysUtil.getHttpUtils();
            httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("hy_list"), params, new RequestCallBack<String>() {
                @Override
                public void onFailure(HttpException exception, String msg) {
                    // On failure the list is emptied whatever the refresh type, and both refresh
                    // indicators are closed.
                    pullToRefreshView.onHeaderRefreshComplete();
                    pullToRefreshView.onFooterRefreshComplete();
                    wait_list.clear();
                    adapter.notifyDataSetChanged();
                    if (refresh_flag == 2 && current_page > 1)
                        current_page--;
                    LogUtils.i("Dana Organize meeting failed!!!" + msg);
                    Cst.hideDialog();
                }
                @Override
                public void onSuccess(ResponseInfo<String> info) {
                    LogUtils.i("Dana Organize meeting successed!!!" + info.statusCode);
                    LogUtils.i("111 "+ info.result);
                    getDataFromJson(info.result, refresh_flag);
                    Cst.hideDialog();
                }
            });
        }
    }

  /**
   * Name: getDataFromJson
     * Feature：解析json中的会议列表并更新显示
   */
    public void getDataFromJson(String str, int refresh_flag) {
        // data stays empty if parsing throws, so the early return below skips every UI change
        // after the error toast.
        ArrayList<Conferencelist> data = new ArrayList<Conferencelist>();
        try {
            JSONObject jsonObject = JSONObject.parseObject(str);
            JSONObject parseObject = jsonObject.getJSONObject("data");
            String msg = jsonObject.getString("msg");

            /*当前没有会议*/
            if (msg.equals("该用户当前没有会议")) {
                // The server signals an empty result through this exact msg text. The list is
                // cleared in every mode, the toast appears only when refresh_flag is 0, and only
                // waiting mode hides show_info.
                wait_list.clear();
                adapter.notifyDataSetChanged();
                if (refresh_flag == 0) {
                    if(confer_flag == 1){
                        Toast.makeText(this, "暂无等待参加的会议", Toast.LENGTH_SHORT).show();
                        show_info.setVisibility(View.GONE);
                        return ;
                    }else
                        Toast.makeText(this, "暂无我发起的的会议", Toast.LENGTH_SHORT).show();
                }
                return;
            } else {
                show_info.setVisibility(View.VISIBLE);
            }

            /*提取内容*/
            totalPages = Integer.parseInt(parseObject.getString("totalPages"));
            // totalPages is read from the data object as a string and parsed; the same object is
            // then mapped onto ParseConferenceList to get the meetings.
            ParseConferenceList list = JSONObject.toJavaObject(parseObject, ParseConferenceList.class);
            data = list.getConference_list();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "访问服务器错误", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        /*更新UI*/
        if (data.size() == 0)
            return;

        // The header date comes from the first item of this response, or from the top of the
        // loaded list for a load-more page.
        String start_time = (refresh_flag == 2 && wait_list.size() > 0 ? wait_list : data).get(0).getConference_start_time();
        String time = DateFormatString(start_time).substring(0, 11);
        // Same today check as updateUI, applied to the list header: today shows the label with the
        // date, while other days show the date and clear the second text.
        if (time.compareTo(current_time) == 0 ){
            headerTodayConferce.setText("今日会议");
            todayConferceTime.setText(time.substring(0,11));
        }else{
            headerTodayConferce.setText(time.substring(0,11));
            todayConferceTime.setText("");
        }

        // refresh_flag is 0 for the first load, mode switches and reloads on resume, 1 for
        // pull-down, and 2 for pull-up.
        switch (refresh_flag) {
            case 0:// 第一次获取数据
                // The first load and pull-down both replace the whole list.
                wait_list.clear();
                wait_list.addAll(data);
                adapter.notifyDataSetChanged();
                break;
            case 1:// 下拉刷新
                wait_list.clear();
                wait_list.addAll(data);
                adapter.notifyDataSetChanged();
                break;
            case 2:// 上拉加载更多数据
                // A load-more that arrives while the list is empty appends nothing.
                if (wait_list == null || wait_list.size() <= 0)
                    break;
                int length1 = wait_list.size();
                int length2 = data.size();
                String end_id1 = wait_list.get(length1 - 1).getConference_id();
                String end_id2 = data.get(length2 - 1).getConference_id();
                // Equal last ids mean the server returned a page already at the end of the list,
                // as happens after current_page was clamped to totalPages. Only a differing last
                // id appends the page.
                if (end_id1.equals(end_id2)) {
                    Toast.makeText(HomePageActivity.this,
                            "暂无更多数据", Toast.LENGTH_SHORT).show();
                    adapter.notifyDataSetChanged();
                } else {
                    wait_list.addAll(data);
                    hander.sendEmptyMessage(GET_WAITTING_LIST);
                }
                break;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Counters are requested again and the stored strings are drawn at once; the response later
     * posts GET_COUNT with the fresh values.
     */
    @Override
    protected void onResume() {
        getConferenceCount();
        hander.sendEmptyMessage(GET_COUNT);
        // Runs only after a navigation action in onClick set isRefresh. Both labels reset to
        // waiting mode and page 1 of flag 1 is reloaded, so a sponsor mode chosen earlier is not
        // kept.
        if(isRefresh) {// 切换到其他界面再返回则刷新
            sponsorMeeting.setText(R.string.hy_wait_text);
            ISponsorMeeting.setText(R.string.hy_wait_text);
            current_page = 1;
            confer_flag = 1;
            getData(current_page, userID, confer_flag, 0);
            hander.sendEmptyMessage(GET_WAITTING_LIST);
        }
        // Cleared on every resume, so a later return without navigation does not reload.
        isRefresh = false;
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Runs once the opened screen covers this one, because isRefresh was set just as it was
        // started; onResume reloads the list.
        if(isRefresh) {// 切换到其他界面时清空列表，返回后重新加载
            adapter.removeList(wait_list);
            adapter.notifyDataSetChanged();
        }
        super.onStop();
    }

    /**
     * Hander
     * Feature：更新UI
     * Params:msg
     */
    public Handler hander = new Handler() {
        // Runs on the main thread and caps the counters. Example: an invited count of "150" shows
        // "99+" while "42" shows as is, and the rank caps at "2000+". parseInt throws on any
        // string that is not an integer.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_COUNT: //更新主界面显示参数
                    if(Integer.parseInt(invited_count)>=100){
                        invitCount.setText("99+");
                    }else{
                        invitCount.setText(invited_count);
                    }

                    if(Integer.parseInt(rank_count)>=2000){
                        rankCount.setText("2000+");
                    }else{
                        rankCount.setText(rank_count);
                    }

                    if(Integer.parseInt(waitting_count)>=100){
                        waitingCount.setText("99+");
                    }else{
                        waitingCount.setText(waitting_count);
                    }
                    invitCount.invalidate();
                    rankCount.invalidate();
                    waitingCount.invalidate();
                    break;
                case GET_WAITTING_LIST:
                    // GET_WAITTING_LIST only notifies the adapter and redraws the list; it loads
                    // nothing.
                    adapter.notifyDataSetChanged();
                    confer_list.postInvalidate();
                    break;
                case UPDATE_UI: //更新UI
                    updateUI(msg.arg1, msg.arg2);
                    break;
            }
        }
    };

    /**
     * Name: DateFormatString
     * Feature：日期转换函数
     * Params:time 需要转换的日期
     * Return:返回日期
     */
    public String DateFormatString(String time) {
        // Expects a space between date and time and dash-separated date fields; the result drops
        // the space, e.g. yyyy-MM-dd HH:mm:ss becomes yyyy年MM月dd日HH:mm:ss. Input with no space or
        // fewer than three date fields throws ArrayIndexOutOfBoundsException.
        String[] str = time.split(" ");
        String[] str2 = str[0].split("-");
        String formatTime = str2[0] + "年" + str2[1] + "月" + str2[2]
                + "日" + str[1];
        return formatTime;
    }
}
