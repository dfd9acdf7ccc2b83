/*
 * Sends POST transactions to a URL built from a base address plus a transaction id. The request
 * runs on the shared pool, and the reply is handled on the thread that owns the static handler.
 * Overloads take either a JSON object, flattened into a string map, or a map directly. All of them
 * except submitNodiloag reach the private core, which shows its own progress dialog when the
 * caller passes none. Replies are parsed as JSON and routed by _RejCode: 000000 to the success
 * callback, 888888 to an alert, and anything else to the failure callback or, without one, an
 * alert.
 */
package com.melvitix.sh.session;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.melvitix.sh.http.HttpPostToServer;
import com.melvitix.sh.util.Component;
import com.melvitix.sh.util.Constant;
import com.melvitix.sh.util.Utils;
import com.melvitix.sh.web.CustomProgressDialog4WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionUtil {
	/**
	 * Bound to the looper of the thread that first loads this class; every reply is handled there.
	 */
	public static Handler handler = new Handler();
	public static String tokenName;
	public static String smsotp_ProductId;
	public static long TIMEDVALUE = 0;

	/**
	 * Copies each top-level JSON field into a string map. If a field fails, the loop stops, but
	 * the fields read so far are still sent.
	 */
	public static void submit(Context activity, String transId,
			JSONObject jsonObj, final CustomProgressDialog4WebView progressDialogOuter,
			TransactionCallback successback, TransactionCallback failback) {
		Map<String, String> map = new HashMap<String, String>();
		if (jsonObj != null) {
			try {
				for (int i = 0; i < jsonObj.length(); i++) {
					String name = jsonObj.names().get(i) + "";
					String value = jsonObj.getString(name);
					map.put(name, value);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Passes the caller's dialog on, so the core creates none when it is non-null.
		submit(activity, transId, map, progressDialogOuter, successback, failback);
	}

	public static void submit(Context activity, String transId,
			JSONObject jsonObj, TransactionCallback successback,
			TransactionCallback failback) {
		Map<String, String> map = new HashMap<String, String>();
		if (jsonObj != null) {
			try {
				for (int i = 0; i < jsonObj.length(); i++) {
					String name = jsonObj.names().get(i) + "";
					String value = jsonObj.getString(name);
					map.put(name, value);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Goes through the five-argument map overload, which passes a null dialog, so the core
		// shows its own.
		submit(activity, transId, map, successback, failback);
	}

	/**
	 * Nothing is sent when the device has no connection; an alert is shown instead.
	 */
	private static void submit(final Context activity, final String transId,
			final Map<String, ?> sendMap,
			final CustomProgressDialog4WebView progressDialogOuter,
			final TransactionCallback successback,
			final TransactionCallback failback) {
		// Paired with the id--2 log so the calling thread and the reply thread can be told apart.
		Utils.printlnMessage("Runnalbe id--1-> "
				+ Thread.currentThread().getId());
		if (Component.isNetWorkConnected(activity)) {
			 // progressDialogOuter为null时生成ProgressDialog
			final CustomProgressDialog4WebView progressDialog = (progressDialogOuter == null) ? Component
					.createProgressDialog(activity):null;

			// The POST runs off the calling thread, and its result is handed back through the
			// handler.
			ThreadPool.getInstance().execute(new Runnable() {
				public void run() {
					String url = Constant.Http_Url + transId;
					String jsonObjString = HttpPostToServer.PostToServer(url,
							sendMap);// 对应的调用接口/请求
					Utils.printlnMessage("============弹窗校验返回的字符串=========="
							+ String.valueOf(sendMap));
					validateReturnCode(jsonObjString);
				}

				private void validateReturnCode(final String jsonObjString) {
					handler.post(new Runnable() {
						public void run() {
							Utils.printlnMessage("Runnalbe id--2-> "
									+ Thread.currentThread().getId());
							try {
								// A reply that is not JSON throws here. Neither callback then
								// runs, and a created dialog stays up because dismissal comes
								// later.
								JSONObject jsonObj = new JSONObject(
										jsonObjString);
								// A reply without _RejCode is handled like an unknown code below.
								Utils.printlnMessage("成功返回=="
										+ jsonObj.optString("_RejCode"));
								// For example, "checkVersion.do" yields "checkVersion". An id with
								// no '.' gives lastIndexOf -1, so substring throws, the generic
								// catch prints it, and no callback runs.
								String checkDownload_zip = transId
										.substring(
												0,
												transId.lastIndexOf('.'));
								// A created dialog is always dismissed here; only this transaction
								// dismisses the caller's.
								if (progressDialog != null) {
									progressDialog.dismiss(); // 取消弹框
								} else if (checkDownload_zip.equals("checkVersion")
										&& progressDialogOuter != null) {
									progressDialogOuter.dismiss();
								}
								// A null successback throws here, and the generic catch below
								// absorbs it.
								if (jsonObj.has("_RejCode")
										&& jsonObj.getString("_RejCode")
												.equals("000000")) {
									successback.execute(jsonObj);
								} else if (jsonObj.has("_RejCode")
										&& jsonObj.getString("_RejCode").equals(
												"888888")) {
									// For code 888888 the reply's error text is always shown, and
									// failback is not called even when given; the button listener
									// does nothing.
									Component
											.alertDialog(
													activity,
													jsonObj.getString(Constant.JSonError),
													new View.OnClickListener() {

														@Override
														public void onClick(
																View arg0) {
														}
													});
								} else if (jsonObj.has("_RejCode")
										&& jsonObj.getString("_RejCode").equals(
												"999999")) {
									// Code 999999 is handled exactly like the final branch: the
									// failure callback if present, otherwise an alert with the
									// reply's error text.
									if (failback != null) { // 失败回调
										failback.execute(jsonObj);
									} else {
										Component
												.alertDialog(
														activity,
														jsonObj.getString(Constant.JSonError),
														new View.OnClickListener() {

															@Override
															public void onClick(
																	View arg0) {
															}
														});
									}
								} else {
									if (failback != null) { // 失败回调
										failback.execute(jsonObj);
									} else {
										// If the reply lacks the error field, getString throws,
										// and the catch prints it without showing any alert.
										Component
												.alertDialog(
														activity,
														jsonObj.getString(Constant.JSonError),
														new View.OnClickListener() {

															@Override
															public void onClick(
																	View arg0) {
															}
														});
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					});
				}
			});
		} else {
			// When offline, clicking the alert dismisses the caller's dialog; the core never
			// created one of its own on this path.
			Component.alertDialog(activity, "网络异常,请检查网络!",
					new View.OnClickListener() {
						public void onClick(View arg0) {
							if (progressDialogOuter != null)
								progressDialogOuter.dismiss(); // 取消弹框
						}
					});
		}
	}
	
	/**
	 * Takes a map and skips the core, so no progress dialog is created or dismissed. Replies are
	 * routed by the same _RejCode rules.
	 */
	public static void submitNodiloag(final Context activity, final String transId,
			final Map<String, ?> sendMap, final TransactionCallback successback,
			final TransactionCallback failback) {
		Utils.printlnMessage("Runnalbe id--3-> "
				+ Thread.currentThread().getId());
		if (Component.isNetWorkConnected(activity)) {
			ThreadPool.getInstance().execute(new Runnable() {
				public void run() {
					String url = Constant.Http_Url + transId;
					String jsonObjString = HttpPostToServer.PostToServer(url,
							sendMap);// 对应的调用接口/请求
					validateReturnCode(jsonObjString);
				}

				private void validateReturnCode(final String jsonObjString) {
					handler.post(new Runnable() {
						public void run() {
							Utils.printlnMessage("Runnalbe id--4-> "
									+ Thread.currentThread().getId());
							try {
								JSONObject jsonObj = new JSONObject(
										jsonObjString);
								Utils.printlnMessage("超时了3=="
										+ jsonObj.optString("_RejCode"));
								if (jsonObj.has("_RejCode")
										&& jsonObj.getString("_RejCode")
												.equals("000000")) {
									successback.execute(jsonObj);
								} else if (jsonObj.has("_RejCode")
										&& jsonObj.getString("_RejCode").equals(
												"888888")) {
									Component
									.alertDialog(
											activity,
											jsonObj.getString(Constant.JSonError),
											new View.OnClickListener() {

												@Override
												public void onClick(
														View arg0) {
												}
											});
								} else if (jsonObj.has("_RejCode")
										&& jsonObj.getString("_RejCode").equals(
												"999999")) {
									if (failback != null) { // 失败回调
										failback.execute(jsonObj);
									} else {
										// Unlike the other branches, this alert is shown with no
										// click listener.
										Component.alertDialog(activity,
												jsonObj.getString(Constant.JSonError));
									}
								} else {
									if (failback != null) { // 失败回调
										failback.execute(jsonObj);
									} else {
										Component
												.alertDialog(
														activity,
														jsonObj.getString(Constant.JSonError),
														new View.OnClickListener() {

															@Override
															public void onClick(
																	View arg0) {
															}
														});
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					});
				}
			});
		} else {
			// When offline, the alert's listener does nothing and no request is made.
			Component.alertDialog(activity, "网络异常,请检查网络!",
					new View.OnClickListener() {
						public void onClick(View arg0) {
						}
					});
		}
	}

	/**
	 * Passes the given dialog straight to the core; a null dialog still makes the core create its
	 * own.
	 */
	public static void submitNoDialog(Activity activity, String transId,
			Map<String, ?> sendMap, CustomProgressDialog4WebView progressDialog,
			final TransactionCallback successback,
			final TransactionCallback failback) {
		submit(activity, transId, sendMap, progressDialog, successback,
				failback);

	}

	/**
	 * With no failback, every non-success code except 888888 ends in an alert.
	 */
	public static void submitNoDialog2(Activity activity, String transId,
			JSONObject jsonObj, CustomProgressDialog4WebView progressDialog,
			final TransactionCallback successback) {
		submit(activity, transId, jsonObj, progressDialog, successback, null);

	}

	/**
	 * With no dialog and no failback, the core shows its own progress dialog, and failure codes
	 * end in alerts.
	 */
	public static void submit(Activity activity, String transId,
			Map<String, ?> sendMap, final TransactionCallback successback) {
		Utils.printlnMessage("=========检查下载====zip===");
		submit(activity, transId, sendMap, null, successback, null);
	}

	/**
	 * Passes a null dialog, so the core always creates and later dismisses its own.
	 */
	public static void submit(final Context activity, final String transId,
			final Map<String, ?> sendMap, final TransactionCallback successback,
			final TransactionCallback failback) {

		submit(activity, transId, sendMap, null, successback, failback);

	}
}
