/*
 * Bridge object meant to be exposed to a WebView's JavaScript; each @JavascriptInterface method
 * can be called from the page. The page reads order data (pay modes, bill, amount, order number)
 * from the hosting CHPayCfgActivity and picks a payment channel. Each channel method sets the
 * activity's payType, reads the bill string, takes its signurl, rebuilds the bill with a payment
 * field and passes both to that channel's class. initShareData must run before getShareData or
 * putShareData can reach a preferences file; until then they return "" and false.
 */
package com.syvovio.pay.intf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.syvovio.mobao.MoBaoPay;
import com.syvovio.pay.CHPayCfgActivity;
import com.syvovio.pay.net.Constant;
import com.syvovio.pay.payali.AliPay;
import com.syvovio.pay.payicbc.ICBCPay;
import com.syvovio.pay.paywx.WXPay;
import com.syvovio.pay.utils.L;

import org.json.JSONObject;

public class CHMobileNative {
	private static final String LTag = "CHMobile";
	private WebView wb;
	/**
	 * Most methods cast this to CHPayCfgActivity, so any other context type makes those calls
	 * throw ClassCastException.
	 */
	private Context mContext;
	/**
	 * Stays null until initShareData runs; after that it is never replaced.
	 */
	private SharedPreferences shareData=null;

	public CHMobileNative(WebView _wb, Context _context) {
		wb = _wb;
		mContext = _context;
	}

	/**
	 * Behaves like the two-argument constructor; token is not stored.
	 */
	public CHMobileNative(WebView view, Context context,String token) {
		wb = view;
		mContext = context;
	}

	@JavascriptInterface
	public int getWindowWidth() {
		L.i(LTag, "Method getWindowWidth called");
		// View size in pixels as laid out; it is 0 if the WebView has not been laid out yet.
		return wb.getWidth();
	}

	@JavascriptInterface
	public int getWindowHeight() {
		L.i(LTag, "Method getWindowHeight called");
		return wb.getHeight();
	}

