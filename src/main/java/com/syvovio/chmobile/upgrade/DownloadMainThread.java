/*
 * Coordinates a download: run() reads the remote size, starts DownloadChildThread workers over one
 * block, then polls the children's static byte total once per second to compute a percentage. It
 * stops when every child reports finished or when the percentage stays unchanged for 30 checks,
 * then reports the result through the optional JS callback with the stored success and fail keys.
 * A non-positive size or any exception ends the run with a false result instead.
 */
package com.syvovio.chmobile.upgrade;

import android.util.Log;

import com.syvovio.chmobile.intf.io.ChNativeIO;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class DownloadMainThread extends Thread
{
  private int blockSize = 0;

  private int fileSize = 0;

  private int downProgress = 0;

  private int progressMark = 0;

  private int sameDownProgressCount = 0;

  private int threadNum = DOWNLOAD_THREAD_SIZE;

  private String urlStr = "";

  private String fileName = "";
  private ChNativeIO.IJSCommonCallback jsCallback = null;
  private String successKey = "";
  private String failKey = "";
  private static final int DOWNLOAD_THREAD_SIZE = 1;


  public DownloadMainThread(String urlStr, String fileName)
  {
    System.out.println("下载路径：" + urlStr);
    System.out.println("保存路径：" + fileName);
    this.urlStr = urlStr;

    this.threadNum = DOWNLOAD_THREAD_SIZE;
    this.fileName = fileName;
  }

  public DownloadMainThread(String urlStr, String fileName, String successKey, String failKey, ChNativeIO.IJSCommonCallback jsCallback)
  {
    System.out.println("下载路径：" + urlStr);
    System.out.println("保存路径：" + fileName);
    this.urlStr = urlStr;
    this.threadNum = DOWNLOAD_THREAD_SIZE;
    this.fileName = fileName;
    this.successKey = successKey;
    this.failKey = failKey;
    this.jsCallback = jsCallback;
  }

  public void run()
  {
    // The child byte counter is static, so it is cleared here before new children add to it.
    DownloadChildThread.downloadSize = 0;
    boolean finished = false;
    DownloadChildThread[] dlds = new DownloadChildThread[this.threadNum];
    try {
      URL url = new URL(this.urlStr);
      URLConnection conn = url.openConnection();

      System.out.println("url is:" + url);

      // getContentLength() returns -1 when the server sends no length, which sends control to the
      // else branch.
      this.fileSize = conn.getContentLength();
      if (conn instanceof HttpURLConnection) {
        ((HttpURLConnection) conn).disconnect();
      }
      if (this.fileSize > 0)
      {
        // With threadNum fixed at 1, blockSize equals fileSize, and the single child requests
        // bytes 0 to fileSize.
        this.blockSize = (this.fileSize / this.threadNum);
        File file = new File(this.fileName);
        for (int i = 0; i < this.threadNum; i++) {
          DownloadChildThread dl = new DownloadChildThread(url, file, 0, this.blockSize);
          dl.setName("Thread" + i);
          dl.start();
          dlds[i] = dl;
        }

      }
      else
      {
        System.out.println("读取服务器 总大小有误，不启动下载!");
        if (jsCallback != null) {
          jsCallback.callbac(successKey, failKey, false, "读取服务器 总大小有误，不启动下载!");
        }
        return;
      }

      while (!finished)
      {
        finished = true;

        for (int i = 0; i < dlds.length; i++) {
          if (!dlds[i].isFinished())
            finished = false;
        }
        System.out.println("----downloadSize:" + DownloadChildThread.downloadSize + "---fileSize:" + this.fileSize);
        // Casting to long before multiplying keeps downloadSize * 100 from overflowing int for
        // files over about 21 MB; for example 5000 of 20000 bytes gives 25.
        this.downProgress = (int) ((long) DownloadChildThread.downloadSize * 100 / this.fileSize);

        System.out.println("下载进度：" + this.downProgress);

        // give up after 30 checks in a row without progress
        if (this.downProgress == this.progressMark)
        {
          this.sameDownProgressCount += 1;
          // Checks run about one second apart, so this gives up after roughly 30 seconds at an
          // unchanged percentage; the check below then recomputes finished from the children.
          if (this.sameDownProgressCount == 30)
          {
            System.out.println("======超时=====");
            this.sameDownProgressCount = 0;
            break;
          }
        }
        else {
          this.sameDownProgressCount = 0;
        }
        sleep(1000L);
        this.progressMark = this.downProgress;
      }
      // The message text is fixed; the boolean carries whether every child finished.
      if (this.jsCallback != null)
      {
        finished = true;
        for (int i = 0; i < dlds.length; i++) {
          if (!dlds[i].isFinished()) {
            finished = false;
          }
        }

        String msg = "下载成功";
        this.jsCallback.callbac(this.successKey, this.failKey, finished, msg);
      }
    }
    catch (Exception e)
    {
      // Covers a bad URL, connection errors and an interrupted sleep.
      Log.e("download", e.toString());
      if (this.jsCallback != null) {
        this.jsCallback.callbac(this.successKey, this.failKey, false, e.toString());
      }
    }
  }
}
