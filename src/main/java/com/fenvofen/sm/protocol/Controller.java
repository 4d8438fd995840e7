/*
 * Acts as the phone's single command hub for a set-top box. Each public method turns a UI request
 * into a text command with a numeric request code and sends it by UDP, through the shared
 * HttpProtocol command path, or through its backup command path. Both constructors run
 * initController, which builds process-wide objects held in static fields, starts a background
 * socket connection and a once-a-second media-status poller, and registers the phone by its MAC
 * address and a salted MD5 of it. The static isConnectToInternet flag picks the route: when it is
 * false, volume, text, key, touch, scroll and some media-control commands go over UDP, and when it
 * is true everything goes through the protocol. Connection, WebRTC and login events come back
 * through the handle methods, which notify connect-state callbacks, log in, or start activities
 * from the application context.
 */
package com.fenvofen.sm.protocol;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenvofen.sm.callback.CallbackController;
import com.fenvofen.sm.connect.ConnectActivity;
import com.fenvofen.sm.db.DownloadDatabaseAdapter;
import com.fenvofen.sm.extra.FacetimeActivity;
import com.fenvofen.sm.home.HomeControlActivity;
import com.fenvofen.sm.httpprotocol.HttpProtocol;
import com.fenvofen.sm.httpprotocol.SparkSTBClient;
import com.fenvofen.sm.httpserver.Utility;
import com.fenvofen.sm.httpservice.HTTPController;
import com.fenvofen.sm.net.ConnectUtil;
import com.fenvofen.sm.net.SocketController;
import com.fenvofen.sm.net.UdpCommandClient;
import com.fenvofen.sm.util.MultiMediaCtrlObj;
import com.fenvofen.sm.util.StringUtil;
import com.fenvofen.sm.webrtc.WebRTCHandler;
import com.fenvofen.sm.webrtc.callback.RTCCommandInterface;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnectionFactory;

/**
 * Implements the socket, WebRTC-command and UI controller interfaces in one object, so all three
 * layers call back into it. Most of its state is static and is therefore shared by every
 * Controller instance.
 */
