/*
 * Lists the items received in the Intent extra "canBatchList" with a checkbox each and submits the
 * checked ones as one batch decision. Selection lives in the checked flags of the InfoItem
 * objects, which MMISBatchAdapter and the select-all and invert handlers here both change. Agree
 * and disagree check that at least one item is selected, then open a confirmation dialog.
 * Confirming joins the checked ids with commas and posts them with action value "1" or "0". On a
 * successful reply the screen closes with result code 201.
 */
package com.syvovio.camp.product.approval.main.mmis;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.approval.utils.CustomDialog;
import com.syvovio.camp.product.approval.utils.InfoItem;
import com.syvovio.camp.product.approval.utils.NetWorkUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;

public class MMISBatchActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.mmis_batch_agree)
	private LinearLayout mmis_batch_agree;
	
	@ViewInject(R.id.mmis_batch_disagree)
	private LinearLayout mmis_batch_disagree;
	
	@ViewInject(R.id.mmis_batch_listview)
	private ListView mmis_batch_listview;
	
	@ViewInject(R.id.rb_mmis_chooseAll)
	private RadioButton rb_mmis_chooseAll;
	
	@ViewInject(R.id.rb_mmis_revertChoose)
	private RadioButton rb_mmis_revertChoose;
	
	@ViewInject(R.id.iv_close)
	private RelativeLayout rl_close;
	
	/**
	 * The shared list whose item flags are the selection, read by getIdNum and getId and written
	 * by the adapter's rows.
	 */
	private ArrayList<InfoItem> canBatchList;
	public BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approve_mmis_batch_layout);
		

		// If the Bundle is absent or has no "canBatchList" entry, an empty list is used.
		try {
			Intent intent = getIntent();
			canBatchList = (ArrayList<InfoItem>) intent.getExtras().getSerializable("canBatchList");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The adapter and every click handler iterate this list, so it must be non-null before
		// they are created.
		if (canBatchList == null) {
			canBatchList = new ArrayList<InfoItem>();
		}
		adapter = new MMISBatchAdapter(getLayoutInflater(), canBatchList);
		mmis_batch_listview.setAdapter(adapter);
		
		// Only the button appears selected; the items' own checked flags are left as they came in.
		rb_mmis_chooseAll.setChecked(true);
		
		rl_close.setOnClickListener(this);
		rb_mmis_chooseAll.setOnClickListener(this);
		rb_mmis_revertChoose.setOnClickListener(this);
		mmis_batch_agree.setOnClickListener(this);
		mmis_batch_disagree.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_close:
			finish();
			break;
			
		case R.id.rb_mmis_chooseAll:
			for (final InfoItem info : canBatchList)
			{
				info.setChecked(true);
			}
			// Items were changed in place, so without this redraw the checkboxes would show the
			// old state.
			adapter.notifyDataSetChanged();
			break;
			
		case R.id.rb_mmis_revertChoose:
			// Each item is flipped separately, e.g. 4 checked and 1 unchecked become 1 checked and
			// 4 unchecked.
			for (final InfoItem info : canBatchList)
			{
				if (info.isChecked()==true)
				{
					info.setChecked(false);
				}else
				{
					info.setChecked(true);
				}
			}
			adapter.notifyDataSetChanged();
			break;
			
		case R.id.mmis_batch_agree:
			// Zero selected items only gives a toast, so past this check getId is never empty.
			if(getIdNum()!=0){
				
				LogUtils.i("ids==="+getId());
				
				CustomDialog.Builder builder = new CustomDialog.Builder(
						MMISBatchActivity.this);
				builder.setLayout(R.layout.approve_myspdialog);
				builder.setTitle("提示");
				// The number in the message is the length of the split id string, e.g. "3,5,8"
				// gives 3.
				builder.setMessage("确定对所选的" + getId().split(",").length + "项进行\"同意\"处理?");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The id string is built again when the user confirms; "1" marks
								// the agree action.
								sendData(getId(),"1");
								dialog.dismiss();
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}

						});
				
				CustomDialog customdialog = builder.create();
				customdialog.setCanceledOnTouchOutside(true);
				customdialog.show();
				
			}else {
				Toast.makeText(MMISBatchActivity.this, "请选择单据！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.mmis_batch_disagree:
			
			if(getIdNum()!=0){
				
				LogUtils.i("ids==="+getId());
				
				CustomDialog.Builder builder = new CustomDialog.Builder(
						MMISBatchActivity.this);
				builder.setLayout(R.layout.approve_myspdialog);
				builder.setTitle("提示");
				builder.setMessage("确定对所选的" + getId().split(",").length + "项进行\"不同意\"处理?");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Sends "0" as the action value; apart from that and the message
								// text, this branch matches the agree branch.
								sendData(getId(),"0");
								dialog.dismiss();
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}

						});
				
				CustomDialog customdialog = builder.create();
				customdialog.setCanceledOnTouchOutside(true);
				customdialog.show();
			
			}else {
				
				Toast.makeText(MMISBatchActivity.this, "请选择单据！", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	
	/**
	 * Counts the items whose checked flag is true; an empty list gives 0.
	 */
	public int getIdNum(){
		int ids = 0;
		for(int i=0;i<canBatchList.size();i++){
 
			boolean flag = canBatchList.get(i).isChecked();
			if(flag){
				ids += 1;
			}
		} 
		return ids;
	}
	
	/**
	 * Appends a comma and then each checked id, in list order: ids 3 and 5 build ",3,5", which
	 * becomes "3,5". If nothing is checked, "" is returned unchanged.
	 */
	public String getId(){
		String ids = "";
		for(int i=0;i<canBatchList.size();i++){
 
			boolean flag = canBatchList.get(i).isChecked();
			if(flag){
				ids += "," +  canBatchList.get(i).getId();
			}
 
		} 
		
		// drop the leading comma
		if(!ids.equals("")){
			ids = ids.substring(1);
		}
		
		return ids;
	}
	
	
	/**
	 * Without a connection, a toast is shown and no request is made. Otherwise the ids go in the
	 * body field "ids" and the action value in "actionValue", in a POST to SysUtil's URL for
	 * "other_handTaskBatch". Only success or failure is used, never the response text.
	 */
	public void sendData(String ids,String actionvalue){
		if (!NetWorkUtil.isConnect(this)) {
			Toast.makeText(this, R.string.exception_network, Toast.LENGTH_SHORT).show();
		
		} else {
			HttpUtils httpUtils =new HttpUtils();
			RequestParams params = new RequestParams();
			params.addBodyParameter("ids", ids);
			params.addBodyParameter("actionValue", actionvalue);
			
			httpUtils.send(HttpRequest.HttpMethod.POST,SysUtil.getUrl("other_handTaskBatch"), params, 
					new RequestCallBack<String>() {
				
				@Override
				public void onFailure(HttpException error, String msg) {
					// On failure only a toast appears, and the current selection remains for
					// another try.
					Toast.makeText(MMISBatchActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					
					Toast.makeText(MMISBatchActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
					// Result code 201 is set only on a successful reply, and the screen then closes
					// with it. A failure leaves the screen open.
					setResult(201);
					finish();
				}
			});
		
	}
	}
}
