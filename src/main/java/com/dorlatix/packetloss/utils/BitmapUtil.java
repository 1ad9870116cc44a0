package com.dorlatix.packetloss.utils;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

	/**
	 * @return the bitmap scaled to width x height, or null when src is null (undecodable file)
	 */
	public static Bitmap scaleBitmap(Bitmap src, int width, int height) {
		if (src == null) {
			return null;
		}
		return Bitmap.createScaledBitmap(src, width, height, true);
	}

	/**
	 * Writes the bitmap to path as a JPEG, replacing the file.
	 *
	 * @return true when written
	 */
	public static boolean save(Bitmap bitmap, String path) {
		if (bitmap == null) {
			DebugLog.e("save: no bitmap for " + path);
			return false;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (IOException e) {
			DebugLog.e("save: " + e.getMessage());
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
