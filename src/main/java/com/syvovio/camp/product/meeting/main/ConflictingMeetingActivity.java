/*
 * Draws a horizontal timeline of the overlapping meetings passed in the intent extra
 * conferenceList, with each meeting as a bar placed by its start time and a shaded band marking
 * the overlap. onCreate runs init, calculate, measuer1, measuer2 and layout in that order, because
 * each step reads fields the previous one sets: calculate fills durations, endTime and the overlap
 * bounds, the measuer methods fix step in pixels per minute, and layout turns minutes into pixels
 * with it. Only the time of day of each start and end string is used. Tapping a bar opens
 * MeetingDetailActivity for that meeting.
 */
package com.syvovio.camp.product.meeting.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.product.meeting.bean.ConferenceMember;
import com.syvovio.camp.product.meeting.bean.Conferencelist;
import com.syvovio.camp.product.meeting.utils.ToolUtils;
import com.syvovio.camp.product.phonebook.config.CHCConfig;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ConflictingMeetingActivity extends BaseActivity implements View.OnClickListener{
	@ViewInject(R.id.cft_date)
	private TextView cft_date;
	@ViewInject(R.id.cft_meeting_bg)
	private LinearLayout cft_meeting_bg;
	@ViewInject(R.id.cft_meeting_bg_dl)
	private FrameLayout cft_meeting_bg_dl;
	@ViewInject(R.id.cft_meeting_items)
	private LinearLayout cft_meeting_items;
	@ViewInject(R.id.cft_back)
	private ImageView cft_back;
	
	
	private ArrayList<Conferencelist> cList;
	/**
	 * Replaced by 60dp in init; only the first bar gets this top margin, because layout sets it to
	 * 0 after that bar.
	 */
	private int mTop = 120;
	/**
	 * Height of one measured meeting item, used for every bar and for the spacer estimate.
	 */
	private int HEIGHT;
	
	/**
	 * Pixel width of MIN_DURATION minutes at the day scale from measuer1; shorter bars are padded
	 * up to it in layout.
	 */
	private int MIN_WIDTH;
	private int MIN_DURATION = 180; //分钟，最短显示三小时
	
	private double step;	//每分钟的宽度
	/**
	 * Indices into cList of the shortest and longest meetings, found in calculate; both start at
	 * 0.
	 */
	private int shortest;
	private int longest;
	/**
	 * Latest end time among the meetings, in Time milliseconds; starts at 0 and only grows.
	 */
	private long endTime = 0;
	private long cStartTime; //冲突会议部分的开始时间
	private long cEndTime;  //冲突会议部分的结束时间
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hy_activity_conflictingmeeting);
		try
		{
			// Any exception in this chain, such as a list with fewer than two meetings, is only
			// logged, leaving the screen partly built.
			cList = (ArrayList<Conferencelist>)this.getIntent().getSerializableExtra("conferenceList");
			init();
			calculate();
			measuer1();
			measuer2();
			layout();
		}
		catch(Exception e)
		{
			LogUtils.e(e.getMessage());
		}
	}
	
	private void init(){
		mTop = ToolUtils.dp2px(context, 60);
		// Screen size is cached in CHCConfig and is filled from the display metrics only while
		// either value is still 0.
		if(CHCConfig.PhoneParameters.screen_width == 0 || CHCConfig.PhoneParameters.screen_height == 0)
		{
			DisplayMetrics dm = getResources().getDisplayMetrics();
			CHCConfig.PhoneParameters.screen_width =dm.widthPixels;
			CHCConfig.PhoneParameters.screen_height =dm.heightPixels;
		}
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//截取后的时间格式
		SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy年MM月dd日 EEEE",Locale.CHINA);//返回的时间格式
		
		// The header date comes from the first meeting; if its start string does not parse as
		// yyyy-MM-dd HH:mm:ss, the header is left unset.
		String time = cList.get(0).getConference_start_time();
		String date;
		try {
			date = simpleDateFormat2.format(simpleDateFormat.parse(time));
			cft_date.setText(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		cft_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConflictingMeetingActivity.this.finish();
			}
		});
	}
	
	private void calculate(){
		int idForEndTime = 0; //求出endTime的id（相对于cList）
		
		Time t;
		Long start;
		Long end;
		
		// The overlap is taken to begin at the second meeting's start; characters 11 to 19 of
		// yyyy-MM-dd HH:mm:ss are the HH:mm:ss part.
		t= Time.valueOf(cList.get(1).getConference_start_time().substring(11, 19));//有取第二个
		cStartTime = t.getTime();
		
		for(int i=0;i<cList.size();i++){
			t = Time.valueOf(cList.get(i).getConference_start_time().substring(11, 19));
			start = t.getTime();
			end = Time.valueOf(cList.get(i).getConference_end_time().substring(11, 19)).getTime();
			
			// Minutes, e.g. 09:00 to 10:30 gives 5400000 ms / 60000 = 90.
			long duration = (end - start) / 60000;
			
			cList.get(i).setDuration(duration);
			
			// Index 0 is the first candidate for both; because of the else-if, one meeting can
			// update only one of the two.
			if(i>0){  //求解最长，最短
				if(duration < cList.get(shortest).getDuration()){
					shortest = i;
				}else if(duration > cList.get(longest).getDuration()){
					longest = i;
				}
			}
			
			// Records which meeting ends last so the next loop can leave it out.
			if(endTime < end){  //求要显示的最大的时间
				endTime = end;
				idForEndTime=i;
			}
		}
		
		for(int i=0;i<cList.size();i++){
			start = Time.valueOf(cList.get(i).getConference_start_time().substring(11, 19)).getTime();
			end = Time.valueOf(cList.get(i).getConference_end_time().substring(11, 19)).getTime();
			// The overlap ends at the latest end among the other meetings; e.g. ends of 10:00,
			// 11:00 and 12:00, with 12:00 last, give cEndTime 11:00.
			if(cEndTime < end && i!=idForEndTime){  //求冲突会议中的最大的结束时间
				cEndTime = end;
			}
		}
	}
	
	//计算比例尺
	private void measuer1(){
		//一天的时长占两个屏幕宽度
		step =  (double)(CHCConfig.PhoneParameters.screen_width*2)/1440;
		
		// For a 1080 px wide screen, step is 2160 / 1440 = 1.5 px per minute, so MIN_WIDTH is 270
		// px.
		MIN_WIDTH = (int)(step*MIN_DURATION);
		
		//得到会议的高度
		View v = LayoutInflater.from(this).inflate(R.layout.hy_cft_meeting_item, null);
		// measure(0, 0) passes unspecified specs, so the item reports the height its content
		// wants.
		v.measure(0, 0);
		HEIGHT = v.getMeasuredHeight();
	}
	
	//按整个时间跨度占满屏幕宽度计算比例尺
	private void measuer2(){
		// Span in ms from the first meeting's start to endTime.
		Long dd =  endTime- Time.valueOf(cList.get(0).getConference_start_time().substring(11, 19)).getTime();
		
		// Scale that fits the whole span into one screen width; e.g. 1080 px over a 120 minute
		// span gives 9 px per minute, which beats 1.5 and is kept.
		double newStep = (double)(CHCConfig.PhoneParameters.screen_width)/(dd/60000);
		
		if(newStep>step){
			step = newStep;
		}else{
			//否则按最短会议的显示宽度设定新的步长
			measuer3();
		}
	}
	
	private void measuer3(){
		// Difference in minutes between the longest and shortest meeting; at 240 or more, step is
		// left unchanged.
		long d = cList.get(longest).getDuration() - cList.get(shortest).getDuration();
		if( d < 240 ){  //最长与最短会议时长相差小于4小时
			// The item is measured with the shortest meeting's title, or with a fixed placeholder
			// when the title is over 25 characters, and step is then set so that meeting's bar
			// exactly fits the measured width.
			View v = LayoutInflater.from(this).inflate(R.layout.hy_cft_meeting_item, null);
			//用最短会议的标题测量宽度
			if(cList.get(shortest).getConference_title().length() <= 25 ){
				((TextView)v.findViewById(R.id.cft_item_name)).setText(cList.get(shortest).getConference_title());
			}else{
				((TextView)v.findViewById(R.id.cft_item_name)).setText("\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a");
			}
			v.measure(0, 0);
			int w = v.getMeasuredWidth();
			// E.g. a 240 px item for a 30 minute meeting gives 8 px per minute.
			step = (double)(w) / cList.get(shortest).getDuration() ;
		}
	}
	
	private void layout(){
		
		LinearLayout.LayoutParams lp;
		
		// Tolerance: a bar is padded only when it is more than 20dp narrower than MIN_WIDTH.
		int t = ToolUtils.dp2px(context, 20);
		int cLeft = 0;//为cList中第二个会议的左坐标
		
		Time t0 = Time.valueOf(cList.get(0).getConference_start_time().substring(11, 19));
		long start0 = t0.getTime();
		
		for(int i=0;i<cList.size();i++){
			Conferencelist c = cList.get(i);
			long start = Time.valueOf(c.getConference_start_time().substring(11, 19)).getTime();
			long end = Time.valueOf(c.getConference_end_time().substring(11, 19)).getTime();
			long duration = (end -start)/60000;
			
			int width = (int)(step* duration);
			// Offset from the first meeting's start, so the first bar sits at 0.
			int mLeft = (int)(step* ((start-start0)/60000) );
			
			// The second meeting's left edge is where the overlap band and the first dash line go.
			if(i==1) cLeft = mLeft;
			
			View v= LayoutInflater.from(this).inflate(R.layout.hy_cft_meeting_item, null);
			//设置布局宽高，TextView的内容
			
			View bg1 = v.findViewById(R.id.cft_bg_hl);
			try{
				// Color strings come without the leading #; an unparseable value falls back to a
				// fixed blue.
				bg1.setBackgroundColor(Color.parseColor("#"+c.getConference_bg_color()));
			}catch(Exception e){
				LogUtils.e(e.getMessage());
				bg1.setBackgroundColor(Color.parseColor("#ff70bcf7"));
			}
			
			// E.g. MIN_WIDTH 270, width 90 and t 60: 180 > 60, so the item is 270 px wide, and
			// weights of 90 and 180 give the coloured part one third and the gray filler two
			// thirds.
			if(MIN_WIDTH-width > t){
				
				lp = new LinearLayout.LayoutParams(MIN_WIDTH,HEIGHT);
				bg1.setLayoutParams(new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,width));
				v.findViewById(R.id.cft_bg_gray).setLayoutParams(new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,MIN_WIDTH-width));
			}else{
				//W,H
				lp = new LinearLayout.LayoutParams(width,HEIGHT);
			}
			//left,top,right,bottom
			lp.setMargins(mLeft, mTop, 0, 0);
			v.setLayoutParams(lp);
			
			// The tag holds the list index that onClick uses to find the meeting.
			v.setTag(i);
			v.setOnClickListener(this);
			
			mTop = 0;
			
			((TextView)v.findViewById(R.id.cft_item_name)).setText(c.getConference_title());
			((TextView)v.findViewById(R.id.cft_item_address)).setText(c.getConference_addr());
			
			// Characters 11 to 16 are HH:mm, giving e.g. 09:00-10:30.
			String time = c.getConference_start_time().substring(11, 16)+"-"+c.getConference_end_time().substring(11, 16);
			((TextView)v.findViewById(R.id.cft_item_time)).setText(time);
			
			StringBuilder members = new StringBuilder();
			for(ConferenceMember cm :c.getConference_member())
			{
				members.append(cm.getUser_name());
				members.append(",");
			}
			// Removes the trailing comma, if there is one.
			if(members.length() > 0) members.deleteCharAt(members.length() -1);
			((TextView)v.findViewById(R.id.cft_item_member)).setText(members.toString());

			cft_meeting_items.addView(v);
		}
		
		// Estimated height of the header plus all bars.
		int h = (int) (cft_date.getLayoutParams().height *2.3) +ToolUtils.dp2px(context, 60) + HEIGHT*cList.size();
		
		//设置底部的空布局
		int hh = ToolUtils.dp2px(context, 50);
		// The transparent spacer fills the remaining screen height, or is 50dp when the remainder
		// would be 40dp or less.
		if(CHCConfig.PhoneParameters.screen_height > h+ToolUtils.dp2px(context, 40))
		{
			hh = CHCConfig.PhoneParameters.screen_height - h;
		}
		
		View sm = new View(this);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,hh);
		sm.setLayoutParams(p);
		sm.setBackgroundColor(Color.parseColor("#00000000"));
		cft_meeting_items.addView(sm);
		
		//冲突时间段的背景
		View bg = new View(this);
		// The band covers cStartTime to cEndTime at the final step and starts at cLeft.
		int w = (int) (step*((cEndTime-cStartTime)/60000));
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(w,android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		lp1.setMargins(cLeft, 0, 0, 0);
		bg.setLayoutParams(lp1);
		bg.setBackgroundColor(Color.parseColor("#ffdfdf"));
		
		cft_meeting_bg.addView(bg);
		
		
		//画竖状虚线
		drawDashLine(cLeft);//画出第一根虚线
		// Offset by the 2 px line width so the right line stays inside the band.
		drawDashLine(cLeft+w-2);
		
		//绘制左右两边的时间
		SimpleDateFormat sf = new SimpleDateFormat("HH:mm");
		// DateFormat.format accepts the long millisecond values as a Number; the start label sits
		// 15dp from the left and the end label 45dp before the last meeting's right edge.
		drawTimeText(sf.format(start0), Color.parseColor("#959595"), ToolUtils.dp2px(context, 15), ToolUtils.dp2px(context, 13), 0, Gravity.TOP);
		int tmpw=(int)(step*((endTime-start0)/60000));
		drawTimeText(sf.format(endTime), Color.parseColor("#959595"), tmpw-ToolUtils.dp2px(context, 45), ToolUtils.dp2px(context, 13), 0, Gravity.TOP);
		
		//设置冲突会议处上面的时间
		int offset= ToolUtils.dp2px(context, 40);
		int left2;
		left2 = (int)(step*((cEndTime-start0)/60000));
		int w2 = (int)(step*((endTime-cEndTime)/60000));
		if(w2<=offset)
		{
			left2 -= offset;
		}
		drawTimeText(sf.format(cEndTime), Color.parseColor("#ff615d"), left2, 0, ToolUtils.dp2px(context, 10), Gravity.BOTTOM);
		
		int left1;
		left1 = (int)(step*((cStartTime-start0)/60000));
		if(left1 >offset)
		{
			left1-=offset;
		}
		// When the start label lands within 50dp of the end label, it is lifted higher, with a
		// 25dp instead of a 10dp bottom margin, so the two do not overlap.
		if(left1+ToolUtils.dp2px(context, 50) >= left2)
		{
			drawTimeText(sf.format(cStartTime), Color.parseColor("#ff615d"), left1, 0, ToolUtils.dp2px(context, 25), Gravity.BOTTOM);
		}else{
			drawTimeText(sf.format(cStartTime), Color.parseColor("#ff615d"), left1, 0, ToolUtils.dp2px(context, 10), Gravity.BOTTOM);
		}
	}

	/**
	 * Adds a 2 px wide, full-height dashed view at the given x in the overlay frame.
	 */
	private void drawDashLine(int left){
		View dl = new View(this);
		dl.setBackgroundResource(R.drawable.hy_bitmap_dashline);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(2,android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		lp.setMargins(left, 0, 0, 0);
		dl.setLayoutParams(lp);
		cft_meeting_bg_dl.addView(dl);
	}

	/**
	 * Adds a fixed 80 px wide, 12sp label to the overlay frame; the margins and gravity decide
	 * whether it sits at the top or the bottom.
	 */
	private void drawTimeText(String text,int color, int left,int top, int bottom,int gravity){
		TextView time = new TextView(this);
		time.setText(text);
		time.setTextColor(color);
		time.setTextSize(12);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(80, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(left, top, 0, bottom);
		lp.gravity= gravity;
		time.setLayoutParams(lp);
		cft_meeting_bg_dl.addView(time);
	}
	@Override
	public void onClick(View v) {
		Intent intent=new Intent(ConflictingMeetingActivity.this,MeetingDetailActivity.class);
		// The tag set in layout is the list index; the detail screen gets the conference id and
		// this class's name.
		intent.putExtra("MeetingId",cList.get((Integer)v.getTag()).getConference_id());
		intent.putExtra("FirstActivity", ConflictingMeetingActivity.class.getName());
		startActivity(intent);
		
	}
}
