/*
 * Runs the startup check for a locally stored web bundle and then opens NewWebViewActivity.
 * onCreate sets the global paths in Constant, and checkVersion builds a signature that
 * downloadFile posts to checkVersion.do. The response callbacks and the download thread report
 * back through messages to mHandler. ONEWEL_FINISH extracts the zip bundled in assets on first
 * run, DOWNLOAD_FINISH unzips a downloaded package, and UNZIP_FINISH saves the version and leaves.
 * The stored version and MD5 live in the "version" SharedPreferences, and a failed download posts
 * to myHandler instead.
 */
package com.melvitix.sh.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvitix.sh.session.TransactionCallback;
import com.melvitix.sh.session.TransactionUtil;
import com.melvitix.sh.util.Component;
import com.melvitix.sh.util.Constant;
import com.melvitix.sh.util.DialogUtils;
import com.melvitix.sh.util.HttpUtils;
import com.melvitix.sh.util.MD5Util;
import com.melvitix.sh.util.RUtil;
import com.melvitix.sh.util.UserDefinedDialog;
import com.melvitix.sh.util.Utils;
import com.syvovio.camp.common.utils.SysUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * 加载页面
 *
 */
public class LoadingActivity extends Activity {
	private String userId;
	private String userAc;
	private String userInfo;
	private String userphone;// 电话
	private String username;
	private Dialog dialog1;//对话框
	/**
	 * These fields are filled from the checkVersion.do response. They start as empty strings, so
	 * the equals("Y") tests in downloadFile read an absent key as "no", and optString gives the
	 * same empty default.
	 */
	private String Description = "";// 更新提示
	private String Url = "";// 更新下载地址
	private String FileName = "";//下载文件名
	private String ForceUpdate = "";// 是否强制更新 Y/N
	private String Version = "";// 客户端最新版本
	private String SignError = "";// 签名错误
	private String IsUpdate = "";// 是否要更新客户端
	private String FileSize = "";// 客户端最新包大小
	private String VersionError = "";//版本校验错误

	private ImageView ImgWelcome;
	private String imgUrl;
	private Bitmap bmap;
	private DialogUtils dialogUtils;
	/**
	 * Sent as the Signature parameter; it stays empty on first run, when the stored version is
	 * "0.0".
	 */
	private String MD5_str = "";// 计算客户端md5
	/**
	 * MD5 returned on first run, saved under md5MaxID for later launches that have no local zip.
	 */
	private String CH_MD5 = "";// 客户端md5
	private ProgressBar mProgress;
	public Dialog mDownloadDialog;

	/* 下载包安装路径 */
	private String mSavePath;
	/* 进度值 */
	private int progress;
	/**
	 * Nothing in this class sets this to true, so the download loop ends only at end of stream or
	 * on an exception.
	 */
	private boolean cancelUpdate = false;
	private String filename;
	/**
	 * DOWNLOAD is sent only to myHandler, meaning a failed download; the other three codes go to
	 * mHandler.
	 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private static final int UNZIP_FINISH = 3;
	private static final int ONEWEL_FINISH = 15;
	/**
	 * Built in the response callbacks; its "version" entry is the package file name, which the
	 * download thread and DOWNLOAD_FINISH both use to find the file.
	 */
	HashMap<String, String> mHashMap;
	private TextView textView;
	private LayoutInflater inflater;
	/**
	 * Taken from the launching intent, sent as the Merchant parameter and passed on to the web
	 * view.
	 */
	private String Flag = "";
	private SharedPreferences shared = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(RUtil.getInstance().getLayoutId(this, "shkx_loading"));
		ImgWelcome = (ImageView) findViewById(RUtil.getInstance().getId(this,
				"ImgWelcome"));
		Intent intent = getIntent();
		Flag = intent.getStringExtra("Flag");
		userInfo = intent.getStringExtra("userInfo");
		// This store holds versionId and md5MaxID and is read before any request is made.
		shared = getSharedPreferences("version", Context.MODE_PRIVATE);

