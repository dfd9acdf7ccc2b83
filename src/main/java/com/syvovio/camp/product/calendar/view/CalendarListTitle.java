/*
 * Header row above the meeting or task list: it shows an icon and label chosen by type, a toggle
 * arrow and an enter link. Tapping the arrow flips the expanded flag, swaps the arrow image and
 * reports the new state through ClickCallBack.toggleList; tapping enter opens the meeting or task
 * home activity. The type and callback are given at construction or replaced later with
 * setTypeAndCallBack, which also resets the row to expanded.
 */
package com.syvovio.camp.product.calendar.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.product.calendar.callback.ClickCallBack;
import com.syvovio.camp.product.calendar.util.Cst;
import com.syvovio.camp.product.meeting.main.HomePageActivity;
import com.syvovio.camp.product.task.main.TaskHomepageActivity;

/*
 * 展开列表可以再控制，点击可以到另外页面
 */
public class CalendarListTitle extends LinearLayout implements View.OnClickListener{

	private Context context;	
	private ImageView img;
	private TextView name;
	private ImageView toggleIv;
	private TextView enterTv;	
	private int type;
	private boolean isExpand = true;
	private ClickCallBack callback;
	
	public CalendarListTitle(Context context, int type, ClickCallBack callback) {
		super(context);		
		this.context = context;
		this.type = type;
		this.callback = callback;
		inflate(context, R.layout.calendar_list_title, this);
        init();
	}
	
	/**
	 * When built from XML there is no callback, so toggling only changes the arrow until
	 * setTypeAndCallBack supplies one; the type defaults to meeting.
	 */
	public CalendarListTitle(Context context, AttributeSet attrs) {
		super(context, attrs);		
		this.context = context;
		type = Cst.MEETING;
		inflate(context, R.layout.calendar_list_title, this);
        init();   
	}
	// 给一个title设置种类和回调，方便复用
	public void setTypeAndCallBack(int type, ClickCallBack callback){		
		
		this.type = type;
		this.callback = callback;
		resetExpand(true);
		setTitleInfo();
	}
	// 每次数据发生变化时都要重新设置展开状态
	public void resetExpand(boolean bExpand){
		// Only the flag and the arrow change here; unlike a tap on the arrow, this does not notify
		// the callback.
		isExpand = bExpand;	
		if(isExpand) {
			toggleIv.setImageResource(R.drawable.calendar_up);
		}else {
			toggleIv.setImageResource(R.drawable.calendar_down);
		}
	}
	
	private void init(){
		
		img = (ImageView)findViewById(R.id.calendar_list_title_img);
		name = (TextView)findViewById(R.id.calendar_list_title_name);
		// setTitleInfo uses only img and name, so it can run before the toggle and enter views are
		// found, but not before these two.
		setTitleInfo();
		toggleIv = (ImageView)findViewById(R.id.calendar_list_title_toggle);
		enterTv = (TextView)findViewById(R.id.calendar_list_title_enter);
		toggleIv.setOnClickListener(this);
		enterTv.setOnClickListener(this);
	}
	// 设置title的信息
	private void setTitleInfo(){
		
		// Any type other than TASK, including DEFAULT, gets the meeting icon and label.
		if(type == Cst.TASK){
			img.setImageResource(R.drawable.calendar_task);
			name.setText("任务");
		}else {
			img.setImageResource(R.drawable.calendar_meeting);
			name.setText("约会");
		}
	}
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.calendar_list_title_toggle:
			isExpand = !isExpand;
			if(isExpand) {
				toggleIv.setImageResource(R.drawable.calendar_up);
			}else {
				toggleIv.setImageResource(R.drawable.calendar_down);
			}		
			if(callback != null){
				callback.toggleList(type, isExpand);				
			}
			break;
		case R.id.calendar_list_title_enter:
			enterNewPage();
			break;
		}
	}
	// 进入另一个活动
	private void enterNewPage(){
		
		// A type that is neither MEETING nor TASK opens nothing.
		if(type == Cst.MEETING) {
			Intent it = new Intent(context,HomePageActivity.class);
			context.startActivity(it);
		}else if(type == Cst.TASK) {
			Intent it = new Intent(context,TaskHomepageActivity.class);
			context.startActivity(it);
		}
	}

}
