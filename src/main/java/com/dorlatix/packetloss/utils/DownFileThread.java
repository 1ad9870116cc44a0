/*
 * Runs the whole download on the thread that calls run. It opens the connection, streams the body
 * to the file in 4 KB chunks and reports progress to the handler as message codes. interuptThread
 * only sets a volatile flag that the copy loop and send both read, so copying stops at the next
 * chunk and no further message is sent.
 */
package com.dorlatix.packetloss.utils;

import android.os.Handler;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url into filePath. The handler gets msg.what = progress 0..100 while reading, then
 * DOWNLOAD_COMPLETE or DOWNLOAD_FAIL. Nothing is sent after interuptThread().
 */
public class DownFileThread implements Runnable {
	/**
	 * Negative codes cannot collide with progress values 0 to 100.
	 */
	public static final int DOWNLOAD_COMPLETE = -2;
	public static final int DOWNLOAD_FAIL = -1;

	private final Handler handler;
	private final String url;
	private final String filePath;
	private volatile boolean interupted;

	public DownFileThread(Handler handler, String url, String filePath) {
		this.handler = handler;
		this.url = url;
		this.filePath = filePath;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any answer other than 200 counts as failure; the finally block still disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				DebugLog.e("download " + url + ": HTTP " + conn.getResponseCode());
				send(DOWNLOAD_FAIL);
				return;
			}
			// This is -1 when the server sends no length; then no intermediate progress is sent,
			// only 0 and 100.
			long total = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(filePath);
			byte[] buffer = new byte[4096];
			long done = 0;
			int last = 0;
			send(0);
			int n;
			while (!interupted && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				done += n;
				if (total > 0) {
					// Computed as a long so that done * 100 does not overflow for large files;
					// 1,500 of 6,000 bytes gives 25.
					int progress = (int) (done * 100 / total);
					// Only changes of the percentage are sent.
					if (progress != last) {
						last = progress;
						send(progress);
					}
				}
			}
			out.flush();
			if (!interupted) {
				// Makes sure 100 arrives before the completion code, even when the length was
				// unknown.
				if (last != 100) {
					send(100);
				}
				send(DOWNLOAD_COMPLETE);
			}
		} catch (Exception e) {
			DebugLog.e("download " + url + ": " + e.getMessage());
			send(DOWNLOAD_FAIL);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void send(int what) {
		if (!interupted) {
			handler.sendEmptyMessage(what);
		}
	}

	public void interuptThread() {
		interupted = true;
	}
}
