/*
 * Static helpers that find removable disks under two root folders, pick a backup disk by flag
 * file, and describe disks or folder contents as JSON strings with sizes in megabytes read through
 * StatFs. A candidate disk is any subdirectory of a root whose path starts with root + "/sd" but
 * not root + "/sdcard". detectFlag writes and reads the same flag text that detectDisk compares
 * against. browsePath builds an HTTP base URL once, caches it in static fields and passes it to
 * FileInfo for every listed entry.
 */
package com.fenvofen.sm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.ServiceManager;
import android.os.StatFs;
import android.os.storage.IMountService;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenvofen.sm.httpserver.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsbFileUtil {
	/**
	 * Roots scanned by detectDisk and getDiskList; each must be a non-empty directory or it is
	 * skipped.
	 */
	private static final String[] POSIBLE_USB_PATH = { "/mnt",
			"/storage/external_storage" };
	public static final String TAG = "UsbFileUtil";
	public final static String MEDIA_UNKNOWN = "unknown";

	final static IMountService mountService = IMountService.Stub
			.asInterface(ServiceManager.getService("mount"));

	private static final String BACKUP_FLAG_FILE_NAME = ".SparkBackup/.nomedia";

	/**
	 * Set together on the first browsePath call and reused afterwards, so later port or IP changes
	 * are not picked up.
	 */
	private static String stHttpPref = null;
	private static int stServerPort = 0;
	
	/**
	 * Dot-prefixed lowercase extensions joined together; browsePath appends "." to both list and
	 * extension so ".tif" matches but ".tiff" does not.
	 */
	static String EXT_IMAGE_FILE = ".jpg.jpeg.bmp.pcx.tga.gif.png.tif.pbm.pgm.ppm.pnm.ico.cur";
	private static String EXT_AUDIO_FILE = ".mp3.ogg.wma.wav.lpcm";
	static String EXT_VIDEO_FILE = ".ts.3gp.avi.flv.mkv.mov.m2v.mpg.wmv.divx.vob"
			+ ".tp.trp.dat.m2ts.asf.mp4.vro.mts.rm.rmvb.swf";

	/**
	 * Scores each candidate: 0 with no flag file, 1 when one exists, 3 when its text equals
	 * prevDiskFlag. The highest score wins, and ties go to the smaller name. Example: sda without
	 * a flag and sdb with a matching flag gives sdb; if both have non-matching flags, sda wins.
	 * Returns null when no candidate exists.
	 */
	public static File detectDisk(String prevDiskFlag) {
		File result = null;
		ArrayList<File> disks = new ArrayList<File>();
		for (String uPath : POSIBLE_USB_PATH) {
			File usb = new File(uPath);
			if (!usb.exists() || !usb.isDirectory()
					|| usb.listFiles() == null
					|| usb.listFiles().length <= 0)
				continue;
			for (File disk : usb.listFiles()) {
				if (disk.isDirectory()) {
					String path = disk.getAbsolutePath();
					if (path.startsWith(uPath + "/sdcard")) {
						continue;
					}
					if (!path.startsWith(uPath + "/sd")) {
						continue;
					}
					disks.add(disk);
				}
			}
		}

		if (disks.size() == 0) {
			result = null;
		} else {
			result = null;
			int backupDisk = -1;
			int myBackup = -1;
			int isDoneBackup = 1;
			int isPrevBackup = 2;
			for (File disk : disks) {
				backupDisk = 0;
				File flag = new File(disk, BACKUP_FLAG_FILE_NAME);
				if (flag.exists()) {
					backupDisk |= isDoneBackup;
					// prevDiskFlag must not be null; an empty string skips matching. The compared
					// text comes from getStringFromFile, trailing newline included, which is the
					// same form detectFlag returns.
					if (prevDiskFlag.compareTo("") != 0) {
						try {
							String sFlag = UsbFileUtil
									.getStringFromFile(flag);
							if (sFlag.compareTo(prevDiskFlag) == 0) {
								backupDisk |= isPrevBackup | isDoneBackup;
							}
						} catch (Exception e) {
						}
					}
				}
				if (backupDisk > myBackup) {
					result = disk;
					myBackup = backupDisk;
				} else if (backupDisk == myBackup) {
					if (result.getName().compareTo(disk.getName()) > 0) {
						result = disk;
					}
				}
			}
			if (result == null) {
				result = disks.get(0);
			}

		}
		return result;
	}

	/**
	 * Lists only volumes the mount service reports as "mounted", lettered from C: upward in scan
	 * order. An exception inside the loop returns "{}", because parent, type and fileList are
	 * added only afterwards.
	 */
	public static String getDiskList() {

		JSONObject result = new JSONObject();
		JSONArray array = new JSONArray();
		try {
			char ctDisk = 'C';
			JSONObject jItem = new JSONObject();
			for (String uPath : POSIBLE_USB_PATH) {
				File usb = new File(uPath);
				if (!usb.exists() || !usb.isDirectory()
						|| usb.listFiles() == null
						|| usb.listFiles().length <= 0)
					continue;
				for (File disk : usb.listFiles()) {
					if (disk.isDirectory()) {
						String path = disk.getAbsolutePath();
						String tmp = getStorageState(path);
						if (tmp.compareTo("mounted") != 0) {
							continue;
						}
						if (path.startsWith(uPath + "/sdcard")) {
							continue;
						}
						if (!path.startsWith(uPath + "/sd")) {
							continue;
						}
						jItem = new JSONObject();
						jItem.put("displayName", ctDisk + ":");
						jItem.put("path", path);
						jItem.put("isDir", true);
						jItem.put("isHdd", true);
						jItem.put("capacity", TotalMemory(path));
						ctDisk++;
						array.put(jItem);
					}
				}
			}
			result.put("parent", "");
			result.put("type", "hdd");
			result.put("fileList", array);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result.toString();
	}
	
	/**
	 * len must not exceed either list's size; an IndexOutOfBoundsException is caught and yields
	 * "{}".
	 */
	public static String getDiskList(int len, List<String> Title, List<String> Path) {

		JSONObject result = new JSONObject();
		JSONArray array = new JSONArray();
		try {
			JSONObject jItem = new JSONObject();
			for (int i = 0; i < len; i++){
						jItem = new JSONObject();
						jItem.put("displayName", Title.get(i));
						jItem.put("path", Path.get(i));
						jItem.put("isDir", true);
						jItem.put("isHdd", true);
						jItem.put("capacity", TotalMemory(Path.get(i)));
						array.put(jItem);
			}
			result.put("parent", "");
			result.put("type", "hdd");
			result.put("fileList", array);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result.toString();
	}

	/**
	 * A missing flag file is created holding 32 lowercase hex characters: the MD5 of the current
	 * time in milliseconds. If creation fails, the partial file is deleted. Returns the file's
	 * text, or "" if it is absent or unreadable.
	 */
	public static String detectFlag(File flag) {
		String str = "";
		if (!flag.exists()) {
			String fenvofen = "" + new Date().getTime();
			try {
				MessageDigest messageDigest;
				messageDigest = MessageDigest.getInstance("MD5");
				byte[] ret = messageDigest.digest(fenvofen.getBytes("UTF-8"));
				StringBuilder sb = new StringBuilder(ret.length * 2);
				for (byte b : ret) {
					// Pads single-digit bytes so each byte gives two characters, e.g. 0x0A becomes
					// "0a".
					if ((b & 0xFF) < 0x10)
						sb.append("0");
					sb.append(Integer.toHexString(b & 0xFF));
				}

				flag.createNewFile();
				FileWriter filewriter = new FileWriter(flag, true);
				try {
					filewriter.write(sb.toString());
				} finally {
					filewriter.close();
				}
			} catch (Exception e) {
				flag.delete();
				e.printStackTrace();
			}
		}
		if (flag.exists()) {
			try {
				str = UsbFileUtil.getStringFromFile(flag);
			} catch (Exception e) {
			}
		}
		return str;
	}

	/**
	 * Uses the platform default charset and ends every line with "\n", adding one even if the
	 * input had none; an empty stream gives "".
	 */
	public static String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		return sb.toString();
	}

	public static String getStringFromFile(File fl) throws Exception {
		FileInputStream fin = new FileInputStream(fl);
		try {
			return convertStreamToString(fin);
		} finally {
			// Make sure you close all streams.
			fin.close();
		}
	}

	@SuppressWarnings("deprecation")
	public static long TotalMemory(String path) {
		StatFs statFs = new StatFs(path);
		long Total = (long) statFs.getBlockCount() * statFs.getBlockSize()
				/ (1024 * 1024);
		return Total;
	}
	
	@SuppressWarnings("deprecation")
	public static long FreeMemory(String path) {
		StatFs statFs = new StatFs(path);
		long Free = (long) statFs.getAvailableBlocks() * statFs.getBlockSize()
				/ (1024 * 1024);
		return Free;
	}

	/**
	 * Total and free are each truncated to whole megabytes before subtracting, so the result can
	 * differ by one from the exact used size.
	 */
	@SuppressWarnings("deprecation")
	public static long BusyMemory(String path) {
		StatFs statFs = new StatFs(path);
		long Total = (long) statFs.getBlockCount() * statFs.getBlockSize()
				/ (1024 * 1024);
		long Free = (long) statFs.getAvailableBlocks() * statFs.getBlockSize()
				/ (1024 * 1024);
		long Busy = Total - Free;
		return Busy;
	}

	/**
	 * type is matched case-insensitively against audio, video, photo or all. Directories are
	 * always listed, and files without an extension appear only for "all". A missing or unreadable
	 * path still returns parent and type with an empty fileList.
	 */
	public static String browsePath(String type, String path, Context ctx) {
		JSONObject result = new JSONObject();
		JSONArray array = new JSONArray();
		try {
			// The port defaults to 8080 when the preference is absent, and the local IP is
			// initialised before it is read.
			if (stHttpPref == null || stServerPort == 0) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(ctx);
				stServerPort = prefs
						.getInt("prefHttpServerPort", 8080);
				Utility.initIpAddress();
				stHttpPref = "http://"
						+ Utility.getLocalIpAddress()
						+ ":" + stServerPort + "/file/";
			}

			File file = new File(path);
			if (file.exists()) {
				File[] flist = file.listFiles();
				if (flist != null) {
					for (File f : flist) {
						String fileName = f.getName();
						int idx = fileName.lastIndexOf(".");
						String end = null;
						if (idx >= 0) {
							// end keeps the leading dot and is lowercased, so "A.MP3" yields
							// ".mp3".
							end = fileName.substring(idx).toLowerCase();
						}
						Log.d("FILE", fileName + "end: " + end);
						String typeLower = type.toLowerCase();
						if (f.isDirectory()) {
							array.put(new FileInfo(f).toJSONObject(stHttpPref));
						} else if (typeLower.compareTo("audio") == 0
								&& end != null && (EXT_AUDIO_FILE + ".").contains(end + ".")) {
							array.put(new FileInfo(f).toJSONObject(stHttpPref));
						} else if (typeLower.compareTo("video") == 0
								&& end != null && (EXT_VIDEO_FILE + ".").contains(end + ".")) {
							array.put(new FileInfo(f).toJSONObject(stHttpPref));
						} else if (typeLower.compareTo("photo") == 0
								&& end != null
								&& (EXT_IMAGE_FILE + ".").contains(end + ".")) {
							array.put(new FileInfo(f).toJSONObject(stHttpPref));
						} else if (typeLower.compareTo("all") == 0) {
							array.put(new FileInfo(f).toJSONObject(stHttpPref));
						}
					}
				}
			}

			result.put("parent", path);
			result.put("type", type);
			result.put("fileList", array);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result.toString();
	}

	/**
	 * Any exception from the call, including a null mountService, yields MEDIA_UNKNOWN, which
	 * getDiskList treats as not mounted.
	 */
	public static String getStorageState(String path) {
		String state = MEDIA_UNKNOWN;
		try {
			state = mountService.getVolumeState(path);
		} catch (Exception rex) {
			Log.w(TAG, "Failed to find external storage state: " + rex);
			state = MEDIA_UNKNOWN;
		}
		return state;
	}
}
