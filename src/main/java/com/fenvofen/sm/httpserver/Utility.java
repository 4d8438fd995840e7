package com.fenvofen.sm.httpserver;

import android.app.ActivityThread;
import android.content.Context;
import android.media.ExifInterface;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

/**
 * Network and image helpers of the phone's web server. The phone's LAN address is the one of its
 * Wi-Fi connection; it goes into every media URL handed to the STB.
 */
public class Utility {
	private static final String TAG = "Utility";

	/**
	 * Netmask used when the Wi-Fi gives none: 255.255.255.0, in WifiManager's byte order (first
	 * octet in the lowest byte).
	 */
	private static final int DEFAULT_NETMASK = 0x00ffffff;

	private static String localIpAddress = null;

	/**
	 * Reads the phone's address again from the Wi-Fi connection info.
	 */
	public static void initIpAddress() {
		localIpAddress = Formatter.formatIpAddress(getWifiIpAddress(getWifiManager(null)));
		Log.d(TAG, "local ip: " + localIpAddress);
	}

	/**
	 * The address read by the last initIpAddress(), read first if there was none. "0.0.0.0" when
	 * the Wi-Fi is not connected.
	 */
	public static String getLocalIpAddress() {
		if (localIpAddress == null) {
			initIpAddress();
		}
		return localIpAddress;
	}

	/**
	 * The Wi-Fi MAC address, or null when the Wi-Fi gives none.
	 */
	public static String getMacAddr(Context context) {
		WifiManager wifi = getWifiManager(context);
		if (wifi == null) {
			return null;
		}
		WifiInfo info = wifi.getConnectionInfo();
		return info == null ? null : info.getMacAddress();
	}

	/**
	 * True when a server socket can be bound to the port.
	 */
	public static boolean portAvailable(int port) {
		ServerSocket ss = null;
		try {
			ss = new ServerSocket(port);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (ss != null) {
				try {
					ss.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Whether path names a file inside the phone's shared storage, the one folder whose files the
	 * server hands out by path; ".." and links are resolved first.
	 */
	public static boolean isInStorage(String path) {
		try {
			return new File(path).getCanonicalPath().startsWith(
					Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Rotation in degrees (0, 90, 180 or 270) given by the EXIF orientation of the image. 0 when
	 * the file has none or cannot be read.
	 */
	public static int getBitmapDigree(String path) {
		int digree = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				digree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				digree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				digree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return digree;
	}

	/**
	 * True when host (a dotted IPv4 address) is in the subnet of the phone's Wi-Fi connection.
	 * False when the Wi-Fi is not connected or host is no IPv4 address.
	 */
	public static boolean inSameSubNet(String host) {
		WifiManager wifi = getWifiManager(null);
		int ip = getWifiIpAddress(wifi);
		int hostIp = ipToInt(host);
		if (ip == 0 || hostIp == 0) {
			return false;
		}
		DhcpInfo dhcp = wifi.getDhcpInfo();
		int mask = (dhcp != null && dhcp.netmask != 0) ? dhcp.netmask : DEFAULT_NETMASK;
		return (ip & mask) == (hostIp & mask);
	}

	/**
	 * Without a context the application's own is used.
	 */
	private static WifiManager getWifiManager(Context context) {
		if (context == null) {
			context = ActivityThread.currentApplication();
		}
		return (WifiManager) context.getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
	}

	private static int getWifiIpAddress(WifiManager wifi) {
		if (wifi == null) {
			return 0;
		}
		WifiInfo info = wifi.getConnectionInfo();
		return info == null ? 0 : info.getIpAddress();
	}

	/**
	 * "a.b.c.d" as an int in WifiManager's byte order (a in the lowest byte); 0 when it is not
	 * such an address.
	 */
	private static int ipToInt(String host) {
		if (host == null) {
			return 0;
		}
		String[] parts = host.trim().split("\\.");
		if (parts.length != 4) {
			return 0;
		}
		int ip = 0;
		try {
			for (int i = 3; i >= 0; i--) {
				int part = Integer.parseInt(parts[i]);
				if (part < 0 || part > 255) {
					return 0;
				}
				ip = (ip << 8) | part;
			}
		} catch (NumberFormatException e) {
			return 0;
		}
		return ip;
	}
}
