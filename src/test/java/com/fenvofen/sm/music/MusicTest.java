package com.fenvofen.sm.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.fenvofen.sm.AppRun;
import com.fenvofen.sm.MediaStoreRun;
import com.fenvofen.sm.R;
import com.fenvofen.sm.protocol.Controller;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.stb.StbBackup;
import com.fenvofen.sm.stb.StbMedia;
import com.fenvofen.sm.stb.StbStandIn;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Music (home grid cell 4): the phone's songs, the STB's folders, favourites, and playing on the phone and on the STB. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    private StbStandIn stb;
    private ShadowMediaPlayer player;
    private MusicActivity music;

    @Before
    public void setUp() throws Exception {
        MediaStoreRun.register();
        stb = AppRun.startStb();
        // the host's player opens a file that is there or a URL that answers; every song lasts 10 s
        ShadowMediaPlayer.setMediaInfoProvider(ds -> opens(AppRun.dataSource(ds)) ? new ShadowMediaPlayer.MediaInfo(10000, 0) : null);
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
    }

    @After
    public void tearDown() throws Exception {
        Controller.clearQueryMediaStatus();
        AppRun.stopServices();
        stb.stop();
    }

    private static boolean opens(String source) {
        if (!source.startsWith("http")) {
            return new File(source).isFile();
        }
        try {
            return ((HttpURLConnection) new URL(source).openConnection()).getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    /** A song of 10 s on the phone. */
    private static File song(String path, int size) throws IOException {
        ContentValues extra = new ContentValues();
        extra.put("artist", "Ann");
        extra.put("duration", 10000);
        return MediaStoreRun.put(path, "audio/mpeg", new byte[size], extra);
    }

    private void open() throws Exception {
        music = AppRun.openFromHome(4, MusicActivity.class);
        AppRun.runServices();
    }

    private String text(int id) {
        return ((TextView) music.findViewById(id)).getText().toString();
    }

    /** Shows the tab and taps row pos of its list once the list shows it. */
    private void tap(int tab, int listId, int pos) throws Exception {
        ((TabHost) music.findViewById(R.id.tabhost)).setCurrentTab(tab);
        ListView list = music.findViewById(listId);
        AppRun.waitFor(() -> list.getChildCount() > pos);
        list.performItemClick(list.getChildAt(pos), pos, pos);
        AppRun.waitFor(() -> true);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The playing song's source, as the host's player was given it. */
    private String playing() {
        return player.getState() == ShadowMediaPlayer.State.STARTED ? AppRun.dataSource(player.getDataSource()) : "";
    }

    @Test
    public void phoneSongsPlayOnThePhoneWithControlsModesAndProgress() throws Exception {
        File a = song("Music/a.mp3", 300000);
        File b = song("Music/b.mp3", 400000);
        open();
        assertEquals("2", text(R.id.musicSongNumbers));

        tap(0, R.id.musicListView, 1);
        assertEquals(a.getAbsolutePath(), playing());
        assertEquals("a", text(R.id.musicInfo));
        assertEquals("00:10", text(R.id.musicTime));
        idle(3);
        SeekBar bar = music.findViewById(R.id.musicSeekBar);
        assertEquals(30, bar.getProgress());
        assertEquals("00:03/", text(R.id.musicNowTime));

        music.findViewById(R.id.musicPlayBtn).performClick();
        idle(0);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        music.findViewById(R.id.musicPlayBtn).performClick();
        idle(0);
        assertEquals(a.getAbsolutePath(), playing());

        music.onStartTrackingTouch(bar);
        bar.setProgress(70);
        music.onStopTrackingTouch(bar);
        idle(1);
        assertEquals(80, bar.getProgress());

        // the mode goes from "in order" to "one song again": a starts over when it ends
        music.findViewById(R.id.musicPlayStateBtn).performClick();
        idle(3);
        assertEquals(a.getAbsolutePath(), playing());
        assertEquals(10, bar.getProgress());
        // then "the list in a loop": after the last song comes the first
        music.findViewById(R.id.musicPlayStateBtn).performClick();
        idle(10);
        assertEquals(b.getAbsolutePath(), playing());
        assertEquals("b", text(R.id.musicInfo));
    }

    @Test
    public void hideDialogHidesFoldersAndSmallSongs() throws Exception {
        song("Music/small.mp3", 100000);
        song("Music/big.mp3", 400000);
        song("Ringtones/ring.mp3", 500000);
        open();
        assertEquals("3", text(R.id.musicSongNumbers));

        ListView list = music.findViewById(R.id.musicListView);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.musicFilterSeekBar)).setProgress(10);
        assertEquals("204 KB", ((TextView) dialog.findViewById(R.id.musicFilterMinSize)).getText().toString());
        ListView folders = dialog.findViewById(R.id.musicFilterFileListView);
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if (folders.getAdapter().getItem(i).toString().contains("Ringtones")) {
                folders.performItemClick(null, i, i);
            }
        }
        dialog.findViewById(R.id.positiveButton).performClick();
        idle(0);
        assertEquals("1", text(R.id.musicSongNumbers));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("big", ((Map<?, ?>) list.getAdapter().getItem(0)).get("SONG_NAME"));
    }

    @Test
    public void aSongWhoseFileIsGoneIsToldAndNotRetriedWithoutEnd() throws Exception {
        File a = song("Music/a.mp3", 300000);
        open();
        assertTrue(a.delete());
        tap(0, R.id.musicListView, 0);
        assertEquals("", playing());
        assertEquals(music.getString(R.string.music_error_toast), ShadowToast.getTextOfLatestToast());
    }

    /** The names shown in the list (the adapter's rows), a back row as "..". */
    private String rows(int listId) {
        ListView list = music.findViewById(listId);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            out.append(row.containsKey("isBack") ? ".." : row.get("SONG_DISPLAY_NAME")).append(i + 1 < list.getAdapter().getCount() ? "," : "");
        }
        return out.toString();
    }

    @Test
    public void stbFoldersAreBrowsedAndASongPlaysOnThePhone() throws Exception {
        open();
        AppRun.waitFor(() -> rows(R.id.tvListView).equals("C:,D:"));
        tap(1, R.id.tvListView, 0);
        AppRun.waitFor(() -> rows(R.id.tvListView).equals("..,Music"));
        tap(1, R.id.tvListView, 1);
        AppRun.waitFor(() -> rows(R.id.tvListView).equals("..,Jazz,Pop"));
        assertEquals("/mnt/sda1/Music", text(R.id.musicSongNumbers));
        tap(1, R.id.tvListView, 1);
        AppRun.waitFor(() -> rows(R.id.tvListView).equals("..,Blue Bossa.mp3,So What.mp3"));

        tap(1, R.id.tvListView, 2);
        assertTrue(playing().endsWith("/file/" + Base64.encodeToString("/mnt/sda1/Music/Jazz/So What.mp3".getBytes(), Base64.NO_WRAP)));
        assertEquals("So What.mp3", text(R.id.musicInfo));

        tap(1, R.id.tvListView, 0);
        AppRun.waitFor(() -> rows(R.id.tvListView).equals("..,Jazz,Pop"));
    }

    @Test
    public void backedUpSongsAreListedAndPlayOnThePhone() throws Exception {
        stb.backup.store("audio", "Trip", "Highway.mp3", new byte[5000]);
        StbBackup.Item song = stb.backup.store("audio", "Home", "Lullaby.mp3", new byte[3000]);
        open();
        AppRun.waitFor(() -> rows(R.id.backupListView).equals("Highway.mp3,Lullaby.mp3"));
        tap(2, R.id.backupListView, 1);
        assertEquals(stb.backup.link(song), playing());
        assertEquals("Lullaby.mp3", text(R.id.musicInfo));
    }

    @Test
    public void favouritesAreAddedListedPlayedAndRemoved() throws Exception {
        File a = song("Music/a.mp3", 300000);
        song("Music/b.mp3", 300000);
        open();
        ListView phone = music.findViewById(R.id.musicListView);
        AppRun.waitFor(() -> phone.getChildCount() == 2);
        phone.getChildAt(1).findViewById(R.id.playMusicItemCheckParent).performClick();
        idle(0);
        SharedPreferences prefs = music.getSharedPreferences("music", Context.MODE_PRIVATE);
        String key = SparkRemoteControlService.stbMacAddr + "songPath";
        assertEquals(Collections.singleton(a.getAbsolutePath()), prefs.getStringSet(key, null));

        ((TabHost) music.findViewById(R.id.tabhost)).setCurrentTab(3);
        assertEquals("a.mp3", rows(R.id.musicFavListView));
        tap(3, R.id.musicFavListView, 0);
        assertEquals(a.getAbsolutePath(), playing());

        ListView fav = music.findViewById(R.id.musicFavListView);
        fav.getChildAt(0).findViewById(R.id.playMusicItemCheckParent).performClick();
        idle(0);
        assertEquals("", rows(R.id.musicFavListView));
        assertTrue(prefs.getStringSet(key, null).isEmpty());
    }

    @Test
    public void theListPlaysOnTheStbWithControlsVolumeAndStatusAndStopsOnLeaving() throws Exception {
        StbMedia.itemMillis = 5000;
        song("Music/a.mp3", 300000);
        song("Music/b.mp3", 200000);
        open();
        tap(0, R.id.musicListView, 0);
        music.findViewById(R.id.musicShowBtn).performClick();
        MusicControlActivity control = AppRun.open(music, MusicControlActivity.class);
        idle(0);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        // the STB was given both songs on the phone's web server and fetched the first
        AppRun.waitFor(() -> stb.media.fetched == 200000);
        assertEquals("music", stb.media.listType);
        assertEquals("b", stb.media.list.get(0).get("name"));
        SeekBar volume = control.findViewById(R.id.musicVomuteSeekBar);
        AppRun.waitFor(() -> volume.getMax() == 30 && volume.getProgress() == 15);

        control.findViewById(R.id.musicPlayBtn).performClick();
        AppRun.waitFor(() -> !stb.media.playing);
        control.findViewById(R.id.musicPlayBtn).performClick();
        AppRun.waitFor(() -> stb.media.playing);
        control.findViewById(R.id.musicNextBtn).performClick();
        AppRun.waitFor(() -> stb.media.position == 1);
        control.findViewById(R.id.musicPreBtn).performClick();
        AppRun.waitFor(() -> stb.media.position == 0);
        AppRun.waitFor(() -> stb.media.mode == 0);
        control.findViewById(R.id.musicPlayStateBtn).performClick();
        AppRun.waitFor(() -> stb.media.mode == 1);
        control.onProgressChanged(volume, 9, true);
        AppRun.waitFor(() -> stb.received.contains("SET VOLUMN  9"));

        // seek to the middle; the STB's status then moves the bar on from there
        SeekBar time = control.findViewById(R.id.musicTimeSeekBar);
        control.onStartTrackingTouch(time);
        control.onProgressChanged(time, 50, true);
        control.onStopTrackingTouch(time);
        idle(2);
        AppRun.waitFor(() -> time.getProgress() > 55);

        control.findViewById(R.id.musicNextBtn).performClick();
        AppRun.waitFor(() -> time.getProgress() < 30
                && Boolean.TRUE.equals(((Map<?, ?>) ((ListView) control.findViewById(R.id.musicListView)).getAdapter().getItem(1)).get("ISPREV")));
        AppRun.close(control);
        AppRun.waitFor(() -> !stb.media.playing);
    }
}
