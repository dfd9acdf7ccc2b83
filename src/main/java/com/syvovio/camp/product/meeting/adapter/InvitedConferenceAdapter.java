/*
 * Feeds a ListView of invited conferences, where each ConferenceConflictBean is either a single
 * meeting or a group of meetings whose times overlap. getItemViewType maps conflict_flag 0 to the
 * single-meeting row and any other value to the conflict row. getView first obtains the row view
 * for that type, then binds values in a second switch. Single-meeting rows reuse the
 * hy_confernce_item layout through a Holder. Conflict rows are built in code from LinearLayouts,
 * rank badges drawn by setPositionImage, and TextViews sized by textSize.
 */
package com.syvovio.camp.product.meeting.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.common.modules.CircleImage;
import com.syvovio.camp.product.meeting.bean.ConferenceConflictBean;
import com.syvovio.camp.product.meeting.bean.Conferencelist;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;

public class InvitedConferenceAdapter extends BaseAdapter {

	/**
	 * These two fields hold the last item bound in getView and are overwritten on every
	 * single-meeting row.
	 */
	private ConferenceConflictBean conflictBean;
	private Conferencelist hy_bean;
	private ArrayList<ConferenceConflictBean> list_data = new ArrayList<ConferenceConflictBean>();
	private Context context;
	/**
	 * View type ids must lie in 0..getViewTypeCount()-1, which is 0 and 1 here.
	 */
	final int TYPE_1 = 0;
	final int TYPE_2 =1 ;
	/**
	 * Text size in sp for the title, time and notice TextViews built for conflict rows.
	 */
	private int textSize=16;

	public InvitedConferenceAdapter(Context context,
			ArrayList<ConferenceConflictBean> data) {
		this.context = context;
		list_data = data;
		getDimension(context);
	}

	public void addList(ArrayList<ConferenceConflictBean> list_data,
			boolean needClean) {
		if (needClean)
			this.list_data.clear();
		this.list_data.addAll(list_data);
	}

	public void removeList(ArrayList<ConferenceConflictBean> list_data) {
		this.list_data.clear();
	}

	@Override
	public int getCount() {
		return list_data.size();
	}

	@Override
	public Object getItem(int position) {
		return list_data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// conflict_flag 0 marks a standalone meeting; any other value, such as 1 or 2, selects the
		// conflict layout.
		int p =list_data.get(position).getConflict_flag();
		return p == 0 ? TYPE_1 : TYPE_2;
	}

