/*
 * Sends text commands to a set-top box at hostIp:hostPort as HTTP GET requests and turns each
 * reply into a status string for the caller. setUpConnection records the host, publishes it to
 * SparkRemoteControlService.HOST and asks the SocketController to connect. tearDownConnection
 * undoes this, and an empty hostIp is what marks the client as disconnected. sendCommand picks the
 * plain or backup URL builder, then calls httpGet, which opens a fresh DefaultHttpClient for each
 * request with timeouts tuned to the command. Backup requests share a static lock, so at most one
 * runs at a time across all instances.
 */
package com.fenvofen.sm.httpprotocol;

import android.net.Uri;
import android.util.Log;

import com.fenvofen.sm.net.ConnectUtil;
import com.fenvofen.sm.net.SocketController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class SparkSTBClient {
	private static final String CHARSET = "utf-8";  
	/**
	 * the backup content flag
	 */
	public static final String BACKUP_FLAG = "/backup/";	
	
	protected SocketController mController = null;	
	
	/**
	 * Empty string means no connection; sendCommand, isConnected and tearDownConnection all test
	 * for it.
	 */
	protected String hostIp = "";	
	protected int hostPort = 0;
	
	protected static Thread checkResponseThread = null;
	static ArrayList<HttpResponse> HttpGetList = new ArrayList<HttpResponse>();
	
	private static final String USER_AGENT = "Spark Browser/1.0 (Linux; U; Android 4.0.3; en-us; Full Android on ARMv7/Trident STB platform)";
	private static final String TAG="SparkSTBClient";
	private static final Object backupSyncObj = new Object();
	public static boolean isInCriticalArea = false;

	public SparkSTBClient(SocketController mController, String aHostIp, int aHostPort ) {
		this.mController = mController;		
		this.hostIp = aHostIp;
		this.hostPort = aHostPort;		
	}
	
	/**
	 * Tears down any current connection first, then stores the new host both here and in the
	 * shared HOST field before asking for the socket connect.
	 */
	public void setUpConnection(String host){
		HttpProtocol.clearCommand();		
		tearDownConnection();
		
		hostIp = host;
		SparkRemoteControlService.HOST = host;	
		// 初始化创建socket连接
		mController.handleSocketConnect(true);		
	}
	
	public void tearDownConnection(){
			// Does nothing when no host is set, so calling it twice in a row only tears down once.
			if(this.hostIp != null && !this.hostIp.equals("")){	
				mController.handleSocketTeardown(true);	
				this.hostIp = "";
				SparkRemoteControlService.HOST = "";
				ConnectUtil.currentState = 0;
			}
	}

    public String getHost() {
        return hostIp;
    }

	public boolean isConnected() {
		return this.hostIp.compareTo("") != 0;
	}

	/** http protocol type */
	public StringBuilder generalHttpUrl(String command) {
		// Uri.encode escapes the whole command, including spaces and slashes, e.g. "GET HOST NAME
		// " becomes "GET%20HOST%20NAME%20".
		return new StringBuilder("http://" + hostIp + ":" + hostPort + "/" + Uri.encode(command));
    }
    public StringBuilder generalBackupHttpUrl(String command) {
	    // Only whitespace is escaped here, so slashes in a backup path stay as path separators;
	    // each whitespace character becomes %20.
	    return new StringBuilder(("http://" + hostIp + ":" + hostPort + "/backup/" + command).replaceAll("\\s", "%20"));
    }

    private String httpGet(StringBuilder from)
    {
    	return httpGet(from, true);
    }

	private static String httpGet(StringBuilder from, boolean needResponse) {
		String backResponse = null;
		
		// HTTP Get
		HttpClient httpclientGet = new DefaultHttpClient(); // 建立HTTP Get物件
		try {
			Log.i(TAG, "visit url : " + from);
			HttpParams httpParames = httpclientGet.getParams();
			int timeoutConnection = 30000; // 连接超时
			// Read timeout grows by 3 s per full KB of URL on top of 30 s: a 5000-character URL
			// gives size 4 and (12 + 30) * 1000 = 42000 ms, while any URL under 1024 characters
			// gets 30000 ms.
			int size = from.length() / 1024;
			int timeoutSocket = (3 * size + 30) * 1000; // 请求超时
			
			// Matching runs on the decoded URL because generalHttpUrl percent-encodes the spaces
			// these markers contain; these short queries use a 5 s read timeout instead.
			String decodedUrl = Uri.decode(from.toString());
			if (decodedUrl.contains("PASSWORD ")
					|| decodedUrl.contains("REGISTER") || decodedUrl.contains("POST MOBILE MODEL ")
					|| decodedUrl.contains("GET HOST NAME ")
					|| decodedUrl.contains("GET LIST PROGRESS")) {
				timeoutSocket = 5000; //修改服务器超时长度
			}
			HttpConnectionParams.setConnectionTimeout(httpParames, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParames, timeoutSocket);
		
			HttpGet httpGet = new HttpGet(from.toString());
			HttpResponse responseGet = httpclientGet.execute(httpGet); // 取得HTTP response
			// When no response is wanted, the body is never read and null is returned even on
			// success.
			if (needResponse) {
				HttpEntity resEntityGet = responseGet.getEntity(); // 获取响应信息
				backResponse = resEntityGet == null? null : EntityUtils.toString(resEntityGet, CHARSET); // 转换为字符串
			}
		} catch (Exception e) {
			Log.e(TAG,"GET : \n" + e.toString());
		} finally {
			// Each call owns its client, so shutting down its connection manager here frees the
			// connection whatever the outcome.
			httpclientGet.getConnectionManager().shutdown();
		}
		return backResponse;
	}

	/** http protocol type */
	public String sendCommand(String command) {
		StringBuffer result = new StringBuffer();
		if (this.hostIp != null && this.hostIp.compareTo("") != 0) {
			boolean isBackup = command.startsWith(BACKUP_FLAG);
			// Strips only the leading "/backup/", so the backup URL builder adds it back exactly
			// once.
			command = isBackup ? command.substring(BACKUP_FLAG.length()) : command;
			try {
				Log.d(TAG, "sendCommand: " + (isBackup ? "(BACKUP)" + command : command));
				// Touch events and media zoom/move/seek commands pass needResponse false, so line
				// is always null and the result is "200 \n" once the request returns or fails.
				if (command.toUpperCase().contains("POST TOUCH ")) {
					String line = httpGet(isBackup ? generalBackupHttpUrl(command) : generalHttpUrl(command), false);
					result.append(line != null && line.compareTo("") != 0 ? line + "\n" : "200 \n");
				} else if (command.toUpperCase().contains("SET STB MEDIA CTRL ")
						&& (command.toUpperCase().contains("ZOOM") || command.toUpperCase().contains("MOVE") || command.toUpperCase().contains("SEEK"))) {
					// do not make response for zoom/move/seek
					String line = httpGet(isBackup ? generalBackupHttpUrl(command) : generalHttpUrl(command), false);
					result.append(line != null && line.compareTo("") != 0 ? line + "\n" : "200 \n");
				} else {
					String line;
					if (isBackup) {
						// Holds the static lock for the whole request; isInCriticalArea is public
						// and true while a backup request is in flight.
						synchronized (backupSyncObj) {
							isInCriticalArea = true;
							line = httpGet(generalBackupHttpUrl(command));
							isInCriticalArea = false;
						}
					} else {
						line = httpGet(generalHttpUrl(command));
					}

					// An empty or missing reply is tolerated for the listed fire-and-forget and
					// polling commands, which report "200 \n"; for any other command the thrown
					// exception is caught below and yields "400".
					if (line == null || line.compareTo("") == 0) {
						if (!command.toUpperCase().contains("GET LIST PROGRESS")
							&& !command.toUpperCase().contains("SET VOLUMN ")
							&& !command.toUpperCase().contains("SET CHANNEL ")
							&& !command.toUpperCase().contains("POST KEY ")
							&& !command.toUpperCase().contains("POST TOUCH ")
							&& !command.toUpperCase().contains("POST TEXT ")
							&& !command.toUpperCase().contains("POST SCROLL ")
							&& !command.toUpperCase().contains("GET MEDIA STATUS ")) {
							throw new Exception("Please check network status.");
						} else {
							result.append("200 \n");
							return result.toString();
						}
					}
					result.append(line + "\n");
					// Logs at most the first 60 characters of long replies.
					if (line.length() < 60) {
						Log.d(TAG, "receiveData: " + line);
					} else {
						Log.d(TAG, "receiveData: " + line.substring(0, 60) + "...");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				result.append("400");
			}
		} else {
			// Without a host no request is made and the result is "400".
			result.append("400");
		}
		return result.toString();
	}
}
