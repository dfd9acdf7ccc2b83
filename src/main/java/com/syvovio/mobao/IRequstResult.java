package com.syvovio.mobao;

/**
  *<p>文件名: IRequstResult.java</p>
  *<p>Description: 魔宝请求微服务的接口。</p>
*/
public interface IRequstResult {
	public void result(String statusCode,String jsonString);
}
