/*
 * Hosts an HTML application inside a WebView and acts as its native bridge. setUpWebView, run from
 * the first onResume, builds a start URL from intent extras and loads it; the page then calls back
 * through the object registered as CSII. Most of those calls arrive off the UI thread, so they
 * pack their arguments into a Bundle and send a Message to handler. handleMessage then, on the
 * main thread, shows dialogs, stores values in SharedPreferences, starts requests and answers the
 * page by loading javascript: URLs that call NativeCall.csii__callback[index] or
 * NativeCall.csii__data[start].receive. Shared state includes the callback indexes
 * PASSWORD_DIALOG, DATAPICKER_INDEX and the bridge's index field, the back flags backFlag and
 * backFlag2, and static fields of Constant.
 */
package com.melvitix.sh.web;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.melvitix.powerenter.PEWebProxyBridge;
import com.melvitix.sh.session.TransactionCallback;
import com.melvitix.sh.session.TransactionGetUtil;
import com.melvitix.sh.session.TransactionUtil;
import com.melvitix.sh.util.ACache;
import com.melvitix.sh.util.Component;
import com.melvitix.sh.util.Constant;
import com.melvitix.sh.util.DialogPasswordActivity;
import com.melvitix.sh.util.EscapeUnescape;
import com.melvitix.sh.util.HttpUtils;
import com.melvitix.sh.util.JSONUtil;
import com.melvitix.sh.util.LocalSAEditText;
import com.melvitix.sh.util.RUtil;
import com.melvitix.sh.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns two WebViews: menu_webview runs the app page, and menu_webView_open shows
 * agreement pages and product-feature HTML on top of it. It also implements Handler.Callback, so
 * every message sent to handler is processed by handleMessage here.
 */
@SuppressLint("NewApi")
public class NewWebViewActivity extends FragmentActivity implements Handler.Callback {
	/**
	 * Back listener created in onCreate; it routes onBack to nativeGoback, so it follows the same
	 * backFlag/backFlag2 rules as the hardware back key.
	 */
	protected WebViewBackListener webListener;
	private ImageView imagbuttonback;;// 返回按钮
	private Animation inLeftAnimation, inRightAnimation, outLeftAnimation, outRightAnimation;
	private WebView menu_webview, menu_webView_open;
	private TextView menu_scrll_tv;
	private LocalSAEditText etPassWord;
	private PEWebProxyBridge bridge;
	private Context context;

	/**
	 * Callback slot for the date picker, set by NativeCall_DatePicker before the dialog opens and
	 * read when DATE_DIALOG_ID is handled. Being static, one value is shared by every instance of
	 * this activity.
	 */
	private static int DATAPICKER_INDEX = -1;
	private static int channelCode = 7;

	/**
	 * actionId, prdId, titleStr and Flag come from the launching intent in setUpWebView; actionId
	 * and Flag go into the start URL, and actionId and prdId are handed back to the page on
	 * GetActionId.
	 */
	private String actionId, prdId, titleStr, musername, muserphone, Flag = "", muserId, muserAc;
	private static boolean Getlogin = true;
	/**
	 * "true" lets back presses go through the page's own history check; HideBackButton sets it to
	 * "false", after which nativeGoback closes the activity directly.
	 */
	public String backFlag2 = "true";
	private Animation loadingAnimation;

	// 动画
	private ImageView menu_loading_img;
	private LinearLayout menu_loading_ll;
	/**
	 * Index of the page callback that receives the password dialog's answer. Authenticate,
	 * Authenticatetoken, CloseConfirm, Authenticatemsg and gotoUrl overwrite it, so only the
	 * latest request gets the reply.
	 */
	private int PASSWORD_DIALOG = 0;

	/**
	 * Built on the main thread during construction and bound to this activity's handleMessage.
	 * JavaScript interface methods run on a WebView thread, so they use it to reach UI code.
	 */
	final Handler handler = new Handler(this);

	// 加载动画
	private CustomProgressDialog4WebView proprogress;

	/**
	 * Inflates the layout by resource name and queues a PROGRESSDIALOG_SHOW message. The dialog
	 * appears only if proprogress exists when that message is handled; proprogress is created in
	 * setUpWebView, which onResume calls.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// RUtil looks up resource ids by name at runtime instead of through generated R constants;
		// the same pattern is used for every view lookup in setUpWebView.
		this.setContentView(RUtil.getInstance().getLayoutId(this, "shkx_menu_webview"));
		this.webListener = new WebViewBackListener() {
			@Override
			public void onBack() {
				NewWebViewActivity.this.nativeGoback();
			}
		};
		handler.sendEmptyMessage(Constant.PROGRESSDIALOG_SHOW);
	}

	/**
	 * Runs once, from the first onResume. It creates the loading dialog, reads intent extras,
	 * configures menu_webview, registers both JavaScript bridges and clients, then builds and
	 * loads the start URL. The bridges must be added before loadUrl so the first page can see CSII
	 * and ProxyBridge.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public void setUpWebView() {
		if (proprogress == null) {
			proprogress = new CustomProgressDialog4WebView(this, "加载中...");
		}
		// The same constant is passed as both flag value and mask, so only that one window flag is
		// switched on.
		getWindow().setFlags(HARDWARE_ACCELERATED, HARDWARE_ACCELERATED);
		getWindow().setSoftInputMode(18);

		Intent intent = getIntent();
		titleStr = intent.getStringExtra("ActionName");
		Flag = intent.getStringExtra("Flag");
		actionId = intent.getStringExtra("ActionId");
		prdId = intent.getStringExtra("PrdId");
		// Raw JSON string of user data; getCHUserInfo parses it and passes it back to the page.
		UserInfo = intent.getStringExtra("userInfo");

		menu_loading_ll = (LinearLayout) findViewById(RUtil.getInstance().getId(this, "menu_webview_loading_ll"));
		menu_loading_img = (ImageView) findViewById(RUtil.getInstance().getId(this, "loading_circle_img"));
		menu_webview = (WebView) findViewById(RUtil.getInstance().getId(this, "menu_webView"));
		menu_webView_open = (WebView) findViewById(RUtil.getInstance().getId(this, "menu_webView_open"));
		// A zero color makes the WebView background transparent, so the layout behind it shows
		// until the page paints.
		menu_webview.setBackgroundColor(0);
		menu_webview.requestFocus();
		menu_webview.requestFocusFromTouch();
		WebSettings menuWebSettings = menu_webview.getSettings();

		// No HTTP cache and no app cache, so each load fetches fresh content, while DOM storage
		// and databases stay enabled for the page's own data.
		menuWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		menuWebSettings.setJavaScriptEnabled(true);
		menuWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		menuWebSettings.setDatabaseEnabled(true);
		menuWebSettings.setDomStorageEnabled(true);
		menuWebSettings.setAppCacheEnabled(false);

		// The page reaches MyJavaScriptInterface as window.CSII and the PEWebProxyBridge as
		// window.ProxyBridge; every public @JavascriptInterface method below is callable from
		// script under those names.
		menu_webview.addJavascriptInterface(new MyJavaScriptInterface(), "CSII");
		menu_webview.addJavascriptInterface(new PEWebProxyBridge(NewWebViewActivity.this, menu_webview), "ProxyBridge");

		menu_webview.setWebChromeClient(new MyWebChromeClient());
		menu_webview.setWebViewClient(new MyWebViewClient());

		// 获取设备id
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(TELEPHONY_SERVICE);
		deviceId = tm.getDeviceId();
		Utils.printlnMessage("==============device" + deviceId);
		appKey = "100000";
		// A non-empty Samples_Dir selects a local file page; otherwise the page comes from
		// Http_Url. Values are concatenated as-is; for actionId "Login", Flag "M1" and deviceId
		// "123" the query is ?Page=Login&Merchant=M1&deviceId=123&appKey=100000.
		if (!Constant.Samples_Dir.equals("")) {
			url = "file://" + Constant.Samples_Dir + "/index.html?Page=" + actionId + "&Merchant=" + Flag + "&deviceId=" + deviceId + "&appKey=" + appKey;
		} else {
			url = Constant.Http_Url + "samples/index.html?Page=" + actionId + "&Merchant=" + Flag + "&deviceId=" + deviceId + "&appKey=" + appKey;
		}
		menu_webview.loadUrl(url);
		Utils.printlnMessage("===初始化URL====" + url);
	}

	/**
	 * Tolerates a missing dialog and skips show when it is already visible, so repeated ShowMask
	 * commands do not stack dialogs.
	 */
	private void showProgressDialog() {
		if (null != proprogress) {
			if (!proprogress.isShowing()) {
				proprogress.show();
			}
		}
	}

