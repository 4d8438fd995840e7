package com.fenvofen.sm.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.fenvofen.sm.AppRun;
import com.fenvofen.sm.R;
import com.fenvofen.sm.stb.StbStandIn;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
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

    private static String hostText(Activity home) {
        return ((TextView) home.findViewById(R.id.homeHostText)).getText().toString().trim();
    }

    /** The activities the given one started since last asked, by class name, newest first. */
    private static List<String> started(Activity from) {
        List<String> names = new ArrayList<String>();
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            names.add(intent.getComponent().getClassName().replace("com.fenvofen.sm.", ""));
        }
        return names;
    }

    @Test
    public void knownStbOpensHomeWhoseGridOpensEachEntry() throws Exception {
        AppRun.home();
        final Activity home = AppRun.launch();
        assertEquals(HomeControlActivity.class, home.getClass());
        AppRun.waitFor(() -> "Living Room STB".equals(hostText(home)));

        GridView grid = (GridView) home.findViewById(R.id.MainActivityGrid);
        started(home);
        List<String> opened = new ArrayList<String>();
        for (int i = 0; i < 9; i++) {
            grid.performItemClick(null, i, i);
            opened.addAll(started(home));
        }
        home.findViewById(R.id.homeConstansBtn).performClick();
        opened.addAll(started(home));
        assertEquals(Arrays.asList("remote.RemoteActivity", "touchpad.TouchpadActivity", "tv.EpgMainActivity",
                "video.VideoMainActivity", "music.MusicActivity", "photo.PhotoFolderNewActivity",
                "backup.BackUpActivity", "setting.SettingActivity", "extra.ExtraActivity",
                "connect.ConnectActivity"), opened);
    }

    @Test
    public void statusBarRemoteSendsKeysUntilAnotherPhoneTakesTheStb() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("notificationSetting", true).commit();
        final Activity home = AppRun.home();
        AppRun.waitFor(() -> "Living Room STB".equals(hostText(home)));
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        View bar = shadowOf(nm).getNotification(0).contentView.apply(home, null);

        for (int button : new int[] { R.id.upBtn, R.id.downBtn, R.id.volDownBtn, R.id.volUpBtn }) {
            bar.findViewById(button).performClick();
        }
        AppRun.waitFor(() -> stb.received.containsAll(Arrays.asList("POST KEY  19", "POST KEY  20", "POST KEY  25",
                "POST KEY  24")));

        // another phone logs in, so this one's next key is refused with 303
        try (DatagramSocket other = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
            byte[] login = "{\"index\":0,\"cmd\":\"PASSWORD  \"}".getBytes("UTF-8");
            int port = PreferenceManager.getDefaultSharedPreferences(home).getInt("prefServiceDiscoveryPort", 0);
            other.send(new DatagramPacket(login, login.length, InetAddress.getByName(AppRun.LOOPBACK), port));
            other.receive(new DatagramPacket(new byte[512], 512));
        }
        bar.findViewById(R.id.upBtn).performClick();
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null
                && "You were disconnected because 127.0.0.2 connected to the STB.".equals(((TextView) ShadowDialog
                        .getLatestDialog().findViewById(R.id.message)).getText().toString()));
        assertEquals("No STB connected", hostText(home));
        started(home);
        ((GridView) home.findViewById(R.id.MainActivityGrid)).performItemClick(null, 0, 0);
        assertEquals(0, started(home).size());
    }
}
