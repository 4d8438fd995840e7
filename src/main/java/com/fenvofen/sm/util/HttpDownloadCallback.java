/*
 * Callback contract used by HttpDownload: call receives the URL and the complete temp file and may
 * throw to request a retry, while exception reports a final failure.
 */
package com.fenvofen.sm.util;

import java.io.IOException;

public interface HttpDownloadCallback {
	public void call(String url, String tmpFilename) throws IOException, CRCErrorException;
	
	public void exception(String url, Exception e);
	
	public interface HttpDownloadProgressCallback {
		public void call(String url, long progress, String rate);
	}
	
	class CRCErrorException extends Exception{
		private static final long serialVersionUID = 1L;
		public CRCErrorException() {
			super("CRC Error.");
		}
	}
}
