package com.fenvofen.sm.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
}
