/*
 * Renders ExpenseInfoItem rows for the expense list. The constructor records the screen width
 * once, and getView uses it to size the type label. getView inflates a new row on every call and
 * fills in the caption, type, date, initiator and amount. Rows whose item cannot be approved are
 * greyed out and their arrow icon is hidden. Any exception is logged and the row is returned
 * partly filled.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.camp.R;

import java.text.SimpleDateFormat;
import java.util.List;

/*费用单据*/
public class ExpenseAdapter extends BaseAdapter {
	private List<ExpenseInfoItem> list;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * The width in pixels is captured at construction. The type label is fixed at one fifth of it,
	 * so a 1080 px screen gives 216 px.
	 */
	int screenWidth;

	public ExpenseAdapter(List<ExpenseInfoItem> list, Context context){
		this.list = list;
		this.context = context;
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics(); 
		wm.getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
	}
	@Override
	public int getCount() {
		return list.size();
	}
	@Override
	public Object getItem(int position) {
		// Returns the position and not the item, so callers that need the data must index the list
		// themselves.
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
			// convertView is overwritten here, so every call inflates a fresh row and no view is
			// reused.
			view = LayoutInflater.from(context).inflate(R.layout.approve_list_item_fy, null);
			ExpenseInfoItem info = list.get(position);
			
			TextView expenseDes = (TextView) view.findViewById(R.id.expenseDesT);
			expenseDes.setText(info.getCaption());
			
			TextView expenseType = (TextView) view.findViewById(R.id.expenseTypeT);
			String expenseTypeStr = info.getExpenseTypeName();
			expenseType.setWidth(screenWidth/5);
			expenseType.setText("["+expenseTypeStr+"]");
	
			TextView expenseDate = (TextView) view.findViewById(R.id.expenseDateT);
			// The same pattern both parses ArriveTime and formats it back. If parsing throws, the
			// catch skips every later step, so the initiator, the amount and the greying stay
			// unset.
			expenseDate.setText(sdf.format(sdf.parse(info.getArriveTime())));
				
			TextView expenseUser= (TextView) view.findViewById(R.id.expenseUserT);
			expenseUser.setText(info.getFlowInitiator());
		
			TextView detailListPrice = (TextView) view.findViewById(R.id.detailListPriceT);	
			detailListPrice.setText("￥"+info.getAmount());	
					
	        // Non-approvable rows get grey text and a grey background. INVISIBLE below keeps the
	        // icon's space, so the columns stay aligned.
	        if(!info.isCanApprove()){
			   	 expenseDes.setTextColor(0xff999999);
			   	 view.setBackgroundColor(0xffefefef);
	        }
	        ImageView iv_item_in = (ImageView) view.findViewById(R.id.iv_item_in);
			boolean canApprove = info.isCanApprove();
			if(canApprove){
				iv_item_in.setVisibility(View.VISIBLE);
			}else{
				iv_item_in.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

}
