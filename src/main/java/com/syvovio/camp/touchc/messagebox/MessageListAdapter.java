/*
 * Adapts a list of MessageBean to rows that show title, body and time. Rows are reused through a
 * view holder stored in each row's tag. Every call rewrites the title, body, time and title
 * colour, so a reused row keeps nothing from its previous item. The adapter reads the caller's
 * list directly, so changes to it show after notifyDataSetChanged.
 */
package com.syvovio.camp.touchc.messagebox;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvovio.camp.R;

import java.util.List;

/**
 * 业务消息列表适配器：每行显示标题、正文和时间，未读消息的标题为黑色，已读为灰色
 */
public class MessageListAdapter extends BaseAdapter {

    private Context context;
    private List<MessageBean> list;

    public MessageListAdapter(Context context, List<MessageBean> list) {
        this.context = context;
        this.list = list;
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
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Passing parent with false applies the parent's layout parameters without attaching
            // the row, which the list does itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.message_list_item, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MessageBean msgBean = list.get(position);
        holder.title.setText(msgBean.getTitle());
        holder.content.setText(msgBean.getMsg());
        holder.time.setText(msgBean.getTime());
        // 点击后 MessageListActivity 把 readFlag 置为 true 并刷新，标题随之变灰
        holder.title.setTextColor(msgBean.getReadFlag() ? Color.GRAY : Color.BLACK);
        return convertView;
    }

    private static class ViewHolder {
        TextView title;
        TextView content;
        TextView time;
    }
}
