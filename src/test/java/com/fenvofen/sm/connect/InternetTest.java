package com.fenvofen.sm.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.fenvofen.sm.AppRun;
import com.fenvofen.sm.R;
import com.fenvofen.sm.extra.FacetimeActivity;
import com.fenvofen.sm.home.HomeControlActivity;
import com.fenvofen.sm.net.ConnectUtil;
import com.fenvofen.sm.protocol.Controller;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.remote.RemoteActivity;
import com.fenvofen.sm.stb.SignalingStandIn;
import com.fenvofen.sm.stb.StbPeer;
import com.fenvofen.sm.stb.StbStandIn;
import com.fenvofen.sm.webrtc.callback.BaseRTCInterface;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Internet mode: the connect screen's internet page, the signalling stand-in and the STB's peer. */
@RunWith(RobolectricTestRunner.class)
public class InternetTest {
    private StbStandIn stb;
    private SignalingStandIn signaling;
    private StbPeer peer;

    /** What a new process of the app starts with, for the state the internet mode keeps in statics. */
    private static void freshProcess() throws Exception {
        SparkRemoteControlService.HOST = "";
        Controller.rtc = null;
        for (Field field : new Field[] { ConnectUtil.class.getDeclaredField("mController"),
                Controller.class.getDeclaredField("mCallbackController") }) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        freshProcess();
        stb = AppRun.startStb();
        signaling = new SignalingStandIn(0);
        peer = new StbPeer(stb, signaling.getPort(), new File("stubs/stb-data"));
        // the phone's web server on a free port other than 8080, which the proxy has to follow
        ServerSocket free = new ServerSocket(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefSignalingServer", AppRun.LOOPBACK)
                .putInt("prefSignalingPort", signaling.getPort())
                .putInt("prefHttpServerPort", free.getLocalPort())
                .commit();
        free.close();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.stopServices();
        freshProcess();
        peer.stop();
        signaling.stop();
        stb.stop();
    }

    /** Opens the connect screen's internet page and connects with the STB ID and pairing code. */
    private Activity connect(String id, String code) {
        Activity connect = AppRun.launch();
        connect.findViewById(R.id.connectBtnTopInternet).performClick();
        assertEquals(View.VISIBLE, connect.findViewById(R.id.connectInternetLayout).getVisibility());
        ((EditText) connect.findViewById(R.id.connectStbIdText)).setText(id);
        ((EditText) connect.findViewById(R.id.connectPairingCodeText)).setText(code);
        connect.findViewById(R.id.connectBtn).performClick();
        return connect;
    }

    private Activity home() throws Exception {
        final Activity home = AppRun.open(connect("1234", "5678"), HomeControlActivity.class);
        AppRun.waitFor(() -> "Living Room STB".equals(((TextView) home.findViewById(R.id.homeHostText)).getText().toString().trim()));
        return home;
    }

    @Test
    public void connectingByIdAndCodeOpensHomeWithTheStbName() throws Exception {
        home();

        assertTrue(stb.received.contains("PASSWORD  5678"));
        // the box's request on a proxy channel reaches the phone's web server
        final StringBuffer page = peer.fetch("/");
        AppRun.waitFor(() -> page.toString().contains("Hello,Spark Mobile."));
    }

    @Test
    public void aRemoteKeyGoesToTheStbOverTheChannel() throws Exception {
        Activity home = home();
        ((GridView) home.findViewById(R.id.MainActivityGrid)).performItemClick(null, 0, 0);
        Activity remote = AppRun.open(home, RemoteActivity.class);

        remote.findViewById(R.id.remoteBtnHOME).performClick();
        AppRun.waitFor(() -> stb.received.contains("POST KEY  3"));
    }

    @Test
    public void aWrongPairingCodeShowsTheFailureAlert() throws Exception {
        connect("1234", "0000");

        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null
                && "Could not log in to STB-1234.".equals(((TextView) ShadowDialog.getLatestDialog()
                        .findViewById(R.id.message)).getText().toString()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void faceTimeOpensOnTheStbStreamAndLeavingItEndsTheStream() throws Exception {
        Activity home = home();

        peer.startStream();
        FacetimeActivity face = AppRun.open(home, FacetimeActivity.class);
        assertTrue(BaseRTCInterface.mStreamCallback.contains(face));
        face.findViewById(R.id.actionBarBackBtn).performClick();
        assertTrue(face.isFinishing());
        Instrumentation host = new Instrumentation();
        host.callActivityOnPause(face);
        host.callActivityOnStop(face);
        host.callActivityOnDestroy(face);
        AppRun.waitFor(() -> Controller.rtc.getRemoteStream() == null);
    }
}
