/*
 * Static helpers for dialogs, date pickers, a loading dialog and a few device queries. Every
 * message-dialog overload ends in the four-argument alertDialog, which builds and shows a
 * UserDefinedDialog and passes null for any button listener the caller leaves out. The two date
 * pickers parse an optional yyyy-MM-dd string and convert its 1-based month to the picker's
 * 0-based month. They deliver the chosen date either into a TextView or as a Handler message. The
 * loading dialog is held in one static field, so only the most recently created one is reachable
 * from here.
 */
package com.melvitix.sh.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.melvitix.sh.web.CustomProgressDialog4WebView;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Component {
	public static boolean setComponentField = false;//是否重新设置组件的属性，设备分辨率变化时相关的UI要需要变化时=true
	/**
	 * These sizes and colors are public and non-final, so any code can reassign them, and later
	 * readers see the new values.
	 */
	public static int LEFT=10;
	public static int RIGHT=10;
	public static int TOP=10;
	public static int BOTTOM=10;
	public static int ZERO=0;
	public static int TEXT_PADDING=5;
	public static int HEIGHT_LINE=1;
	public static int WIDTH_MIN=123;
	public static int HEIGHT_MIN=50;
	public static int HEIGHT_LIST_MIN=30;
	public static int TEXT_SIZE=14;
	public static int BUTTON_TEXT_SIZE=14;
	public static int HEIGHT_TITLE=40;
	public static int WIDTH_BOTTON=100;
	public static int HEIGHT_BOTTON=30;
	public static int linearLayoutLeftWidth=280;
	public static int COLOR_LINE=Color.rgb(204, 204, 204);
	public static int COLOR_TEXT=Color.BLACK;
	public static int KEYBOARD_BOTTOM_MARGIN=80;
	public static int WEBVIEW_TOP=300;
	public static int BUTTON_INTABLE_PADDING=50;
	public static int MAP_LIST_WIDTH_LEFT=90;
	public static int MAP_TEXTSIZE=15;
	public static int MAP_TEXTSIZE_OFFSET_LEFT=7;

	/**
	 * 加载中弹出框
	 */
	private static CustomProgressDialog4WebView prodialog = null;
	/**
	 * 提示框
	 * @param context
	 * @param msg 内容
	 */
	public static void Hint(Context context, String msg) {
		alertDialog(context, msg);
	}
	public static void alertDialog(Context activity, String message, View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
		new UserDefinedDialog(activity, message, positiveListener, negativeListener).show();
	}
	
	public static void alertDialog(Context activity, String message, View.OnClickListener onClickListener) {
		alertDialog(activity, message, onClickListener, null);
	}
	public static void alertNewDialog(Context activity, String message){
		alertDialog(activity, message, null, null);
	}

	/**
	 * 提示框
	 * @param activity
	 * @param message 内容
	 */
	public static void alertDialog(Context activity, String message) {
		alertDialog(activity, message, null, null);
	}

	/**
	 * alert 显示系统提示 2
	 * 
	 * @param activity
	 * @param message
	 */
	public static void alertToast(Context activity, String message) {
		int duration = 500;
		Toast toast = Toast.makeText(activity, message, duration);
		toast.show();
	}

	/**
	 * 获取android设备的版本号码
	 * 
	 * @return
	 */
	public static int getDeviceVersionCode() {
		int deviceVersionCode = Build.VERSION.SDK_INT;
		return deviceVersionCode;
	}

	/**
	 * 确认框，点击确认或者点击取消时触发的方法
	 * 
	 * @param activity
	 * @param message
	 * @param okCallback
	 * @param cancelCallback
	 */
	public static void confirmDialog(Context activity, String message, View.OnClickListener okCallback,
			View.OnClickListener cancelCallback) {
		// Confirm and alert dialogs are the same UserDefinedDialog; here both listeners are passed
		// through unchanged.
		alertDialog(activity, message, okCallback, cancelCallback);
	}

	public static CustomProgressDialog4WebView createProgressDialog(Context context ) {

		// Each call replaces the static reference, and the key listener reads that field when a
		// key arrives, so a back or search press dismisses the most recently created dialog.
		prodialog = new CustomProgressDialog4WebView(context, "加载中...");
		prodialog.show();
		prodialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_SEARCH||keyCode == KeyEvent.KEYCODE_BACK){
					prodialog.dismiss();
				}
				Utils.printlnMessage("===按下了搜索键/返回键===");
				// Returning true consumes every key sent to the dialog, so keys other than back
				// and search do nothing while it shows. The log line is printed for each key
				// event.
				return true;
			}
		});
		return prodialog;
	}

	public static void arrangeUIForLoginOut(Context activity,
			JSONObject jsonObj) {
		arrangeUIForLoginOut(activity, jsonObj, null);
	}

	/**
	 * 
	 * @param activity
	 * @param jsonObj
	 * @param activityClassMap
	 */
	public static void arrangeUIForLoginOut(Context activity,
			JSONObject jsonObj, Map<String, String> activityClassMap) {
		try {
			// The error text is read from the key named by Constant.JSonError. If that key is
			// missing, getString throws and only a stack trace is printed, with no dialog.
			Hint1(activity, jsonObj.getString(Constant.JSonError));

		} catch (JSONException e) {		
			e.printStackTrace();
		}

	}
	
	public static void Hint1(Context activity, String msg) {
		try {
			// msg must be a JSON array of objects, and each object needs both
			// _exceptionMessageCode and _exceptionMessage, or getString throws and the catch shows
			// nothing. Only the last element's message is shown: for two entries with messages a
			// and b, the dialog says b. An empty array shows an empty message.
			JSONArray array = new JSONArray(msg);
			String exceptionMessage = "";
			for (int i=0; i < array.length(); i++)
			{
			    JSONObject object = array.getJSONObject(i);
			    object.getString("_exceptionMessageCode");
			    exceptionMessage = object.getString("_exceptionMessage");
			}					
			Hint(activity, exceptionMessage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void createDateDialog(final Context activity, DatePickerDialog dialog, final TextView  et_date, String datestr) {
		
		int year, month, day;
		// datestr is read by fixed positions, so it must look like yyyy-MM-dd: characters 0-3 are
		// the year, 5-6 the month and 8-9 the day. A shorter string throws
		// StringIndexOutOfBoundsException, non-digits throw NumberFormatException, and null or
		// empty falls back to today.
		if(datestr == null || datestr.equals("")){
			Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH) + 1;   // 因为Calendar类对月份的表示，是从0开始的，所以我们需要加1
			day = c.get(Calendar.DAY_OF_MONTH);
		}else{	
			year = Integer.parseInt(datestr.substring(0,4));
			month = Integer.parseInt(datestr.substring(5,7));
			day = Integer.parseInt(datestr.substring(8,10));
		}
		DatePickerDialog.OnDateSetListener output = new DatePickerDialog.OnDateSetListener() {
	        @Override
	        public void onDateSet(DatePicker view, int year,
	                int monthOfYear, int dayOfMonth) {
	        	// monthOfYear from the picker is 0-based; updateDisplay adds 1, so picking March
	        	// gives 2, which is displayed as 03.
	        	int setyear = year;
	        	int setmonth = monthOfYear;
	        	int setday = dayOfMonth;
	        	
	            //用户选择好日期后，我们要在文本框中显示用户的选择
	            updateDisplay(setyear, setmonth, setday);
	        }
	 
	        //用户在日期对话框中选择好日期后，在文本框中显示用户刚刚选择好的日期
	        private void updateDisplay(int year, int month, int day) {
	            //将日期显示在文本框中
	            et_date.setText(new StringBuilder().append(year).append(
	            		"-").append(pad((month + 1))).append(
	            				"-").append(pad(day)));
	        }
	    };
        // 创建一个时间选择对话框
        final   DatePickerDialog dialogTime = new DatePickerDialog(activity, output, year, month - 1, day);
        // month holds a 1-based value, so month - 1 converts it to the picker's 0-based month: a
        // string month of 03 opens the picker on index 2.
        dialogTime.updateDate(year, month-1, day);
		dialogTime.show();
	}
	public static void createDateDialogTest(final Context activity, DatePickerDialog dialog, String datestr, final Handler myHandler) {
		
		int year, month, day;
		if(datestr == null || datestr.equals("")){
			Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH) + 1;   // 因为Calendar类对月份的表示，是从0开始的，所以我们需要加1
			day = c.get(Calendar.DAY_OF_MONTH);
		}else{	
			year = Integer.parseInt(datestr.substring(0,4));
			month = Integer.parseInt(datestr.substring(5,7));
			day = Integer.parseInt(datestr.substring(8,10));
		}
		DatePickerDialog.OnDateSetListener output = new DatePickerDialog.OnDateSetListener() {
	        @Override
	        public void onDateSet(DatePicker view, int year,
	                int monthOfYear, int dayOfMonth) {
	        	int setyear = year;
	        	int setmonth = monthOfYear;
	        	int setday = dayOfMonth;
	        	
	            //用户选择好日期后，通过Handler发送用户的选择
	            updateDisplay(setyear, setmonth, setday);
	        }
	 
	        //用户在日期对话框中选择好日期后，把日期发送给Handler
	        private void updateDisplay(int year, int month, int day) {
	        	// The date is formatted as year-MM-dd, so monthOfYear 0 and day 5 become 01 and
	        	// 05.
	        	String s1 = pad((month + 1));
				String s2 = pad((day));
				Message msg = new Message();
				Bundle data =new Bundle();
				data.putString("time", year+"-"+s1+"-"+s2);
				msg.setData(data);
				msg.what =0;
				// The message is delivered through myHandler, so the receiver's handleMessage runs
				// on that Handler's thread; the text sits under key time and what is 0.
				myHandler.sendMessage(msg);
	        }
	    };
        // 创建一个时间选择对话框
        final   DatePickerDialog dialogTime = new DatePickerDialog(activity, output, year, month - 1, day);
        dialogTime.updateDate(year, month-1, day);
		dialogTime.show();
	}
	/*
	 * 补0操作
	 */
	protected static String pad(int c) {
		// Pads to two digits: 7 becomes 07, and values of 10 and above are unchanged.
		return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
	}
	
	public static AlertDialog.Builder createAlertBuilder(Context context, String msg){
		// Returns the builder unshown so callers can add buttons; the title comes from the string
		// resource named Hint, looked up through RUtil.
		return new AlertDialog.Builder(context)
				.setTitle(RUtil.getInstance().getStringId(context,"Hint"))
				.setMessage(msg);
	}
	
	public static int getDisplayMetricsHeight(Context context){
		DisplayMetrics dmPx = new DisplayMetrics();
		// The freshly created DisplayMetrics is replaced by the resources' own metrics; the height
		// is in pixels.
		dmPx=context.getApplicationContext().getResources().getDisplayMetrics();
		int height=dmPx.heightPixels;
		return height;
		
	}

	public static String getCurrentVersion(Context context) {
		String currnetVersion = null;
		try {
			currnetVersion = context.getApplicationContext()
					.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Null when the package lookup fails, so callers must handle a null version.
		return currnetVersion;
	}
	public static boolean isNetWorkConnected(Context context){
		// A null context, no active network, or a network that is not connected all give false.
		if(context != null){
	      ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	      NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
	      if (mNetworkInfo != null && mNetworkInfo.isConnected())
	      {
	         return true;
	      }
	    }
	    return false;
	}
	public static boolean check(){
		return true;
	}
	public static boolean getShare(Activity activity){
		SharedPreferences preferences
		= activity.getSharedPreferences("Fast_token",
		Context.MODE_PRIVATE);
		// Reads key fast_token from the private preferences file Fast_token and gives true when
		// nothing has been stored yet.
		boolean boo=preferences.getBoolean("fast_token", true);
		return boo;
	}
}
