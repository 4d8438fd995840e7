package com.fenvofen.sm.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvofen.sm.AppRun;
import com.fenvofen.sm.R;
import com.fenvofen.sm.protocol.Controller;
import com.fenvofen.sm.stb.StbStandIn;
import com.fenvofen.sm.video.VideoView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Live TV on the phone: the player opened from the TV guide plays the STB stand-in's stream of its channel. */
@RunWith(RobolectricTestRunner.class)
public class TvPlayerTest {
    private StbStandIn stb;
    private TvPlayerActivity player;
    private VideoView video;
    /** the host's media players the app made, newest last */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() throws Exception {
        stb = AppRun.startStb();
        // the host's player opens the URL it is given: a stream its server sends plays on, from its first frame
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            if (!served(AppRun.dataSource(source))) {
                return null;
            }
            ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0);
            live.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return live;
        });
    }

    @After
    public void tearDown() throws Exception {
        // the app's shared state and status queries start afresh in the next test
        EpgMainActivity.param = new JSONObject();
        EpgMainActivity.isSearch = false;
        TvPlayerActivity.channelList.clear();
        Controller.clearQueryMediaStatus();
        AppRun.stopServices();
        stb.stop();
    }

    /** Whether the URL answers with an MPEG-TS stream (its first packet's sync byte). */
    private static boolean served(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                return c.getResponseCode() == 200 && c.getInputStream().read() == 0x47;
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            return false;
        }
    }

    private static String stream(int no) {
        return "http://" + AppRun.LOOPBACK + ":8802/" + no + ".ts";
    }

    /** The URL the newest player was given. */
    private String playing() {
        return shadowOf(players.get(players.size() - 1)).getSourceUri().toString();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private void waitForLine(String line) throws Exception {
        AppRun.waitFor(() -> stb.received.contains(line));
    }

    /** The TV guide with its first 30 of the "all" channels listed. */
    private EpgMainActivity guide() throws Exception {
        EpgMainActivity guide = AppRun.openFromHome(2, EpgMainActivity.class);
        ListView channels = guide.findViewById(R.id.epgNowListView);
        TvGuideTest.waitForRows(channels, 7);
        TvGuideTest.pick((ListView) guide.findViewById(R.id.epgCategoryListView), 6);
        TvGuideTest.waitForRows(channels, 30);
        return guide;
    }

    private void watch() throws Exception {
        watch(guide());
    }

    /**
     * The menu item of the guide's second row that watches it on the phone, the player's surface made
     * as the host's window makes it, until the stream plays.
     */
    private void watch(EpgMainActivity guide) throws Exception {
        ListView channels = guide.findViewById(R.id.epgNowListView);
        TvGuideTest.tap(TvGuideTest.row(channels, 1, R.id.epgTvIconLayout));
        guide.findViewById(R.id.epgNowItemTimerLayout).performClick();
        player = AppRun.open(guide, TvPlayerActivity.class);
        video = player.findViewById(R.id.videoView);
        for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(video.getHolder());
        }
        AppRun.waitFor(video::isPlaying);
    }

    @Test
    public void watchingPlaysTheStreamOfTheChannelTheStbSwitchedToAndShowsBufferingAndErrors() throws Exception {
        watch();
        assertTrue(stb.received.contains("SET CHANNEL  2 1"));
        assertEquals(stream(2), playing());
        // the loading bar goes once the first frame shows
        View loading = player.findViewById(R.id.videoLoadingProgressBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.GONE, loading.getVisibility());

        // the network stalls and comes back, then the stream breaks
        ShadowMediaPlayer host = shadowOf(players.get(players.size() - 1));
        host.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(View.VISIBLE, loading.getVisibility());
        host.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(View.GONE, loading.getVisibility());
        host.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertFalse(video.isPlaying());
        assertEquals(player.getString(R.string.tv_play_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theChannelGridPagesOnAndATappedChannelPlaysUnlessTheStbCannotStreamIt() throws Exception {
        watch();
        GridView grid = player.findViewById(R.id.videoChannelGridView);
        AppRun.waitFor(() -> grid.getAdapter() != null && grid.getCount() == 30);
        grid.setSelection(29);
        AppRun.waitFor(() -> grid.getCount() == 36);

        grid.performItemClick(null, 4, 4);
        waitForLine("SET CHANNEL  5 1");
        AppRun.waitFor(video::isPlaying);
        assertEquals(stream(5), playing());

        // Movie House is scrambled: the STB switches to it but cannot stream it
        grid.performItemClick(null, 3, 3);
        AppRun.waitFor(() -> "Scrambled channel, it cannot be streamed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(video.isPlaying());
        assertEquals(View.GONE, player.findViewById(R.id.videoLoadingProgressBar).getVisibility());
        assertFalse(served(stream(5)));
    }

    private boolean hasMoreChannels() throws Exception {
        Field more = TvPlayerActivity.class.getDeclaredField("isHasMoreChannel");
        more.setAccessible(true);
        return more.getBoolean(player);
    }

    /** Scrolls the guide's list to its end until it holds that many rows, then watches its second row. */
    private GridView pageOnAndWatch(EpgMainActivity guide, int rows) throws Exception {
        ListView channels = guide.findViewById(R.id.epgNowListView);
        channels.setSelection(29);
        TvGuideTest.waitForRows(channels, rows);
        watch(guide);
        return player.findViewById(R.id.videoChannelGridView);
    }

    @Test
    public void afterTheGuidePagedOnTheChannelGridListsEachChannelOnce() throws Exception {
        GridView grid = pageOnAndWatch(guide(), 36);
        AppRun.waitFor(() -> grid.getAdapter() != null && grid.getCount() == 36);
        // the grid already holds all 36: its next page starts after them and comes back empty
        grid.setSelection(35);
        AppRun.waitFor(() -> grid.getCount() != 36 || !hasMoreChannels());
        assertEquals(36, grid.getCount());
    }

    @Test
    public void aSearchPagedOnInTheGuideStillOpensThePlayerWithItsChannels() throws Exception {
        EpgMainActivity guide = guide();
        ListView channels = guide.findViewById(R.id.epgNowListView);
        ListAdapter all = channels.getAdapter();
        AutoCompleteTextView search = guide.findViewById(R.id.epgNowSearchEditText);
        search.requestFocus();
        search.setText("e");
        guide.findViewById(R.id.epgNowSearchBtn).performClick();
        AppRun.waitFor(() -> channels.getAdapter() != all && channels.getCount() == 30);
        GridView grid = pageOnAndWatch(guide, 35);
        AppRun.waitFor(() -> grid.getAdapter() != null && grid.getCount() > 0);
    }

    /** Two taps in quick succession on the view. */
    private static void doubleTap(View v) {
        long at = SystemClock.uptimeMillis();
        for (long t : new long[] { 0, 50, 150, 200 }) {
            int action = t % 100 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
            v.dispatchTouchEvent(MotionEvent.obtain(at, at + t, action, 10, 10, 0));
        }
    }

    private int layout() throws Exception {
        Field layout = VideoView.class.getDeclaredField("mVideoLayout");
        layout.setAccessible(true);
        return layout.getInt(video);
    }

    @Test
    public void pauseAndPlayTheDoubleTapCyclesTheLayoutAndTheBarSetsThePhonesVolume() throws Exception {
        watch();
        View pause = player.findViewById(R.id.videoPlayerPauseBtn);
        pause.performClick();
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, player.findViewById(R.id.videoPauseImage).getVisibility());
        pause.performClick();
        AppRun.waitFor(video::isPlaying);
        assertEquals(View.GONE, player.findViewById(R.id.videoPauseImage).getVisibility());

        List<Integer> layouts = new ArrayList<Integer>();
        for (int i = 0; i < 4; i++) {
            doubleTap(video);
            layouts.add(layout());
        }
        assertEquals(Arrays.asList(1, 2, 3, 0), layouts);

        ((SeekBar) player.findViewById(R.id.videoVomuteSeekBar)).setProgress(40);
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.4),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void theInfoPanelShowsTheChannelItsProgrammeAndTheSignal() throws Exception {
        watch();
        player.findViewById(R.id.videoPlayerInfoBtn).performClick();
        waitForLine("SET STB MEDIA CTRL  {\"type\":\"tvSignal\",\"action\":\"start query status\",\"value\":\"\"}");
        AppRun.waitFor(() -> text(R.id.videoQText).equals("Q64") && text(R.id.videoChannelNameText).equals("Channel Two"));
        assertEquals("I72", text(R.id.videoIText));
        assertEquals(64, ((ProgressBar) player.findViewById(R.id.videoQProgress)).getProgress());
        assertEquals(72, ((ProgressBar) player.findViewById(R.id.videoIProgress)).getProgress());
        assertEquals("Group:All channels", text(R.id.videoGroupNameText));
        assertEquals("Astra 19.2E (19.2)", text(R.id.videoSatelliteText));
        assertEquals("11494/22000/H", text(R.id.videoTPText));
        JSONObject now = new JSONObject(stb.tv.command("GET CHANNEL INFO", "2").substring(4)).getJSONArray("epgList").getJSONObject(0);
        assertEquals(now.getString("epgName"), text(R.id.videoEpgNameText));
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        assertEquals(hhmm.format(now.getLong("epgStartTime") * 1000) + " - " + hhmm.format(now.getLong("epgEndTime") * 1000),
                text(R.id.videoEpgTimeText));
    }

    @Test
    public void anotherPlayerIsOfferedTheSameStream() throws Exception {
        watch();
        player.findViewById(R.id.videoPlayerOtherBtn).performClick();
        Intent view = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(playing(), view.getDataString());
        assertEquals("video/*", view.getType());
    }

    @Test
    public void leavingStopsTheStreamAndTheSignalQueryOnTheStb() throws Exception {
        watch();
        player.findViewById(R.id.videoPlayerBackBtn).performClick();
        assertTrue(player.isFinishing());
        waitForLine("SET STB MEDIA CTRL  {\"type\":\"tv\",\"action\":\"stop stream\",\"value\":\"\"}");
        AppRun.waitFor(() -> !served(stream(2)));
        // the host destroys the finished screen
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(player);
        waitForLine("SET STB MEDIA CTRL  {\"type\":\"tvSignal\",\"action\":\"stop query status\",\"value\":\"\"}");
        assertFalse(video.isPlaying());
    }
}
