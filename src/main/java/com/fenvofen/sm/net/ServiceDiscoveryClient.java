package com.fenvofen.sm.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenvofen.sm.protocol.Controller;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;

public class ServiceDiscoveryClient {
    private final static String TAG = "ServiceDiscoveryClient";
    private static HashMap<String, ServiceDiscoveryStructure> mData = new HashMap<String, ServiceDiscoveryStructure>();

    /**
     * Both loops run while this is true; stopScan clears it.
     */
    private static boolean flag = false;
    private static Thread mReceiveThread = null;
    private static Thread mSendThread = null;
    private Context mContext;

    public interface ScanCallback {
        public void getScanResult(HashMap<String, ServiceDiscoveryStructure> hash);
    }

    protected ScanCallback mCallback;
    protected DatagramSocket socket = null;
    protected String hostIp = "255.255.255.255";
    protected int hostPort = 0;
    /**
     * Number of one-second send rounds per scan.
     */
    private int scanTime = 10;
    private byte[] data = "Who runs Spark Mobile Service?\r\n".getBytes();
    /**
     * Replies longer than 512 bytes are cut to this size.
     */
    byte[] buffer = new byte[512];

    DatagramPacket answerPackage;

    public ServiceDiscoveryClient(Context context, ScanCallback callback) {
        mContext = context;
        mCallback = callback;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        hostIp = pref.getString("prefServiceDiscoveryHost", "255.255.255.255");
        hostPort = pref.getInt("prefServiceDiscoveryPort", 8801);
        scanTime = pref.getInt("prefServiceDiscoveryTime", 10);
    }

    /**
     * Reports the cleared map at once so listeners drop old results; a thread is only created if
     * none is running.
     */
    public void startScan() {
        mData.clear();
        mCallback.getScanResult(mData);
        
        flag = true;
        
        if (mReceiveThread == null) {
            mReceiveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    receiveBroadcast();
                }
            }, "DiscoveryClient ReceiveThread");
            mReceiveThread.start();
        }
        if (mSendThread == null) {
            mSendThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    sendBroadcast();
                }
            }, "DiscoveryClient SendThread");
            mSendThread.start();
        }
    }

    /**
     * Clearing the flag ends both loops and interrupting wakes their sleeps. Closing the socket
     * makes a blocked receive fail so the receive loop can see the flag.
     */
    public void stopScan() {
        flag = false;

        if (mSendThread != null) {
            mSendThread.interrupt();
            mSendThread = null;
        }
        if (mReceiveThread != null) {
            mReceiveThread.interrupt();
            mReceiveThread = null;
        }
        if (socket != null) {
            socket.close();
        }
    }

    private void sendBroadcast() {
        DatagramPacket packet = null;
        try {
            if (socket == null || socket.isClosed()) {
                socket = new DatagramSocket();
                socket.setBroadcast(true);
                // The 5 s timeout lets receive return without a reply, so its loop rechecks the
                // flag.
                socket.setSoTimeout(5000); // set timeout
            }

            packet = new DatagramPacket(data, data.length, InetAddress.getByName(hostIp), hostPort);

            // The inner loop sends up to scanTime packets a second apart, then stopScan clears the
            // flag, so the outer loop runs once. A failed send is ignored but still uses a round,
            // and an interrupt ends the rounds early.
            while (flag) {
                for (int i = 0; i < scanTime && flag; i++) {
                    try {
                        socket.send(packet);
                        Thread.sleep(1000);
                    } catch (IOException e) {
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                stopScan();
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    private void receiveBroadcast() {
        ServiceDiscoveryStructure mStructure;
        String host;
        
        long startTime = System.currentTimeMillis();
        int justSecond = 0, currentSecond;
        while (flag) {
            // wait while there is no socket yet or the app is connected over the internet
            if (socket == null || socket.isClosed() || Controller.isConnectToInternet) {
                try {
                    Thread.sleep(1000);
                    continue;
                } catch (InterruptedException e) {
                    break;
                }
            }
            
            try {
                answerPackage = new DatagramPacket(buffer, buffer.length);
                socket.receive(answerPackage);
            } catch (IOException e1) {
                e1.printStackTrace();
                continue;
            }
                
            // the sender address as text is the key of the result
            host = answerPackage.getAddress().toString();
            // getData returns the whole buffer, not only the received length; a reply that does
            // not deserialize is skipped.
            mStructure = ServiceDiscoveryStructure.deserialize(answerPackage.getData());
            if (mStructure != null) {
                Log.w(TAG, host + " : " + mStructure.toString());
                mData.put(host, mStructure);
            }
            
            // Reports happen only after a reply arrives, from the second full second on, and at
            // most once per new second. Replies at 0.5 s and 1.5 s are not reported, one at 2.3 s
            // is, and another at 2.8 s is not.
            currentSecond = (int) ((System.currentTimeMillis() - startTime) / 1000);
            if (currentSecond > justSecond && currentSecond > 1) {
                mCallback.getScanResult(mData);
                justSecond = currentSecond;
            }
        }
    }

}
