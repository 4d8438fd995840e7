package com.fenvofen.sm.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenvofen.sm.AppRun;
import com.fenvofen.sm.MediaStoreRun;
import com.fenvofen.sm.R;
import com.fenvofen.sm.backup.music.BackUpMusicActivity;
import com.fenvofen.sm.backup.music.BackUpMusicFileActivity;
import com.fenvofen.sm.backup.music.BackUpMusicMainActivity;
import com.fenvofen.sm.backup.music.BackUpMusicSelectActivity;
import com.fenvofen.sm.backup.photo.BackUpPhotoActivity;
import com.fenvofen.sm.backup.photo.BackUpPhotoFileActivity;
import com.fenvofen.sm.backup.photo.BackUpPhotoMainActivity;
import com.fenvofen.sm.backup.photo.BackUpPhotoSelectActivity;
import com.fenvofen.sm.backup.video.BackUpVideoActivity;
import com.fenvofen.sm.backup.video.BackUpVideoFileActivity;
import com.fenvofen.sm.backup.video.BackUpVideoMainActivity;
import com.fenvofen.sm.backup.video.BackUpVideoSelectActivity;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.stb.StbBackup;
import com.fenvofen.sm.stb.StbStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Backup of the phone's media to the STB stand-in's store, from the home grid's backup hub. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private StbStandIn stb;

    @Before
    public void setUp() throws Exception {
        stb = AppRun.startStb();
        MediaStoreRun.register();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.stopServices();
        stb.stop();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the view with the id in the dialog on top, "" when it has none. */
    static String dialogText(int id) {
        TextView text = dialog().findViewById(id);
        return text == null ? "" : text.getText().toString();
    }

    static String prompt() {
        return dialogText(R.id.promptTextView);
    }
    static void tap(AbsListView list, int pos) {
        list.performItemClick(null, pos, pos);
    }

    /** The STB's backup gets an album "trip" of that many photos. */
    private void storePhotos(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            stb.backup.store("image", "trip", "p" + i + ".jpg", MediaStoreRun.jpeg(40, 30));
        }
    }

    /** Ticks the first cells of an album's grid, as the user does. */
    private static void tick(AbsListView grid, int cells) {
        for (int i = 0; i < cells; i++) {
            grid.getAdapter().getView(i, null, grid).findViewById(R.id.backupItemSelectView).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<File> put(String dir, String ext, String mime, int n) throws Exception {
        List<File> files = new ArrayList<File>();
        for (int i = 0; i < n; i++) {
            files.add(MediaStoreRun.put(dir + "/f" + i + "." + ext, mime, MediaStoreRun.jpeg(40, 30), null));
        }
        return files;
    }

    /** Picks every file of the screen's first phone folder and backs them up, deleting the originals or not. */
    static void backUpFirstFolder(Activity files, Class<? extends Activity> selectType, boolean delete)
            throws Exception {
        AbsListView folders = files.findViewById(R.id.backupMainListView);
        AppRun.waitFor(() -> folders.getAdapter().getCount() > 0);
        tap(folders, 0);
        Activity select = AppRun.open(files, selectType);
        select.findViewById(R.id.backupSelectAllBtn).performClick();
        select.findViewById(R.id.finishBackupBtn).performClick();
        dialog().findViewById(delete ? R.id.radioButtonTrue : R.id.radioButtonFalse).performClick();
        dialog().findViewById(R.id.positiveButton).performClick();
    }

    /** The hub (home cell 6), then the screen its row opens. */
    private static <T extends Activity> T fromHub(int row, Class<T> type) throws Exception {
        Activity hub = AppRun.openFromHome(6, BackUpActivity.class);
        hub.findViewById(row).performClick();
        return AppRun.open(hub, type);
    }

    /** Taps the last album cell ("add") and names the new album. */
    static void newAlbum(AbsListView albums, String name) {
        tap(albums, albums.getAdapter().getCount() - 1);
        ((EditText) dialog().findViewById(R.id.commonEditDialog)).setText(name);
        dialog().findViewById(R.id.positiveButton).performClick();
    }

    private long stored(String type, String album) {
        return stb.backup.items(type, album).stream().filter(item -> item.status == 1).count();
    }

    @Test
    public void photosGoToANewAlbumTenFirstThenTheRestWithTheTaskAndTheHubDeletesTheStoredOriginals()
            throws Exception {
        List<File> photos = put("DCIM/Camera", "jpg", "image/jpeg", 12);
        photos.get(11).delete();
        BackUpPhotoMainActivity main = fromHub(R.id.backUpPhotoBtn, BackUpPhotoMainActivity.class);
        AbsListView albums = main.findViewById(R.id.backupGridView);
        AppRun.waitFor(() -> albums.getAdapter().getCount() == 2);
        List<String> toasts = new ArrayList<String>();
        for (String name : new String[] { " ", "Default", "a/b?", "Trip" }) {
            newAlbum(albums, name);
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals("[The name cannot be empty., An album with this name already exists., "
                + "The name contains characters that are not allowed: /?]", toasts.subList(0, 3).toString());

        backUpFirstFolder(AppRun.open(main, BackUpPhotoFileActivity.class), BackUpPhotoSelectActivity.class, true);
        AppRun.tick(() -> prompt().equals("11/12( 1 failed)"));
        assertEquals("[10, 2 taskId]", stb.received.stream().filter(line -> line.startsWith("/backup/BACKUP?"))
                .map(line -> line.split("localUrl", -1).length - 1 + (line.contains("taskId=1") ? " taskId" : ""))
                .collect(Collectors.toList()).toString());
        assertEquals(11, stored("image", "trip"));
        assertTrue(photos.get(0).exists());

        // OK while the task is unfinished: the hub's next visit deletes what the STB holds
        dialog().findViewById(R.id.positiveButton).performClick();
        AppRun.show(new Intent(main, BackUpActivity.class));
        AppRun.waitFor(() -> !photos.get(10).exists());
        assertFalse(photos.get(0).exists());

        // the album screen offers the unfinished task again: discarded
        AppRun.show(main.getIntent());
        AppRun.waitFor(() -> dialogText(R.id.message).startsWith("An unfinished backup was found: 1 "));
        dialog().findViewById(R.id.negativeButton).performClick();
        AppRun.waitFor(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(11, stb.backup.items("image", "trip").size());
    }

    @Test
    public void videosGoToANewAlbumAndTheUnfinishedOneIsResumedBeforeTheAlbumIsDeleted() throws Exception {
        List<File> videos = put("DCIM/Video", "mp4", "video/mp4", 2);
        byte[] missing = Files.readAllBytes(videos.get(1).toPath());
        videos.get(1).delete();
        BackUpVideoMainActivity main = fromHub(R.id.backUpVideoBtn, BackUpVideoMainActivity.class);
        AbsListView albums = main.findViewById(R.id.backupGridView);
        AppRun.waitFor(() -> albums.getAdapter().getCount() == 2);
        newAlbum(albums, "Clips");
        backUpFirstFolder(AppRun.open(main, BackUpVideoFileActivity.class), BackUpVideoSelectActivity.class, false);
        AppRun.tick(() -> prompt().equals("1/2( 1 failed)"));

        // the phone has the file again: the album screen offers to go on with the unfinished task
        Files.write(videos.get(1).toPath(), missing);
        main = (BackUpVideoMainActivity) AppRun.show(main.getIntent());
        AppRun.waitFor(() -> dialogText(R.id.message)
                .equals("An unfinished backup was found: 1 files are not backed up yet. Continue the backup?"));
        dialog().findViewById(R.id.positiveButton).performClick();
        AppRun.waitFor(() -> stored("video", "clips") == 2);

        // edit mode: the album is deleted on the STB
        AbsListView albums2 = main.findViewById(R.id.backupGridView);
        main.onActionBarMenuViewClick();
        tap(albums2, 1);
        main.findViewById(R.id.fileDeleteBtn).performClick();
        AppRun.waitFor(() -> stb.backup.albums("video").isEmpty() && albums2.getAdapter().getCount() == 2);
    }

    @Test
    public void musicIsJoinedToTheHubAndOnlyThePickedSongIsBackedUpAndDeleted() throws Exception {
        List<File> songs = put("Music", "mp3", "audio/mpeg", 2);
        BackUpMusicMainActivity main = fromHub(R.id.backUpMusicBtn, BackUpMusicMainActivity.class);
        AbsListView albums = main.findViewById(R.id.backupGridView);
        AppRun.waitFor(() -> albums.getAdapter().getCount() == 2);
        newAlbum(albums, "Songs");
        BackUpMusicFileActivity files = AppRun.open(main, BackUpMusicFileActivity.class);
        tap(files.findViewById(R.id.backupMainListView), 0);
        BackUpMusicSelectActivity select = AppRun.open(files, BackUpMusicSelectActivity.class);
        ListView list = select.findViewById(R.id.backupMainListView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        select.findViewById(R.id.finishBackupBtn).performClick();
        dialog().findViewById(R.id.radioButtonTrue).performClick();
        dialog().findViewById(R.id.positiveButton).performClick();

        AppRun.tick(select::isFinishing);
        assertEquals(1, stored("audio", "songs"));
        // the other one is still on the phone
        String name = stb.backup.items("audio", "songs").get(0).name;
        assertEquals(Arrays.asList(!name.equals("f0.mp3"), !name.equals("f1.mp3")),
                Arrays.asList(songs.get(0).exists(), songs.get(1).exists()));
    }

    @Test
    public void aMusicAlbumsNextPageIsAddedToTheSelectionAndNothingIsDeletedUnasked() throws Exception {
        for (int i = 0; i < 31; i++) {
            stb.backup.store("audio", "songs", "s" + i + ".mp3", new byte[] { 1 });
        }
        BackUpMusicMainActivity main = fromHub(R.id.backUpMusicBtn, BackUpMusicMainActivity.class);
        AbsListView albums = main.findViewById(R.id.backupGridView);
        AppRun.waitFor(() -> albums.getAdapter().getCount() == 3);
        tap(albums, 1);
        BackUpMusicActivity songs = AppRun.open(main, BackUpMusicActivity.class);
        ListView list = songs.findViewById(R.id.backupMainListView);
        TextView count = songs.findViewById(R.id.backupDataNumber);
        AppRun.waitFor(() -> list.getAdapter().getCount() == 30 && count.getText().toString().equals("31 songs"));

        // edit mode, all ticked, then the list is scrolled to its last row: the next page comes
        songs.onActionBarMenuViewClick();
        songs.findViewById(R.id.backupSelectAllBtn).performClick();
        songs.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        songs.onScroll(list, 0, 30, 30);
        AppRun.waitFor(() -> list.getAdapter().getCount() != 30);
        assertEquals(31, list.getAdapter().getCount());
        assertEquals("31 selected", ((TextView) songs.findViewById(R.id.backupSelectNumber)).getText().toString());
        assertEquals(31, stb.backup.items("audio", "songs").size());
    }

    /** Opens the second photo album (the first stored one) once the hub's photo albums are listed, in edit mode. */
    private static BackUpPhotoActivity album(BackUpPhotoMainActivity main, int items) throws Exception {
        AbsListView albums = main.findViewById(R.id.backupGridView);
        AppRun.waitFor(() -> albums.getAdapter().getCount() == 3);
        tap(albums, 1);
        BackUpPhotoActivity photos = AppRun.open(main, BackUpPhotoActivity.class);
        AbsListView grid = photos.findViewById(R.id.backupMainListView);
        AppRun.waitFor(() -> grid.getAdapter().getCount() == items);
        photos.onActionBarMenuViewClick();
        return photos;
    }

    @Test
    public void albumsShowCountAndThumbnailAndAPagedAlbumsPhotosAreMadePublicOrAllDeleted() throws Exception {
        storePhotos(56);
        BackUpPhotoMainActivity main = fromHub(R.id.backUpPhotoBtn, BackUpPhotoMainActivity.class);
        AbsListView albums = main.findViewById(R.id.backupGridView);
        AppRun.waitFor(() -> albums.getAdapter().getCount() == 3);
        View trip = albums.getAdapter().getView(1, null, albums);
        assertEquals("56", ((TextView) trip.findViewById(R.id.backupPhotoFileNumber)).getText().toString());
        ImageView thumb = trip.findViewById(R.id.backupPhotoFileImage);
        AppRun.waitFor(() -> thumb.getDrawable() != null && !(thumb.getDrawable() instanceof ColorDrawable));
        BackUpPhotoActivity photos = album(main, 54);
        TextView count = photos.findViewById(R.id.backupDataNumber);
        assertEquals("56 photos", count.getText().toString());

        // two picked ones made public
        AbsListView grid = photos.findViewById(R.id.backupMainListView);
        tick(grid, 2);
        photos.findViewById(R.id.privacyBackupBtn).performClick();
        dialog().findViewById(R.id.radioButtonTrue).performClick();
        dialog().findViewById(R.id.positiveButton).performClick();
        AppRun.waitFor(() -> prompt().equals("Privacy changed."));
        assertEquals("[true, true, false]", stb.backup.items("image", "trip").stream().limit(3)
                .map(item -> item.privacy).collect(Collectors.toList()).toString());

        // all of them, the page not loaded yet too
        photos.onActionBarMenuViewClick();
        photos.findViewById(R.id.backupSelectAllBtn).performClick();
        photos.findViewById(R.id.delBackupBtn).performClick();
        AppRun.waitFor(() -> prompt().equals("Files deleted.") && count.getText().toString().equals("0 photos"));
        assertEquals(0, stb.backup.items("image", "trip").size());
    }

    @Test
    public void photosAreRestoredIntoThePhonesFolderRecordedAndScannedUnlessAlreadyThere() throws Exception {
        byte[] a = MediaStoreRun.jpeg(40, 30), b = MediaStoreRun.jpeg(20, 10);
        stb.backup.store("image", "trip", "a.jpg", a);
        stb.backup.store("image", "trip", "b.jpg", b);
        File dir = new File(MediaStoreRun.storage(), "sparkmobile/download/image");
        dir.mkdirs();
        Files.write(new File(dir, "b.jpg").toPath(), a);
        BackUpPhotoActivity photos = album(fromHub(R.id.backUpPhotoBtn, BackUpPhotoMainActivity.class), 2);
        photos.findViewById(R.id.backupSelectAllBtn).performClick();
        photos.findViewById(R.id.resumeBackupBtn).performClick();
        AppRun.tick(() -> prompt().equals("Download finished."));

        assertArrayEquals(a, Files.readAllBytes(new File(dir, "a.jpg").toPath()));
        assertArrayEquals(a, Files.readAllBytes(new File(dir, "b.jpg").toPath()));
        Cursor tasks = SparkRemoteControlService.getController(photos).getDBAdapter().getAllTaskWithStatu();
        assertTrue(tasks.getCount() == 1 && tasks.moveToFirst() && tasks.getInt(tasks.getColumnIndex("status")) == 1);
        assertEquals(Uri.fromFile(new File(dir, "a.jpg")), shadowOf(photos.getApplication()).getBroadcastIntents()
                .stream().filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get()
                .getData());
    }

    @Test
    public void withNoBackupDiskOpenABackupScreenOffersTheDisksAndTheChosenOneIsOpened() throws Exception {
        stb.backup.disk = null;
        fromHub(R.id.backUpPhotoBtn, BackUpPhotoMainActivity.class);
        AppRun.waitFor(() -> dialogText(R.id.title).equals("Backup error"));
        RadioGroup disks = (RadioGroup) ((ViewGroup) ((ViewGroup) dialog().findViewById(R.id.content)).getChildAt(0))
                .getChildAt(1);
        assertEquals(2, disks.getChildCount());
        disks.getChildAt(1).performClick();
        dialog().findViewById(R.id.positiveButton).performClick();
        AppRun.waitFor(() -> dialogText(R.id.message).equals("Setting the backup disk succeeded."));
        assertEquals(disks.getChildAt(1).getTag(), stb.backup.disk);
        AppRun.waitFor(() -> stb.received.get(stb.received.size() - 1).startsWith("/backup/REGISTER?"));
    }

    @Test
    public void anAlbumLeftInEditModeWithAllVideosPickedKeepsThemWhenTheScreenComesBack() throws Exception {
        for (int i = 0; i < 2; i++) {
            stb.backup.store("video", "clips", "v" + i + ".mp4", MediaStoreRun.jpeg(40, 30));
        }
        BackUpVideoMainActivity main = fromHub(R.id.backUpVideoBtn, BackUpVideoMainActivity.class);
        AbsListView albums = main.findViewById(R.id.backupGridView);
        AppRun.waitFor(() -> albums.getAdapter().getCount() == 3);
        tap(albums, 1);
        BackUpVideoActivity videos = AppRun.open(main, BackUpVideoActivity.class);
        ListView list = videos.findViewById(R.id.backupMainListView);
        AppRun.waitFor(() -> list.getAdapter().getCount() == 2);
        videos.onActionBarMenuViewClick();
        videos.findViewById(R.id.backupSelectAllBtn).performClick();

        // the user leaves the screen and comes back without tapping delete
        new Instrumentation().callActivityOnPause(videos);
        new Instrumentation().callActivityOnResume(videos);
        AppRun.waitFor(() -> list.getAdapter().getCount() == 2);
        long until = System.currentTimeMillis() + 1000;
        AppRun.waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(2, stb.backup.items("video", "clips").size());
    }

    @Test
    public void afterSomeLoadedPhotosAreDeletedTheNextPageListsTheRestOfTheAlbum() throws Exception {
        storePhotos(60);
        BackUpPhotoActivity photos = album(fromHub(R.id.backUpPhotoBtn, BackUpPhotoMainActivity.class), 54);
        AbsListView grid = photos.findViewById(R.id.backupMainListView);
        tick(grid, 10);
        photos.findViewById(R.id.delBackupBtn).performClick();
        TextView count = photos.findViewById(R.id.backupDataNumber);
        AppRun.waitFor(() -> prompt().equals("Files deleted.") && count.getText().toString().equals("50 photos"));

        // scrolled to the end of the 44 still listed
        photos.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        photos.onScroll(grid, 0, 44, 44);
        AppRun.waitFor(() -> grid.getAdapter().getCount() == 50);
    }

    @Test
    public void aPhotoTheStbNoLongerServesEndsTheDownloadWithAnErrorAndDownloadCanBeTappedAgain() throws Exception {
        StbBackup.Item gone = stb.backup.store("image", "trip", "a.jpg", MediaStoreRun.jpeg(40, 30));
        stb.backup.store("image", "trip", "b.jpg", MediaStoreRun.jpeg(20, 10));
        BackUpPhotoActivity photos = album(fromHub(R.id.backUpPhotoBtn, BackUpPhotoMainActivity.class), 2);
        gone.status = 0;
        photos.findViewById(R.id.backupSelectAllBtn).performClick();
        View download = photos.findViewById(R.id.resumeBackupBtn);
        download.performClick();
        AppRun.tick(() -> dialogText(R.id.title).equals("Error"));
        assertTrue(download.isClickable());
    }

    @Test
    public void aPageThatComesWhileADeleteRunsIsAddedAndOnlyThePickedPhotoIsDeleted() throws Exception {
        storePhotos(56);
        BackUpPhotoActivity photos = album(fromHub(R.id.backUpPhotoBtn, BackUpPhotoMainActivity.class), 54);
        AbsListView grid = photos.findViewById(R.id.backupMainListView);
        tick(grid, 1);
        // the next page is asked for while scrolling, and delete is tapped before it comes
        photos.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        photos.onScroll(grid, 0, 54, 54);
        photos.findViewById(R.id.delBackupBtn).performClick();
        AppRun.waitFor(() -> prompt().equals("Files deleted.") && grid.getAdapter().getCount() == 55);
        assertEquals(55, stb.backup.items("image", "trip").size());
    }

    @Test
    public void editTappedWhileTheStbListsNoMusicAlbumOnlyAddsTheAddRowWhenLeft() throws Exception {
        stb.backup.disk = null;
        BackUpMusicMainActivity main = fromHub(R.id.backUpMusicBtn, BackUpMusicMainActivity.class);
        AppRun.waitFor(() -> dialogText(R.id.title).equals("Backup error"));
        AbsListView albums = main.findViewById(R.id.backupGridView);
        assertEquals(0, albums.getAdapter().getCount());
        main.onActionBarMenuViewClick();
        main.onActionBarMenuViewClick();
        assertEquals(1, albums.getAdapter().getCount());
    }

    @Test
    public void aMusicAlbumDeletedAfterEditModeWasLeftLeavesTheListWhole() throws Exception {
        stb.backup.store("audio", "songs", "s.mp3", new byte[10]);
        BackUpMusicMainActivity main = fromHub(R.id.backUpMusicBtn, BackUpMusicMainActivity.class);
        AbsListView albums = main.findViewById(R.id.backupGridView);
        AppRun.waitFor(() -> albums.getAdapter().getCount() == 3);
        main.onActionBarMenuViewClick();
        tap(albums, 1);
        View delete = main.findViewById(R.id.fileDeleteBtn);
        delete.performClick();
        // edit mode is left before the STB answers
        main.onActionBarMenuViewClick();
        AppRun.waitFor(() -> stb.backup.albums("audio").isEmpty() && delete.isClickable());
        assertEquals(3, albums.getAdapter().getCount());
    }
}
