package com.fenvofen.sm.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvofen.sm.AppRun;
import com.fenvofen.sm.R;
import com.fenvofen.sm.home.HomeControlActivity;
import com.fenvofen.sm.net.ScanAdapter;
import com.fenvofen.sm.stb.StbStandIn;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StbStandIn stb;

    @After
    public void tearDown() throws Exception {
        AppRun.stopServices();
        stb.stop();
    }

    private static View row(Activity connect) throws Exception {
        final ListView list = (ListView) connect.findViewById(R.id.scanningResultListView);
        AppRun.waitFor(() -> !list.getAdapter().isEmpty());
        return list.getAdapter().getView(0, null, list);
    }

    /** Taps the STB's row and answers the password dialog it opens. */
    private static void login(Activity connect, String password) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        row(connect).performClick();
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.commonEditDialog) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.commonEditDialog)).setText(password);
        dialog.findViewById(R.id.positiveButton).performClick();
    }

    @Test
    public void passwordProtectedStbAsksForThePasswordAndRefusesAWrongOne() throws Exception {
        File data = Files.createTempDirectory("stb").toFile();
        for (File file : new File("stubs/stb-data").listFiles()) {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
        try (FileWriter out = new FileWriter(new File(data, "stb.properties"), true)) {
            out.write("password=secret\n");
        }
        stb = AppRun.startStb(data);
        Activity connect = AppRun.launch();
        assertEquals("Password protected", ((TextView) row(connect).findViewById(R.id.message)).getText().toString());

        login(connect, "wrong");
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message) != null
                && "Could not log in to 127.0.0.1.".equals(((TextView) ShadowDialog.getLatestDialog()
                        .findViewById(R.id.message)).getText().toString()));
        assertTrue(stb.received.contains("PASSWORD  wrong"));

        login(connect, "secret");
        Activity home = AppRun.open(connect, HomeControlActivity.class);
        AppRun.waitFor(() -> "Living Room STB".equals(((TextView) home.findViewById(R.id.homeHostText)).getText().toString().trim()));
        assertTrue(stb.received.contains("PASSWORD  secret"));
    }

    private static boolean ticked() {
        return !ScanAdapter.list.isEmpty() && (Boolean) ScanAdapter.list.get(0).get("connected");
    }

    @Test
    public void resumeReconnectsToTheLastStbAndTheTickDisconnects() throws Exception {
        stb = AppRun.startStb();
        Activity connect = AppRun.launch();
        row(connect).performClick();
        AppRun.open(connect, HomeControlActivity.class);
        AppRun.waitFor(() -> ticked());

        // Wi-Fi drops, which ends the login; back on the connect screen the app logs in again
        stb.received.clear();
        connect.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        shadowOf(Looper.getMainLooper()).idle();
        // the pause stops the scan; as on a phone, its sender has ended before the screen resumes
        Thread sender = AppRun.discoverySender();
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(connect);
        if (sender != null) {
            sender.join();
        }
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(connect);
        AppRun.waitFor(() -> stb.received.contains("PASSWORD  "));
        AppRun.open(connect, HomeControlActivity.class);
        AppRun.waitFor(() -> ticked());

        row(connect).findViewById(R.id.connect).performClick();
        AppRun.waitFor(() -> !ticked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(connect).contains("prefCommandHost"));
    }
}
