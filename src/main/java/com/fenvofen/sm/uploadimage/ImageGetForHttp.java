package com.fenvofen.sm.uploadimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Loads images over HTTP.
 */
public class ImageGetForHttp {
	private static final String TAG = "ImageGetForHttp";

	private static final int TIMEOUT = 15000;

	/**
	 * Loads the image at url with its type, taken from the Content-Type ("image/png" gives "png")
	 * or else from the url's extension, "png" when neither tells.
	 * @return the image, or null when it can not be loaded or decoded.
	 */
	public static HttpImageObj downloadBitmapForType(String url) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "Error " + conn.getResponseCode() + " while retrieving bitmap from " + url);
				return null;
			}
			in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null) {
				return null;
			}
			return new HttpImageObj(bitmap, getImageType(conn.getContentType(), url));
		} catch (Exception e) {
			Log.w(TAG, "Error while retrieving bitmap from " + url + ": " + e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String getImageType(String contentType, String url) {
		if (contentType != null && contentType.toLowerCase(Locale.US).startsWith("image/")) {
			String type = contentType.substring("image/".length());
			int idx = type.indexOf(";");
			if (idx >= 0) {
				type = type.substring(0, idx);
			}
			return type.trim().toLowerCase(Locale.US);
		}
		String path = url.replaceAll("[?#].*$", "");
		int dot = path.lastIndexOf(".");
		if (dot >= 0 && dot > path.lastIndexOf("/")) {
			return path.substring(dot + 1).toLowerCase(Locale.US);
		}
		return "png";
	}
}
