/*
 * One static method that form-encodes a parameter map, POSTs it, and returns the response body as
 * a UTF-8 string, or null on any failure.
 */
package com.ixberix.cmaflashcard.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 网络请求工具类
 */
public class WebUtil {

	/**
	 * 以表单形式 POST 参数（UTF-8），返回响应内容；请求失败时返回 null
	 */
	public static String doPost(String url, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			// Pairs are joined with & in the map's iteration order, and a null value is sent as
			// empty. Example: q mapped to "a b" becomes q=a+b, since URLEncoder turns a space into
			// +.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (body.length() != 0) {
					body.append('&');
				}
				String value = entry.getValue() == null ? "" : entry.getValue();
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
			byte[] data = body.toString().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			// The body length is known in advance, so the body is streamed with a fixed
			// Content-Length instead of being buffered.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream os = conn.getOutputStream();
			os.write(data);
			os.close();
			// Any status other than 200 returns null without reading the body, the same result as
			// a network error, so callers cannot tell the two apart.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			is.close();
			return new String(bos.toByteArray(), "UTF-8");
		} catch (Exception e) {
			Log.d("WebUtil", e.toString());
			return null;
		} finally {
			// The connection is closed on every path, the early null return included.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
