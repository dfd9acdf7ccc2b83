package com.syvovio.chmobile.intf.net;

/**
 * H5页面支持的网络信息接口
 *
 */

public interface IChNativeNet {
	/**
	 * 返回当前网络类型
	 * */
	public String getNetWorkType();
	
	/**
	 * 当前网络是否可用
	 * */
	public void isNetWorkAvailable(String successKey,String failKey);
	
	/**
	 * 发送网络请求
	 * */
	public void networkRequest(int timeout,String method,String data,String dataCharset,String header,String contentType,String url,String successKey,String failKey);
}
