/*
 * Supplies the batch list rows, one per InfoItem, from the same list instance that the activity
 * uses as the selection. Each row's checkbox is set from the item's checked flag. Changes from the
 * box or from a tap on the row are stored back into that item, so the activity sees them without
 * going through the adapter. Each row also shows a warning icon when isIsfalseDo is nonzero, a
 * star strip sized by getImportant, and the item's title and time.
 */
package com.syvovio.camp.product.approval.main.mmis;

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

public class MMISBatchAdapter extends BaseAdapter {

	private ArrayList<InfoItem> canBatchList;
	private LayoutInflater inflater;
	
	/**
	 * These fields are reassigned on every getView call and only refer to the last row built.
	 */
	private ImageView falsedoImageView;
	private ImageView important_flag;
	private int urgencylevel;
	private TextView textViewName;
	private TextView time;

	public MMISBatchAdapter(LayoutInflater inflater,
			ArrayList<InfoItem> canBatchList) {
		this.canBatchList = canBatchList;
		this.inflater = inflater;
	}

	@Override
	public int getCount() {
		return canBatchList.size();
	}

	/**
	 * Returns the position rather than the InfoItem, so a caller must look the item up in
	 * canBatchList.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		try {
		
			// convertView is ignored and a new row is inflated each time, hence the suppressed
			// ViewHolder lint warning.
			view = inflater.inflate(R.layout.approve_list_item_batch, null);
		
			final InfoItem info = canBatchList.get(position);
			
			final CheckBox checkBox;
			checkBox = (CheckBox) view.findViewById(R.id.cb_chose);
			
			if(info.isChecked() == true){
				checkBox.setChecked(true);
			}else {
				checkBox.setChecked(false);
			}
		
			// The checkbox is freshly inflated, so the initial setChecked above fired no listener;
			// from here on, toggles are written to the item.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton,boolean checkBox) {
					if (checkBox) {
						info.setChecked(true);
					}else {
						info.setChecked(false);
					}
				}
			});
			
			// A tap on the row toggles the box, which also fires the listener above with the same
			// value.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if (checkBox.isChecked()==true)
					{
						checkBox.setChecked(false);
						info.setChecked(false);
					}else
					{
						checkBox.setChecked(true);
						info.setChecked(true);
					}
				}
			});
			
			falsedoImageView = (ImageView) view.findViewById(R.id.item_falsedo);
			int isfalseDo = info.isIsfalseDo();
			// Nonzero shows the warning icon; zero makes it INVISIBLE, so it still occupies its
			// place in the layout.
			if (isfalseDo!=0)
			{
				falsedoImageView.setImageResource(R.drawable.approve_ic_warning);
			}else
			{
				falsedoImageView.setVisibility(View.INVISIBLE);
			}
			
			important_flag = (ImageView) view.findViewById(R.id.item_important);
			urgencylevel = info.getImportant();
			// one star width per urgency level
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) important_flag.getLayoutParams();
			// For example, with a 24 px wide star bitmap, level 2 makes the strip 48 px wide, and
			// level 0 makes it 0.
			params.width = (BitmapFactory.decodeResource(MainActivity.instance.getResources(), R.drawable.approve_ic_star).getWidth())*urgencylevel;
			important_flag.setLayoutParams(params);
		
			LogUtils.i(info.getTitle());
			
			textViewName = (TextView) view.findViewById(R.id.home_item_name);
			time = (TextView) view.findViewById(R.id.home_item_time);
			textViewName.setText(info.getTitle());
			time.setText(info.getTime());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

}