	@Override
	public int getViewTypeCount() {
		// Two types make ListView hand back only a convertView of the matching type.
		return 2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		Context ctx = context;
		// holder stays null for conflict rows, because only the single-meeting branch sets and
		// uses it.
		Holder holder = null;
		switch (type) {
		case TYPE_1:
			if (convertView == null) {
				convertView = LayoutInflater.from(ctx).inflate(
						R.layout.hy_confernce_item, null);
				holder = new Holder();
				holder.title = (TextView) convertView.findViewById(R.id.hy_title);
				holder.address = (TextView) convertView
						.findViewById(R.id.hy_address);
				holder.time = (TextView) convertView.findViewById(R.id.hy_time);
				holder.person = (TextView) convertView.findViewById(R.id.hy_person);
				holder.item_id = (TextView) convertView.findViewById(R.id.item_id);
				// Saves the layout's original text size in pixels, so a recycled row can be reset
				// after it showed a three-digit rank in smaller text.
				holder.item_id_size = holder.item_id.getTextSize();
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			break;
		case TYPE_2:
			// Conflict rows ignore convertView and build a new view tree on each call, so nothing
			// from a previous item carries over.
			Holder2 holder2 = new Holder2();
			holder2.group = new LinearLayout(ctx);
			holder2.group.setOrientation(LinearLayout.VERTICAL);
			ArrayList<Conferencelist> list = list_data.get(position).getList();
			StringBuffer sb = new StringBuffer();
			// Tracks the latest end time by string comparison, which follows time order for
			// strings in the same yyyy-MM-dd HH:mm:ss layout. Starting from "0" lets the first
			// real time win, since any time string whose first character is '0' or above compares
			// greater. The list must be non-empty, or sweap stays "0" and is too short for
			// substring(11, 16) below.
			String sweap = "0";
			for (int i = 0; i < list.size(); i++) {
				Conferencelist conferencelist = list.get(i);
				//设置开始结束时间
				String time = conferencelist.getConference_start_time();
				String start_time = DateFormatString(time);
				// Only the first meeting's start is shown, with date and clock joined without a
				// space, unlike the single-meeting row. The displayed range runs from that start
				// to the latest end found.
				if (i == 0) {
					sb.append(start_time.substring(0, 11)).append(""+start_time.substring(11, 16));
				}
				String end_time = list.get(i).getConference_end_time();
				if(end_time.compareTo(sweap)>0){
					sweap = end_time;
				}
				/*******************创建子控件**************************/
				//创建冲突父LinearLayout
				LayoutParams conflctTtileParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				// Each meeting gets its own horizontal row: a rank badge, then a single-line title
				// ellipsized at the end, indented 18dp and spaced 10dp below the row above.
				conflctTtileParams.setMargins(dip2px(ctx, 18), dip2px(ctx, 10), 0, 0);
				holder2.conflctTtile = new LinearLayout(ctx);
				holder2.conflctTtile.setLayoutParams(conflctTtileParams);
				holder2.conflctTtile.setOrientation(LinearLayout.HORIZONTAL);
				
				//创建图片id
				LayoutParams titleID = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				holder2.id = new CircleImage(ctx);
				holder2.id.setLayoutParams(titleID);
				//设置颜色
				int index=conferencelist.getRank();
				setPositionImage(index, holder2.id , conferencelist.getConference_bg_color());
				
				//创建标题
				LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				titleParams.setMargins(dip2px(ctx, 24), dip2px(ctx, 2), 0, 0);
				holder2.hyTitle = new TextView(ctx);
				holder2.hyTitle.setLayoutParams(titleParams);
				holder2.hyTitle.setSingleLine(true);
				String title=list.get(i).getConference_title();
				holder2.hyTitle.setTextSize(textSize);
				holder2.hyTitle.setTextColor(0xe61b1b1b);
				holder2.hyTitle.setEllipsize(TextUtils.TruncateAt.END);
				holder2.hyTitle.setText(title);
				//view添加到group中
				holder2.conflctTtile.addView(holder2.id);
				holder2.conflctTtile.addView(holder2.hyTitle);
				holder2.group.addView(holder2.conflctTtile);
			}
			//创建提示信息LinearLayout
			LayoutParams conflitNoticeInfo =  new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The time and notice block is indented 70dp beneath the listed meeting titles.
			conflitNoticeInfo.setMargins(dip2px(ctx, 70), 0, 0, 0);
			holder2.conflctnNotice = new LinearLayout(ctx);
			holder2.conflctnNotice.setLayoutParams(conflitNoticeInfo);
			holder2.conflctnNotice.setOrientation(LinearLayout.VERTICAL);
			holder2.conflctnNotice.setGravity(Gravity.CENTER_VERTICAL);
			
			//创建时间
			LayoutParams timeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			holder2.hyTime = new TextView(ctx);
			holder2.hyTime.setLayoutParams(timeParams);
			holder2.hyTime.setGravity(Gravity.CENTER_VERTICAL);
			holder2.hyTime.setTextColor(0xff959595);
			holder2.hyTime.setTextSize(textSize);
			// Completes the range with the HH:mm at positions 11-16 of the latest end time.
			holder2.hyTime.setText(sb.append("-" +sweap.substring(11, 16)).toString());
			
			LayoutParams noticeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			holder2.notice = new TextView(ctx);
			holder2.notice.setLayoutParams(noticeParams);
			holder2.notice.setGravity(Gravity.CENTER_VERTICAL);
			holder2.notice.setTextColor(0xffff615d);
			holder2.notice.setTextSize(textSize);
			holder2.notice.setText("以上会议时间存在冲突,请进入查看");
			
			//添加到父LinearLayout中
			holder2.conflctnNotice.addView(holder2.hyTime);
			holder2.conflctnNotice.addView(holder2.notice);
			holder2.group.addView(holder2.conflctnNotice);
			//返回父LinearLayout
			convertView = holder2.group;
			break;
		}
		/***************************值******************************/
		switch (type) {
		case TYPE_1:
			conflictBean = list_data.get(position);
			hy_bean = conflictBean.getBean();
			// 题目
			String title = hy_bean.getConference_title();
			holder.title.setText(title);
			// 地址
			holder.address.setText(hy_bean.getConference_addr());
			// 时间
			StringBuffer sb = new StringBuffer();
			String start_time = DateFormatString(hy_bean
					.getConference_start_time());
			String end_time = hy_bean.getConference_end_time().substring(11, 16);
			sb.append(start_time.substring(0, 11)).append(
					" " + start_time.substring(11, 16));
			sb.append("-" + end_time);
			holder.time.setText(sb.toString());
			// 编号
			int index=hy_bean.getRank();
			// Ranks of 100 or more get a smaller size. px2sp converts 30px to sp, which
			// setTextSize reads as sp: at scaledDensity 3.0, 30/3+0.5 truncates to 10. Smaller
			// ranks restore the saved pixel size with COMPLEX_UNIT_PX, so a recycled row does not
			// keep the reduced size.
			if(index>=100){
				holder.item_id.setTextSize(px2sp(context, 30));
				holder.item_id.setText(index+"");
			}else{
				holder.item_id.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.item_id_size);
				holder.item_id.setText(index+"");
			}
			// 背景颜色
			GradientDrawable bgShape = (GradientDrawable) holder.item_id
					.getBackground().mutate();
			// The drawable was mutated so that other rows sharing the background are not
			// recolored. An unparsable or null color falls back to a fixed color.
			try{
				String color = "#"
						+hy_bean.getConference_bg_color().trim();
				bgShape.setColor(Color.parseColor(color));
			}catch(Exception e){
				bgShape.setColor(0xff95e5e4);
			}
			
			// 参会人员
			StringBuffer member = new StringBuffer();
			// Same summary as in the single list: up to nine comma-separated names, plus a
			// total-count suffix when there are nine or more.
			int size = hy_bean.getConference_member().size();
			int swip;
			if (size >= 9) {
				swip = 9;
			} else {
				swip = size;
			}
			for (int i = 0; i < swip; i++) {
				String name = hy_bean.getConference_member().get(i).getUser_name();
				if (i == swip - 1) {
					member.append(name+"");
				} else {
					member.append(name+",");
				}
			}
			if (size >= 9) {
				member.append("等" + size + "人");
			}
			holder.person.setText(member);

			break;
		// Conflict rows were fully populated while they were being built above.
		case TYPE_2:
		}
		return convertView;
	}
	
