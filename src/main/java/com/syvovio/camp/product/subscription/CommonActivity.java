/*
 * Lists apps read from the "Apps" JSON cached in the "Touch_Home_Data" preferences, taking the
 * array whose key is the "DataTypes" intent extra, and opens a tapped entry according to its app
 * type. onCreate creates the empty list and its adapter and wires the click handler before
 * loadData fills that same list, so rows appear without replacing the adapter. Plugin entries are
 * compared with the installed package through getInstallVersionName, both when a row is drawn and
 * when it is tapped. A missing or differing version leads to a confirm dialog that starts a
 * download, and onResume redraws the rows so their labels follow installs made meanwhile.
 */
package com.syvovio.camp.product.subscription;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.modules.DownLoadHelper;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.view.CustomTipsDialog;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.touchc.application.PluginAppInfo;
import com.syvovio.camp.touchc.modules.lightapp.LightWebAppActivity;
import com.syvovio.camp.touchc.modules.web.WebAppActivity;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class CommonActivity extends BaseActivity {

    @ViewInject(R.id.listview)
    private ListView listview;
    @ViewInject(R.id.navTitle)
    private TextView navTitle;
    @ViewInject(R.id.txt_tip)
    private TextView txt_tip;
    /**
     * Shared by reference with FormsAdapter; loadData appends to this list and the adapter reads
     * the same instance.
     */
    private List<PluginAppInfo> itemList;
    private SharedPreferences sp;
    private BitmapUtils bitmapUtils;
    /**
     * Used twice: to pick the title here and as the JSON key in loadData.
     */
    private String dataTypes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_activity_subscription);
        sp = SysUtil.getSp(context);
        bitmapUtils = new BitmapUtils(context);
        // Only "information" and "reportform" set a title; any other value keeps the layout's
        // title but is still used as the lookup key.
        dataTypes = getIntent().getStringExtra("DataTypes");
        if (dataTypes.equals("information")) {
            navTitle.setText("我的资讯");
        }
        if (dataTypes.equals("reportform")) {
            navTitle.setText("我的报表");
        }
        itemList = new ArrayList<PluginAppInfo>();

        listview.setAdapter(new FormsAdapter(context, itemList));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int Position, long id) {

                final PluginAppInfo item = (PluginAppInfo) parent.getItemAtPosition(Position);
                // Rows with a name flash the line colour as press feedback and turn back to white
                // after 100 ms, posted on a Handler created on the UI thread.
                if (item.getAppName() != null && !item.getAppName().equals("")) {
                    view.setBackgroundColor(context.getResources().getColor(R.color.application_line_color));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setBackgroundColor(context.getResources().getColor(R.color.color_white));
                        }
                    }, 100);
                }
                //WEB类应用
                if (item.getAppType().equals(AppType.WEB)) {
                    // Failures while starting the web activity are only logged, so the tap then
                    // does nothing visible.
                    try {
                        Intent intent = new Intent(context, WebAppActivity.class);
                        intent.putExtra("appKey", item.getAppKey());
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //空应用
                } else if (item.getAppType().equals(AppType.EMPTY)) {
                    LogUtils.i(AppType.EMPTY);
                    //原生应用
                } else if (item.getAppType().equals(AppType.NATIVE)) {
                    try {
                        // The entrance is taken as a fully qualified class name and loaded by
                        // reflection; an unknown class is caught and only logged.
                        context.startActivity(new Intent(context, Class.forName(item.getEntrance())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //轻应用
                } else if (item.getAppType().equals(AppType.LIGHT)) {
                    Intent intent = new Intent(context, LightWebAppActivity.class);
                    intent.putExtra("appKey", item.getAppKey());
                    context.startActivity(intent);
                    //插件应用
                } else if (item.getAppType().equals(AppType.PLUGIN) && item.getEntrance() != null
                        && !item.getEntrance().equals("")) {
                    //未安装或版本不一致，下载应用
                    try {
                        // getInstallVersionName returns "" when the package is absent, so a
                        // non-empty required version never matches it and the dialog shows. For
                        // example, required "1.2" against installed "1.1" shows the dialog, while
                        // "1.2" against "1.2" falls through to the launch.
                        String PackageName = item.getEntrance();
                        String PackageVersion = item.getVersionName();
                        String curVersionName = getInstallVersionName(PackageName);
                        if (!curVersionName.equals(PackageVersion)) {
                            final CustomTipsDialog dialog = new CustomTipsDialog(context, R.style.CustomTipsDialogStyle, R.layout.common_dialog_tips);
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
                                    // Each literal {appId} placeholder in the "appPacket" URL
                                    // template is replaced with this item's id.
                                    String downUrl = SysUtil.getUrl("appPacket").replaceAll("\\{appId\\}", item.getAppId());
                                    LogUtils.i(downUrl);
                                    DownLoadHelper load = new DownLoadHelper(Constant.FilePath.DOWNLOAD_PATH, downUrl, context);
                                    load.startDownLoad();
                                }
                            });
                            // Returning keeps the plugin from launching while the dialog is open;
                            // it launches on a later tap once the installed version matches.
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    //正常使用插件
                    Intent intent;
                    try {
                        // The entrance serves as the intent action, and the package is everything
                        // before its last dot: "com.a.b.Main" gives package "com.a.b". An entrance
                        // without a dot makes substring throw, which shows the data-error toast.
                        intent = new Intent(item.getEntrance());
                        intent.setPackage(item.getEntrance().substring(0, item.getEntrance().lastIndexOf(".")));
                        intent.putExtra("APP_ID", item.getAppId());
                        // User id and name come from the preferences loaded in onCreate and
                        // default to "" when missing.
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
                        // Without a network connection the plugin is not started and only a toast
                        // is shown.
                        if (!NetWorkUtil.isConnect(context)) {
                            Toast.makeText(context, R.string.exception_network, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        context.startActivity(intent);
                    } catch (Exception e) {
                        // Reached when starting the intent throws, for example when no activity in
                        // that package handles the action; the same download dialog as above is
                        // offered.
                        e.printStackTrace();
                        //未安装，下载应用
                        final CustomTipsDialog dialog = new CustomTipsDialog(context, R.style.CustomTipsDialogStyle, R.layout.common_dialog_tips);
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
                                DownLoadHelper load = new DownLoadHelper(Constant.FilePath.DOWNLOAD_PATH, downUrl, context);
                                load.startDownLoad();
                            }
                        });

                    }

                }

            }
        });
        // The list was just created and is still empty, so this shows the tip; loadData recomputes
        // it after filling the list.
        if (listview.getAdapter().getCount() == 0) {
            txt_tip.setVisibility(View.VISIBLE);
        } else {
            txt_tip.setVisibility(View.GONE);
        }
        SharedPreferences sp2 = getSharedPreferences("Touch_Home_Data", MODE_PRIVATE);
        JSONObject jsonObject = JSONObject.parseObject(sp2.getString("Apps", ""));
        loadData(jsonObject);
    }


    @Override
    protected void onResume() {
        // Rebinding the rows re-runs the installed-version checks in getView, so "下载" and "更新"
        // labels update after returning from an install.
        super.onResume();
        ((FormsAdapter) listview.getAdapter()).notifyDataSetChanged();
    }

    @OnClick(R.id.navBack)
    public void onClickBack(View v) {
        // Bound by annotation to the navigation back view; it only closes this screen.
        finish();
    }

    private void loadData(JSONObject jsonObject) {
        // The key must match the DataTypes extra. Each element is re-parsed from its string form
        // into its own object. Before the app tab has cached the app list (parseObject("") gives
        // null), or without that key, there are no items and the tip shows.
        JSONArray myForm = jsonObject == null ? null : jsonObject.getJSONArray(dataTypes);
        for (int i = 0; myForm != null && i < myForm.size(); i++) {
            JSONObject singleObj = JSONObject.parseObject(myForm.get(i).toString());
            PluginAppInfo formsEntity = new PluginAppInfo();
            formsEntity.setAppId(singleObj.getString("id"));
            formsEntity.setAppName(singleObj.getString("name"));
            formsEntity.setAppKey(singleObj.getString("appKey"));
            formsEntity.setIcon(singleObj.getString("icon"));
            formsEntity.setCustom(singleObj.getString("custom"));
            formsEntity.setAppType(singleObj.getString("appType"));
            formsEntity.setEntrance(singleObj.getString("entrance"));
            formsEntity.setVersionNumber(singleObj.getString("versionNumber"));
            formsEntity.setVersionName(singleObj.getString("versionName"));
            // The count is always 0 here, so the msgTips badge in getView stays hidden for every
            // row from this source.
            formsEntity.setNotifyNUM(0);
            itemList.add(formsEntity);
        }
        if (listview.getAdapter().getCount() == 0) {
            txt_tip.setVisibility(View.VISIBLE);
        } else {
            txt_tip.setVisibility(View.GONE);
        }
    }

    /**
     * Compared against each item's appType string. A type not listed here does nothing on tap
     * apart from the highlight, and shows no download or update label.
     */
    private interface AppType {
        String WEB = "WEB";
        String NATIVE = "NATIVE";
        String LIGHT = "LIGHT";
        String PLUGIN = "PLUGIN";
        String EMPTY = "EMPTY";
    }

    /**
     * Reads the activity's list directly, so changes to it show after the next redraw; the item id
     * is simply the position.
     */
    private class FormsAdapter extends BaseAdapter {
        List<PluginAppInfo> itemList;
        private Context context;

        FormsAdapter(Context context, List<PluginAppInfo> itemList) {
            this.context = context;
            this.itemList = itemList;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int Position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            // Inflation and view lookups happen only for new rows; recycled rows reuse the holder
            // stored in the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.tc_activity_subscription_list_item, parent, false);
                holder.itemText = (TextView) convertView.findViewById(R.id.ItemText);
                holder.itemImage = (ImageView) convertView.findViewById(R.id.ItemImage);
                holder.itemTips = (ImageView) convertView.findViewById(R.id.itemTips);
                holder.itemDown = (TextView) convertView.findViewById(R.id.itemDown);
                holder.msgTips = (TextView) convertView.findViewById(R.id.msgTips);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                PluginAppInfo forms = itemList.get(Position);
                holder.itemText.setText(forms.getAppName());
                // The icon loads asynchronously through BitmapUtils. A blank icon makes the image
                // INVISIBLE rather than GONE, which keeps its space in the row, and a recycled row
                // that was hidden is made visible again.
                if (forms.getIcon() != null && !forms.getIcon().trim().equals("")) {
                    bitmapUtils.display(holder.itemImage, forms.getIcon());
                    if (holder.itemImage.getVisibility() == View.INVISIBLE) {
                        holder.itemImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.itemImage.setVisibility(View.INVISIBLE);
                }
                // Every branch clears itemTips and sets itemDown, so a recycled row does not keep
                // a label from an earlier item.
                if (forms.getAppType().equals(AppType.WEB)) {
                    holder.itemTips.setImageDrawable(null);
                    holder.itemDown.setVisibility(View.GONE);
                } else if (forms.getAppType().equals(AppType.LIGHT)) {
                    holder.itemTips.setImageDrawable(null);
                    holder.itemDown.setVisibility(View.GONE);
                } else if (forms.getAppType().equals(AppType.PLUGIN)) {
                    if (forms.getEntrance() != null && !forms.getEntrance().equals("")) {
                        String PackageVersion = forms.getVersionName();
                        // "" means not installed and shows "下载" (download); an equal version hides
                        // the label; any other installed version shows "更新" (update).
                        String curVersionName = getInstallVersionName(forms.getEntrance());
                        if (curVersionName.equals("")) {
                            holder.itemTips.setImageDrawable(null);
                            holder.itemDown.setVisibility(View.VISIBLE);
                            holder.itemDown.setText("下载");
                        } else if (curVersionName.equals(PackageVersion)) {
                            holder.itemTips.setImageDrawable(null);
                            holder.itemDown.setVisibility(View.GONE);
                        } else {
                            holder.itemTips.setImageDrawable(null);
                            holder.itemDown.setVisibility(View.VISIBLE);
                            holder.itemDown.setText("更新");
                        }
                    } else {
                        holder.itemTips.setImageDrawable(null);
                        holder.itemDown.setVisibility(View.GONE);
                    }
                } else {
                    holder.itemTips.setImageDrawable(null);
                    holder.itemDown.setVisibility(View.GONE);
                }

                // The badge is capped in its text: 7 shows "7", 150 shows "99+".
                if (forms.getNotifyNUM() == 0) {
                    holder.msgTips.setVisibility(View.GONE);
                } else {
                    holder.msgTips.setVisibility(View.VISIBLE);
                    holder.msgTips.setText(forms.getNotifyNUM() > 99 ? "99+" : forms.getNotifyNUM() + "");
                }
            } catch (Exception e) {
                // A failure while binding is only logged, and the view is returned as it is,
                // possibly still showing parts of a recycled row.
                e.printStackTrace();

            }

            return convertView;
        }
    }

    /**
     * Caches the row's child views in its tag so getView avoids repeated findViewById calls.
     */
    private static class ViewHolder {
        private TextView itemText;
        private ImageView itemImage;
        private ImageView itemTips;
        private TextView itemDown;
        private TextView msgTips;
    }

    /**
     * The package is the entrance minus its last dot segment: "com.a.b.Main" looks up "com.a.b".
     * It returns the versionName only for non-system packages; a missing package, a system app or
     * a name without a dot all give "".
     */
    private String getInstallVersionName(String packageName) {
        String installVersionName = "";
        try {
            PackageManager pm = this.context.getPackageManager();
            PackageInfo sourcePackageInfo = pm.getPackageInfo(packageName.substring(0, packageName.lastIndexOf(".")), 0);
            if ((sourcePackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                installVersionName = sourcePackageInfo.versionName;
            }
        } catch (Exception e) {
        }
        return installVersionName;
    }
}
