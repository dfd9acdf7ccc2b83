/*
 * Builds and shows a dialog listing candidate next handlers with check marks, seeded from two text
 * views and written back to them. The constructor marks each person whose user id appears in the
 * comma-separated ids in et_zhuan_id, fills the list through initPersonlist and shows the dialog.
 * The adapter and the click handler read and change the checked flags on the shared persons list.
 * On OK, the checked persons' ids and names are joined with commas into et_zhuan_id and
 * tv_zhuan_name; cancel closes without writing. In single-selection mode a click clears all other
 * marks.
 */
package com.syvovio.camp.product.approval.utils;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.syvovio.camp.R;

import java.util.List;

public class DetailNextHandlePersonList {

	private Dialog mDialog;
	private List<NextHandlePerson> persons;
	/**
	 * Static, so it is shared by every instance and holds the value passed to the most recent
	 * constructor.
	 */
	private static boolean singleSelection = false;
	private BaseAdapter baseAdapter;

	public DetailNextHandlePersonList(final Context context, WindowManager windowManager,
			final TextView et_zhuan_id, final TextView tv_zhuan_name, String nextactor,
			List<NextHandlePerson> persons, boolean isSingleSelection) {

		this.persons = persons;
		this.singleSelection = isSingleSelection;
		mDialog = new Dialog(context, R.style.TCTheme_sp_detail_xr_style);
		mDialog.setContentView(R.layout.approve_sp_detail_personlist);
		Window mWindow = mDialog.getWindow();
		WindowManager.LayoutParams attrs = mWindow.getAttributes();

		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		// Uses 80% of the shorter screen side, so the width stays the same in either orientation;
		// on a 1080x1920 screen it is 864 px.
		attrs.width = (int) (Math.min(dm.widthPixels, dm.heightPixels) * 0.8);
		mDialog.onWindowAttributesChanged(attrs);

		ListView listView = (ListView) mDialog.findViewById(R.id.lv_spdetail_xr);


		for (NextHandlePerson nextPerson : persons) {

			try {
				
				// Matching is exact: with ids "u1, u3" the second entry is " u3", which does not
				// match u3.
				String[] array = et_zhuan_id.getText().toString().split(",");
				nextPerson.setChecked(false);
				for (int j = 0; j < array.length; j++) {
					if (nextPerson.getUserId().equals(array[j])) {
						nextPerson.setChecked(true);
					}
				}

				// These run inside the loop, once per person; when persons is empty they never run
				// and the dialog is never shown.
				initPersonlist(context, listView);
				mDialog.show();
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(context, "加载转传人员列表失败！", Toast.LENGTH_SHORT).show();
			}
		}
		

		((Button) mDialog.findViewById(R.id.btn_sp_xr_ok)).setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				try {

					StringBuffer names = new StringBuffer();
					StringBuffer userIds = new StringBuffer();
					// Output follows list order, not click order: with A (u1) and C (u3) checked
					// the ids become "u1,u3" once the trailing comma is stripped, and with none
					// checked both views get empty text.
					for (NextHandlePerson p : DetailNextHandlePersonList.this.persons) {
						if (p.isChecked()) {
							names.append(p.getName()).append(",");
							userIds.append(p.getUserId()).append(",");
						}
					}
					
					et_zhuan_id.setText(userIds.toString().replaceAll(",$", ""));
					tv_zhuan_name.setText(names.toString().replaceAll(",$", ""));
					mDialog.dismiss();
				} catch (Exception e) {
				}
			}
		});

		((Button) mDialog.findViewById(R.id.btn_sp_xr_cancle)).setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {

				mDialog.dismiss();
			}
		});
	}

	/**
	 * Does nothing; the constructor has already shown the dialog.
	 */
	public void show() {

	}

	private void initPersonlist(final Context context, ListView list) {

		baseAdapter = new BaseAdapter() {

			public View getView(int position, View view, ViewGroup parent) {
				// A new row is inflated on every call and the recycled view is ignored, so each
				// row always reflects the current flag.
				View v = LayoutInflater.from(context).inflate(R.layout.approve_sp_detail_personitem, null);

				try {
					LinearLayout ll_spdetail_personitem = (LinearLayout) v.findViewById(R.id.ll_spdetail_personitem);
					AbsListView.LayoutParams params = new AbsListView.LayoutParams(
							android.view.ViewGroup.LayoutParams.MATCH_PARENT, 80);
					ll_spdetail_personitem.setLayoutParams(params);

					ImageView iv_spdetail_personitem_check = (ImageView) v
							.findViewById(R.id.iv_spdetail_personitem_check);
					NextHandlePerson person = persons.get(position);
					if (person.isChecked()) {
						iv_spdetail_personitem_check.setImageResource(R.drawable.approve_ic_list_selected_done);
					} else {
						iv_spdetail_personitem_check.setImageResource(R.drawable.approve_ic_list_done);
					}

					TextView iv_spdetail_personitem_name = (TextView) v.findViewById(R.id.iv_spdetail_personitem_name);
					iv_spdetail_personitem_name.setText(person.getName());
				} catch (Exception e) {
				}
				return v;
			}

			public long getItemId(int position) {
				return position;
			}

			public Object getItem(int position) {
				return persons.get(position);
			}

			public int getCount() {
				return persons.size();
			}
		};
		list.setAdapter(baseAdapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				try {
					// 单选模式
					if (singleSelection) {
						// Clears every other mark before the clicked row is toggled, so at most
						// one row stays checked; clicking the checked row itself unchecks it and
						// leaves none checked.
						for (int i = 0; i < persons.size(); i++) {
							if (i != position) {
								persons.get(i).setChecked(false);
							}
						}
						// Every row, on screen or not, redraws its mark from the persons' flags.
						baseAdapter.notifyDataSetChanged();
					}
					NextHandlePerson person = persons.get(position);
					ImageView iv_spdetail_personitem_check = (ImageView) view
							.findViewById(R.id.iv_spdetail_personitem_check);
					// The clicked row's icon is set directly so it changes at once, and its flag
					// is flipped so later redraws agree; in single mode, with B checked, clicking
					// C clears B and checks C.
					if (person.isChecked()) {
						persons.get(position).setChecked(false);
						iv_spdetail_personitem_check.setImageResource(R.drawable.approve_ic_list_done);
					} else {
						persons.get(position).setChecked(true);
						iv_spdetail_personitem_check.setImageResource(R.drawable.approve_ic_list_selected_done);
					}
				} catch (Exception e) {
				}
			}
		});
	}
}
