/*
 * Builds a multipart/form-data POST by hand and returns the response body as text. It writes one
 * part for each text field, then the optional file part streamed from disk, then the closing
 * boundary, and reads the response code and body only after the output stream is closed. Any
 * exception or non-200 answer is logged and returns null, and the connection is disconnected in
 * every case.
 */
package com.dorlatix.packetloss.utils;

import com.dorlatix.packetloss.entity.FormFile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * multipart/form-data upload.
 */
public class UploadUtil {
	private static final String LINE_END = "\r\n";
	private static final String PREFIX = "--";

	/**
	 * Posts the text fields and the file in one multipart/form-data request.
	 *
	 * @param headers request headers; null values are left out (no cookie before login)
	 * @return the response body, or null when the request fails or the server does not answer 200
	 */
	public static String post(Map<String, String> headers, String url, Map<String, String> params, FormFile formFile) {
		// A random UUID is used as the boundary so that it is very unlikely to occur inside a
		// field value or the file bytes; every part line and the closing marker reuse it.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			if (headers != null) {
				for (Map.Entry<String, String> h : headers.entrySet()) {
					if (h.getValue() != null) {
						conn.setRequestProperty(h.getKey(), h.getValue());
					}
				}
			}

			// Opening the output stream connects, and request properties cannot be changed after
			// that, so every header must be set above this line.
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			if (params != null) {
				for (Map.Entry<String, String> p : params.entrySet()) {
					String part = PREFIX + boundary + LINE_END
							+ "Content-Disposition: form-data; name=\"" + p.getKey() + "\"" + LINE_END
							+ LINE_END
							+ p.getValue() + LINE_END;
					out.write(part.getBytes("UTF-8"));
				}
			}
			if (formFile != null) {
				File file = new File(formFile.getFilePath());
				String part = PREFIX + boundary + LINE_END
						+ "Content-Disposition: form-data; name=\"" + formFile.getFieldName()
						+ "\"; filename=\"" + file.getName() + "\"" + LINE_END
						+ "Content-Type: " + formFile.getContentType() + LINE_END
						+ LINE_END;
				out.write(part.getBytes("UTF-8"));
				InputStream in = new FileInputStream(file);
				try {
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				// The CRLF after the file bytes ends the part, so the boundary that follows starts
				// on its own line.
				out.write(LINE_END.getBytes("UTF-8"));
			}
			// The closing delimiter is the boundary followed by two more dashes; it is written
			// even with no params and no file, giving a body of that one line.
			out.write((PREFIX + boundary + PREFIX + LINE_END).getBytes("UTF-8"));
			out.flush();
			out.close();

			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				DebugLog.e("upload " + url + ": HTTP " + code);
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			return body.toString("UTF-8");
		} catch (Exception e) {
			DebugLog.e("upload " + url + ": " + e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
