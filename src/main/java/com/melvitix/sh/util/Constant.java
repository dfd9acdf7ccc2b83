/*
 * Holds app-wide values in static fields: service base URLs, the user agent built from the channel
 * id, network timeouts, integer codes for Handler messages and JavaScript bridge events, and
 * six-digit server result codes. Many fields are public and non-final, so they also act as shared
 * mutable state that any class can read or overwrite, such as the login flags, the token string,
 * the cookie and the session map. Component reads JSonError from here to find the error text in a
 * server reply.
 */
package com.melvitix.sh.util;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class Constant {
	public static final String channelId = "MBL.ANDROID"; // 请求方的身份标识

	/*手机银行地址*/
	public static String Http_Url = "https://m.mobilebank.example/bweb/";
	/*产品特点服务地址*/
	public static String Prodtrait_Url = "http://10.240.84.29:9088/";
		/*CSII-MOBILE-EBANK MBL.ANDROID*/
	public static final String strUserAgent = "CSII-MOBILE-EBANK "+channelId;	
	/**
	 * REQUESTCODE and FINISH_CODE are both 1, so a receiver comparing against one also matches the
	 * other.
	 */
	public final static int REQUESTCODE = 1;
	public final static int RESULTCODE = 2;
	public final static int RESULTCODE2 = 3;
	public final static int FINISH_CODE = 1;
	public final static int FINISH_id = 4;
	public static final int SOCKET_TIMEOUT = 200000;// 设置等待数据超时时间200秒钟
	public static final int CONNECTION_TIMEOUT = 120000;// 设置连接超时为120秒
	/**
	 * Selects the HTTP method: 1 is GET and 2 is POST.
	 */
	public static final int METHOD_GET = 0x01;
	public static final int METHOD_POST = 0x02;
	public static final String getNewTokenName= "getNewTokenName.do";//更新新令牌的方法名
	public static final String str_OTPPreAuthenticate="OTPPreAuthenticate.do";//预认证方法名
	public static final String test="aaa.do";
	public static final boolean REQUESTHTTPS = true;
	public static final boolean isIgnoreC = true;
	public static final boolean isSMS = false;//是否验证发送短信的返回结果
	public static final int CURR_THEME_INDEX = 0x01;
	public static final int SHOW_BACK_FUNCTION = 411;
	public static final int HIDE_BACK_FUNCTION = 0x0004;

	/**
	 * Empty until set at runtime; code that reads these before they are assigned gets an empty
	 * string.
	 */
	public static String FileStoreDir="";
	public static String Samples_Dir = "";
	public static boolean isNeedLog=true;
	// 弹出的HUD携带msg
	public static final int UPDATE_UI = 0x0074;

	public static String MobilePhone = "";

	public static int intjjkId = 0x0000;
	public static int WEB_JS_SEED_FACTURER=10100;

	// 关闭启动画面的补间动画
	public final static int TRANSITIONS_ANIMATION = 0x00000011;
	// 关闭首页的弹出框
	public final static int CLOSE_LOADING_SCREEN = 0x00000010;
	// 关闭密码键盘
	public final static int CLOSE_PASSOWRD_KEYBOARD = 0x0000000E;

	// 打开密码键盘
	public final static int OPEN_PASSOWRD_KEYBOARD = 0x0000000C;

	// 模拟屏幕不同坐标的点击事件,具体坐标写死在activity中
	public final static int ANALOG_TOUCH_EVENT = 0x0000000F;

	// 处理ProgressDialog
	public final static int PROGRESSDIALOG_SHOW = 0x00000005;
	/**
	 * The show and dismiss codes are 5 and 6; a Handler tells them apart by Message.what.
	 */
	public final static int PROGRESSDIALOG_DISMISS = 0x00000006;
	// 密码弹出框
	public static int passwordId = 0x0000;
	public static int passwordIds = 0x0000;
	// 处理弹出提示框的消息事件集合
	public final static int DIALOG_ALERT = 0x00000007;
	/**
	 * DATE_DIALOG_ID and AD_VISIABLE_ITEM both equal 9, so a receiver comparing Message.what
	 * cannot tell them apart.
	 */
	public final static int DIALOG_CONFIRM = 0x00000008;
	public final static int DATE_DIALOG_ID = 0x00000009;
	public final static int DATAPICKER_SHOW = 0x00000028;
	public final static int AD_VISIABLE_ITEM = 0x00000009;
	public final static int CLOSE_KEYBOARD = 0x00000032;
	public final static int LOGIN_KEYBOARD_NOTIFY = 0x00000027;
	// 分享到微信
	public final static int DIALOG_SHAREWEIXIN = 0x00000340;
	// 展翼菜单
	public final static int DIALOG_ZYMenu = 0x00000341;
	public final static int WEB_JS_DEPOSIT_CALCULATOR=31;
	// webview WEB_JS_ transation
	public final static int WEB_JS_GET_DATA = 21;

	public final static int WEB_JS_POST_DATA = 20;

	// WebView 执行JS返回事件
	public final static int WEB_JS_BACK = 19;

	// 移除启动时的缓冲页
	public final static int REMOVE_TRANSITIONS_VIEW = 18;
	// 设置title
	public final static int WEB_JS_SET_TITLE = 45;

	public final static int WEB_JS_SET_PHONE = 46;

	public final static int WEB_JS_SET_LOGINSTATU = 1224;

	public final static int WEB_JS_SET_NFBSTUS = 88;

	public final static int DIALOG_BUTTON_CONFIRM = 41;

	public final static int WEB_JS_SET_DATEPICKER = 48;

	public final static int DIALOG_BUTTON_CANNCEL = 42;
	

	// webView 打开浏览器
	public final static int WEB_JS_OPEN_WEBSITE = 43;

	// 打电话
	public final static int CALLPHONE = 44;

	/**
	 * The native bridge codes run consecutively from 22 to 30, while 19, 20, 21 and 31 are
	 * declared in the lines around them.
	 */
	public final static int WEB_JS_NATIVE_SETTITLE = 22;
	public final static int WEB_JS_NATIVE_TOAST = 23;
	public final static int WEB_JS_NATIVE_ALERT = 24;
	public final static int WEB_JS_NATIVE_CONFIRM = 25;
	public final static int WEB_JS_NATIVE_SENDREQUEST = 26;
	public final static int WEB_JS_NATIVE_GETACTIONID = 27;
	public final static int WEB_JS_NATIVE_GETUSERINFO = 28;
	public final static int WEB_JS_NATIVE_AUTHENTICATE = 29;
	public final static int WEB_JS_NATIVE_PHONENUMBER = 30;
	
	public static int _str_rg=0;
	
	/**
	 * Shared Intent slots that are null until some code stores one; they stay set until
	 * overwritten.
	 */
	public static Intent intent = null;
	public static Intent intents=null;
	
	/**
	 * Token, cookie and session data live in static fields for the whole process and start empty.
	 */
	public static String str_token="";
	public static String _AuthenticateType = "";
  
	
	public static String errthing = "";
	public static String _UserTokenType = "";
	public static String str_Content="";
	public static final int AnimIsOver =0x0001995;

	public static String code ="";
	/**
	 * Unlike the other strings here, messageID starts as null, not empty, so callers must check
	 * for null.
	 */
	public static String messageID;
	public static final int DIALOG_OPEN_TREATY = 1228;
	public static final int DIALOG_CLOSE_TREATY = 1299;
	public static final int DIALOG_SHOWPRODTRAIT = 1300;
	public final static int WEB__GOBACKOTHER = 0x000000C7;
	// Cookie
		public static String strCookie = "";
	// 展翼首页不同菜单按钮事件的index
	public final static int PAGE_MENU_MAX_SIZE = 0x00000010;
	// 展翼首页不同菜单按钮事件的index
	public final static int OTHER_PAGE_MENU_MAX_SIZE = 0x00000010;
	public final static int PAGE_MENU_MOBILE_MAX_SIZE = 0x00000008;
	public static final String SHAREDPREFERENCES_CONFIG = "app_config";
	
	public final static int LBS_SETLOCATION_ICON=0x00000021;
	public final static int LBS_DRAW_MARKERS=0x00000022;
	public final static int LBS_ROUTE_START=0x00000023;
	public final static int LBS_ROUTE_END=0x00000024;
	public final static int LBS_LIST_PULL_REFRUSH=0x00000025;
	public final static int LBS_LIST_PAGE_REFRUSH=0x00000026;
	public final static int WEB_JS_SEED_HUAWEIACCOUNT=1229;
	/**
	 * 0x4e4 is 1252, written in hex unlike its decimal neighbours.
	 */
	public final static int WEB_JS_SEED_NFBSTUS=0x000004e4;
	public final static int WEB_JS_SEED_STATU=1223;
	public final static int WEB_JS_SEED_PHONE=1222;
	public final static int WEB_JS_OPEN_PDF=0x0000002e;
	/**
	 * Null until an account JSON object is stored.
	 */
	public static JSONObject Accountobject=null;
	public static String str_json="";
	public static boolean isVx=false;
	/**
	 * A plain HashMap shared by every class; its entries persist until removed or until the
	 * process ends.
	 */
	public static HashMap<String, String> SessionMap = new HashMap<String, String>();
	
	public static int menucaidanId=0x00000000;
	
	/**
	 * The leading zeros do not change the value: this is 0x51, which is 81.
	 */
	public final static int DIALOG_CONFIRMOK = 0x0000000051; 
	public final static int DIALOG_CONFIRM_PHONE = 1225;
	
	/**
	 * Server result codes are six-digit strings, so compare them with equals rather than ==.
	 * 000000 marks success, and the 99999x family marks the failures named in each comment.
	 */
	public static final String HTTP_POST_WRONG_INVALID_USER = "999990";//无效用户:非法app或是非法方法
	public static final String HTTP_POST_WRONG = "999999";//系统异常
	public static final String HTTP_POST_RIGHT = "000000";//正确操作
	public static final String HTTP_POST_WRONG_NOT_ENOUGH_RIGHTS = "999991";//权限不够
	public static final String HTTP_POST_WRONG_INPUT_MISTAKE_TOKEN = "999992";//令牌短信输入错误
	public static final String HTTP_POST_WRONG_TRS_MISTAKE = "999993";//交易失败
	public static final String HTTP_POST_WRONG_pe_submit_failed = "999994";//后台超时
	public static final String HTTP_POST_WRONG_SECURITY_INPUT_TIMEOUT = "999995";//密码控件超时
	
	public static boolean isTishi =false;

	public static boolean mainFlag=true;
	public static ArrayList<String> AuthorityList =new ArrayList<String>();
	
	public static int ThemeState=0;
	public static int bgId = 0x00000000;
	public static boolean bgflag=false;//登录网银标识
	public static int loginId=0x00000000;
	/**
	 * Key under which Component.arrangeUIForLoginOut looks for the error text in a server reply;
	 * it is non-final, so reassigning it changes that lookup.
	 */
	public static String JSonError = "jsonError";
	public static boolean flag=true;
	public static boolean delayUpdate = true;
	public static boolean isLogin=false;//判断登录
	public static boolean isRefresh=true;//判断页面刷新
	public static boolean isFreshToken=true;//令牌申请扫码页面刷新

	public static String appVersion="";
	/**
	 * Null until some code creates the list; adding to it before then throws NullPointerException.
	 */
	public static ArrayList<Activity> activityList = null;
	/**
	 * Both start at 0 until assigned.
	 */
	public static int HTTP_GET_RESPONSE_CODE =0;
	public static int HTTP_POST_RESPONSE_CODE =0;
	public static boolean isMobileLife=false;//开门关门来自手机生活调用存储过程标识
	public static boolean inBank=false;//我们银行调用存储过程标识
	public final static int WEB_SHOW_LOADDATA=111112;
	 /**
	  * Same file name as SHAREDPREFERENCES_CONFIG, so both names open one preferences file.
	  */
	 public static final String SharedpreferencesConfig = "app_config";
	 
	 //信息反馈相关
	 public final static int WEB_JS_SEED_SYVOVIO_USERINFO=0x0000050a;
	 /**
	  * Equal to WEB_JS_SEED_SYVOVIO_USERINFO (0x50a, 1290), so a receiver cannot tell the two
	  * apart by Message.what.
	  */
	 public final static int WEB_JS_SEED_SESSIONID=0x0000050a;
}
