/*
 * Lets the user change which label groups a contact belongs to and optionally create a new group.
 * onCreate parses the contact's current labels from the "labelJson" extra and then fetches every
 * group from the server. When the groups arrive, labelMap (group id to selected) is filled in. The
 * selected groups are drawn as removable chips in ll_label, followed by a text field for a new
 * label, and every group is listed as a checkbox in ll_all_label. Ticking a box or deleting a chip
 * updates labelMap and keeps both views in step. saveLabel posts one add or delete entry per
 * group, plus a create entry for typed text, and finishes with result code 2 on success.
 */
package com.syvovio.camp.product.phonebook.main.label;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.product.phonebook.bean.AllLabelBean;
import com.syvovio.camp.product.phonebook.bean.ContactLabelBean;
import com.syvovio.camp.product.phonebook.util.ToolUtils;
import com.syvovio.camp.product.phonebook.widget.CustomLinearLayout;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditContactLabelActivity extends BaseActivity {
	@ViewInject(R.id.iv_back)
	private ImageView iv_back;
	@ViewInject(R.id.ll_all_label)
	private CustomLinearLayout ll_all_label;
	@ViewInject(R.id.ll_label)
	private CustomLinearLayout ll_label;
	@ViewInject(R.id.btn_addgroup)
	private ImageView btn_addgroup;
	/**
	 * Created anew by each addLabel call, so it is null until the group list first loads and
	 * afterwards always refers to the field from the latest rebuild.
	 */
	private EditText et_addlabel;
	private String userID;
	private String url_getlist;
	/**
	 * Labels the contact had when the screen opened; they are only used to pre-check boxes and to
	 * seed labelMap.
	 */
	private List<ContactLabelBean> list_label;
	/**
	 * Every group from the server; entry i matches child i of ll_all_label, which deleteLabel
	 * depends on.
	 */
	private List<AllLabelBean> list_alllabel;
	/**
	 * Group id to whether the contact should be in that group; saveLabel sends true as "a" and
	 * false as "d". Once the list loads it holds an entry for every id in list_alllabel, so
	 * lookups for those ids never unbox null.
	 */
	private Map<Integer, Boolean> labelMap;
	private String contactId;
	private String labelJson;
	/**
	 * Carries the typed new-label text across addLabel rebuilds, which replace the text field.
	 */
	private String newLabel = "";
	private String contactName;
	ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pb_activity_editcontactlabel);
		iv_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_addgroup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveLabel();
			}
		});
		Intent intent = getIntent();
		userID = SysUtil.getSp(EditContactLabelActivity.this).getString("USER_ID", "");
		contactId = intent.getStringExtra("contactId");
		labelJson = intent.getStringExtra("labelJson");
		contactName = intent.getStringExtra("contactName");
		list_label = new ArrayList<ContactLabelBean>();
		list_alllabel = new ArrayList<AllLabelBean>();
		labelMap = new HashMap<Integer, Boolean>();
		url_getlist = SysUtil.getUrl("get_labelgrouplist").replace("{openId}", userID);
		// Dismissed by either branch of getAllLabels; saveLabel shows it again in onStart.
		dialog = new CProgressDialog(EditContactLabelActivity.this);
		dialog.show();
		// list_label must be filled before the asynchronous group list arrives, because initMap
		// and the checkbox loop compare against it.
		getLabels();
		getAllLabels();
	}

	private void getLabels() {
		try {
			// A missing or malformed labelJson ends in the catch and leaves list_label empty, so
			// no group starts selected.
			JSONArray jsonArray = JSONObject.parseObject(labelJson).getJSONArray("label");
			for (int i = 0; i < jsonArray.size(); i++) {
				ContactLabelBean label = new ContactLabelBean();
				JSONObject object = jsonArray.getJSONObject(i);
				label.setId(object.getInteger("id"));
				label.setName(object.getString("name"));
				list_label.add(label);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getAllLabels() {
		if (NetWorkUtil.isConnect(EditContactLabelActivity.this)) {
			HttpUtils httpUtils = SysUtil.getHttpUtils();
			RequestParams params = new RequestParams();
			params.addHeader("Content-Type", "application/json");
			httpUtils.send(HttpMethod.GET, url_getlist, params, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException error, String msg) {
					dialog.dismiss();
					error.printStackTrace();
					LogUtils.i("code：" + error.getExceptionCode() + ",异常信息：" + msg);
					Toast.makeText(EditContactLabelActivity.this, "获取所有标签失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					dialog.dismiss();
					try {
						String res = responseInfo.result;
						Log.i("tag", "标签组：" + res);
						LogUtils.i("标签组：" + res);
						JSONArray jsonArray = JSONArray.parseArray(res);
						for (int i = 0; i < jsonArray.size(); i++) {
							JSONObject object = jsonArray.getJSONObject(i);
							AllLabelBean labelGroup = new AllLabelBean();
							labelGroup.setId(object.getIntValue("id"));
							labelGroup.setName(object.getString("name"));
							labelGroup.setCount(object.getIntValue("count"));
							list_alllabel.add(labelGroup);
							// Every group starts unselected; initMap then flips the contact's
							// existing groups to true.
							labelMap.put(object.getIntValue("id"), false);
						}
						// initMap must run before addLabel, which draws a chip for each true entry
						// and creates et_addlabel.
						initMap();
						addLabel();
						for (int i = 0; i < list_alllabel.size(); i++) {
							final int position = i;
							View view = LayoutInflater.from(EditContactLabelActivity.this).inflate(
									R.layout.pb_item_alllabel, null);
							final CheckBox cb_alllabel = (CheckBox) view.findViewById(R.id.cb_alllabel);
							cb_alllabel.setText(list_alllabel.get(i).getName());
							for (int j = 0; j < list_label.size(); j++) {
								if (list_alllabel.get(i).getId() == list_label.get(j).getId()) {
									// The box is checked before its listener is attached below, so
									// pre-checking does not call addLabel again; making it
									// unclickable leaves the chip as the only way to remove an
									// existing label.
									cb_alllabel.setChecked(true);
									cb_alllabel.setClickable(false);
								}
							}
							ll_all_label.addView(view);
							cb_alllabel.setOnCheckedChangeListener(new OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									if (isChecked) {
										// A group with count 49 can be added. At 50 the toast
										// shows, and setChecked(false) re-enters this listener
										// through the else branch, which sets the id back to
										// false.
										if (list_alllabel.get(position).getCount() < 50) {
											labelMap.put(list_alllabel.get(position).getId(), true);
											addLabel();
											cb_alllabel.setClickable(false);
										} else {
											Toast.makeText(EditContactLabelActivity.this, "该标签组人数已达上限50人！", Toast.LENGTH_SHORT)
													.show();
											cb_alllabel.setChecked(false);
										}
									} else {
										labelMap.put(list_alllabel.get(position).getId(), false);
										cb_alllabel.setClickable(true);
									}
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			dialog.dismiss();
			Toast.makeText(EditContactLabelActivity.this, R.string.exception_network, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds one JSON body holding openId, contactId, contactName and a content array. Before the
	 * group list has loaded et_addlabel is null, so the catch abandons the save.
	 */
	private void saveLabel() {
		if (NetWorkUtil.isConnect(EditContactLabelActivity.this)) {
			JSONObject sbmitObject = new JSONObject();
			try {
				newLabel = et_addlabel.getText().toString().trim();
				Log.i("tag", "newLabel:" + newLabel);
				LogUtils.i("newLabel:" + newLabel);
				sbmitObject.put("openId", userID);
				sbmitObject.put("contactId", contactId);
				sbmitObject.put("contactName", contactName);
				JSONArray content = new JSONArray();
				for (int i = 0; i < list_alllabel.size(); i++) {
					JSONObject itemobject = new JSONObject();
					itemobject.put("label", list_alllabel.get(i).getId());
					// Every known group is sent, so an unselected group gets "d" even if the
					// contact never had it.
					if (labelMap.get(list_alllabel.get(i).getId())) {
						itemobject.put("operate", "a");
					} else {
						itemobject.put("operate", "d");
					}
					content.add(itemobject);
				}
				if (!newLabel.equals("")) {
					// GB18030 uses 2 bytes for a Chinese character and 1 for an ASCII character,
					// so the 20-byte cap allows 10 Chinese or 20 English characters. A label that
					// is too long aborts the whole save without sending a request.
					if (newLabel.getBytes("GB18030").length > 20) {
						Toast.makeText(EditContactLabelActivity.this, "中文不得超过10个字，\n英文不得超过20个字!", Toast.LENGTH_SHORT).show();
						return;
					} else {
						JSONObject itemobject = new JSONObject();
						itemobject.put("label", newLabel);
						itemobject.put("operate", "c");
						content.add(itemobject);
					}
				}
				sbmitObject.put("content", content);
				LogUtils.i("sbmitObject:" + sbmitObject.toString());
				Log.i("tag", "sbmitObject:" + sbmitObject.toString());
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			HttpUtils httpUtils = SysUtil.getHttpUtils();
			RequestParams params = ToolUtils.getLoginJsonParams(sbmitObject.toString());
			httpUtils.send(HttpMethod.POST, SysUtil.getUrl("operate_label"), params, new RequestCallBack<String>() {
				@Override
				public void onStart() {
					dialog.show();
					super.onStart();
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					dialog.dismiss();
					error.printStackTrace();
					LogUtils.i("code：" + error.getExceptionCode() + ",异常信息：" + msg);
					// A 400 response's message is parsed as JSON and its "des" field is shown; any
					// other failure gets a generic message.
					if (error.getExceptionCode() == 400) {
						JSONObject jsonObject = JSONObject.parseObject(msg);
						Toast.makeText(EditContactLabelActivity.this, jsonObject.getString("des"), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(EditContactLabelActivity.this, "保存失败！", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					dialog.dismiss();
					Toast.makeText(EditContactLabelActivity.this, "保存成功！", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					// Result code 2 tells the caller that the save succeeded.
					EditContactLabelActivity.this.setResult(2, intent);
					finish();
				}
			});
		} else {
			Toast.makeText(EditContactLabelActivity.this, R.string.exception_network, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Marks true each group whose id appears among the contact's labels; label ids with no
	 * matching group are ignored.
	 */
	private void initMap() {
		for (int i = 0; i < list_alllabel.size(); i++) {
			for (int j = 0; j < list_label.size(); j++) {
				if (list_alllabel.get(i).getId() == list_label.get(j).getId()) {
					labelMap.put(list_alllabel.get(i).getId(), true);
				}
			}
		}
	}

	/**
	 * Rebuilds ll_label from scratch: one chip per true entry, then a fresh text field. The old
	 * field's text is read first so it survives the rebuild. On the first call et_addlabel is
	 * null, the exception is caught, and newLabel keeps its value.
	 */
	private void addLabel() {
		try {
			newLabel = et_addlabel.getText().toString();
			Log.i("tag", "newLabel:" + newLabel);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ll_label.removeAllViews();
		for (int i = 0; i < list_alllabel.size(); i++) {
			final int position = i;
			if (labelMap.get(list_alllabel.get(i).getId())) {
				View view = LayoutInflater.from(EditContactLabelActivity.this).inflate(R.layout.pb_item_existlabel,
						null);
				final CheckBox cb_label = (CheckBox) view.findViewById(R.id.cb_label);
				final LinearLayout ll_existlabel = (LinearLayout) view.findViewById(R.id.ll_existlabel);
				final ImageButton btn_delete = (ImageButton) view.findViewById(R.id.btn_delete);
				cb_label.setText(list_alllabel.get(i).getName());
				ll_label.addView(view);
				cb_label.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Ticking a chip only highlights it and reveals its delete button;
						// labelMap changes only when that button is pressed.
						if (isChecked) {
							ll_existlabel.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.pb_label_choosed));
							btn_delete.setVisibility(View.VISIBLE);
						} else {
							ll_existlabel.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.pb_label_check));
							btn_delete.setVisibility(View.GONE);
						}
					}
				});
				list_alllabel.get(i).getName();
				btn_delete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Unmarks the group and unticks its box through deleteLabel. It also
						// lowers the local count so the 50 limit sees one fewer member, and
						// removes the view two levels above the button instead of rebuilding the
						// strip.
						labelMap.put(list_alllabel.get(position).getId(), false);
						deleteLabel();
						int count = list_alllabel.get(position).getCount();
						list_alllabel.get(position).setCount(count - 1);
						Log.i("tag", count + list_alllabel.get(position).getName() + list_alllabel.get(position).getCount());
						ll_label.removeView((View) btn_delete.getParent().getParent());
					}
				});
			}
		}
		View view = LayoutInflater.from(EditContactLabelActivity.this).inflate(R.layout.pb_item_addlabel, null);
		et_addlabel = (EditText) view.findViewById(R.id.et_addlabel);
		et_addlabel.setText(newLabel);
		ll_label.addView(view);
		// Caps the trimmed existing text plus the insertion at 20 GB18030 bytes. dest is the whole
		// current text, including any range being replaced. Example: existing "abc" is 3 bytes and
		// nine pasted Chinese characters add 18, for 21, so the insertion is dropped.
		InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				try {
					int destLen = dest.toString().trim().getBytes("GB18030").length;
					int sourceLen = source.toString().trim().getBytes("GB18030").length;
					Log.e("filter", String.valueOf(destLen + sourceLen));
					if (destLen + sourceLen > 20) {
						Toast.makeText(EditContactLabelActivity.this, "中文不得超过10个字，\n英文不得超过20个字!", Toast.LENGTH_SHORT).show();
						source = "";
					} else if (source.length() < 1 && (dend - dstart) >= 1) {
						source = "";
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					// If the encoding is unavailable, all input is refused.
					source = "";
				}
				return source;
			}
		};
		et_addlabel.setFilters(new InputFilter[] { filter });
	}

	/**
	 * Unticks the checkbox of every group now marked false. This assumes child i of ll_all_label
	 * is the row for entry i and that the checkbox is the row's first child. A box that is already
	 * clear fires no listener; a ticked one runs the listener's else branch, which makes it
	 * clickable again.
	 */
	private void deleteLabel() {
		for (int i = 0; i < list_alllabel.size(); i++) {
			if (!labelMap.get(list_alllabel.get(i).getId())) {
				LinearLayout view = (LinearLayout) ll_all_label.getChildAt(i);
				CheckBox cb = (CheckBox) view.getChildAt(0);
				cb.setChecked(false);
			}
		}
	}
}
