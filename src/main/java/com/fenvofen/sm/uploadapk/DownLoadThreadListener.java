/*
 * Callbacks through which a download reports completion with a success flag and a result object,
 * progress percentages, and error codes.
 */
package com.fenvofen.sm.uploadapk;

public interface DownLoadThreadListener {
	/**
	 * 下载完成后的回调
	 */
	void onDownFinished(boolean success, byte[] val, Object obj);

	/**
	 * 下载进度通知
	 */
	public void onProcess(int percent, long used_time, final String pkgName);

	/**
	 * 下载进度通知
	 */
	public void onProcess(int percent, long used_time);

	/**
	 * 下载出错通知
	 */
	public void onError(int status_code);

}
