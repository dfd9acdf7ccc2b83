/*
 * Shows app entries in a four-column grid and launches the tapped app. AppGrid owns one item list
 * that its GridAdapter also reads, so create() must run before either fresh method, which change
 * that list in place, pad it with blank entries to a multiple of four and ask the adapter to
 * redraw. A click dispatches on the item's app type: web and light apps open in-app activities,
 * native ones open the class named by the entrance, and plugins start through an intent built from
 * the entrance, with a download dialog when starting fails. Cell sizes follow the screen width
 * read once in the constructor.
 */
package com.syvovio.camp.touchc.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.modules.DownLoadHelper;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.view.CustomTipsDialog;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.touchc.modules.lightapp.LightWebAppActivity;
import com.syvovio.camp.touchc.modules.web.WebAppActivity;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class AppGrid {
	private GridView gridview;
	private Context context;
	private BitmapUtils bitmapUtils;
	private SharedPreferences sp;
    /**
     * Shared with GridAdapter and handed out by getItemList, so changes made by callers show after
     * the next fresh.
     */
    private ArrayList<PluginAppInfo> itemList;

    private int screenWidth;

	public ArrayList<PluginAppInfo> getItemList() {
		return itemList;
	}

	/**
	 * The context must be an Activity, since its window manager is used to read the screen width.
	 */
	public AppGrid(Context context, GridView gridview) {
		this.context = context;
		this.gridview = gridview;
		bitmapUtils = new BitmapUtils(this.context);
		sp = SysUtil.getSp(this.context);
		itemList = new ArrayList<PluginAppInfo>();

            //ICON处理
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Measured once here; later rotation or resizing is not picked up.
            screenWidth = dm.widthPixels;
	}

	public AppGrid create() {
		gridview.setAdapter(new GridAdapter(this.context, this.itemList));

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {
				final PluginAppInfo item = (PluginAppInfo) adapterView.getItemAtPosition(position);

				// Only named items flash the highlight colour for 100 ms; padding cells have an
				// empty name and give no feedback.
				if (item.getAppName() != null && !item.getAppName().equals("")) {
					view.setBackgroundColor(context.getResources().getColor(R.color.application_line_color2));
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							view.setBackgroundColor(context.getResources().getColor(R.color.application_bg_color2));
						}
					}, 100);
				}

				// 根据应用类型加载应用
				if (item.getAppType().equals("WEB")) {
					try {
						Intent intent = new Intent(context, WebAppActivity.class);
						intent.putExtra("appKey", item.getAppKey());
						context.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (item.getAppType().equals("EMPTY")) {
					LogUtils.i("EMPTY");
				} else if (item.getAppType().equals("NATIVE")) {
					try {
							// The entrance is taken as a fully qualified class name; a bad name or
							// a missing activity is printed and the click does nothing more.
							context.startActivity(new Intent(context,Class.forName(item.getEntrance())));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (item.getAppType().equals("LIGHT")) {
					Intent intent = new Intent(context, LightWebAppActivity.class);
					intent.putExtra("appKey", item.getAppKey());
					context.startActivity(intent);
				} else if (item.getAppType().equals("PLUGIN") && item.getEntrance() != null && !item.getEntrance().equals("")) {
					Intent intent;
					try {
						// The entrance is the intent action and the text before its last dot is
						// the package, e.g. "a.b.Open" gives package "a.b"; with no dot after the
						// first character no package is set.
						intent = new Intent(item.getEntrance());
						int packageEnd = item.getEntrance().lastIndexOf(".");
						if (packageEnd > 0) {
							intent.setPackage(item.getEntrance().substring(0, packageEnd));
						}
						intent.putExtra("APP_ID", item.getAppId());
						intent.putExtra("USER_ID", sp.getString("USER_ID", ""));
						intent.putExtra("USER_NAME", sp.getString("USER_NAME", ""));
						intent.putExtra("PLUGIN_VERSION_CODE", item.getVersionNumber());
						intent.putExtra("PLUGIN_VERSION_NAME", item.getVersionName());
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(context, R.string.exception_data, Toast.LENGTH_SHORT).show();
						return;
					}
					try {
						// With no network the plugin is not launched, even if it is installed.
						if (!NetWorkUtil.isConnect(context)) {
							Toast.makeText(context, R.string.exception_network, Toast.LENGTH_SHORT).show();
						} else {
							context.startActivity(intent);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// 插件未安装时提示下载
						final CustomTipsDialog dialog = new CustomTipsDialog(context, R.style.CustomTipsDialogStyle,
								R.layout.common_dialog_tips);
						// A failed start, such as no matching activity, opens a non-cancelable
						// dialog; confirming downloads from the "appPacket" URL with its {appId}
						// placeholder replaced by this item's id.
						dialog.setCancelable(false);
						dialog.show();
						dialog.getWindow().findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.getWindow().findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								String downUrl = SysUtil.getUrl("appPacket").replaceAll("\\{appId\\}", item.getAppId());
								LogUtils.i(downUrl);
								DownLoadHelper downLoadHelper = new DownLoadHelper(Constant.FilePath.DOWNLOAD_PATH, downUrl, context);
								downLoadHelper.startDownLoad();
							}
						});
					}
				}
			}
		});
		return this;
	}

    // 用空白项补齐到4的倍数
    public void fresh() {
        int lstSize = itemList.size();
        // Adds 4 minus the remainder, or nothing when the remainder is 0: 6 items get 2 blanks to
        // make 8, 8 items get none, and an empty list stays empty.
        for (int i = 0; i < 4 - ((lstSize % 4 == 0 ? 4 : (lstSize % 4))); i++) {
            PluginAppInfo pluginAppInfo = new PluginAppInfo();
            pluginAppInfo.setAppType("EMPTY");
            pluginAppInfo.setAppName("");
            itemList.add(pluginAppInfo);
        }
        ((GridAdapter)gridview.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Replaces the contents of the shared list rather than the list object, so the adapter holding
     * the same reference sees the new items, then pads the same way as fresh().
     */
    public void fresh(List<PluginAppInfo> list) {
        itemList.clear();
        itemList.addAll(list);
        int lstSize = itemList.size();
        for (int i = 0; i < 4 - ((lstSize % 4 == 0 ? 4 : (lstSize % 4))); i++) {
            PluginAppInfo pluginAppInfo = new PluginAppInfo();
            pluginAppInfo.setAppType("EMPTY");
            pluginAppInfo.setAppName("");
            itemList.add(pluginAppInfo);
        }
        ((GridAdapter)gridview.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Reads the list passed in at create(), which is AppGrid's itemList; item ids are simply
     * positions.
     */
    private class GridAdapter extends BaseAdapter {

		private Context context;
	    ArrayList<PluginAppInfo> itemList;

		GridAdapter(Context context, ArrayList<PluginAppInfo> list){
			this.context = context;
	      	this.itemList = list;
		}

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int i) {
			return itemList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			if (view == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(R.layout.tc_activity_main_appgrid_item, viewGroup, false);
				// Row height is a quarter of the screen width plus 20 px and the icon a ninth of
				// it: a 1080 px wide screen gives 290 px rows and 120 px icons. Sizes are set only
				// when a cell is first inflated; recycled cells keep them.
				AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (screenWidth
						/ 4) + 20);
				view.setLayoutParams(param);
				viewHolder.itemText = (TextView) view.findViewById(R.id.ItemText);
				viewHolder.itemImage = (ImageView) view.findViewById(R.id.ItemImage);
				viewHolder.itemTips = (ImageView) view.findViewById(R.id.itemTips);
				viewHolder.itemDown = (TextView) view.findViewById(R.id.itemDown);
						viewHolder.msgTips = (TextView)view.findViewById(R.id.msgTips);

				ViewGroup.LayoutParams iconParams = viewHolder.itemImage.getLayoutParams();
				iconParams.width = screenWidth / 9;
				iconParams.height = screenWidth / 9;
				viewHolder.itemImage.setLayoutParams(iconParams);
				LogUtils.e("Cache......");
				view.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder)view.getTag();
			}
			try {
				PluginAppInfo pluginInfo = itemList.get(i);
				viewHolder.itemText.setText(pluginInfo.getAppName());
				// An empty or blank icon URL hides the image but keeps its space, so labels stay
				// aligned.
				if (pluginInfo.getIcon() != null && !pluginInfo.getIcon().trim().equals("")) {
					bitmapUtils.display(viewHolder.itemImage, pluginInfo.getIcon());
					if(viewHolder.itemImage.getVisibility() == View.INVISIBLE)
						viewHolder.itemImage.setVisibility(View.VISIBLE);
				} else {
					viewHolder.itemImage.setVisibility(View.INVISIBLE);
				}
				// 根据应用类型显示不同的应用标记
				if (pluginInfo.getAppType().equals("WEB")) {
					viewHolder.itemTips.setImageDrawable(null);
					viewHolder.itemDown.setVisibility(View.GONE);
				} else if (pluginInfo.getAppType().equals("LIGHT")) {
					viewHolder.itemTips.setImageDrawable(null);
					viewHolder.itemDown.setVisibility(View.GONE);
				} else if (pluginInfo.getAppType().equals("PLUGIN")) {
					// The installed version name picks the label: nothing installed shows the
					// download label, an equal version name shows none, and any other installed
					// version, older or newer, shows the update label.
					if (pluginInfo.getEntrance() != null && !pluginInfo.getEntrance().equals("")) {
						String curVersionName = getInstallVersionName(pluginInfo.getEntrance());
						if (curVersionName.equals("")) {
							viewHolder.itemTips.setImageDrawable(null);
							viewHolder.itemDown.setVisibility(View.VISIBLE);
							viewHolder.itemDown.setText("下载");
						} else if (curVersionName.equals(pluginInfo.getVersionName())) {
							viewHolder.itemTips.setImageDrawable(null);
							viewHolder.itemDown.setVisibility(View.GONE);
						} else {
							viewHolder.itemTips.setImageDrawable(null);
							viewHolder.itemDown.setVisibility(View.VISIBLE);
							viewHolder.itemDown.setText("更新");
						}
					} else {
						viewHolder.itemTips.setImageDrawable(null);
						viewHolder.itemDown.setVisibility(View.GONE);
					}
				} else {
					viewHolder.itemTips.setImageDrawable(null);
					viewHolder.itemDown.setVisibility(View.GONE);
				}
						// A count of 0 hides the badge and counts above 99 show as "99+", e.g. 150
						// shows "99+" while 42 shows "42".
						if (pluginInfo.getNotifyNUM() == 0)
							viewHolder.msgTips.setVisibility(View.GONE);
						else {
							viewHolder.msgTips.setVisibility(View.VISIBLE);
							viewHolder.msgTips.setText(pluginInfo.getNotifyNUM()>99? "99+":("" +pluginInfo.getNotifyNUM()));
						}
			} catch (Exception e) {
				// A cell that throws is still returned, showing whatever was set before the
				// failure.
				e.printStackTrace();
			}
			return view;
		}

	}

	private static class ViewHolder {
		private TextView itemText;
		private ImageView itemImage;
		private ImageView itemTips;
		private TextView itemDown;
				private TextView msgTips;
	}

	// 已安装的非系统插件的版本名，未安装时返回空串
	private String getInstallVersionName(String entrance) {
		// Derives the package as the click handler does; an entrance without a dot makes substring
		// throw and yields "". System apps and packages that aren't installed also yield "", which
		// getView treats as not installed.
		try {
			String packageName = entrance.substring(0, entrance.lastIndexOf("."));
			PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(packageName, 0);
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				return packageInfo.versionName;
			}
		} catch (Exception e) {
		}
		return "";
	}

}
