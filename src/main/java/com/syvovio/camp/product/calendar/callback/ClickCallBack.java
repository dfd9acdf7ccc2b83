package com.syvovio.camp.product.calendar.callback;

import java.util.Date;

/**
 * 点击回调，用于传递 view 中的点击事件处理
 */
public interface ClickCallBack {

	/**
	 * 日历上的日期点击的回调
	 * @param d
	 */
	public void dateClick(Date d, boolean isSelect);
	
	/**
	 * 会议和任务标题右侧选择或者悬浮框点击的回调
	 * @param type 1=会议 2=任务
	 */
	public void toggleList(int type, boolean unfold);
}
