/*
 * Points at a named folder under the sdcard root, can create it when the object is built, and
 * gives subclasses File objects inside it. It can also empty the folder or remove it. The
 * one-argument constructor always asks for the folder to be created. getFile resolves names
 * against the stored parent, while getSdcardFile goes through getSdcardFilePath with the stored
 * folder name.
 */
package com.melvitix.sh.web;

import android.content.Context;
import android.util.Log;

import java.io.File;

public abstract class StorageWriteSupport extends StorageSupportMeta {

	public static final String LOG_TAG = StorageWriteSupport.class.getName();

	protected Context context;
	
	private String sdcardFolderName;
	private File parent;

	protected StorageWriteSupport() {
	}

	protected StorageWriteSupport(String folderName) {
		this(folderName,true);
	}

	protected StorageWriteSupport(String folderName, boolean createOnInit) {
		sdcardFolderName = folderName;

		// parent is only assigned when the card is mounted; otherwise it stays null. The folder
		// is only created when createOnInit is true.
		if (isCardMounted()) {

			try {

				// Example: folderName "logs" gives the sdcard's absolute path plus "/logs"; mkdirs
				// also creates any missing intermediate folders.
				parent = new File(sdcard.getAbsolutePath() + "/" + folderName);

				if (createOnInit && !parent.exists()) {
					if (parent.mkdirs())
						Log.v(LOG_TAG, "create parent path "
								+ parent.getAbsolutePath() + " successful");
				}

			} catch (Exception e) {
				Log.e(LOG_TAG, "init StorageWriteSupport error:", e);
			}

		} else {
			Log.i(LOG_TAG, "sdcard not mounted,ignore");
		}
	}

	/**
	 * If parent was never set, File treats the name as a path of its own rather than one inside
	 * the folder.
	 */
	protected File getFile(String filename)  {
		File file = new File(parent, filename);
		return file;
	}

	public File getSdcardFile(String filename) {
		return new File(getSdcardFilePath(filename));
	}

	public String getSdcardFilePath(String filename) {

		return getSdcardFilePath(sdcardFolderName, filename);

	}

	protected class StorageException extends RuntimeException {

		private static final long serialVersionUID = -6476414514112045348L;

		public StorageException() {
			super();
		}

		public StorageException(String s) {
			super(s);
		}

		public StorageException(String s, Throwable throwable) {
			super(s, throwable);
		}

		public StorageException(Throwable throwable) {
			super(throwable);
		}
	}
	
	/**
	 * 删除文件夹
	 */
	public void deleteFolder() {
		// Only plain files are deleted first, and File.delete removes only empty directories, so a
		// folder with subfolders stays in place.
		try {
			File[] files = parent.listFiles();
			if (files != null) {
				for (File  f : files) {
					if (f.isFile()) {
						f.delete();
					}
				}
			}
			parent.delete();
		}catch(Exception e) {
			e.printStackTrace();
		}	
	}

	/**
	 * 删除文件夹里面的文件
	 */
	public void deleteAllFiles() {
		// Removes only direct plain files, keeping the folder and its subfolders; a failed single
		// delete is not reported.
		try {
			File[] files = parent.listFiles();
			if (files != null) {
				for (File  f : files) {
					if (f.isFile()) {
						f.delete();
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
