/*
 * Feeds a ListView with past conferences. getView inflates a row or recycles one, then fills a
 * numbered colored badge, the title and address with newlines removed, a formatted time span, a
 * shortened member list and a status tag. setPositionImage and getMeetingTime are helpers called
 * only from getView. The current user ID is read once in the constructor and compared with each
 * conference's sponsor to decide whether to prompt for a summary. The data list is shared with the
 * caller and can be extended through addList.
 */
package com.syvovio.camp.product.meeting.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.common.modules.CircleImage;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.meeting.bean.ConferenceMember;
import com.syvovio.camp.product.meeting.bean.Conferencelist;
import com.syvovio.camp.product.meeting.view.StickView;
import com.lidroid.xutils.BitmapUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MeetingHistoryAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Conferencelist> data = new ArrayList<Conferencelist>();
	/**
	 * Reassigned on every getView call, so it holds only the row currently being bound.
	 */
	private Conferencelist dataItem;
	/**
	 * User ID read from shared preferences at construction, "-1" when absent; it is not re-read if
	 * the stored value later changes.
	 */
	private String UserId;
	/**
	 * When needClean is true the list is cleared first, so the new items replace the old ones;
	 * otherwise they are appended. The adapter is not notified here, so callers need
	 * notifyDataSetChanged for the list to redraw.
	 */
	public void addList(ArrayList<Conferencelist> addData, boolean needClean) {
		if(needClean){
			data.clear();
		}
		data.addAll(addData);
	}

	public MeetingHistoryAdapter(Context context, ArrayList<Conferencelist> data) {
		this.context = context;
		// Keeps the caller's list reference rather than a copy, so changes made through addList
		// are visible to the caller and the other way round.
		this.data = data;
		UserId = SysUtil.getSp().getString("USER_ID", "-1");
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row IDs are just positions, so an ID does not follow an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = new ViewHolder();
		// Only a freshly inflated row looks up its child views; a recycled row reuses the holder
		// stored in its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.hy_history_item, parent, false);
			viewHolder.idImg = (CircleImage) convertView
					.findViewById(R.id.hy_history_id_img);
			viewHolder.titleTv = (TextView) convertView
					.findViewById(R.id.hy_title);
			viewHolder.addressTv = (TextView) convertView
					.findViewById(R.id.hy_address);
			viewHolder.timeTv = (TextView) convertView
					.findViewById(R.id.hy_time);
			viewHolder.personTv = (TextView) convertView
					.findViewById(R.id.hy_person);
			viewHolder.idTv = (TextView) convertView
					.findViewById(R.id.hy_history_id);
			viewHolder.historyTag = (TextView)convertView.findViewById(R.id.hy_history_tag);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		dataItem = data.get(position);
		// Badges are numbered from 1, so the first row shows 1.
		setPositionImage(position + 1, viewHolder.idImg, dataItem.getConference_bg_color());
		viewHolder.titleTv.setText(dataItem.getConference_title().replaceAll("\n", ""));
		viewHolder.addressTv.setText(dataItem.getConference_addr().replaceAll("\n", ""));
		viewHolder.timeTv.setText(getMeetingTime(dataItem.getConference_start_time(),
				dataItem.getConference_end_time()));
		// Names are joined with commas for at most nine members. With nine or more, a suffix with
		// the full count follows, so twelve members show nine names and then 等12人. An empty member
		// list leaves the text empty.
		StringBuffer member = new StringBuffer();
		int size = dataItem.getConference_member().size();
		if (size >= 9) {
			size = 9;
		}
		for (int id = 0; id < size; id++) {
			String name = dataItem.getConference_member().get(id).getUser_name();
			if (id == size - 1) {
	            member.append(name);
	        } else {
	            member.append(name + ",");
	        }
		}
		if(dataItem.getConference_member().size() >= 9){
			member.append("等" + dataItem.getConference_member().size() + "人");
		}
		viewHolder.personTv.setText(member);

		// Each branch sets visibility explicitly because a recycled row would otherwise keep the
		// previous row's tag. INVISIBLE still keeps the tag's space in the layout.
		if(dataItem.getIs_cancelled() == 1){
			viewHolder.historyTag.setVisibility(View.VISIBLE);
			viewHolder.historyTag.setText(context.getResources().getString(R.string.hy_history_iscancel));
			viewHolder.historyTag.setTextColor(context.getResources().getColor(R.color.hy_detail_user_color));
		}else if(dataItem.getIs_cancelled() == 0 && dataItem.getSponsor_user_id().equals(UserId) && dataItem.getConference_summary() == null){
			viewHolder.historyTag.setVisibility(View.VISIBLE);
			viewHolder.historyTag.setText(context.getResources().getString(R.string.hy_detail_summary_hint));
			viewHolder.historyTag.setTextColor(context.getResources().getColor(R.color.hy_history_tag_textColor));
		}else{
			viewHolder.historyTag.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	/**
	 * Draws the row number in white, centered on a square bitmap filled with the conference color.
	 * It sets that bitmap as both the loading and the load-failed image, then displays into the
	 * view with the number string as the key.
	 */
	@SuppressLint("SimpleDateFormat")
	private void setPositionImage(int position,View view,String color) {
		
		int width = StickView.dip2px(context, 28);
		int height = StickView.dip2px(context,28);
		Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		try{
			// The stored color has no leading '#'. A null or malformed value makes parseColor
			// throw, and the fixed fallback color is used instead.
			canvas.drawColor(Color.parseColor("#"+color));
		}catch(Exception e){
			canvas.drawColor(Color.parseColor("#ff70bcf7"));
		}
		
        Paint paint = new Paint();  
        paint.setTextSize(width/2);  
        paint.setTypeface(Typeface.DEFAULT);  
        paint.setColor(Color.WHITE);  
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);  
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,  
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));  
        
        // Center alignment makes x the horizontal middle, and the baseline drops by an eighth of
        // the height to center the digits vertically. For a 56 px bitmap the text size is 28 and
        // the baseline sits at 35.
        canvas.drawText(position+"", width / 2, height/2+height/8, paint); 
        canvas.save(Canvas.ALL_SAVE_FLAG);  
        canvas.restore();

        BitmapUtils bitmapUtils = new BitmapUtils(context);
		bitmapUtils.configDefaultLoadingImage(bitmap);
		bitmapUtils.configDefaultLoadFailedImage(bitmap);  
		bitmapUtils.display(view, position+"");  
	}

	/**
	 * Parses both times as yyyy-MM-dd HH:mm and returns the start date, two spaces, then the start
	 * and end clock times. A 09:30 start and 11:00 end give the start's date followed by
	 * 09:30-11:00. The end's date is dropped, and a parse failure returns an empty string.
	 */
	@SuppressLint("SimpleDateFormat")
	private String getMeetingTime(String start_time, String end_time) {
		String meetingTime = "";
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date dateStart;
		Date dateEnd;
		try {
			dateStart = df.parse(start_time);
			dateEnd = df.parse(end_time);
			meetingTime = new SimpleDateFormat("yyyy年MM月dd日").format(dateStart)
					+ "  " + new SimpleDateFormat("HH:mm-").format(dateStart)
					+ new SimpleDateFormat("HH:mm").format(dateEnd);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return meetingTime;
	}

	/**
	 * Caches the child views of a row so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView idTv;
		CircleImage idImg;
		TextView titleTv;
		TextView addressTv;
		TextView timeTv;
		TextView personTv;
		TextView historyTag;
	}
}
