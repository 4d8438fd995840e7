package com.fenvofen.sm;

import android.app.Activity;
import android.widget.ListView;

import com.fenvofen.sm.stb.StbStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android does and prints the screen it reaches:
 * mvn -q test -Dtest=AppLauncher (with -Dstb=true, against an STB stand-in of its own).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        StbStandIn stb = Boolean.getBoolean("stb") ? AppRun.startStb() : null;
        Activity screen = AppRun.launch();
        if (stb != null) {
            final ListView list = (ListView) screen.findViewById(R.id.scanningResultListView);
            AppRun.waitFor(() -> !list.getAdapter().isEmpty());
        }
        System.out.println(AppRun.screen(screen));
        if (stb != null) {
            stb.stop();
        }
    }
}