	/**
	 * No-op when the dialog was never created or was cleared by nativeGoback, so it can be called
	 * from any close path.
	 */
	private void dismissProgressDialog() {
		if (null != proprogress) {
			if (proprogress.isShowing()) {
				Utils.printlnMessage("SJB 执行webdis 方法");
				proprogress.dismiss();
			}
		}
	}

	/**
	 * Called from the product-feature worker thread; it goes through handler because the alert
	 * dialog must be built on the main thread.
	 */
	private void sendProdtraitError() {
		Bundle bund = new Bundle();
		bund.putString("alert", "网络请求失败");
		handler.sendMessage(Utils.getMessage(Constant.DIALOG_ALERT, bund));
	}

	private int count = 0;
	/**
	 * Set true in onPageFinished once the page has loaded.
	 */
	private boolean ifPageFinished = false;
	private boolean CountBoolean = true;
	/**
	 * Bitmap released in onDestroy if it is non-null.
	 */
	private Bitmap obmp = null;

	/**
	 * 密码输入框的回调，将输入结果回传给页面
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			JSONObject obj = new JSONObject();
			String Otppassword = bundle.getString("Otppassword");
			try {
				obj.put("Otppassword", Otppassword);
				obj.put("password", bundle.getString("password"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The JSON text is wrapped in single quotes, so the page receives a string to parse,
			// e.g. csii__callback[3]('{"password":"…"}').
			menu_webview.loadUrl("javascript:NativeCall.csii__callback[" + PASSWORD_DIALOG + "]('" + obj + "')");
		}
	};

	/**
	 * 动画执行完毕后的回调
	 * 
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation arg0) {
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
		}

		@Override
		public void onAnimationEnd(Animation arg0) {
			handler.sendEmptyMessage(Constant.REMOVE_TRANSITIONS_VIEW);
		}
	};

	/**
	 * Central dispatcher for messages from the bridge, worker threads and lifecycle methods. Every
	 * branch runs on the main thread, which is why loadUrl and dialog code live here. It returns
	 * true in every case, so the Handler's own handleMessage is never called.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		Utils.printlnMessage("==handleMessage接收到消息====" + msg.what);
		switch (msg.what) {
		// Both checks reach the same guarded showProgressDialog, so the dialog shows once at most
		// while the activity is not finishing.
		case Constant.PROGRESSDIALOG_SHOW:
			if (!isFinishing()) {
				if (count == 0) {
					showProgressDialog();
				}

				if (!isFinishing()) {
					showProgressDialog();
				}
			}
			break;
		case Constant.PROGRESSDIALOG_DISMISS:
			if (!isFinishing()) {
				Utils.printlnMessage("SJB 执行 hidemask  指令");
				dismissProgressDialog();
			}
			break;
		// These two cases only flip backFlag2; the effect appears on the next back press through
		// nativeGoback.
		case Constant.HIDE_BACK_FUNCTION:
			backFlag2 = "false";
			break;
		case Constant.SHOW_BACK_FUNCTION:
			backFlag2 = "true";
			break;
		// Sent both by the page (CloseSplashScreen, StartTransition) and by onPageFinished; it
		// hides the loading overlay and hands focus back to the page.
		case Constant.CLOSE_LOADING_SCREEN:
			menu_loading_ll.setVisibility(View.GONE);
			menu_webview.setVisibility(View.VISIBLE);
			menu_webview.requestFocus();
			break;
		// Shows the loading layer again and calls the page's callback with no arguments; the
		// "flag" value put in the Bundle by ForWardTransition and BackTransition is not read here.
		case Constant.TRANSITIONS_ANIMATION:
			menu_loading_ll.setVisibility(View.VISIBLE);
			int index_1 = 0;
			Bundle bd_2 = msg.getData();
			if (null != bd_2) {
				index_1 = bd_2.getInt("index");
			}
			String p1_1 = "javascript:NativeCall.csii__callback[" + index_1 + "]()";
			menu_webview.loadUrl(p1_1);
			break;
		case Constant.WEB_JS_BACK:
			back();
			break;
		case Constant.WEB__GOBACKOTHER:
			NativeCall_Finishs();
			break;
		// Calls the password callback with no argument, unlike myHandler, which passes the JSON
		// result.
		case 200:
			menu_webview.loadUrl("javascript:NativeCall.csii__callback[" + PASSWORD_DIALOG + "]()");
			break;
		// Stores the page's phone number in the private preferences file "phone"; GetUserPhone
		// reads it back with "" as default.
		case Constant.WEB_JS_SET_PHONE:
			Bundle bund = msg.getData();
			String phone = bund.getString("phone");
			// 首先获取到SharedPreferences对象
			preferences = getSharedPreferences("phone", Context.MODE_PRIVATE);
			// 存入数据
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("phone", phone);
			// 提交修改
			editor.commit();
			Utils.printlnMessage("===========phone========" + phone);
			break;
		// Stored in its own preferences file "nfbStatus"; GetNfb reads it back with "2" as
		// default.
		case Constant.WEB_JS_SET_NFBSTUS:// 存入手机银行状态数据
			// 首先获取到SharedPreferences对象
			Bundle bundNfb = msg.getData();
			String nfbStatus = bundNfb.getString("nfbStatus");
			preferences = getSharedPreferences("nfbStatus", Context.MODE_PRIVATE);
			// 存入数据
			SharedPreferences.Editor editorNFB = preferences.edit();
			editorNFB.putString("nfbStatus", nfbStatus);
			// 提交修改
			editorNFB.commit();
			Utils.printlnMessage("===========nfbStatus========" + nfbStatus);
			break;
		// A null status becomes an empty string, so the page gets '' rather than 'null'.
		case Constant.WEB_JS_SEED_NFBSTUS:// 传送手机状态到后台
			Bundle bundlNFB = msg.getData();
			String nfbStatusT = bundlNFB.getString("nfbStatus");
			int indexS = bundlNFB.getInt("index");
			if (nfbStatusT == null) {
				nfbStatusT = "";
			}
			String phones = "javascript:NativeCall.csii__callback[" + indexS + "]('" + nfbStatusT + "')";
			menu_webview.loadUrl(phones);
			break;
		// Same reply shape as the status case: a missing phone becomes '' before it is quoted into
		// the callback.
		case Constant.WEB_JS_SEED_PHONE:
			Bundle bundle = msg.getData();
			String phone1 = bundle.getString("phone");
			int index = bundle.getInt("index");

			if (phone1 == null) {
				phone1 = "";
			}
			String phone11 = "javascript:NativeCall.csii__callback[" + index + "]('" + phone1 + "')";
			menu_webview.loadUrl(phone11);
			break;

		// The saved login JSON is sent back enriched with appkey and deviceId only when it holds a
		// sessionId. With no session, or unparsable JSON, the callback at indexstatu is never
		// invoked.
		case Constant.WEB_JS_SEED_STATU:// 传送登陆状态到后台
			Bundle bundlestatu = msg.getData();
			final int indexstatu = bundlestatu.getInt("index");
			String loginStatu = bundlestatu.getString("loginStatu");
			JSONObject obj = JSONUtil.getJSONObject(loginStatu);
			String SessionIdValue = JSONUtil.getString(obj, "sessionId");

			Utils.printlnMessage("========sessionId是否为空====" + SessionIdValue);
			if (SessionIdValue != null) {
				Utils.printlnMessage("========sessionId不为空====" + SessionIdValue);
				try {
					JSONObject jsonobj = JSONUtil.getJSONObject(loginStatu);
					jsonobj.put("appkey", appKey);
					jsonobj.put("deviceId", deviceId);
					String resultString = jsonobj.toString();
					menu_webview.loadUrl("javascript:NativeCall.csii__callback[" + indexstatu + "]('" + resultString + "')");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		// Saves the whole login-status string passed by PostLoginStatu; SendRequest, doGet and
		// GetLoginStatu later read the sessionId from it.
		case Constant.WEB_JS_SET_LOGINSTATU:// 保存登陆状态到本地
			Bundle bundlogin = msg.getData();
			String getSessionId = bundlogin.getString("loginStatu");
			preferences = getSharedPreferences("loginStatu", Context.MODE_PRIVATE);
			// 存入数据
			SharedPreferences.Editor editloginstatu = preferences.edit();
			editloginstatu.putString("loginStatu", getSessionId);
			// 提交修改
			editloginstatu.commit();
			Utils.printlnMessage("===========SessionId========" + getSessionId);
			break;
		// Title and button labels are read but Component.alertDialog receives only the message.
		// Pressing OK dials the message text as a tel: number through ACTION_CALL; cancel does
		// nothing and no page callback is made.
		case Constant.DIALOG_CONFIRM_PHONE:// 后台确认弹框请求拨打电话操作
			String conf_title_phone = msg.getData().getString("conf_title");// 标题
			final String conf_msg_phone = msg.getData().getString("conf_msg");// 内容
			String conf_bt_ok_phone = msg.getData().getString("conf_bt_ok");// 确定按钮名称
			String conf_bt_cancel_phone = msg.getData().getString("conf_bt_cancel");// 取消按钮名称
			final int index_phone = msg.getData().getInt("m_index");
			Component.alertDialog(NewWebViewActivity.this, conf_msg_phone, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 拨打电话
					if (conf_msg_phone != null) {
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + conf_msg_phone));
						startActivity(intent);
					}
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			break;
		// The text passed from the page is used as the share link in showShare.
		case Constant.DIALOG_SHAREWEIXIN:// 微信分享
			String titleWeixin = msg.getData().getString("shareWeixinTitle");
			Utils.printlnMessage("========titleWeixin=========:" + titleWeixin);
			showShare(titleWeixin);
			break;
		case Constant.DIALOG_ZYMenu:// 菜单跳转
			String zyString = msg.getData().getString("zy");
			Intent intent_menuzy;
			Utils.printlnMessage("========zymenu=========:" + zyString);
			intent_menuzy = new Intent(context, LoadingActivity.class);
			break;
		// Answers GetActionId. If no account is stored, Constant.Accountobject is first set to an
		// object with every expected field empty, so the page always receives the same keys. The
		// callback gets actionId, prdId and the account JSON as three quoted strings, and str_json
		// is cleared afterwards.
		case 100:// 获取产品id
			if (Constant.Accountobject == null) {
				JSONObject objs = new JSONObject();
				try {
					objs.put("AuthModes", "");
					objs.put("CifName", "");
					objs.put("CifNumber", "");
					objs.put("CurrentAcNo", "");
					objs.put("Gender", "");
					objs.put("IdentityNo", "");
					objs.put("IdentityType", "");
					objs.put("IsMachine", "");
					objs.put("LastLoginTime", "");
					objs.put("UserId", "");
					objs.put("LoginType", "");
					objs.put("UserName", "");
					objs.put("MobilePhone", "");
					objs.put("SecreNotice", "");
					objs.put("SimplePassWord", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Constant.Accountobject = objs;
			}

			int index_2_1 = 0;
			Bundle bd_1_1 = msg.getData();
			if (null != bd_1_1) {
				index_2_1 = bd_1_1.getInt("index");
			}
			// For index 2, actionId "A" and prdId "P" this loads
			// javascript:NativeCall.csii__callback[2]('A','P','{"AuthModes":"",…}').
			String p1_1_1 = "javascript:NativeCall.csii__callback[" + index_2_1 + "]('" + actionId + "','" + prdId + "','" + Constant.Accountobject + "')";
			menu_webview.loadUrl(p1_1_1);
			Constant.str_json = "";
			break;
		// Validates the stored user info by parsing it, then returns its JSON text through the
		// page callback; a parse failure is printed and no callback is made.
		case Constant.WEB_JS_SEED_SYVOVIO_USERINFO:// 传送用户信息到后台
			Bundle chuserInfo = msg.getData();
			int indexuserIfo = chuserInfo.getInt("index");
			String chUserInfo = chuserInfo.getString("CHUserInfo");

			if (chUserInfo != null) {
				try {
					JSONObject jsonObjectuserInfo = new JSONObject(chUserInfo);
					String resultString = jsonObjectuserInfo.toString();
					menu_webview.loadUrl("javascript:NativeCall.csii__callback[" + indexuserIfo + "]('" + resultString + "')");
					Utils.printlnMessage("========发送青禾用户信息====" + resultString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;

		// Opens the password dialog with myHandler as its result target, so the entered values
		// return through myHandler to the callback at PASSWORD_DIALOG.
		case 1226:
			DialogPasswordActivity dialogpass = new DialogPasswordActivity(this, 1, myHandler);
			dialogpass.show();
			break;
		case Constant.DIALOG_ALERT:
			String alert = msg.getData().getString("alert");
			Component.alertDialog(this, alert, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			break;
		// Two-button confirm: each button answers the same callback slot with 'Yes' or 'No'. Title
		// and button labels are logged but not passed to the dialog.
		case Constant.DIALOG_CONFIRM:// 后台确认弹框操作
			String conf_title = msg.getData().getString("conf_title");// 标题
			String conf_msg = msg.getData().getString("conf_msg");// 内容
			String conf_bt_ok = msg.getData().getString("conf_bt_ok");// 确定按钮名称
			String conf_bt_cancel = msg.getData().getString("conf_bt_cancel");// 取消按钮名称
			final int m_index = msg.getData().getInt("m_index");
			Utils.printlnMessage("=========" + conf_bt_ok + "===" + conf_bt_cancel);
			Component.alertDialog(this, conf_msg, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menu_webview.loadUrl("javascript:NativeCall.csii__callback[" + m_index + "]('Yes')");
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menu_webview.loadUrl("javascript:NativeCall.csii__callback[" + m_index + "]('No')");
				}
			});
			break;
		// One-button variant; only 'Yes' can ever be sent to the page.
		case Constant.DIALOG_CONFIRMOK:// 后台确认1按钮弹框操作
			String conf_title_ok = msg.getData().getString("conf_title");// 标题
			String conf_msg_ok = msg.getData().getString("conf_msg");// 内容
			String conf_bt_ok_ok = msg.getData().getString("conf_bt_ok");// 确定按钮名称
			final int m_indexok = msg.getData().getInt("m_index");
			Utils.printlnMessage("=========" + conf_bt_ok_ok);
			Component.alertDialog(this, conf_msg_ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menu_webview.loadUrl("javascript:NativeCall.csii__callback[" + m_indexok + "]('Yes')");
				}
			});
			break;
		// Returns the picked date, formatted yyyy-MM-dd by the picker listener, to the callback
		// saved in DATAPICKER_INDEX.
		case Constant.DATE_DIALOG_ID:

			String result = msg.getData().getString("date");
			String p2 = "javascript:NativeCall.csii__callback[" + DATAPICKER_INDEX + "]('" + result + "')";
			menu_webview.loadUrl(p2);
			break;
		// Hides the soft keyboard from the currently focused view; HIDE_IMPLICIT_ONLY leaves a
		// keyboard the user opened explicitly in place.
		case Constant.CLOSE_KEYBOARD:// 界面触摸键盘消失
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
			break;
		// A null result means the GET branch of NativeCall_SendRequest found no local file, so
		// doGet fetches the URL from the server. Otherwise the escaped content is sent back
		// wrapped in unescape(), which reverses EscapeUnescape.escape in the page.
		case Constant.WEB_JS_GET_DATA:// 文件读取获取
			Bundle bd_get = msg.getData();
			int start_get = 0;
			String result_get = "";
			if (bd_get != null) {
				start_get = bd_get.getInt("start");
				result_get = bd_get.getString("result");
			}
			if (result_get == null) {
				doGet(bd_get.getString("url"), start_get);
			} else {
				menu_webview.loadUrl("javascript:NativeCall.csii__data[" + start_get + "]" + ".receive(" + HttpURLConnection.HTTP_OK + ",unescape('" + result_get + "'))");
			}
			break;
		// The result is inserted without quotes, so the JSON text is evaluated as a JavaScript
		// object literal inside receive(200, …).
		case Constant.WEB_JS_POST_DATA:// 数据请求
			Bundle bd_post = msg.getData();
			int start_post = 0;
			String result_post = "";
			if (bd_post != null) {
				start_post = bd_post.getInt("start");
				result_post = bd_post.getString("result");
			}
			String p1_post = "javascript:NativeCall.csii__data[" + start_post + "].receive(" + HttpURLConnection.HTTP_OK + "," + result_post + ")";
			menu_webview.loadUrl(p1_post);
			break;
		// URLs containing ".pdf" are downloaded and opened in an external viewer; any other URL is
		// shown in the overlay WebView with zoom and wide viewport enabled. DIALOG_CLOSE_TREATY
		// hides it again.
		case Constant.DIALOG_OPEN_TREATY:// 协议界面
			String index_opentreay = msg.getData().getString("opentreaty");
			Utils.printlnMessage("=========" + index_opentreay);
			menu_webView_open.getSettings().setSupportZoom(true);
			if (index_opentreay.contains(".pdf")) {
				downloadPdf(index_opentreay);
			} else {
				menu_webView_open.setVisibility(View.VISIBLE);
				WebSettings webSettings = menu_webView_open.getSettings();
				webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				webSettings.setUseWideViewPort(true);
				menu_webView_open.getSettings().setBuiltInZoomControls(true);
				menu_webView_open.loadUrl(index_opentreay);
			}
			break;
		case Constant.DIALOG_CLOSE_TREATY:
			menu_webView_open.setVisibility(View.GONE);
			break;
		case Constant.DIALOG_SHOWPRODTRAIT:// 产品特点查询
			String showProdtrait = msg.getData().getString("showProdtrait");
			String[] p1_3;
			p1_3 = showProdtrait.split("\\?");
			String[] p2_2 = p1_3[0].split("/");
			int m1 = p2_2.length;
			String p3 = p2_2[m1 - 2] + "/" + p2_2[m1 - 1] + "?";
			final String URLPATH = Constant.Prodtrait_Url + p3;
			Utils.printlnMessage("=========showProdtrait=" + showProdtrait);
			Utils.printlnMessage("=========result1=" + p3);
			final Map<String, String> map = new HashMap<String, String>();
			String[] pp1 = p1_3[1].split("&");
			int pp1_n = pp1.length;
			for (int i = 0; i < pp1_n; i++) {
				String[] pp2 = pp1[i].split("=");
				map.put(pp2[0], pp2[1]);
				Utils.printlnMessage("========result" + (i + 1) * 2 + "=" + pp2[0]);
				Utils.printlnMessage("========result" + ((i + 1) * 2 + 1) + "=" + pp2[1]);
			}
			// The HTTP call runs on a new thread; the response returns as WEB_SHOW_LOADDATA, and
			// both protocol and I/O failures produce the "network request failed" alert.
			new Thread(new Runnable() {
				public void run() {
					try {
						String resultdata = HttpUtils.RequestServer(URLPATH, map);
						Message message = new Message();
						message.what = Constant.WEB_SHOW_LOADDATA;
						Bundle bund = new Bundle();
						bund.putString("resultdata", resultdata);
						message.setData(bund);
						handler.sendMessage(message);
						Utils.printlnMessage("========发送message" + resultdata);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						sendProdtraitError();
					} catch (IOException e) {
						e.printStackTrace();
						sendProdtraitError();
					}
				}
			}).start();
			break;
		// Shows the returned HTML in the overlay WebView; loadData is given an explicit UTF-8 MIME
		// type so non-ASCII text renders correctly.
		case Constant.WEB_SHOW_LOADDATA:// 特点
			String resultdata = msg.getData().getString("resultdata");
			Utils.printlnMessage("========接受message:" + resultdata);
			menu_webView_open.setVisibility(View.VISIBLE);

			menu_webView_open.getSettings().setDefaultTextEncodingName("utf-8");
			menu_webView_open.loadData(resultdata, "text/html; charset=UTF-8", null);
			break;

		default:
			break;
		}
		return true;
	}

	private String SessionIdValue;

	private String UserInfo;

	/**
	 * Back decision: if the page hid the back button (backFlag2 not "true") or has not yet
	 * signalled readiness (backFlag not "true"), the dialog is dismissed and dropped and the
	 * activity finishes. Otherwise back() asks the page whether it can navigate back itself.
	 */
	@JavascriptInterface
	public void nativeGoback() {
		if (!"true".equals(backFlag2)) {
			dismissProgressDialog();
			proprogress = null;
			NativeCall_Finishs();
		} else {
			Utils.printlnMessage("BackFlag = " + backFlag);
			if ("true".equals(backFlag)) {
				dismissProgressDialog();
				handler.sendEmptyMessage(Constant.WEB_JS_BACK);
			} else {
				dismissProgressDialog();
				proprogress = null;
				NativeCall_Finishs();
			}
		}
	}

