package com.syvovio.camp.common.modules.gifView;

/**
 * <p>
 * Description:gif图片回调接口，实时刷新动画
 * </p>
 */
public interface GifAction {
	/**
	 * 解码图片完成时的回调函数
	 *
	 * @param parseStatus
	 */
	public void parseOk(boolean parseStatus, int frameIndex);
}