	static class Holder {
		TextView title;
		TextView address;
		TextView time;
		TextView person;
		TextView item_id;
		float item_id_size;
	}
	
	static class Holder2 {
		LinearLayout group;
		LinearLayout conflctTtile;
		LinearLayout conflctnNotice;
		CircleImage id;
		TextView hyTitle;
		TextView hyTime;
		TextView notice;	
	}
	
	/**
	 * Draws a 30dp square filled with "#"+bgColor, or a fixed fallback if that fails to parse, and
	 * puts the number position in white at ww/2. Text size is half the width, and the baseline at
	 * hh/2 + hh/8 keeps the digits roughly centered vertically. The bitmap becomes both the
	 * loading and the failed image of a new BitmapUtils before display is called with the number
	 * as its address.
	 */
	private void setPositionImage(int position,View view,String bgColor){
		int ww=dip2px(context, 30);
	    int hh=dip2px(context, 30);	
		Bitmap defaultBitmap =  Bitmap.createBitmap(ww, hh,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(defaultBitmap);  
		//背景色
		try{
			canvas.drawColor(Color.parseColor("#"+bgColor));
		}catch(Exception e){
			canvas.drawColor(0xff95e5e4);
		}
		Paint paint = new Paint();
		paint.setTextSize(ww/2);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Align.CENTER);
		paint.setAntiAlias(true);
		//抗锯齿
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,  
		        Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
		canvas.drawText("" + position, ww / 2, hh / 2 + hh / 8, paint);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		BitmapUtils bitmapUtils=new BitmapUtils(context);
		bitmapUtils.configDefaultLoadingImage(defaultBitmap);
		bitmapUtils.configDefaultLoadFailedImage(defaultBitmap);
		bitmapUtils.display(view, position+"");	
	 }

	/**
	 * Each helper multiplies or divides by density (dp) or scaledDensity (sp) and adds 0.5 before
	 * truncating, which rounds to the nearest whole number for positive values: 7dp at density 1.5
	 * is 10.5px, and 10.5+0.5 truncates to 11.
	 */
	public static int px2dip(Context context,float pxValue){
		float scale=context.getResources().getDisplayMetrics().density;
		return (int)(pxValue/scale+0.5f);
	}
	
	public static int px2sp(Context context,float pxValue){
		float fontScale=context.getResources().getDisplayMetrics().scaledDensity;
		return (int)(pxValue/fontScale+0.5f);
	}
	
	public static int dip2px(Context context,float dipValue){
		float scale=context.getResources().getDisplayMetrics().density;
		return (int)(dipValue*scale+0.5f);
	}
	
	public static int sp2px(Context context,float spValue){
		float fontScale=context.getResources().getDisplayMetrics().scaledDensity;
		return (int)(spValue*fontScale+0.5f);
	}
	
	/**
	 * Same conversion as in ConferenceAdapter, with the same yyyy-MM-dd HH:mm:ss precondition.
	 */
	public String DateFormatString(String time) {
		String[] timeArray = time.split(" ");
		String[] time_day = timeArray[0].split("-");
		String DateFormatTime = time_day[0] + "年" + time_day[1] + "月"
				+ time_day[2] + "日" + timeArray[1];
		return DateFormatTime;
	}
		
	public void getDimension(Context ctx) {
		// 获取屏幕尺寸
		WindowManager mWm = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = mWm.getDefaultDisplay();
		int screenWith = display.getWidth();
		if (screenWith <= 500) {
		}
	}
	
}
