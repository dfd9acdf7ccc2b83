/*
 * Shows the signed-in user's profile from shared preferences and lets the user change the avatar,
 * nickname, address and email, or open other account screens. The avatar runs through a chain of
 * callbacks: a gallery pick or camera shot goes to a crop screen, the cropped bitmap is written to
 * a file, a POST fetches a Qiniu upload token and base URL, the file is uploaded, and a PUT
 * records the new avatar URL. Nickname and address edits go through a ModifyDialog into one
 * TEA-encrypted POST. On success, each edit is written both to its view and to the preferences.
 * initIdentity must fill uid and uname before initView picks the fallback avatar.
 */
package com.syvovio.camp.touchc.personal.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.modules.CircleImage;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.common.utils.UserUtil;
import com.syvovio.camp.kcore.modules.cloudencrypt.TEA;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.kcore.utils.ToolsUtil;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.io.FileOutputStream;

public class PersonalInfoActivity extends BaseActivity {
	/**
	 * Read at every call rather than cached in fields, so values saved by other screens show up
	 * here.
	 */
	private SharedPreferences sp;
	@ViewInject(R.id.user_name)
	private TextView user_name;
	@ViewInject(R.id.user_mail)
	private TextView user_mail;
	@ViewInject(R.id.user_adress)
	private TextView user_address;

	@ViewInject(R.id.user_phone)
	private TextView user_phone;

	@ViewInject(R.id.user_identity)
	private TextView user_identity;


	/*头像输入*/
	SelectPicPopupWindow menuWindow;
	/*修改对话框*/
	private ModifyDialog mDialog;

	private CircleImage circleImage;
	/**
	 * Keeps the cropped bitmap from setPicToView until the avatar update succeeds, so it can be
	 * shown without downloading it again.
	 */
	private Bitmap headBitmap;

	private String[] items = new String[]{"从相册选择", "拍照"};
	/**
	 * Set by initIdentity from identity-specific preference keys and passed to
	 * UserUtil.displaySSOUserIcon when the avatar URL is missing or fails to load.
	 */
	private String uid = "";
	/**
	 * An empty value makes the avatar fall back to the built-in drawable instead of the SSO icon.
	 */
	private String uname = "";
	/**
	 * Filled by the token response in upLoadImg and read later by the nested upLoad step.
	 */
	private String upload_token;
	/**
	 * Base URL that upData joins with the upload key to form the stored avatar URL.
	 */
	private String upload_url;