	@JavascriptInterface
	public void showSomething(String words) {
		L.i(LTag, "Method showSomething called");
		Toast.makeText(mContext, words, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 跳转到某一个页面
	 * 
	 * @param className
	 *            class name
	 */
	@JavascriptInterface
	public void startPage(String className) {
		// className must be a fully qualified class name; if it cannot be found, only a stack
		// trace is printed and no page opens.
		L.i(LTag, "Method startPage called");
		try {
			Class<?> clazz = Class.forName(className);
			Intent intent = new Intent(mContext, clazz);
			mContext.startActivity(intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 跳转到某一个页面,同时传一个参数
	 * 
	 * @param className
	 *            class name
	 * @param data
	 *            data
	 */
	@JavascriptInterface
	public void startPage(String className, String data) {
		L.i(LTag, "Method startPage called");
		try {
			Class<?> clazz = Class.forName(className);
			Intent intent = new Intent(mContext, clazz);
			// The page reads this string from the extra named "data".
			intent.putExtra("data", data);
			mContext.startActivity(intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 退出当前的页面
	 */
	@JavascriptInterface
	public void finishPage() {
		// Finishes without setting a result, so the caller gets whatever result was set before.
		L.i(LTag, "Method finishPage called");
		((CHPayCfgActivity) mContext).finish();
	}

	/**
	 * 有返回值
	 */
	@JavascriptInterface
	public void finishPageForResult() {
		L.i(LTag, "Method finishPageForResult called");
		CHPayCfgActivity mainAct = (CHPayCfgActivity) mContext;
		Intent mIntent = new Intent();
		// 设置结果，并进行传送
		mainAct.setResult(0, mIntent);
		mainAct.finish();
	}

	/**
	 * 得到请求支付方式的返回值
	 */
	@JavascriptInterface
	public String getPayCfg() {
		String payCfg = ((CHPayCfgActivity) mContext).getPayCfg();
		L.i(LTag, "payCfg=" + payCfg);
		// 没有可用的支付方式时结束页面
		if (TextUtils.isEmpty(payCfg) || "[]".equals(payCfg)) {
			L.i(LTag, "得到的payCfg=" + payCfg);
			Activity act = ((CHPayCfgActivity) mContext);
			act.setResult(Constant.RESULT_CODE_GET_PAYTYPE_FAIL);
			act.finish();
		}

		return payCfg;
	}

	/**
	 * 得到支付单
	 * 
	 * @return
	 */
	@JavascriptInterface
	public String getPayInfo() {
		L.i(LTag, "Method getPayInfo called");
		String payInfo = ((CHPayCfgActivity) mContext).getBill();
		L.i(LTag, "payInfo=" + payInfo);
		return payInfo;
	}

	/**
	 * 得到支付金额
	 * 
	 * @return
	 */
	@JavascriptInterface
	public String getPayAccount() {
		L.i(LTag, "Method getPayAccount called");
		// The activity's amount is in hundredths; for example 1234 gives 12.34f and "12.34", and
		// 100 gives "1.0".
		float amount = ((CHPayCfgActivity) mContext).gerAmount() / 100f;
		String payAccount = String.valueOf(amount);
		L.i(LTag, "payAccount=" + payAccount);
		return payAccount;
	}

	/**
	 * 得到支付单
	 * 
	 * @return
	 */
	@JavascriptInterface
	public String getPayOrder() {
		L.i(LTag, "Method getPayOrder called");
		String payOrder = ((CHPayCfgActivity) mContext).getOrderNub();
		L.i(LTag, "payOrder=" + payOrder);
		return payOrder;
	}

	/**
	 * 支付宝支付
	 */
	@JavascriptInterface
	public void zfbPay() {
		// The signurl is read from the original bill before addPayType runs, because the rebuilt
		// bill keeps only five fields and drops signurl; a missing signurl yields "" and payment
		// still starts.
		CHPayCfgActivity chpay = (CHPayCfgActivity) mContext;
		// 将payType 更新成alipay 代表支付宝
		chpay.payType = "alipay";
		// 存储bill
		String bill = chpay.getBillString();
		// 得到signurl
		String signUrl = getSignUrl(bill);
		// 将原有的bill添加一个字段
		bill = addPayType(bill, "alipay");
		// addPayType returns null on a bill without the required fields; payment is then skipped
		// with no result set, though payType has already changed.
		if (bill == null) {
			return;
		}
		new AliPay().startAliPay(chpay, bill, signUrl);
	}

	/**
	 *  微信支付
	 */
	@JavascriptInterface
	public void wxPay() {
		CHPayCfgActivity chpay = (CHPayCfgActivity) mContext;
		// 将payType 更新成wxpay 代表微信
		chpay.payType = "wxpay";
		// 存储bill
		String bill = chpay.getBillString();
		// 得到signurl
		String signUrl = getSignUrl(bill);
		// 将原有的bill添加一个字段
		bill = addPayType(bill, "wxpay");
		if (bill == null) {
			return;
		}
		new WXPay().startWXPay(chpay, bill, signUrl);
	}

	/**
	 * icbc支付
	 */
	@JavascriptInterface
	public void icbcPay() {
		CHPayCfgActivity chpay = (CHPayCfgActivity) mContext;
		// Unlike the payment field "icbc" written into the bill, payType here is "icbcpay".
		chpay.payType = "icbcpay";
		// 存储bill
		String bill = chpay.getBillString();
		// 得到signurl
		String signUrl = getSignUrl(bill);
		// 将原有的bill添加一个字段
		bill = addPayType(bill, "icbc");
		if (bill == null) {
			return;
		}
		// 开始支付、
		new ICBCPay().icbcPay(chpay, bill, signUrl);
	}

	/**
	 * 手机版魔宝支付
	 */
	@JavascriptInterface
	public void moboPay() {
		L.i(LTag, "Method moboPay called");
		//进到此方法说明选择的是魔宝支付
		CHPayCfgActivity activity = (CHPayCfgActivity) mContext;
		// payType is "mobaopay", while the bill's payment field is "mobao".
		activity.payType = "mobaopay";
		//获得bill
		String bill = activity.getBillString();
		//获得签名的url
		String signUrl = getSignUrl(bill);
		//添加paytype到bill
		bill=addPayType(bill, "mobao");
		if (bill == null) {
			return;
		}
		new MoBaoPay().startPay(activity, bill, signUrl);
	}

	/**
	 * 传过来的bill是{} 需要添加paytype变成{}
	 * @param bill  传过来的bill
	 * @param payType  支付类型
	 */
	private String addPayType(String bill, String payType) {
		L.i("测试","转化前bill是"+bill);
		JSONObject json_pay_ment = null;
		try {
			// Output keeps only amount (must be an int), display (must be an object), order_no,
			// payment and extras; for example
			// {"amount":100,"display":{},"order_no":"A1","signurl":"u"} becomes those first three
			// plus "payment":"alipay". A missing extras gives a null value, which org.json leaves
			// out of the object.
			json_pay_ment = new JSONObject();
			JSONObject jb = new JSONObject(bill);
			json_pay_ment.put("amount",jb.getInt("amount"));
			json_pay_ment.put("display",jb.getJSONObject("display"));
			json_pay_ment.put("order_no", jb.getString("order_no"));
			json_pay_ment.put("payment", payType);
			json_pay_ment.put("extras", jb.optJSONObject("extras"));
		} catch (Exception e) {
			e.printStackTrace();
			// Any missing required key or a bill that is not JSON ends here.
			return null;
		}
		L.i("测试","转化完成后的bill是"+json_pay_ment.toString());
		return json_pay_ment.toString();
	}

	/**
	 * 通过bill获取signurl
	 * @param bill
	 * @return
	 */
	private String getSignUrl(String bill) {
		String signUrl = "";
		try {
			JSONObject jb = new JSONObject(bill);
			// Invalid JSON or a missing key leaves signUrl as "".
			signUrl = jb.getString("signurl");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return signUrl;
	}

	/**
	 * 初始化数据表名
	 */
	@JavascriptInterface
	public void initShareData(String dbName) {
		L.i(LTag, "Method initShareData called");
		// Only the first call opens a file; later calls with another dbName keep the first one.
		if(shareData==null){
			shareData=mContext.getSharedPreferences(dbName, mContext.MODE_PRIVATE); 
		}
	}

	@JavascriptInterface
	public String getShareData(String key) {
		L.i(LTag, "Method getShareData called");
		String res="";
		if(shareData!=null){
			// A missing key gives "".
			res=shareData.getString(key,"");
		}
		return res ;
	}

	@JavascriptInterface
	public boolean putShareData(String key,String value) {
		L.i(LTag, "Method putShareData called");
		boolean res=false;
		if(shareData!=null){
			SharedPreferences.Editor editor=shareData.edit();
			editor.putString(key,value);
			// commit writes synchronously; its boolean result is ignored, so true only means the
			// preferences were initialised.
			editor.commit();
			res=true;
		}
		return res;
	}
	
	/***
	 * 在控制台打印日志
	 * 
	 * @param tag  tag  Tag
	 * @param Ls      要打印的信息
	 * 
	 */
	@JavascriptInterface
	public void cL(String tag,String Ls) {
		L.i(LTag, "Method cL called");
		// The page chooses the tag, so its messages appear under their own tag in the log.
		L.i(tag, Ls);
	}

}
