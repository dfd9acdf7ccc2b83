/*
 * Shows approval items passed in by the caller and lets the user tick them for a batch agree or
 * disagree. onCreate reads the item list from the canBatchList Intent extra and binds it to an
 * OABatchAdapter that shares the same list. As a result, the checked flags toggled by rows and by
 * the select-all and invert buttons are the same ones getIdNum and getId later read. The agree and
 * disagree buttons count the checked items and show a confirmation dialog naming that count, or a
 * toast asking for a selection when none is checked.
 */
package com.syvovio.camp.product.approval.main.oa;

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
import com.syvovio.camp.product.approval.utils.CustomDialog;
import com.syvovio.camp.product.approval.utils.InfoItem;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;

public class OABatchActivity extends BaseActivity implements View.OnClickListener {
	
	@ViewInject (R.id.iv_close)	 //批量签批页面关闭按钮
	private RelativeLayout rl_close;
	
	@ViewInject(R.id.rb_oa_chooseAll)
	private RadioButton rb_oa_chooseAll;
	
	@ViewInject(R.id.rb_oa_revertChoose)
	private RadioButton rb_oa_revertChoose;
	
	@ViewInject(R.id.oa_batch_listview)
	private ListView oa_batch_listview;
	
	@ViewInject(R.id.oa_batch_agree)
	private LinearLayout oa_batch_agree;
	
	@ViewInject(R.id.oa_batch_disagree)
	private LinearLayout oa_batch_disagree;
	
	

	/**
	 * Shared by reference with the adapter, so the activity and the rows change the same InfoItem
	 * objects.
	 */
	private ArrayList<InfoItem> canBatchList;
	
	public BaseAdapter adapter;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approve_oa_batch_layout);
		
		//接收传递过来的数据
		try {
			Intent intent = getIntent();
			// The extra must hold an ArrayList of InfoItem; the cast is unchecked.
			canBatchList = (ArrayList<InfoItem>) intent.getExtras().getSerializable("canBatchList");	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		adapter = new OABatchAdapter(getLayoutInflater(),canBatchList);
		oa_batch_listview.setAdapter(adapter);
		// This only sets the radio button; the items keep whatever checked state they arrived
		// with.
		rb_oa_chooseAll.setChecked(true);
		rl_close.setOnClickListener(this);
		rb_oa_chooseAll.setOnClickListener(this);
		rb_oa_revertChoose.setOnClickListener(this);
		oa_batch_agree.setOnClickListener(this);
		oa_batch_disagree.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The close control is injected from R.id.iv_close, so the clicked view's id is matched
		// against that id here.
		case R.id.iv_close:
			finish();
			break;
		case R.id.rb_oa_chooseAll:
			// Every item is set first, then notifyDataSetChanged rebuilds the rows so their
			// checkboxes show the new state.
			for(InfoItem infoitem : canBatchList ){
				infoitem.setChecked(true);
			}
			adapter.notifyDataSetChanged();
			break;
		case R.id.rb_oa_revertChoose:
			// Each item is flipped on its own; for example checked, unchecked, checked becomes
			// unchecked, checked, unchecked.
			for(InfoItem infoitem : canBatchList ){
				if(infoitem.isChecked()){
					infoitem.setChecked(false);
				}else{
					infoitem.setChecked(true);
				}
			}
			adapter.notifyDataSetChanged();
			break;
		case R.id.oa_batch_agree:
			//同意
			if (getIdNum() != 0) {
				LogUtils.i("ids===" + getId());
				CustomDialog.Builder myspdialog = new CustomDialog.Builder(this);
				myspdialog.setLayout(R.layout.approve_myspdialog);
				myspdialog.setTitle("提示");
				// The count shown is recomputed by splitting getId on commas; checked ids 12, 15
				// and 20 give "12,15,20" and a count of 3.
				myspdialog.setMessage("确定对所选的" + getId().split(",").length + "项进行\"同意\"处理?");

				myspdialog.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				myspdialog.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				CustomDialog mydialog = myspdialog.create();

				// Touching outside the dialog closes it the same way as the cancel button.
				mydialog.setCanceledOnTouchOutside(true);
				mydialog.show();
			} else {
				Toast.makeText(this, "请选择单据！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.oa_batch_disagree:
			if (getIdNum() != 0) {
				LogUtils.i("ids===" + getId());
				CustomDialog.Builder myspdialog = new CustomDialog.Builder(this);
				myspdialog.setLayout(R.layout.approve_myspdialog);
				myspdialog.setTitle("提示");
				myspdialog.setMessage("确定对所选的" + getId().split(",").length + "项进行\"不同意\"处理?");

				myspdialog.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				myspdialog.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				CustomDialog mydialog = myspdialog.create();

				mydialog.setCanceledOnTouchOutside(true);
				mydialog.show();
			} else {
				Toast.makeText(this, "请选择单据！", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 描述：得到所选的数量
	 * @return
	 */
	public int getIdNum( ) {
		// Counts checked items by scanning the whole list; an empty list gives 0.
		int ids = 0;
		for (int i = 0; i < canBatchList.size(); i++) {
			boolean flag = canBatchList.get(i).isChecked();
			if (flag) {
				ids++;
			}
		}
		return ids;
	}
	
	/**
	 * 描述：得到所选的一个id集合，以“，”隔开
	 * @return
	 */
	public String  getId( ) {
		// Each checked id is prefixed with a comma and the leading comma is cut afterwards;
		// checked ids 7 and 9 give ",7,9" and then "7,9". With nothing checked, the empty string
		// is returned unchanged.
		String ids = "";
		for (int i = 0; i < canBatchList.size(); i++) {
			boolean flag = canBatchList.get(i).isChecked();
			if (flag) {
				ids = ids + ","+ canBatchList.get(i).getId();
			}
		}
		if(!ids.equals("")){
			ids = ids.substring(1);
		}
		return ids;
	} 	
}
