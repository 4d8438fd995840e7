package com.fenvofen.sm.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TabHost;

import com.fenvofen.sm.AppRun;
import com.fenvofen.sm.MediaStoreRun;
import com.fenvofen.sm.R;
import com.fenvofen.sm.backup.photo.BackUpPhotoFileActivity;
import com.fenvofen.sm.backup.photo.BackUpPhotoMainActivity;
import com.fenvofen.sm.backup.photo.BackUpPhotoSelectActivity;
import com.fenvofen.sm.stb.StbStandIn;
import com.fenvofen.sm.view.SwitchLinearLayout;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Automatic backup of chosen phone folders to the STB stand-in's store, set up in the backup hub. */
@RunWith(RobolectricTestRunner.class)
public class AutoBackupTest {
    private StbStandIn stb;

    @Before
    public void setUp() throws Exception {
        stb = AppRun.startStb();
        MediaStoreRun.register();
        // the service reads the web server's port when it starts: a free one, so the server keeps it
        ServerSocket free = new ServerSocket(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("prefHttpServerPort", free.getLocalPort()).commit();
        free.close();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.stopServices();
        stb.stop();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("backup", Context.MODE_PRIVATE);
    }

    private static int files;

    /** n more files in the folder, which last changed within the second of the last one (the file's date is in seconds). */
    private static void put(String dir, String ext, String mime, int n) throws Exception {
        File file = null;
        for (int i = 0; i < n; i++) {
            file = MediaStoreRun.put(dir + "/f" + files++ + "." + ext, mime, MediaStoreRun.jpeg(40, 30), null);
        }
        file.getParentFile().setLastModified(file.lastModified() + 500);
    }

    /** Picks the first folder of the folder screen's tab. */
    private static void pick(BackUpAutoActivity auto, int tab, int list) {
        ((TabHost) auto.findViewById(R.id.tabhost)).setCurrentTab(tab);
        ListView folders = auto.findViewById(list);
        folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** In the hub (home cell 6): the switch on, half an hour, the phone's photo and video folders; the folder screen. */
    private static BackUpAutoActivity setUpAuto() throws Exception {
        BackUpActivity hub = AppRun.openFromHome(6, BackUpActivity.class);
        ((SwitchLinearLayout) hub.findViewById(R.id.backUpAllowAutoBtn)).switchBg
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        hub.findViewById(R.id.backUpSetTimerBtn).performClick();
        ListView periods = AppRun.open(hub, BackUpSetTimerActivity.class).findViewById(R.id.backupSetTimerListView);
        periods.performItemClick(null, 1, 1);
        hub.findViewById(R.id.backUpSelectAutoBtn).performClick();
        BackUpAutoActivity auto = AppRun.open(hub, BackUpAutoActivity.class);
        pick(auto, 0, R.id.photoUrlsListView);
        pick(auto, 1, R.id.videoUrlsListView);
        return auto;
    }

    /** The items of each BACKUP the STB got, with " taskId" when it named the task. */
    private List<String> batches() {
        return stb.received.stream().filter(line -> line.startsWith("/backup/BACKUP?"))
                .map(line -> line.split("%22crc%22", -1).length - 1 + (line.contains("&taskId=") ? " taskId" : ""))
                .collect(Collectors.toList());
    }

    private long stored(String type) {
        return stb.backup.items(type, "default").stream().filter(item -> item.status == 1).count();
    }

    @Test
    public void theSwitchThePeriodAndTheFoldersAreKeptAndShown() throws Exception {
        put("DCIM/Camera", "jpg", "image/jpeg", 1);
        put("Movies", "mp4", "video/mp4", 1);
        BackUpAutoActivity auto = setUpAuto();
        AppRun.close(auto);
        BackUpActivity hub = (BackUpActivity) AppRun.show(new Intent(auto, BackUpActivity.class));
        String screen = AppRun.screen(hub);
        assertTrue(screen, screen.contains("Automatic backup\n  ON") && screen.contains("Backup interval\n  0.5 hours"));
        assertEquals("[" + new File(MediaStoreRun.storage(), "DCIM/Camera") + "/]", prefs().getStringSet("backUpPhotoPath", null).toString());

        auto = (BackUpAutoActivity) AppRun.show(new Intent(hub, BackUpAutoActivity.class));
        for (int list : new int[] { R.id.photoUrlsListView, R.id.videoUrlsListView }) {
            ListView folders = auto.findViewById(list);
            assertEquals(true, ((HashMap<?, ?>) folders.getAdapter().getItem(0)).get("backupItemSelect"));
        }
    }

    @Test
    public void backUpNowSendsTheFoldersFilesThirtyFirstThenTheRestWithTheTaskAndNextTimeNothing() throws Exception {
        put("Movies", "mp4", "video/mp4", 1);
        put("DCIM/Camera", "jpg", "image/jpeg", 31);
        BackUpAutoActivity auto = setUpAuto();
        auto.findViewById(R.id.autoBackUpBtn).performClick();
        AppRun.tick(() -> "Automatic backup finished.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[30, 2 taskId]", batches().toString());
        assertEquals(31, stored("image"));
        assertEquals(1, stored("video"));

        auto.findViewById(R.id.autoBackUpBtn).performClick();
        AppRun.waitFor(() -> "No new files to back up.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, batches().size());
    }

    /** The period passes and the service's next check (every 3 minutes) comes; its toast at the end. */
    private static void nextPeriod() throws Exception {
        ShadowToast.reset();
        prefs().edit().putLong("lastBackupTime", System.currentTimeMillis() - 31 * 60 * 1000).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        AppRun.tick(() -> "Automatic backup finished.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theServiceBacksUpWhatChangedByItselfEachTimeThePeriodHasPassed() throws Exception {
        put("DCIM/Camera", "jpg", "image/jpeg", 2);
        put("Movies", "mp4", "video/mp4", 1);
        AppRun.close(setUpAuto());
        nextPeriod();
        put("DCIM/Camera", "jpg", "image/jpeg", 1);
        nextPeriod();
        assertEquals("[3, 1]", batches().toString());
        assertEquals(3, stored("image"));

        // a manual backup afterwards: its progress is not taken for an automatic one
        ShadowToast.reset();
        Activity hub = AppRun.show(new Intent(RuntimeEnvironment.getApplication(), BackUpActivity.class));
        hub.findViewById(R.id.backUpPhotoBtn).performClick();
        BackUpPhotoMainActivity main = AppRun.open(hub, BackUpPhotoMainActivity.class);
        AbsListView albums = main.findViewById(R.id.backupGridView);
        AppRun.waitFor(() -> albums.getAdapter().getCount() == 2);
        BackupTest.newAlbum(albums, "Trip");
        BackupTest.backUpFirstFolder(AppRun.open(main, BackUpPhotoFileActivity.class), BackUpPhotoSelectActivity.class, false);
        AppRun.tick(() -> BackupTest.prompt().equals("Backup finished."));
        assertEquals(3, stb.backup.items("image", "trip").size());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
