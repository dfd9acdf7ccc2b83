/*
 * Shows a paged list of recommended apps fetched from the server and lets the user open or
 * download each one. Header and footer pulls both call LoadAPPData. It checks connectivity, GETs
 * one page of the "apprecommendings" endpoint and, on success, parses the paged JSON into
 * AppRecommendBean rows in applist, the list the adapter reads. The page field carries progress
 * between calls: a header load resets it to 1, and each successful load moves it on while it stays
 * within totalPages. Tapping a row launches the app if its entrance package is installed;
 * otherwise the user is asked before it is downloaded from its downloadUrl.
 */
package com.syvovio.camp.touchc.personal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.modules.DownLoadHelper;
import com.syvovio.camp.common.modules.PullToRefreshView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.view.CustomTipsDialog;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.touchc.application.AppRecommendBean;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * 在线探索
 */
public class ProbeActivity extends BaseActivity {

    @ViewInject(R.id.pullToRefreshView)
    private PullToRefreshView pullToRefreshView;

    /**
     * Set up in onCreate with the default icon for both loading and failure, so a row shows that
     * icon until its remote icon loads, or if it never does.
     */
    private BitmapUtils bitmapUtils;
    @ViewInject(R.id.ll_progressbar)
    private LinearLayout ll_progressbar;

    /**
     * One-based page to request next; header loads reset it to 1.
     */
    private int page = 1;
    /**
     * Rows per request, sent as the pageSize query parameter.
     */
    private int pageSize = 10;
    private int totalElements;
    /**
     * Total page count from the last response; it is compared with page to decide whether to
     * advance.
     */
    private int totalPages;
    private int number;
    private boolean next;
    private boolean previous;
    /**
     * Shared with appAdater by reference; header loads clear it and every load appends to it.
     */
    private List<AppRecommendBean> applist;
    @ViewInject(R.id.lv_applist)
    private ListView lv_applist;

