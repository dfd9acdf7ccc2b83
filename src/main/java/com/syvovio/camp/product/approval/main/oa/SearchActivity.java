/*
 * Lets the user search people by keyword and collect a selection to hand back to the calling
 * screen. search clears the results and starts a GetSearchData task on a URL built in getData. The
 * task's callback copies the found contacts into the list the SearchAdapter shows. Tapping a
 * result adds it to selectedPeople, and getCommonContactData redraws that selection as removable
 * chips under a count. Confirm, back() and the Back key return the selection as the "selected"
 * extra with result code 500 when it is non-empty; otherwise they finish without setting a result.
 */
package com.syvovio.camp.product.approval.main.oa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity {
	@ViewInject(R.id.editText1)
	private EditText et_search; // 搜索框
	@ViewInject(R.id.tv_search_result)
	private TextView tv_result; // 搜索结果总数
	@ViewInject(R.id.listView1)
	private ListView listView; // 搜索结果列表
	private SearchAdapter searchAdapter;
	/**
	 * The same list object as the adapter's, so it is cleared and refilled in place rather than
	 * replaced.
	 */
	private List<Contact> contacts = new ArrayList<Contact>();
	@ViewInject(R.id.iv_search)
	private ImageView iv_search;

	@ViewInject(R.id.l_tip)
	private LinearLayout l_tip;
	@ViewInject(R.id.ll_meeting_person)
	private LinearLayout ll_meeting_person; // 已选择的人员
	@ViewInject(R.id.confirm)
	private TextView confirm_to_add;
	@ViewInject(R.id.tv_meeting_person)
	private TextView tv_meeting_person; // 已选择：n人
	/**
	 * Arrives as "hasSelected" and leaves as "selected"; remove(contact) matches by object
	 * identity, since Contact does not override equals.
	 */
	private ArrayList<Contact> selectedPeople = new ArrayList<Contact>();
	
	private String ssoAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approve_activity_search);
		
		Intent mIntent = getIntent();
		ssoAccount = mIntent.getStringExtra("ssoAccount");	//获取ssoAccount

		// When a previous selection is passed in, its chips are drawn straight away.
		if (getIntent().getSerializableExtra("hasSelected") != null) {
			selectedPeople = (ArrayList<Contact>) getIntent().getSerializableExtra("hasSelected");
			getCommonContactData();
		}
		et_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// The search icon is enabled only while the box holds text, and it starts disabled
				// below.
				if (s.length() <= 0) {
					iv_search.setEnabled(false);
				} else {
					iv_search.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		iv_search.setEnabled(false);
		searchAdapter = new SearchAdapter(contacts, this);
		listView.setAdapter(searchAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// isSelected stops the same Contact object from being added twice, and the check
				// against the selection stops the same person found again by a later search, or
				// passed in; getCommonContactData then redraws every chip.
				boolean chosen = contacts.get(position).isSelected();
				for (Contact contact : selectedPeople) {
					chosen |= TextUtils.equals(contact.getNotesname(), contacts.get(position).getNotesname())
							&& TextUtils.equals(contact.getName(), contacts.get(position).getName());
				}
				if (!chosen) {
					contacts.get(position).setSelected(true);
					selectedPeople.add(contacts.get(position));
					getCommonContactData();
				} else {
					Toast.makeText(SearchActivity.this, "已经添加了该成员!", Toast.LENGTH_SHORT).show();
				}
			}
		});

		/**
		 * 确认添加
		 */
		confirm_to_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selectedPeople.size() != 0) {

					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putSerializable("selected", selectedPeople);
					intent.putExtras(bundle);
					// Returns the whole selection with result code 500 under the key "selected".
					setResult(500, intent);
					finish();
				} else {
					// With nothing selected, the confirm button is hidden and the screen stays
					// open.
					confirm_to_add.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Hides the keyboard, then returns the selection like the confirm button; unlike confirm, it
	 * finishes even when nothing is selected.
	 */
	public void back(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
		if (selectedPeople.size() != 0) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("selected", selectedPeople);
			intent.putExtras(bundle);
			setResult(500, intent);
			finish();
		} else {
			confirm_to_add.setVisibility(View.GONE);
		}
		finish();
	}

	/*
	 * 点击搜索,1、先清空全局list，2、去后台查询，3、返回搜索结果
	 */
	public void search(View v) {
		// The old results are cleared and redrawn before the request, and the loading tip stays
		// visible until the callback hides it.
		contacts.clear();
		searchAdapter.notifyDataSetChanged();
		tv_result.setVisibility(View.GONE);
		l_tip.setVisibility(View.VISIBLE);
		getData();

	}

	public void getData() {
		String inputString = et_search.getText().toString().trim();
		// The one-argument encode uses the platform default charset; a query such as "li ming"
		// becomes "li+ming".
		inputString =  URLEncoder.encode(inputString);
		// The base address comes from SysUtil under the key oa_searchNextHandlePerson; ssoAccount
		// is the value the launching Intent passed in.
		String urlString = SysUtil.getUrl("oa_searchNextHandlePerson")+"?ssoAccount="+ssoAccount+"&searchParam="+inputString;
		new GetSearchData("totalCounts", "result", null, new GetSearchData.MyCallBack() {

			@Override
			public void loadComplete(int totalCount, List<Contact> searchList) {
				listView.setVisibility(View.VISIBLE);
				tv_result.setVisibility(View.VISIBLE);
				l_tip.setVisibility(View.GONE);

				// -1 covers network, status and parse failures alike; the result list stays empty
				// because search() cleared it.
				if (totalCount == -1) { // 加载失败
					Toast.makeText(SearchActivity.this, "加载失败，请重试",
							Toast.LENGTH_SHORT).show();
				} else { // 加载成功
					// The results are copied into the adapter's own list, because replacing the
					// reference would leave the adapter showing the old list.
					contacts.clear();
					for (int i = 0; i < searchList.size(); i++) {
						Contact contact = searchList.get(i);
						contacts.add(contact);
					}
					tv_result.setText("当前显示条数：" + contacts.size());
					searchAdapter.notifyDataSetChanged();
					// Once the data has changed, the list is resized to the full height of all its
					// rows.
					setListViewHeightBasedOnChildren(listView);
				}

			}
		}).execute(urlString);

	}

	public void getCommonContactData() {

		try {
			if (selectedPeople != null) {
				// All chips are removed and rebuilt from selectedPeople, so calling this after
				// each add keeps the count and the chips in step.
				ll_meeting_person.removeAllViews();
				int size = selectedPeople.size();
				tv_meeting_person.setText("已选择：" + size + "人");
				confirm_to_add.setVisibility(View.VISIBLE);
				for (int i = 0; i < size; i++) {
					final Contact contact = selectedPeople.get(i);
					final View tv = LayoutInflater.from(this).inflate(
							R.layout.approve_common_contact_list_item, null);
					TextView textView = (TextView) tv
							.findViewById(R.id.group_list_item_text);
					textView.setText(contact.getName() + "(" + contact.getDepartmentname()	+ ")");

					ImageView imageView = (ImageView) tv
							.findViewById(R.id.iv_delete_person);
					ll_meeting_person.addView(tv);
					imageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								// Removing a chip also clears the contact's flag, so the same
								// result can be picked again; the count is then read from the
								// remaining chips.
								ll_meeting_person.removeView(tv);
								contact.setSelected(false);
								selectedPeople.remove(contact);
								Toast.makeText(SearchActivity.this, "删除成功！",
										Toast.LENGTH_SHORT).show();
								tv_meeting_person.setText("已选择："
										+ ll_meeting_person.getChildCount()
										+ "人");
								if (ll_meeting_person.getChildCount() == 0) {
									// The confirm button is set INVISIBLE here, so it keeps its
									// space; the other paths use GONE.
									confirm_to_add.setVisibility(View.INVISIBLE);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目
			// Each row is built through getView with no view to reuse, then measured with
			// unspecified size.
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}
		
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between rows, so 4 rows of 60 px with 1 px dividers give 240 + 3 =
		// 243.
		params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
		
	}
	/**
	 * 拦截返回键，返回已选择的人员
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean intercepted = false;
		// Back is always consumed here and never reaches the default handling; other keys return
		// false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (selectedPeople.size() != 0) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("selected", selectedPeople);
				intent.putExtras(bundle);
				setResult(500, intent);
				finish();
			} else {
				confirm_to_add.setVisibility(View.GONE);
				finish();
			}
			intercepted = true;
		}
		return intercepted;
	}

	/**
	 * Shows each contact as "name(department)"; it holds the activity's list by reference, so
	 * notifyDataSetChanged after changing that list is enough to refresh.
	 */
	public class SearchAdapter extends BaseAdapter {
		private List<Contact> contacts;
		private Context context;

		public SearchAdapter(List<Contact> contacts, Context context) {
			this.contacts = contacts;
			this.context = context;
		}

		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so the null convertView passed during height
			// measurement behaves the same.
			View convertView1 = LayoutInflater.from(context).inflate(
					R.layout.approve_unit_contact_list_item, null);
			TextView textView = (TextView) convertView1
					.findViewById(R.id.group_list_item_text);
			TextView textView1 = (TextView) convertView1
					.findViewById(R.id.group_list_item_plans);
			textView.setText(contacts.get(position).getName() + "("
					+ contacts.get(position).getDepartmentname() + ")");
			return convertView1;
		}

	}
}
