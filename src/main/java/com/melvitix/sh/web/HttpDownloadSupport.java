/*
 * Downloads a URL into a file obtained from the superclass's getFile, and can resume an earlier
 * partial download. startTask checks the card, keeps the callback, file name and starting offset
 * in fields, and launches a DownloadTask. The task submits itself as a Callable to a single-thread
 * executor, where writeUpdateFile does the blocking HTTP copy. Its AsyncTask background step then
 * just waits on that Future, and onPostExecute reports the outcome on the main thread.
 * curPosition, fileLength and isCancelled are outer fields written from the worker thread and read
 * by callers.
 */
package com.melvitix.sh.web;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 提供http下载支持
 */
public class HttpDownloadSupport extends StorageWriteSupport {

	public static enum ConnectPriority {
		
		//连接时间，读取超时
		Low(2000, 6000), Middle(5000, 30000), High(6000, 60000), SuperHigh(20000, 80000);
		
		/**
		 * Both timeouts are in milliseconds; with High, for example, the connection may take 6000
		 * ms and each read may wait 60000 ms.
		 */
		private int connectionTimeout;
		private int socketTimeout;
		
		ConnectPriority(int connectionTimeout, int socketTimeout) {
			this.connectionTimeout = connectionTimeout;
			this.socketTimeout = socketTimeout;
		}
	}
	
	private boolean downloading;
	private String downloadName;//文件名称
	private long fileLength;//文件总大小
	private long curPosition;//当前下载进度
	/**
	 * This is volatile because the caller sets it while the copy loop reads it on the executor
	 * thread.
	 */
	private volatile boolean isCancelled;//是否下载取消
	private DownloadCallback callback;//下载状态

	//默认高连接配置
	private ConnectPriority connectPriority = ConnectPriority.High;
	
	private String accept;
	
	public HttpDownloadSupport(String folderName) {
		super(folderName);
	}
	
	public HttpDownloadSupport(String folderName, String accept) {
		super(folderName);
		this.accept = accept;
	}
	
	public void setConnectPriority(ConnectPriority connectPriority) {
		this.connectPriority = connectPriority;
	}

	public void startTask(Context ctx, String downloadUrl, String downloadName, DownloadCallback callback) {
		startTask(ctx, downloadUrl, downloadName, 0, callback);
	}
	
	/**
	 * A curPosition above 0 resumes: the request asks for a byte range and the file is appended
	 * to. If the card is missing, a toast is shown and no callback is called.
	 */
	public void startTask(Context ctx, String downloadUrl,
			String downloadName, long curPosition, DownloadCallback callback) {
		if (!isCardMounted()) {
			Toast.makeText(ctx, "error：sdcard不存在", Toast.LENGTH_SHORT).show();
			return;
		}
		this.callback = callback;
		this.downloadName = downloadName;
		this.curPosition = curPosition;
		// This is cleared only in onPostExecute, whether the download succeeded, was cancelled or
		// failed.
		downloading = true;
		DownloadTask task = new DownloadTask(ctx, downloadUrl);
		task.execute(task.getFuture());
	}

	/**
	 * This is the number of bytes in the file so far, counting the resume offset.
	 */
	public double getCurPosition() {
		return curPosition;
	}
	public long getFileLength() {
		return fileLength;
	}

	public void setCancelled(boolean isCancelled) {
		this.isCancelled = isCancelled;
	}
	
	public boolean isDownloading() {
		return downloading;
	}
	
	protected class DownloadTask extends AsyncTask<Future<File>, Long, File>
			implements Callable<File> {

		private Context context;
		private String downloadUrl;
		private Future<File> future;
		private boolean exception;

		public DownloadTask(Context context, String downloadUrl) {
			this.context = context;
			this.downloadUrl = downloadUrl;
			this.exception = false;
		}

		/**
		 * The Future is created once; shutdown after submit still lets the submitted download run,
		 * then lets the thread end.
		 */
		public Future<File> getFuture() {
			if (future == null) {
				ExecutorService executor = Executors.newSingleThreadExecutor();
				future = executor.submit(this);
				executor.shutdown();
			}
			return future;
		}

		@Override
		protected File doInBackground(Future<File>... futures) {
			File file = null;
			try {
				// This blocks until writeUpdateFile returns. A DownloadException arrives wrapped
				// in ExecutionException, and onException then runs on this background thread, not
				// on the UI thread.
				file = futures[0].get();
			} catch (Exception e) {
				e.printStackTrace();
				exception = true;
				callback.onException();
			}
			return file;
		}

		@Override
		protected void onPostExecute(File result) {
			// With neither flag set this reports completion, with only cancellation it reports
			// onCancelled, and after an exception it adds nothing, because onException was already
			// sent.
			if (!isCancelled && !exception) {
				callback.onPostExecute();
			}
			if (isCancelled && !exception) {
				callback.onCancelled();
			}
			downloading = false;
		}

		@Override
		public File call() throws Exception {
			return writeUpdateFile();
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			callback.onProgressUpdate(values[0], values[1]);
		}

		private File writeUpdateFile() throws DownloadException {
			HttpURLConnection conn = null;
			InputStream in = null;
			FileOutputStream out = null;
			try {
				URL url = new URL(downloadUrl);
				conn = connect(url);
				// For example, a curPosition of 1024 sends "bytes=1024-", asking the server for
				// everything from byte 1024 on.
				if (curPosition > 0) {
					conn.setAllowUserInteraction(true);
					conn.setRequestProperty("Range", new StringBuilder("bytes=")
							.append(curPosition).append("-").toString());
				}
				conn.connect();
				// This is -1 when the server gives no length; for a ranged response it is the
				// length of the remaining part.
				long fileTotal = conn.getContentLength();
				// This callback runs on the executor thread, before any body bytes are read.
				callback.onConnectInitialize(fileTotal, conn);
				fileLength=fileTotal;
				in = conn.getInputStream();
				File updFile = getFile(downloadName);
				try {
					// A fresh download deletes any old file first, so stale bytes can't stay at
					// the end.
					if(curPosition==0&&updFile.exists()){
						updFile.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				out = new FileOutputStream(updFile, curPosition > 0);
				byte[] buffer = new byte[2048];
				int numread = -1;
				// read returns -1 at end of stream, which ends the loop; each chunk of up to 2048
				// bytes moves curPosition forward and posts progress to the UI thread.
				while ((numread = in.read(buffer)) > 0) {
					out.write(buffer, 0, numread);
					curPosition+=numread;
					publishProgress(curPosition, fileTotal);
					// Cancellation is checked after the chunk is written, so the file keeps
					// everything read so far and is still returned.
					if (isCancelled) {
						break;
					}
				}
				Log.i(LOG_TAG, new StringBuilder("download total:")
						.append(fileTotal).append(",numread:")
						.append(curPosition).toString());
				return updFile;
			} catch (IOException e) {
				removeFile();
				e.printStackTrace();
				throw new DownloadException(e.getMessage());
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						Log.e(LOG_TAG, e.getMessage(), e);
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						Log.e(LOG_TAG, e.getMessage(), e);
					}
				}
			}
		}

		private HttpURLConnection connect(URL url) throws IOException {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(connectPriority.connectionTimeout);
			conn.setReadTimeout(connectPriority.socketTimeout);
			// The Accept header is sent only when one was given to the constructor.
			if(!TextUtils.isEmpty(accept)){
				conn.setRequestProperty("Accept", accept);
			}
			return conn;
		}

		private void removeFile() {
			File file = getFile(downloadName);
			if (file != null && file.exists()) {
				file.delete();
			}
		}
	}
}
