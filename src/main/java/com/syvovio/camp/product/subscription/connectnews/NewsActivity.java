/*
 * Shows a paged news list for one category. The category number from the launching intent selects
 * the query value and the title, and each pull fetches one page from the newsInfo endpoint. Each
 * fetched page is kept as one JSONArray entry in list and drawn as one row holding a date and that
 * page's titles. A header pull restarts from page 1 and replaces the list; a footer pull appends
 * the next page. Tapping a title opens the detail page in NewsWebActivity, or opens or downloads
 * an attached file under the news folder.
 */
package com.syvovio.camp.product.subscription.connectnews;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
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
import com.syvovio.camp.kcore.modules.files.FileHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NewsActivity extends BaseActivity {

    @ViewInject(R.id.rg_category)
    private RadioGroup rg_category;

    @ViewInject(R.id.pullToRefreshView)
    PullToRefreshView pullToRefreshView;

    @ViewInject(R.id.listView)
    ListView listView;

    //页面标题
    @ViewInject(R.id.navTitle)
    TextView navTitle;


    /**
     * Holds one entry per fetched page, not per article, and the adapter shares this same list.
     */
    private List<JSONArray> list;
    /**
     * page is the next page to request, starting at 1, and it advances only after a non-empty
     * response. pageSize asks for up to five items per request.
     */
    private int page = 1;
    private int pageSize = 5;
    private int cid;
    private String category_id;
    private String serviceNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.news_activity);

        //隐藏“活动 内容”
        rg_category.setVisibility(View.GONE);

        serviceNo = "1";

        //数据加载初始化
        navTitle.setText("资讯");
        list = new ArrayList<>();
        DataAdapter adapter = new DataAdapter(list, context);
        listView.setAdapter(adapter);

        // A missing extra gives 0. That falls to the default branch in addListener, so category_id
        // stays null and the title stays 资讯.
        cid = getIntent().getIntExtra("category_id", 0);

        addListener();

    }

    private void addListener() {
        pullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                loadData(true);
            }

        });

        pullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                loadData(false);
            }
        });

        // Only 2 to 5 set category_id, which repeats the number as a string, and a matching title.
        switch (cid) {
            case 2:
                category_id = "2";
                navTitle.setText("大事通告");
                break;
            case 3:
                category_id = "3";
                navTitle.setText("重点项目");
                break;
            case 4:
                category_id = "4";
                navTitle.setText("行业动态");
                break;
            case 5:
                category_id = "5";
                navTitle.setText("论坛热点");
                break;
            default:
                break;
        }

        // The first load runs as a header refresh after category_id is set, because loadData reads
        // category_id when it builds the query.
        loadData(true);
    }

    private void loadData(final boolean isnew) {


        // A header refresh restarts at page 1. A footer pull keeps the current page. The list view
        // is told of the cleared list at once, or its next layout throws.
        if (isnew) {
            list.clear();
            ((DataAdapter) listView.getAdapter()).notifyDataSetChanged();
            page = 1;
        }
        // The query sends the 1-based page and the page size; the first request asks for
        // page_index 1 and page_size 5.
        RequestParams params = SysUtil.getRequestParams();
        params.addQueryStringParameter("user_id", "10000000000");
        params.addQueryStringParameter("category_id", category_id);
        params.addQueryStringParameter("page_index", page + "");
        params.addQueryStringParameter("page_size", pageSize + "");
        HttpUtils http = new HttpUtils();

        http.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("newsInfo"),
                params, new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        // Both refresh indicators are ended whichever pull started the request, so
                        // neither keeps spinning.
                        LogUtils.e(arg1, arg0);
                        pullToRefreshView.onHeaderRefreshComplete();
                        pullToRefreshView.onFooterRefreshComplete();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> arg0) {
                        try {
                            LogUtils.i("result:>>>>" + arg0.result);
                            // Expects the articles at data.dataList. A missing level makes this
                            // chain throw, and the catch below handles it.
                            JSONArray ja = JSONObject.parseObject(arg0.result)
                                    .getJSONObject("data").getJSONArray("dataList");
                            LogUtils.e(ja.toString());
                            // An empty page leaves page unchanged, so the next footer pull asks
                            // for the same page again.
                            if (ja.size() == 0) {
                                pullToRefreshView.onHeaderRefreshComplete();
                                pullToRefreshView.onFooterRefreshComplete();
                                Toast.makeText(NewsActivity.this, "暂无更多数据！", Toast.LENGTH_LONG)
                                        .show();
                            } else {
                                // The list is cleared again here so it holds only this page when
                                // the response arrives, even if entries were added while the
                                // request was out.
                                if (isnew) {
                                    list.clear();
                                    list.add(ja);
                                    ((DataAdapter) listView.getAdapter()).notifyDataSetChanged();
                                    // After a header refresh the list holds one page, so
                                    // getCount() - 1 is 0 and the view returns to the top row.
                                    listView.setSelection(listView.getAdapter()
                                            .getCount() - 1);//定位刷新
                                    pullToRefreshView.onHeaderRefreshComplete();

                                } else {
                                    // Inserting at index list.size() appends the page as a new
                                    // last row.
                                    list.add(list.size(), ja);
                                    ((DataAdapter) listView.getAdapter()).notifyDataSetChanged();
                                    pullToRefreshView.onFooterRefreshComplete();
                                }
                                // For example, after the first header load page goes from 1 to 2,
                                // so the next footer pull requests page_index 2.
                                page++;

                            }
                        } catch (Exception e) {
                            // Parse or layout errors are logged and end both indicators, and page
                            // stays unchanged.
                            e.printStackTrace();
                            pullToRefreshView.onHeaderRefreshComplete();
                            pullToRefreshView.onFooterRefreshComplete();
                        }

                    }
                });

    }

    @OnClick({R.id.navClose, R.id.navImgBack})
    public void onClickClose(View view) {
        finish();
    }

    /**
     * Canonical paths resolve ".." segments and links, so a file that resolves outside NEWS_PATH
     * gives false. A separator is added to the base so a sibling folder whose name only starts
     * with the same text does not match. An IOException while resolving also gives false.
     */
    private boolean isInNewsFolder(File file) {
        try {
            String base = new File(Constant.FilePath.NEWS_PATH).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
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
        public Object getItem(int arg0) {
            return list.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        /**
         * The row layout is read by position: child 0 is the date text and child 1 the container
         * that receives one item view per article.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HolderView holder = null;
            if (convertView == null) {
                holder = new HolderView();
                convertView = LayoutInflater.from(context).inflate(R.layout.news_activity_content, parent, false);
                LinearLayout viewItem = (LinearLayout) convertView;
                holder.date = (TextView) viewItem.getChildAt(0);
                holder.contents = (LinearLayout) viewItem.getChildAt(1);
                convertView.setTag(holder);
            } else {
                holder = (HolderView) convertView.getTag();
            }

            // A recycled row still holds the item views of the page it showed before, so they are
            // removed before this page's items are added.
            holder.contents.removeAllViews();

            for (int i = 0; i < list.get(position).size(); i++) {
                final JSONObject object = list.get(position).getJSONObject(i);
                LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.news_activity_content_item, parent, false);
                TextView textView = (TextView) linearLayout.getChildAt(0);
                textView.setText(object.getString("title"));
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A null or empty content_url opens the detail page instead. The
                        // "{infoId}" placeholder in the newsDetail address is replaced by the item
                        // id, and this screen's title is passed along.
                        if (object.getString("content_url") == null || "".equals(object.getString("content_url"))) {
                            Intent intent = new Intent(context, NewsWebActivity.class);
                            intent.putExtra("url", SysUtil.getUrl("newsDetail").replaceAll("\\{infoId\\}", object.getString("id")));
                            intent.putExtra("title", navTitle.getText());
                            LogUtils.i("urls:>>>>>" + SysUtil.getUrl("newsDetail") + object.getString("id"));
                            startActivity(intent);
                        } else {
                            //content_url下载
                            String url = object.getString("content_url");
                            // The download address uses the third and fourth "/"-separated parts
                            // of content_url. For example, "a/b/c/d.pdf" splits into a, b, c and
                            // d.pdf, so "c/d.pdf" is appended to the newsDown address.
                            String[] urls = url.split("/");
                            DownLoadHelper helper = new DownLoadHelper(Constant.FilePath.NEWS_PATH,
                                    SysUtil.getUrl("newsDown") + urls[2] + "/" + urls[3], context);
                            //fileName判断是否存在
                            String fileName = object.getString("title") + url.substring(url.indexOf("."));
                            File file = new File(Constant.FilePath.NEWS_PATH + "/" + fileName);
                            // The title becomes part of the path, so a name that resolves outside
                            // the news folder makes the tap do nothing.
                            if (!isInNewsFolder(file)) {
                                return;
                            }
                            // A file already present under that name is opened; otherwise it is
                            // downloaded under the same name into NEWS_PATH.
                            if (file.exists() && file.isFile()) {
                                //打开文件
                                FileHelper fileHelper = new FileHelper(context);
                                fileHelper.openFile(file);
                            } else {
                                //下载
                                helper.startDownLoad(fileName, false);
                            }

                        }
                    }
                });
                // The last article's item view loses its second child, so the final entry in each
                // row is drawn without it.
                if (i == list.get(position).size() - 1) {
                    linearLayout.removeViewAt(1);
                }
                holder.contents.addView(linearLayout);
                // The row's date comes from the first article's publish_time only.
                if (i == 0) {
                    holder.date.setText(object.getString("publish_time"));
                }
            }

            return convertView;
        }

    }

    private static class HolderView {
        private TextView date;
        LinearLayout contents;
    }

}
