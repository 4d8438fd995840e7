package com.fenvofen.sm.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvofen.sm.AppRun;
import com.fenvofen.sm.R;
import com.fenvofen.sm.stb.StbStandIn;
import com.fenvofen.sm.util.FileUtil;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExtraTest {
    private StbStandIn stb;

    @Before
    public void setUp() throws Exception {
        stb = AppRun.startStb();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.stopServices();
        stb.stop();
    }

    /** Home, once the STB's name is shown, then grid cell 8. */
    private Activity extra() throws Exception {
        return AppRun.openFromHome(8, ExtraActivity.class);
    }

    private <T extends Activity> T tap(Activity from, int button, Class<T> type) throws Exception {
        from.findViewById(button).performClick();
        return AppRun.open(from, type);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void screenshotShowsTheStbImageRefreshesSavesAndShares() throws Exception {
        ScreenshotActivity shot = tap(extra(), R.id.extraGrapScreenshot, ScreenshotActivity.class);
        final ImageView image = (ImageView) shot.findViewById(R.id.extraScreenshot);
        AppRun.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(320, shown.getWidth());

        shot.findViewById(R.id.extraRefreshBtn).performClick();
        AppRun.waitFor(() -> Collections.frequency(stb.received, "GET SCREEN SHOT ") == 2);

        File dir = new File(FileUtil.getSDPath() + "/sparkmobile/screenshot/");
        shot.findViewById(R.id.extraSaveBtn).performClick();
        File saved = dir.listFiles()[0];
        assertTrue(saved.getName().matches("\\d{8}_\\d{6}\\.jpg") && saved.length() > 0);
        assertEquals(saved.getPath(), ShadowToast.getTextOfLatestToast());
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());

        // a second file needs another second (names are by the second)
        Thread.sleep(1000);
        shot.findViewById(R.id.extraShareBtn).performClick();
        Intent chooser = shadowOf(shot).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(2, dir.listFiles().length);
        assertTrue(new File(shared.getPath()).length() > 0);
    }

    @Test
    public void stbInformationListsEachKeyAndValue() throws Exception {
        STBInfoActivity info = tap(extra(), R.id.extraSTBinformation, STBInfoActivity.class);
        final ListView list = (ListView) info.findViewById(R.id.stbInformationList);
        AppRun.waitFor(() -> list.getAdapter() != null);

        assertTrue(stb.received.contains("GET STB INFO "));
        assertEquals(6, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Software version", ((TextView) row.findViewById(R.id.infoTextTop)).getText().toString());
        assertEquals("2.4.1", ((TextView) row.findViewById(R.id.infoTextBottom)).getText().toString());
    }

    @Test
    public void searchAppsListsThemAndATapLaunchesOne() throws Exception {
        SearchActivity search = tap(extra(), R.id.extraSearch, SearchActivity.class);
        EditText keyword = (EditText) search.findViewById(R.id.textInputEditText);
        Button app = (Button) search.findViewById(R.id.sendBtnApp);
        // the buttons follow the keyword: an empty one can't be sent
        assertFalse(app.isEnabled());
        keyword.setText("PLAY");
        assertTrue(app.isEnabled() && search.findViewById(R.id.sendBtnTv).isEnabled());

        app.performClick();
        SearchListActivity result = AppRun.open(search, SearchListActivity.class);
        assertTrue(stb.received.contains("SEARCH RECORD  PLAY"));
        ListView list = (ListView) result.findViewById(R.id.mListView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Media Player", ((TextView) row.findViewById(R.id.textView)).getText().toString());
        row.performClick();
        AppRun.waitFor(() -> stb.received.contains("LUNCH PROGRAM  org.example.stb.player"));
        assertFalse(app.isEnabled());
    }

    @Test
    public void searchTvListsChannelsAndATapSwitchesTheStb() throws Exception {
        SearchActivity search = tap(extra(), R.id.extraSearch, SearchActivity.class);
        ((EditText) search.findViewById(R.id.textInputEditText)).setText("News");
        search.findViewById(R.id.sendBtnTv).performClick();
        SearchListActivity result = AppRun.open(search, SearchListActivity.class);

        ListView list = (ListView) result.findViewById(R.id.mListView);
        assertTrue(list.getAdapter().getCount() > 0);
        final View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.textView)).getText().toString().contains("News"));
        // the logo the STB serves replaces the placeholder
        final ImageView logo = (ImageView) row.findViewById(R.id.imageView);
        final Drawable placeholder = logo.getDrawable();
        AppRun.waitFor(() -> logo.getDrawable() != placeholder);
        row.performClick();
        AppRun.waitFor(() -> stb.received.stream().anyMatch(line -> line.matches("SET CHANNEL  \\d+ 0")));
    }

    @Test
    public void searchWithoutResultShowsItsToast() throws Exception {
        final SearchActivity search = tap(extra(), R.id.extraSearch, SearchActivity.class);
        ((EditText) search.findViewById(R.id.textInputEditText)).setText("zzz");
        search.findViewById(R.id.sendBtnApp).performClick();
        AppRun.waitFor(() -> search.getString(R.string.toast_unfind_app).equals(ShadowToast.getTextOfLatestToast()));
        search.findViewById(R.id.sendBtnTv).performClick();
        AppRun.waitFor(() -> search.getString(R.string.tv_no_programs_founded).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signalMeterShowsTheSignalAndOpensTheStbSignalScreen() throws Exception {
        final SignalMeterActivity meter = tap(extra(), R.id.extraSignalMeter, SignalMeterActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AppRun.waitFor(() -> text(meter, R.id.satelliteName).length() > 0);

        assertEquals("Astra 19.2E 27500 H 11494", text(meter, R.id.satelliteName) + " " + text(meter, R.id.signalSym)
                + " " + text(meter, R.id.signalHv) + " " + text(meter, R.id.signalFreq));
        assertEquals("I72 Q64", text(meter, R.id.signalIValue) + " " + text(meter, R.id.signalQValue));
        assertEquals(72, ((ProgressBar) meter.findViewById(R.id.signalIProgress)).getProgress());
        assertEquals(64, ((ProgressBar) meter.findViewById(R.id.signalQProgress)).getProgress());

        final View bottom = meter.findViewById(R.id.signalmeterBottomLayout);
        assertEquals(View.VISIBLE, bottom.getVisibility());
        meter.findViewById(R.id.openSingalActivityBtn).performClick();
        AppRun.waitFor(() -> bottom.getVisibility() == View.GONE);
        assertTrue(stb.received.contains("OPEN SINGAL ACTIVITY "));
    }

    @Test
    public void messageAndUrlAreSentToTheStb() throws Exception {
        Activity extra = extra();
        extra.findViewById(R.id.extraSendMessage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.textInputEditText)).setText("Dinner is ready");
        ((EditText) dialog.findViewById(R.id.timeEditText)).setText("5");
        dialog.findViewById(R.id.sendBtn).performClick();
        assertFalse(dialog.isShowing());
        AppRun.waitFor(() -> stb.received.contains("POST MESSAGE  {\"msg\":\"Dinner is ready\",\"time\":5}"));

        extra.findViewById(R.id.extraSendUrl).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.urlEditText)).setText("http://example.org/news");
        dialog.findViewById(R.id.goToBoxButton).performClick();
        assertFalse(dialog.isShowing());
        AppRun.waitFor(() -> stb.received.contains("POST URL  http://example.org/news"));
    }

    @Test
    public void rebootAndPowerOffShutTheStbDown() throws Exception {
        Activity extra = extra();
        extra.findViewById(R.id.extraRebootBtn).performClick();
        AppRun.waitFor(() -> stb.received.contains("SHUTDOWN  5"));
        extra.findViewById(R.id.extraPowerOffBtn).performClick();
        AppRun.waitFor(() -> stb.received.contains("SHUTDOWN  0"));
    }

    @Test
    public void faceTimeOpensTheStreamScreen() throws Exception {
        FacetimeActivity faceTime = tap(extra(), R.id.extraFaceTime, FacetimeActivity.class);
        assertEquals(faceTime.getString(R.string.extra_face_time), text(faceTime, R.id.actionBarTitle));
    }
}
