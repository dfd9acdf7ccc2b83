/*
 * Loads the user's monthly task ranking from the server and draws it as a chart of up to six
 * points. The request is a JSON POST carrying the stored user id. A success code of "1000" with at
 * least one entry fills the header with the first entry's rank and count. handleData then derives
 * y-axis bounds from the counts, and setRankData converts the entries into the chart's arrays. A
 * touch listener maps a tap's x position to a column and tells the chart to show that column's
 * tag.
 */
package com.syvovio.camp.product.task.main;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.product.meeting.utils.MeetingDialogFactory;
import com.syvovio.camp.product.task.bean.TaskRankBean;
import com.syvovio.camp.product.task.bean.TaskRankIO;
import com.syvovio.camp.product.task.utils.Cst;
import com.syvovio.camp.product.task.view.TaskRankView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 任务排名界面
 */
public class TaskRankActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.back_iv)
    ImageView back;
    @ViewInject(R.id.rank_charts)
    TaskRankView taskRankView;
    @ViewInject(R.id.rank_data_ll)
    LinearLayout rankLl;
    @ViewInject(R.id.rank_tv)
    TextView rankTv;
    @ViewInject(R.id.rank_people_tv)
    TextView rankPeopleTv;
    /**
     * Holds the parsed response of the last successful request.
     */
    private TaskRankIO rankIO;
    private ArrayList<TaskRankBean> rankBeanList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rw_rank_activity);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getData();
    }

    private void getData() {
        // Without a network connection no request is sent; any shown dialog is dismissed and an
        // error toast appears.
        boolean isConnect = NetWorkUtil.isConnect(context);
        if (!isConnect) {
            MeetingDialogFactory.getInstance().dismissDialog();
            Toast.makeText(context, getResources().getString(R.string.hy_request_connect_error_msg), Toast.LENGTH_SHORT)
                    .show();
        } else {
            HttpUtils httpUtils = SysUtil.getHttpUtils();
            JSONObject obj = new JSONObject();
            // Sends "-1" when no user id is stored.
            obj.put("user_id", SysUtil.getSp().getString("USER_ID", "-1"));
            RequestParams params = SysUtil.getJsonParams(obj.toString());
            httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("rw_rank"), params,
                    new RequestCallBack<String>() {

                        @Override
                        public void onFailure(HttpException exception, String message) {
                            MeetingDialogFactory.getInstance().dismissDialog();
                            Toast.makeText(context, getResources().getString(R.string.hy_request_fail_msg), Toast.LENGTH_SHORT)
                                    .show();
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            // The dialog is dismissed before parsing, so it closes on every
                            // response.
                            MeetingDialogFactory.getInstance().dismissDialog();
                            try {
                                Cst.log(responseInfo.result);
                                JSONObject jsonObject = JSONObject.parseObject(responseInfo.result);
                                rankIO = JSONObject.toJavaObject(jsonObject, TaskRankIO.class);
                                // Any code other than "1000" shows the server's message; a parse
                                // error or missing field lands in the catch and shows the generic
                                // failure toast.
                                if (rankIO.getCode().equals("1000")) {
                                    rankBeanList = rankIO.getData();
                                    // An empty list leaves the rank header hidden and the chart
                                    // unset.
                                    if (rankBeanList.size() > 0) {
                                        rankLl.setVisibility(View.VISIBLE);
                                        rankTv.setText(rankBeanList.get(0).getRank() + "");
                                        rankPeopleTv.setText(rankBeanList.get(0).getNum() + "");
                                        handleData(rankBeanList);
                                    }
                                } else {
                                    Toast.makeText(context, rankIO.getMsg(), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(context, getResources().getString(R.string.hy_request_fail_msg), Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    });
        }
    }

    /**
     * Derives y-axis bounds from at most the first six counts, rounded out to multiples of ten.
     */
    private void handleData(ArrayList<TaskRankBean> rankBeanList) {
        int minNum = 0;//最小人数
        int maxNum = 0;//最大人数
        int length = rankBeanList.size();
        if (rankBeanList.size() > 6) {
            length = 6;
        }
        // Takes the first non-negative count as the starting minimum; if none exists it stays 0.
        for (int i = 0; i < length; i++) {
            TaskRankBean rankBean = rankBeanList.get(i);
            if (rankBean.getNum() >= 0) {
                minNum = rankBean.getNum();
                break;
            }
        }
        for (int i = 0; i < length; i++) {
            TaskRankBean rankBean = rankBeanList.get(i);
            if (rankBean.getNum() > maxNum) {
                maxNum = rankBean.getNum();
            }
            if (rankBean.getNum() < minNum) {
                minNum = rankBean.getNum();
            }
        }
        // Top rounds up past the maximum and bottom rounds down, for example max 37 and min 12
        // give 40 and 10, a range of 30; a max of 40 gives a top of 50.
        int topScale = maxNum + 10 - (maxNum % 10);
        int bottomScale = minNum - (minNum % 10);
        int totalHeight = topScale - bottomScale;
        setRankData(rankBeanList, totalHeight, topScale, bottomScale);
    }

    @SuppressLint("SimpleDateFormat")
    private void setRankData(ArrayList<TaskRankBean> rankBeanList, int totalHeight, int topScale, int bottomScale) {
        // Splits the range into five steps for six y labels, for example 40, 34, 28, 22, 16, 10
        // for range 30.
        int step = totalHeight / 5;
        int[] ystep = {topScale, topScale - step * 1, topScale - step * 2, topScale - step * 3, topScale - step * 4, topScale - step * 5};
        int[] progress = {0, 0, 0, 0, 0, 0};
        int[] num = {0, 0, 0, 0, 0, 0};
        int[] rank = {0, 0, 0, 0, 0, 0};
        String[] month = {"", "", "", "", "", ""};
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM");
        int length = rankBeanList.size();
        if (rankBeanList.size() > 6) {
            length = 6;
        }
        // Entries are stored in reverse, so the first entry lands in slot 5, the rightmost; with
        // fewer than six entries the leftmost slots keep zeros and empty labels.
        for (int i = 0; i < length; i++) {
            TaskRankBean rb = rankBeanList.get(i);
            // Sets height as a percentage of the range, for example a count of 37 with bottom 10
            // and range 30 gives 90.
            progress[5 - i] = ((rb.getNum() - bottomScale) * 100) / totalHeight;
            num[5 - i] = rb.getNum();
            rank[5 - i] = rb.getRank();
            try {
                // Entries whose year-month does not parse as yyyy-MM keep an empty month label.
                Date date = df.parse(rb.getYearMonth());
                month[5 - i] = (date.getMonth() + 1) + "月";
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        taskRankView.setYStep(ystep);
        taskRankView.setRank(rank);
        taskRankView.setProgress(progress);
        taskRankView.setNum(num);
        taskRankView.setXLineText(month);
        taskRankView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Columns sit one step apart starting 50dp from the left; a touch within half a
                // step of column i's centre marks that column with the touch's y.
                int step = (v.getWidth() - TaskRankView.dip2px(TaskRankActivity.this, 25)) / 7;
                int x = (int) event.getX();
                int marginLeft = TaskRankView.dip2px(TaskRankActivity.this, 25) + TaskRankView.dip2px(TaskRankActivity.this, 25);
                for (int i = 0; i < 6; i++) {
                    if (x > step * i + marginLeft - step / 2 && x < step * i + marginLeft + step / 2) {
                        taskRankView.setVisbleTag(i, (int) event.getY());
                    }
                }
                // Returning false leaves the touch for the chart's own handling.
                return false;
            }
        });
    }

    /**
     * Only the back image is handled here, and it also has its own listener from onCreate.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back_iv:
                finish();
                break;
        }

    }
}
