/*
 * Builds one row per InfoItem for the batch-approval list: a checkbox, a false-operation warning
 * icon, an urgency bar, a title and a time. The list is the caller's own, so checking a row writes
 * straight into the InfoItem that the activity later reads. Each getView call inflates a fresh
 * row. It wires both the checkbox and a tap on the whole row to keep the box and the item's
 * checked flag in step.
 */
package com.syvovio.camp.product.approval.main.oa;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.product.approval.MainActivity;
import com.syvovio.camp.product.approval.utils.InfoItem;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;

/**
 * 类描述：OA页面的批量签批模块的数据适配
 */
public class OABatchAdapter extends BaseAdapter {
	// LayoutInflater的功能就是将一个布局文件实例化为一个View
	private LayoutInflater inflater;
	private ArrayList<InfoItem> canBatchList;
	private ImageView falsedoImageView;// 误操作标志
	private int urgencylevel;// 紧急程度
	private ImageView important_flag;
	private TextView textViewName;
	private TextView time;

	/**
	 * 
	 * @param inflaters
	 * @param canBatchList
	 */
	public OABatchAdapter(LayoutInflater inflaters,
			ArrayList<InfoItem> canBatchList) {
		this.canBatchList = canBatchList;
		this.inflater = inflaters;
	}

	@Override
	public int getCount() {
		return canBatchList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position rather than the InfoItem, so getItem yields an Integer.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View convertViews = convertView;
		try {
			// A new row is inflated on every call and convertView is not reused, so each row's
			// listeners close over only its own item.
			convertViews = inflater
					.inflate(R.layout.approve_list_item_batch, null);

			final InfoItem info = canBatchList.get(position);

			final CheckBox checkBox = (CheckBox) convertViews
					.findViewById(R.id.cb_chose);
			// The box is set before its listener is attached, so this initial setChecked does not
			// write back to the item.
			if (info.isChecked()) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}

			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						info.setChecked(true);
					} else {
						info.setChecked(false);
					}
				}
			});

			// A row tap flips both the box and the item; setChecked also fires the box's listener,
			// which writes the same value again.
			convertViews.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (checkBox.isChecked()) {
						checkBox.setChecked(false);
						info.setChecked(false);
					} else {
						checkBox.setChecked(true);
						info.setChecked(true);
					}
				}
			});

			// 误操作
			falsedoImageView = (ImageView) convertViews
					.findViewById(R.id.item_falsedo);
			int isfalseDo = info.isIsfalseDo();
			// Any non-zero value counts as a false operation; at zero the icon is made INVISIBLE,
			// so it still takes its space.
			if (isfalseDo != 0) {
				falsedoImageView
						.setImageResource(R.drawable.approve_ic_warning);
			} else {
				falsedoImageView.setVisibility(View.INVISIBLE);
			}
			important_flag = (ImageView) convertViews
					.findViewById(R.id.item_important);
			urgencylevel = info.getImportant();
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) important_flag
					.getLayoutParams();
			// The star area is as wide as the star drawable times the urgency level. A 20-pixel
			// star at level 3 gives 60 pixels, and level 0 gives width 0. This relies on
			// MainActivity.instance being set.
			params.width = BitmapFactory.decodeResource(
					MainActivity.instance.getResources(),
					R.drawable.approve_ic_star).getWidth()
					* urgencylevel;
			important_flag.setLayoutParams(params);
			LogUtils.i(info.getTitle());
			textViewName = (TextView) convertViews
					.findViewById(R.id.home_item_name);
			time = (TextView) convertViews.findViewById(R.id.home_item_time);
			textViewName.setText(info.getTitle());
			time.setText(info.getTime());
		} catch (Exception e) {
			// A failure while binding is only printed, and the row is returned as far as it was
			// filled.
			e.printStackTrace();
		}
		return convertViews;
	}
}
