package com.fenvofen.sm.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.provider.MediaStore;
import android.view.Window;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.SeekBar;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fenvofen.sm.AppRun;
import com.fenvofen.sm.MediaStoreRun;
import com.fenvofen.sm.R;
import com.fenvofen.sm.protocol.Controller;
import com.fenvofen.sm.stb.StbStandIn;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The video screens, from the home grid's cell 3, against the STB stand-in and the phone's media. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private StbStandIn stb;

    /** the host's media players the app made, newest last */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() throws Exception {
        MediaStoreRun.register();
        stb = AppRun.startStb();
        // the host's player opens what it is given; every video lasts 95 s
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(95000, 0));
    }

    @After
    public void tearDown() throws Exception {
        Controller.clearQueryMediaStatus();
        AppRun.stopServices();
        stb.stop();
    }

    /** The list's row at position, laid out by its adapter. */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void foldersOfThePhoneAndTheStbOpenTheirVideosAndOneCanBeHidden() throws Exception {
        MediaStoreRun.video("Movies/a.mp4", new byte[100], 320, 240, 4000);
        MediaStoreRun.video("Movies/b.mp4", new byte[100], 320, 240, 6000);
        MediaStoreRun.video("Clips/c.mp4", new byte[100], 320, 240, 2000);
        stb.backup.store("video", "Trip", "Beach.mp4", new byte[3000]);
        VideoMainActivity main = AppRun.openFromHome(3, VideoMainActivity.class);
        ListView phone = main.findViewById(R.id.videoFilePhoneListView);
        assertEquals(2, phone.getAdapter().getCount());
        View movies = row(phone, 1);
        assertEquals("Movies", text(movies, R.id.videoFileName));
        assertEquals("2 videos", text(movies, R.id.videoFileNumber));
        ImageView thumb = movies.findViewById(R.id.videoFileImageView);
        AppRun.waitFor(() -> thumb.getDrawable() instanceof TransitionDrawable);

        // edit mode: Clips hidden, then back to the plain lists
        phone.getOnItemLongClickListener().onItemLongClick(phone, movies, 1, 0);
        row(phone, 0).findViewById(R.id.videoIsHideImageView).performClick();
        main.onActionBarMenuViewClick();
        assertEquals(1, phone.getAdapter().getCount());
        assertTrue(main.getSharedPreferences("video", 0).getStringSet("hideFilesPath", null)
                .contains(new File(MediaStoreRun.storage(), "Clips").getAbsolutePath() + "/"));

        ListView videos = stbMovies(main).findViewById(R.id.videoListView);
        assertEquals("Harbour", text(row(videos, 0), R.id.videoItemName));
        assertEquals("01:30:00", text(row(videos, 1), R.id.videoItemTime));

        // the backup's albums: Trip, whose video the STB keeps
        ListView backup = main.findViewById(R.id.videoFileBackupListView);
        AppRun.waitFor(() -> backup.getAdapter().getCount() == 1);
        ((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(2);
        View trip = row(backup, 0);
        assertEquals("Trip", text(trip, R.id.videoFileName));
        backup.performItemClick(trip, 0, 0);
        VideoActivity album = AppRun.open(main, VideoActivity.class);
        ListView kept = album.findViewById(R.id.videoListView);
        AppRun.waitFor(() -> kept.getAdapter().getCount() == 1);
        assertEquals("Beach.mp4", text(row(kept, 0), R.id.videoItemName));
    }

    /** The STB tab's first folder (Movies) tapped, once its videos are listed. */
    private VideoActivity stbMovies(VideoMainActivity main) throws Exception {
        ListView tv = main.findViewById(R.id.videoFileTvListView);
        AppRun.waitFor(() -> tv.getAdapter().getCount() == 2);
        ((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(1);
        View movies = row(tv, 0);
        assertEquals("2 videos", text(movies, R.id.videoFileNumber));
        tv.performItemClick(movies, 0, 0);
        VideoActivity folder = AppRun.open(main, VideoActivity.class);
        ListView videos = folder.findViewById(R.id.videoListView);
        AppRun.waitFor(() -> videos.getAdapter().getCount() == 2);
        assertTrue(stb.received.contains("GET VIDEO LIST  /mnt/usb/Movies/ 2 0"));
        return folder;
    }

    @Test
    public void aFavouriteVideoIsListedInTheFavouritesTabUntilRemoved() throws Exception {
        VideoMainActivity main = AppRun.openFromHome(3, VideoMainActivity.class);
        VideoActivity folder = stbMovies(main);
        ListView videos = folder.findViewById(R.id.videoListView);
        row(videos, 1).findViewById(R.id.videoItemSelectView).performClick();
        AppRun.waitFor(() -> true);
        // back to the folders, which hear the result of the screen they started
        folder.finish();
        shadowOf(main).receiveResult(folder.getIntent(), Activity.RESULT_CANCELED, null);

        ((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(3);
        ListView favs = main.findViewById(R.id.videoFavListView);
        assertEquals(1, favs.getAdapter().getCount());
        assertEquals("Night Train", text(row(favs, 0), R.id.videoItemName));
        row(favs, 0).findViewById(R.id.videoItemSelectView).performClick();
        AppRun.waitFor(() -> favs.getAdapter().getCount() == 0);
        // the info under the path is gone, the set of favourites left empty
        assertEquals("[[]]", main.getSharedPreferences("video", 0).getAll().values().toString());
    }

    /** The player for row pos of the folder's list, playing. */
    private VideoPlayActivity play(Activity folder, ListView list, int pos) throws Exception {
        row(list, pos).findViewById(R.id.videoItemPlayView).performClick();
        return playing(AppRun.open(folder, VideoPlayActivity.class));
    }

    /** The player once the host gave it a surface and it plays. */
    private static VideoPlayActivity playing(VideoPlayActivity player) throws Exception {
        VideoView video = player.findViewById(R.id.videoView);
        for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(video.getHolder());
        }
        AppRun.waitFor(video::isPlaying);
        return player;
    }

    /** The STB stand-in's URL of one of its videos. */
    private static String stbUrl(String path) {
        return "http://127.0.0.1:" + PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt("prefCommandPort", 0) + "/stbvideo/" + path;
    }

    /** The host's newest player plays that video of the STB's (a path under /stbvideo/), or that URL or file. */
    private void assertPlaying(String path) {
        assertEquals(DataSource.toDataSource(path.startsWith("/") || path.contains(":") ? path : stbUrl(path)),
                shadowOf(players.get(players.size() - 1)).getDataSource());
    }

    /** The controller shown by a touch on the video, as a view. */
    private static View controller(VideoView video) {
        video.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void aVideoPlaysOnThePhoneWithItsControlsFullScreenVolumeAndInformation() throws Exception {
        VideoMainActivity main = AppRun.openFromHome(3, VideoMainActivity.class);
        VideoActivity folder = stbMovies(main);
        VideoPlayActivity player = play(folder, (ListView) folder.findViewById(R.id.videoListView), 0);
        VideoView video = player.findViewById(R.id.videoView);
        assertPlaying("Movies/Harbour.mp4");
        assertEquals("2.9KB", text(player.getWindow().getDecorView(), R.id.videoInfoSize));
        assertEquals("1280x720 video/mp4", text(player.getWindow().getDecorView(), R.id.videoInfoType));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1400000300000L)),
                text(player.getWindow().getDecorView(), R.id.videoInfoReleaseDate));

        // pause and go on, seek to the middle
        View small = controller(video);
        small.findViewById(R.id.smallMediaControllerPlayBtn).performClick();
        assertFalse(video.isPlaying());
        small.findViewById(R.id.smallMediaControllerPlayBtn).performClick();
        assertTrue(video.isPlaying());
        seekToMiddle(video);

        // the volume bar's top is the phone's loudest
        ((SeekBar) player.findViewById(R.id.videoVolumeSeekBar)).setProgress(100);
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // full screen: next and previous in the folder's list, then back
        small.findViewById(R.id.smallMediaControllerChangeBtn).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        View full = controller(video);
        full.findViewById(R.id.mediacontrollerPlayNext).performClick();
        AppRun.waitFor(video::isPlaying);
        assertPlaying("Movies/Night%20Train.mp4");
        assertEquals("Night Train", text(full, R.id.mediacontrollerFileName));
        full.findViewById(R.id.mediacontrollerPlayPrev).performClick();
        AppRun.waitFor(video::isPlaying);
        assertPlaying("Movies/Harbour.mp4");
        full.findViewById(R.id.mediaControllerChangeBtn).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
    }

    @Test
    public void aVideoSharedByAnotherAppOrALinkOnTheClipboardPlays() throws Exception {
        File clip = MediaStoreRun.video("Movies/a.mp4", new byte[100], 320, 240, 4000);
        Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id" }, "_data = ?", new String[] { clip.getAbsolutePath() }, null);
        row.moveToFirst();
        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row.getLong(0));
        row.close();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(stbUrl("Series/Pilot.mkv"));

        // a gallery's "open with": the content URI, played from its file
        VideoPlayActivity player = playing((VideoPlayActivity) AppRun.show(new Intent(Intent.ACTION_VIEW, uri)
                .setClass(RuntimeEnvironment.getApplication(), VideoPlayActivity.class)));
        assertPlaying(clip.getAbsolutePath());
        // the menu key offers the link on the clipboard
        player.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        AppRun.waitFor(() -> true);
        assertPlaying(stbUrl("Series/Pilot.mkv"));

        // a message's "share": the link in its text
        playing((VideoPlayActivity) AppRun.show(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Harbour").putExtra(Intent.EXTRA_TEXT, "Look: " + stbUrl("Movies/Harbour.mp4") + " !")
                .setClass(RuntimeEnvironment.getApplication(), VideoPlayActivity.class)));
        assertPlaying("Movies/Harbour.mp4");

        // a browser's "share": the page title as subject, the bare link as text
        playing((VideoPlayActivity) AppRun.show(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Pilot - Series").putExtra(Intent.EXTRA_TEXT, stbUrl("Series/Pilot.mkv"))
                .setClass(RuntimeEnvironment.getApplication(), VideoPlayActivity.class)));
        assertPlaying(stbUrl("Series/Pilot.mkv"));
    }

    @Test
    public void plainTextWithoutALinkSharedToThePlayerOpensItWithNothingToPlay() throws Exception {
        VideoPlayActivity player = (VideoPlayActivity) AppRun.show(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "See you at eight")
                .setClass(RuntimeEnvironment.getApplication(), VideoPlayActivity.class));
        assertFalse(player.isFinishing());
        assertTrue(players.isEmpty());
    }

    /** Seeks the player to the middle of the video with its small controller's bar. */
    private static void seekToMiddle(VideoView video) throws Exception {
        SeekBar seek = controller(video).findViewById(R.id.smallMediaControllerSeekbar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        seek.setProgress(500);
        drag.onStopTrackingTouch(seek);
        AppRun.waitFor(() -> video.getCurrentPosition() >= 47500);
    }

    @Test
    public void theListPlaysOnTheStbFromWhereThePhoneWasWithItsControlsAndProgress() throws Exception {
        File a = MediaStoreRun.video("Movies/a.mp4", new byte[1000], 320, 240, 95000);
        MediaStoreRun.video("Movies/b.mp4", new byte[2000], 320, 240, 95000);
        VideoMainActivity main = AppRun.openFromHome(3, VideoMainActivity.class);
        ListView phone = main.findViewById(R.id.videoFilePhoneListView);
        phone.performItemClick(row(phone, 0), 0, 0);
        VideoActivity folder = AppRun.open(main, VideoActivity.class);
        // the newest first: a is the second
        VideoPlayActivity player = play(folder, (ListView) folder.findViewById(R.id.videoListView), 1);
        seekToMiddle((VideoView) player.findViewById(R.id.videoView));
        player.findViewById(R.id.videoShowBtn).performClick();
        VideoControlActivity control = AppRun.open(player, VideoControlActivity.class);

        // the STB fetches a from the phone's web server, from where the phone was
        AppRun.waitFor(() -> stb.media.fetched == 1000);
        assertEquals("video", stb.media.listType);
        assertEquals(1, stb.media.position);
        Map<String, Object> item = stb.media.list.get(1);
        assertEquals("http://127.0.0.1:" + PreferenceManager.getDefaultSharedPreferences(control).getInt("prefHttpServerPort", 8080)
                + "/video/" + Base64.encodeToString(a.getAbsolutePath().getBytes(), Base64.NO_WRAP), item.get("url"));
        assertTrue(item.toString(), Long.parseLong((String) item.get("time")) >= 47500);

        control.findViewById(R.id.voideContelPlayBtn).performClick();
        AppRun.waitFor(() -> !stb.media.playing);
        control.findViewById(R.id.voideContelPlayBtn).performClick();
        AppRun.waitFor(() -> stb.media.playing);
        control.findViewById(R.id.voideContelPreBtn).performClick();
        AppRun.waitFor(() -> stb.media.position == 0);
        control.findViewById(R.id.voideContelNextBtn).performClick();
        AppRun.waitFor(() -> stb.media.position == 1);

        // a drag on the time bar seeks the STB; its status moves the bar on from there
        SeekBar time = control.findViewById(R.id.videoTimeSeekBar);
        control.onStartTrackingTouch(time);
        control.onProgressChanged(time, 50, true);
        control.onStopTrackingTouch(time);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppRun.waitFor(() -> time.getProgress() >= 50);
        assertTrue(stb.received.contains("SET STB MEDIA CTRL  {\"type\":\"video\",\"action\":\"seek\",\"value\":\"50\"}"));

        // the volume bar runs to the STB's loudest
        control.findViewById(R.id.videoContelMuteBtn).performClick();
        SeekBar volume = control.findViewById(R.id.videoVomuteSeekBar);
        assertEquals(View.VISIBLE, ((View) volume.getParent()).getVisibility());
        assertEquals(30, volume.getMax());
        control.onProgressChanged(volume, 20, true);
        AppRun.waitFor(() -> stb.received.contains("SET VOLUMN  20"));

        control.findViewById(R.id.voideContelStopBtn).performClick();
        assertTrue(control.isFinishing());
        AppRun.close(control);
        AppRun.waitFor(() -> !stb.media.playing);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
