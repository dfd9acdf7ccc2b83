/*
 * The main screen. It has four radio tabs, and each one is backed by a fragment that is created
 * lazily in its own FrameLayout, plus four count badges. onResume picks a tab from the "model"
 * preference and then overwrites it with "nodata", so a stored choice applies only once. Badge
 * counts arrive through three paths: a broadcast (the fy badge), messages to mainhandler, and
 * direct calls to setNumText. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.syvovio.camp.product.approval;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseFragmentActivity;
import com.syvovio.camp.product.approval.main.fragment.FragmentEIAP;
import com.syvovio.camp.product.approval.main.fragment.FragmentIMS;
import com.syvovio.camp.product.approval.main.fragment.FragmentMS;
import com.syvovio.camp.product.approval.main.fragment.FragmentOA;
import com.syvovio.camp.product.approval.main.fy.ExpenseListActivity;
import com.syvovio.camp.touchc.modules.messagebox.EIAPMessage;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnRadioGroupCheckedChange;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用总入口
 */
public class MainActivity extends BaseFragmentActivity {

    @ViewInject(R.id.oa_num)
    public TextView oa_num;

    @ViewInject(R.id.mmis_num)
    public TextView mmis_num;

    @ViewInject(R.id.ims_num)
    public TextView ims_num;

    @ViewInject(R.id.fy_num)
    public TextView fy_num;

    /**
     * Each tab has its own container, and switching only toggles visibility, so every created
     * fragment stays attached and keeps its state.
     */
    @ViewInject(R.id.frameContent01)
    FrameLayout frameContent01;

    @ViewInject(R.id.frameContent02)
    FrameLayout frameContent02;

    @ViewInject(R.id.frameContent03)
    FrameLayout frameContent03;

    @ViewInject(R.id.frameContent04)
    FrameLayout frameContent04;

    /**
     * radio01 to radio04 open FragmentOA, FragmentMS, FragmentIMS and FragmentEIAP, in that order.
     */
    @ViewInject(R.id.radio01)
    RadioButton radio01;
    @ViewInject(R.id.radio02)
    RadioButton radio02;
    @ViewInject(R.id.radio03)
    RadioButton radio03;
    @ViewInject(R.id.radio04)
    RadioButton radio04;

