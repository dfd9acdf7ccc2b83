/*
 * Adapts a list of SpecialMsgBean to rows with a picture, title, time and summary. A single
 * BitmapUtils made in the constructor loads every picture and falls back to drawable a_01 when a
 * load fails. Rows are reused through a view holder kept in each row's tag, and every call
 * rewrites all four views.
 */
package com.syvovio.camp.touchc.messagebox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

/**
 * 专题消息列表适配器：每行显示图片、标题、时间和摘要
 */
public class SpecialListAdapter extends BaseAdapter {

    private Context context;
    private List<SpecialMsgBean> list;
    private BitmapUtils bitmapUtils;

    public SpecialListAdapter(Context context, List<SpecialMsgBean> list) {
        this.context = context;
        this.list = list;
        // Created once per adapter, so all rows share one loader rather than each getView building
        // its own.
        bitmapUtils = new BitmapUtils(context);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.a_01);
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
        // The position is returned as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Passing parent with false gives the row the parent's layout parameters without
            // attaching it, which the list does itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.message_speciallist_item, parent, false);
            holder.picture = (ImageView) convertView.findViewById(R.id.picturl);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SpecialMsgBean msgBean = list.get(position);
        holder.title.setText(msgBean.getTitle());
        // The time column shows updateTime as text, without formatting.
        holder.time.setText(msgBean.getUpdateTime());
        holder.content.setText(msgBean.getContent());
        // 没有图片地址时显示默认图，避免复用的行留着上一条的图片
        String pictureUrl = msgBean.getPictureUrl();
        if (pictureUrl != null && !pictureUrl.equals("")) {
            bitmapUtils.display(holder.picture, pictureUrl);
        } else {
            holder.picture.setImageResource(R.drawable.a_01);
        }
        return convertView;
    }

    private static class ViewHolder {
        ImageView picture;
        TextView title;
        TextView time;
        TextView content;
    }
}
