/*
 * Declares the events a download reports: connection opened, progress after each chunk,
 * cancellation, failure and completion.
 */
package com.melvitix.sh.web;

import java.net.HttpURLConnection;

/**
 * 下载文件状态回调
 */
public interface DownloadCallback {
	
	/**
	 * 每块数据下载完成后，进度更新
	 * @param cur: 当前下载进度
	 * @param total: 总数
	 */
	public void onProgressUpdate(long cur, long total);
	
	/**
	 * 下载被取消
	 */
	public void onCancelled();
	/**
	 * http连接成功
	 * @param fileLength
	 * @param conn
	 */
	public void onConnectInitialize(long fileLength, HttpURLConnection conn);
	
	/**
	 * 网络或存储读写异常
	 */
	public void onException();
	
	/**
	 * 下载完成
	 */
	public void onPostExecute();
	
	
	/**
	 * Adatper gives empty bodies for every event, so callers can subclass it and override only the
	 * ones they need.
	 */
	class Adatper implements DownloadCallback {

		@Override
		public void onProgressUpdate(long cur, long total) {
		}

		@Override
		public void onCancelled() {
		}

		@Override
		public void onConnectInitialize(long fileLength, HttpURLConnection conn) {
		}

		@Override
		public void onException() {
		}

		@Override
		public void onPostExecute() {
		}
	}
}
