/*
 * Forwards each request helper to SysUtil unchanged, so any change to SysUtil's headers or HTTP
 * client also applies here and to the fca ToolUtils that extends this class.
 */
package com.syvovio.camp.product.approval.utils;

import com.syvovio.camp.common.utils.SysUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;

/**
 * 审批模块请求工具：与SysUtil的公共请求参数为同一实现
 */
public class ToolUtils {

	/** 带公共请求头的参数 */
	public static RequestParams getParams() {
		return SysUtil.getRequestParams();
	}

	/** 带公共请求头、以json为请求体的参数 */
	public static RequestParams getLoginJsonParams(String json) {
		return SysUtil.getJsonParams(json);
	}

	public static HttpUtils getHttpUtils() {
		return SysUtil.getHttpUtils();
	}
}
