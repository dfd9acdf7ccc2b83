/*
 * Downloads one byte range of a URL into a file with Apache HttpClient, writing from the range
 * start through a RandomAccessFile. run() streams the response in 10240-byte chunks until the
 * current position reaches endPosition or the stream ends, adding the bytes to a static total
 * shared by every instance. After the loop, it marks itself finished if the file is at least
 * endPosition bytes long, and callers poll isFinished() and the total.
 */
package com.syvovio.chmobile.upgrade;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadChildThread extends Thread
{
  private static final int BUFFER_SIZE = 10240;
  private URL url;
  private File file;
  private int startPosition;
  private int endPosition;
  private int curPosition;
  private boolean finished = false;
  /**
   * Static, so it accumulates across every instance; DownloadMainThread resets it to zero before
   * starting children.
   */
  public static int downloadSize = 0;

  public DownloadChildThread(URL url, File file, int startPosition, int endPosition) {
    this.url = url;
    this.file = file;
    this.startPosition = startPosition;
    this.curPosition = startPosition;
    this.endPosition = endPosition;
  }

  public void run()
  {
    BufferedInputStream is = null;
    InputStream is2 = null;
    RandomAccessFile out = null;
    byte[] buf = new byte[BUFFER_SIZE];
    HttpClient httpclient = new DefaultHttpClient();
    HttpGet httpget = new HttpGet(url.toString());
    try
    {
      URLConnection con = url.openConnection();
      con.setAllowUserInteraction(true);

      // HTTP ranges are inclusive at both ends, so this asks for endPosition - startPosition + 1
      // bytes.
      con.setRequestProperty("Range", "bytes=" + this.startPosition + "-" + this.endPosition);
      httpget.setHeader("Range", "bytes=" + this.startPosition + "-" + this.endPosition);
      out = new RandomAccessFile(this.file, "rw");
      // Seeking to the range start puts each block's bytes at its own offset in the file.
      out.seek(this.startPosition);
      HttpResponse response = httpclient.execute(httpget);
      HttpEntity entity = response.getEntity();

      Log.isLoggable("DownTag",(int)entity.getContentLength());
      is2 = entity.getContent();
      is = new BufferedInputStream(is2);
      while (this.curPosition < this.endPosition) {
        int len = is.read(buf, 0, BUFFER_SIZE);
        if (len == -1) {
          break;
        }
        out.write(buf, 0, len);
        this.curPosition += len;
        // only count the bytes up to the end of this block
        if (this.curPosition > this.endPosition) {
          // Example: endPosition 100, curPosition 90 and len 20 give curPosition 110, so 20 - 10 +
          // 1 = 11 bytes are added.
          downloadSize += len - (this.curPosition - this.endPosition) + 1;
        }
        else {
          downloadSize += len;
        }
      }
      long length = this.file.length();
      // Checks the file's size on disk rather than curPosition, so bytes already present in the
      // file also count.
      if (length >= this.endPosition) {
        this.finished = true;
      }
    } catch (IOException e) {
      // Errors are only logged; finished stays false, which the polling main thread sees as an
      // unfinished block.
      Log.d(getName() + " Error:", e.getMessage());
    } finally {
      try {
        if (is != null) {
          is.close();
        }
      } catch (IOException e2) {
        e2.printStackTrace();
      } finally {
        if (out != null) {
          try {
            out.close();
          } catch (IOException e2) {
            e2.printStackTrace();
          } finally {
            if (is2 != null) {
              try {
                is2.close();
              } catch (IOException e2) {
                e2.printStackTrace();
              }
            }
          }
        }
      }
    }
  }
  public boolean isFinished() {
    return this.finished;
  }

  public int getDownloadSize() {
    return downloadSize;
  }
}
