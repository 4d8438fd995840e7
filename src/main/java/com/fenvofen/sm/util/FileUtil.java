package com.fenvofen.sm.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * File helpers: sizes, delete and copy, the local place of a downloaded backup file, and media
 * types by file extension.
 */
public class FileUtil {

	/**
	 * Characters a folder name may not hold (the ones StringsUtil.formatFileName escapes).
	 */
	private static final String BAD_CHARACTERS = "\\/:*\"<>|?";

	/**
	 * Size in KB, MB or GB with one decimal and a '.' in any locale: 0 gives "0.0KB".
	 */
	public static String formetFileSize(long size) {
		if (size < 1024L * 1024L) {
			return String.format(Locale.US, "%.1fKB", size / 1024.0);
		} else if (size < 1024L * 1024L * 1024L) {
			return String.format(Locale.US, "%.1fMB", size / (1024.0 * 1024.0));
		}
		return String.format(Locale.US, "%.1fGB", size / (1024.0 * 1024.0 * 1024.0));
	}

	/**
	 * Length of a file, or the total length of the files under a folder; 0 when it does not
	 * exist.
	 */
	public static long getFileSize(File file) {
		long size = 0;
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					size += getFileSize(f);
				}
			}
		} else if (file.exists()) {
			size = file.length();
		}
		return size;
	}

	/**
	 * Deletes a file, or a folder with everything in it. A missing path is left as it is.
	 * 
	 * @throws IOException
	 *             when something could not be deleted.
	 */
	public static void del(String path) throws IOException {
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					del(f.getPath());
				}
			}
		}
		if (!file.delete()) {
			throw new IOException("Can not delete " + path);
		}
	}

	public static void copyFile(String srcPath, String dstPath) throws IOException {
		StringUtil.copyFile(new File(srcPath), new File(dstPath));
	}

	/**
	 * Local file for a downloaded backup item: the last path segment of path (a decoded download
	 * URL) in the download folder of the type ("image", "video", ...), which is created. "" when
	 * path has no file name.
	 */
	public static String covertTempUrl(String path, String type) {
		if (path == null) {
			return "";
		}
		String name = path.substring(path.lastIndexOf("/") + 1);
		if (name.equals("")) {
			return "";
		}
		String dir = getSDPath() + StringsUtil.DOWNLOADURL + type + "/";
		new File(dir).mkdirs();
		return dir + name;
	}

	public static boolean isFileExit(File file) {
		return file != null && file.exists();
	}

	public static String getSDPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * The characters of name that a folder name may not hold, each once; "" when there is none.
	 */
	public static String getBadCharacter(String name) {
		StringBuilder bad = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (BAD_CHARACTERS.indexOf(c) >= 0 && bad.indexOf(String.valueOf(c)) < 0) {
				bad.append(c);
			}
		}
		return bad.toString();
	}

	public static boolean isVideo(String path) {
		return hasExtension(path, UsbFileUtil.EXT_VIDEO_FILE);
	}

	public static boolean isPhoto(String path) {
		return hasExtension(path, UsbFileUtil.EXT_IMAGE_FILE);
	}

	/** Whether the extension of path is one of exts (".jpg.png..." as util/UsbFileUtil lists them). */
	private static boolean hasExtension(String path, String exts) {
		if (path == null) {
			return false;
		}
		int idx = path.lastIndexOf(".");
		if (idx < 0 || idx < path.lastIndexOf("/")) {
			return false;
		}
		return (exts + ".").contains(path.substring(idx).toLowerCase(Locale.US) + ".");
	}
}
