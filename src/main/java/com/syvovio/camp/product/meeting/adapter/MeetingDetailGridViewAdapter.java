/*
 * Feeds a GridView of conference members, each cell showing an SSO avatar, the last character of
 * the member's name, and the full name. The isConf flag given at construction chooses the extra
 * detail. When it is true, a member with a proxy also shows the proxy's avatar and name. When it
 * is false, members whose participate_flag is "2" get a grey name. Every binding first resets
 * proxy visibility and name color.
 */
package com.syvovio.camp.product.meeting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.common.modules.CircleImage;
import com.syvovio.camp.common.utils.UserUtil;
import com.syvovio.camp.product.meeting.bean.ConferenceMember;

import java.util.ArrayList;

public class MeetingDetailGridViewAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<ConferenceMember> memberList = new ArrayList<ConferenceMember>();
	/**
	 * Unboxed in getView, so it must be non-null.
	 */
	private Boolean isConf;
	
	/**
	 * Participation value for a refusal, compared as its string form "2" against participate_flag.
	 */
	private static int FLAG_REFUSE = 2;
	
	class ViewHolder {
		CircleImage confImg;
		TextView confName;
		TextView confText;
		CircleImage proxyImg;
		TextView proxyName;
	}

	public MeetingDetailGridViewAdapter(Context context, ArrayList<ConferenceMember> data, Boolean isConf) {
		mContext = context;
		memberList = data;
		this.isConf = isConf;
	}

	@Override
	public int getCount() {
		return memberList.size();
	}

	@Override
	public Object getItem(int position) {
		return memberList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflating with parent and attachToRoot false applies the grid's layout params
			// without adding the view, which the GridView does itself.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.hy_detail_gridview, parent, false);
			viewHolder.confImg = (CircleImage) convertView.findViewById(R.id.hy_detail_conf_member);
			viewHolder.confText = (TextView) convertView.findViewById(R.id.hy_detail_conf_member_text);
			viewHolder.proxyImg = (CircleImage) convertView.findViewById(R.id.hy_detail_proxy_member);
			viewHolder.confName = (TextView) convertView.findViewById(R.id.hy_detail_conf_member_name);
			viewHolder.proxyName = (TextView) convertView.findViewById(R.id.hy_detail_conf_proxy_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		{
			// A recycled cell is bound to its new member, and loses the proxy and grey name of its last one.
			viewHolder.proxyImg.setVisibility(View.GONE);
			viewHolder.proxyName.setVisibility(View.GONE);
			viewHolder.confName.setTextColor(0xff424242);
			UserUtil.displaySSOUserIcon(mContext, viewHolder.confImg, memberList.get(position).getUser_id()+"", memberList.get(position).getUser_name());
			String text =memberList.get(position).getUser_name();
			// Takes the last character of the name, so a three-character name yields its third. An
			// empty name makes the index -1 and throws StringIndexOutOfBoundsException.
			String temp = text.substring(text.length()-1);
			viewHolder.confText.setText(temp);
			viewHolder.confName.setText(memberList.get(position).getUser_name());
			if(isConf){
				// Proxy views appear only when a proxy id is present; otherwise they stay hidden
				// from the reset above.
				if(memberList.get(position).getConference_proxy_id() != null){
					UserUtil.displaySSOUserIcon(mContext, viewHolder.proxyImg, memberList.get(position).getConference_proxy_id()+"", memberList.get(position).getConference_proxy_name());
					viewHolder.proxyImg.setVisibility(View.VISIBLE);
					viewHolder.proxyName.setVisibility(View.VISIBLE);
					viewHolder.proxyName.setText(memberList.get(position).getConference_proxy_name());
				}
			}else{
				// A null participate_flag would throw NullPointerException here. Members who did
				// not refuse keep the default name color set above.
				if (memberList.get(position).getParticipate_flag().equals(FLAG_REFUSE+"")) {					
					viewHolder.confName.setTextColor(mContext.getResources().getColor(R.color.hy_detail_gridview_gray_color));
				} 
			}
		}
		
		return convertView;
	}

}
