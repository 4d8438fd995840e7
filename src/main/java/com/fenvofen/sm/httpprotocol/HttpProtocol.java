/*
 * Queues text commands and sends them on worker threads, over the socket client or, when
 * Controller.isConnectToInternet is set, as JSON over WebRTC. Each reply's first three characters
 * are parsed as a status and posted to the controller's Handler as a Message: what is the command
 * id, arg1 the status, and obj either the trailing text or a parsed number. The static pool lists
 * commands still to send; prevObjs lists every queued command in order, and its head is removed
 * per reply and re-queued on status 301, 302 or 400 while the shared reLoginTime count allows.
 * Both lists and that count are guarded by pool's monitor. handleResponseData parses a reply the
 * same way without any queue bookkeeping.
 */
package com.fenvofen.sm.httpprotocol;

import android.net.Uri;
import android.os.Message;
import android.util.Log;

import com.fenvofen.sm.net.ConnectUtil;
import com.fenvofen.sm.net.SocketController;
import com.fenvofen.sm.protocol.Controller;
import com.fenvofen.sm.protocol.ExtWebRTCHandler;
import com.fenvofen.sm.protocol.GlobalAlert;
import com.fenvofen.sm.util.CommandObj;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpProtocol {
    private SocketController mController;
    private final static String TAG = "Protocol";

    private static final int MAX_LOGIN_TIME = 3;
    private static final int maxThreadCount = 3;
    /**
     * Shared by all threads and instances; counts resends in a row and drops back to 0 on any
     * other status.
     */
    private static int reLoginTime = 0;
    /**
     * Commands are added here together with pool but leave only when a reply is handled or a send
     * fails, so the head stands for the oldest command still awaiting a reply.
     */
    private static ArrayList<CommandObj>  prevObjs = new ArrayList<CommandObj> ();
    private static ArrayList<CommandObj> pool = new ArrayList<CommandObj> ();

    /**
     * Set on status 406; execBackupCommand clears it and calls registerMobile. It is volatile
     * because worker threads set it while callers read it.
     */
    private volatile boolean isDbOpenError = false;


    /**
     * Takes one command at a time from the shared pool and sends it outside the lock, so the
     * workers can send at the same time; the loop has no exit but an interrupt during the wait.
     */
    private class CommandThread implements Runnable {
        protected CommandObj cmdObj;
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            do {
                synchronized (pool) {
                    while (pool.isEmpty()) {
                        try {
                            // The timed wait wakes every second even without notifyAll and checks
                            // the queue again.
                            pool.wait(1000);
                        } catch (InterruptedException ex) {
                            return;
                        }
                    }
                    cmdObj = pool.remove(0);
                }

                // The transport is picked per command when it is taken, not when it is queued.
                if(Controller.isConnectToInternet){
                    sendWebRTCCommand();
                }else{
                    sendCommand();
                }

            }
            while(true);
        }


        /**
         * Per-thread field. When prevObjs is empty, it is null and nothing is resent.
         */
        private CommandObj temp;
        private void sendCommand(){
            // The socket send blocks and returns the reply line. A null, short or non-numeric
            // reply goes to the catch below, which posts status 400 and drops the head of prevObjs
            // without a resend.
            String data = mController.getClient().sendCommand(cmdObj.commandLine);
            try {
                int state = Integer.parseInt(data.substring(0, 3));

                // A 400 on command 2026 is turned into 302, so it is resent without
                // handleSocketException; any other 400 calls handleSocketException and stays 400,
                // which is also resent.
                if(state == 400){
                    if(cmdObj.what == 2026){
                        state = 302;
                    }else{
                        mController.handleSocketException(true);
                    }
                }

                // responses to these commands carry a number after the status code
                boolean exceptData = false;
                // A 303 reply always takes the text path, even for these ids.
                if(state != 303) {
                    if (2006 == cmdObj.what) {
                        exceptData = true;
                    } else if (2005 == cmdObj.what) {
                        exceptData = true;
                    } else if (2004 == cmdObj.what) {
                        exceptData = true;
                    } else if (2038 == cmdObj.what) {
                        exceptData = true;
                    } else if (2039 == cmdObj.what) {
                        exceptData = true;
                    } else if (2040 == cmdObj.what) {
                        exceptData = true;
                    } else if (2058 == cmdObj.what) {
                        exceptData = true;
                    }
                }

                Message msg = Message.obtain();
                msg.what = cmdObj.what;
                msg.arg1 = state;
                // Example: "200 42" gives Integer 42 for the listed ids, -1 if the number cannot
                // be parsed, and the String " 42" (leading space kept) for other ids.
                msg.obj = exceptData ? handleExpectNumSocketData(data) : handleSocketData(data);

                if(state == 406){
                    isDbOpenError = true;
                }

                mController.getHandler().sendMessage(msg);

                synchronized (pool) {
                    temp = null;
                    if(prevObjs.size() != 0){
                        temp = prevObjs.remove(0);
                    }
                    if(state == 301 || state == 302 || state == 400){
                        // The limit grows with the backlog: if two commands are still outstanding
                        // after this removal, up to 3 * 3 = 9 resends in a row are allowed.
                        // resendCommand sleeps 500 ms while this lock is held, so the other
                        // workers and addCommand wait meanwhile.
                        if(reLoginTime < MAX_LOGIN_TIME * (prevObjs.size() + 1)){
                            resendCommand(temp);
                            reLoginTime ++;
                        }
                    }else{
                        reLoginTime = 0;
                    }
                }
            } catch (Exception e) {
                Message msg = Message.obtain();
                msg.what = cmdObj.what;
                msg.arg1 = 400;
                msg.obj = "400 ";
                mController.getHandler().sendMessage(msg);
                e.printStackTrace();
                synchronized (pool) {
                    if(prevObjs.size() != 0){
                        prevObjs.remove(0);
                    }
                }
            }
        }

        /**
         * Only sends; the reply is not read here, and handleWebRTCCommand processes a reply given
         * its CommandObj. If building the JSON fails, it returns with no message posted and
         * prevObjs unchanged.
         */
        private void sendWebRTCCommand(){
            Log.i("==>","sendCommand : " + cmdObj.commandLine);
            // The index wraps at 512. The response is matched back through idxCmdMap, and a reused
            // index overwrites its older entry. The three workers take an index one at a time.
            JSONObject toSend = new JSONObject();
            try {
                toSend.put("type", "__cmd");
                toSend.put("cmd", cmdObj.commandLine);
                synchronized (ExtWebRTCHandler.idxCmdMap) {
                    // Example: idx 511 sends 511 and becomes 512; the next call takes 512 % 512 =
                    // 0.
                    ExtWebRTCHandler.idx %= 512;
                    toSend.put("index", ExtWebRTCHandler.idx ++);
                    ExtWebRTCHandler.idxCmdMap.put(ExtWebRTCHandler.idx - 1, cmdObj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            try {
                mController.getWebRTC().sendCommand(toSend);
            }catch (Exception ex){
                ex.printStackTrace();
                synchronized (ExtWebRTCHandler.idxCmdMap) {
                    ExtWebRTCHandler.idxCmdMap.remove(toSend.optInt("index"));
                }
                synchronized (pool) {
                    if(prevObjs.size() != 0){
                        prevObjs.remove(0);
                    }
                }
                Message msg = Message.obtain();
                msg.what = cmdObj.what;
                msg.arg1 = 400;
                msg.obj = "400 ";
                mController.getHandler().sendMessage(msg);
            }
        }

    }

    /**
     * Clears only pool, not prevObjs, and starts three more threads; threads from every instance
     * drain the same static pool.
     */
    public HttpProtocol(SocketController con) {
        super();
        mController = con;
        pool.clear();
        for (int i = 0; i < maxThreadCount; ++i) {
            final Thread t = new Thread(new CommandThread(), "CommandThread " + i);
            t.start();
        }
    }

    /**
     * Clears the static queues, so it affects every instance.
     */
    public void onRelease() {
        clearCommand();
    }

    /**
     * Returns the text after the three status characters, leading space included; "" for a
     * three-character reply and null for a null or shorter one.
     */
    private String handleSocketData(String data) {
        String ret = null;
        try {
            ret = data.substring(3);
        } catch (Exception ex){}
        return ret;
    }

    /**
     * Skips the status and the separator; returns -1 when the reply is shorter than four
     * characters or not a number, and logs only the not-a-number case.
     */
    private int handleExpectNumSocketData(String data) {
        int ret = -1;
        try {
            try {
                ret = Integer.parseInt(data.substring(4).trim());
            } catch (NumberFormatException e){
                Log.w(TAG, "Number cannot formated : " + data.substring(4).trim());
            }
        } catch (Exception ex){}
        return ret;
    }

    /**
     * Params are joined with single spaces through toString. Unless the connection state is 2 or
     * the command has one of three prefixes, case ignored, nothing is queued; instead a Message
     * with arg1 301 and what 0 is posted, unless the client was kicked out.
     */
    public void execCommand(String command, int what, Object...params) {
        String commandLine = command;

        for(Object i : params){
            commandLine += " " + i.toString();
        }

        if (ConnectUtil.currentState.intValue() == 2
                || command.toUpperCase().startsWith("PASSWORD ")
                ||command.toUpperCase().startsWith("POST MOBILE MODEL ")
                ||command.toUpperCase().startsWith("GET HOST NAME ")){
            addCommand(new CommandObj(commandLine, what));
        }else{

            if(!GlobalAlert.isKickedOut){
                Message msg = Message.obtain();
                msg.arg1 = 301;
                mController.getHandler().sendMessage(msg);
            }
        }
    }

    // sends a command to /backup/ with URL-encoded name=value parameters
    public void execBackupCommand(String command, int what, Object...params) {
        if(!GlobalAlert.isKickedOut) {
            // Command 2062 is dropped while SparkSTBClient.isInCriticalArea is set.
            if(SparkSTBClient.isInCriticalArea && what == 2062){
                return;
            }
            // After a 406, the next backup command other than 2035 first triggers registerMobile;
            // the flag is cleared first, so this happens once per 406.
            if(isDbOpenError && what != 2035){
                isDbOpenError = false;
                mController.registerMobile();
            }

            String commandLine = "/backup/" + command;
            // Example: params "name = a b" and "x=1" give "/backup/cmd?name=a%20b&x=1". A param
            // with no "=" keeps the whole text as both name and value, so "foo" becomes "foo=foo".
            for(int i = 0; i < params.length; i ++){
                commandLine += i == 0 ? "?" : "&";
                String param = params[i].toString();
                String paramName = param.replaceFirst("=.*$", "").trim();
                String paramValue = param.replaceFirst("^[^=]*=", "").trim();
                param = paramName + "=" + Uri.encode(paramValue);
                commandLine += param;
            }

            addCommand(new CommandObj(commandLine, what));
        }
    }

    /**
     * Appends the command to both lists under one lock so their order stays the same, then wakes
     * every waiting worker.
     */
    public static void addCommand(CommandObj commandObj) {
        synchronized (pool) {
            prevObjs.add(prevObjs.size(), commandObj);
            pool.add(pool.size(), commandObj);
            pool.notifyAll();
        }
    }

    public static void clearCommand(){
        synchronized (pool) {

            prevObjs.clear();
            pool.clear();
        }
    }

    /**
     * Waits 500 ms, ignoring an interrupt, then queues the command again unless the client was
     * kicked out; null is skipped. It is always called with pool's lock held.
     */
    private void resendCommand(final CommandObj prevObj) {
        if(!GlobalAlert.isKickedOut) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            if(prevObj != null) {
                addCommand(prevObj);
            }
        }
    }

    /**
     * WebRTC counterpart of sendCommand. Here a 400 on 2026 stays 400, and the resend budget is a
     * flat MAX_LOGIN_TIME. The count rises on every resend.
     */
    public void handleWebRTCCommand(CommandObj cmdObj, String data){
        try {
            int state = Integer.parseInt(data.substring(0, 3));
            if(state == 400 && cmdObj.what != 2026){
                mController.handleSocketException(true);
            }

            boolean exceptData = false;
            if(state != 303) {
                if (2006 == cmdObj.what) {
                    exceptData = true;
                } else if (2005 == cmdObj.what) {
                    exceptData = true;
                } else if (2004 == cmdObj.what) {
                    exceptData = true;
                } else if (2038 == cmdObj.what) {
                    exceptData = true;
                } else if (2039 == cmdObj.what) {
                    exceptData = true;
                } else if (2040 == cmdObj.what) {
                    exceptData = true;
                } else if (2058 == cmdObj.what) {
                    exceptData = true;
                }
            }

            Message msg = Message.obtain();
            msg.what = cmdObj.what;
            msg.arg1 = state;
            msg.obj = exceptData ? handleExpectNumSocketData(data) : handleSocketData(data);

            if(state == 406){
                isDbOpenError = true;
            }

            mController.getHandler().sendMessage(msg);

            // Unlike sendCommand's failure path, this method's catch leaves prevObjs unchanged.
            CommandObj temp = null;
            synchronized (pool) {
                if(prevObjs.size() != 0){
                    temp = prevObjs.remove(0);
                }
                if(state == 301 || state == 302 || state == 400){
                    // Example: after three 302 replies in a row the fourth is not resent, until
                    // some other status resets the count to 0.
                    if(reLoginTime < MAX_LOGIN_TIME){
                        resendCommand(temp);

                        reLoginTime++;
                    }
                }else{
                    reLoginTime = 0;
                }
            }

        } catch (Exception e) {
            Message msg = Message.obtain();
            msg.what = cmdObj.what;
            msg.arg1 = 400;
            msg.obj = "400 ";
            mController.getHandler().sendMessage(msg);
            e.printStackTrace();
        }
    }

    /**
     * Same status parsing, 2026 mapping, number handling and 406 flag as sendCommand, but it
     * neither touches prevObjs nor resends; the command id is passed in directly.
     */
    public void handleResponseData(String data, int what) {
        try {
            int state = Integer.parseInt(data.substring(0, 3));
            if(state == 400){
                if(what == 2026){
                    state = 302;
                }else{
                    mController.handleSocketException(true);
                }
            }

            boolean exceptData = false;
            if(state != 303) {
                if (2006 == what) {
                    exceptData = true;
                } else if (2005 == what) {
                    exceptData = true;
                } else if (2004 == what) {
                    exceptData = true;
                } else if (2038 == what) {
                    exceptData = true;
                } else if (2039 == what) {
                    exceptData = true;
                } else if (2040 == what) {
                    exceptData = true;
                } else if (2058 == what) {
                    exceptData = true;
                }
            }

            Message msg = Message.obtain();
            msg.what = what;
            msg.arg1 = state;
            msg.obj = exceptData ? handleExpectNumSocketData(data) : handleSocketData(data);

            if(state == 406){
                isDbOpenError = true;
            }

            mController.getHandler().sendMessage(msg);

        } catch (Exception e) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.arg1 = 400;
            msg.obj = "400 ";
            mController.getHandler().sendMessage(msg);
            e.printStackTrace();
        }
    }

}
