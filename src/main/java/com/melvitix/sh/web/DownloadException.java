/*
 * Checked exception for a failed download, carrying only a message.
 */
package com.melvitix.sh.web;

/**
 * 下载失败
 */
public class DownloadException extends Exception {
	private static final long serialVersionUID = 1L;

	public DownloadException(String message) {
		super(message);
	}
}
