/*
 * Month calendar grid with swipe paging. clist holds one CalendarData per cell; setMonthDataToList
 * rebuilds it from a Calendar and it is pushed to the single MonthAdapter through resetList.
 * newMonth records why the list is being rebuilt and so decides which cell is selected, while
 * lastSelected keeps that cell's index so the next click can clear it. Taps go to itemListener,
 * and horizontal flings go through GestureListener to showNext/showPrevious and then setNewMonth;
 * both paths report a date to ClickCallBack.dateClick.
 */
package com.syvovio.camp.product.calendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.syvovio.camp.R;
import com.syvovio.camp.product.calendar.adapter.MonthAdapter;
import com.syvovio.camp.product.calendar.adapter.WeekAdapter;
import com.syvovio.camp.product.calendar.bean.CalendarData;
import com.syvovio.camp.product.calendar.callback.ClickCallBack;
import com.syvovio.camp.product.calendar.util.Cst;
import com.syvovio.camp.product.calendar.util.MyCalendarUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/*
 * 自定义的具备翻页动画的日历
 */
public class MyCalendarView extends LinearLayout implements View.OnTouchListener {
	
	private ViewFlipper viewFlipper;// 具备翻页特效的类
	GestureDetector mGesture = null;// 手势数据类，做状态维护的
	private MyCalendarUtil cUtil = MyCalendarUtil.getInstance();
	private MonthAdapter adapter;
	private List<CalendarData> clist = new ArrayList<CalendarData>();	
	private Calendar showCalendar = Calendar.getInstance();
	/**
	 * 0 marks the first build, where today is selected; after a swipe (2) no cell is selected.
	 */
	private int newMonth = 0;// 1 是单击切换月 2是左右滑动切换月
	private ClickCallBack callback  = null;
	private Context context;
	// 用于处理滑动和父布局事件冲突
    private MyScrollView sv;
    private int lastSelected = Cst.DEFAULT;// 最后选中的日期在list中的下标
    			
