/*
 * Shows the current user's saved push messages from the local database as a paged list, newest
 * first. onCreate picks the user id from shared preferences according to the login identity,
 * registers a receiver for the MESSAGE_BOX_TIPS broadcast and wires pull-to-refresh. onResume
 * sends that same broadcast, so the receiver reloads the first page through getMessageDetail. The
 * page field is shared by the header refresh, the footer load and the clear action. Tapping an
 * item marks it read in the database. updateMessage unregisters the receiver on back, on the
 * navigation back button or on destroy.
 */
package com.syvovio.camp.touchc.modules.messagebox;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.modules.PullToRefreshView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.view.CustomTipsDialog;
import com.syvovio.camp.product.subscription.FTNewsListActivity;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息盒子
 */
public class MessageBoxActivity extends BaseActivity {

    private Activity activity;
    private SharedPreferences sp;

    @ViewInject(R.id.listview)
    private ListView listview;
    @ViewInject(R.id.pullToRefreshView)
    private PullToRefreshView pullToRefreshView;
    @ViewInject(R.id.txt_tip)
    private TextView txt_tip;

    /**
     * Zero-based page index; getMessageDetail reads 10 rows from offset page*10, so page 2 starts
     * at row 20.
     */
    private int page = 0; //页码
    private String userId;
    @ViewInject(R.id.navImgBack)
    private ImageView navImgBack;
    List<MessageInfo> list;
    private MessageInfoAdapter adapter;

    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_activity_messagebox);
        activity = this;
        sp = SysUtil.getSp(context);
        //从SP中获取当前用户的id
        String identity =  sp.getString("USER_IDENTITY", "USER");
        // The login identity decides which preference key holds the user id, with "0" when the key
        // is absent; MessageReceiver uses the same mapping when saving, so the two must stay in
        // step or the userId query finds no rows.
        if(identity.equals("CH_SSO")){
            userId = sp.getString("USER_ID", "0");
        }else if(identity.equals("DCHF_CLOUD")){
            userId = sp.getString("FCA_USER_ID", "0");
        }else {
            userId = sp.getString("CLOUD_USER_ID", "0");
        }
        //取消下推通知
        NotificationManager nMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels all of this app's shown notifications, since opening the box counts as seeing
        // them.
        nMgr.cancelAll();

        addListner();

        navImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the receiver before finishing so that a MESSAGE_BOX_TIPS broadcast does
                // not reload a closing screen.
                updateMessage();
                finish();
            }
        });

        list = new ArrayList<MessageInfo>();
        adapter = new MessageInfoAdapter(list, activity);

        listview.setDividerHeight(0);
        listview.setAdapter(adapter);
        // The list was just created empty, so the tip always shows here until the first load fills
        // the list.
        if (listview.getAdapter().getCount() == 0) {
            txt_tip.setVisibility(View.VISIBLE);
        } else {
            txt_tip.setVisibility(View.GONE);
        }
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    MessageInfo notificationInfo = (MessageInfo) adapterView.getItemAtPosition(position);
                    // Only unread rows are written, and only their visit column is updated.
                    if (!notificationInfo.isVisit()) {//如果未读
                        //更新状态为已读
                        notificationInfo.setVisit(true);
                        DbUtils db = SysUtil.getDb("TouchCV3.CHDB");
                        db.update(notificationInfo, "visit");
                        ((MessageInfoAdapter) listview.getAdapter()).notifyDataSetChanged();
                    }
                    // Titles starting with 【财税】 open the news list, whether or not the item was
                    // already read.
                    if(!TextUtils.isEmpty(notificationInfo.getTitle()) && notificationInfo.getTitle().startsWith("【财税】")){
                        startActivity(new Intent(context, FTNewsListActivity.class));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvovio.camp.MESSAGE_BOX_TIPS");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    //根据userid 查询消息
                    LogUtils.i("onResume.MessageBoxActivity...onReceive!");
                    // Every broadcast reloads from the first page, dropping any pages added by
                    // footer loads.
                    page = 0;
                    getMessageDetail();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // onResume relies on this registration already being in place, because its broadcast is
        // what triggers the first load.
        context.registerReceiver(receiver, intentFilter);
    }

    @OnClick(R.id.button_delete)
    public void onClickDelete(View view) {

        // Checks the loaded list, not the database, so rows never loaded still count as nothing to
        // clear.
        if(list.size() == 0){
            Toast.makeText(context, "没有消息可清空！", Toast.LENGTH_SHORT).show();
            return;
        }

        final CustomTipsDialog dialog = new CustomTipsDialog(context, R.style.CustomTipsDialogStyle, R.layout.common_dialog_tips);
        dialog.setCancelable(false);
        dialog.show();

        TextView tv_message = (TextView) dialog.getWindow().findViewById(R.id.tv_message);
        tv_message.setText("是否清空所有消息？");
        tv_message.setGravity(Gravity.CENTER);

        dialog.getWindow().findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.getWindow().findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                DbUtils dbUtils = SysUtil.getDb("TouchCV3.CHDB");
                try {
                    // Deletes every stored row for this user, not only the loaded ones, then
                    // resets page and list so the screen matches the empty table.
                    dbUtils.delete(MessageInfo.class, WhereBuilder.b("userId", "=", userId));
                    page = 0;
                    list.clear();
                    ((MessageInfoAdapter) listview.getAdapter()).notifyDataSetChanged();
                    txt_tip.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen reloads through the receiver registered in onCreate.
        sendBroadcast(new Intent("com.syvovio.camp.MESSAGE_BOX_TIPS"));
    }

    private void getMessageDetail() {

        //根据userid 分页查询消息
        int pageSize = 10;
        try {
            DbUtils dbUtils = SysUtil.getDb("TouchCV3.CHDB");
            // Rows are ordered by updateTime with descending set to true; the field is a
            // zero-padded date-time string, so text order is time order. Example: page 1 gives
            // limit 10, offset 10, rows 11 to 20.
            List<MessageInfo> findAll = dbUtils.findAll(Selector.from(MessageInfo.class).where("userId", "=", userId).limit(pageSize).offset(page * pageSize).orderBy("updateTime", true));
            // Page 0 replaces the list and later pages append; an empty page appends nothing.
            if (page == 0) {
                list.clear();
            }
            list.addAll(findAll);
            ((MessageInfoAdapter) listview.getAdapter()).notifyDataSetChanged();

            if (listview.getAdapter().getCount() == 0) {
                txt_tip.setVisibility(View.VISIBLE);
            } else {
                txt_tip.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when the query failed, so both refresh indicators are closed 1.5 seconds later
        // in every case.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pullToRefreshView.onHeaderRefreshComplete();
                pullToRefreshView.onFooterRefreshComplete();
            }
        }, 1500L);
    }

    @Override
    public void onBackPressed() {
        updateMessage();
        super.onBackPressed();
    }

    /**
     * 添加下拉刷新和上拉加载的监听
     */
    private void addListner() {
        pullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                page = 0;
                getMessageDetail();
            }
        });
        pullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                // The increment is never undone when a page comes back empty, so repeated pulls
                // past the end keep raising page.
                page++;
                getMessageDetail();
            }
        });
    }

    private void updateMessage(){
        // The null check makes repeated calls harmless, as when a back press is followed by
        // onDestroy.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        updateMessage();
        super.onDestroy();
    }
}
