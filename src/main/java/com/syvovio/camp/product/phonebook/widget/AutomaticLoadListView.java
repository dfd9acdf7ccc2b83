/*
 * A ListView with a tappable footer row that asks a registered listener for more data when
 * scrolling stops with the last row visible, or when the footer is tapped. The flag field gates
 * every request: onLoading sets it and calls the listener. The caller then reports the outcome
 * through onLoadComplete or onLoadfailed, which clear it, or through onBadNet or onNoMoreData,
 * which leave it set so that later scrolls and taps do nothing. The footer's progress bar and text
 * show the current state.
 */
package com.syvovio.camp.product.phonebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvovio.camp.R;

public class AutomaticLoadListView extends ListView implements AbsListView.OnScrollListener {

	private OnLoadListener loadListener;
	private View moreView;			//正在加载视图
	private ProgressBar moreProgressBar;
	private TextView loadMoreView;

	/**
	 * True while a load is running, or after onBadNet or onNoMoreData; onLoading does nothing
	 * while it is true.
	 */
	private Boolean flag = false;

	public AutomaticLoadListView(Context context) {
		super(context);
		init(context);
	}
	public AutomaticLoadListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	private void init(Context context){
		setCacheColorHint(context.getResources().getColor(R.color.transparent));

		moreView = LayoutInflater.from(context).inflate(R.layout.pb_automaticloadlistview_footer, null) ;
		moreProgressBar = (ProgressBar)moreView.findViewById(R.id.pull_to_refresh_progress);
		loadMoreView = (TextView)moreView.findViewById(R.id.load_more);
		// Taps go through onLoading, so they obey the same flag, for example a retry after
		// onLoadfailed.
		moreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//点击底部视图，重新加载
				onLoading();
			}
		});

		// Added in the constructor, so the footer comes before any setAdapter call, which older
		// ListView versions require for footers.
		addFooterView(moreView) ;
		setOnScrollListener(this);
	}

	/**
	 * 滚动监听的回调函数
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisiableItem, int visibleItemCount,
			int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch(scrollState)
		{
			case OnScrollListener.SCROLL_STATE_IDLE: //停止滚动
				//能过见底回调
				if(view.getLastVisiblePosition() == view.getCount() -1)
				{
					onLoading();
				}
				break;
		}
	}

	public void setOnLoadListener(OnLoadListener loadListener){
		this.loadListener = loadListener;
	}

	public void onLoading(){
		if(loadListener != null && flag==false) {
			moreProgressBar.setVisibility(VISIBLE);
			loadMoreView.setText("数据加载中···");
			flag = true;
			loadListener.onLoad();
		}
	}

	public void onLoadComplete(){
		moreProgressBar.setVisibility(GONE);
		loadMoreView.setText("滑动加载更多");
		flag = false;
	}

	public void onLoadfailed(){
		moreProgressBar.setVisibility(GONE);
		loadMoreView.setText("加载失败，点击重试");
		flag = false;
	}

	public void onBadNet(){
		moreProgressBar.setVisibility(GONE);
		loadMoreView.setText("网络不给力，请检查网络连接");
		// The flag stays true, so nothing loads again until onLoadComplete or onLoadfailed clears
		// it.
		flag = true;
	}

	public void onNoMoreData(){
		moreProgressBar.setVisibility(GONE);
		loadMoreView.setText("加载完毕，已无更多");

		// A disabled footer no longer fires its click listener.
		moreView.setEnabled(false);

		flag = true;
	}

	public interface OnLoadListener {
		public void onLoad();
	}
}