	/**
	 * Object exposed to the page as CSII. Its methods run on a WebView thread, not the main
	 * thread, so most hand work to handler or post Runnables. Overloads of NativeCall are chosen
	 * by the number of arguments the page passes.
	 */
	protected class MyJavaScriptInterface {
		private int start;
		/**
		 * Index from the most recent three-argument NativeCall; the NativeCall_ dialog and share
		 * methods forward it as m_index, so an overlapping call can replace it before the first
		 * finishes.
		 */
		private int index;

		/**
		 * 
		 * 一个参数
		 * 
		 */
		@JavascriptInterface
		public void NativeCall(final String command) {
			Utils.printlnMessage("==NativeCall一个参数====command==" + command);
			// Finishes with result code 11, which makes a parent instance waiting in
			// onActivityResult finish as well.
			if ("FinishWeb".equals(command)) {
				NativeCall_Finish();
			} else if ("CloseTreaty".equals(command)) {// 关闭协议界面页面
				handler.sendEmptyMessage(Constant.DIALOG_CLOSE_TREATY);
			} else if ("GoBackOther".equals(command)) {
				handler.sendEmptyMessage(Constant.WEB__GOBACKOTHER);
			} else if ("CloseSplashScreen".equals(command)) {
				Utils.printlnMessage("==界面加载完毕 调用CloseSplashScreen接口==");
				backFlag = "true";
				handler.sendEmptyMessage(Constant.CLOSE_LOADING_SCREEN);
			} else if ("HideBackButton".equals(command)) {// 隐藏导航上的后退按钮
				handler.sendEmptyMessage(Constant.HIDE_BACK_FUNCTION);
			} else if ("ColseKeyboard".equals(command)) {// 隐藏键盘
				handler.sendEmptyMessage(Constant.CLOSE_KEYBOARD);
			} else if ("ShowBackButton".equals(command)) {// 显示导航上的返回按钮
				handler.sendEmptyMessage(Constant.SHOW_BACK_FUNCTION);
			} else if ("StartTransition".equals(command)) {
				backFlag = "true";
				handler.sendEmptyMessage(Constant.CLOSE_LOADING_SCREEN);
			} else if ("ShowMask".equals(command)) {
				handler.sendEmptyMessage(Constant.PROGRESSDIALOG_SHOW);
			} else if ("HideMask".equals(command)) {
				handler.sendEmptyMessage(Constant.PROGRESSDIALOG_DISMISS);
			} else if ("gotoUrl".equals(command)) {
				Intent intent = new Intent(NewWebViewActivity.this, NewWebViewActivity.class);
				intent.putExtra("ActionName", "本行转账");
				intent.putExtra("ActionId", "TheBankTransfer");
				intent.putExtra("PrdId", "TheBankTransfer");
				startActivity(intent);
				NewWebViewActivity.this.finish();
			}
		}

