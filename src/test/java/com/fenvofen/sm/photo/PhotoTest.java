package com.fenvofen.sm.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.fenvofen.sm.AppRun;
import com.fenvofen.sm.MediaStoreRun;
import com.fenvofen.sm.R;
import com.fenvofen.sm.protocol.Controller;
import com.fenvofen.sm.stb.StbStandIn;
import com.fenvofen.sm.uploadimage.ImageFileCache;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** The photo screens, from the home grid's cell 5, against the STB stand-in and the phone's media. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    private StbStandIn stb;

    @Before
    public void setUp() throws Exception {
        MediaStoreRun.register();
        stb = AppRun.startStb();
    }

    @After
    public void tearDown() throws Exception {
        Controller.clearQueryMediaStatus();
        AppRun.stopServices();
        stb.stop();
    }

    /** As AppRun.waitFor, with the main looper's clock running on (animations end). */
    private static void waitTimed(Callable<Boolean> condition) throws Exception {
        AppRun.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.call();
        });
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    @Test
    public void foldersOfThePhoneTheStbAndTheBackupWithThumbnailsOneHiddenAndOneOpenedPaged() throws Exception {
        MediaStoreRun.put("DCIM/Camera/a.jpg", "image/jpeg", MediaStoreRun.jpeg(64, 48), null);
        MediaStoreRun.put("DCIM/Camera/b.jpg", "image/jpeg", MediaStoreRun.jpeg(64, 48), null);
        MediaStoreRun.put("Pictures/c.jpg", "image/jpeg", MediaStoreRun.jpeg(64, 48), null);
        stb.backup.store("image", "Summer", "s1.jpg", MediaStoreRun.jpeg(64, 48));
        stb.backup.store("image", "Summer", "s2.jpg", MediaStoreRun.jpeg(64, 48));
        PhotoFolderNewActivity folders = AppRun.openFromHome(5, PhotoFolderNewActivity.class);
        GridView phone = folders.findViewById(R.id.photoFilePhoneListView);
        GridView tv = folders.findViewById(R.id.photoFileTvListView);
        GridView backup = folders.findViewById(R.id.photoFileBackupListView);
        AppRun.waitFor(() -> tv.getAdapter().getCount() == 2 && backup.getAdapter().getCount() == 1
                && phone.getChildCount() == 2);
        assertEquals("Pictures", text(phone.getChildAt(0), R.id.photoChildText));
        assertEquals("2", text(phone.getChildAt(1), R.id.photoCountText));
        // the thumbnails come from the phone's web server through the disk cache
        ImageView thumb = phone.getChildAt(1).findViewById(R.id.photoChildImg);
        AppRun.waitFor(() -> thumb.getDrawable() instanceof TransitionDrawable);
        assertTrue(new File(ImageFileCache.getCachePath()).list().length >= 2);

        // a long press shows the hide buttons; Pictures hidden, then back to the plain list
        phone.getChildAt(1).findViewById(R.id.photoChildImg).performLongClick();
        AppRun.waitFor(() -> phone.getChildAt(0).findViewById(R.id.photoChildState).getVisibility() == View.VISIBLE);
        phone.getChildAt(0).findViewById(R.id.photoChildState).performClick();
        folders.findViewById(R.id.actionBarMenuBtn).performClick();
        assertEquals(1, phone.getAdapter().getCount());
        assertTrue(folders.getSharedPreferences("photo", 0).getStringSet("photoFilesPath", null)
                .contains(new File(MediaStoreRun.storage(), "Pictures").getAbsolutePath() + "/"));

        // the backed-up album, opened
        ((TabHost) folders.findViewById(R.id.tabhost)).setCurrentTabByTag("backup");
        AppRun.waitFor(() -> backup.getChildCount() == 1);
        assertEquals("Summer", text(backup.getChildAt(0), R.id.photoChildText));
        assertEquals("2", text(backup.getChildAt(0), R.id.photoCountText));
        backup.getChildAt(0).findViewById(R.id.photoChildImg).performClick();
        GridView summer = AppRun.open(folders, PhotoImagesActivity.class).findViewById(R.id.photoImageListView);
        AppRun.waitFor(() -> summer.getAdapter() != null && summer.getAdapter().getCount() == 2);

        // the STB's Camera folder holds 120 photos, asked for 100 at a time
        ((TabHost) folders.findViewById(R.id.tabhost)).setCurrentTabByTag("tv");
        AppRun.waitFor(() -> tv.getChildCount() == 2);
        assertEquals("120", text(tv.getChildAt(0), R.id.photoCountText));
        tv.getChildAt(0).findViewById(R.id.photoChildImg).performClick();
        GridView camera = AppRun.open(folders, PhotoImagesActivity.class).findViewById(R.id.photoImageListView);
        AppRun.waitFor(() -> camera.getAdapter() != null && camera.getAdapter().getCount() == 120);
        assertTrue(stb.received.contains("GET IMAGE LIST  /mnt/usb/Photos/Camera/ 100 100"));
    }

    @Test
    public void aPhotoOfTheStbViewedInTheCoverFlow() throws Exception {
        PhotoFolderNewActivity folders = AppRun.openFromHome(5, PhotoFolderNewActivity.class);
        ((TabHost) folders.findViewById(R.id.tabhost)).setCurrentTabByTag("tv");
        GridView tv = folders.findViewById(R.id.photoFileTvListView);
        AppRun.waitFor(() -> tv.getChildCount() == 2);
        tv.getChildAt(1).findViewById(R.id.photoChildImg).performClick();
        PhotoImagesActivity holiday = AppRun.open(folders, PhotoImagesActivity.class);
        GridView images = holiday.findViewById(R.id.photoImageListView);
        AppRun.waitFor(() -> images.getChildCount() == 3);

        // the third photo (640x480), fitted into the view by the STB as the phone asks
        images.getChildAt(2).findViewById(R.id.photoChildImg).performClick();
        BrowserActivity browser = AppRun.open(holiday, BrowserActivity.class);
        browser.onWindowFocusChanged(true);
        CoverflowView cover = browser.findViewById(R.id.coverflowView);
        Bitmap placeholder = cover.getBitmap(CoverflowView.INDEX_NOW);
        AppRun.waitFor(() -> cover.getBitmap(CoverflowView.INDEX_NOW) != placeholder);
        assertEquals("3 / 3", text(browser.getWindow().getDecorView(), R.id.photoAirShowTopText));
        Bitmap shown = cover.getBitmap(CoverflowView.INDEX_NOW);
        assertEquals(cover.getWidth() + "x" + cover.getWidth() * 3 / 4, shown.getWidth() + "x" + shown.getHeight());
    }

    /** Puts count photos in the phone's DCIM/Trip. */
    private static void trip(int count) throws Exception {
        byte[] jpeg = MediaStoreRun.jpeg(32, 24);
        for (int i = 0; i < count; i++) {
            MediaStoreRun.put("DCIM/Trip/p" + i + ".jpg", "image/jpeg", jpeg, null);
        }
    }

    /** Puts count photos in DCIM/Trip, opens that folder from home and starts its slideshow. */
    private static BrowserAirShowActivity slideshow(int count) throws Exception {
        trip(count);
        PhotoFolderNewActivity folders = AppRun.openFromHome(5, PhotoFolderNewActivity.class);
        GridView phone = folders.findViewById(R.id.photoFilePhoneListView);
        phone.getChildAt(0).findViewById(R.id.photoChildImg).performClick();
        PhotoImagesActivity trip = AppRun.open(folders, PhotoImagesActivity.class);
        ((ViewGroup) trip.findViewById(R.id.photoBottomLinear)).getChildAt(0).performClick();
        BrowserAirShowActivity show = AppRun.open(trip, BrowserAirShowActivity.class);
        show.onWindowFocusChanged(true);
        return show;
    }

    private static void touch(View view, int action, float x, float y, long time) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    @Test
    public void slideshowOfAPhoneFolderOnTheStb() throws Exception {
        BrowserAirShowActivity show = slideshow(55);
        // the first window of 50 of the phone's photos; the STB fetches the shown one from the phone
        AppRun.waitFor(() -> stb.slideshow.fetched.size() == 1);
        assertEquals(50, stb.slideshow.list.size());
        assertTrue(stb.slideshow.fetched.get(0).startsWith("http://127.0.0.1:"
                + PreferenceManager.getDefaultSharedPreferences(show).getInt("prefHttpServerPort", 8080) + "/image/"));

        // played every 3 s, the STB's status moves the cover flow
        show.findViewById(R.id.photoAirShowStartBtn).performClick();
        CoverflowView cover = show.findViewById(R.id.coverflowView);
        waitTimed(() -> cover.getPosition() == 1);
        assertEquals("2 / 55", text(show.getWindow().getDecorView(), R.id.photoAirShowBottomText));
        show.findViewById(R.id.photoAirShowStartBtn).performClick();
        show.findViewById(R.id.photoAirShowRotateBtn).performClick();
        AppRun.waitFor(() -> !stb.slideshow.playing && stb.slideshow.rotation == 90);

        // a double tap zooms, a drag moves (both over UDP), a fast swipe shows the next photo
        touch(cover, MotionEvent.ACTION_DOWN, 160, 200, 1000);
        touch(cover, MotionEvent.ACTION_UP, 160, 200, 1030);
        touch(cover, MotionEvent.ACTION_DOWN, 160, 200, 1100);
        touch(cover, MotionEvent.ACTION_UP, 160, 200, 1130);
        AppRun.waitFor(() -> String.valueOf(stb.slideshow.gesture).startsWith("zoom 4.0,"));
        waitTimed(() -> cover.getTouchScale(CoverflowView.INDEX_NOW) > 1);
        touch(cover, MotionEvent.ACTION_DOWN, 100, 100, 2000);
        touch(cover, MotionEvent.ACTION_MOVE, 120, 110, 2200);
        AppRun.waitFor(() -> String.valueOf(stb.slideshow.gesture).startsWith("move "));
        touch(cover, MotionEvent.ACTION_UP, 120, 110, 2400);
        touch(cover, MotionEvent.ACTION_DOWN, 300, 200, 3000);
        touch(cover, MotionEvent.ACTION_MOVE, 200, 200, 3020);
        touch(cover, MotionEvent.ACTION_UP, 0, 200, 3040);
        AppRun.waitFor(() -> stb.slideshow.position == 2);

        // leaving stops it
        show.findViewById(R.id.photoAirShowBackBtn).performClick();
        AppRun.close(show);
        AppRun.waitFor(() -> stb.slideshow.list.isEmpty());
    }

    @Test
    public void slideshowSettingsIntervalTransitionBackgroundMusicAndVolume() throws Exception {
        MediaStoreRun.put("Music/song.mp3", "audio/mpeg", new byte[300], null);
        BrowserAirShowActivity show = slideshow(3);
        show.findViewById(R.id.photoAirShowSettingBtn).performClick();
        PhotoControlActivity settings = AppRun.open(show, PhotoControlActivity.class);
        settings.onWindowFocusChanged(true);
        SeekBar volume = settings.findViewById(R.id.photoControlSeekBar);
        Spinner songs = settings.findViewById(R.id.photo_control_music_select);
        AppRun.waitFor(() -> volume.getProgress() == 15 * 6 && songs.getCount() == 1);

        // 10 s a photo, the fifth transition, then music from the phone's song and the volume
        SeekBar time = settings.findViewById(R.id.photoControlTimeSeekBar);
        shadowOf(time).getOnSeekBarChangeListener().onProgressChanged(time, 60, true);
        shadowOf(time).getOnSeekBarChangeListener().onStopTrackingTouch(time);
        ((GridView) settings.findViewById(R.id.photoControlGrid)).performItemClick(null, 4, 4);
        View musicSwitch = settings.findViewById(R.id.photoControlMusicSwitch);
        touch(musicSwitch, MotionEvent.ACTION_UP, 10, 10, 0);
        AppRun.waitFor(() -> stb.slideshow.music != null && stb.slideshow.fetched.contains(stb.slideshow.music));
        assertTrue(stb.slideshow.music.contains("/audio/"));
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 30, true);
        AppRun.waitFor(() -> stb.received.contains("SET VOLUMN  5"));
        touch(musicSwitch, MotionEvent.ACTION_UP, 10, 10, 0);
        AppRun.waitFor(() -> stb.slideshow.music == null);

        // back in the slideshow, play takes them
        settings.findViewById(R.id.actionBarBackBtn).performClick();
        AppRun.close(settings);
        show.findViewById(R.id.photoAirShowStartBtn).performClick();
        AppRun.waitFor(() -> stb.slideshow.playing);
        assertEquals(10000, stb.slideshow.interval);
        assertEquals("4", stb.slideshow.transition);
    }

    @Test
    public void aTouchOfTheIntervalBarThatMovesNothingKeepsTheSavedInterval() throws Exception {
        BrowserAirShowActivity show = slideshow(3);
        show.getSharedPreferences("PhotoControlSetting", 0).edit().putString("TIME", "10").commit();
        show.findViewById(R.id.photoAirShowSettingBtn).performClick();
        PhotoControlActivity settings = AppRun.open(show, PhotoControlActivity.class);
        SeekBar time = settings.findViewById(R.id.photoControlTimeSeekBar);
        shadowOf(time).getOnSeekBarChangeListener().onStartTrackingTouch(time);
        shadowOf(time).getOnSeekBarChangeListener().onStopTrackingTouch(time);
        settings.findViewById(R.id.actionBarBackBtn).performClick();
        AppRun.close(settings);
        show.findViewById(R.id.photoAirShowStartBtn).performClick();
        AppRun.waitFor(() -> stb.slideshow.playing);
        assertEquals(10000, stb.slideshow.interval);
    }

    @Test
    public void aPhoneFolderThatLostAPhotoSinceItWasCountedShowsEachPhotoOnceAfterAPause() throws Exception {
        trip(3);
        PhotoFolderNewActivity folders = AppRun.openFromHome(5, PhotoFolderNewActivity.class);
        GridView phone = folders.findViewById(R.id.photoFilePhoneListView);
        AppRun.waitFor(() -> phone.getChildCount() == 1);
        folders.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + " = ?",
                new String[] { new File(MediaStoreRun.storage(), "DCIM/Trip/p2.jpg").getAbsolutePath() });
        phone.getChildAt(0).findViewById(R.id.photoChildImg).performClick();
        PhotoImagesActivity trip = AppRun.open(folders, PhotoImagesActivity.class);
        GridView photos = trip.findViewById(R.id.photoImageListView);
        assertEquals(2, photos.getAdapter().getCount());
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(trip);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(trip);
        assertEquals(2, photos.getAdapter().getCount());
    }

    @Test
    public void favouriteAlbumFromPhonePhotosAndAnStbFolderOpenedThenDeleted() throws Exception {
        trip(3);
        PhotoFolderNewActivity folders = AppRun.openFromHome(5, PhotoFolderNewActivity.class);
        ((TabHost) folders.findViewById(R.id.tabhost)).setCurrentTabByTag("fav");
        GridView fav = folders.findViewById(R.id.photoFavListView);
        AppRun.waitFor(() -> fav.getChildCount() == 1);
        fav.getChildAt(0).findViewById(R.id.photoChildImgPlus).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.commonEditDialog)).setText("Best");
        name.findViewById(R.id.positiveButton).performClick();
        PhotoFolderNewAddFavActivity add = AppRun.open(folders, PhotoFolderNewAddFavActivity.class);

        // the STB's Holiday folder whole, and two photos of the phone's Trip folder
        ((TabHost) add.findViewById(R.id.tabhost)).setCurrentTab(1);
        GridView tv = add.findViewById(R.id.photoFileTvListViewFav);
        AppRun.waitFor(() -> tv.getChildCount() == 2);
        tv.getChildAt(1).findViewById(R.id.photoChildState).performClick();
        ((TabHost) add.findViewById(R.id.tabhost)).setCurrentTab(0);
        GridView phone = add.findViewById(R.id.photoFilePhoneListViewFav);
        AppRun.waitFor(() -> phone.getChildCount() == 1);
        phone.getChildAt(0).findViewById(R.id.photoChildImg).performClick();
        PhotoImagesAddFavActivity pick = AppRun.open(add, PhotoImagesAddFavActivity.class);
        GridView photos = pick.findViewById(R.id.photoImageListViewFav);
        AppRun.waitFor(() -> photos.getChildCount() == 3);
        photos.getChildAt(0).findViewById(R.id.photoChildImg).performClick();
        photos.getChildAt(2).findViewById(R.id.photoChildImg).performClick();
        ((ViewGroup) pick.findViewById(R.id.photoBottomLinearFav)).getChildAt(0).performClick();
        AppRun.close(pick);
        shadowOf(add).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        AppRun.waitFor(add::isFinishing);
        AppRun.close(add);

        // back on the favourites: the album of 5 opens like a folder
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(folders);
        AppRun.waitFor(() -> fav.getChildCount() == 2);
        assertEquals("Best", text(fav.getChildAt(1), R.id.photoChildText));
        assertEquals("5", text(fav.getChildAt(1), R.id.photoCountText));
        fav.getChildAt(1).findViewById(R.id.photoChildImg).performClick();
        PhotoImagesActivity album = AppRun.open(folders, PhotoImagesActivity.class);
        assertEquals(1 + 5, ((GridView) album.findViewById(R.id.photoImageListView)).getAdapter().getCount());
        AppRun.close(album);

        // edit mode: the album selected and deleted, from the stored favourites too
        ViewGroup bar = folders.findViewById(R.id.photoBottomLinear);
        bar.getChildAt(0).performClick();
        AppRun.waitFor(() -> fav.getChildCount() == 1);
        fav.getChildAt(0).findViewById(R.id.photoChildState).performClick();
        bar.getChildAt(0).performClick();
        AppRun.waitFor(() -> fav.getChildCount() == 1 && fav.getChildAt(0).findViewById(R.id.photoChildImgPlus).isShown());
        SharedPreferences prefs = folders.getSharedPreferences("photo", 0);
        assertFalse(prefs.getStringSet("photoFavPaths", null).contains("Best"));
        assertEquals(null, prefs.getString("Best", null));
    }
}
