/*
 * Lets the user rename an existing label group and edit its members, or delete the group. The
 * member list arrives as JSON in the "jsonarray" extra. It is drawn as one row per member in
 * ll_add_person, always followed by a control row, and `flag` switches between a browse mode and a
 * delete mode. Adding members goes through AddMemberActivity, started with request code 100.
 * Saving sends a PUT with the trimmed name and the members, and deleting sends a POST. Either
 * success sets result 10 and finishes.
 */
package com.syvovio.camp.product.phonebook.main.label;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.modules.CircleImage;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.common.utils.UserUtil;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.product.phonebook.main.contact.ContactDetailActivity;
import com.syvovio.camp.product.phonebook.util.ToolUtils;
import com.syvovio.camp.product.phonebook.widget.CustomLinearLayout;
import com.syvovio.camp.touchc.update.UpdateDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.UnsupportedEncodingException;

public class EditLabelGroupActivity extends BaseActivity implements
		OnClickListener {
	@ViewInject(R.id.iv_back)
	private ImageView iv_back;
	@ViewInject(R.id.iv_save)
	private ImageView iv_save;
	@ViewInject(R.id.ll_add_person)
	private CustomLinearLayout ll_add_person;
	/**
	 * True while the member rows are in delete mode. The delete control toggles it, and a
	 * returning AddMemberActivity result resets it to false.
	 */
	private Boolean flag = false;
	/**
	 * Current members, each an object with "name" and "id". The rendering methods read it, delete
	 * mode removes entries from it, and putDataToServer serializes it.
	 */
	private JSONArray jsonarray;
	@ViewInject(R.id.tv_person)
	private TextView tv_add_person;
	@ViewInject(R.id.et_name)
	private EditText et_name;
	@ViewInject(R.id.iv_delete)
	private ImageView iv_delete;
	private String labelname;// 标签名称
	private int labelid;// 标签ID
	@ViewInject(R.id.tv_delete)
	private TextView tv_delete;
	@ViewInject(R.id.navTitle)
	private TextView navTitle;
	private SharedPreferences preferences;
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pb_activity_editlabelgroup);
		preferences = SysUtil.getSp(context);
		userId = preferences.getString("USER_ID", "");
		iv_back.setOnClickListener(this);
		iv_save.setOnClickListener(this);
		iv_delete.setOnClickListener(this);
		tv_delete.setOnClickListener(this);
		String str = getIntent().getStringExtra("jsonarray");
		// Replaces every occurrence of "openId" in the raw text, values included, so later code
		// can read each member's key as "id". The extra must be present, because a null string
		// throws here.
		str = str.replaceAll("openId", "id");
		jsonarray = JSONArray.parseArray(str);
		getAddPersonData();
		labelname = getIntent().getStringExtra("labelname");
		et_name.setText(labelname);
		et_name.setSelection(et_name.getText().toString().length());
		navTitle.setText(labelname);
		// Bundle.getInt yields 0 when "labelid" is absent, and that 0 would then end up in both
		// request URLs.
		labelid = getIntent().getExtras().getInt("labelid");
		// The text set above happens before the watcher is attached, so save stays disabled until
		// the user edits the name or touches a member control.
		iv_save.setEnabled(false);
		et_name.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				iv_save.setEnabled(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// 按 GB18030 字节数限制标签名长度（中文10字、英文20字）
		InputFilter inputFilter = new InputFilter() {
			// Counts GB18030 bytes of the trimmed existing text plus the trimmed insertion.
			// Chinese characters count 2 bytes and ASCII 1. Example: with 9 Chinese characters (18
			// bytes) present, typing 2 more adds 4 bytes, giving 22 > 20, so the whole insertion
			// is rejected.
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				try {
					// The whole of dest is counted, including any range being replaced, so a
					// replacement near the limit can be refused even though the final text would
					// fit.
					int destlen = dest.toString().trim().getBytes("GB18030").length;
					int sourcelen = source.toString().trim().getBytes("GB18030").length;
					Log.e("filter", String.valueOf(destlen + sourcelen));
					if (destlen + sourcelen > 20) {
						Toast.makeText(EditLabelGroupActivity.this, "中文不得超过10个字，\n英文不得超过20个字!",
								Toast.LENGTH_LONG).show();
						source = "";
					} else if (source.length() < 1 && (dend - dstart) >= 1) {
						source = "";
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					// If the charset is unavailable, every insertion is rejected.
					source = "";
				}
				return source;
			}
		};
		et_name.setFilters(new InputFilter[]{inputFilter});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_save:
			putDataToServer();
			break;
		case R.id.iv_delete:

			et_name.setText("");
			break;
		case R.id.tv_delete:

			deleteLabelGroup();
			break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the pairing of request 100 (the add-member launch) with result 10 is handled. The
		// returned list replaces the current one and the rows are rebuilt in browse mode; a null
		// data Intent would throw.
		if (requestCode == 100 && resultCode == 10) {
			jsonarray = JSONArray.parseArray(data.getStringExtra("jsonarray"));
			flag = false;
			ll_add_person.removeAllViews();
			getAddPersonData();
		}
	}

	/**
	 * 添加数据
	 * 
	 */
	public void getAddPersonData() {
		// The container is empty at this point, so the count shows 0.
		if (jsonarray.isEmpty()) {
			tv_add_person.setText("成员（" + ll_add_person.getChildCount() + "人）");
			AddDeleteBtn();
		} else {
			for (int i = 0; i < jsonarray.size(); i++) {
				JSONObject obj = jsonarray.getJSONObject(i);
				final String name = obj.getString("name");
				final String id = obj.getString("id");
				View tv = LayoutInflater.from(this).inflate(
						R.layout.pb_createlabelgroup_item, null);
				LinearLayout ll_person = (LinearLayout) tv
						.findViewById(R.id.ll_person);
				TextView tv_name = (TextView) tv.findViewById(R.id.tv_name);
				CircleImage circleImage = (CircleImage) tv.findViewById(R.id.circleImage);
				ImageView iv_del = (ImageView) tv.findViewById(R.id.iv_del);
				tv_name.setText(name);
				UserUtil.displaySSOUserIcon(context,circleImage,id,name);
				// Browse mode hides the per-member delete icon, and tapping a row opens the
				// contact detail instead.
				iv_del.setVisibility(View.INVISIBLE);
				ll_add_person.addView(tv);
				// Updated before the control row is appended, so the count equals the number of
				// members.
				tv_add_person.setText("成员（" + ll_add_person.getChildCount()
						+ "人）");
				ll_person.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(EditLabelGroupActivity.this,
								ContactDetailActivity.class);
						intent.putExtra("PERNR", id);
						intent.putExtra("PERNRNAME", name);
						startActivity(intent);

					}
				});
			}

			AddDeleteBtn();

		}

	}

	/**
	 * 增加和删除 按钮
	 */
	public void AddDeleteBtn() {
		// Every rebuild ends by appending this control row, so ll_add_person always holds the
		// members plus one extra child.
		View tv = LayoutInflater.from(this).inflate(
				R.layout.pb_createlabelgroup_item_modify, null);
		LinearLayout ll_delete = (LinearLayout) tv
				.findViewById(R.id.ll_delete);
		LinearLayout ll_add = (LinearLayout) tv.findViewById(R.id.ll_add);
		// With no members there is nothing to delete, so the delete control is hidden.
		if (jsonarray.isEmpty()) {
			ll_delete.setVisibility(View.GONE);
			ll_delete.setEnabled(false);
		} else {
			ll_delete.setVisibility(View.VISIBLE);
			ll_delete.setEnabled(true);
		}
		ll_add_person.addView(tv);
		ll_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				iv_save.setEnabled(true);
				// Each tap redraws everything: leaving delete mode rebuilds browse rows, and
				// entering it rebuilds delete rows.
				if (flag) {
					flag = false;
					ll_add_person.removeAllViews();
					getAddPersonData();

				} else {
					flag = true;
					ll_add_person.removeAllViews();
					DeleteData();
				}
			}
		});
		ll_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				iv_save.setEnabled(true);
				Intent intent = new Intent(context, AddMemberActivity.class);
				// Sends the current list so the picker starts from the existing members; the
				// result comes back through onActivityResult.
				intent.putExtra("jsonarray", jsonarray.toString());
				intent.putExtra("flag", true);
				startActivityForResult(intent, 100);
			}
		});

	}

	/**
	 * 删除的情况下循环添加数据
	 * 
	 */
	public void DeleteData() {
		// Delete-mode counterpart of getAddPersonData: the same rows, but tapping a row removes
		// that member.
		if (jsonarray.isEmpty()) {
			AddDeleteBtn();
		} else {
			for (int i = 0; i < jsonarray.size(); i++) {
				final JSONObject obj = jsonarray.getJSONObject(i);
				String name = obj.getString("name");
				String id = obj.getString("id");
				final View tv = LayoutInflater.from(this).inflate(
						R.layout.pb_createlabelgroup_item, null);
				LinearLayout ll_person = (LinearLayout) tv
						.findViewById(R.id.ll_person);
				TextView tv_name = (TextView) tv.findViewById(R.id.tv_name);
				CircleImage circleImage = (CircleImage) tv
						.findViewById(R.id.circleImage);
				ImageView iv_del = (ImageView) tv
						.findViewById(R.id.iv_del);

				tv_name.setText(name);
				UserUtil.displaySSOUserIcon(context,circleImage,id,name);
				iv_del.setVisibility(View.VISIBLE);
				ll_add_person.addView(tv);
				tv_add_person.setText("成员（" + ll_add_person.getChildCount()
						+ "人）");
				ll_person.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Removes both the row and its JSON entry, so the list sent on save
						// matches what is shown.
						ll_add_person.removeView(tv);
						jsonarray.remove(obj);
						// The control row is still a child, so one is subtracted. Example: 3
						// members plus the control row make 4 children; removing one leaves 3
						// children and shows 2.
						tv_add_person.setText("成员（"
								+ (ll_add_person.getChildCount() - 1) + "人）");
						// After the last member is removed, only a control row is rebuilt, with
						// its delete control hidden. `flag` stays true.
						if (jsonarray.isEmpty()) {
							ll_add_person.removeAllViews();
							AddDeleteBtn();
						}
					}
				});
			}
			AddDeleteBtn();
		}

	}

	/**
	 * 删除标签
	 */
	private void deleteLabelGroup() {

		if (!NetWorkUtil.isConnect(context)) {
			Toast.makeText(context, R.string.exception_network,
					Toast.LENGTH_SHORT).show();
		} else {
			// The button labelled "确定" is wired through the negative listener and performs the
			// deletion, while the "取消" button's listener only dismisses.
			final UpdateDialog mDialog = new UpdateDialog(context,
					R.style.DownloadProgressDialogStyle);
			mDialog.setDialogTitle("温馨提示");
			mDialog.setDialogContent("确定要删除标签吗？");
			mDialog.setPositiveButtonContent("取消");
			mDialog.setNegativeButtonContent("确定");
			mDialog.show();
			mDialog.setNegativeButtonListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					final CProgressDialog dialog = new CProgressDialog(context);
					dialog.show();
					dialog.setCanceledOnTouchOutside(false);
					HttpUtils httpUtils = SysUtil.getHttpUtils();
					RequestParams params = new RequestParams();
					params.addHeader("Content-Type", "application/json");
					String deletegoupUrl = SysUtil.getUrl("deleteLabel");
					// The request URL is the "deleteLabel" base followed by userId, "/label/" and
					// labelid.
					httpUtils.send(HttpMethod.POST, deletegoupUrl + userId
							+ "/label/" + labelid, params,
							new RequestCallBack<String>() {

								@Override
								public void onFailure(HttpException arg0,
										String msg) {
									arg0.printStackTrace();
									try {
										dialog.dismiss();
										Toast.makeText(context, "请求数据失败，请稍后重试",
												Toast.LENGTH_SHORT).show();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onSuccess(ResponseInfo<String> arg0) {
									dialog.dismiss();
									Toast.makeText(context, "删除标签成功",
											Toast.LENGTH_SHORT).show();
									Intent intent = new Intent();
									// Uses the same result code 10 as a successful save, so the
									// caller sees one outcome for both.
									EditLabelGroupActivity.this.setResult(10,
											intent);
									EditLabelGroupActivity.this.finish();
								}
							});
				}
			});
			mDialog.setPostButtonListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
		}

	}

	/**
	 * 提交数据给服务器
	 */
	public void putDataToServer() {
		if (!NetWorkUtil.isConnect(this)) {
			Toast.makeText(context, R.string.exception_network,
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				// Applies the filter's 20-byte rule again to the trimmed name before sending. If
				// the charset lookup fails, the check is skipped.
				int strLen = et_name.getText().toString().trim().getBytes("GB18030").length;
				if (strLen > 20) {
					Toast.makeText(this, "中文不得超过10个字，\n英文不得超过20个字!", Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			JSONObject sbmitObject = new JSONObject();
			sbmitObject.put("name", et_name.getText().toString().trim());
			String str;
			// Restores "openId" keys for the server by replacing every "id" key in the JSON text.
			str = jsonarray.toString().replaceAll("\"id\":", "\"openId\":");
			JSONArray subjsonarray = JSONArray.parseArray(str);

			sbmitObject.put("content", subjsonarray);
			// The body is built first, but an empty name or an empty member list stops here
			// without a request.
			if (et_name.getText().toString().trim().equals("")) {
				Toast.makeText(this, "请输入标签组名称", Toast.LENGTH_SHORT).show();
			} else if (jsonarray.size() == 0) {
				Toast.makeText(this, "请添加成员", Toast.LENGTH_SHORT).show();
			} else {
				final CProgressDialog dialog = new CProgressDialog(this);
				dialog.show();
				dialog.setCanceledOnTouchOutside(false);
				HttpUtils httpUtils = SysUtil.getHttpUtils();
				RequestParams params = ToolUtils.getLoginJsonParams(sbmitObject
						.toString());
				String addgoupUrl = SysUtil.getUrl("editLabel");
				// The URL is the "editLabel" base with labelid appended.
				httpUtils.send(HttpMethod.PUT, addgoupUrl + labelid, params,
						new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException arg0, String arg1) {
								dialog.dismiss();
								arg0.printStackTrace();
								String msg = "保存失败，请稍后再试";
								// If the error body parses, its "des" value replaces the default
								// message. If parsing throws, the return inside catch still passes
								// through finally, so the default message is shown.
								try {
									msg = JSONObject.parseObject(arg1)
											.getString("des");
								} catch (Exception e) {
									e.printStackTrace();
									return;
								} finally {
									Toast.makeText(context, msg,
											Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onSuccess(ResponseInfo<String> arg0) {
								dialog.dismiss();
								Toast.makeText(EditLabelGroupActivity.this,
										"保存成功", Toast.LENGTH_SHORT).show();
								Intent intent = new Intent();
								EditLabelGroupActivity.this.setResult(10,
										intent);
								EditLabelGroupActivity.this.finish();
							}
						});
			}
		}
	}

}
