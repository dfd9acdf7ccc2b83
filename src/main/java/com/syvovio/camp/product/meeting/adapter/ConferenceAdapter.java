/*
 * Feeds a ListView with one row per Conferencelist from the hy_confernce_item layout. Each row
 * shows the title, the address, a time range, a 1-based row number on a colored background, and up
 * to nine member names. The adapter keeps a reference to the list passed to the constructor, so
 * addList and removeList change that same list. The caller must call notifyDataSetChanged
 * afterwards for the ListView to redraw.
 */
package com.syvovio.camp.product.meeting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.product.meeting.bean.Conferencelist;

import java.util.ArrayList;

public class ConferenceAdapter extends BaseAdapter {

	/**
	 * Holds the item most recently bound by getView and is overwritten on every call.
	 */
	private Conferencelist hy_bean;
	private ArrayList<Conferencelist> list_data = new ArrayList<Conferencelist>();
	private Context context;

	public ConferenceAdapter(Context context,ArrayList<Conferencelist> data) {
		this.context = context;
		list_data=data;
	}

	/**
	 * With needClean true the rows are replaced; otherwise the new ones are appended after the
	 * existing rows.
	 */
	public void addList(ArrayList<Conferencelist> addData, boolean needClean) {
		if (needClean)
			list_data.clear();
		list_data.addAll(addData);
	}
	
	public void removeList(ArrayList<Conferencelist> addData) {
		list_data.clear();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = new Holder();
		// With no recycled row, a new one is inflated and its views are cached in a Holder set as
		// the tag; a recycled row returns its cached Holder.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.hy_confernce_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.hy_title);
			holder.address = (TextView) convertView
					.findViewById(R.id.hy_address);
			holder.time = (TextView) convertView.findViewById(R.id.hy_time);
			holder.person = (TextView) convertView.findViewById(R.id.hy_person);
			holder.item_id = (TextView) convertView.findViewById(R.id.item_id);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		hy_bean = list_data.get(position);
		//设置颜色
		try {
			String color = "#" + hy_bean.getConference_bg_color()
					.trim();
			// mutate() gives this row its own drawable, so recoloring it does not change other
			// rows that share the layout background. If the color string fails to parse, the
			// exception is swallowed and the row keeps its previous color.
			GradientDrawable bgShape = (GradientDrawable) holder.item_id
					.getBackground().mutate();
			bgShape.setColor(Color.parseColor(color));
		} catch (Exception e) {
		}
		//设置题目
		String title=hy_bean.getConference_title();
		// Titles longer than 31 characters are cut to their first 30 plus an ellipsis, so 40
		// characters become 33; a 31-character title is shown whole.
		if(title.length()>31){
			holder.title.setText(title.substring(0, 30)+"...");
		}else{
			holder.title.setText(title);
		}
		//设置地址
		holder.address.setText(hy_bean.getConference_addr().trim());
		//设置开始结束时间
		StringBuffer sb = new StringBuffer();
		String start_time=DateFormatString(hy_bean.getConference_start_time());
		String end_time=hy_bean.getConference_end_time().substring(11, 16);
		// DateFormatString turns yyyy-MM-dd HH:mm:ss into an 11-character date (4+1+2+1+2+1 with
		// unit characters) followed by the clock. So substring(0, 11) is the date and
		// substring(11, 16) is HH:mm, which is also what positions 11-16 hold in the raw end time.
		sb.append(start_time.substring(0, 11)).append(" "+start_time.substring(11, 16));
		sb.append("-" + end_time);
		holder.time.setText(sb.toString());
		//设置编号
		holder.item_id.setText("" + (position + 1));
		//设置参会人员
		StringBuffer member = new StringBuffer();
		int size =hy_bean.getConference_member().size();
		int swip;
		// At most nine names are listed. From nine members on, a suffix with the full count is
		// added: 12 members show nine names followed by 12, and exactly nine members also get the
		// suffix. An empty member list leaves the text empty.
		if(size>=9){
			swip=9;
		}else{
			swip=size;
		}
		for (int i = 0; i < swip; i++) {
			String name=hy_bean.getConference_member().get(i).getUser_name();
			if (i == swip-1) {
				member.append(""+name);
			} else {
				member.append(name+",");
			}
		}
		if(size>=9){
		    member.append("等"+size+"人");	
		}
		holder.person.setText(member);

		return convertView;
	}

	static class Holder {
		TextView title;
		TextView address;
		TextView time;
		TextView person;
		TextView item_id;
	}
	
	/**
	 * Requires the yyyy-MM-dd HH:mm:ss layout: a string without a space, or with fewer than three
	 * date parts, throws ArrayIndexOutOfBoundsException.
	 */
	public String DateFormatString(String time){
		String[] timeArray=time.split(" ");
		String[] time_day=timeArray[0].split("-");
		String DateFormatTime=time_day[0]+"年"+time_day[1]+"月"+time_day[2]+"日"+timeArray[1];
		return DateFormatTime;
	}

}
