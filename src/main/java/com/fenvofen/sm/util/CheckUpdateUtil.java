/*
 * Fetches a JSON update descriptor over HTTP and returns the entry for this device kind only when
 * its version is newer than the installed versionCode. httpGet does the transfer and yields null
 * on failure; checkUpdate picks the STB or mobile entry, checkPadUpdate the pad entry, and both
 * return null when the fetch, the parse or the version test fails.
 */
package com.fenvofen.sm.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CheckUpdateUtil {
	private static final String TAG = "CheckUpdateUtil";
	private static final String CHARSET = "utf-8";

	// update json file, unless the setting prefUpdateUrl names another
	private static final String UPDATE_URL = "http://updates.example:8080/mobile/update/update.json";

	/**
	 * Connect and read both time out after 10 seconds and the body is decoded as UTF-8; the
	 * connection manager is shut down on every path, and an exception or missing entity gives
	 * null.
	 */
	private static String httpGet(String from) {
		HttpClient httpClient = null;
		try {
			Log.i(TAG, "update from : " + from);
			httpClient = new DefaultHttpClient();
			HttpParams httpParames = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParames, 10000);
			HttpConnectionParams.setSoTimeout(httpParames, 10000);
			HttpGet httpGet = new HttpGet(from);
			HttpResponse responseGet = httpClient.execute(httpGet);
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) {
				return EntityUtils.toString(resEntityGet, CHARSET);
			}
		} catch (Exception e) {
			Log.w(TAG, "GET " + from + " failed : " + e.getMessage());
			return null;
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return null;
	}

	public static JSONObject checkUpdate(Context ctx, boolean isStb) throws PackageManager.NameNotFoundException {
		PackageManager mPackageManager = ctx.getPackageManager();
		// Only this lookup can throw to the caller; network and JSON errors are caught below.
		PackageInfo packInfo = mPackageManager.getPackageInfo(ctx.getPackageName(), 0);
		// Example: installed 12 and server 13 returns the entry; 13 against 13, or a missing
		// version key, returns null.
		int nowVersion = packInfo.versionCode;

		int serverVersionCode = 0;

		boolean checkUpdate = true;

		String updateInfo = httpGet(PreferenceManager.getDefaultSharedPreferences(ctx).getString("prefUpdateUrl", UPDATE_URL));
		JSONObject jobj = null;
		try {
			// A failed fetch skips parsing and leaves serverVersionCode at 0.
			checkUpdate &= (updateInfo == null) ? false : true;

			if (checkUpdate) {
				if (isStb) {
					jobj = (new JSONObject(updateInfo)).getJSONObject("STB");
				} else {
					jobj = (new JSONObject(updateInfo)).getJSONObject("mobile");
				}
				serverVersionCode = jobj.getInt("version");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			checkUpdate = false;
		}
		// return jobj accoring the condition
		if (checkUpdate && (nowVersion < serverVersionCode)) {
			return jobj;
		}
		return null;
	}

	public static JSONObject checkPadUpdate(Context ctx) throws PackageManager.NameNotFoundException {
		PackageManager mPackageManager = ctx.getPackageManager();
		PackageInfo packInfo = mPackageManager.getPackageInfo(ctx.getPackageName(), 0);
		int nowVersion = packInfo.versionCode;

		int serverVersionCode = 0;

		boolean checkUpdate = true;

		String updateInfo = httpGet(PreferenceManager.getDefaultSharedPreferences(ctx).getString("prefUpdateUrl", UPDATE_URL));
		JSONObject jobj = null;
		checkUpdate &= (updateInfo == null) ? false : true;

		if (checkUpdate) {
			try {
				// Same flow as checkUpdate, but always reads the pad entry.
				jobj = (new JSONObject(updateInfo)).getJSONObject("pad");
				serverVersionCode = jobj.getInt("version");
			} catch (Exception e) {
				e.printStackTrace();
				checkUpdate = false;
			}
		}

		// return jobj accoring the condition
		if (checkUpdate && (nowVersion < serverVersionCode)) {
			return jobj;
		}
		return null;
	}
}
