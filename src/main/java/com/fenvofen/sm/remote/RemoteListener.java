/*
 * Turns taps, holds, long presses and list picks on a remote-control screen into commands sent
 * through a SparkController obtained for the activity. Both touch listeners record the press time
 * and post a self-repeating runnable on the shared Handler, which feeds the view id back into
 * doSwitchOnClickListener every RUNNABLE_TIME ms; on release a short press sends one key, while a
 * held press only vibrates. A long press on the voice button records 16-bit mono 8 kHz PCM to a
 * file on a worker thread. Release or a ten-second timeout stops it, posts the bytes to the speech
 * URL and reports states 0, 1 and 2 through setRecord. Callbacks registered in the constructor
 * fill the static volume fields and the speech language, and release() unregisters them.
 */
package com.fenvofen.sm.remote;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvofen.sm.R;
import com.fenvofen.sm.callback.OtherCallback;
import com.fenvofen.sm.callback.VolumnCallback;
import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.util.MultiMediaCtrlObj;
import com.fenvofen.sm.view.CustomAlertDialog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteListener {
    private static String TAG = "RemoteListener";
    /**
     * Static, so the repeat runnables, which check it for null before re-posting, stop once
     * release() clears it; each constructor replaces it, so the newest instance's handler is the
     * one every listener posts to.
     */
    private static Handler mHandler;
    /**
     * Sent as the lang query parameter; replaced whenever getVoiceLanguageResult runs, for example
     * "en" becomes "en-us".
     */
    private static String speechLocal = "en-us" ;
    /**
     * The speech recognizer's address, from the "prefSpeechApiUrl" setting.
     */
    private static String speechApiUrl;
    
    /**
     * Serves two roles: the repeat interval in ms for a held key, and the press length below which
     * a release counts as a single tap.
     */
    private static int RUNNABLE_TIME = 135;
    /**
     * Applied to both the connect timeout and the socket read timeout, so each can take up to
     * 10000 ms.
     */
    private static final int TIMEOUT = 10 * 1000; 
    
    /**
     * Stays 0 until volumnCallback receives the reply to the constructor's getVolume() request.
     */
    public static int CurrentVolume = 0;
    public static int MaxVolume = 0;
    
    private RemoteActivity mRemoteActivity;
    private SparkController mController;
    
    private long downTime;
    private Runnable runnable;
    private ImageButton mImageButton;
    
    private AudioRecord mAudioRecord;
    /**
     * Assigned only when external storage reports mounted; the recording path below is built from
     * the storage directory either way.
     */
    private File myRecAudioDir;  
    private File myRecAudioFile;  
    /**
     * Opened by startRecord on the recording thread and closed by stopRecordAndCommint, which must
     * close it before reading the file back.
     */
    private DataOutputStream dos; 
    /**
     * Handshake between the two threads: startRecord keeps reading while it is true, and
     * stopRecordAndCommint clears it to end that loop and returns at once if it is already false.
     */
    private boolean isRecording = false;
    /**
     * One object is reused for the three setRecord reports of a session; it is created by
     * onLongClickListener, which also starts the recording that stopRecordAndCommint later reports
     * on.
     */
    private JSONObject recordJson;
    
    /**
     * Loaded from the "remoteVibrator" setting, which defaults to true; every vibrate() call in
     * this class checks it first.
     */
    public static boolean isOpenRemoteVibrator = false;
    
    /**
     * Only the two getter callbacks do any work: they store the controller's replies to
     * getMaxVolume() and getVolume() in the static fields. The set, mute and exception callbacks
     * are empty.
     */
    private static VolumnCallback volumnCallback = new VolumnCallback() {

        @Override
        public void setVolumnCallback() {

        }

        @Override
        public void setMuteCallback() {

        }

        @Override
        public void handleException(int retCode) {

        }

        @Override
        public void getVolumnCallback(int arg) {
            CurrentVolume = arg;
        }

        @Override
        public void getMaxVolumnCallback(int arg) {
            MaxVolume = arg;
        }
    };
    
    /**
     * Must run before any listener fires, since every listener uses mHandler, mController or
     * mRemoteActivity set here.
     */
    public RemoteListener(RemoteActivity remoteActivity){
        this.mRemoteActivity = remoteActivity;
        // Each message from a repeat runnable carries a view id in what; passing isTouch true
        // keeps each repeat from vibrating, so a held key vibrates once, on release.
        mHandler = new Handler(){
            public void handleMessage(Message msg){
                int viewId = msg.what;
                doSwitchOnClickListener(viewId, true);
            }
        };
        mController = SparkRemoteControlService.getController(mRemoteActivity);
        // Both callbacks are registered before the volume requests below, so the replies have a
        // receiver.
        mController.setCallbacks(volumnCallback);
        mController.setCallbacks(getVoiceLanguageCallback);
        mController.getMaxVolume();
        mController.getVolume();
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mRemoteActivity);
        isOpenRemoteVibrator = sp.getBoolean("remoteVibrator", true);
        // When the setting is absent this default endpoint is used; getSpeechApiURL appends the
        // query string to whichever value is stored.
        speechApiUrl = sp.getString("prefSpeechApiUrl", "https://www.google.com/speech-api/v2/recognize");
    }
    
    /**
     * Plain click path; isTouch false makes the action vibrate when enabled. The power-dialog
     * buttons with ids -1, -2 and -3 also use this listener.
     */
    public OnClickListener imageBtnOnClickListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
            doSwitchOnClickListener(v.getId(), false);
        }
    };
    
    public OnTouchListener imageBtnOnTouchListener = new OnTouchListener(){
        public boolean onTouch(final View v, MotionEvent event){
            
            // Every view given this listener is cast to LinearLayout, and the button drawn in the
            // pressed state is the layout's first child.
            LinearLayout layout = (LinearLayout)v;
            mImageButton = (ImageButton)layout.getChildAt(0);
            // getChildAt returns null when the layout has no child at index 0, and only then is v
            // itself used.
            if(mImageButton == null){
                mImageButton = (ImageButton) v;
            }
            
            // A fresh Calendar is read per event; downTime is a field shared with
            // imgBtnOnTouchListener, so only the most recent press is tracked.
            Calendar cal = Calendar.getInstance();
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    downTime = cal.getTimeInMillis(); 
                    switch(v.getId()){  
                    case R.id.remoteBtnUp:
                        mImageButton.setBackgroundResource(R.drawable.remote_btn_up_selected);
                        break;
                    case R.id.remoteBtnLeft:
                        mImageButton.setBackgroundResource(R.drawable.remote_btn_left_selected);
                        break;
                    case R.id.remoteBtnRight:
                        mImageButton.setBackgroundResource(R.drawable.remote_btn_right_selected);
                        break;
                    case R.id.remoteBtnDown:
                        mImageButton.setBackgroundResource(R.drawable.remote_btn_down_selected);
                        break;
                    }
                    // Sends the view id and re-posts itself every RUNNABLE_TIME ms until removed
                    // or until mHandler becomes null. The first send comes 135 ms after the press,
                    // so a release before then sends nothing from here.
                    runnable = new Runnable(){ 
                        public void run(){ 
                            if(mHandler != null){
                                Message msg = Message.obtain();
                                msg.what = v.getId();
                                mHandler.sendMessage(msg);
                                mHandler.postDelayed(this, RUNNABLE_TIME); 
                            }
                        }
                    };
                    mHandler.postDelayed(runnable, RUNNABLE_TIME);
                    break; 
                case MotionEvent.ACTION_UP: 
                    long upTime = cal.getTimeInMillis();
                    switch(v.getId()){  
                    case R.id.remoteBtnUp:
                        mImageButton.setBackgroundResource(R.drawable.remote_btn_up_nol);
                        break;
                    case R.id.remoteBtnLeft:
                        mImageButton.setBackgroundResource(R.drawable.remote_btn_left_nol);
                        break;
                    case R.id.remoteBtnRight:
                        mImageButton.setBackgroundResource(R.drawable.remote_btn_right_nol);
                        break;
                    case R.id.remoteBtnDown:
                        mImageButton.setBackgroundResource(R.drawable.remote_btn_down_nol);
                        break;
                    }
                    // The repeat is stopped before the tap test, so no extra key can be sent after
                    // release.
                    mHandler.removeCallbacks(runnable);
                    // Example: released after 100 ms, 100 < 135, so one key is sent with
                    // vibration. Released after 500 ms, the runnable already sent keys at about
                    // 135, 270 and 405 ms, so the release only vibrates.
                    if((upTime - downTime) < RUNNABLE_TIME){
                        doSwitchOnClickListener(v.getId(), false);
                    }else{
                        if(isOpenRemoteVibrator){
                            mRemoteActivity.vibrate();
                        }
                    }
                    break;  
                // A cancelled gesture stops the repeat but leaves the pressed background and sends
                // no key.
                case MotionEvent.ACTION_CANCEL:
                    mHandler.removeCallbacks(runnable);
                    break;
            }  
            // Returning true consumes the event, so these views rely on this listener rather than
            // on a click listener for their keys.
            return true;  
        }  
    };
    
    /**
     * Posted by startRecord as a ten-second cap on recording, and removed by stopRecordAndCommint
     * when the user releases first.
     */
    private Runnable voiceRunnable = new Runnable() {
        @Override
        public void run() {
            stopRecordAndCommint();
        }
    };
    
    /**
     * Same tap and hold logic for the directly attached image buttons, plus the voice button,
     * which gets no repeat and ends recording on release.
     */
    public OnTouchListener imgBtnOnTouchListener = new OnTouchListener(){
        public boolean onTouch(final View v, MotionEvent event){
            mImageButton = (ImageButton)v;
            Calendar cal = Calendar.getInstance();
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    downTime = cal.getTimeInMillis();
                    switch(v.getId()){  
                    case R.id.remoteBtnVoice:
                        mImageButton.setBackgroundResource(R.drawable.sign_big_round_button_hl);
                        break;
                    case R.id.remoteImgBtnUp:
                        mImageButton.setBackgroundResource(R.drawable.remote_btn_up_selected);
                        break;
                    case R.id.remoteImgBtnLeft:
                        mImageButton.setBackgroundResource(R.drawable.remote_btn_left_selected);
                        break;
                    case R.id.remoteImgBtnRight:
                        mImageButton.setBackgroundResource(R.drawable.remote_btn_right_selected);
                        break;
                    case R.id.remoteImgBtnDown:
                        mImageButton.setBackgroundResource(R.drawable.remote_btn_down_selected);
                        break;
                    }
                    // The voice button is excluded because holding it records audio instead of
                    // repeating a key.
                    if(v.getId() != R.id.remoteBtnVoice){
                        runnable = new Runnable(){ 
                            public void run(){ 
                                if(mHandler != null){
                                    Message msg = Message.obtain();
                                    msg.what = v.getId();
                                    mHandler.sendMessage(msg);
                                    mHandler.postDelayed(this, RUNNABLE_TIME); 
                                }
                            }
                        };
                        mHandler.postDelayed(runnable, RUNNABLE_TIME);
                    }
                    break; 
                case MotionEvent.ACTION_UP: 
                    long upTime = cal.getTimeInMillis();
                        switch(v.getId()){ 
                        case R.id.remoteBtnVoice:
                            mImageButton.setBackgroundResource(R.drawable.sign_big_round_button_nor);
                            // Called on every release of the voice button; it does nothing when no
                            // recording is running, such as after a short tap.
                            stopRecordAndCommint();
                            break;
                        case R.id.remoteImgBtnUp:
                            mImageButton.setBackgroundResource(R.drawable.remote_btn_up_nol);
                            break;
                        case R.id.remoteImgBtnLeft:
                            mImageButton.setBackgroundResource(R.drawable.remote_btn_left_nol);
                            break;
                        case R.id.remoteImgBtnRight:
                            mImageButton.setBackgroundResource(R.drawable.remote_btn_right_nol);
                            break;
                        case R.id.remoteImgBtnDown:
                            mImageButton.setBackgroundResource(R.drawable.remote_btn_down_nol);
                            break;
                        }
                        // The voice button skips the tap test, so releasing it neither sends a key
                        // nor vibrates here.
                        if(v.getId() != R.id.remoteBtnVoice){
                            mHandler.removeCallbacks(runnable);
                            if((upTime - downTime) < RUNNABLE_TIME){
                                doSwitchOnClickListener(v.getId(), false);
                            }else{
                                if(isOpenRemoteVibrator){
                                    mRemoteActivity.vibrate();
                                }
                            }
                        }
                    break;  
                case MotionEvent.ACTION_CANCEL:
                    mHandler.removeCallbacks(runnable);
                    break;
            }  
            // Returning false lets the view's own touch handling continue, and that handling is
            // what detects the long press delivered to onLongClickListener.
            return false;  
        }  
        
    };
    
    /**
     * Starts a voice session: asks the controller for its voice language, reports state 0 with an
     * empty result, then records on a new thread because startRecord blocks in its read loop until
     * stopped.
     */
    public OnLongClickListener onLongClickListener = new OnLongClickListener(){

        @Override
        public boolean onLongClick(View v) {
            // The reply arrives through getVoiceLanguageCallback and updates speechLocal, which
            // getSpeechApiURL reads only at upload time.
            mController.getVoiceLanguage();
            recordJson = new JSONObject();
            try {
                recordJson.put("state", 0);
                recordJson.put("result", "");
                mController.setRecord(recordJson.toString());
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            new Thread(new Runnable() {  
                @Override
                public void run() {
                    startRecord();                          
                }  
            }).start();
            // Returning false does not mark the long press as consumed.
            return false;
        }
    };
    
    public OnItemClickListener onItemClickListener = new OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> adapater, View view, int pos,
                long dura) {
            // Positions 0 to 11 each map to one key code; for example position 9 sends 173. Any
            // other position sends nothing but still vibrates below.
            switch(pos){
                case 0:
                    mController.postKey(8);
                    break;
                case 1:
                    mController.postKey(9);
                    break;
                case 2:
                    mController.postKey(10);
                    break;
                case 3:
                    mController.postKey(11);
                    break;
                case 4:
                    mController.postKey(12);
                    break;
                case 5:
                    mController.postKey(13);
                    break;
                case 6:
                    mController.postKey(14);
                    break;
                case 7:
                    mController.postKey(15);
                    break;
                case 8:
                    mController.postKey(16);
                    break;
                case 9:
                    mController.postKey(173);
                    break;
                case 10:
                    mController.postKey(7);
                    break;
                case 11:
                    mController.postKey(131);
                    break;
            }
            
            if(isOpenRemoteVibrator){
                mRemoteActivity.vibrate();
            }
        }
    };
    
    private OtherCallback.GetVoiceLanguageCallback getVoiceLanguageCallback = new OtherCallback.GetVoiceLanguageCallback() {
        @Override
        public void handleException(int retCode) {
            
        }

        @Override
        public void getVoiceLanguageResult(String arg) {
           // Strips every space and newline, then appends "-us" when the value starts with "en".
           // Example: " en\n" becomes "en" and then "en-us"; "fr" stays "fr".
           speechLocal = arg.replace(" ", "").replace("\n", "");
           if(speechLocal.indexOf("en") == 0 ){
               speechLocal = speechLocal + "-us";
           }
           Log.d(TAG, "lang======>" + speechLocal);
       }  
    };
    
    /**
     * Builds speechApiUrl + "?output=json&maxresults=1&lang=" + speechLocal + "&key=" + the key
     * text. With the default URL and "en-us", the lang parameter reads "lang=en-us". Both statics
     * are read at call time, so the latest language is used.
     */
    private static String getSpeechApiURL() {  
        Log.i("info", "local ="+speechLocal);  
        return new StringBuilder(speechApiUrl + "?output=json&maxresults=1&lang=")  
                .append(speechLocal)  
                .append("&key=")  
                .append("YOUR_API_KEY")  
                .toString();
    }  
    
    /**
     * send the byte[] to the google server
     */           
    private static String getResponseFromServerByte(byte bd[]) {  
        // Returns the response body only for status 200 with a non-empty body; any other status,
        // an empty body or any exception leaves res null.
        Log.i(TAG, "getResponseFromServer  data post start");  
        HttpClient httpclient = null;  
        ClientConnectionManager connectManager = null;  
        String res = null;

        try {    
            HttpParams httpParameters = new BasicHttpParams();  
            HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);  
            HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);  
              
            httpclient = new DefaultHttpClient(httpParameters);
            // The body is the raw byte array, and the Content-Type below declares 16-bit linear
            // PCM at 8000 Hz, matching the AudioRecord settings in startRecord.
            HttpPost postMethod = new HttpPost(getSpeechApiURL());  
            ByteArrayEntity entity = new ByteArrayEntity(bd);  
              
            postMethod.setEntity(entity);  
            postMethod.setHeader("Content-Type", "audio/L16; rate=8000");  
            connectManager = httpclient.getConnectionManager();  
  
            HttpResponse response = httpclient.execute(postMethod);
            int statusCode = response.getStatusLine().getStatusCode();  
              
            if ( statusCode == 200) {  
                Log.d(TAG, " statusCode == 200");  
                String reponseStr = EntityUtils.toString(response.getEntity());  
                Log.d(TAG, " byte back content.length=" + reponseStr.length());  
                Log.d(TAG, " byte back1 =" + reponseStr);  
                if (reponseStr.length() > 0) {  
                    // Only when "[]}" starts exactly at index 33 and the body is longer than 37
                    // characters are the first 37 characters dropped; otherwise the whole body is
                    // returned.
                    if(reponseStr.indexOf("[]}") == 33 && reponseStr.length() > 37){
                        reponseStr = reponseStr.substring(37); 
                    }
                    res = reponseStr;
                }  
            } else {  
                Log.d(TAG, "error: =" + statusCode);  
            }  
        }  
        catch ( ClientProtocolException e) {  
            e.printStackTrace();  
        }  
        catch ( IOException e) {  
            e.printStackTrace();  
        }  
        catch ( Exception e) {  
            e.printStackTrace();  
        } finally {  
            // Shutting the manager down in finally releases its connections whether the request
            // succeeded, failed or threw.
            if (connectManager != null) {
                try {  
                    connectManager.shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }  
        return res;
    } 
    
    /**
     * Runs on the worker thread started by onLongClickListener and does not return until
     * isRecording is cleared or setup fails.
     */
    private void startRecord(){
        try{
            // The timeout is posted before any setup, so it fires after ten seconds even if setup
            // fails; in that case stopRecordAndCommint does nothing because isRecording never
            // became true.
            mHandler.postDelayed(voiceRunnable, 10*1000);
            boolean sdCardExit = Environment.getExternalStorageState()
                    .equals(android.os.Environment.MEDIA_MOUNTED); 
            if (sdCardExit) {  
                myRecAudioDir = Environment.getExternalStorageDirectory();  
            }
            // Fixed path under external storage; an existing file is deleted first, so each
            // session starts from an empty file.
            myRecAudioFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/sparkVoiceRecord.wav");  
            if (myRecAudioFile.exists()) {  
                myRecAudioFile.delete();  
            }
          
            try {  
                myRecAudioFile.createNewFile();  
            } catch (IOException e) {  
                // This exception is caught by the outer catch, which prints it, and recording
                // never starts.
                throw new IllegalStateException("Failed to create "
                        + myRecAudioFile.toString());  
            }
            
            try {
                OutputStream os = new FileOutputStream(myRecAudioFile);  
                BufferedOutputStream bos = new BufferedOutputStream(os);  
                dos = new DataOutputStream(bos);  
                
                // The buffer is at least 10240 bytes. Example: with a platform minimum of 640,
                // 10240 is used, about 0.64 s of audio at 16000 bytes per second (8000 samples
                // times 2 bytes).
                int bufferSize = Math.max(AudioRecord.getMinBufferSize(8000,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT), 1024*10);
                
                // The sample rate, mono channel and 16-bit encoding here must match the audio/L16
                // rate=8000 header, since the samples are posted without any conversion.
                mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,   
                                8000, AudioFormat.CHANNEL_IN_MONO,  
                                AudioFormat.ENCODING_PCM_16BIT, bufferSize); 
                mAudioRecord.startRecording();  
                //让录制状态为true  
                isRecording = true;  
                // write recorded audio to the file until recording stops
                byte[] bufferByte = new byte[bufferSize];
                // Only raw samples are written, with no header, so the file holds plain PCM bytes
                // despite its .wav name.
                while (isRecording) {
                    // A negative error count from read makes the loop below write nothing, and
                    // reading continues while isRecording stays true.
                    int bufferReadResult = mAudioRecord.read(bufferByte, 0, bufferSize);
                    Log.e(TAG, "read====>" + bufferReadResult);
                    for (int i = 0; i < bufferReadResult; i++) {
                        dos.writeByte(bufferByte[i]);
                    }
                }
            } catch (Throwable t) {  
                // Any failure during recording is only logged, and isRecording may remain true,
                // leaving the stream and recorder for stopRecordAndCommint.
                Log.e("AudioRecord", "Recording Failed");  
            }  
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * 
     * stop record,and analysis audio file
     */
    private void stopRecordAndCommint(){
        // The guard makes a second call harmless, for example when both the release and the
        // ten-second timeout reach this method.
        if(isRecording){
            if(mHandler != null){
                mHandler.removeCallbacks(voiceRunnable);
            }
            try {
                // Cleared before stop() so the loop in startRecord exits on its next check instead
                // of reading from a stopped recorder.
                isRecording = false;  
                mAudioRecord.stop();  
                mAudioRecord.release();//释放资源  
                // Closing flushes the buffered stream, so the file holds every recorded byte
                // before it is read back below.
                dos.close(); 
                // State 1 is reported as soon as recording stops, before the upload begins.
                recordJson.put("state", 1);
                recordJson.put("result", "");
                mController.setRecord(recordJson.toString());
                if (myRecAudioFile != null && myRecAudioFile.exists()) {  
                    File recordFile = new File(myRecAudioFile.getAbsolutePath());
                    Log.d(TAG, "myRecAudioFile:============>" + myRecAudioFile.getAbsolutePath());
                    // The whole file is read into memory in 1024-byte chunks, so the upload size
                    // equals the recording length, about 16000 bytes per second.
                    FileInputStream fis = new FileInputStream(recordFile);  
                    ByteArrayOutputStream os = new ByteArrayOutputStream(1024);  
                    byte[] bufferByte = new byte[1024];
                    int n;  
                    while ((n = fis.read(bufferByte)) != -1) {
                        os.write(bufferByte, 0, n);  
                    }
                    fis.close();
                    os.close();
                    final byte[] byteData = os.toByteArray();
                    // The upload runs on its own thread because this method is called from the
                    // main thread, where Android forbids network access.
                    new Thread(new Runnable() {  
                        @Override
                        public void run() {
                            Log.d(TAG, "bd length:============>" + byteData.length);
                            String resultStr = getResponseFromServerByte(byteData);
                            Log.d(TAG, "result:============>" + resultStr);
                            try {
                                recordJson.put("state", 2);
                                // Concatenating with "" turns a null response into the text "null"
                                // in the state 2 report.
                                recordJson.put("result", ""+resultStr);
                                mController.setRecord(recordJson.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The file is deleted after the upload whether or not the request
                            // succeeded.
                            if(myRecAudioFile.exists()){
                                myRecAudioFile.delete();
                            }
                        }  
                    }).start();
                }
            } catch (Exception e) {
                
            }
        }
    }
    
    /**
     * Central dispatch from view id to controller command, reached by clicks, touch releases and
     * handler repeats. Unknown ids do nothing, but still vibrate when isTouch is false.
     */
    public void doSwitchOnClickListener(int viewId, boolean isTouch){
        switch(viewId){
            case R.id.remoteBtnShutDown:
                 // Builds a dialog with three labelled buttons whose ids -1, -2 and -3 route back
                 // through imageBtnOnClickListener to the matching cases at the end of this
                 // switch.
                 LinearLayout shutDoneOptionView = new LinearLayout(mRemoteActivity); 
                 
                 LinearLayout powerLayout = new LinearLayout(mRemoteActivity);
                 powerLayout.setOrientation(LinearLayout.VERTICAL);
                 ImageButton btnPower = new ImageButton(mRemoteActivity);
                 btnPower.setId(-1);
                 btnPower.setImageResource(R.drawable.telecontrol_poweroff);
                 btnPower.setBackgroundResource(R.drawable.round_big_btn_selector);
                 powerLayout.addView(btnPower, 0);
                 btnPower.setOnClickListener(imageBtnOnClickListener);
                 
                 TextView powerTxt = new TextView(mRemoteActivity);
                 powerTxt.setText(mRemoteActivity.getString(R.string.extra_power_poweroff));
                 powerTxt.setTextColor(Color.WHITE);
                 powerTxt.setGravity(Gravity.CENTER);
                 powerLayout.addView(powerTxt, 1);
                 shutDoneOptionView.addView(powerLayout);
                 
                 LinearLayout rebootLayout = new LinearLayout(mRemoteActivity);
                 rebootLayout.setOrientation(LinearLayout.VERTICAL);
                 ImageButton btnReboot = new ImageButton(mRemoteActivity);
                 btnReboot.setId(-2);
                 btnReboot.setImageResource(R.drawable.telecontrol_reboot);
                 btnReboot.setBackgroundResource(R.drawable.round_big_btn_selector);
                 rebootLayout.addView(btnReboot, 0);
                 btnReboot.setOnClickListener(imageBtnOnClickListener);
                 
                 TextView rebootTxt = new TextView(mRemoteActivity);
                 rebootTxt.setText(mRemoteActivity.getString(R.string.extra_power_reboot));
                 rebootTxt.setTextColor(Color.WHITE);
                 rebootTxt.setGravity(Gravity.CENTER);
                 rebootLayout.addView(rebootTxt, 1);
                 shutDoneOptionView.addView(rebootLayout);
                 
                 LinearLayout standbyLayout = new LinearLayout(mRemoteActivity);
                 standbyLayout.setOrientation(LinearLayout.VERTICAL);
                 ImageButton btnStandby = new ImageButton(mRemoteActivity);
                 btnStandby.setId(-3);
                 btnStandby.setOnClickListener(imageBtnOnClickListener);
                 btnStandby.setImageResource(R.drawable.telecontrol_standby);
                 btnStandby.setBackgroundResource(R.drawable.round_big_btn_selector);
                 standbyLayout.addView(btnStandby, 0);
                 
                 TextView standbyTxt = new TextView(mRemoteActivity);
                 standbyTxt.setText(mRemoteActivity.getString(R.string.extra_power_standby));
                 standbyTxt.setTextColor(Color.WHITE);
                 standbyTxt.setGravity(Gravity.CENTER);
                 standbyLayout.addView(standbyTxt, 1);
                 shutDoneOptionView.addView(standbyLayout);
                 
                 CustomAlertDialog.Builder builder = new CustomAlertDialog(mRemoteActivity).getInstance();
                 builder.setTitle(mRemoteActivity.getString(R.string.remote)).setContentView(shutDoneOptionView);
                 CustomAlertDialog dialog = builder.create();
                 dialog.show();
            break;
            
            case R.id.remoteBtnFind:
                // Sends the key at once, then one second later on a Timer thread asks the device
                // to start a keyboard status query.
                mController.postKey(134);
                Timer mRemoteTimer = new Timer("Remote_Find_timer");
                mRemoteTimer.schedule(new TimerTask(){
                    public void run(){
                        mController.setSTBMediaCtrl(new MultiMediaCtrlObj("keyboard", "start query status", null));
                    }
                }, 1000);
            break;
            
            case R.id.remoteBtnBack:
                mController.postKey(4);
                break;
            case R.id.remoteBtnHOME:
                mController.postKey(3);
                break;
            case R.id.remoteBtnEPG:
                mController.postKey(172);
                break;
            case R.id.remoteImgVolPlus:
                mController.postKey(24);
                break;
            case R.id.remoteImgVolMute:
                mController.postKey(164);
                break;    
            case R.id.remoteBtnUp:  
            // The up buttons of both layouts send the same key, as do the down, left and right
            // pairs below.
            case R.id.remoteImgBtnUp: 
                mController.postKey(19);          
                break;  
            case R.id.remoteBtnDown:   
            case R.id.remoteImgBtnDown:
                mController.postKey(20);
                break;  
            case R.id.remoteBtnLeft:
            case R.id.remoteImgBtnLeft:
                mController.postKey(21);
                break;  
            case R.id.remoteBtnRight:  
            case R.id.remoteImgBtnRight:
                mController.postKey(22);
                break;  
            case R.id.remoteBtnOk: 
                mController.postKey(66);
                break;
            case R.id.remoteBtnPlay:
                mController.postKey(138);
                break;
            case R.id.remoteBtnPrev:
                mController.postKey(132);
                break;
            case R.id.remoteBtnNext:
                mController.postKey(133);
                break;
            case R.id.remoteBtnText:
                mController.postKey(137);
                break;
            case R.id.remoteBtnOption:
                mController.postKey(136);
                break;
            case R.id.remoteBtnAudio:
                mController.postKey(135);
                break;
            case R.id.remoteBtnInfo:
                mController.postKey(165);
                break;
            case R.id.remoteBtnMenu:
                mController.postKey(82);
                break;
            // ids of the power dialog buttons
            case -1:
                mController.shutdown(0);
                break;
            case -2:
                mController.shutdown(5);
                break;
            case -3:
                mController.shutdown(3);
                break;
        }
        
        // Repeats from the handler pass isTouch true and skip this, so a held key vibrates only
        // once, on release.
        if(!isTouch){
            if(isOpenRemoteVibrator){
                mRemoteActivity.vibrate();
            }
        }
    }
    
    /**
     * Switches which of two views is visible and slides both over windowHeightOrWidth pixels in
     * 500 ms. "down" and "left" hide v1 and show v2; "right" and every other string show v1 and
     * hide v2.
     */
    public void moveLinearLayout(String ori, int windowHeightOrWidth ,View v1, View v2){
        
        Animation anim_1, anim_2;
        if(ori.equalsIgnoreCase("down")){
            v1.setVisibility(View.GONE);
            v2.setVisibility(View.VISIBLE);
            // Example with "down" and 800: v1 moves from 0 to 800 pixels down while v2 moves from
            // -800 to 0, entering from above.
            anim_1 = new TranslateAnimation(0, 0, 0, windowHeightOrWidth);  
            anim_2 = new TranslateAnimation(0, 0, -windowHeightOrWidth, 0);  
        }else if(ori.equalsIgnoreCase("left")){
            v1.setVisibility(View.GONE);
            v2.setVisibility(View.VISIBLE);
            anim_1= new TranslateAnimation(0, -windowHeightOrWidth, 0, 0);  
            anim_2= new TranslateAnimation(windowHeightOrWidth, 0, 0, 0);
        }else if(ori.equalsIgnoreCase("right")){
            v1.setVisibility(View.VISIBLE);
            v2.setVisibility(View.GONE);
            anim_1= new TranslateAnimation(-windowHeightOrWidth, 0, 0, 0);
            anim_2= new TranslateAnimation(0, windowHeightOrWidth, 0, 0);
        }else{
            v1.setVisibility(View.VISIBLE);
            v2.setVisibility(View.GONE);
            anim_1 = new TranslateAnimation(0, 0, windowHeightOrWidth, 0);  
            anim_2 = new TranslateAnimation(0, 0, 0, -windowHeightOrWidth);
        }
        anim_2.setDuration(500);
        anim_1.setDuration(500);
        v1.setAnimation(anim_1);  
        v2.setAnimation(anim_2);  
        anim_1.startNow();  
        anim_2.startNow();
    }
    
    /**
     * Unregisters both callbacks and clears the static handler, so any queued repeat runnable
     * stops re-posting on its next run; listeners must not be used afterwards, since they depend
     * on mHandler and mRemoteActivity.
     */
    public void release(){
        mController.removeCallbacks(getVoiceLanguageCallback);
        mController.removeCallbacks(volumnCallback);
        mHandler = null;
        mRemoteActivity = null;
    }
}