		/**
		 * 
		 * 两个参数
		 * 
		 * @param command
		 * @param index
		 *            页面回调的index标识位
		 * 
		 */
		@JavascriptInterface
		public void NativeCall(final String command, final int index) {
			Utils.printlnMessage("==NativeCall两个参数====command==" + command + "===index===" + index);
			// Only logs; no callback is made for this command.
			if ("GetUserInfo".equals(command)) {
				Utils.printlnMessage("GetUserInfo.equals(command)");
			} else if ("GetActionId".equals(command)) {
				Bundle bundle = new Bundle();
				bundle.putInt("index", index);
				handler.sendMessage(Utils.getMessage(100, bundle));

			} else if ("GetUserPhone".equals(command)) {
				preferences = getSharedPreferences("phone", Context.MODE_PRIVATE);
				String phone = preferences.getString("phone", "");
				Bundle bundle = new Bundle();
				bundle.putString("phone", phone);
				bundle.putInt("index", index);
				handler.sendMessage(Utils.getMessage(Constant.WEB_JS_SEED_PHONE, bundle));

			} else if ("GetNfb".equals(command)) {
				preferences = getSharedPreferences("nfbStatus", Context.MODE_PRIVATE);
				String nfbStatusa = preferences.getString("nfbStatus", "2");
				Bundle bundle = new Bundle();
				bundle.putString("nfbStatus", nfbStatusa);
				bundle.putInt("index", index);
				handler.sendMessage(Utils.getMessage(Constant.WEB_JS_SEED_NFBSTUS, bundle));
			}

			else if ("GetLoginStatu".equals(command)) {// 获取登陆状态

				Utils.printlnMessage("======sessionId=====");
				preferences = getSharedPreferences("loginStatu", Context.MODE_PRIVATE);
				String sessinIdStatu = preferences.getString("loginStatu", "");
				Bundle bundle = new Bundle();
				bundle.putString("loginStatu", sessinIdStatu);
				bundle.putInt("index", index);
				handler.sendMessage(Utils.getMessage(Constant.WEB_JS_SEED_STATU, bundle));
			}

			else if ("getCHUserInfo".equals(command)) {// 获取用户信息

				try {
					if (UserInfo != null) {

						JSONObject jsonObjectuserInfo = new JSONObject(UserInfo);
						Bundle bundle = new Bundle();
						bundle.putString("CHUserInfo", jsonObjectuserInfo.toString());
						bundle.putInt("index", index);
						handler.sendMessage(Utils.getMessage(Constant.WEB_JS_SEED_SYVOVIO_USERINFO, bundle));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			else if ("ForWardTransition".equals(command)) {

				Message message = handler.obtainMessage(Constant.TRANSITIONS_ANIMATION);
				Bundle bundle = new Bundle();
				bundle.putString("flag", "start");
				bundle.putInt("index", index);
				message.setData(bundle);
				message.sendToTarget();
			} else if ("BackTransition".equals(command)) {
				Message message = handler.obtainMessage(Constant.TRANSITIONS_ANIMATION);
				Bundle bundle = new Bundle();
				bundle.putString("flag", "finish");
				bundle.putInt("index", index);
				message.setData(bundle);
				message.sendToTarget();
			}

			else if ("Authenticate".equals(command)) {
				PASSWORD_DIALOG = index;
				Message message = handler.obtainMessage(1226);
				Bundle bundle = new Bundle();
				bundle.putInt("index", index);
				message.setData(bundle);
				message.sendToTarget();
			} else if ("Financial".equals(command)) {
				Message message = handler.obtainMessage(101);
				Bundle bundle = new Bundle();
				bundle.putInt("index", index);
				message.setData(bundle);
				message.sendToTarget();
			}
		}

		/**
		 * 
		 * 三个参数
		 * 
		 * @param command
		 * @param start
		 * @param index
		 * 
		 */
		@JavascriptInterface
		public void NativeCall(final String command, final int index, final int start) {
			Utils.printlnMessage("==NativeCall三个参数====command==" + command + "==index==" + index + "==start==" + start);
			this.index = index;
			// loadUrl must run on the main thread, so the whole command switch is posted to
			// handler instead of running on the bridge thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if ("SetTitle".equals(command)) {
						// For start 4 and index 2 this loads
						// javascript:NativeCall.androidGetValue("CSII.NativeCall_SetTitle(NativeCall.csii__data[4],2)").
						String num1 = "CSII.NativeCall_SetTitle(NativeCall.csii__data[" + start + "]," + index + ")";
						num1 = "javascript:NativeCall.androidGetValue(\"" + num1 + "\")";
						menu_webview.loadUrl(num1);
					} else if ("PostUserPhone".equals(command)) {// 传递电话号码
						String num1 = "CSII.NativeCall_PostUserPhone(NativeCall.csii__data[" + start + "]," + index + ")";
						num1 = "javascript:NativeCall.androidGetValue(\"" + num1 + "\")";
						menu_webview.loadUrl(num1);
					} else if ("PostNfb".equals(command)) {// 传递手机状态到本地
						String num1 = "CSII.NativeCall_PostNfb(NativeCall.csii__data[" + start + "]," + index + ")";
						num1 = "javascript:NativeCall.androidGetValue(\"" + num1 + "\")";
						menu_webview.loadUrl(num1);
					} else if ("PostLoginStatu".equals(command)) {// 传递登陆状态到本地
						String num1 = "CSII.NativeCall_PostLoginStatu(NativeCall.csii__data[" + start + "]," + index + ")";
						num1 = "javascript:NativeCall.androidGetValue(\"" + num1 + "\")";
						menu_webview.loadUrl(num1);
					} else if ("Toast".equals(command)) {
						String num3 = "CSII.NativeCall_Toast(NativeCall.csii__data[" + start + "])";
						num3 = "javascript:NativeCall.androidGetValue(\"" + num3 + "\")";
						menu_webview.loadUrl(num3);
					} else if ("Alert".equals(command)) {
						String num3 = "CSII.NativeCall_Alert(NativeCall.csii__data[" + start + "])";
						num3 = "javascript:NativeCall.androidGetValue(\"" + num3 + "\")";
						menu_webview.loadUrl(num3);
					} else if ("Confirm".equals(command)) {// 一个确定，一个取消按钮
						String num3 = "CSII.NativeCall_Confirm(NativeCall.csii__data[" + start + "])";
						num3 = "javascript:NativeCall.androidGetValue(\"" + num3 + "\")";
						menu_webview.loadUrl(num3);
					} else if ("shareWeixin".equals(command)) {
						String num4 = "CSII.NativeCall_ShareWeixin(NativeCall.csii__data[" + start + "])";
						num4 = "javascript:NativeCall.androidGetValue(\"" + num4 + "\")";
						menu_webview.loadUrl(num4);
					} else if ("goZYMenu".equals(command)) {// 菜单跳转
						String num3 = "CSII.NativeCall_ZYMenu(NativeCall.csii__data[" + start + "])";
						num3 = "javascript:NativeCall.androidGetValue(\"" + num3 + "\")";
						menu_webview.loadUrl(num3);
					} else if ("ConfirmOK".equals(command)) {
						String num3 = "CSII.NativeCall_ConfirmOK(NativeCall.csii__data[" + start + "])";
						num3 = "javascript:NativeCall.androidGetValue(\"" + num3 + "\")";
						menu_webview.loadUrl(num3);
					} else if ("ConfirmCallPhone".equals(command)) {// 后台确认弹框拨打电话请求
						String num3 = "CSII.NativeCall_Confirm_CallPhone(NativeCall.csii__data[" + start + "])";
						num3 = "javascript:NativeCall.androidGetValue(\"" + num3 + "\")";
						menu_webview.loadUrl(num3);
					} else if ("OpenTreaty".equals(command)) {
						String num3 = "CSII.NativeCall_OpenTreaty(NativeCall.csii__data[" + start + "])";
						num3 = "javascript:NativeCall.androidGetValue(\"" + num3 + "\")";
						menu_webview.loadUrl(num3);
					} else if ("ShowProdTrait".equals(command)) {
						String num3 = "CSII.NativeCall_ShowProdtrait(NativeCall.csii__data[" + start + "])";
						num3 = "javascript:NativeCall.androidGetValue(\"" + num3 + "\")";
						menu_webview.loadUrl(num3);
					} else if ("SendRequest".equals(command)) {

						String num = "CSII.NativeCall_SendRequest(" + start + ",NativeCall.csii__data[" + (start + 1) + "]," + index + ")";
						num = "javascript:NativeCall.androidGetValue(\"" + num + "\")";
						menu_webview.loadUrl(num);
					} else if ("DatePicker".equals(command)) {// 日期选择
						String num3 = "CSII.NativeCall_DatePicker(NativeCall.csii__data[" + start + "]," + index + ")";
						num3 = "javascript:NativeCall.androidGetValue(\"" + num3 + "\")";
						menu_webview.loadUrl(num3);
					} else if ("Authenticatetoken".equals(command)) {// 密码弹框获取tzm
						PASSWORD_DIALOG = index;
						String num3 = "CSII.NativeCall_TZM(NativeCall.csii__data[" + start + "]," + index + ")";
						num3 = "javascript:NativeCall.androidGetValue(\"" + num3 + "\")";
						menu_webview.loadUrl(num3);
					} else if ("CloseConfirm".equals(command)) {// 警告提示框显示 返回，退出
						PASSWORD_DIALOG = index;
						String num3 = "CSII.NativeCall_Dialog(NativeCall.csii__data[" + start + "]," + index + ")";
						num3 = "javascript:NativeCall.androidGetValue(\"" + num3 + "\")";
						menu_webview.loadUrl(num3);
					} else if ("Authenticatemsg".equals(command)) {// 提示弹框显示
						PASSWORD_DIALOG = index;
						String num3 = "CSII.NativeCall_Authenticatemsg(NativeCall.csii__data[" + start + "]," + index + ")";
						num3 = "javascript:NativeCall.androidGetValue(\"" + num3 + "\")";
						menu_webview.loadUrl(num3);
					} else if ("gotoUrl".equals(command)) {// 跳转到下一个webview页面

						PASSWORD_DIALOG = index;
						String num3 = "CSII.NativeSetActionId(NativeCall.csii__data[" + start + "]," + index + ")";
						num3 = "javascript:NativeCall.androidGetValue(\"" + num3 + "\")";
						menu_webview.loadUrl(num3);
					}
				}
			});
		}

