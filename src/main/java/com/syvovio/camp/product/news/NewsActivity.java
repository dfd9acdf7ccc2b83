/*
 * Shows news in four categories as a pull-to-refresh list, fetched page by page with HTTP GET. A
 * radio group picks the category and starts a fresh load; a footer pull also starts a fresh load,
 * while a header pull fetches the current page and puts it on top. Each fetched page is kept as
 * one JSONArray in a list shared with the adapter, which draws a whole page as one row: a date and
 * one title line per item. Tapping a title opens the detail page in NewsWebActivity or, when the
 * item has a content URL, downloads the file. A sequence number drops successful responses of
 * requests that a later call has superseded.
 */
package com.syvovio.camp.product.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.modules.DownLoadHelper;
import com.syvovio.camp.common.modules.PullToRefreshView;
import com.syvovio.camp.common.utils.SysUtil;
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

public class NewsActivity extends BaseActivity {
    @ViewInject(R.id.listView)
    ListView listView;

    @ViewInject(R.id.pullToRefreshView)
    PullToRefreshView pullToRefreshView;

    @ViewInject(R.id.navTitle)
    TextView navTitle;

    /**
     * One element per fetched page, each the dataList array of one response. The adapter holds
     * this same list object, so clearing or adding here changes what it shows once it is notified.
     */
    private List<JSONArray> list;

    /**
     * Page index sent with the next request. A fresh load resets it to 1 and each applied response
     * raises it by one, so after the first load it is 2.
     */
    private int page = 1;

    /**
     * Sent as page_size with every request.
     */
    private int pageSize = 5;

    /**
     * Number of the latest request. Responses of older requests are ignored.
     */
    private int requestSeq;


    private String serviceNo;

    /**
     * Sent as category_id; only the radio listener sets it, so it has a value from the first check
     * on.
     */
    private String category_id;