public class Controller extends UIController implements SparkController,
        SocketController, RTCCommandInterface {
    private static String TAG = "Controller";

    /**
     * Multiplier that puts a caller's tag above the four-digit request code. For example, tag 3 on
     * GET IMAGE LIST gives 2020 + 3 * 10000 = 32020, so tagged and untagged requests use different
     * codes.
     */
    public static final int TAG_TIMES = 10000;
    public static boolean isGlobalAutoBackup = true;

    /**
     * 是否启动UDP命令方式
     */
    public static final boolean USE_UDP_COMMAND_CLIENT = true;
    /**
     * 是否全部命令都走UDP
     */
    public static final boolean USE_UDP_COMMAND_CLIENT_FOR_ALL = false;
    /**
     * UDP命令 Client类
     */
    static UdpCommandClient udpClient = null;
    /**
     * 命令协议类实例对象
     */
    static HttpProtocol protocol;
    /**
     * 线程字典
     */
    private Thread sockThread = null;
    /**
     * Per-instance poller thread. startQueryStatusThread creates it only while this is null, and
     * releaseController interrupts it and sets it back to null.
     */
    private Thread queryStatusThread = null;
    /**
     * Handler 更新句柄
     */
    public static Handler mHandler;
    /**
     * Socket 连接Client类
     */
    private static SparkSTBClient client;
    /**
     * 所使用的数据库实例对象
     */
    private static DownloadDatabaseAdapter mDBAdapter;
    /**
     * rtc处理类
     */
    public static WebRTCHandler rtc;
    /**
     * 全局上下文
     */
    private Context mContext;

    /**
     * 界面回调控制类
     */
    private static CallbackController mCallbackController;

    /**
     * http控制类
     */
    private HTTPController mHTTPController;

    /**
     * webrtc 会议相关的对象
     */
    private static PeerConnectionFactory factory;
    /**
     * Per-instance alert helper built in initController. setContext refreshes its context and
     * checkUpdate delegates to it.
     */
    public GlobalAlert gAlert;

    /**
     * Shared poll switch that the status thread reads every second. setSTBMediaCtrl turns it on
     * with a start-query action and off when the last tracked type is removed, and
     * clearQueryMediaStatus and releaseController reset it. The list below holds each queried
     * media type at most once.
     */
    static boolean queryFlag = false;// switch to control whether enable
    // QUERY_MEDIA_STATUS or not
    static ArrayList<String> queryStatusTypeList = new ArrayList<String>();// store
    // all
    // queried
    // media
    // type

    /**
     * 是否连接在广域网
     */
    public static boolean isConnectToInternet = false;

    /**
     * The process's own handler, taken before any Controller sets its own
     */
    private static final Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * Both constructors do all their work in initController, so building a Controller at once
     * starts connecting, registers the phone and starts the polling thread.
     */
    public Controller(Context context, String host, int port) {
        initController(context, host, null, port);
    }

    public Controller(Context context, String host, String pass, int port) {
        initController(context, host, pass, port);
    }

    /**
     * Stores the application context, which lives as long as the process, while the alert helper
     * receives the context exactly as given.
     */
    public void setContext(Context context) {
        this.mContext = context.getApplicationContext();
        gAlert.updateContext(context);
    }

    /**
     * Logs msg under the class tag and throws an unchecked RuntimeException when condition is
     * false. initController uses it to stop setup when the WebRTC globals fail to initialize.
     */
    public static void abortUnless(boolean condition, String msg) {
        if (!condition) {
            Log.e(TAG, msg);
            throw new RuntimeException(msg);
        }
    }

    /**
     * Process-wide guard so that only the first controller initializes the PeerConnectionFactory
     * globals and creates the factory.
     */
    private static boolean isGlobalFactoryInited = false;

    /**
     * Set by registerMobile from the device MAC address and sent as id= in the backup commands. It
     * belongs to the instance, while the hashed password below is static and shared.
     */
    private String mobileID = "";
    private static String password = "";

    /**
     * 初始化控制器
     *
     * @param context 上下文
     * @param host    stb机顶盒host地址
     */
    private synchronized void initController(Context context, String host, String pass, int port) {
        Log.w(TAG, "initController : " + host);
        // The application context feeds the long-lived static objects such as the database adapter
        // and UDP client, while GlobalAlert gets the caller's context.
        this.mContext = context.getApplicationContext();
        gAlert = new GlobalAlert(this, context);
        if (!isGlobalFactoryInited) {
            // Inside this branch the flag is always false, so this line sets it to true before the
            // initialization below runs.
            isGlobalFactoryInited = isGlobalFactoryInited ? false : true;
            // initializeAndroidGlobals has to run before a PeerConnectionFactory is constructed. A
            // false result aborts this controller's construction with a RuntimeException.
            abortUnless(PeerConnectionFactory.initializeAndroidGlobals(mContext, true, true),
                    "Failed to initializeAndroidGlobals");
            factory = new PeerConnectionFactory();
        }

        // The adapter, protocol, callback controller, UDP client and socket client are static and
        // created only when null. Later controllers reuse the first controller's instances,
        // including the host those clients were built with; setupConnection below passes the new
        // host to them.
        if (mDBAdapter == null) {
            mDBAdapter = new DownloadDatabaseAdapter(this.mContext);
            mDBAdapter.open();
        }

        if (protocol == null) {
            protocol = new HttpProtocol(this);
        }

        // Recreated for every controller. Every local bitmap and local media list further down
        // comes from this object.
        mHTTPController = new HTTPController(context);

        /**
         * 对每个页面需要监听者的信息初始化
         */
        if (mCallbackController == null) {
            mCallbackController = new CallbackController(this);
        }
        // initCallbacks runs on every initController call, even when the callback controller is
        // reused, and before the handler is started from it.
        mCallbackController.initCallbacks();

        /**
         * 初始话Handler，将消息和回调进行联系
         */
        mHandler = mCallbackController.startHandler();

        if (udpClient == null) {
            udpClient = new UdpCommandClient(mContext, Controller.this, host);
        }

        if (client == null) {
            client = new SparkSTBClient(Controller.this, host, port);
        }

        // setupConnection returns at once and the socket connects on its own thread, so
        // registerMobile and the poller start without waiting for it.
        setupConnection(host);

        registerMobile();

        // Starts the once-a-second poller, which sends nothing until queryFlag is set.
        startQueryStatusThread();

        /**
         * 添加 UncaughtException 处理类
         */
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Every initController call installs a new default handler. For any thread other
                // than the main thread it only logs, so that thread ends while the process keeps
                // running.
                Log.e(TAG, "This is:" + thread.getName() + ",Message:" + ex.getMessage());
                ex.printStackTrace();
                // the main thread's loop has ended, so the process's own handler ends the app
                if (defaultExceptionHandler != null && thread == Looper.getMainLooper().getThread()) {
                    // defaultExceptionHandler was captured when the class loaded, before any
                    // controller installed a handler of its own, so this call never re-enters one
                    // of these handlers.
                    defaultExceptionHandler.uncaughtException(thread, ex);
                }
            }
        });
    }

    /**
     * Interrupting the poller makes its sleep throw InterruptedException, on which run returns; if
     * it is in the middle of a send, it finishes that send first. Only the database adapter, HTTP
     * controller and handler are dropped, while the static protocol, socket and UDP clients stay
     * alive.
     */
    public synchronized void releaseController() {
        queryFlag = false;
        queryStatusTypeList.clear();
        if (queryStatusThread != null) {
            queryStatusThread.interrupt();
            queryStatusThread = null;
        }

        // The static adapter is closed and set to null, so getDBAdapter returns null until a later
        // initController opens a new one.
        mDBAdapter.close();
        mDBAdapter = null;
        mHTTPController = null;

        // getHandler starts a new handler from the callback controller the next time it is called.
        mHandler = null;
        // Only the WebRTC signalling websocket is disconnected. rtc itself stays set, so a later
        // initWebRTC reuses it through reConnect.
        if (rtc != null) {
            rtc.ws.disconnect();
        }
    }

    @Override
    public DownloadDatabaseAdapter getDBAdapter() {
        return mDBAdapter;
    }

    /**
     * 加盐后的密码散列
     *
     * @param input 密码
     * @return 散列后的密码
     */
    private String getAddSaltPassword(String input) {
        // Hashes a fixed prefix, the trimmed input and a fixed suffix with MD5, then writes the 16
        // digest bytes as lowercase hex through BigInteger. BigInteger drops leading zeros, so a
        // digest whose first byte is 0 yields fewer than 32 characters.
        String salt = "SALT_PREFIX_PLACEHOLDER:";
        String pwString = salt + input.trim() + "::SALT_SUFFIX_PLACEHOLDER";
        // Fallback result: if MD5 is unavailable, the trimmed input is returned unhashed.
        String passwdStr = input.trim();
        try {
            MessageDigest mdEnc = MessageDigest.getInstance("MD5");
            mdEnc.update(pwString.getBytes(), 0, pwString.length());

            // Signum 1 makes the digest read as a non-negative number, so toString(16) never adds
            // a minus sign.
            String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
            passwdStr = md5;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return passwdStr;
    }

    /**
     * Creates at most one poller per controller. While queryFlag is true its loop sends GET MEDIA
     * STATUS with code 2034 once a second, and the loop ends only when the thread is interrupted
     * during its sleep.
     */
    private void startQueryStatusThread() {
        if (queryStatusThread == null) {
            queryStatusThread = new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        if (queryFlag) {
                            String cmdLine = "GET MEDIA STATUS ";
                            protocol.execCommand(cmdLine, 2034);// query media status
                        }
                        try {
                            Thread.sleep(1000 * 1);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }, "start Query Status Thread");

            queryStatusThread.start();
        }
    }

    /**
     * 建立连接
     */
    @Override
    public void setupConnection(final String host) {
        // Runs the socket setup and the UDP host update off the calling thread; each call starts a
        // new thread and overwrites sockThread. While isConnectToInternet is true the thread does
        // nothing, so the LAN socket and UDP host stay unchanged.
        sockThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isConnectToInternet) {
                    client.setUpConnection(host);
                    udpClient.updateHost(host);
                }
            }
        }, "SetUpConnectionThread");
        sockThread.start();
    }

    /**
     * 断开连接
     */
    @Override
    public void disconnect() {
        // Tears down only the socket client; the UDP client and the WebRTC link are left as they
        // are.
        client.tearDownConnection();
    }

    /**
     * 添加回调接口
     */
    @Override
    public void setCallbacks(Object obj) {
        // Delegates to the static callback controller, which every controller instance shares.
        mCallbackController.setCallbacks(obj);
    }

    /**
     * 删除回调接口
     */
    @Override
    public void removeCallbacks(Object obj) {
        mCallbackController.removeCallbacks(obj);
    }

    @Override
    public Handler getHandler() {
        // Recreates the handler lazily from the same callback controller after releaseController
        // has cleared it.
        if (mHandler == null) {
            mHandler = mCallbackController.startHandler();
        }
        return mHandler;
    }

    /**
     * 获取 SparkSTBClient
     */
    @Override
    public SparkSTBClient getClient() {
        return client;
    }

    /**
     * 获取公共的 WebRTC 对象
     */
    @Override
    public WebRTCHandler getWebRTC() {
        return rtc;
    }

    /**
     * 获取 PeerConnectionFactory
     */
    public static PeerConnectionFactory getFactory() {
        // Static accessor for the process-wide factory, which stays null until the first
        // controller creates it.
        return factory;
    }

    /**
     * 获取 HttpProtocol 对象，发送http协议命令
     */
    @Override
    public HttpProtocol getProtocol() {
        return protocol;
    }

    /**
     * 获取UDP command client
     */
    @Override
    public UdpCommandClient getUdpClient() {
        return udpClient;
    }

    @Override
    public void handleSocketConnect(boolean bln) {
        // ip地址更新
        Utility.initIpAddress();
        // Refreshes the IP address through Utility first, then reports the client's host to each
        // connect-state callback. The callback list's lock is held during the loop, so threads
        // that register or remove callbacks on it wait until it ends.
        synchronized (mConnectStateCallback) {
            for (CallbackManager.ConnectStateCallback cb : mConnectStateCallback) {
                if (bln) {
                    cb.handleConnectSuccess(client.getHost());
                } else {
                    cb.handleConnectFail(client.getHost());
                }
            }
        }
    }

    @Override
    public void handleWebRTCStatus(boolean bln) {
        Log.e(TAG, "handleWebRTCStatus : " + bln);
        // On success, pending protocol commands are cleared, then the phone re-registers, posts
        // its model and logs in with the WebRTC password, which is also stored in
        // ConnectUtil.connectedPass. On failure no command is sent; a message with what 0, arg1
        // 304 and the room as obj goes to the UI handler instead.
        if (bln) {
            HttpProtocol.clearCommand();
            registerMobile();
            postMobileModel();
            ConnectUtil.connectedPass = rtc.getPassword();
            login(rtc.getPassword());
        } else {
            Message msg = Message.obtain();
            msg.what = 0;
            msg.arg1 = 304;
            msg.obj = rtc.getRoom();
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void checkUpdate(boolean is) {
        gAlert.checkUpdate(is);
    }

    @Override
    public void showConnectActivity() {
        // Resets the connect state to 0, then looks only at the top activity of the most recent
        // task. The connect screen starts only when that activity belongs to this app's package
        // and is not ConnectActivity already, so the user is not interrupted in another app and
        // the screen is not stacked twice.
        ConnectUtil.currentState = 0;
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
                .getRunningTasks(1);
        ActivityManager.RunningTaskInfo cinfo = runningTaskInfos.get(0);
        ComponentName component = cinfo.topActivity;
        String topActivity = component.getClassName();
        if (topActivity.startsWith("com.fenvofen.sm")
                && !topActivity.startsWith("com.fenvofen.sm.connect.ConnectActivity")) {
            Intent i = new Intent(mContext, ConnectActivity.class);
            // NEW_TASK is required when starting from the application context. CLEAR_TOP removes
            // activities above an existing connect screen, and NO_HISTORY keeps the connect screen
            // off the back stack once the user leaves it.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NO_HISTORY);
            mContext.startActivity(i);
        }
    }

    @Override
    public void handleSocketTeardown(boolean bln) {
        // Reports disconnect success or failure with the client's host to each connect-state
        // callback.
        for (CallbackManager.ConnectStateCallback cb : mConnectStateCallback) {
            if (bln) {
                cb.handleDisconnectSuccess(client.getHost());
            } else {
                cb.handleDisconnectFail(client.getHost());
            }
        }
    }

    /**
     * 处理Controller中发生的异常
     *
     * @param isCommand 是否为连接失败的异常，如果是，则做重连处理
     */
    @Override
    public void handleSocketException(boolean isCommand) {
        Log.w(TAG, "handleSocketException");
        // Only command failures lead to a reconnect attempt, and handleNotLoginError limits even
        // that to connections after the first. Other socket errors are only logged.
        if (isCommand) {
            this.handleNotLoginError();
        }
    }

    @Override
    public void echo(String str) {
        String cmdLine = "ECHO ";
        protocol.execCommand(cmdLine, 2000, str);
    }

    /**
     * Last volume sent. It starts at -1, so the first volume other than -1 is always sent, and
     * setVolume skips repeats: 5 followed by 5 sends once.
     */
    private int pV = -1;

    @Override
    public void setVolume(int v) {
        if (pV != v) {
            pV = v;
            /**
             * 使用UDP方式发送Volume指令
             */
            if (!isConnectToInternet) {
                // On the local network the UDP line looks like "SET VOLUMN  7", with two spaces
                // from the prefix's own trailing space plus the format's space. Over the internet
                // the value goes through the protocol with code 2001.
                String cmdLine = String.format("%s %d", "SET VOLUMN ", v);
                udpClient.sendCommand(cmdLine, 2001);
            } else {
                protocol.execCommand("SET VOLUMN ", 2001, v);
            }
        }
    }

    @Override
    public void getVolume() {
        /**
         * 使用UDP方式发送GetVolume指令
         */
        if (!isConnectToInternet) {
            // Same routing as setVolume, but with no cached value, so every call sends a request
            // with code 2004.
            String cmdLine = "GET VOLUMN ";
            udpClient.sendCommand(cmdLine, 2004);// get volume
        } else {
            protocol.execCommand("GET VOLUMN ", 2004);
        }
    }

    @Override
    public void setVolumeMute() {
        protocol.execCommand("SET MUTE ", 2002);
    }

    @Override
    public void getMaxVolume() {
        protocol.execCommand("GET MAX VOLUMN ", 2005);
    }

    @Override
    public void setChannel(int progNo, int progIndex) {
        // Both setChannel overloads use code 2003; the three-argument form adds the sub-program
        // index.
        protocol.execCommand("SET CHANNEL ", 2003, progNo, progIndex);
    }

    @Override
    public void setChannel(int progNo, int progIndex, int subProgIndex) {
        protocol.execCommand("SET CHANNEL ", 2003, progNo, progIndex, subProgIndex);
    }

    @Override
    public void getChannel() {
        protocol.execCommand("GET CHANNEL ", 2006);
    }

    /**
     * 所有窗口通用，用来发送文字命令
     */
    @Override
    public void postText(String str) {
        /**
         * 使用UDP方式发送POSTText指令
         */
        if (!isConnectToInternet) {
            // The text is appended raw after a space, so spaces inside it travel unchanged in the
            // UDP line.
            String cmdLine = String.format("%s %s", "POST TEXT ", str);
            udpClient.sendCommand(cmdLine, 2009);
        } else {
            protocol.execCommand("POST TEXT ", 2009, str);
        }
    }

    @Override
    public void postKey(int keycode) {
        /**
         * 使用UDP方式发送POSTKey指令
         */
        if (!isConnectToInternet) {
            String cmdLine = String.format("%s %d", "POST KEY ", keycode);
            udpClient.sendCommand(cmdLine, 2007);
        } else {
            protocol.execCommand("POST KEY ", 2007, keycode);
        }
    }

    @Override
    public void postTouch(float x, float y) {
        /**
         * 使用UDP方式发送POSTTouch指令
         */
        if (!isConnectToInternet) {
            // String.format uses the default locale, which can write decimals with a comma, as in
            // 0,500000. Replacing every comma with a dot gives "POST TOUCH  0.500000 1.250000".
            // The UDP form is sent without a request code, unlike the protocol form, which uses
            // 2008.
            String cmdLine = String.format("%s %f %f", "POST TOUCH ", x, y);
            cmdLine = cmdLine.replaceAll(",", ".");
            udpClient.sendCommand(cmdLine);
        } else {
            protocol.execCommand("POST TOUCH ", 2008, x, y);
        }
    }

    @Override
    public void postTouch(float x, float y, float x1, float y1) {
        /**
         * 使用UDP方式发送POSTTouch指令
         */
        if (!isConnectToInternet) {
            // Two-point form of the same command: four coordinates get the same comma-to-dot
            // replacement and are sent by UDP without a code.
            String cmdLine = String.format("%s %f %f %f %f", "POST TOUCH ", x, y, x1, y1);
            cmdLine = cmdLine.replaceAll(",", ".");
            udpClient.sendCommand(cmdLine);
        } else {
            protocol.execCommand("POST TOUCH ", 2008, x, y, x1, y1);
        }
    }

    @Override
    public void getVersion() {
        protocol.execCommand("GET VERSION ", 2010);
    }


    @Override
    public void getText() {
        protocol.execCommand("GET TEXT ", 2011);
    }

    @Override
    public void getEPG() {
        protocol.execCommand("GET EPG ", 2012);
    }

    @Override
    public void getProgramList() {
        protocol.execCommand("GET PROGRAM LIST ", 2013);
    }

    @Override
    public void lunchProgram(String progPkgName) {
        protocol.execCommand("LUNCH PROGRAM ", 2014, progPkgName);
    }

    @Override
    public void getChannelList() {
        protocol.execCommand("GET CHANNEL LIST ", 2015);
    }

    @Override
    public void getHostName() {
        /**
         * 使用UDP方式发送GetHostName指令
         */
        if (!isConnectToInternet) {
            // On the local network the request is sent both by UDP and through the protocol, each
            // with code 2016. Over the internet only the protocol is used.
            String cmdLine = "GET HOST NAME ";
            udpClient.sendCommand(cmdLine, 2016);
        }

        protocol.execCommand("GET HOST NAME ", 2016);
    }

    @Override
    public void shutdown(int type) {
        protocol.execCommand("SHUTDOWN ", 2017, type);
    }

    @Override
    public void startup() {
        protocol.execCommand("STARTUP ", 2018);
    }

    @Override
    public void postScroll(float disY) {
        /**
         * 使用UDP方式发送POST SCROLL指令
         */
        if (!isConnectToInternet) {
            // Scroll distance gets the same locale comma-to-dot replacement as touches, and the
            // UDP form has no request code.
            String cmdLine = String.format("%s %f", "POST SCROLL ", disY);
            cmdLine = cmdLine.replaceAll(",", ".");
            udpClient.sendCommand(cmdLine);
        } else {
            protocol.execCommand("POST SCROLL ", 2019, disY);

        }
    }

    @Override
    public void getRemoteImageList() {
        protocol.execCommand("GET IMAGE LIST ", 2020);

    }

    @Override
    public void getRemoteImageList(int tag) {
        // The tag shifts the code, so tag 1 gives 2020 + 10000 = 12020.
        protocol.execCommand("GET IMAGE LIST ", 2020 + tag * TAG_TIMES);

    }

    @Override
    public void getRemoteVideoList() {
        protocol.execCommand("GET VIDEO LIST ", 2021);
    }

    @Override
    public void getRemoteAudioList() {
        protocol.execCommand("GET AUDIO LIST ", 2022);
    }

    @Override
    public void getRemoteImageList(String folder, int offset, int number) {
        // folder, offset and number page the remote list, and the code stays 2020 without a tag.
        protocol.execCommand("GET IMAGE LIST ", 2020, folder, offset, number);

    }

    @Override
    public void getRemoteImageList(int tag, String folder, int offset, int number) {
        protocol.execCommand("GET IMAGE LIST ", 2020 + tag * TAG_TIMES, folder, offset,
                number);

    }

    @Override
    public void getRemoteVideoList(String folder, int offset, int number) {

        protocol.execCommand("GET VIDEO LIST ", 2021, folder, offset, number);
    }

    @Override
    public void getRemoteAudioList(String folder, int offset, int number) {

        protocol.execCommand("GET AUDIO LIST ", 2022, folder, offset, number);
    }

    @Override
    public Bitmap getLocalImageBitmap(String img_thumb_url) {
        // Local bitmaps and local media lists come from the per-instance HTTP controller, not from
        // the set-top box protocol.
        return mHTTPController.getLocalImageBitmap(img_thumb_url);
    }

    @Override
    public Bitmap getLocalVideoBitmap(String video_thumb_url) {
        return mHTTPController.getLocalVideoBitmap(video_thumb_url);
    }

    @Override
    public Bitmap getLocalAudioBitmap(String file_id) {
        return mHTTPController.getLocalAudioBitmap(file_id);
    }

    @Override
    public Bitmap getLocalImageMicroBitmap(String img_thumb_url) {
        return mHTTPController.getLocalImageMicroBitmap(img_thumb_url);
    }

    @Override
    public Bitmap getLocalVideoMicroBitmap(String video_thumb_url) {
        return mHTTPController.getLocalVideoMicroBitmap(video_thumb_url);
    }

    @Override
    public void login(String pass) {
        // The kicked-out flag is reset before PASSWORD is sent, so a previous kick-out does not
        // carry over to this attempt.
        GlobalAlert.isKickedOut = false;
        protocol.execCommand("PASSWORD ", 2026, pass);
    }

    @Override
    public void getGroupList(int group) {
        protocol.execCommand("GET GROUP LIST ", 2027, group);
    }

    @Override
    public void getChannelByGroup(String param) {
        protocol.execCommand("GET CHANNEL BY GROUP ", 2028, param);
    }

    @Override
    public JSONArray getLocalImageListForLocal() {
        return mHTTPController.getLocalImageListForLocal();
    }

    @Override
    public JSONArray getLocalVideoListForLocal() {
        return mHTTPController.getLocalVideoListForLocal();
    }

    @Override
    public JSONArray getLocalAudioListForLocal() {
        return mHTTPController.getLocalAudioListForLocal();
    }

    @Override
    public JSONArray getLocalImageListForLocal(String folder, int limit, int offset) {
        // The local paged lists take limit before offset, in the reverse order of the remote
        // lists' offset and number.
        return mHTTPController.getLocalImageListForLocal(folder, limit, offset);
    }

    @Override
    public JSONArray getLocalVideoListForLocal(String folder, int limit, int offset) {
        return mHTTPController.getLocalVideoListForLocal(folder, limit, offset);
    }

    @Override
    public JSONArray getLocalAudioListForLocal(String folder, int limit, int offset) {
        return mHTTPController.getLocalAudioListForLocal(folder, limit, offset);
    }

    @Override
    public JSONArray getLocalImageListForLocalGroupByDate(String folder) {
        return mHTTPController.getLocalImageListForLocalGroupByDate(folder);
    }

    @Override
    public JSONArray getLocalImageListForLocalGroupByDate(String folder, String date) {
        return mHTTPController.getLocalImageListForLocalGroupByDate(folder, date);
    }

    @Override
    public void setSTBMediaList(String list) {
        protocol.execCommand("SET STB MEDIA LIST ", 2029, list);
    }

    @Override
    public void playPauseBackgroundMusic() {
        // Background music uses a fixed control object of type background_music, whose action is
        // the play/pause or stop string. Both go with code 2030 and skip setSTBMediaCtrl's UDP
        // routing and status-query handling.
        MultiMediaCtrlObj ctrl = new MultiMediaCtrlObj("background_music", "com.fenvofen.music.playpause", null);
        protocol.execCommand("SET STB MEDIA CTRL ", 2030, ctrl);
    }

    @Override
    public void stopBackgroundMusic() {
        MultiMediaCtrlObj ctrl = new MultiMediaCtrlObj("background_music", "com.fenvofen.music.stop", null);
        protocol.execCommand("SET STB MEDIA CTRL ", 2030, ctrl);
    }

    /**
     * Static reset of the poller's state that works without a controller instance. The poller
     * thread keeps running but sends nothing.
     */
    public static void clearQueryMediaStatus() {
        queryStatusTypeList.clear();
        queryFlag = false;
    }

    @Override
    public void setSTBMediaCtrl(MultiMediaCtrlObj obj) {
        // move / zoom / seek 在局域网下走UDP
        boolean isUdpAction = obj.getAction().compareTo("move") == 0
                || obj.getAction().compareTo("zoom") == 0
                || obj.getAction().compareTo("seek") == 0;
        // Only move, zoom and seek go over UDP, and only while isConnectToInternet is false. Every
        // other action, and those three over the internet, reach the protocol with code 2030 after
        // the status-query bookkeeping below.
        if (!isConnectToInternet && isUdpAction) {
            String cmdLine = String.format("%s %s", "SET STB MEDIA CTRL ", obj.toString());
            udpClient.sendCommand(cmdLine);
        } else {
            // A start action adds its type once and turns polling on; starting "video" twice
            // leaves a single entry.
            if (obj.getAction().compareTo("start query status") == 0) {
                String type = obj.getType();
                boolean found = false;
                for (int i = 0; i < queryStatusTypeList.size(); i++) {
                    if (queryStatusTypeList.get(i).compareTo(type) == 0) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    queryStatusTypeList.add(obj.getType());
                }
                queryFlag = true;
            } else if (obj.getAction().compareTo("stop query status") == 0) {
                String type = obj.getType();
                // A stop action requests that type's status one more time, then removes one
                // matching entry. Polling stops only when no types remain.
                protocol.execCommand("GET MEDIA STATUS ", 2034, type);
                for (int i = 0; i < queryStatusTypeList.size(); i++) {
                    if (queryStatusTypeList.get(i).compareTo(type) == 0) {
                        queryStatusTypeList.remove(i);
                        break;
                    }
                }
                if (queryStatusTypeList == null || queryStatusTypeList.size() == 0) {
                    queryFlag = false;
                }
            }
            protocol.execCommand("SET STB MEDIA CTRL ", 2030, obj);
        }
    }

    @Override
    public void postMobileModel() {
        // While isConnectToInternet is false, the model is sent both by UDP and through the
        // protocol with code 2031; otherwise it goes only through the protocol.
        if (!isConnectToInternet) {
            String cmdLine = String.format("%s %s", "POST MOBILE MODEL ", Build.MODEL);
            udpClient.sendCommand(cmdLine, 2031);
        }
        protocol.execCommand("POST MOBILE MODEL ", 2031, Build.MODEL);
    }

    @Override
    public void getNowPlayEpgList(String param) {
        protocol.execCommand("GET NOWORNEXT EPG ", 2032, param);
    }

    @Override
    public void getEpgListByParam(String param) {
        protocol.execCommand("GET EPGLIST ", 2033, param);
    }

    @Override
    public void getEpgListByKeyWord(String param) {
        protocol.execCommand("GET KEYWORD EPGLIST ", 2049, param);
    }

    @Override
    public void registerMobile() {
        // The MAC address becomes the phone's id, and its salted hash becomes the static password
        // sent with the later backup commands. If no address comes back, nothing is sent and the
        // earlier password stays.
        mobileID = Utility.getMacAddr(mContext);
        if (mobileID != null) {
            password = getAddSaltPassword(mobileID);
            protocol.execBackupCommand("REGISTER", 2035, "id=" + mobileID, "password=" + password);
        }
    }

    @Override
    public void getBackupMultiMediaList(int type) {
        // Maps request codes to type names. The # codes 2055 to 2057 ask for the same media kind
        // with a # suffix but use the plain code, so 2056 gives type audio# and code 2042. Any
        // other code sends nothing.
        String typeStr = "";
        if (type == 2041) {
            typeStr = "video";
        } else if (type == 2042) {
            typeStr = "audio";
        } else if (type == 2043) {
            typeStr = "image";
        } else if (type == 2055) {
            typeStr = "video#";
        } else if (type == 2056) {
            typeStr = "audio#";
        } else if (type == 2057) {
            typeStr = "image#";
        }
        int what = type;
        if (typeStr.endsWith("#")) {
            what -= 14;
        }
        if (typeStr.compareTo("") != 0) {
            protocol.execBackupCommand("GET MULTI MEDIA LIST", what, "id=" + mobileID, "type=" + typeStr,
                    "password=" + password);
        }
    }

    @Override
    public void getBackupMultiMediaList(int type, String folder, int limit, int offset) {
        // Same mapping as the one-argument form, with folder, limit and offset added as paging
        // parameters.
        String typeStr = "";
        if (type == 2041) {
            typeStr = "video";
        } else if (type == 2042) {
            typeStr = "audio";
        } else if (type == 2043) {
            typeStr = "image";
        } else if (type == 2055) {
            typeStr = "video#";
        } else if (type == 2056) {
            typeStr = "audio#";
        } else if (type == 2057) {
            typeStr = "image#";
        }
        int what = type;
        if (typeStr.endsWith("#")) {
            what -= 14;
        }
        if (typeStr.compareTo("") != 0) {
            protocol.execBackupCommand("GET MULTI MEDIA LIST", what, "id=" + mobileID, "type=" + typeStr,
                    "password=" + password, "folder=" + folder, "limit=" + limit, "offset=" + offset);
        }
    }

    @Override
    public void getBackupMultiMediaList(int tag, int type, String folder, int limit, int offset) {
        String typeStr = "";
        if (type == 2041) {
            typeStr = "video";
        } else if (type == 2042) {
            typeStr = "audio";
        } else if (type == 2043) {
            typeStr = "image";
        } else if (type == 2055) {
            typeStr = "video#";
        } else if (type == 2056) {
            typeStr = "audio#";
        } else if (type == 2057) {
            typeStr = "image#";
        }
        int what = type;
        if (typeStr.endsWith("#")) {
            what -= 14;
        }
        // The tag is added after the # adjustment, so tag 2 with 2057 gives 2043 + 20000 = 22043.
        what += tag * TAG_TIMES;
        if (typeStr.compareTo("") != 0) {
            protocol.execBackupCommand("GET MULTI MEDIA LIST", what, "id=" + mobileID, "type=" + typeStr,
                    "password=" + password, "folder=" + folder, "limit=" + limit, "offset=" + offset);
        }
    }

    @Override
    public void getSelfBackupMultiMediaList(int type) {
        // Accepts only the # codes and, unlike getBackupMultiMediaList, keeps them as the request
        // code, so 2055 stays 2055. Any other code sends nothing.
        String typeStr = "";
        if (type == 2055) {
            typeStr = "video#";
        } else if (type == 2056) {
            typeStr = "audio#";
        } else if (type == 2057) {
            typeStr = "image#";
        }
        int what = type;
        if (typeStr.compareTo("") != 0) {
            protocol.execBackupCommand("GET SELF MULTI MEDIA LIST", what, "id=" + mobileID, "type=" + typeStr,
                    "password=" + password);
        }
    }

    @Override
    public void getSelfBackupMultiMediaList(int type, String folder, int limit, int offset) {
        // Paged form of the self list with the same # code mapping, and folder, limit and offset
        // appended.
        String typeStr = "";
        if (type == 2055) {
            typeStr = "video#";
        } else if (type == 2056) {
            typeStr = "audio#";
        } else if (type == 2057) {
            typeStr = "image#";
        }
        int what = type;
        if (typeStr.compareTo("") != 0) {
            protocol.execBackupCommand("GET SELF MULTI MEDIA LIST", what, "id=" + mobileID, "type=" + typeStr,
                    "password=" + password, "folder=" + folder, "limit=" + limit, "offset=" + offset);
        }
    }

    @Override
    public void getBackupMultiMediaListCount(int type, String folder) {
        // Any of the six codes selects the type name, but the request always uses code 2058.
        String typeStr = "";
        if (type == 2041) {
            typeStr = "video";
        } else if (type == 2042) {
            typeStr = "audio";
        } else if (type == 2043) {
            typeStr = "image";
        } else if (type == 2055) {
            typeStr = "video#";
        } else if (type == 2056) {
            typeStr = "audio#";
        } else if (type == 2057) {
            typeStr = "image#";
        }
        if (typeStr.compareTo("") != 0) {
            protocol.execBackupCommand("GET MULTI MEDIA LIST COUNT", 2058, "id=" + mobileID, "type=" + typeStr,
                    "password=" + password, "folder=" + folder);
        }
    }

    @Override
    public void getList(String type) {
        // All getList overloads use code 2036. A URL list is appended in its List.toString form,
        // for example [a, b].
        protocol.execBackupCommand("GET LIST", 2036, "id=" + mobileID, "type=" + type, "password=" + password);
    }

    @Override
    public void getList(String type, List<String> urlList) {
        protocol.execBackupCommand("GET LIST", 2036, "id=" + mobileID, "type=" + type, "password=" + password,
                "list=" + urlList);
    }

    @Override
    public void getList(String type, String taskId) {
        protocol.execBackupCommand("GET LIST", 2036, "id=" + mobileID, "type=" + type, "password=" + password,
                "taskId=" + taskId);
    }

    @Override
    public void getListProgress(String type, String taskId) {
        protocol.execBackupCommand("GET LIST PROGRESS", 2062, "id=" + mobileID, "type=" + type,
                "password=" + password, "taskId=" + taskId);
    }

    @Override
    public void getListProgress(String type, String taskId, int tag) {
        // The tagged form shifts the code, so tag 1 gives 12062.
        protocol.execBackupCommand("GET LIST PROGRESS", 2062 + tag * TAG_TIMES, "id=" + mobileID, "type=" + type,
                "password=" + password, "taskId=" + taskId);
    }

    @Override
    public void postMkdir(String targetFolder) {
        protocol.execBackupCommand("MKDIR", 2059, "id=" + mobileID, "password=" + password,
                "folder=" + targetFolder);
    }

    @Override
    public void postRmdir(String type, String[] targetFolder) {
        // The folders are joined into one comma-separated value by StringUtil.join.
        protocol.execBackupCommand("RMDIR", 2061, "id=" + mobileID, "password=" + password, "type=" + type,
                "folder=" + StringUtil.join(targetFolder, ","));
    }

    @Override
    public void startBackup() {
        // Sends no id or password parameters.
        protocol.execBackupCommand("START BACKUP ", 2075);
    }

    @Override
    public void postBackup(JSONArray list, String targetFolder) {
        // The JSONArray is appended as its JSON text. These backup posts carry the id but no
        // password.
        protocol.execBackupCommand("BACKUP", 2037, "id=" + mobileID, "list=" + list, "folder=" + targetFolder);
    }

    @Override
    public void postBackup(JSONArray list, String targetFolder, String taskId) {
        protocol.execBackupCommand("BACKUP", 2037, "id=" + mobileID, "list=" + list, "folder=" + targetFolder,
                "taskId=" + taskId);
    }

    @Override
    public void postBackup(JSONArray list, String targetFolder, int tag) {
        protocol.execBackupCommand("BACKUP", 2037 + tag * TAG_TIMES, "id=" + mobileID, "list=" + list,
                "folder=" + targetFolder);
    }

    @Override
    public void postBackup(JSONArray list, String targetFolder, String taskId, int tag) {
        protocol.execBackupCommand("BACKUP", 2037 + tag * TAG_TIMES, "id=" + mobileID, "list=" + list,
                "folder=" + targetFolder, "taskId=" + taskId);
    }

    @Override
    public void backupPostDeleteUnfinishedTask(String type) {
        protocol.execBackupCommand("POST DELETE UNFINISHED TASK ", 2074, "id=" + mobileID,
                "password=" + password, "type=" + type);
    }

    @Override
    public void postDelete(List<String> idList) {
        // DELETE, SET_PRIVATE and SET_PUBLIC send the id list in List.toString form, together with
        // id and password.
        protocol.execBackupCommand("DELETE", 2038, "id=" + mobileID, "password=" + password, "list=" + idList);
    }

    @Override
    public void setPrivate(List<String> idList) {
        protocol.execBackupCommand("SET_PRIVATE", 2039, "id=" + mobileID, "password=" + password,
                "list=" + idList);
    }

    @Override
    public void setPublic(List<String> idList) {
        protocol.execBackupCommand("SET_PUBLIC", 2040, "id=" + mobileID, "password=" + password,
                "list=" + idList);
    }

    @Override
    public void backupCancelTask(String taskId) {
        protocol.execBackupCommand("SET CANCEL TASK", 2048, "id=" + mobileID, "password=" + password,
                "taskId=" + taskId);
    }

    @Override
    public void backupHideTask(String taskId) {
        protocol.execBackupCommand("SET HIDDEN TASK", 2049, "id=" + mobileID, "password=" + password,
                "taskId=" + taskId);
    }

    @Override
    public void postMessage(String message, long time) {
        // Builds {"msg":..., "time":...}; if building the JSON fails, the exception is printed and
        // nothing is sent.
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("msg", message);
            jobj.put("time", time);
            protocol.execCommand("POST MESSAGE ", 2044, jobj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void postMessage(String message, long time, int type) {
        // Same message form as above, with a numeric type field added.
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("msg", message);
            jobj.put("time", time);
            jobj.put("type", type);
            protocol.execCommand("POST MESSAGE ", 2044, jobj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getStbInfo() {
        protocol.execCommand("GET STB INFO ", 2046);
    }

    @Override
    public void getChannelInfo(int progNo) {
        protocol.execCommand("GET CHANNEL INFO ", 2047, progNo);
    }

    @Override
    public String getScreenShotUrl() {
        // Only builds the screenshot command's URL through the socket client; nothing is sent
        // here.
        return getClient().generalHttpUrl("GET SCREEN SHOT ").toString();
    }

    @Override
    public void postUpdate(String param) {
        protocol.execCommand("UPDATE TV SOFTWARE ", 2048, param);
    }

    @Override
    public void deleteRecordById(String timerId) {
        protocol.execCommand("DELETE RECORD ", 2050, timerId);
    }

    @Override
    public void updateRecord(String param) {
        protocol.execCommand("UPDATE RECORD ", 2051, param);
    }

    @Override
    public void insertRecord(String param) {
        protocol.execCommand("INSERT RECORD ", 2052, param);
    }

    @Override
    public void getRecordById(String param) {
        protocol.execCommand("GET ONERECORD ", 2053, param);
    }

    @Override
    public void getRecordListByParam(String param) {
        protocol.execCommand("GET RECORDLIST ", 2054, param);
    }

    @Override
    public void getMusicInPath(String path) {
        // Browses with the fixed media type audio and the given path.
        protocol.execCommand("BROWSE FILE IN PATH ", 2060, "audio", path);
    }

    @Override
    public void deleteTimerById(String timerId) {
        protocol.execCommand("DELETE TIMER BY ID ", 2063, timerId);
    }

    @Override
    public void updateTimer(String param) {
        protocol.execCommand("UPDATE TIMER ", 2064, param);
    }

    @Override
    public void insertTimer(String param) {
        protocol.execCommand("INSERT TIMER ", 2065, param);
    }

    @Override
    public void getTimerById(String param) {
        protocol.execCommand("GET TIMER BY ID ", 2066, param);
    }

    @Override
    public void getTimerListByParam(String param) {
        protocol.execCommand("GET TIMER LIST BY PARAM ", 2067, param);
    }

    @Override
    public void getAVSetting() {
        protocol.execCommand("GET AV SETTING ", 2068);
    }

    @Override
    public void setAVSetting(String data) {
        protocol.execCommand("SET AV SETTING ", 2069, data);
    }

    @Override
    public void getPVRSetting() {
        protocol.execCommand("GET PVR SETTING ", 2070);
    }

    @Override
    public void setPVRSetting(String data) {
        protocol.execCommand("SET PVR SETTING ", 2071, data);
    }

    @Override
    public void setBackupDisk(String path) {
        protocol.execCommand("SET BACKUP DISK ", 2072, path);
    }

    @Override
    public void startDiskScan(boolean needCleanBeforeScan) {
        // The flag travels as the text true or false.
        protocol.execCommand("START DISK SCAN ", 2073, needCleanBeforeScan ? "true" : "false");
    }

    @Override
    public void setRecord(String json) {
        protocol.execCommand("SET RECORD ", 2076, json);
    }

    @Override
    public void searchRecord(String json) {
        protocol.execCommand("SEARCH RECORD ", 2077, json);
    }

    public void handleLoginSuccess(String info) {
        // ip地址更新
        Utility.initIpAddress();

        GlobalAlert.resetAlertFlag();
        // Expects JSON with stbid and ip fields. If either read fails, both the id and the ip end
        // up empty.
        String loginInfo = info.trim();
        String id = "", rip = "";
        try {
            JSONObject jobj = new JSONObject(loginInfo);
            id = jobj.getString("stbid").trim();
            rip = jobj.getString("ip").trim();
        } catch (JSONException e) {
            id = "";
        }
        // Stores the box id and ip in static fields of the service and saves the id as
        // prefLastHostID. The WebRTC password is saved as prefLastHostPass only when
        // isConnectToInternet is true.
        SparkRemoteControlService.stbMacAddr = id;
        SparkRemoteControlService.stbIp = rip;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("prefLastHostID", id);
        if (isConnectToInternet) {
            editor.putString("prefLastHostPass", rtc.getPassword());
        }
        // commit writes the preferences synchronously, before the home screen starts.
        editor.commit();

        Log.e(TAG, "STB_MAC_ADDR = " + SparkRemoteControlService.stbMacAddr);
        // 转入主界面
        Intent intent = new Intent(mContext, HomeControlActivity.class);
        // NEW_TASK is needed because the home screen starts from the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Reconnects in the background only when this is not the first connection; a first connection
     * gets no automatic retry here.
     */
    public void handleNotLoginError() {
        // 非首次连接时，后台自己做重连
        if (!ConnectUtil.isFirstConnection()) {
            ConnectUtil.relogin();
        }
    }

    @Override
    public void initWebRTC(Context context, String host, String pass) {
        // Switches the context first and records the host in ConnectUtil.connectedHost. An
        // existing handler is reused by dropping its websocket and reconnecting with the new host
        // and password; only the first call constructs ExtWebRTCHandler.
        Log.i(TAG, "initWebRTC " + (rtc != null));
        this.setContext(context);
        ConnectUtil.connectedHost = host;
        if (rtc != null) {
            rtc.ws.disconnect();
            rtc.reConnect(host, pass);
        } else {
            rtc = new ExtWebRTCHandler(this.mContext, this, host, pass);
        }
    }

    @Override
    public void postUrl(String url) {
        protocol.execCommand("POST URL ", 2078, url);
    }

    /**
     * 查询信号状态
     */
    @Override
    public void getSingalDetail() {
        // Asks once for tvSignalDetail status, using the same command and code as the poller.
        protocol.execCommand("GET MEDIA STATUS ", 2034, "tvSignalDetail");
    }

    @Override
    public void getVoiceLanguage() {
        protocol.execCommand("GET VOICE LANGUAGE ", 2079);
    }

    /**
     * 获取默认的 PeerConnectionFactory
     */
    @Override
    public PeerConnectionFactory getDefaultFactory() {
        return factory;
    }

    /**
     * 获取是否机顶盒客户端
     */
    @Override
    public boolean getIsStbClient() {
        // Always false: this controller reports itself as not being the set-top box client.
        return false;
    }

    @Override
    public void handleStreamReady() {
        // Opens FacetimeActivity when the stream is ready, with NEW_TASK because it starts from
        // the application context.
        Intent i = new Intent(mContext, FacetimeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);
    }

    @Override
    public void openSingalActivity() {
        // The signal activity commands use code 2081 to open the activity and 2080 to query its
        // status.
        protocol.execCommand("OPEN SINGAL ACTIVITY ", 2081);
    }

    @Override
    public void getSignalActivityStatus() {
        protocol.execCommand("GET SINGAL ACTIVITY STATUE ", 2080);
    }
}