		// Constant fields are static and shared; checkVersion and mHandler later build file paths
		// from FileStoreDir, so it must be set first.
		Constant.Http_Url = SysUtil.getUrl("shBankUrl");
		Constant.Prodtrait_Url = SysUtil.getUrl("shProdtraitUrl");
		Constant.FileStoreDir = this.getFilesDir().getAbsolutePath();
		Utils.printlnMessage("===内存目录===" + Constant.FileStoreDir);
		Constant.Samples_Dir = Constant.FileStoreDir + File.separator
				+ "samples";
		Utils.printlnMessage("===保存路径==" + Constant.Samples_Dir);

		// On API level 10 or lower, only the exit alert is shown and no version check runs.
		if (Component.getDeviceVersionCode() <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			getCongfig();
		} else {
			checkVersion();
		}
	}

	public void getCongfig() {// 系统版本太低
		Component.alertDialog(this, "手机系统版本太低,请您升级系统",
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Ends the whole process rather than just this activity.
						System.exit(0);
					}
				});
	}

	public void getRoot() {// 手机Root
		Component.alertDialog(this, "手机已被Root,还需继续吗？",
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Confirming continues the normal startup; the other button exits the
						// process.
						checkVersion();
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						System.exit(0);
					}
				});
	}

	private String getVersionId() {
		// "0.0" marks first run. It stays the value until UNZIP_FINISH saves a real version.
		String versionId = shared.getString("versionId", "0.0");
		return versionId;
	}

	/** 保存版本信息 */
	private void setVersionId(String versionId) {
		Utils.printlnMessage("保存版本信息");
		SharedPreferences.Editor editor = shared.edit();
		editor.putString("versionId", versionId);
		editor.commit();
	}

	private String getMd5Max() {
		String Md5Max = shared.getString("md5MaxID", "");
		return Md5Max;
	}

	/** 保存MD5信息 */
	private void setMd5Max(String md5MaxID) {
		Utils.printlnMessage("保存MD5信息");
		SharedPreferences.Editor editor = shared.edit();
		editor.putString("md5MaxID", md5MaxID);
		editor.commit();
	}

	private void checkVersion() {
		String fileDir = Constant.FileStoreDir + "/" + "bweb.zip";
		File file = new File(fileDir);
		Utils.printlnMessage("=====file======="+file.length());
		// File.length() returns 0 for a missing file, so this branch hashes only an existing,
		// non-empty zip. If hashing throws, MD5_str stays empty.
		if (file.length() != 0 && !getVersionId().equals("0.0")) {
			try {
				MD5_str = MD5Util.getFileMD5String(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// With no local zip, the last MD5 from the server stands in as the signature. When the
		// version is still "0.0", neither branch runs and the signature is empty.
		if (file.length() == 0 && !getVersionId().equals("0.0")) {
			MD5_str = getMd5Max();
		}

		Utils.printlnMessage("========md5======" + MD5_str);
		downloadFile();
	}

	private void downloadFile() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("Merchant", Flag);
		map.put("Version", getVersionId());
		map.put("Signature", MD5_str);
		// The first-run branch ignores every update flag and always extracts the bundled asset.
		if ("0.0".equals(getVersionId())) {
			TransactionUtil.submit(this, "checkVersion.do", map,
					new TransactionCallback() {
						@Override
						public void execute(JSONObject jsonObj) throws Exception {
							try {
								Version = jsonObj.optString("Version", "");
								IsUpdate = jsonObj.optString("IsUpdate", "");
								FileSize = jsonObj.optString("FileSize", "");
								VersionError = jsonObj.optString("VersionError", "");
								CH_MD5 = jsonObj.optString("MD5", "");
								mHashMap = new HashMap<String, String>();
								// FileName is normally still empty at this point on first run,
								// because only the other branch sets it.
								mHashMap.put("version", FileName);
								setMd5Max(CH_MD5);
								// Posting to mHandler moves the extraction and the activity switch
								// onto the main thread.
								mHandler.sendEmptyMessage(ONEWEL_FINISH);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		} else {
			TransactionUtil.submit(this, "checkVersion.do",
					map, new TransactionCallback() {
						@Override
						public void execute(JSONObject jsonObj) throws Exception {
							try {
								Description = jsonObj.optString("Description", "");
								Url = jsonObj.optString("Url", "");
								FileName = jsonObj.optString("FileName", "");
								ForceUpdate = jsonObj.optString("ForceUpdate",
										"");
								SignError = jsonObj.optString("SignError", "");
								Version = jsonObj.optString("Version", "");
								IsUpdate = jsonObj.optString("IsUpdate", "");
								FileSize = jsonObj.optString("FileSize", "");
								VersionError = jsonObj.optString("VersionError", "");
								mHashMap = new HashMap<String, String>();
								mHashMap.put("url", Url);
								mHashMap.put("forceupgrade", ForceUpdate);
								mHashMap.put("desc", Description);
								mHashMap.put("versioncode", Version);
								mHashMap.put("apkSize", FileSize);
								mHashMap.put("version", FileName);

								// Checked in order: VersionError, then SignError, then IsUpdate.
								// The first "Y" offers a download, and declining it ends the
								// activity.
								if (VersionError.equals("Y")) {
									Component.alertDialog(LoadingActivity.this, "版本校验错误，请您重新下载最新版本!",
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													Utils.printlnMessage("下载ZIP包");
													showDownloadDialog();
												}
											}, new View.OnClickListener() {
												@Override
												public void onClick(View arg0) {
													finish();
												}
											});
								} else if (SignError.equals("Y")) {
									Component.alertDialog(LoadingActivity.this, "当前版本已被篡改，请您重新下载最新版本!",
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													Utils.printlnMessage("下载ZIP包");
													showDownloadDialog();
												}
											}, new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													finish();
												}
											});
								} else if (IsUpdate.equals("Y")) {
									// The forced and optional prompts differ only in the decline
									// button: forced finishes, optional keeps the installed bundle
									// and goes on.
									if (ForceUpdate.equals("Y")) {
										Component.alertDialog(LoadingActivity.this, mHashMap.get("desc"),
												new View.OnClickListener() {
													@Override
													public void onClick(View arg0) {
														Utils.printlnMessage("======开始下载=====");
														showDownloadDialog();
													}
												}, new View.OnClickListener() {
													@Override
													public void onClick(View arg0) {
														finish();
													}
												});
										Utils.printlnMessage("========强制更新=======");
									} else {
										Component.alertDialog(LoadingActivity.this, mHashMap.get("desc"),
												new View.OnClickListener() {
													@Override
													public void onClick(View arg0) {
														Utils.printlnMessage("======开始下载=====");
														showDownloadDialog();
													}
												}, new View.OnClickListener() {
													@Override
													public void onClick(View arg0) {
														// Resetting Version makes UNZIP_FINISH save the
														// current stored version again, not the one the user
														// declined.
														Version = getVersionId();
														mHandler.sendEmptyMessage(UNZIP_FINISH);
													}
												});
									}
								} else {
									// No update is offered, so the server's Version is saved and
									// the web view opens.
									mHandler.sendEmptyMessage(UNZIP_FINISH);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		}
	}

	/**
	 * Created during construction on the main thread, so every case here runs on the UI thread
	 * even when posted from the download thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DOWNLOAD_FINISH:
					dialogUtils.dismiss();
					Utils.printlnMessage("===下载完成==开始解压===");
					// openFileOutput writes into getFilesDir, the same folder stored in
					// FileStoreDir, so this path points at the file just downloaded.
					filename = Constant.FileStoreDir + "/" + mHashMap.get("version");
					upZipFolder(filename, Constant.FileStoreDir);
					Utils.printlnMessage("ddddddddddddddd=" + filename);
					Utils.printlnMessage("ddddddddd=" + Constant.FileStoreDir);
					break;
				case UNZIP_FINISH:
					// This is the only place versionId is written. A successful first run or
					// update therefore stores the server's version, and later launches take the
					// non-first-run branch.
					setVersionId(Version);
					Utils.printlnMessage("===解压完成==开始跳转===");
					Intent intent = new Intent(LoadingActivity.this,
							NewWebViewActivity.class);
					intent.putExtra("ActionName", "上行快线");
					intent.putExtra("ActionId", "Financial");
					intent.putExtra("Flag", Flag);
					intent.putExtra("userInfo", userInfo);
					startActivity(intent);
					finish();
					break;
				case ONEWEL_FINISH:
					Utils.printlnMessage("===第一次开始解压===");
					// The path is only logged; foldZipFolder reads the asset named "bweb.zip"
					// instead.
					filename = Constant.FileStoreDir + "/" + "bweb.zip";
					foldZipFolder(filename, Constant.FileStoreDir);
					Utils.printlnMessage("sssssssss=" + filename);
					Utils.printlnMessage("mmmmmmmmm=" + Constant.FileStoreDir);
					break;
			}
		}
	};

	/**
	 * On success, the move on waits for the user to tap the alert. An exception is only printed,
	 * so the activity stays open with no dialog.
	 */
	private void upZipFolder(String zipFileString, String outPathString) {
		try {
			ZIP.UnZipFolder(zipFileString, outPathString);
			Component.alertDialog(LoadingActivity.this, "更新成功!",
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Utils.printlnMessage("更新成功!");
							mHandler.sendEmptyMessage(UNZIP_FINISH);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * zipFileString is not used. The bundled asset is extracted, and UNZIP_FINISH is posted with
	 * no confirmation step.
	 */
	private void foldZipFolder(String zipFileString, String outPathString) {
		try {
			InputStream myInput = this.getAssets().open("bweb.zip");
			ZIP.foldZipFolder(myInput, outPathString);
			mHandler.sendEmptyMessage(UNZIP_FINISH);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示软件下载对话框
	 */
	private void showDownloadDialog() {
		// progress is 0 the first time. The dialog is updated later through setProgress from the
		// download loop.
		dialogUtils = new DialogUtils(this, "正在更新下载(" + progress + "%)",
				mHandler, progress);
		dialogUtils.show();
		// 启线程下载
		new downloadApkThread().start();
	}

	/**
	 * 
	 *下载的线程
	 */
	private class downloadApkThread extends Thread {
		/**
		 * Runs off the UI thread. Any exception that reaches this point also shows the failure
		 * dialog through myHandler.
		 */
		public void run() {
			try {
				String filename = mHashMap.get("version");
				// 下载方法
				downFiletoDecive(mHashMap.get("url"), filename);
			} catch (Exception e) {
				myHandler.sendEmptyMessage(DOWNLOAD);
				e.printStackTrace();
			}
		}
	};

	/**
	 * Treats every message as a failed download, whatever its what value: it closes the progress
	 * dialog and shows an error dialog.
	 */
	private Handler myHandler = new Handler() { // 创建Handler
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dialogUtils.dismiss();
			dialog1 = new UserDefinedDialog(LoadingActivity.this, "下载失败！！",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog1.dismiss();
						}
					}, null);
			dialog1.show();

		}
	};

	/*
	 * 下载文件到手机
	 */
	public void downFiletoDecive(final String url, String filename) {
		Utils.printlnMessage("==========正在更新=====下载了=====");
		// A blank url or file name returns without posting any message, so neither handler is
		// notified.
		if (url == null || "".equals(url)) {
			return;
		}
		if (filename == null || "".equals(filename)) {
			return;
		}
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			HttpParams mHttpParams = new BasicHttpParams();
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			// Only the https scheme is registered, so the package URL must use https on port 443.
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			ClientConnectionManager manager = new ThreadSafeClientConnManager(mHttpParams, schemeRegistry);
			HttpClient mHttpClient = new DefaultHttpClient(manager, mHttpParams);
			HttpGet mHttpGet = new HttpGet(url);
			HttpResponse mHttpResponse = null;
			int count = 0;
			mHttpResponse = mHttpClient.execute(mHttpGet);
			if (mHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Utils.printlnMessage("==============响应成功");
				// getContentLength returns -1 when the size is unknown. The size then comes from
				// the response's FileSize; an empty or non-numeric value throws and ends in the
				// failure dialog.
				int length = (int) mHttpResponse.getEntity().getContentLength();
				// 更新文件大小
				if (length == -1) {
					length = Integer.parseInt(mHashMap.get("apkSize"));
				}
				// 获取文件
				is = mHttpResponse.getEntity().getContent();
				// 准备文件路径
				fos = this.openFileOutput(filename, MODE_PRIVATE);
				Utils.printlnMessage("=========跟新路径是否真确==开始==:");
				// 定义pic数组
				byte[] pic = new byte[1024 * 8];
				int numread;
				// 读网络上的pic数组并写到手机中
				do {
					numread = is.read(pic);
					count += numread;
					// Progress is computed before the end check. For example, if length is 100000
					// and count is 8192, progress is 8. At end of stream, read returns -1, so
					// count drops to 99999 and the last value shown is 99.
					progress = (int) (((float) count / length) * 100);
					// The dialog belongs to the UI thread, so each update is posted there. The
					// Runnable reads the shared progress field when it runs, not when it is
					// posted.
					this.runOnUiThread(new Runnable() {
						public void run() {
							dialogUtils.setProgress(progress);
						}
					});
					// A read of 0 or less counts as the end. Unzipping is posted before the
					// finally block flushes and closes the file.
					if (numread <= 0) {
						mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
						break;
					}
					fos.write(pic, 0, numread);
					// 取消更新
				} while (!cancelUpdate);
			} else {
				// A status other than 200 shows this alert and posts no message to either handler.
				Component.alertDialog(this, "网络异常，请检查网络!",
						new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
							}
						});
			}
		} catch (FileNotFoundException e) {
			myHandler.sendEmptyMessage(DOWNLOAD);
			e.printStackTrace();
		} catch (IOException e) {
			myHandler.sendEmptyMessage(DOWNLOAD);
			e.printStackTrace();
		} catch (Exception e) {
			myHandler.sendEmptyMessage(DOWNLOAD);
			e.printStackTrace();
		} finally {
			try {
				// Flushing and closing always run, whether the loop ended normally or by an
				// exception.
				fos.flush();
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 下载启动welcome
	 */
	private void DownLoadWelcome() {
		// The screen size in pixels is sent to the server so it can pick a matching start image.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 取得窗口属性
		// 窗口的宽度
		String screenWidth = dm.widthPixels + "";
		// 窗口高度
		String screenHeight = dm.heightPixels + "";

		Map<String, String> map = new HashMap<String, String>();
		map.put("width", screenWidth);
		map.put("height", screenHeight);
		TransactionUtil.submit(this, "loadStartImg.do", map,
				new TransactionCallback() {
					@Override
					public void execute(JSONObject jsonObj) throws Exception {
						// Works on a copy of the response and expects a mobileImage object with an
						// imgUrl string; a missing key throws out of this callback.
						JSONObject json = new JSONObject(jsonObj.toString());
						JSONObject jsonObject = json.getJSONObject("mobileImage");
						imgUrl = jsonObject.getString("imgUrl");
						Utils.printlnMessage("=====dddd========返回:" + imgUrl);
						// The image bytes are fetched on a separate thread, because network access
						// is not allowed on the UI thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									byte[] b = HttpUtils
											.RequestServerUrl(imgUrl);
									if (b != null) {
										bmap = BitmapFactory.decodeByteArray(b, 0, b.length);
									}
								} catch (ClientProtocolException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}).start();
						// When no bitmap is held, the "loading" drawable is shown instead.
						if (null != bmap) {
							ImgWelcome.setImageBitmap(bmap);
						} else {
							ImgWelcome.setImageResource(RUtil.getInstance()
									.getDrawableId(LoadingActivity.this,
											"loading"));
						}
					}
				}, new TransactionCallback() {
					// The failure callback only logs.
					@Override
					public void execute(JSONObject jsonObj) throws Exception {
						Utils.printlnMessage("======请求图片失败==========");
					}
				});
	}
}