    private RadioGroup rg_category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_activity);

        serviceNo = "1";
        navTitle.setText("资讯");

        list = new ArrayList<JSONArray>();
        DataAdapter adapter = new DataAdapter(list, context);
        listView.setAdapter(adapter);

        addListener();
    }

    private void addListener() {
        // A header pull passes false, so its page is inserted above the existing rows; a footer
        // pull passes true and replaces everything with page 1.
        pullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(final PullToRefreshView view) {
                loadData(false);
            }
        });
        pullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(final PullToRefreshView view) {
                loadData(true);
            }
        });

        rg_category = (RadioGroup) findViewById(R.id.rg_category);
        rg_category.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // An id not listed here keeps the previous category but still starts a fresh load
                // below.
                switch (checkedId)
                {
                    case R.id.rb_dstg:
                        category_id = "2";
                        navTitle.setText("大事通告");
                        break;
                    case R.id.rb_zdxm:
                        category_id = "3";
                        navTitle.setText("重点项目");
                        break;
                    case R.id.rb_hydt:
                        category_id = "4";
                        navTitle.setText("行业动态");
                        break;
                    case R.id.rb_ltrd:
                        category_id = "5";
                        navTitle.setText("论坛热点");
                        break;
                }
                loadData(true);

            }
        });

        // The listener is attached above, before this check, so the check can reach it; when the
        // checked state changes it sets category 2 and runs the first load.
        RadioButton rb_dstg = (RadioButton) findViewById(R.id.rb_dstg);
        rb_dstg.setChecked(true);
    }

    /**
     * true drops all rows and restarts at page 1; false keeps the rows and prepends the page at
     * the current index.
     */
    private void loadData(final boolean isnew)
    {
        if (isnew)
        {
            // The list is cleared before the request as well, so the old rows vanish even if the
            // request fails. The list view is told at once, or its next layout throws.
            list.clear();
            ((DataAdapter) listView.getAdapter()).notifyDataSetChanged();
            page = 1;
        }

        // Each call takes a new number, so only the most recent call's success is applied.
        final int seq = ++requestSeq;
        RequestParams rp = SysUtil.getRequestParams();
        rp.addQueryStringParameter("user_id", "13800000000");
        rp.addQueryStringParameter("category_id", category_id);
        rp.addQueryStringParameter("page_index", page + "");
        rp.addQueryStringParameter("page_size", pageSize + "");

        HttpUtils hu = new HttpUtils();
        hu.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("newsInfo"), rp, new RequestCallBack<String>()
        {
            @Override
            public void onFailure(HttpException e, String s)
            {
                LogUtils.e(s, e);
                pullToRefreshView.onHeaderRefreshComplete();
                pullToRefreshView.onFooterRefreshComplete();

            }

            @Override
            public void onSuccess(ResponseInfo<String> stringResponseInfo)
            {
                if (seq != requestSeq)
                {
                    // A category change during a header pull makes it stale; its header is still
                    // ended here, as the later request ends only the footer.
                    if (!isnew) {
                        pullToRefreshView.onHeaderRefreshComplete();
                    }
                    return;
                }
                try
                {
                    LogUtils.i("result:>>>>" + stringResponseInfo.result);

                    JSONObject result = JSONObject.parseObject(stringResponseInfo.result);
                    // Expects a body shaped like {data:{dataList:[...]}}; a missing key makes
                    // these calls throw, which the catch below handles.
                    JSONArray jsondata = result.getJSONObject("data").getJSONArray("dataList");
                    LogUtils.e(jsondata.toString());

                    if (isnew) {
                        list.clear();
                        // The whole response becomes a single row.
                        list.add(jsondata);

                        ((DataAdapter) listView.getAdapter()).notifyDataSetChanged();

                        // After a fresh load the list holds one row, so this selects position 0.
                        listView.setSelection(listView.getAdapter().getCount() - 1);

                        pullToRefreshView.onFooterRefreshComplete(); // 上拉结束
                    } else {

                        // A header pull puts its page above the existing rows, at index 0.
                        list.add(0, jsondata);
                        ((DataAdapter) listView.getAdapter()).notifyDataSetChanged();

                        pullToRefreshView.onHeaderRefreshComplete();
                    }

                    // Example: a fresh load requests page 1 and leaves 2; a header pull then
                    // requests page 2, inserts it on top and leaves 3.
                    page++;
                } catch (Exception e) {
                    // A response that fails to parse ends both indicators and leaves page
                    // unchanged.
                    e.printStackTrace();
                    pullToRefreshView.onHeaderRefreshComplete();
                    pullToRefreshView.onFooterRefreshComplete();
                }

            }
        });

    }

    @OnClick({R.id.navClose, R.id.navImgBack})
    public void onClickClose(View view)
    {
        finish();
    }

    /**
     * Turns both slash kinds into underscores so a title cannot add directories to the download
     * name, e.g. "A/B.pdf" becomes "A_B.pdf".
     */
    private static String toFileName(String name)
    {
        return name.replace('/', '_').replace('\\', '_');
    }


    /**
     * Caches the two children of an inflated row: index 0 shows the date, index 1 receives one
     * view per item.
     */
    private static class HolderView {
        private TextView date;
        LinearLayout contents;
    }

    private class DataAdapter extends BaseAdapter {

        List<JSONArray> list;
        Context context;

        public DataAdapter(List<JSONArray> list, Context context) {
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
        public View getView(final int i, View convertView, ViewGroup parent) {
            HolderView hv = null;
            if (convertView == null) {
                hv = new HolderView();
                convertView = LayoutInflater.from(context).inflate(R.layout.news_activity_content, parent, false);
                LinearLayout view = (LinearLayout) convertView;
                hv.date = (TextView) view.getChildAt(0);
                hv.contents = (LinearLayout) view.getChildAt(1);
                convertView.setTag(hv);
            } else {
                hv = (HolderView) convertView.getTag();
            }

            // A recycled row still holds the item views of the row it showed before.
            hv.contents.removeAllViews();

            for (int j = 0; j < list.get(i).size(); j++) {

                final JSONObject object = list.get(i).getJSONObject(j);

                LinearLayout l = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.news_activity_content_item, parent, false);
                TextView view = (TextView) l.getChildAt(0);
                view.setText(object.getString("title"));
                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // An item with a null or empty content_url opens the detail page; any
                        // other is downloaded.
                        if(object.getString("content_url") == null || "".equals(object.getString("content_url")))
                        {
                            Intent intent = new Intent(context ,NewsWebActivity.class);
                            // replaceAll takes a regular expression, hence the escaped braces;
                            // "{infoId}" in the configured URL becomes the item id.
                            intent.putExtra("url", SysUtil.getUrl("newsDetail").replaceAll("\\{infoId\\}" , object.getString("id")));
                            intent.putExtra("title" , navTitle.getText());

                            LogUtils.i("urls:>>>>>" + SysUtil.getUrl("newsDetail") + object.getString("id"));
                            startActivity(intent);
                        }
                        else
                        {
                            String url = object.getString("content_url");
                            // Example: "/files/2024/a.pdf" splits into "", "files", "2024",
                            // "a.pdf", so elements 2 and 3 give "2024/a.pdf" after the newsDown
                            // base.
                            String[] urls = url.split("/");

                            DownLoadHelper dlh = new DownLoadHelper(Constant.FilePath.NEWS_PATH , SysUtil.getUrl("newsDown") + urls[2] + "/" + urls[3], context);
                            // The extension is everything from the URL's first dot, e.g. title
                            // "Plan" and URL "/files/2024/a.pdf" give "Plan.pdf".
                            String fileName = toFileName(object.getString("title") + url.substring(url.indexOf(".")));
                            dlh.startDownLoad(fileName, false);
                        }

                    }
                });

                // The last item's layout loses its second child, so only the earlier items keep
                // it.
                if(j == list.get(i).size() -1 )
                {
                    l.removeViewAt(1);
                }
                hv.contents.addView(l);

                // The row's date comes from the first item only.
                if (j == 0) {
                    hv.date.setText(object.getString("publish_time"));
                }
            }


            return convertView;
        }
    }

}