    private SharedPreferences preferences;
    /**
     * Set in onCreate, so other classes can reach mainhandler and setNumText on the latest created
     * activity.
     */
    public static MainActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.approve_activity_main);
        preferences =  getSharedPreferences("Approval_Mobile_Shared", Context.MODE_PRIVATE);
        instance = this;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvovio.camp.ACTION_MAIN_ITEM_TIPS");
        receiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                // If the extra is missing, the count defaults to 0, which hides the fy badge.
                int notifyNUM = intent.getIntExtra("notifyNUM",0);
                String appName = intent.getStringExtra("appName");
                LogUtils.e(appName + ">>" + notifyNUM);
                // Only broadcasts whose appName is "审批" update a badge; all others are logged and
                // ignored.
                if(appName != null && appName.equals("审批")){
                    setNumText("fy", String.valueOf(notifyNUM));
                }
            }
        };
        context.registerReceiver(receiver, intentFilter);
        // The 审批 badge opens the expense (FY) documents waiting for approval.
        fy_num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, ExpenseListActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        // A null value or "oa" selects radio01, "mmis" selects radio02, "ims" selects radio03 and
        // "brm" selects radio04; any other value, including the "nodata" written below, leaves the
        // current tab unchanged.
        String model = preferences.getString("model", null);
        LogUtils.i("onResume.model----->" + model);
        if (model == null) {
            // setChecked on a button that is already checked changes nothing, so in that case the
            // tab callback does not run.
            radio01.setChecked(true);
        } else if (model.equals("mmis")) {
            radio02.setChecked(true);
        } else if (model.equals("ims")) {
            radio03.setChecked(true);
        } else if (model.equals("brm")) {
            radio04.setChecked(true);
        } else if (model.equals("oa")) {
            radio01.setChecked(true);
        }
        // This makes the preference one-shot: the next resume reads "nodata" and keeps whichever
        // tab is already showing.
        preferences.edit().putString("model", "nodata").apply();
        // Runs on every resume, before super.onResume().
        new EIAPMessage(this).execute();
        super.onResume();
    }

    /**
     * A Handler built without arguments binds to the Looper of the thread that creates it, here
     * the main thread, so background code can post counts and handleMessage can still touch views.
     */
    public Handler mainhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A list's total (what) becomes the badge of its tab (obj: "mmis", "ims").
            setNumText((String) msg.obj, String.valueOf(msg.what));
        }
    };

    private BroadcastReceiver receiver;

    @OnRadioGroupCheckedChange(R.id.radioGroup)
    public void OnRadioGroupCheckedChange(RadioGroup group, int checkedId) {
        // Hiding all four containers first ensures that only the selected one ends up visible.
        frameContent01.setVisibility(View.GONE);
        frameContent02.setVisibility(View.GONE);
        frameContent03.setVisibility(View.GONE);
        frameContent04.setVisibility(View.GONE);
        switch (checkedId) {
            case R.id.radio01:
                // The first selection creates the fragment and commits it into its container.
                // Later selections call the fragment's onResume directly so that it can refresh.
                if (fragmentMap.get("Fragment01") == null) {
                    fragmentMap.put("Fragment01", new FragmentOA());
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frameContent01, fragmentMap.get("Fragment01"))
                            .commit();
                } else {
                    fragmentMap.get("Fragment01").onResume();
                }
                frameContent01.setVisibility(View.VISIBLE);
                break;
            case R.id.radio02:
                if (fragmentMap.get("Fragment02") == null) {
                    fragmentMap.put("Fragment02", new FragmentMS());
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frameContent02, fragmentMap.get("Fragment02"))
                            .commit();
                } else {
                    fragmentMap.get("Fragment02").onResume();
                }
                frameContent02.setVisibility(View.VISIBLE);
                break;
            case R.id.radio03:
                if (fragmentMap.get("Fragment03") == null) {
                    fragmentMap.put("Fragment03", new FragmentIMS());
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frameContent03, fragmentMap.get("Fragment03"))
                            .commit();
                } else {
                    fragmentMap.get("Fragment03").onResume();
                }
                frameContent03.setVisibility(View.VISIBLE);
                break;
            case R.id.radio04:
                if (fragmentMap.get("Fragment04") == null) {
                    fragmentMap.put("Fragment04", new FragmentEIAP());
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frameContent04, fragmentMap.get("Fragment04"))
                            .commit();
                } else {
                    fragmentMap.get("Fragment04").onResume();
                }
                frameContent04.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Keyed "Fragment01" to "Fragment04" and filled only when a tab is first selected.
     */
    private Map<String, Fragment> fragmentMap = new HashMap<String, Fragment>();

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public void setNumText(String resource, String num) {
        // num must be a decimal integer, or parseInt throws NumberFormatException. For example,
        // 150 shows as "99+", and 0 hides the badge.
        int number = Integer.parseInt(num);
        if (number > 99) {
            num = "99+";
        }
        // An unknown resource name matches no branch and is ignored.
        if ("oa".equals(resource)) {
            if (number != 0) {
                oa_num.setVisibility(View.VISIBLE);
                oa_num.setText(num);
            } else {
                // INVISIBLE, unlike GONE, keeps the badge's space in the layout.
                oa_num.setVisibility(View.INVISIBLE);
            }
        } else if ("mmis".equals(resource)) {
            if (number != 0) {
                mmis_num.setVisibility(View.VISIBLE);
                mmis_num.setText(num);
            } else {
                mmis_num.setVisibility(View.INVISIBLE);
            }
        } else if ("ims".equals(resource)) {
            if (number != 0) {
                ims_num.setVisibility(View.VISIBLE);
                ims_num.setText(num);
            } else {
                ims_num.setVisibility(View.INVISIBLE);
            }
        } else if ("fy".equals(resource)) {
            if (number != 0) {
                fy_num.setVisibility(View.VISIBLE);
                fy_num.setText(num);
            } else {
                fy_num.setVisibility(View.INVISIBLE);
                // Unlike the other badges, the hidden fy badge also has its text reset to "0".
                fy_num.setText("0");
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the activity directly.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
        }
        return false;
    }
}
