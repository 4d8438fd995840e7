package com.fenvofen.sm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvofen.sm.home.HomeControlActivity;
import com.fenvofen.sm.httpprotocol.HttpProtocol;
import com.fenvofen.sm.net.ConnectUtil;
import com.fenvofen.sm.net.ServiceDiscoveryClient;
import com.fenvofen.sm.protocol.CallbackManager;
import com.fenvofen.sm.protocol.Controller;
import com.fenvofen.sm.stb.StbStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of a run: the phone's Wi-Fi and settings point at this machine, the STB
 * stand-in answers there, and MainActivity is launched as Android's launcher does.
 */
public class AppRun {

    public static final String LOOPBACK = "127.0.0.1";

    /** Points the phone (and its update check) at 127.0.0.1 and starts an STB stand-in on free ports. */
    public static StbStandIn startStb() throws Exception {
        return startStb(new File("stubs/stb-data"));
    }

    /** The app keeps its STB client and ports once made, so every run in this JVM uses the same ports. */
    private static int commandPort, discoveryPort;

    /** The same, with the stand-in's data files taken from dataDir. */
    public static StbStandIn startStb(File dataDir) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(LOOPBACK));
        shadowOf(wifi).setConnectionInfo(info);
        if (commandPort == 0) {
            commandPort = freePort();
            discoveryPort = freePort();
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("prefServiceDiscoveryHost", LOOPBACK)
                .putInt("prefServiceDiscoveryPort", discoveryPort)
                .putInt("prefCommandPort", commandPort)
                // five probes: the list takes only replies 2 s or more into the scan
                .putInt("prefServiceDiscoveryTime", 5)
                .putString("prefUpdateUrl", "http://" + LOOPBACK + ":" + commandPort + "/mobile/update/update.json")
                .commit();
        return new StbStandIn(commandPort, discoveryPort, dataDir);
    }

    private static int freePort() throws Exception {
        DatagramSocket udp = new DatagramSocket(0);
        int port = udp.getLocalPort();
        udp.close();
        return port;
    }

    /** Launches MainActivity from its launcher intent, lets the splash pass, and opens what it starts. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = launcher.getComponent();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        return next(main);
    }

    /**
     * Launches the app, taps the STB that discovery found, and opens the home screen that the login
     * starts, once it shows the STB's name. When the service rebuilds its Controller during the
     * login, the screen's host-name listener is let go and no name comes; the user then comes back
     * to home, whose onResume asks again, and so does this.
     */
    public static Activity home() throws Exception {
        final Activity connect = launch();
        final ListView list = (ListView) connect.findViewById(R.id.scanningResultListView);
        waitFor(() -> !list.getAdapter().isEmpty());
        list.getAdapter().getView(0, null, list).performClick();
        final Activity home = open(connect, HomeControlActivity.class);
        final View connected = home.findViewById(R.id.homeHostTextTop);
        final long[] asked = { System.currentTimeMillis() };
        waitFor(() -> {
            if (connected.getVisibility() != View.VISIBLE && System.currentTimeMillis() - asked[0] > 4000) {
                shown.get(home).pause().resume();
                asked[0] = System.currentTimeMillis();
            }
            return connected.getVisibility() == View.VISIBLE;
        });
        return home;
    }

    /** Home, then taps the home grid's cell and opens the activity it starts. */
    public static <T extends Activity> T openFromHome(int cell, Class<T> type) throws Exception {
        final Activity home = home();
        ((GridView) home.findViewById(R.id.MainActivityGrid)).performItemClick(null, cell, cell);
        return open(home, type);
    }

    /** Waits until the app starts an activity of the given class (passing over others) and opens it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(final Activity from, final Class<T> type) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent;
            while (found[0] == null && ((intent = shadowOf(from).getNextStartedActivity()) != null
                    || (intent = shadowOf(from.getApplication()).getNextStartedActivity()) != null)) {
                if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return (T) show(found[0]);
    }

    /** Opens the activity that the given one started last, as Android would. */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return show(intent);
    }

    /** Opens the activity that the intent names, on top of the task. */
    @SuppressWarnings("unchecked")
    public static Activity show(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = intent.getComponent();
            ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
            shadowOf(am).setTasks(Collections.singletonList(task));
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            shown.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final Map<Activity, ActivityController<? extends Activity>> shown = new HashMap<Activity, ActivityController<? extends Activity>>();

    /** Ends an activity that show opened (one that finished itself, or left), as Android would: pause, stop, destroy. */
    public static void close(Activity activity) {
        shown.remove(activity).pause().stop().destroy();
    }

    private static final Map<String, Service> services = new HashMap<String, Service>();

    /** Creates and starts each service that the app asked for, as the host would. */
    @SuppressWarnings("unchecked")
    public static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, services.size());
        }
    }

    /**
     * Ends the screens a run left open (and their timers) and stops the services it started, so
     * the next test starts afresh. The next test is a new process to the app, so the commands
     * still queued, the connection state and the listeners its static fields keep for the
     * process's life (the connect screen's, and the reply dispatcher bound to the first
     * Controller) are let go too. The app's command workers live on, as in a process: they first
     * finish what they are sending (a reply that comes while the Controller is let go would end
     * its worker), and a later one meets a handler that drops it until the next Controller puts
     * its own in place.
     */
    public static void stopServices() throws Exception {
        for (ActivityController<? extends Activity> screen : shown.values()) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        shown.clear();
        for (long end = System.currentTimeMillis() + 15000; !workersIdle() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        Controller.mHandler = new Handler(Looper.getMainLooper());
        HttpProtocol.clearCommand();
        Field listeners = CallbackManager.class.getDeclaredField("mConnectStateCallback");
        listeners.setAccessible(true);
        ((java.util.List<?>) listeners.get(null)).clear();
        Field dispatcher = Controller.class.getDeclaredField("mCallbackController");
        dispatcher.setAccessible(true);
        dispatcher.set(null, null);
        ConnectUtil.currentState = ConnectUtil.STATE_DISCONNECTED;
        Field loginListenerSet = ConnectUtil.class.getDeclaredField("callbackSettedFlag");
        loginListenerSet.setAccessible(true);
        loginListenerSet.set(null, false);
        // its discovery sender ends too: left running, it would end the next run's scan
        Thread thread = discoverySender();
        if (thread != null) {
            thread.interrupt();
            thread.join();
        }
    }

    /** Whether each of the app's command workers waits for a command in its loop, none being sent or resent. */
    private static boolean workersIdle() {
        for (Map.Entry<Thread, StackTraceElement[]> worker : Thread.getAllStackTraces().entrySet()) {
            if (worker.getKey().getName().startsWith("CommandThread")) {
                StackTraceElement[] stack = worker.getValue();
                int caller = 0;
                while (caller < stack.length && stack[caller].getClassName().equals(Object.class.getName())) {
                    caller++;
                }
                if (caller == 0 || caller == stack.length || !stack[caller].getMethodName().equals("run")) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The connect screen's discovery sender thread, null when no scan is sending. */
    public static Thread discoverySender() throws ReflectiveOperationException {
        Field sender = ServiceDiscoveryClient.class.getDeclaredField("mSendThread");
        sender.setAccessible(true);
        return (Thread) sender.get(null);
    }

    /** What the host's MediaPlayer was given to play (its DataSource keeps it to itself). */
    public static String dataSource(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, letting the app's threads and the STB work. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                runServices();
                if (condition.call()) {
                    return;
                }
            } catch (ConcurrentModificationException e) {
                // the app's threads start activities and services while the host reads them
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** waitFor with the main looper's clock going a quarter second a round (the app's timed polls run). */
    public static void tick(Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
            return condition.call();
        });
    }

    /** The screen as text: the activity's name and each shown text. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
