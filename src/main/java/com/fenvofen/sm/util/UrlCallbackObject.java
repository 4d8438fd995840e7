/*
 * Holds one download request: the URL, an optional completion callback and an optional progress
 * callback, with a public retry counter that each constructor sets to 0 and callbacks left unset
 * as null.
 */
package com.fenvofen.sm.util;

public class UrlCallbackObject {
	private String url;
	private HttpDownloadCallback callback;
	private HttpDownloadCallback.HttpDownloadProgressCallback progressCallback;
	
	/**
	 * Public and mutable so callers can count attempts directly; the setters never touch it, so
	 * changing the URL or callbacks keeps the current count.
	 */
	public int retryCount=0;
	
	public UrlCallbackObject(String url){
		this.url=url;
		this.callback=null;
		this.progressCallback=null;
		this.retryCount=0;
	}
	
	public UrlCallbackObject(String url, HttpDownloadCallback cb){
		this.url=url;
		this.callback=cb;
		this.progressCallback=null;
		this.retryCount=0;
	}
	
	public UrlCallbackObject(String url, HttpDownloadCallback cb,
			HttpDownloadCallback.HttpDownloadProgressCallback progressCb) {
		this.url=url;
		this.callback=cb;
		this.progressCallback=progressCb;
		this.retryCount=0;
	}
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public HttpDownloadCallback getCallback() {
		return callback;
	}
	public void setCallback(HttpDownloadCallback callback) {
		this.callback = callback;
	}
	public HttpDownloadCallback.HttpDownloadProgressCallback getProgressCallback() {
		return progressCallback;
	}
	public void setProgressCallback(HttpDownloadCallback.HttpDownloadProgressCallback progressCallback) {
		this.progressCallback = progressCallback;
	}
	
	

}