		/**
		 * Only logs the requested keyboard position and field; no keyboard is opened here.
		 */
		@JavascriptInterface
		public void NativeCall_Open_PasswordKeyboard(final float left, final float top, final float right, final String inId, final String type) {
			Utils.printlnMessage("==NativeCall_Open_PasswordKeyboard===js传值==" + left + "--" + top + "--" + inId + "--" + type);
		}

		/**
		 * 
		 * 统一判断该界面是否显示
		 * 
		 * 若结果为false则关闭当前界面
		 * 
		 */
		@JavascriptInterface
		public void CanGoBack(String flag) {
			Utils.printlnMessage("==CanGoBack====flag==" + flag);
			if (flag.equals("false")) {
				NativeCall_Finishs();
			}
		}

		/**
		 * Shows the message with a single button that closes the activity; index is not used.
		 */
		@JavascriptInterface
		public void NativeCall_Dialog(String tzm, int index) {
			Component.alertDialog(NewWebViewActivity.this, tzm, new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Utils.printlnMessage("==CanGoBack====flag==");
					NativeCall_Finishs();
				}
			});
		}

		/**
		 * Forwards the share text to DIALOG_SHAREWEIXIN on the main thread, together with the last
		 * index as m_index.
		 */
		@JavascriptInterface
		public void NativeCall_ShareWeixin(String errMessage) {
			Utils.printlnMessage("==NativeCall_shareWeixian======" + errMessage);
			try {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("shareWeixinTitle", errMessage);
				bundle.putInt("m_index", index);
				msg.what = Constant.DIALOG_SHAREWEIXIN;
				msg.setData(bundle);
				handler.sendMessage(msg);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * 菜单跳转
		 * 
		 * @param errMessage
		 */
		@JavascriptInterface
		public void NativeCall_ZYMenu(String errMessage) {
			Utils.printlnMessage("==NativeCall_zymenu======" + errMessage);
			try {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("zy", errMessage);
				bundle.putInt("m_index", index);
				msg.what = Constant.DIALOG_ZYMenu;
				msg.setData(bundle);
				handler.sendMessage(msg);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * 一个确定，一个取消按钮的确认框
		 * 
		 */
		@JavascriptInterface
		public void NativeCall_Confirm(final String errMessage) {
			Utils.printlnMessage("==NativeCall_Confirm====Confirm==" + errMessage);
			try {
				JSONObject jsonObj = new JSONObject(errMessage);
				String conf_title = jsonObj.optString("title", "提示");
				String conf_msg = jsonObj.optString("message", "");
				String conf_bt_ok = jsonObj.optString("positiveText", "");
				String conf_bt_cancel = jsonObj.optString("negativeText", "");

				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("conf_title", conf_title);
				bundle.putString("conf_msg", conf_msg);
				bundle.putString("conf_bt_ok", conf_bt_ok);
				bundle.putString("conf_bt_cancel", conf_bt_cancel);
				bundle.putInt("m_index", index);
				msg.what = Constant.DIALOG_CONFIRM;
				msg.setData(bundle);
				handler.sendMessage(msg);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/*
		 * 确定框，只有一个确定按钮
		 */
		@JavascriptInterface
		public void NativeCall_ConfirmOK(final String errMessage) {
			Utils.printlnMessage("==NativeCall_Confirm====Confirm==" + errMessage);
			try {
				JSONObject jsonObj = new JSONObject(errMessage);
				String conf_title = jsonObj.optString("title", "提示");
				String conf_msg = jsonObj.optString("message", "");
				String conf_bt_ok = jsonObj.optString("positiveText", "");
				String conf_bt_cancel = jsonObj.optString("negativeText", "");

				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("conf_title", conf_title);
				bundle.putString("conf_msg", conf_msg);
				bundle.putString("conf_bt_ok", conf_bt_ok);
				bundle.putString("conf_bt_cancel", conf_bt_cancel);
				bundle.putInt("m_index", index);
				msg.what = Constant.DIALOG_CONFIRMOK;
				msg.setData(bundle);
				handler.sendMessage(msg);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/*
		 * 拨打电话
		 */
		@JavascriptInterface
		public void NativeCall_Confirm_CallPhone(String errMessage) {
			Utils.printlnMessage("==NativeCall_Confirm====Confirm==" + errMessage);
			try {
				JSONObject jsonObj = new JSONObject(errMessage);
				String conf_title = jsonObj.optString("title", "");
				String conf_msg = jsonObj.optString("message", "");
				String conf_bt_ok = jsonObj.optString("positiveText", "");
				String conf_bt_cancel = jsonObj.optString("negativeText", "");

				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("conf_title", conf_title);
				bundle.putString("conf_msg", conf_msg);
				bundle.putString("conf_bt_ok", conf_bt_ok);
				bundle.putString("conf_bt_cancel", conf_bt_cancel);
				bundle.putInt("m_index", index);
				msg.what = Constant.DIALOG_CONFIRM_PHONE;
				msg.setData(bundle);
				handler.sendMessage(msg);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/*
		 * 显示协议界面
		 */
		@JavascriptInterface
		public void NativeCall_OpenTreaty(String errMessage) {
			Utils.printlnMessage("==NativeCall_OpenTreaty===OpenTreaty==" + errMessage);
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("opentreaty", errMessage);
			msg.what = Constant.DIALOG_OPEN_TREATY;
			msg.setData(bundle);
			handler.sendMessage(msg);
			Utils.printlnMessage("==========opentreaty======" + errMessage);
		}

		/*
		 * 产品特点调用查询
		 */
		@JavascriptInterface
		public void NativeCall_ShowProdtrait(String errMessage) {
			Utils.printlnMessage("==NativeCall_TEDIAN===TEDIAN==" + errMessage);
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("showProdtrait", errMessage);
			msg.what = Constant.DIALOG_SHOWPRODTRAIT;
			msg.setData(bundle);
			handler.sendMessage(msg);
			Utils.printlnMessage("=========SHOWPRODTRAIT======" + errMessage);

		}

		/**
		 * 
		 * Alert
		 * 
		 * @param errMessage
		 * 
		 */
		@JavascriptInterface
		public void NativeCall_Alert(String errMessage) {
			Message msg = handler.obtainMessage(Constant.DIALOG_ALERT);
			Bundle bund = new Bundle();
			bund.putString("alert", errMessage);
			msg.setData(bund);
			msg.sendToTarget();
		}

		/**
		 * 
		 * Toast
		 * 
		 * @param errMessage
		 * 
		 */
		@JavascriptInterface
		public void NativeCall_Toast(final String errMessage) {
			Component.alertToast(NewWebViewActivity.this, errMessage);
		}

		@JavascriptInterface
		public void NativeCall_FormValidation(String errMessage) {
			Toast.makeText(NewWebViewActivity.this, errMessage, Toast.LENGTH_SHORT).show();
		}

		/**
		 * 
		 * 发送设置标题的消息
		 * 
		 * @param title
		 * 
		 */
		@JavascriptInterface
		public void NativeCall_SetTitle(final String title, final int index) {
			Message msg = handler.obtainMessage(Constant.WEB_JS_SET_TITLE);
			Bundle bund = new Bundle();
			bund.putString("title", title);
			msg.setData(bund);
			msg.sendToTarget();
		}

		/**
		 * 发送保存手机号的消息
		 * 
		 * @param phone
		 * @param index
		 */

		@JavascriptInterface
		public void NativeCall_PostUserPhone(final String phone, final int index) {

			Message msg = handler.obtainMessage(Constant.WEB_JS_SET_PHONE);
			Bundle bund = new Bundle();
			bund.putString("phone", phone);
			msg.setData(bund);
			msg.sendToTarget();
		}

		/**
		 * 保存手机状态
		 * 
		 * @param nfbStatus
		 * @param index
		 */

		@JavascriptInterface
		public void NativeCall_PostNfb(final String nfbStatus, final int index) {

			Message msg = handler.obtainMessage(Constant.WEB_JS_SET_NFBSTUS);
			Bundle bund = new Bundle();
			bund.putString("nfbStatus", nfbStatus);
			msg.setData(bund);
			msg.sendToTarget();
		}

		/**
		 * 保存登陆状态到本地
		 * 
		 * @param loginStatu
		 * @param index
		 */
		@JavascriptInterface
		public void NativeCall_PostLoginStatu(final String loginStatu, final int index) {

			Message msg = handler.obtainMessage(Constant.WEB_JS_SET_LOGINSTATU);
			Bundle bund = new Bundle();

			bund.putString("loginStatu", loginStatu);
			msg.setData(bund);
			msg.sendToTarget();
		}

		/**
		 * 
		 * 数据请求
		 * 
		 * @param start
		 * 
		 * @param params
		 * 
		 * @throws JSONException
		 */
		@JavascriptInterface
		public void NativeCall_SendRequest(int start, String params, final int index) throws JSONException {
			Utils.printlnMessage("==NativeCall_SendRequest====start==" + start);
			Utils.printlnMessage("==NativeCall_SendRequest====params==" + params);
			Utils.printlnMessage("==NativeCall_SendRequest====index==" + index);

			// The sessionId comes from the saved login JSON; when none is stored, sesssion is null
			// and Data is sent unchanged.
			preferences = getSharedPreferences("loginStatu", Context.MODE_PRIVATE);
			String sesssionjson = preferences.getString("loginStatu", "");
			JSONObject obj = JSONUtil.getJSONObject(sesssionjson);
			String sesssion = JSONUtil.getString(obj, "sessionId");
			obj = JSONUtil.getJSONObject(params);
			final String method = JSONUtil.getString(obj, "Method");
			if ("POST".equals(method)) {
				JSONObject formData = new JSONObject();
				try {
					formData = JSONUtil.getJSONObject(obj, "Data");
					if (sesssion != null) {
						formData.put("sessionId", sesssion);
					}
					Utils.printlnMessage("=====sessionId" + sesssion);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final String url = JSONUtil.getString(obj, "Url");
				// Derives a cache key from the file name: ".../queryMerchantMenuRule.do" gives ido
				// "queryMerchantMenuRule.do" and idc "queryMerchantMenuRule". A last segment
				// without '.' makes lastIndexOf return -1 and throws.
				String ido = url.substring(url.lastIndexOf("/") + 1, url.length());
				final String idc = (String) ido.subSequence(0, ido.lastIndexOf('.'));
				// Any URL containing ServiceCheck is answered locally with a fixed object, without
				// a network call.
				if (url.contains("ServiceCheck")) {
					String result = "{'USERID':'ServiceCheck'}";
					Bundle bundle = new Bundle();
					bundle.putInt("start", start);
					bundle.putString("result", result);
					handler.sendMessage(Utils.getMessage(Constant.WEB_JS_POST_DATA, bundle));
				} else {
					// Only queryMerchantMenuRule responses are cached; every other id skips the
					// lookup and always goes to the server.
					mCache = ACache.get(NewWebViewActivity.this);
					JSONObject testJsonObject = null;
					if (idc.equals("queryMerchantMenuRule")) {
						testJsonObject = mCache.getAsJSONObject(idc);
					}
					if (null == testJsonObject) {
						// Both the success and the failure callback forward the returned JSON to
						// the same receive slot with status 200; only success writes the cache, so
						// an error response is never reused.
						TransactionUtil.submit(NewWebViewActivity.this, url, formData, proprogress, new TransactionCallback() {
							@Override
							public void execute(JSONObject jsonObj) throws Exception {
								if (idc.equals("queryMerchantMenuRule")) {
									mCache.put(idc, jsonObj.toString(), 0);
								}
								String result = jsonObj.toString();
								Bundle bundle = new Bundle();
								bundle.putInt("start", start);
								bundle.putString("result", result);
								handler.sendMessage(Utils.getMessage(Constant.WEB_JS_POST_DATA, bundle));
							}
						}, new TransactionCallback() {
							@Override
							public void execute(JSONObject jsonObj) throws Exception {
								String result = jsonObj.toString();
								Bundle bundle = new Bundle();
								bundle.putInt("start", start);
								bundle.putString("result", result);
								handler.sendMessage(Utils.getMessage(Constant.WEB_JS_POST_DATA, bundle));
							}
						});
					} else {
						Bundle bundle = new Bundle();
						bundle.putInt("start", start);
						bundle.putString("result", testJsonObject.toString());
						handler.sendMessage(Utils.getMessage(Constant.WEB_JS_POST_DATA, bundle));
					}
				}

			} else if ("GET".equals(method)) {
				Utils.printlnMessage("走到doget方法");
				String result = Utils.getNativeFile(JSONUtil.getString(obj, "Url"), NewWebViewActivity.this);
				result = EscapeUnescape.escape(result);
				Bundle bundle = new Bundle();
				bundle.putString("url", JSONUtil.getString(obj, "Url"));
				bundle.putInt("start", start);
				bundle.putString("result", result);
				handler.sendMessage(Utils.getMessage(Constant.WEB_JS_GET_DATA, bundle));
			}
		}

		/**
		 * 
		 * 显示日期控件
		 * 
		 * @param curr_date
		 * 
		 * @param index
		 */
		@JavascriptInterface
		public void NativeCall_DatePicker(String curr_date, int index) {
			String str_year = curr_date.substring(0, 4);
			String str_month = curr_date.substring(5, 7);
			String str_day = curr_date.substring(curr_date.length() - 2, curr_date.length());
			final Calendar mCalendar = Calendar.getInstance(Locale.CHINA);
			mCalendar.set(Integer.parseInt(str_year), Integer.parseInt(str_month) - 1, Integer.parseInt(str_day));
			DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
				@SuppressLint("SimpleDateFormat")
				@Override
				public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
					mCalendar.set(Calendar.YEAR, year);
					mCalendar.set(Calendar.MONTH, monthOfYear);
					mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					String date = new SimpleDateFormat("yyyy-MM-dd").format(mCalendar.getTime());
					Bundle bundle = new Bundle();
					bundle.putString("date", date);
					Message msg = new Message();
					msg.what = Constant.DATE_DIALOG_ID;
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			};
			// Saved before the dialog shows so DATE_DIALOG_ID can find the callback; opening a
			// second picker replaces the slot.
			DATAPICKER_INDEX = index;
			DatePickerDialog datePickerDialog = new DatePickerDialog(NewWebViewActivity.this, onDateSetListener, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar
					.get(Calendar.DAY_OF_MONTH));
			datePickerDialog.show();
		}

		/**
		 * 
		 * 跳转页面
		 * 
		 * @param tzm
		 */
		@JavascriptInterface
		public void NativeSetActionId(String tzm, final int index) {
			JSONObject json;
			try {
				json = new JSONObject(tzm);
				Constant.str_json = json.optString("data", "");
				String actionid = json.optString("url", "");
				Intent intent = new Intent(NewWebViewActivity.this, NewWebViewActivity.class);
				intent.putExtra("ActionName", "");
				intent.putExtra("ActionId", actionid);
				intent.putExtra("PrdId", actionid);
				startActivityForResult(intent, 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * 
		 * 打开密码弹窗并设置提示内容
		 * 
		 * @param tzm
		 */
		@JavascriptInterface
		public void NativeCall_Authenticatemsg(String tzm, final int index) {
			Constant.str_Content = tzm;
			Constant._str_rg = 4;
			handler.sendEmptyMessage(1226);
		}

	}

	/**
	 * 自定义WebViewClient类
	 * 
	 */
	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Utils.printlnMessage("加载页面出错" + description + "errorCode:" + errorCode + "," + failingUrl);
			dismissProgressDialog();
		}

		/**
		 * 页面开始载
		 * 
		 * @param view
		 * @param url
		 * @param favicon
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Utils.printlnMessage("加载开始" + url);
		}

		/**
		 * 页面加载完成
		 * 
		 * @param view
		 * @param url
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			ifPageFinished = true;
			Utils.printlnMessage("加载  " + url + "  页面完成");
			handler.sendEmptyMessage(Constant.CLOSE_LOADING_SCREEN);
		}

		/**
		 * 应用程序拦截网页加载
		 * 
		 * @param view
		 * @param url
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (isAppPageUrl(url)) {
				menu_webview.loadUrl(url);
			} else {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// 证书校验失败时拒绝加载
			handler.cancel();
		}

	}

	/**
	 * 自定义WebViewChromeClient
	 * 
	 */
	private class MyWebChromeClient extends WebChromeClient {
		// JS 警告框
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			Component.alertDialog(NewWebViewActivity.this, message, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					result.confirm();
				}
			});
			return true;
		}

		// 数据库容量超出时扩大配额
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			super.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * 屏蔽控制台消息
		 * 
		 * @param consoleMessage
		 */
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			return true;
		}
	}

	private boolean isAppPageUrl(String url) {
		if (url == null) {
			return false;
		}
		if (Constant.Http_Url != null && Constant.Http_Url.length() > 0 && url.startsWith(Constant.Http_Url)) {
			return true;
		}
		if (Constant.Samples_Dir != null && !Constant.Samples_Dir.equals("") && url.startsWith("file://")) {
			String path = Uri.parse(url).getPath();
			if (path == null) {
				return false;
			}
			try {
				String base = new File(Constant.Samples_Dir).getCanonicalPath();
				String target = new File(path).getCanonicalPath();
				return target.startsWith(base + File.separator);
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Callback for a back action; this activity's implementation calls nativeGoback.
	 */
	public interface WebViewBackListener {
		void onBack();
	}

	public interface zyCallBack {
		void OnClickListener();
	}

	/**
	 * Result code 11 tells a parent instance in onActivityResult to finish too, so the whole chain
	 * of web pages closes.
	 */
	@JavascriptInterface
	public void NativeCall_Finish() {
		setResult(11, null);
		finish();
	}

	/**
	 * Closes only this instance without setting a result.
	 */
	@JavascriptInterface
	public void NativeCall_Finishs() {
		this.finish();
	}

	/**
	 * The back key always goes through nativeGoback and is consumed; every key press also
	 * dismisses the loading dialog. Other keys return false so normal handling continues.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Utils.printlnMessage("按下webview 返回键");
			nativeGoback();
			handler.sendEmptyMessage(Constant.PROGRESSDIALOG_DISMISS);
			return true;
		} else {
			handler.sendEmptyMessage(Constant.PROGRESSDIALOG_DISMISS);
			return false;
		}
	}

	/**
	 * 
	 * 请求服务器获取文件数据
	 * 
	 * @param url
	 * 
	 * @param start
	 */
	public void doGet(final String url, final int start) {
		TransactionGetUtil.TransactionCallback4Get callback, callbackError;

		// Missing or invalid login JSON leaves the session value empty; the JSONException is
		// printed only.
		preferences = getSharedPreferences("loginStatu", Context.MODE_PRIVATE);
		String getsessinId = preferences.getString("loginStatu", "");
		String getsesssion = "";
		JSONObject objs;
		try {
			objs = new JSONObject(getsessinId);
			getsesssion = objs.getString("sessionId");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Map<String, String> form = new HashMap<String, String>();
		form.put("sessionId", getsesssion);

		Utils.printlnMessage("走到doGet方法==请求服务器文件=");
		callback = new TransactionGetUtil.TransactionCallback4Get() {
			@Override
			public void execute(final String result) throws Exception {
				final String resultString = EscapeUnescape.escape(result.toString());
				// The callback may run off the main thread, so loadUrl is posted to the WebView's
				// own thread; unescape in the page reverses EscapeUnescape.escape.
				menu_webview.post(new Runnable() {
					@Override
					public void run() {
						menu_webview.loadUrl("javascript:NativeCall.csii__data[" + start + "].receive(" + HttpURLConnection.HTTP_OK + ",unescape('" + resultString + "'))");
					}
				});
			}
		};
		callbackError = new TransactionGetUtil.TransactionCallback4Get() {
			@Override
			public void execute(String result) throws Exception {
				handler.sendEmptyMessage(Constant.PROGRESSDIALOG_DISMISS);
			}
		};
		TransactionGetUtil.submit2get(this, url, null, null, callback, callbackError);
	}

	private ACache mCache = null;
	private SharedPreferences preferences = null;
	private boolean isFirstStart = true;

	/**
	 * Releases the password field, any held bitmap and the loading dialog, and resets
	 * Constant.isTishi so its value does not outlive this screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != etPassWord) {
			etPassWord.onDestroy();
		}
		try {
			if (null != obmp) {
				obmp.recycle();
			}
			System.gc();
			Utils.printlnMessage("=======2222=====Bitmap回收========");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Constant.isTishi = false;
		System.gc();
		dismissProgressDialog();
	}

	/**
	 * Asks the page to run NativeCall.goBack() and hand its result to CSII.CanGoBack, which closes
	 * the activity when the answer is "false".
	 */
	protected void back() {
		menu_webview.loadUrl("javascript:NativeCall.androidGetValue(\"CSII.CanGoBack(NativeCall.goBack())\")");
	}

	/**
	 * The WebView is set up on the first resume only; isFirstStart stops later resumes from
	 * reloading the start page.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (isFirstStart) {
			setUpWebView();
			isFirstStart = false;
		}
	}

	/**
	 * Stays "" until the page sends CloseSplashScreen or StartTransition; before that, back
	 * presses close the activity instead of asking the page.
	 */
	public String backFlag = "";
	private final int HARDWARE_ACCELERATED = 0x1000000;

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	private String url = "", deviceId = "", appKey = "", sessionId = "";

	/**
	 * Initialises the share SDK and opens its share panel with the given text as link; SSO
	 * authorisation is turned off, so login goes through the SDK's web flow.
	 */
	private void showShare(String titleWeixin) {
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();

		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		oks.setUrl(titleWeixin);
		// 启动分享GUI
		oks.show(this);
	}

	/**
	 * 回调返回界面退出操作
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 11) {
			finish();
		} else if (resultCode == 1) {
			setResult(1, null);
			finish();
		}
	}

	/**
	 * Pdf文件打开
	 */
	private void downloadPdf(String webUrl) {
		final HttpDownloadSupport downloadSupport = new HttpDownloadSupport(Constant.FileStoreDir);
		String fileName = webUrl.substring(webUrl.lastIndexOf("/") + 1, webUrl.length());
		File root = Environment.getExternalStorageDirectory();
		final File file = new File(root, Constant.FileStoreDir + "/" + fileName);
		final String sdStatus = Environment.getExternalStorageState();
		if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "sdcard不存在，请插入sdcard后重试", Toast.LENGTH_SHORT).show();
			return;
		} else {
			if (file.exists()) {
				Uri path = Uri.fromFile(file);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(path, "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, "请先安装PDF阅读软件", Toast.LENGTH_SHORT).show();
				}
			} else {
				// Only onPostExecute acts; progress, cancellation and errors are ignored, so a
				// failed download shows nothing.
				downloadSupport.startTask(context, webUrl, fileName, new DownloadCallback() {
					@Override
					public void onProgressUpdate(long totalBytes, long downloadBytes) {
					}

					@Override
					public void onCancelled() {
					}

					@Override
					public void onPostExecute() {
						if (file.exists()) {
							Uri path = Uri.fromFile(file);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(path, "application/pdf");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(NewWebViewActivity.this, "请先安装PDF阅读软件", Toast.LENGTH_SHORT).show();
							}
						}
					}

					@Override
					public void onException() {
					}

					@Override
					public void onConnectInitialize(long totalBytes, HttpURLConnection mHttpConnection) {
					}
				});
			}
		}
	}

}