	/**
	 * Request codes that onActivityResult dispatches on; they must stay distinct from each other
	 * and from CHANGE_EMAIL.
	 */
	private static final int PHOTO_REQUEST_TAKEPHOTO = 1;// 拍照
	private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	private static final int PHOTO_REQUEST_CUT = 3;// 结果
	private static final int CHANGE_EMAIL = 0x3E9;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_activity_personal_info);
		sp = SysUtil.getSp(context);
		// initView needs the preferences loaded above, and it calls initIdentity itself before
		// choosing the avatar fallback.
		initView();
		initClick();
	}


	/**
	 * Identity and phone are read again here, unlike the other fields, so changes made while
	 * another screen was in front show on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		/*用户身份*/
		initIdentity();
		/*手机号*/
		String phone_num = sp.getString("CLOUD_USER_PHONENUMBER", "");
		if (phone_num != null && !phone_num.equals("")) {
			// Keeps the first three characters and everything from index 7, so 13812345678 becomes
			// 138****5678; the stored number needs at least 7 characters.
			phone_num = phone_num.substring(0, 3) + "****" + phone_num.substring(7);
		}
		user_phone.setText(phone_num);
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		/*用户身份*/
		initIdentity();

		circleImage = (CircleImage) findViewById(R.id.circleImage);

		// Any exception while starting the image load leaves the default head drawable in place.
		try {
			String imgUrl = sp.getString("CLOUD_USER_HEADURL", "");
			if (!imgUrl.equals("")) {
				BitmapUtils bitmapUtils = new BitmapUtils(context);
				LogUtils.i("qiniu:imgUrl>>>>" + imgUrl);
				// The callback sets the loaded bitmap itself; on failure it uses the same fallback
				// as an empty URL.
				bitmapUtils.display(circleImage, imgUrl, new BitmapLoadCallBack<View>() {
					@Override
					public void onLoadCompleted(View view, String imageUri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
						((ImageView) view).setImageBitmap(bitmap);
					}

					@Override
					public void onLoadFailed(View view, String imageUri, Drawable failedDrawable) {
						if (!uname.isEmpty()) {
							UserUtil.displaySSOUserIcon(context, circleImage, uid, uname);
						} else {
							circleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_head_pic));
						}
					}
				});
			} else {
				if (!uname.isEmpty()) {
					UserUtil.displaySSOUserIcon(context, circleImage, uid, uname);
				} else {
					circleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_head_pic));
				}
			}
		} catch (Exception e) {
			circleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_head_pic));
			e.printStackTrace();
		}
		/*nickname*/
		user_name.setText(sp.getString("CLOUD_USER_NICKNAME", ""));
		/*用户邮箱*/
		user_mail.setText(sp.getString("CLOUD_USER_EMAIL", ""));
		/*用户地址*/
		TextView user_adress = (TextView) findViewById(R.id.user_adress);
		// Looks up the same view id as the injected user_address field, so both refer to one
		// TextView.
		user_adress.setText(sp.getString("CLOUD_USER_ADRESS", ""));
		/*用户手机号*/
		String phone_num = sp.getString("CLOUD_USER_PHONENUMBER", "");
		if (phone_num != null && !phone_num.equals("")) {
			phone_num = phone_num.substring(0, 3) + "****" + phone_num.substring(7);
		}
		user_phone.setText(phone_num);
	}

	/**
	 * Maps USER_IDENTITY (default "USER") to a label and to the preference keys for uid and uname.
	 * An unrecognised identity leaves the label as it is but reads the same keys as "USER". SPM
	 * clears uname, so its avatar fallback is always the default drawable.
	 */
	private void initIdentity() {
		String identity = sp.getString("USER_IDENTITY", "USER");
		LogUtils.e("identity:>>>>>" + identity);
		if (identity.equals("USER")) {
			user_identity.setText("未认证");
			uid = sp.getString("CLOUD_USER_PHONENUMBER", "Null");
			uname = sp.getString("CLOUD_USER_NICKNAME", "");
		} else if (identity.equals("CH_SSO")) {
			user_identity.setText("示例集团");
			uid = sp.getString("USER_ID", "Null");
			uname = sp.getString("USER_NAME", "");
		} else if (identity.equals("DCHF_CLOUD")) {
			user_identity.setText(sp.getString("FCA_USER_ORGANIZATIONNAME", "财务云租户"));
			uid = sp.getString("FCA_USER_ID", "Null");
			uname = sp.getString("CLOUD_USER_NICKNAME", "");
		} else if (identity.equals("SPM")) {
			user_identity.setText("服务采购用户");
			uid = sp.getString("SPM_USER_ID", "Null");
			uname = "";
		} else {
			uid = sp.getString("CLOUD_USER_PHONENUMBER", "Null");
			uname = sp.getString("CLOUD_USER_NICKNAME", "");
		}
	}

	private void initClick() {
		/*返回*/
		findViewById(R.id.navImgBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		/*身份认证*/
		findViewById(R.id.rl_identity_auth).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Read at click time, so the screen opened matches the current identity even if it
				// changed after onCreate.
				String identity = sp.getString("USER_IDENTITY", "USER");
				LogUtils.i("identity" + identity);
				if (identity.equals("USER")) {
					startActivity(new Intent(PersonalInfoActivity.this, IdentityAuthActivity.class));
				} else if (identity.equals("CH_SSO")) {
					/*jump*/
					startActivity(new Intent(PersonalInfoActivity.this, PersonalSSOInfoActivity.class));
				} else if (identity.equals("DCHF_CLOUD")) {
					/*jump*/
					startActivity(new Intent(PersonalInfoActivity.this, PersonalFCAInfoActivity.class));
				} else if (identity.equals("SPM")) {

				}
			}
		});
		/*手机号认证*/
		findViewById(R.id.rl_change_phone).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				String phoneNum = sp.getString("CLOUD_USER_PHONENUMBER", "");
				startActivity(new Intent(PersonalInfoActivity.this, AuthenticationActivity.class).putExtra("phoneNum", phoneNum));
			}
		});
		/*账号绑定*/
		findViewById(R.id.account_bind).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Toast.makeText(context,"此功能尚未开通",Toast.LENGTH_SHORT).show();
			}
		});
		/*修改密码*/
		findViewById(R.id.changePassword).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(PersonalInfoActivity.this, ModifyPasswordActivity.class));
			}
		});
		/*设置头像*/
		findViewById(R.id.rl_user_head).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				//实例化SelectPicPopupWindow
				menuWindow = new SelectPicPopupWindow(PersonalInfoActivity.this, itemsOnClick);
				//显示窗口
				menuWindow.showAtLocation(PersonalInfoActivity.this.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER, 0, 0); //设置layout在PopupWindow中显示的位置
			}
		});
		/*昵称*/
		findViewById(R.id.rl_user_name).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showModifyDialog("编辑昵称", user_name.getText().toString());
			}
		});
		/*邮箱*/
		findViewById(R.id.rl_user_email).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(context, ChangeEmailActivity.class), CHANGE_EMAIL);
			}
		});
		/*地址*/
		findViewById(R.id.rl_user_address).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showModifyDialog("修改地址", user_address.getText().toString());
			}
		});
		/*设备管理*/
		findViewById(R.id.deviceManage).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(PersonalInfoActivity.this, DeviceManageActivity.class));
			}
		});
	}

	// 为弹出窗口实现监听类
	private OnClickListener itemsOnClick = new OnClickListener() {
		public void onClick(View v) {
			menuWindow.dismiss();
			switch (v.getId()) {
				case R.id.btn_take_photo:
					// 拍照
					Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "newpic.jpg")));
					startActivityForResult(intentFromCapture, PHOTO_REQUEST_TAKEPHOTO);
					break;
				case R.id.btn_pick_photo:
					Intent intent = new Intent(Intent.ACTION_PICK, null);
					intent.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"image/*");
					startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
					break;
				default:
					break;
			}
		}
	};

	// 设置头像
	private void showDialog_user_head() {
		new AlertDialog.Builder(this).setTitle("设置头像")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								dialog.dismiss();
								Intent intent = new Intent(Intent.ACTION_PICK, null);
								intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
								startActivityForResult(intent, PHOTO_REQUEST_GALLERY);

								break;
							case 1:
								dialog.dismiss();
								Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "newpic.jpg")));
								startActivityForResult(intentFromCapture, PHOTO_REQUEST_TAKEPHOTO);
								break;
							default:
								break;
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled result skips all handling, but super.onActivityResult is still called for
		// every code.
		if (resultCode != Activity.RESULT_CANCELED) {

			switch (requestCode) {
				// Because EXTRA_OUTPUT was given, the image is read from the fixed file rather
				// than from data.
				case PHOTO_REQUEST_TAKEPHOTO:

					// 从相机返回的数据
					File temp = new File(Environment.getExternalStorageDirectory() + "/newpic.jpg");
					// A size of 150 asks the crop screen for a 150 x 150 square.
					startPhotoZoom(Uri.fromFile(temp), 150);

					break;
				case PHOTO_REQUEST_GALLERY://进入到剪裁页面
					// The gallery result carries the picked image's Uri in data; a null intent
					// ends the flow silently.
					if (data != null) {
						// 从相册返回的数据
						startPhotoZoom(data.getData(), 150);
					}
					break;

				case PHOTO_REQUEST_CUT://从剪裁页面返回，设置图片

					// The crop result delivers the bitmap inside the extras, which setPicToView
					// unpacks.
					if (data != null) {
						setPicToView(data);
					}
					break;
				case CHANGE_EMAIL:
					//更改邮箱
					if (data != null) {
						// ChangeEmailActivity reports the new address under the "email" extra; the
						// preferences are not touched here.
						user_mail.setText(data.getStringExtra("email"));
					}
					break;
				default:
					break;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 剪裁图片
	 *
	 * @param uri
	 */
	private void startPhotoZoom(Uri uri, int size) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX , aspectY :宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX , outputY : 裁剪图片宽高
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	/**
	 *上传图片
	 *
	 */
	private void setPicToView(Intent picdata) {
		// A missing extras bundle means no bitmap, so nothing is stored or uploaded.
		Bundle bundle = picdata.getExtras();
		if (bundle != null) {
			headBitmap = bundle.getParcelable("data");
			// The file is named after CLOUD_USER_ID, or "newpic" when that key is absent, and is
			// placed under TEMP_PATH.
			storeImageToSDCARD(headBitmap, sp.getString("CLOUD_USER_ID", "newpic"), Constant.FilePath.TEMP_PATH);
			BitmapUtils bitmapUtils = new BitmapUtils(context);
			// Clears the BitmapUtils cache so later loads of the avatar URL are not served a
			// cached older image.
			bitmapUtils.clearCache();
		}
	}

	public void storeImageToSDCARD(Bitmap colorImage, String ImageName, String path) {
		File file = new File(path);
		if (!file.exists()) {
			// mkdir creates only the last directory of path, so its parent must already exist.
			file.mkdir();
		}
		File imagefile = new File(file, ImageName + ".head");
		try {
			imagefile.createNewFile();
			FileOutputStream fos = new FileOutputStream(imagefile);
			try {
				// PNG is lossless, so the bitmap is stored without quality loss.
				colorImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ToolsUtil.showToast("头像上传失败!");
			return;
		}
		upLoadImg(imagefile);
	}

	/*上传Img*/
	private void upLoadImg(final File file) {
		// This one progress dialog spans the token request, the upload and the avatar update;
		// every ending path dismisses it.
		final CProgressDialog dialog = new CProgressDialog(context);
		dialog.show();
		// The key is the user id plus the current millis, so user "u42" at 1234 gives
		// "u421234.jpg". Because it is final and captured, the token request, the upload and the
		// final URL all use the same key.
		final String key = sp.getString("CLOUD_USER_ID", "newpic") + System.currentTimeMillis() + ".jpg";
		long expireTime = 3600;
		/*get qiniu token*/
		JSONObject object = new JSONObject();
		object.put("key", key);
		LogUtils.i("qiniu:key>>>>" + key);
		object.put("expireTime", expireTime);
		RequestParams params = SysUtil.getJsonParams(object.toString());
		HttpUtils httpUtils = SysUtil.getHttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("qiniutoken"), params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException e, String s) {
				LogUtils.i("qiniu   " + e.getExceptionCode() + "   " + s);
				dialog.dismiss();
				ToolsUtil.showToast("头像上传失败!");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The response must hold a "token" string and a non-empty "url" array; only the
				// first URL is used.
				JSONObject json = JSONObject.parseObject(responseInfo.result);
				upload_token = json.getString("token");
				upload_url = json.getJSONArray("url").get(0).toString();
				LogUtils.i("qiniu:url>>>" + upload_url);
				upLoad();
			}

			// Builds the upload manager against a single fixed host taken from the "qiniuUpHost"
			// setting, with HTTPS turned off.
			private void upLoad() {
				// the storage's upload host is a setting, reached over plain http
				UploadManager uploadManager = new UploadManager(new Configuration.Builder().useHttps(false)
						.zone(new FixedZone(new String[]{SysUtil.getUrl("qiniuUpHost")})).build());
				uploadManager.put(file, key, upload_token, new UpCompletionHandler() {
					@Override
					public void complete(String key, com.qiniu.android.http.ResponseInfo info, org.json.JSONObject response) {
						LogUtils.i("qiniu   " + info.isOK());
						// Only a successful upload moves on to upData; any other result ends the
						// chain with the failure toast.
						if (info.isOK()) {
							upData();
						} else {
							dialog.dismiss();
							ToolsUtil.showToast("头像上传失败!");
						}
					}
				}, new UploadOptions(null, null, false,
						new UpProgressHandler() {
							// Progress is only logged; the progress dialog shows no percentage.
							public void progress(String key, double percent) {
								LogUtils.i("qiniu   " + key +
										": " + percent);
							}
						}, null));
			}

			// Sends the final avatar URL with a PUT. If upload_url is "B" and key is
			// "u421234.jpg", avatarUrl becomes "B/u421234.jpg".
			private void upData() {
				JSONObject object = new JSONObject();
				object.put("pkgName", "com.syvovio.camp");
				final String imgUrl = upload_url + "/" + key;
				object.put("avatarUrl", imgUrl);
				RequestParams params = SysUtil.getJsonParams(object.toString());
				HttpUtils http = SysUtil.getHttpUtils();
				http.send(HttpRequest.HttpMethod.PUT, SysUtil.getUrl("updateavatar"), params, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException e, String s) {
						LogUtils.i("qiniu   " + e.getExceptionCode() + "   " + s);
						dialog.dismiss();
						ToolsUtil.showToast("头像上传失败!");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtils.i("qiniu:result>>>>" + responseInfo.result);
						dialog.dismiss();
						ToolsUtil.showToast("头像上传成功");
						// Storing the URL lets initView load this avatar the next time the screen
						// is created.
						sp.edit().putString("CLOUD_USER_HEADURL", imgUrl).commit();
						// Shows the local cropped bitmap rather than fetching it back from the new
						// URL.
						Drawable drawable = new BitmapDrawable(headBitmap);
						circleImage.setImageDrawable(drawable);
					}
				});
			}
		});
	}

	/*修改dialog*/
	private void showModifyDialog(final String title, String info) {
		LogUtils.i(title);
		mDialog = new ModifyDialog(context, R.style.DownloadProgressDialogStyle);
		mDialog.setDialogTitle(title);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setInfo(info);
		/*昵称长度设置*/
		if (title.equals("编辑昵称")) {
			// The length filter caps input at 20 characters; the watcher below only warns.
			InputFilter[] filter = {new InputFilter.LengthFilter(20)};
			mDialog.getEdit().setFilters(filter);
			mDialog.getEdit().addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Fires each time the text reaches exactly 20 characters, including after
					// edits that bring it back to the limit.
					if (s.length() == 20) {
						ToolsUtil.showToast("昵称最长20个字!");
					}
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
		}
		/*地址长度设置*/
		if (title.equals("修改地址")) {
			// Addresses are capped at 100 characters, with the same warn-at-limit watcher.
			InputFilter[] filter = {new InputFilter.LengthFilter(100)};
			mDialog.getEdit().setFilters(filter);
			mDialog.getEdit().addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s.length() == 100) {
						ToolsUtil.showToast("地址最长100个字!");
					}
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
		}

		mDialog.setNegativeButtonListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		mDialog.setPostButtonListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text that is only whitespace is rejected. Otherwise the untrimmed text is passed
				// on, and modifyInfo trims it.
				if (TextUtils.isEmpty(mDialog.getInfo().trim())) {
					ToolsUtil.showToast("输入不能为空");
				} else {
					if (title.equals("编辑昵称")) {
						modifyInfo(1, mDialog.getInfo());
					} else {
						modifyInfo(2, mDialog.getInfo());
					}
				}
			}
		});
		mDialog.show();
	}

	/*修改请求*/
	private void modifyInfo(final int flag, String info) {
		if (!NetWorkUtil.isConnect(context)) {
			ToolsUtil.showToast(getResources().getString(R.string.exception_network));
		} else {
			// Trims and then removes newline characters, so " a\nb " becomes "ab"; this cleaned
			// value is what gets sent, shown and stored.
			final String nInfo = info.trim().replaceAll("\n", "");
			LogUtils.i("string" + info);
			LogUtils.i("string" + nInfo);
			JSONObject obj = new JSONObject();
			if (flag == 1) {
				obj.put("action", "updateUserInfo");
				obj.put("nickName", nInfo);
			} else {
				obj.put("action", "updateUserDetail");
				obj.put("location", nInfo);
			}
			final CProgressDialog dialog = new CProgressDialog(context);
			// Shown only after the connectivity check, so the offline path never leaves a dialog
			// open.
			dialog.show();
			obj.put("userToken", sp.getString("CLOUD_USER_TOKEN", ""));
			obj.put("cid", sp.getString("CLOUD_USER_ID", ""));
			obj.put("pkgName", "com.syvovio.camp");
			obj.put("deviceType", "1");
			HttpUtils httpUtils = SysUtil.getHttpUtils();
			// The whole JSON body is TEA-encrypted, and the reply is decrypted the same way below.
			RequestParams params = SysUtil.getJsonParams(TEA.encrypt(obj.toString()));
			httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("cloudUserApi"), params, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException e, String s) {
					e.printStackTrace();
					// On HTTP failure only the progress dialog closes; mDialog stays open so the
					// user can retry.
					dialog.dismiss();
					LogUtils.e(e + s);
					ToolsUtil.showToast("修改失败");
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					dialog.dismiss();
					// The edit dialog closes on any HTTP success, even when the code below reports
					// an error.
					mDialog.dismiss();
					try {
						JSONObject result = JSONObject.parseObject(TEA.decrypt(responseInfo.result));
						LogUtils.i("Register phoneExist==" + result.toString());
						String code = result.getString("code");
						String msg;
						// Only "0x0000" updates both the view and the stored preference. The other
						// codes only choose the toast text.
						if (code.equals("0x0000")) {
							msg = "修改成功";
							if (flag == 1) {
								user_name.setText(nInfo);
								sp.edit().putString("CLOUD_USER_NICKNAME", nInfo).commit();
							} else {
								user_address.setText(nInfo);
								sp.edit().putString("CLOUD_USER_ADRESS", nInfo).commit();
							}
						} else if (code.equals("0x2002")) {
							msg = "登录账号不存在";
						} else if (code.equals("0x2023")) {
							msg = "令牌不合法";
						} else {
							msg = "修改失败";
						}
						if (msg != null) {
							ToolsUtil.showToast(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToolsUtil.showToast("修改失败");
					}
				}
			});
		}
	}
}
