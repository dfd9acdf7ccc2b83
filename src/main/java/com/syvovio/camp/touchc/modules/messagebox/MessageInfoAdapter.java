/*
 * Adapts the message box list of MessageInfo to rows reused through a view holder kept in each
 * row's tag. Each call rewrites the title, content, time and title colour, so a recycled row never
 * keeps the previous item's read state. It holds the caller's list, not a copy, so edits show
 * after notifyDataSetChanged.
 */
package com.syvovio.camp.touchc.modules.messagebox;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvovio.camp.R;

import java.util.List;

/**
 * 消息盒子列表适配器：每行显示标题、内容和时间，未读为黑色标题，已读为灰色
 */
public class MessageInfoAdapter extends BaseAdapter {

    private List<MessageInfo> list;
    private Activity activity;

    public MessageInfoAdapter(List<MessageInfo> list, Activity activity) {
        this.list = list;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift when items are removed or inserted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflating from the Activity keeps its theme on the row. Passing parent with false
            // gives layout parameters without attaching the row.
            convertView = LayoutInflater.from(activity).inflate(R.layout.tc_activity_messagebox_list_item, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.message_title);
            holder.content = (TextView) convertView.findViewById(R.id.message_content);
            holder.time = (TextView) convertView.findViewById(R.id.message_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MessageInfo info = list.get(position);
        holder.title.setText(info.getTitle());
        holder.content.setText(info.getContent());
        holder.time.setText(info.getUpdateTime());
        holder.title.setTextColor(info.isVisit() ? Color.GRAY : Color.BLACK);
        return convertView;
    }

    private static class ViewHolder {
        TextView title;
        TextView content;
        TextView time;
    }
}
