/*
 * Runs an HTTP GET for a transaction id on the shared pool, then passes the reply text back
 * through the static handler. It uses the success callback when the GET returned and the failure
 * callback when it threw. The dialog argument is accepted but not used.
 */
package com.melvitix.sh.session;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Handler;

import com.melvitix.sh.http.GetToServer;
import com.melvitix.sh.util.Constant;
import com.melvitix.sh.util.Utils;

import java.util.Map;

import org.json.JSONObject;

public class TransactionGetUtil {

	/**
	 * Created with no looper argument, so it binds to the looper of the thread that first loads
	 * this class, and both callbacks run on that thread.
	 */
	public static Handler handler = new Handler();

	public static void submit2get(final Activity activity,
			final String transId, final Map<String, ?> sendMap,
			Dialog progressDialogOuter,
			final TransactionCallback4Get successback,
			final TransactionCallback4Get failback) {

		ThreadPool.getInstance().execute(new Runnable() {
			public void run() {
				String url = Constant.Http_Url + transId;
				Utils.printlnMessage("==doGetUrl===" + url);
				// Stays empty if the GET throws, so failback then receives "".
				String jsonObjString = "";// 服务端返回的报文
				// Set only after doGetByMap returns without throwing.
				boolean answered = false;

				try {
					jsonObjString = GetToServer.doGetByMap(activity, url,
							sendMap);
					answered = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				validateReturnCode(jsonObjString, answered);
			}

			private void validateReturnCode(final String jsonObjString, final boolean answered) {
				handler.post(new Runnable() {
					public void run() {

						String retString = jsonObjString.trim();
						try {
							// A reply goes to successback, a GET that threw to failback;
							// either gets the trimmed text.
							if (answered && successback != null)
								successback.execute(retString);
							if (!answered && failback != null)
								failback.execute(retString);
						} catch (Exception e) {

							// An exception from either callback is printed and swallowed here, so
							// the caller never sees it.
							e.printStackTrace();
						}
					}

				});
			}
		});

	}

	/**
	 * Receives the raw trimmed reply text rather than parsed JSON.
	 */
	public interface TransactionCallback4Get {

		void execute(String retString) throws Exception;
	}

	public interface TransactionCallback {

		void execute(JSONObject jsonObj) throws Exception;

	}
	public interface TransactionImgCallback {

		void execute(Bitmap retBitmap) throws Exception;
	}

}
