package com.fenvofen.sm.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.fenvofen.sm.AppRun;
import com.fenvofen.sm.R;
import com.fenvofen.sm.net.ConnectUtil;
import com.fenvofen.sm.protocol.Controller;
import com.fenvofen.sm.stb.SpeechStandIn;
import com.fenvofen.sm.stb.StbStandIn;
import com.fenvofen.sm.text.TextInputActivity;
import com.fenvofen.sm.touchpad.TouchpadActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

/** The remote, touchpad and text screens, opened from the home grid, against the STB stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    private StbStandIn stb;
    private SpeechStandIn speech;
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        stb = AppRun.startStb();
    }

    @After
    public void tearDown() throws Exception {
        Locale.setDefault(locale);
        // the screens' status queries are static in the app, so they are stopped here
        Controller.clearQueryMediaStatus();
        AppRun.stopServices();
        stb.stop();
        if (speech != null) {
            speech.stop();
            ShadowAudioRecord.clearSource();
        }
    }

    /** Logs in, waits until the home grid unlocks and taps the cell. */
    private static <T extends Activity> T fromHome(int cell, Class<T> type) throws Exception {
        Activity home = AppRun.home();
        AppRun.waitFor(() -> ConnectUtil.currentState == 2);
        ((GridView) home.findViewById(R.id.MainActivityGrid)).performItemClick(null, cell, cell);
        return AppRun.open(home, type);
    }

    private static final String WATCH_KEYBOARD = "SET STB MEDIA CTRL  {\"type\":\"keyboard\",\"action\":\"start query status\",\"value\":\"\"}";

    private void waitForLine(String line) throws Exception {
        AppRun.waitFor(() -> stb.received.contains(line));
    }

    /** time: ms from now on the main looper's clock */
    private static void touch(View v, int action, float x, float y, long time) {
        long at = SystemClock.uptimeMillis() + time;
        v.dispatchTouchEvent(MotionEvent.obtain(at, at, action, x, y, 0));
    }

    private static long vibrated() {
        return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void remoteButtonsSendKeysAndAHeldPadRepeats() throws Exception {
        Activity remote = fromHome(0, RemoteActivity.class);
        int[][] keys = { { R.id.remoteBtnHOME, 3 }, { R.id.remoteBtnBack, 4 }, { R.id.remoteBtnMenu, 82 },
                { R.id.remoteBtnPrev, 132 }, { R.id.remoteBtnNext, 133 }, { R.id.remoteBtnAudio, 135 },
                { R.id.remoteBtnOption, 136 }, { R.id.remoteBtnText, 137 }, { R.id.remoteBtnPlay, 138 },
                { R.id.remoteBtnEPG, 172 }, { R.id.remoteBtnInfo, 165 }, { R.id.remoteBtnFind, 134 } };
        for (int[] key : keys) {
            remote.findViewById(key[0]).performClick();
            waitForLine("POST KEY  " + key[1]);
        }
        assertEquals(50, vibrated());
        AppRun.waitFor(() -> Collections.frequency(stb.received, WATCH_KEYBOARD) == 2); // on resume and 1 s after the find key
        GridView numbers = remote.findViewById(R.id.remoteGridview);
        numbers.performItemClick(null, 10, 10);
        waitForLine("POST KEY  7");
        View ok = remote.findViewById(R.id.remoteBtnOk);
        touch(ok, MotionEvent.ACTION_DOWN, 1, 1, 0);
        touch(ok, MotionEvent.ACTION_UP, 1, 1, 50);
        waitForLine("POST KEY  66");

        View up = remote.findViewById(R.id.remoteBtnUp);
        touch(up, MotionEvent.ACTION_DOWN, 1, 1, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Thread.sleep(150);
        touch(up, MotionEvent.ACTION_UP, 1, 1, 300);
        AppRun.waitFor(() -> Collections.frequency(stb.received, "POST KEY  19") == 2);
    }

    @Test
    public void aHeldPadWhoseTouchIsCancelledStopsRepeating() throws Exception {
        View down = fromHome(0, RemoteActivity.class).findViewById(R.id.remoteBtnDown);
        touch(down, MotionEvent.ACTION_DOWN, 1, 1, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        touch(down, MotionEvent.ACTION_CANCEL, 1, 1, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        AppRun.waitFor(() -> Collections.frequency(stb.received, "POST KEY  20") >= 2);
        Thread.sleep(500);
        assertEquals(2, Collections.frequency(stb.received, "POST KEY  20"));
    }

    @Test
    public void volumeSliderShowsAndSetsTheStbVolume() throws Exception {
        Activity remote = fromHome(0, RemoteActivity.class);
        SeekBar slider = remote.findViewById(R.id.remoteVomuteSeekBar);
        AppRun.waitFor(() -> slider.getProgress() == 50); // 15 of 30
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 80, true);
        waitForLine("SET VOLUMN  24");
    }

    @Test
    public void powerDialogPowersOffRebootsAndStandsBy() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("remoteVibrator", false).commit();
        Activity remote = fromHome(0, RemoteActivity.class);
        remote.findViewById(R.id.remoteBtnShutDown).performClick();
        List<View> buttons = new ArrayList<View>();
        powerButtons(ShadowDialog.getLatestDialog().getWindow().getDecorView(), buttons);
        assertEquals(3, buttons.size());
        for (View button : buttons) {
            button.performClick();
        }
        waitForLine("SHUTDOWN  0");
        waitForLine("SHUTDOWN  5");
        waitForLine("SHUTDOWN  3");
        assertEquals(0, vibrated());
    }

    private static void powerButtons(View view, List<View> out) {
        if (view instanceof ImageButton && view.getId() < 0) {
            out.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                powerButtons(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** A speech recognizer stand-in, and a microphone hearing a 400 Hz tone, 50 ms a read. */
    private void listen() throws Exception {
        speech = new SpeechStandIn(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefSpeechApiUrl", "http://127.0.0.1:" + speech.getPort() + SpeechStandIn.PATH).commit();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int n = Math.min(size, 800);
                for (int i = 0; i < n; i += 2) {
                    data[offset + i + 1] = (byte) ((i / 20) % 2 == 0 ? 0x20 : 0xe0);
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return 0;
                }
                return n;
            }
        });
    }

    /** Holds the voice button until the clip holds half a second of sound. */
    private static View speak(Activity remote) throws Exception {
        View voice = remote.findViewById(R.id.remoteBtnVoice);
        voice.performLongClick();
        File clip = new File(Environment.getExternalStorageDirectory(), "sparkVoiceRecord.wav");
        AppRun.waitFor(() -> clip.length() > 8000);
        return voice;
    }

    @Test
    public void voiceRecordsAndSendsTheRecognizedTextToTheStb() throws Exception {
        listen();
        View voice = speak(fromHome(0, RemoteActivity.class));
        touch(voice, MotionEvent.ACTION_UP, 1, 1, 1000);

        AppRun.waitFor(() -> record(2) != null);
        assertTrue(stb.received.contains("GET VOICE LANGUAGE "));
        assertEquals("SET RECORD  {\"state\":0,\"result\":\"\"}", record(0));
        assertEquals("SET RECORD  {\"state\":1,\"result\":\"\"}", record(1));
        assertTrue(record(2), record(2).contains("seconds of sound"));
    }

    @Test
    public void aClipStillRecordingWhenTheRemoteIsLeftEndsAfterTenSecondsAndIsSent() throws Exception {
        listen();
        Activity remote = fromHome(0, RemoteActivity.class);
        speak(remote);
        AppRun.close(remote);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppRun.waitFor(() -> record(2) != null);
        assertEquals("SET RECORD  {\"state\":1,\"result\":\"\"}", record(1));
    }

    private String record(int state) {
        for (String line : new ArrayList<String>(stb.received)) {
            if (line.startsWith("SET RECORD  {\"state\":" + state)) {
                return line;
            }
        }
        return null;
    }

    @Test
    public void stbKeyboardOpensTextInputWhoseTextGoesToTheStb() throws Exception {
        Activity remote = fromHome(0, RemoteActivity.class);
        View textButton = remote.findViewById(R.id.actionBarMenuBtn);
        assertEquals(View.GONE, textButton.getVisibility());
        remote.findViewById(R.id.remoteBtnFind).performClick(); // opens the STB's search box
        AppRun.waitFor(() -> Collections.frequency(stb.received, WATCH_KEYBOARD) == 2);
        AppRun.waitFor(() -> textButton.getVisibility() == View.VISIBLE);
        textButton.performClick();
        TextInputActivity input = AppRun.open(remote, TextInputActivity.class);

        EditText field = input.findViewById(R.id.textInputEditText);
        assertEquals("Search", field.getHint().toString());
        assertEquals(1, field.getInputType());
        assertEquals(3, field.getImeOptions());
        field.setText("news");
        waitForLine("POST TEXT  {\"enter\":false,\"content\":\"news\"}");
        field.onEditorAction(3);
        waitForLine("POST TEXT  {'enter':true}");
        assertTrue(input.isFinishing());
    }

    @Test
    public void touchpadMovesClicksSwipesScrollsAndSendsKeys() throws Exception {
        Locale.setDefault(Locale.GERMANY); // a decimal comma
        Activity pad = fromHome(1, TouchpadActivity.class);
        View speed = pad.findViewById(R.id.speedMoveImage);
        float width = pad.getWindowManager().getDefaultDisplay().getWidth();
        touch(speed, MotionEvent.ACTION_MOVE, width * 3 / 4, 0, 0);
        touch(speed, MotionEvent.ACTION_UP, width * 3 / 4, 0, 0);
        float s = pad.getSharedPreferences("SP", Context.MODE_PRIVATE).getFloat("SpeedPoint", 0);
        assertTrue(s > 5);

        View area = pad.findViewById(R.id.touchpad);
        touch(area, MotionEvent.ACTION_DOWN, 100, 100, 0);
        touch(area, MotionEvent.ACTION_MOVE, 104, 100, 20);
        touch(area, MotionEvent.ACTION_UP, 104, 100, 40);
        waitForLine(String.format(Locale.US, "POST TOUCH  %f 0.000000 0.000000 0.000000", 4f * (s / 20) * s));
        touch(area, MotionEvent.ACTION_DOWN, 104, 100, 140);
        touch(area, MotionEvent.ACTION_UP, 104, 100, 160);
        AppRun.waitFor(() -> Collections.frequency(stb.received, "POST TOUCH  0.000000 0.000000") == 3); // two taps and the double tap

        touch(area, MotionEvent.ACTION_DOWN, 200, 100, 1000);
        MotionEvent.PointerCoords[] two = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        two[0].x = 150;
        two[1].x = 150;
        long at = SystemClock.uptimeMillis() + 1050;
        area.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_MOVE, 2, new int[] { 0, 1 }, two, 0, 1, 1, 0, 0, 0, 0));
        touch(area, MotionEvent.ACTION_UP, 100, 100, 1100);
        waitForLine("POST KEY  132"); // a swipe to the left

        View strip = pad.findViewById(R.id.scrollLayout);
        touch(strip, MotionEvent.ACTION_DOWN, 10, 300, 2000);
        touch(strip, MotionEvent.ACTION_MOVE, 10, 270, 2050);
        waitForLine("POST SCROLL  3.000000"); // a 30 px drag up

        pad.findViewById(R.id.touchpadBtnHelp).performClick();
        assertEquals(View.VISIBLE, pad.findViewById(R.id.touchpadHelp).getVisibility());
        pad.findViewById(R.id.touchpadBtnHelpBack).performClick();
        assertEquals(View.VISIBLE, pad.findViewById(R.id.touchpadContent).getVisibility());
        pad.findViewById(R.id.btnBack).performClick();
        pad.findViewById(R.id.btnHome).performClick();
        pad.findViewById(R.id.btnMenu).performClick();
        waitForLine("POST KEY  4");
        waitForLine("POST KEY  3");
        waitForLine("POST KEY  82");
    }
}
