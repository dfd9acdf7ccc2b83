/*
 * Loads the user's monthly ranking history from the "hy_rank" endpoint and shows it on screen. The
 * first entry's rank and people count fill the header text views. Up to six entries go to
 * handleData, which works out a vertical scale. They then go to setRankData, which turns each rank
 * into a bar height, a bar label and a month label for the StickView.
 */
package com.syvovio.camp.product.meeting.main;

import android.annotation.SuppressLint;
import android.os.Bundle;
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
import com.syvovio.camp.product.meeting.bean.RankBean;
import com.syvovio.camp.product.meeting.bean.RankIO;
import com.syvovio.camp.product.meeting.utils.MeetingDialogFactory;
import com.syvovio.camp.product.meeting.view.StickView;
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

public class MeetingRankActivity extends BaseActivity {

	@ViewInject(R.id.back_iv)
	ImageView back;
	@ViewInject(R.id.rank_stick_view)
	StickView stickView;
	@ViewInject(R.id.rank_data_ll)
	LinearLayout rankLl;
	@ViewInject(R.id.rank_tv)
	TextView rankTv;
	@ViewInject(R.id.rank_people_tv)
	TextView rankPeopleTv;

	/**
	 * Kept from the last successful response; its first entry is treated as the current month.
	 */
	private ArrayList<RankBean> rankBeanList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hy_rank_activity);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MeetingRankActivity.this.finish();
			}
		});
		getData();
	}

	/**
	 * 获取从后台获取的排行数据
	 */
	private void getData() {
		if (!NetWorkUtil.isConnect(context)) {
			MeetingDialogFactory.getInstance().dismissDialog();
			Toast.makeText(context, R.string.exception_network,Toast.LENGTH_SHORT).show();
		} else {
			HttpUtils httpUtils = SysUtil.getHttpUtils();
			JSONObject obj = new JSONObject();
			String userId = SysUtil.getSp().getString("USER_ID", "-1");
			obj.put("user_id", userId);
			RequestParams params = SysUtil.getJsonParams(obj.toString());
			httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("hy_rank"), params,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException error, String msg) {
							MeetingDialogFactory.getInstance().dismissDialog();
							Toast.makeText(context,
									getResources().getString(R.string.hy_request_fail_msg) , Toast.LENGTH_SHORT).show();
						}
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							MeetingDialogFactory.getInstance().dismissDialog();
							try {
								JSONObject jsonObject = JSONObject.parseObject(responseInfo.result);
								RankIO rankIO = JSONObject.toJavaObject(jsonObject,RankIO.class);
								rankBeanList = rankIO.getData();
								// The header row stays hidden when the list is null or empty; any
								// parse or display error shows the request-failure toast instead.
								if (rankBeanList != null && rankBeanList.size() > 0) {
									rankLl.setVisibility(View.VISIBLE);
									rankTv.setText("" + rankBeanList.get(0).getRank());
									rankPeopleTv.setText("" + rankBeanList.get(0).getPeople());
									handleData(rankBeanList);
								}
							}catch (Exception e){
								e.printStackTrace();
								Toast.makeText(context,
										getResources().getString(R.string.hy_request_fail_msg) , Toast.LENGTH_SHORT).show();
							}
						}
					});
		}

	}

	/**
	 * 处理数据，找出最大值与最小值
	 * @param rankBeanList
	 */
	private void handleData(ArrayList<RankBean> rankBeanList) {
		// Only the first six entries count, matching the six bars. The first loop seeds minScale
		// with the first positive rank, so a zero rank is never the starting minimum; the second
		// takes the largest rank and lowers minScale only for entries whose num is not 0.
		int len = rankBeanList.size();
		int minScale = 0, maxScale = 0, topScale = 0, bottomScale = 0, totalHeight;
		if (rankBeanList.size() > 6) {
			len = 6;
		}

		for (int i = 0; i < len; i++) {
			RankBean rankBean = rankBeanList.get(i);
			if (rankBean.getRank() > 0) {
				minScale = rankBean.getRank();
				break;
			}
		}

		for (int i = 0; i < len; i++) {
			RankBean rankBean = rankBeanList.get(i);
			if (rankBean.getRank() > maxScale) {
				maxScale = rankBean.getRank();
			}
			if (rankBean.getRank() < minScale && rankBean.getNum() != 0) {
				minScale = rankBean.getRank();
			}
		}

		// Rounds minScale down and maxScale up to multiples of 10, with the upward rounding always
		// adding a step: min 12 and max 27 give topScale 10, bottomScale 30 and totalHeight 20,
		// while max 30 gives bottomScale 40. With non-negative ranks totalHeight is at least 10,
		// so setRankData never divides by zero.
		topScale = minScale - minScale % 10;
		bottomScale = maxScale + 10 - maxScale % 10;
		totalHeight = bottomScale - topScale;

		setRankData(rankBeanList, totalHeight, bottomScale);
	}

	/**
	 * 设置数据
	 * @param rankBeanList
	 * @param totalHeight
	 * @param bottomScale
	 */
	@SuppressLint("SimpleDateFormat") 
	private void setRankData(ArrayList<RankBean> rankBeanList, int totalHeight, int bottomScale) {
		// 设置底部文字 默认6个柱子
		int len = rankBeanList.size();
		// Six fixed slots for the six bars; slots with no entry keep 0 and an empty label.
		int[] progress = new int[] { 0, 0, 0, 0, 0, 0 };
		int[] rankText = new int[] { 0, 0, 0, 0, 0, 0 };
		String[] month = { "", "", "", "", "", "" };
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM");
		if (rankBeanList.size() > 6) {
			len = 6;
		}
		for (int i = 0; i < len; i++) {
			// Entries fill slots from the right, so the first entry lands in the last bar. A
			// smaller rank gives a taller bar: with bottomScale 30 and totalHeight 20, rank 12
			// gives (30-12)*100/20 = 90 and rank 27 gives 15, while rank 0 always gives 0.
			RankBean rb = rankBeanList.get(i);
			// 设置排行--一个月只有一个排行数据，理论不会有数据冲突
			progress[5 - i] = rb.getRank() == 0? 0 : (bottomScale -rb.getRank()) * 100 / totalHeight;
			rankText[5 - i] = rb.getRank();

			// 根据yearMonth设置底部显示的时间  
			try {
				// yearMonth must match "yyyy-MM"; if it fails to parse, the bar and rank are still
				// set but that month label stays empty. The first entry gets the this-month string
				// and the others get the month number, with 1 added because getMonth is
				// zero-based.
				Date date = df.parse(rb.getYearMonth());
				if(i==0){
					month[5 - i] = getResources().getString(R.string.hy_rank_this_month);
				} else {
					// 日期 逆序
					month[5 - i] =(date.getMonth() + 1) + "月";
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}      
		}
		stickView.setProgress(progress);
		stickView.setRankNum(rankText);
		stickView.setXLineText(month);
	}

}
