/*
 * Shared values for the payment flow: activity result codes from 0x5001 to 0x5019, each used once
 * and not declared in numeric order, the pay-mode URLs, and the HTTP method names, timeout and
 * status code that PayHttpNetTask uses. The URL fields and Tag are not final, so code can reassign
 * them at run time.
 */
package com.syvovio.pay.net;

/**
 * 存储常量和公共参数
 */
public class Constant {

	// 支付成功
	public static final int RESULT_CODE_SUCCESS = 0x5001;

	// 取消支付
	public static final int RESULT_CODE_CANCELLED = 0x5002;

	// 数据格式不对
	public static final int RESULT_CODE_DATA_FORMAT_ERROR = 0x5003;

	// 网络连接超时
	public static final int RESULT_CODE_NETWORK_ERROR = 0x5004;

	// 交易已发起，请点击确定再查询一次确认,微信支付独有的返回
	public static final int RESULT_CODE_PAY_RESULT_UNKNOWN = 0x5005;

	// 得到支持的支付方式数据
	public static final int RESULT_CODE_GET_PAYTYPE_SUCCESS = 0x5006;

	// 获取支付方式失败
	public static final int RESULT_CODE_GET_PAYTYPE_FAIL = 0x5007;
	
	// 用户未安装支付宝快捷版本
	public static final int RESULT_CODE_ALIPAY_NOT_INSTALL=0x5012;
	
	//阿里支付时，多次连续调用
	public static final int RESULT_CODE_ALIPAY_IS_HANDLEING=0x5013;
	
	//用户支付宝快捷支付时点击退出按钮，支付被取消
	public static final int RESULT_CODE_ALIPAY_CANCEL=0x5014;
	
	//用户支付宝快捷支付时，连接网络失败
	public static final int RESULT_CODE_ALIPAY_NETWORK_FAIL=0x5015;
	
	//用户支付宝快捷支付时，支付失败
	public static final int RESULT_CODE_ALIPAY_PAY_FAIL=0x5016;
	
	//用户支付宝快捷支付时，结果未知
	public static final int RESULT_CODE_ALIPAY_UNKNOWN=0x5017;
	
	//cloud.pay.getpaytype时发现金额为空
	public static final int RESULT_CODE_MONEY_FAIL=0x5018;
	
	//获取签名地址失败
	public static final int RESULT_CODE_GET_SIGN_URL_FAIL=0x5011;
	
	//icbc支付失败
	public static final int RESULT_CODE_ICBC_PAY_FAIL= 0x5010;
	
	//sign失败
	public static final int RESULT_CODE_SIGN_FAIL=0x5008;
	//wx支付
	public static final int RESULT_CODE_WXPAY = 0x5019 ;
	
	//正式环境（应用按其配置设置）
	public static String PAY_CFG_URL_FORMAL = "https://pay-api.payservice.example/v1/pay/modes";
	
	/**
	 * Pay-mode URL for the test environment; the one above is for production.
	 */
	public static String PAY_CFG_URL_TEST = "https://tpayapi.payservice.example/v1/pay/modes";

	/**
	 * ICBC success sits apart from RESULT_CODE_ICBC_PAY_FAIL (0x5010) but fits the same numbering.
	 */
	public static final int RESULT_CODE_ICBC_PAY_SUCCESS = 0x5009;


	// =====URL===================
	public static final String HTTP_GET = "GET";

	/**
	 * PayHttpNetTask compares its type to these with equals, so the spelling and case must match
	 * exactly.
	 */
	public static final String HTTP_POST = "POST";

	public static String Tag = "payTag";

	// 超时10秒
	public static final int HTTP_RUNTIME = 10000;

	/**
	 * PayHttpNetTask treats only 200 as success; HTTP_RUNTIME above, 10000 ms, is its connect and
	 * read timeout.
	 */
	public static final int HTTP_OK = 200;

	public static final int HTTP_ERR = 204;

}