	public MyCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inflate(context, R.layout.calendar_view, this);
		init();
	}
	// 设置回调
	public void setCallBack(ClickCallBack callback){		
		this.callback = callback;
	}
	
	// 需要绑定类MyScrollView使得日历和滑动控件不冲突
    public void bindScrollView(MyScrollView sv) {
    	this.sv = sv;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

    	// On a down event the bound scroll view is told to ignore touches, so a horizontal swipe
    	// on the calendar is not taken as a scroll; the default result is still returned, so
    	// children get the events.
    	if(ev.getAction() == MotionEvent.ACTION_DOWN) {
    		if(sv != null) {
    			sv.setIgnoreTouchEvent(true);//屏蔽父布局的滑动事件
    		}
    	}
        return super.onInterceptTouchEvent(ev);
    }
	
	private void init(){
		
		viewFlipper = (ViewFlipper)findViewById(R.id.calendar_view_flipper);
		GridView gridView = (GridView)findViewById(R.id.calendar_month_gv);	
		initWeek();
		Calendar c = Calendar.getInstance();
		// newMonth is still 0 here, so today's cell is selected and lastSelected points at it.
		setMonthDataToList(c);
		adapter = new MonthAdapter(context, clist);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(itemListener);
		mGesture = new GestureDetector(context,new GestureListener());
        gridView.setOnTouchListener(this);// 设置监听
	}
	
	private void initWeek(){
		
		String[] weekArr = context.getResources().getStringArray(R.array.calendar_week);
		GridView weekGv = (GridView)findViewById(R.id.calendar_week_gv);
		WeekAdapter wAdapter = new WeekAdapter(context,weekArr);
		weekGv.setAdapter(wAdapter);		
	}
	
	/*
	 * 需要存放28-42个日期数据；上个月下个月的标识，这个月今天的标识
	 */
	private void setMonthDataToList(Calendar c) {

		clist.clear();		
		int first_week = cUtil.getFirstDayInWeek(c);
		int end_week = cUtil.getEndDayInWeek(c);
		Calendar tmp = Calendar.getInstance();
		
		// A month whose 1st is a Wednesday gives first_week 3; after a 31-day month the leading
		// cells are days 29, 30 and 31 of that month.
		if(first_week>0) {
			tmp.setTime(c.getTime());	
			tmp.set(Calendar.DAY_OF_MONTH, cUtil.getPreviousMonthEnd(c)-first_week+1);
			tmp.set(Calendar.MONTH, c.get(Calendar.MONTH)-1);
			fillMonthDataToList(clist, first_week, tmp, false);
		}
		
		tmp.setTime(c.getTime());	
		tmp.set(Calendar.DAY_OF_MONTH, 1);						
		fillMonthDataToList(clist, cUtil.getCurrentMonthEnd(tmp), tmp, true);
			
		// Trailing cells finish the last week up to Saturday: a month ending on Thursday (4) adds
		// 6-4 = 2 days of the next month, which keeps the cell count a multiple of 7.
		if(end_week<6) {
			tmp.setTime(c.getTime());	
			tmp.set(Calendar.DAY_OF_MONTH, 1);
			tmp.set(Calendar.MONTH, c.get(Calendar.MONTH)+1);
			fillMonthDataToList(clist, 6-end_week, tmp, false);
		}		
	}
	// 东拼西凑的数据整合起来填充给日历
	private void fillMonthDataToList(List<CalendarData> list, int day, Calendar tmp, boolean curMonth) {
		
		for(int i=0; i<day; ++i) {
			CalendarData data = new CalendarData();
			data.setWeek(tmp.get(Calendar.DAY_OF_WEEK)-1);//星期几 0~6			
			data.setDate(tmp.getTime());
			data.setValue(tmp.get(Calendar.DAY_OF_MONTH));
			data.setCurMonth(curMonth);
			
			// With newMonth 1 the date clicked in another month is reselected after the rebuild,
			// and with 0 today is; with 2 no cell matches, so lastSelected stays at the DEFAULT
			// set by setNewMonth.
			if((newMonth==1&&cUtil.isSameDate(showCalendar, tmp)) 
					|| (newMonth==0&&cUtil.isToday(tmp.getTime()))) {
				// Taken before the add, so it equals this cell's index in the list.
				lastSelected = list.size();
				data.setSelected(true);
			}else {
				data.setSelected(false);
			}
						
			list.add(data);			
			tmp.set(Calendar.DAY_OF_MONTH, tmp.get(Calendar.DAY_OF_MONTH)+1);			
		}		
	}
	
	// 按照定义的几个动画来进行左右进出
	public void showNext() {
		
		viewFlipper.setInAnimation(context, R.anim.calendar_right_in);
		viewFlipper.setOutAnimation(context, R.anim.calendar_left_out);
		viewFlipper.showNext();
		setNewMonth("+1");
	}

	public void showPrevious() {
		
		viewFlipper.setInAnimation(context, R.anim.calendar_left_in);
		viewFlipper.setOutAnimation(context, R.anim.calendar_right_out);
		viewFlipper.showPrevious();
		setNewMonth("-1");		
	}		

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		return mGesture.onTouchEvent(event);
	}
	
	// 设定并设置新的月份数据并通知control改变控件其他信息
	public void setNewMonth(String direction) {
		
		newMonth = 2;
		lastSelected = Cst.DEFAULT; // 新的月份没有选中的日期
		// Without this, Jan 31 would become "Feb 31", which the lenient Calendar turns into a day
		// in March, skipping February.
		showCalendar.set(Calendar.DAY_OF_MONTH, 1);// 防止溢出
		
		if(direction.equals("-1")){
			showCalendar.set(Calendar.MONTH, showCalendar.get(Calendar.MONTH)-1);
		}else if(direction.equals("+1")){
			showCalendar.set(Calendar.MONTH, showCalendar.get(Calendar.MONTH)+1);
		}
		
		setMonthDataToList(showCalendar);
		adapter.resetList(clist);
		
		if(callback != null){
			
			// The callback runs 800 ms later with false and reads showCalendar at that moment,
			// which is the 1st of the new month unless it changed in between.
			viewFlipper.postDelayed(new Runnable() {	
				@Override
				public void run() {
					callback.dateClick(showCalendar.getTime(), false);					
				}
			}, 800);			
		}
	}
	
	// 日历的各种View点击事件都在这里，监听器	
	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view,int pos, long id) {
			
			// lastSelected indexes the current clist, because setNewMonth resets it and the
			// rebuild after a click sets it again.
			if(lastSelected != Cst.DEFAULT){
				clist.get(lastSelected).setSelected(false);
			}
			
			CalendarData data = clist.get(pos);
			data.setSelected(true);
			lastSelected = pos;
			if(callback != null){
				callback.dateClick(data.getDate(), true);
			}
			
			// Clicking a cell of the previous or next month moves the grid to that month without
			// animation; newMonth 1 makes the rebuild reselect the clicked date and move
			// lastSelected to its new index.
			if(!data.isCurMonth()){// 切换月
				showCalendar.setTime(data.getDate());
				newMonth = 1;				
				setMonthDataToList(showCalendar);
			}
			adapter.resetList(clist);
		}		
	};
			
	// 手势事件的当前状态类，左右滑动时生效
    class GestureListener extends GestureDetector.SimpleOnGestureListener {

    	/**
    	 * A fling counts only if it moves at most 200 px vertically, more than 20 px horizontally
    	 * and faster than 50 px/s horizontally; right-to-left shows the next month, and
    	 * left-to-right shows the previous one.
    	 */
    	private static final int SWIPE_MAX_OFF_PATH = 200;
        private static final int SWIPE_MIN_DISTANCE = 20;
        private static final int SWIPE_THRESHOLD_VELOCITY = 50;
    	
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
           
        	// Returning false leaves the tap unconsumed, so the GridView's item click still fires.
        	return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
        	
        	boolean bSwipe = false;
        	
            try {
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                	//divide the screen to top and bottom(ignore up and down)
                } else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {                                   	 	
                	showNext();
                    bSwipe = true;                	
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	showPrevious();
                	bSwipe = true;                
                }
            } catch (Exception e) {

            }
            
            // True only when the month changed; any exception during the checks leaves it false.
            return bSwipe;
        }
    }
}
