package com.fenvofen.sm.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.fenvofen.sm.AppRun;
import com.fenvofen.sm.R;
import com.fenvofen.sm.home.HomeControlActivity;
import com.fenvofen.sm.stb.StbStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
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

    @Test
    public void tappingAFoundStbLogsInAndOpensHomeWithItsName() throws Exception {
        final Activity home = AppRun.home();

        assertEquals(HomeControlActivity.class, home.getClass());
        assertTrue(stb.received.contains("PASSWORD  "));
        AppRun.waitFor(() -> "Living Room STB".equals(((TextView) home.findViewById(R.id.homeHostText)).getText().toString().trim()));
    }

    @Test
    public void cancellingTheNoWifiDialogShowsTheInternetPageInPlaceOfTheList() throws Exception {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        final Activity connect = AppRun.launch();
        final String noWifi = connect.getString(R.string.unconnect_wifi_network_text);
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null
                && noWifi.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString()));
        Dialog dialog = ShadowDialog.getLatestDialog();

        dialog.findViewById(R.id.negativeButton).performClick();
        assertEquals(View.VISIBLE, connect.findViewById(R.id.connectInternetLayout).getVisibility());
        assertEquals(View.GONE, connect.findViewById(R.id.scanningResultListView).getVisibility());
    }
}
