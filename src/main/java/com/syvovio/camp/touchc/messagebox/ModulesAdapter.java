package com.syvovio.camp.touchc.messagebox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.common.modules.CircleImage;
import com.lidroid.xutils.BitmapUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Lists the message boxes, each with name, unread badge, last title, last time and icon.
 */
public class ModulesAdapter extends BaseAdapter {

    private List<ModulesBean> list;
    private Context context;
    private static final int SECONDS_IN_DAY = 60 * 60 * 24;
    /**
     * 86,400 seconds times 1000, which is 86,400,000 ms.
     */
    private static final long MILLIS_IN_DAY = 1000L * SECONDS_IN_DAY;

    /**
     * 判断两个时间戳是否为同一天
     */
    private static boolean isSameDayOfMillis(final long ms1, final long ms2) {
        // Timestamps a full day or more apart are rejected at once. Closer ones are compared by
        // local day number.
        final long interval = ms1 - ms2;
        return interval < MILLIS_IN_DAY
                && interval > -1L * MILLIS_IN_DAY
                && toDay(ms1) == toDay(ms2);
    }

    /**
     * 获取时间戳天数。
     */
    private static long toDay(long millis) {
        // Shifts the UTC millis by the zone offset at that instant, then divides to get a day
        // index. At UTC+8 the offset is 28,800,000 ms, so 23:00 UTC (82,800,000 ms into a day)
        // becomes 111,600,000 and falls on the next day, matching local 07:00.
        return (millis + TimeZone.getDefault().getOffset(millis)) / MILLIS_IN_DAY;
    }

    public ModulesAdapter(Context t, List<ModulesBean> l) {
        list = l;
        context = t;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.message_modules_item, parent, false);
                holder.name = (TextView) convertView.findViewById(R.id.modules_name);
                holder.msg = (TextView) convertView.findViewById(R.id.modules_msg);
                holder.time = (TextView) convertView.findViewById(R.id.modules_time);
                holder.hint = (TextView) convertView.findViewById(R.id.modules_hint);
                holder.icon = (CircleImage) convertView.findViewById(R.id.modules_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ModulesBean moduleBean = list.get(position);
            holder.name.setText(moduleBean.getName());
            int count = moduleBean.getMsgCount();
            // Badge rule: 0 hides it, 1 to 99 are shown as is, and anything above 99 shows "99+".
            if (count != 0) {
                if (count > 99) {
                    holder.hint.setText("99+");
                } else {
                    holder.hint.setText("" + count);
                }
                holder.hint.setVisibility(View.VISIBLE);
            } else {
                holder.hint.setVisibility(View.GONE);
            }
            holder.msg.setText(moduleBean.getLastTitle());
            SimpleDateFormat myDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat newDate = new SimpleDateFormat("HH:mm");//today
            SimpleDateFormat newDate2 = new SimpleDateFormat("MM-dd HH:mm");//更早
            // An empty lastTime, or exactly "1999-12-31 00:00:00", shows no time. Others show
            // HH:mm if they fall on today locally, otherwise MM-dd HH:mm.
            if (moduleBean.getLastTime() != null && !moduleBean.getLastTime().equals("")) {
                if (moduleBean.getLastTime().equals("1999-12-31 00:00:00")) {
                    holder.time.setText("");
                } else {
                	// Parsed in the device's default zone. A ParseException jumps to the catch
                	// below, so the icon step is skipped for this row.
                	Date date = myDate.parse(moduleBean.getLastTime());
                    Date nowTime = new Date();
                    long l = nowTime.getTime() - date.getTime();
                    if (isSameDayOfMillis(nowTime.getTime(), date.getTime())) {
                        String now = newDate.format(date);
                        holder.time.setText(now);
                    } else {
                        String now = newDate2.format(date);
                        holder.time.setText(now);
                    }
                }
            } else {
                holder.time.setText("");
            }

            String apiKey = moduleBean.getApiKey();
            // Tags the recycled icon view with this row's box.
            holder.icon.setTag(apiKey);
            // Boxes 10001 and 10002 use bundled icons. Others load their icon url with
            // BitmapUtils, or fall back to the info icon when none is given.
            if (apiKey.equals("10001")) {
                if (holder.icon.getTag() != null && holder.icon.getTag().equals(apiKey)) {
                    holder.icon.setImageResource(R.drawable.message_icon_mail);
                }
            } else if (apiKey.equals("10002")) {
                if (holder.icon.getTag() != null && holder.icon.getTag().equals(apiKey)) {
                    holder.icon.setImageResource(R.drawable.message_icon_eiap);
                }
            } else {
                String iconUrl = moduleBean.getIcon();
                if (iconUrl != null) {
                    BitmapUtils bitmap = new BitmapUtils(context);
                    if (holder.icon.getTag() != null && holder.icon.getTag().equals(apiKey)) {
                        bitmap.display(holder.icon, iconUrl);
                    }
                } else {
                    if (holder.icon.getTag() != null && holder.icon.getTag().equals(apiKey)) {
                        holder.icon.setImageResource(R.drawable.message_icon_info);
                    }
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Holds the row's views so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        public TextView name;
        public TextView msg;
        public TextView time;
        public TextView hint;
        public ImageView icon;
    }

}