    private AppAdater appAdater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_activity_probe);

        bitmapUtils = new BitmapUtils(context);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.ic_probe_app_default);
        bitmapUtils.configDefaultLoadingImage(R.drawable.ic_probe_app_default);

        applist = new ArrayList<>();
        appAdater = new AppAdater(applist, context);
        lv_applist.setAdapter(appAdater);
        // The refresh listeners are set before headerRefreshing() starts the first load.
        addAPP();
        pullToRefreshView.headerRefreshing();

        //listview点击事件
        lv_applist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position,
                                    long id) {
                //判断手机是否安装了该应用程序 是 启动该应用 ，否 则提示下载
                if(whetherInstall(context, applist.get(position).getEntrance())){
                    PackageManager pm = getPackageManager();
                    Intent intent = pm.getLaunchIntentForPackage(applist.get(position).getEntrance());
                    startActivity(intent);
                }else{

                    // The dialog is not cancelable, so only its two buttons close it.
                    final CustomTipsDialog dialog = new CustomTipsDialog(context, R.style.CustomTipsDialogStyle, R.layout.common_dialog_tips);
                    dialog.setCancelable(false);
                    dialog.show();

                    //取消
                    dialog.getWindow().findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    //确认
                    dialog.getWindow().findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // The download is saved under Constant.FilePath.DOWNLOAD_PATH; any
                            // exception while creating or starting it is reported with a toast.
                            try {
                                //创建下载物件
                                DownLoadHelper downLoadHelper = new DownLoadHelper(Constant.FilePath.DOWNLOAD_PATH, applist.get(position).getDownloadUrl(),context);
                                //开始下载
                                downLoadHelper.startDownLoad();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(ProbeActivity.this, "下载出错！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }

        });
    }

    private void addAPP() {
        // Pulling down reloads from page 1; pulling up requests the next page.
        pullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener(){
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                LoadAPPData(true);
            }
        });
        pullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener(){
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                LoadAPPData(false);
            }
        });

    }

    /**加载应用数据*/
    private void LoadAPPData(final boolean isnew) {

        // When offline, this ends whichever refresh triggered the call and shows a toast. It sends
        // no request and leaves page unchanged.
        if (!NetWorkUtil.isConnect(this)) {
            if (isnew) {
                pullToRefreshView.onHeaderRefreshComplete();
            } else {
                pullToRefreshView.onFooterRefreshComplete();
            }
            Toast.makeText(context, R.string.exception_network, Toast.LENGTH_SHORT).show();
        } else {
            // Only header loads reset page; footer loads reuse the value the previous success
            // left.
            if (isnew) {
                page = 1;
            }
            HttpUtils httpUtils = SysUtil.getHttpUtils();

            RequestParams params = SysUtil.getRequestParams();
            // The second load sends, for example, page=2&pageSize=10.
            params.addQueryStringParameter("page", page + "");
            params.addQueryStringParameter("pageSize", pageSize + "");

            httpUtils.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("apprecommendings"), params, new RequestCallBack<String>() {
                @Override
                public void onFailure(HttpException error, String message) {
                    ll_progressbar.setVisibility(View.GONE);
                    if (isnew) {
                        pullToRefreshView.onHeaderRefreshComplete();
                    } else {
                        pullToRefreshView.onFooterRefreshComplete();
                    }
                    error.printStackTrace();
                    // On HTTP 400 the message is parsed as JSON and its "info" field is shown;
                    // other codes get a fixed message.
                    if (error.getExceptionCode() == 400) {
                        JSONObject jsonObject = JSONObject.parseObject(message);
                        String info = jsonObject.getString("info");
                        Toast.makeText(ProbeActivity.this, info, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(ProbeActivity.this, "探索内容获取失败！", Toast.LENGTH_LONG).show();
                    }
                }


                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // Reveals the list and hides the progress bar before parsing.
                    pullToRefreshView.setVisibility(View.VISIBLE);
                    ll_progressbar.setVisibility(View.GONE);
                    try {
                        String result = responseInfo.result;
                        LogUtils.i("apprecommendings>>>"+result);
                        // A header load replaces the list, so it is cleared before parsing; footer
                        // loads keep the old rows and append.
                        if(isnew){
                            applist.clear();
                        }
                        JSONObject jsonObject = JSONObject.parseObject(result);
                        totalElements = jsonObject.getIntValue("totalElements");
                        totalPages = jsonObject.getIntValue("totalPages");
                        number = jsonObject.getIntValue("number");
                        next = jsonObject.getBooleanValue("next");
                        previous = jsonObject.getBooleanValue("previous");
                        // Each element of "content" becomes one AppRecommendBean holding icon,
                        // description, name, downloadUrl and entrance.
                        JSONArray jsonArray = jsonObject.getJSONArray("content");

                        for(int i=0; i<jsonArray.size(); i++){
                            JSONObject object = jsonArray.getJSONObject(i);
                            AppRecommendBean appRecommend = new AppRecommendBean();
                            appRecommend.setIcon(object.getString("icon"));
                            appRecommend.setDescription(object.getString("description"));
                            appRecommend.setName(object.getString("name"));
                            appRecommend.setDownloadUrl(object.getString("downloadUrl"));
                            appRecommend.setEntrance(object.getString("entrance"));
                            applist.add(appRecommend);
                        }
                        appAdater.notifyDataSetChanged();
                        //判断是否还存在下一页
                        if (page > totalPages){
                            Toast.makeText(ProbeActivity.this, "暂无更多推荐！", Toast.LENGTH_SHORT).show();
                        }else{
                            page++;
                        }
                        Log.i("tag", "page:" + page);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A footer load also scrolls to the last row so the appended items come into
                    // view.
                    if (isnew) {
                        pullToRefreshView.onHeaderRefreshComplete();
                    } else {
                        lv_applist.setSelection(lv_applist.getAdapter().getCount() - 1);
                        pullToRefreshView.onFooterRefreshComplete();
                    }
                }
            });

        }

    }

    @OnClick({R.id.txt_back, R.id.txt_title})
    public void onClickBack(View v) {
        finish();
    }


    /**
     * Caches the three views of a recycled row.
     */
    private static class ViewHolder{
        private ImageView appicon;
        private TextView description;
        private TextView appname;
    }

    /**
     * Adapter over the activity's applist; it uses the outer bitmapUtils for icons.
     */
    private class AppAdater extends BaseAdapter{

        private List<AppRecommendBean> list;
        private Context context;

        public AppAdater(List<AppRecommendBean> list, Context context) {
            this.list = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Inflates only when no view is recycled; otherwise it reuses the holder stored in the
            // tag.
            if (convertView == null){
                holder = new ViewHolder();
                convertView= LayoutInflater.from(context).inflate(R.layout.tc_itme_probe,parent,false);
                holder.appname=((TextView) convertView.findViewById(R.id.txt_appname));
                holder.description=((TextView) convertView.findViewById(R.id.txt_description));
                holder.appicon=((ImageView) convertView.findViewById(R.id.img_appicon));
                convertView.setTag(holder);
            }else{
                holder=(ViewHolder)convertView.getTag();
            }

            holder.appname.setText(list.get(position).getName());
            holder.description.setText(list.get(position).getDescription());

            // A null icon sets the default drawable directly, which also replaces any icon left on
            // a recycled row.
            if(list.get(position).getIcon() != null){
                Log.i("tag", list.get(position).getIcon());
                bitmapUtils.display(holder.appicon, list.get(position).getIcon());
            }else{
                holder.appicon.setImageDrawable(getResources().getDrawable(R.drawable.ic_probe_app_default));
            }

            return convertView;
        }
    }

    /**
     * Launches the package "com.syvovio.kcore". Any exception from the launch shows a toast
     * instead.
     */
    @OnClick(R.id.icon_test_test)
    public void onClickTest(View v) {
        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage("com.syvovio.kcore");
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "应用测试", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Scans every installed package with a case-insensitive name match. A null packageName never
     * matches, so it returns false.
     */
    private boolean whetherInstall(Context context, String packageName){
        final PackageManager packageManager = context.getPackageManager();
        // 获取所有已安装程序的包信息
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        for (int i = 0; i < pinfo.size(); i++) {
            if(pinfo.get(i).packageName.equalsIgnoreCase(packageName))
                return true;
        }
        return false;
    }

}
