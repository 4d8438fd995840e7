package com.fenvofen.sm.uploadimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.fenvofen.sm.util.FileUtil;
import com.fenvofen.sm.util.StringsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Disk cache of loaded images, one file per url and kind ("" or "small") in the cache folder on
 * the SD card.
 */
public class ImageFileCache {
	private static final String TAG = "ImageFileCache";

	/**
	 * The folder of the cached images (the setting screen shows its size and clears it).
	 */
	public static String getCachePath() {
		return FileUtil.getSDPath() + StringsUtil.CACHDIR + "/image/";
	}

	/**
	 * The cached image of url and kind, or null when there is none.
	 */
	public Bitmap getImage(String url, String kind) {
		File file = getCacheFile(url, kind);
		if (!file.exists()) {
			return null;
		}
		Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
		if (bmp == null) {
			// unreadable file: drop it, the image is loaded again
			file.delete();
		}
		return bmp;
	}

	/**
	 * Stores the image of url and kind: as PNG when imageType is "png", else as JPEG.
	 */
	public void saveBmpToSd(Bitmap bmp, String url, String imageType, String kind) {
		if (bmp == null) {
			return;
		}
		File dir = new File(getCachePath());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = getCacheFile(url, kind);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if ("png".equalsIgnoreCase(imageType)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			} else {
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
			out.flush();
		} catch (IOException e) {
			Log.w(TAG, "Can not save " + file + ": " + e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * The file name is the MD5 of kind and url, so any url gives a valid, distinct name.
	 */
	private File getCacheFile(String url, String kind) {
		return new File(getCachePath(), md5(kind + url));
	}

	private static String md5(String str) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] bytes = md5.digest(str.getBytes("utf-8"));
			StringBuilder builder = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				if ((b & 0xff) < 0x10) {
					builder.append("0");
				}
				builder.append(Integer.toHexString((b & 0xff)));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(str.hashCode());
		} catch (IOException e) {
			return String.valueOf(str.hashCode());
		}
	}
}
