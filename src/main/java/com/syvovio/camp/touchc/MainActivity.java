/*
 * Hosts four tab pages behind a radio group and shows a page only after a token-extension request
 * has succeeded. onCreate starts a loading animation and hides the second tab unless the stored
 * identity is "CH_SSO". It also checks the first tab, sends the token request and registers a
 * receiver that updates badge counts. When a tab is checked, every page container is hidden; the
 * selected page is shown at once if isTokenPostpone is true, otherwise runnable polls each second
 * until it is. Each fragment is created once and cached, so later switches only toggle container
 * visibility.
 */
package com.syvovio.camp.touchc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseApplication;
import com.syvovio.camp.common.base.BaseFragmentActivity;
import com.syvovio.camp.common.utils.ServiceUtil;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.phonebook.PhonebookFragment;
import com.syvovio.camp.touchc.application.AppFragment;
import com.syvovio.camp.touchc.auth.TokenCallBack;
import com.syvovio.camp.touchc.auth.TokenManager;
import com.syvovio.camp.touchc.messagebox.MessageFragment;
import com.syvovio.camp.touchc.personal.PersonalCenterFragment;
import com.syvovio.camp.touchc.update.UpdateUtil;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnRadioGroupCheckedChange;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseFragmentActivity {

	/**
	 * Cache keyed by simple class name; an entry means that fragment was already committed to its
	 * container, so showFragment only makes the container visible again.
	 */
	private Map<String, Fragment> fragmentMap = new HashMap<String, Fragment>();
	@ViewInject(R.id.notify02)
	TextView notify02;
	private BroadcastReceiver receiver;
	/**
	 * Time of the last back press that showed the toast; it starts at 0, so the first press always
	 * shows the toast.
	 */
	private long exitTime;
	private SharedPreferences sp;
	// 权限控制
	private String userIdentity;

	@ViewInject(R.id.radioGroup)
	RadioGroup radioGroup;
	@ViewInject(R.id.radio01)
	RadioButton radio01;
	@ViewInject(R.id.radio02)
	RadioButton radio02;
	@ViewInject(R.id.radio03)
	RadioButton radio03;
	@ViewInject(R.id.radio04)
	RadioButton radio04;
	@ViewInject(R.id.ll_tip)
	LinearLayout ll_tip;
	@ViewInject(R.id.iv_loading)
	ImageView iv_loading;
	@ViewInject(R.id.ll_frameContent)
	LinearLayout ll_frameContent;
	private AnimationDrawable animationDrawable;
	/**
	 * Starts false and is set only by the token callbacks; LoadFragment and runnable both read it
	 * to decide whether a page may be shown.
	 */
	private boolean isTokenPostpone;
	public static MainActivity instance;
	public Handler mainhandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_activity_main);
		sp = SysUtil.getSp(context);
		// 设置进度条
		animationDrawable = (AnimationDrawable) iv_loading.getBackground();
		startAnimation(true);
		// Missing key defaults to "USER"; only "CH_SSO" makes radio02, the phonebook tab, visible.
		userIdentity = sp.getString("USER_IDENTITY", "USER");
		radio02.setVisibility(userIdentity.equals("CH_SSO") ? View.VISIBLE
				: View.GONE);
		instance = this;
		int flag = getIntent().getIntExtra("radioFlag", 0);
		if (flag == 0) {
			radio01.setChecked(true);
		} else {
			radio01.setChecked(true);
		}
		getBaseData();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.syvovio.camp.MESSAGE_MAIN_BOTTOM");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// The sender passes the badge view id and count; for example notifyNUM 3 shows
					// "3" and 0 hides the badge. A missing or unknown notifyID makes findViewById
					// return null, and the resulting exception is caught below.
					TextView notify = (TextView) findViewById(intent
							.getIntExtra("notifyID", 0));
					int num = intent.getIntExtra("notifyNUM", 0);
					if (num == 0) {
						notify.setVisibility(View.GONE);
					} else {
						notify.setVisibility(View.VISIBLE);
						notify.setText(num + "");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
		context.registerReceiver(receiver, intentFilter);
		// 检测更新
		new UpdateUtil(context).checkVersion();

	}

	private void getBaseData() {
		// 输入sso验证有效
		new TokenManager(context).tokenPostpone(new TokenCallBack() {
			@Override
			public void onSuccess() {
				// Success lets pages appear: the next poll of runnable, or the next tab check,
				// shows the selected fragment. Push sync starts unless MESSAGE_ISOPEN was saved as
				// false.
				isTokenPostpone = true;
				LogUtils.d("success");
				// 消息推送同步
				if (sp.getBoolean("MESSAGE_ISOPEN", true)) {
					ServiceUtil.startXinGeService(context);
				}
			}

			@Override
			public void onFailure() {
				isTokenPostpone = false;
				// Child order of ll_tip matters: children 0 and 1 form the loading state and child
				// 2 the retry state, and onClickRetry reverses this swap.
				ll_tip.getChildAt(0).setVisibility(View.GONE);
				ll_tip.getChildAt(1).setVisibility(View.GONE);
				ll_tip.getChildAt(2).setVisibility(View.VISIBLE);
				startAnimation(false);
				LogUtils.e("onfailure");
			}
		});
	}

	@OnRadioGroupCheckedChange(R.id.radioGroup)
	public void OnRadioGroupCheckedChange(RadioGroup radioGroup, int checkedId) {
		// Hide every container first so that only the one made visible below stays on screen.
		for (int i = 0; i < ll_frameContent.getChildCount(); i++) {
			ll_frameContent.getChildAt(i).setVisibility(View.GONE);
		}
		// Drops any pending poll so only one chain runs; LoadFragment posts a new one if the token
		// is still unconfirmed.
		mainhandler.removeCallbacks(runnable);
		switch (checkedId) {
		case R.id.radio01:
			LoadFragment(MessageFragment.class, R.id.frameContent01);
			break;
		case R.id.radio02:
			LoadFragment(PhonebookFragment.class, R.id.frameContent02);
			break;
		case R.id.radio03:
			LoadFragment(AppFragment.class, R.id.frameContent03);
			break;
		case R.id.radio04:
			LoadFragment(PersonalCenterFragment.class, R.id.frameContent04);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Stops the one-second poll so it does not run after the activity is destroyed.
		mainhandler.removeCallbacks(runnable);
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Two presses within 2000 ms exit the app: a press at t=0 shows the toast, a press at 1500
		// ms calls exitAll, and a press at 2500 ms would show the toast again.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast.makeText(this, "再按一次返回键关闭程序", Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			BaseApplication.getInstance().exitAll();
		}
	}

	/**
	 * 主菜单管理
	 * 
	 * @param fragment
	 * @param frameContent
	 */
	private void LoadFragment(Class<?> fragment, int frameContent) {
		if (isTokenPostpone) {
			ll_tip.setVisibility(View.GONE);
			showFragment(fragment, frameContent);
			findViewById(frameContent).setVisibility(View.VISIBLE);
		} else {
			// Waiting path: the tip stays visible and runnable retries each second until the token
			// succeeds.
			mainhandler.post(runnable);
			ll_tip.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 切换Fragment不销毁
	 * 
	 * @param fragment
	 * @param id
	 */

	private void showFragment(Class<?> fragment, int id) {
		try {

			String className = fragment.getSimpleName();
			// First use only: the fragment is built through its no-argument constructor and
			// replaces the container's content; later calls find it in the map and skip the
			// transaction.
			if (fragmentMap.get(className) == null) {
				fragmentMap.put(className, (Fragment) Class.forName(
						fragment.getName()).newInstance());

				getSupportFragmentManager().beginTransaction().replace(id,
						fragmentMap.get(className)).commit();
			}

			findViewById(id).setVisibility(View.VISIBLE);

		} catch (Exception e) {

			// If creation or the commit throws, the container is not made visible.
			e.printStackTrace();
		}

	}

	@OnClick(R.id.retry)
	public void onClickRetry(View view) {
		// Switches ll_tip back to the loading children and hides the retry child before asking for
		// the token again.
		ll_tip.getChildAt(0).setVisibility(View.VISIBLE);
		ll_tip.getChildAt(1).setVisibility(View.VISIBLE);
		ll_tip.getChildAt(2).setVisibility(View.GONE);
		startAnimation(true);
		getBaseData();

	}

	// 等待token验证完成后显示当前选中页，未完成则每秒重试
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// The checked button is read when the poll runs, not when it was posted, so a tab
			// chosen while waiting is the one that finally appears.
			if (isTokenPostpone == true) {
				startAnimation(false);
				ll_tip.setVisibility(View.GONE);
				mainhandler.removeCallbacks(runnable);
				switch (radioGroup.getCheckedRadioButtonId()) {
				case R.id.radio01:
					showFragment(MessageFragment.class, R.id.frameContent01);
					break;
				case R.id.radio02:
					showFragment(PhonebookFragment.class, R.id.frameContent02);
					break;
				case R.id.radio03:
					showFragment(AppFragment.class, R.id.frameContent03);
					break;
				case R.id.radio04:
					showFragment(PersonalCenterFragment.class,
							R.id.frameContent04);
					break;
				}
			} else {
				ll_tip.setVisibility(View.VISIBLE);
				// Token not yet confirmed; the same runnable checks again in 1000 ms.
				mainhandler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * 进度条控制
	 * 
	 * @param isStart
	 */

	private void startAnimation(boolean isStart) {
		// AnimationDrawable.start has no effect while it is already running, so stopping first
		// makes a start restart from the first frame; passing false only stops it.
		if (animationDrawable.isRunning()) {
			animationDrawable.stop();
		}
		if (isStart) {
			animationDrawable.start();
		}
	}
}
