/*
 * Drives the connection to a discovered box through three states: disconnected, connected once the
 * service reports its socket up, and authorized once login succeeds. connectHost picks the next
 * step from currentState: it starts SparkRemoteControlService, logs in, or logs in again and opens
 * the home screen. The inner ConnectStateCallback receives the service's connect results, fetches
 * the controller, registers a login listener and logs in. Login results then save or drop the host
 * and password in shared preferences and post state messages to the handler given to
 * buildConnectStateCallback. Most state is static and shared across instances, and preference
 * writes lock syncObj.
 */
package com.fenvofen.sm.net;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenvofen.sm.callback.OtherCallback;
import com.fenvofen.sm.connect.ConnectActivity;
import com.fenvofen.sm.home.HomeControlActivity;
import com.fenvofen.sm.httpprotocol.HttpProtocol;
import com.fenvofen.sm.protocol.CallbackManager;
import com.fenvofen.sm.protocol.Controller;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;

public class ConnectUtil {
    private final static String TAG = "ConnectUtil";
    
    /**
     * Values of currentState: a socket that is up but not logged in is STATE_CONNECTED, and
     * STATE_AUTHORIZED follows a successful login.
     */
    public final static int STATE_DISCONNECTED = 0;
    public final static int STATE_CONNECTED = 1;
    public final static int STATE_AUTHORIZED = 2;
    
    /**
     * Flags carried in arg1 of the update message; success moves the state to authorized and
     * failure to disconnected.
     */
    public final static int CONNECT_FAIL = 0;
    public final static int CONNECT_SUCCESS = 1;

    /**
     * Boxed and static, so every instance and the scan adapter read the same value; comparisons
     * with the int constants unbox it.
     */
    public static Integer currentState = STATE_DISCONNECTED;
    
    private ConnectActivity mContext;

    private ConnectStateCallback mCallback;
    
    /**
     * Set only by polling SparkRemoteControlService until it returns a controller; login and
     * relogin use it directly.
     */
    private static SparkController mController;
    
    /**
     * True while mLoginCallback is registered on the controller; each login result clears it so
     * the next login registers the listener again.
     */
    private static boolean callbackSettedFlag = false;
    
    /**
     * While true, the next successful login opens HomeControlActivity; relogin and
     * resetFirstConnection set it back to true.
     */
    private static boolean firstConnectFlag = true;
    
    /**
     * The host being connected and the password last sent; loginSuccess saves both, the password
     * under a per-host key made of prefCommandPass_ followed by the host.
     */
    public static String connectedHost = "";
    public static String connectedPass = "";
    
    /**
     * Whether the selected host needs a password, taken from the scan row in connectHost.
     */
    private static boolean needPw = false;

    private class ConnectStateCallback implements CallbackManager.ConnectStateCallback {

        /**
         * Listener for login results, registered on the controller and removed again by both
         * outcomes.
         */
        private OtherCallback.LoginCallback mLoginCallback = new OtherCallback.LoginCallback() {

            @Override
            public void loginSuccess() {
                // Posting first sets currentState to authorized, before the host and password are
                // saved.
                postUpdateConnectionMessage(connectedHost, CONNECT_SUCCESS);
                synchronized (syncObj) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                    Editor editor = pref.edit();
                    editor.putString("prefCommandHost", connectedHost);
                    editor.putString("prefCommandPass_" + connectedHost, connectedPass);
                    editor.commit();
                    Log.w(TAG, "Save HOST : " + connectedHost);
                    
                    mController.removeCallbacks(mLoginCallback);
                    callbackSettedFlag = false;
                }
                // Inside this branch the ternary always yields false, so only the first success
                // after a reset opens the home screen.
                if(firstConnectFlag) {
                    Intent intent = new Intent(mContext, HomeControlActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                    firstConnectFlag = firstConnectFlag ? false : true;
                }
            }

            @Override
            public void loginFailed() {
                synchronized (syncObj) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                    Editor editor = pref.edit();
                    // Dropping the saved password makes the next requestLoginPassword ask the user
                    // instead of retrying it.
                    editor.remove("prefCommandPass_" + connectedHost);
                    editor.commit();
                    
                    mController.removeCallbacks(mLoginCallback);
                    callbackSettedFlag = false;
                }
            }

            @Override
            public void handleException(int retCode) {
                Log.w(TAG, "login : Exception :" + retCode);
            }

        };

        private Handler mHandler;
        
        public ConnectStateCallback(Handler handler) {
            mHandler = handler;
        }

        /**
         * Logs in with the password saved for the host, or asks the user for one.
         */
        public void requestLoginPassword() {
            // Both callers reach this with the socket already up, so the state is at least
            // connected here.
            currentState = STATE_CONNECTED;
            
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            String pass = pref.getString("prefCommandPass_" + connectedHost, "");
            // An empty stored value means no password is saved, for example after a failed login;
            // the handler then gets message 1501 to prompt for one.
            if(pass != null && pass.compareTo("") != 0) {
                login(pass);
            } else {
                Message msg = Message.obtain();
                msg.what = 1501;
                mHandler.sendMessage(msg);
            }
        }

        /**
         * Any flag other than the two constants leaves the state unchanged but still posts message
         * 1001 with the host in obj and the flag in arg1.
         */
        private void postUpdateConnectionMessage(String host, int flag) {
            if (flag == CONNECT_SUCCESS)
                currentState = STATE_AUTHORIZED;
            else if (flag == CONNECT_FAIL)
                currentState = STATE_DISCONNECTED;
            
            Message msg = Message.obtain();
            msg.what = 1001;
            msg.obj = host;
            msg.arg1 = flag;
            mHandler.sendMessage(msg);
        }

        @Override
        public void handleDisconnectSuccess(String host) {
            postUpdateConnectionMessage(host, CONNECT_FAIL);
        }

