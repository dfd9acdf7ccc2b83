/*
 * Gives subclasses the external storage root, captured once at construction, plus helpers to check
 * mount state and build paths under it. MIMETYPE is the APK package type.
 */
package com.melvitix.sh.web;

import android.os.Environment;

import java.io.File;

public abstract class StorageSupportMeta {

	protected static final String MIMETYPE = "application/vnd.android.package-archive";
	protected File sdcard;

	public StorageSupportMeta() {
		super();
		this.sdcard = Environment.getExternalStorageDirectory();
	}
    /**
     * 检查外部存储卡是否存在
     */
	public boolean isCardMounted() {
		String state = Environment.getExternalStorageState();
		return (state.equals(Environment.MEDIA_MOUNTED));
	}
    /**
     * 取目录下文件
     * @param folder
     * @param fileName
     */
	public File getSdcardFile(String folder, String fileName) {
		return new File(getSdcardFilePath(folder, fileName));
	}
    /**
     * 取目录下文件路径
     * @param folder
     * @param fileName
     */
	public String getSdcardFilePath(String folder, String fileName) {
		// Joins the parts with "/" and does not check whether the folder or file exists.
		return sdcard.getAbsolutePath() + "/" + folder + "/" + fileName;
	}
}
