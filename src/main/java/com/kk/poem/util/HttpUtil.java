/*
 * Wraps plain HttpURLConnection GETs and browser launches, turning failures into a return value or
 * a log line instead of an exception.
 */
package com.kk.poem.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP请求工具类
 */
public class HttpUtil {
	/**
	 * In milliseconds; applied separately to connecting and to reading.
	 */
	private static final int TIMEOUT = 30000;

	/**
	 * GET请求，响应体按UTF-8存入holder.value
	 * 
	 * @return the HTTP status code, or -1 when the request failed before a status arrived
	 */
	public static int get(String url, ValueHolder<String> holder) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			int code = conn.getResponseCode();
			// Statuses of 400 and above carry their body on the error stream, which may be null;
			// holder then keeps its previous value.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				AppInfo.copyStream(in, out);
				in.close();
				holder.value = out.toString("UTF-8");
			}
			return code;
		} catch (IOException e) {
			ErrorLogger.log(e.toString());
			// A malformed URL also lands here, since MalformedURLException is an IOException.
			return -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 用浏览器打开网址
	 */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Needed when context is not an Activity, such as an Application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ErrorLogger.log(e.toString());
		}
	}
}
