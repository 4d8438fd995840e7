/*
 * Preference keys and default ports. WebServer stores its probed port under PREF_HTTP_SERVER_PORT.
 */
package com.fenvofen.sm.httpservice;

public class Constants {

	public static final String PREF_HTTP_PROXY_SERVER_PORT = "prefHttpProxyServerPort";

	public static final String PREF_HTTP_SERVER_PORT = "prefHttpServerPort";

	public static final int DEFAULT_PROXY_SERVER_PORT = 8081;

	public static final int DEFAULT_SERVER_PORT = 8080;

}
