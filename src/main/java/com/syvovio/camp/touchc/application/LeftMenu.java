/*
 * Builds the app's left-hand user menu, either as a sliding drawer attached to an activity or,
 * through the second constructor, as the same item bindings applied to a given view. Both
 * constructors set the menu's view first, then call addListener and initView, which look up their
 * widgets in menu.getMenu(). The header shows the nickname and avatar URL read from the shared
 * preferences returned by SysUtil.getSp, and fresh re-reads them so callers can update it later.
 * Each menu row opens one activity, and the logout button asks for confirmation before logging
 * out.
 */
package com.syvovio.camp.touchc.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseApplication;
import com.syvovio.camp.common.modules.CircleImage;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.touchc.modules.myfiles.MyFilesActivity;
import com.syvovio.camp.touchc.modules.scan.ScanActivity;
import com.syvovio.camp.touchc.personal.AboutActivity;
import com.syvovio.camp.touchc.personal.FeedBackActivity;
import com.syvovio.camp.touchc.personal.ProbeActivity;
import com.syvovio.camp.touchc.personal.SettingActivity;
import com.syvovio.camp.touchc.personal.collection.MyCollectionActivity;
import com.syvovio.camp.touchc.personal.detail.PersonalInfoActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.util.LogUtils;
import com.tencent.android.tpush.XGPushManager;

/**
 * The context passed to either constructor must be an Activity, because it is cast for attaching
 * the menu and for logout.
 */
public class LeftMenu {
	private Context context;
	private Activity activity;
	private SharedPreferences sp;
	SlidingMenu menu;

	/**
	 * Configures a left-side drawer that can be dragged from anywhere on the screen and attaches
	 * it to the activity's content. setMenu must run before addListener and initView, since both
	 * read the inflated tc_activity_main_menu view.
	 */
	public LeftMenu(Context context) {
		this.context = context;
		activity = (Activity) context;
		sp = SysUtil.getSp(context);
		menu = new SlidingMenu(context);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.menu_shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.tc_activity_main_menu);
		addListener(menu);
		initView(menu);
	}

	/**
	 * 个人中心页：同一组菜单项绑定到给定视图，不挂侧滑菜单
	 */
	public LeftMenu(Context context, View view) {
		this.context = context;
		activity = (Activity) context;
		sp = SysUtil.getSp(context);
		// This SlidingMenu is neither configured nor attached; it only holds the given view so
		// that getMenu() lookups in addListener and initView find its widgets.
		menu = new SlidingMenu(context);
		menu.setMenu(view);
		addListener(menu);
		initView(menu);
	}

	public SlidingMenu getMenu() {
		return menu;
	}

	/**
	 * Repeats initView's header update after the stored profile may have changed. Any exception is
	 * caught and printed, so a failed refresh leaves whatever the header showed before.
	 */
	public void fresh() {
		try {
			CircleImage circleImage = (CircleImage) menu.getMenu().findViewById(R.id.circleImage);
			String imgUrl = sp.getString("CLOUD_USER_HEADURL", "");
			// An empty string is the default for a missing key, so no stored URL leaves the
			// current image untouched rather than clearing it.
			if (!imgUrl.equals("")) {
				BitmapUtils bitmapUtils = new BitmapUtils(context);
				LogUtils.i("qiniu:imgUrl>>>>" + imgUrl);
				bitmapUtils.display(circleImage, imgUrl);
			}
			TextView user_name = (TextView) menu.getMenu().findViewById(R.id.user_name);
			String nickName = sp.getString("CLOUD_USER_NICKNAME", "");
			// A missing or empty nickname shows the placeholder prompt in size 16 with a lighter
			// colour; a set nickname is shown in size 18.
			if (nickName == null || nickName.equals("")) {
				user_name.setText("咦~~没昵称，马上去设置！");
				user_name.setTextColor(Color.parseColor("#c5c5cb"));
				user_name.setTextSize(16);
			} else {
				user_name.setText(nickName);
				user_name.setTextColor(Color.parseColor("#333333"));
				user_name.setTextSize(18);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fills the header once at construction from the same two preference keys fresh uses.
	 * Exceptions, such as a missing view id, are swallowed so construction still completes.
	 */
	private void initView(SlidingMenu menu) {
		try {
			View view = menu.getMenu();
			TextView user_name = (TextView) menu.getMenu().findViewById(R.id.user_name);
			String nickName = sp.getString("CLOUD_USER_NICKNAME", "");
			if (nickName == null || nickName.equals("")) {
				user_name.setText("咦~~没昵称，马上去设置！");
				user_name.setTextColor(Color.parseColor("#c5c5cb"));
				user_name.setTextSize(16);
			} else {
				user_name.setText(nickName);
				user_name.setTextColor(Color.parseColor("#333333"));
				user_name.setTextSize(18);
			}
			CircleImage circleImage = (CircleImage) view.findViewById(R.id.circleImage);
			String imgUrl = sp.getString("CLOUD_USER_HEADURL", "");
			if (!imgUrl.equals("")) {
				BitmapUtils bitmapUtils = new BitmapUtils(context);
				LogUtils.i("qiniu:imgUrl>>>>" + imgUrl);
				bitmapUtils.display(circleImage, imgUrl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds every row of the menu view to the activity it opens. Each id must exist in the view:
	 * there is no try block here, so a missing id throws out of the constructor.
	 */
	private void addListener(SlidingMenu menu) {
		View view = menu.getMenu();
		view.findViewById(R.id.rl_header).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context, PersonalInfoActivity.class));
			}
		});

		view.findViewById(R.id.ll_myfiles).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				context.startActivity(new Intent(context, MyFilesActivity.class));
			}
		});
		view.findViewById(R.id.ll_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				context.startActivity(new Intent(context, FeedBackActivity.class));
			}
		});
		view.findViewById(R.id.ll_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				context.startActivity(new Intent(context, ScanActivity.class));
			}
		});
		view.findViewById(R.id.ll_probe).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				context.startActivity(new Intent(context, ProbeActivity.class));
			}
		});
		view.findViewById(R.id.ll_about).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				context.startActivity(new Intent(context, AboutActivity.class));
			}
		});
		view.findViewById(R.id.ll_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				context.startActivity(new Intent(context, SettingActivity.class));
			}
		});
		view.findViewById(R.id.ll_news_collection).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				context.startActivity(new Intent(context, MyCollectionActivity.class));
			}
		});
		view.findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logout needs confirmation; cancelling only dismisses the dialog.
				AlertDialog.Builder builder1 = new AlertDialog.Builder(context).setTitle("温馨提示").setMessage("确认退出当前用户吗？");
				builder1.setPositiveButton("确认退出", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// This local preference file, LOCK_CONTROL, differs from the sp field.
						// commit writes synchronously, so LOGIN_WAY is stored before push is
						// unregistered and the application logs out.
						SharedPreferences sp = context.getSharedPreferences("LOCK_CONTROL",
								Context.MODE_PRIVATE);
						sp.edit().putInt("LOGIN_WAY", 1).commit();
						XGPushManager.unregisterPush(context);
						BaseApplication.getInstance().logout(activity);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
			}
		});
	}
}