        @Override
        public void handleDisconnectFail(String host) {
        }

        @Override
        public void handleConnectSuccess(String host) {
            // Polls every 200 ms until the service has a controller; the do loop sleeps at least
            // once and blocks the calling thread for the whole wait.
            do {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {}
                mController = SparkRemoteControlService.getController(mContext);
            } while (mController == null);
            
            // The listener is set only when none is pending, so repeated connect events do not set
            // it again before a login result.
            if (!callbackSettedFlag) {
                mController.setCallbacks(mLoginCallback);
                callbackSettedFlag = true;
            }
            
            // Password hosts use the saved password or prompt for one; other hosts log in with an
            // empty password.
            if(needPw) {
                requestLoginPassword();
            } else {
                login("");
            }
        }

        @Override
        public void handleConnectFail(String host) {
            // Before the first successful connect the controller is null and nothing is shown.
            if (mController != null)
                mController.showConnectActivity();
        }

    }

    public ConnectUtil(ConnectActivity context) {
        mContext = context;
        Log.d(TAG, "Contruct ConnectUtil");
    }

    /**
     * Switches to local mode in both the static flag and preferences, then connects to the chosen
     * host.
     */
    public void connectHost(String targetIp, boolean isPw) {
        Controller.isConnectToInternet = false;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        Editor editor = pref.edit();
        editor.putBoolean("prefIsConnectToInternet", false);
        editor.commit();
        
        // Choosing a different host closes the current socket and resets the state, so the
        // single-argument connectHost opens a new connection instead of reusing the old login.
        if(connectedHost.compareTo(targetIp) != 0) {
            SparkRemoteControlService.disconnectSocket();
            currentState = STATE_DISCONNECTED;
        }
        
        needPw = isPw;
        // Set before dispatch so the callbacks and saved preferences refer to the new host.
        connectedHost = targetIp;
        connectHost(targetIp);
    }
    
    /**
     * Registers the listener through mCallback only if buildConnectStateCallback has already
     * created it. The password goes into connectedPass before the request so loginSuccess can save
     * it.
     */
    public void login(String password) {
        if (!callbackSettedFlag && mCallback != null) {
            mController.setCallbacks(mCallback.mLoginCallback);
            callbackSettedFlag = true;
        }
        mController.postMobileModel();
        connectedPass = password;
        mController.login(password);
        mController.registerMobile();
    }
    
    /**
     * Repeats the login with the last password and sets firstConnectFlag so the next success opens
     * the home screen.
     */
    public static void relogin() {
        firstConnectFlag = true;
        mController.login(connectedPass);
        mController.registerMobile();
        mController.postMobileModel();
    }

    /**
     * A disconnected or null state starts the service with the host as an extra, or asks an
     * already initialized service to connect. Connected proceeds to login. Authorized logs in
     * again and opens the home screen without waiting for the result.
     */
    public synchronized void connectHost(String targetIp) {
        Controller.isConnectToInternet = false;
        Log.d(TAG, "ConnectUtil connectHost : " + targetIp);
        if (currentState == null || currentState == STATE_DISCONNECTED) {
            if (!SparkRemoteControlService.isControllerInited()) {
                Intent i = new Intent(mContext, SparkRemoteControlService.class);
                i.putExtra("host", targetIp);
                mContext.startService(i);
            } else {
                SparkRemoteControlService.setupConnection(targetIp);
            }
        } else if (currentState == STATE_CONNECTED) {
            if(needPw) {
                mCallback.requestLoginPassword();
            } else {
                login("");
            }
        } else if (currentState == STATE_AUTHORIZED) {
            relogin();
            Intent intent = new Intent(mContext, HomeControlActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } else {
            Log.e(TAG, "Cannot be here : currentState = " + currentState);
        }
    }

    /**
     * Removes only the saved host; the per-host password stays, so a later reconnect can log in
     * without prompting.
     */
    public synchronized void disconnectHost() {
        currentState = STATE_DISCONNECTED;
        SparkRemoteControlService.disconnectSocket();

        synchronized (syncObj) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            Editor editor = pref.edit();
            editor.remove("prefCommandHost");
            editor.commit();
            Log.w(TAG, "Remove HOST : " + connectedHost);
        }
    }

    /**
     * Created once; later calls return the first callback and ignore the new handler, so messages
     * keep going to the first handler.
     */
    public CallbackManager.ConnectStateCallback buildConnectStateCallback(Handler handler) {
        if (mCallback == null)
            mCallback = new ConnectStateCallback(handler);
        return mCallback;
    }
    
    public static void resetFirstConnection() {
        firstConnectFlag = true;
    }
    
    public static boolean isFirstConnection(){
        return firstConnectFlag;
    }
    
    /**
     * Lock shared by the preference writes in the login listener and disconnectHost.
     */
    public static Object syncObj = new Object();

    /**
     * Switches to internet mode, clears pending HTTP commands, and starts the service with the box
     * id as host if no controller exists yet. It then sets up WebRTC on a background thread.
     */
    public void connectInternet(final String stbId, final String pairCode) {
        Controller.isConnectToInternet = true;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        Editor editor = pref.edit();
        editor.putBoolean("prefIsConnectToInternet", true);
        editor.commit();
        
        HttpProtocol.clearCommand();
        
        if (mController == null) {
            Intent i = new Intent(mContext, SparkRemoteControlService.class);
            i.putExtra("host", stbId);
            mContext.startService(i);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 500 ms on its own thread, so the caller is not blocked while the
                // service starts.
                do {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {}
                    mController = SparkRemoteControlService.getController(mContext);
                } while (mController == null);
                mController.initWebRTC(mContext, stbId, pairCode);
            }
        }, "Init WebRTC Thread").start();
    }
}
