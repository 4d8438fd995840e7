/*
 * Declares what a connection controller offers: setting up and closing a host connection, boolean
 * status handlers for connect, teardown, exception and WebRTC events, mobile registration, the
 * connect screen, and access to its handler, protocol, clients and WebRTC handler.
 */
package com.fenvofen.sm.net;

import android.os.Handler;

import com.fenvofen.sm.httpprotocol.HttpProtocol;
import com.fenvofen.sm.httpprotocol.SparkSTBClient;
import com.fenvofen.sm.webrtc.WebRTCHandler;

public interface SocketController {

    public void disconnect();

    public void handleSocketConnect(boolean status);

    public void handleSocketTeardown(boolean status);

    public void handleSocketException(boolean status);

    public Handler getHandler();

    public HttpProtocol getProtocol();

    public void setupConnection(String host);

    public SparkSTBClient getClient();

    public UdpCommandClient getUdpClient();

    public void registerMobile();

    public WebRTCHandler getWebRTC();

    public void showConnectActivity();

    public void handleWebRTCStatus(boolean status);

}
