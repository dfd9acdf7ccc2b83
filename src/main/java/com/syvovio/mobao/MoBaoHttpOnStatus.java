package com.syvovio.mobao;

/**
  *<p>文件名: MoBaoHttpOnStatus.java</p>
  *<p>Description: 访问网络任务的状态监听</p>
*/
public interface MoBaoHttpOnStatus {
	/** 开始访问 */
	public void onStart();
	/** 访问结果 */
	public void onResult(String result);
}
