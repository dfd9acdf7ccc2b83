/*
 * ListView adapter over a caller-owned list of DeviceEntity rows, each showing model and bind
 * time; rows are recycled through a ViewHolder kept in the view tag.
 */
package com.syvovio.camp.touchc.personal.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvovio.camp.R;

import java.util.List;

/**
 * 其他已绑定设备的列表：每行显示机型和绑定时间
 */
public class DeviceInfoAdapter extends BaseAdapter {

    /**
     * Kept by reference, not copied, so changes the caller makes to it appear after
     * notifyDataSetChanged.
     */
    private List<DeviceEntity> list;
    private Context context;

    public DeviceInfoAdapter(List<DeviceEntity> list, Context context) {
        this.list = list;
        this.context = context;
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
        // New rows inflate the layout once and cache their two TextViews in the tag; recycled rows
        // reuse them and skip findViewById on every bind.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.tc_activity_device_manage_list_item, parent, false);
            holder.name = (TextView) convertView.findViewById(R.id.device_name);
            holder.time = (TextView) convertView.findViewById(R.id.device_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DeviceEntity device = list.get(position);
        holder.name.setText(device.getPhoneModel());
        holder.time.setText(device.getTime());
        return convertView;
    }

    private static class ViewHolder {
        TextView name;
        TextView time;
    }
}
