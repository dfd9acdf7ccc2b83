/*
 * Adds nothing to the kcore file helper; the constructor only forwards the context.
 */
package com.syvovio.camp.product.approval.utils;

import android.content.Context;

/**
 * 按文件类型打开文件：与kcore的FileHelper为同一实现
 */
public class FileHelper extends com.syvovio.camp.kcore.modules.files.FileHelper {

	public FileHelper(Context context) {
		super(context);
	}
}
