/*
 * Renders the batch-selection rows and keeps each item's checked flag in step with its checkbox.
 * It holds the same list object as ExpenseBatchActivity. The activity reads the flags written here
 * when it builds the request, and its notifyDataSetChanged re-renders rows from those flags. Each
 * call inflates a new row, sets the box from the item, and only then attaches the listener.
 */
package com.syvovio.camp.product.approval.main.fy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.syvovio.camp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ExpenseBatchAdapter extends BaseAdapter {
	private ArrayList<ExpenseInfoItem> canBatchList;
	private LayoutInflater inflater;
	/**
	 * The screen width in pixels, captured once. The type label takes a fifth of it.
	 */
	int screenWidth;
	public ExpenseBatchAdapter(LayoutInflater inflater,
			ArrayList<ExpenseInfoItem> canBatchList) {
		this.canBatchList = canBatchList;
		this.inflater = inflater;
		WindowManager wm = (WindowManager) inflater.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics(); 
		wm.getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
	}

	@Override
	public int getCount() {
		return canBatchList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position and not the item.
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
		SimpleDateFormat	sdf = new SimpleDateFormat("yyyy-DD-mm");
		try {
			view=inflater.inflate(R.layout.approve_list_item_fy_batch, null);
			final ExpenseInfoItem info = canBatchList.get(position);
			final CheckBox checkBox = (CheckBox) view
					.findViewById(R.id.cb_chose);
           // The box is set before the listener is attached below, so restoring the state does not
           // write back into the item.
           if(info.isChecked()){
        	   checkBox.setChecked(true);
           }else{
        	   checkBox.setChecked(false);
           }
			// Copies the box state into the item when the checkbox itself is tapped.
			CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						info.setChecked(true);
					} else {
						info.setChecked(false);
					}
				}
			};
			checkBox.setOnCheckedChangeListener(listener);
			TextView expenseType = (TextView) view.findViewById(R.id.expenseTypeT);
			String expenseTypeStr = info.getExpenseTypeName();
			expenseType.setWidth(screenWidth/5);
			expenseType.setText("["+expenseTypeStr+"]");			
			TextView expenseDes = (TextView) view.findViewById(R.id.expenseDesT);
			expenseDes.setText(info.getCaption());
			TextView expenseDate = (TextView) view.findViewById(R.id.expenseDateT);
			// A parse error leaves the date field empty and the other fields are still filled.
			try {
				expenseDate.setText(sdf.format(sdf.parse(info.getArriveTime())));
			} catch (Exception e) {
				e.printStackTrace();
			}
			TextView expenseUser= (TextView) view.findViewById(R.id.expenseUserT);
			expenseUser.setText(info.getFlowInitiator());		
			TextView detailListPrice = (TextView) view.findViewById(R.id.detailListPriceT);	
			detailListPrice.setText("￥"+info.getAmount());				
	        // An item that lacks either permission is greyed out. Disabling stops taps on the box
	        // and on the row, and the activity's select-all and invert buttons never check it.
	        if(!(info.isCanApprove()&&info.isCanBatchApprove())){
			    expenseDes.setTextColor(0xff999999);
			    view.setBackgroundColor(0xffefefef);
			    checkBox.setEnabled(false);
	        }
	        // A tap anywhere on the row toggles the box and the item together. The box's listener
	        // then runs and writes the same value again.
	        view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!checkBox.isEnabled()) {
						return;
					}
					if (checkBox.isChecked()) {
						checkBox.setChecked(false);
						info.setChecked(false);
					} else {
						checkBox.setChecked(true);
						info.setChecked(true);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}
}
