package com.fenvofen.sm.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvofen.sm.AppRun;
import com.fenvofen.sm.MainActivity;
import com.fenvofen.sm.R;
import com.fenvofen.sm.httpservice.HTTPService;
import com.fenvofen.sm.protocol.SparkRemoteControlService;
import com.fenvofen.sm.remote.RemoteActivity;
import com.fenvofen.sm.remote.RemoteListener;
import com.fenvofen.sm.remote.ShortcutView;
import com.fenvofen.sm.remote.ShortcutToolService;
import com.fenvofen.sm.stb.StbStandIn;
import com.fenvofen.sm.uploadimage.ImageFileCache;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private StbStandIn stb;
    private Application app;

    @Before
    public void setUp() throws Exception {
        stb = AppRun.startStb();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.stopServices();
        stb.stop();
    }

    /** Home (once the STB named itself), then its grid cell. */
    static Activity openCell(Activity home, int cell, Class<? extends Activity> type) throws Exception {
        final TextView host = (TextView) home.findViewById(R.id.homeHostText);
        AppRun.waitFor(() -> "Living Room STB".equals(host.getText().toString().trim()));
        GridView grid = (GridView) home.findViewById(R.id.MainActivityGrid);
        grid.performItemClick(null, cell, cell);
        return AppRun.open(home, type);
    }

    /** The laid-out row of the settings list. */
    static View row(Activity settings, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListView) settings.findViewById(R.id.settingMainList)).getChildAt(position);
    }

    static void tap(Activity settings, int position) {
        ((ListView) settings.findViewById(R.id.settingMainList)).performItemClick(row(settings, position), position, position);
    }

    static void toggle(Activity settings, int position) {
        row(settings, position).findViewById(R.id.settingListSwitchBg)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    static Dialog dialogSaying(final String words) throws Exception {
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(words));
        return ShadowDialog.getLatestDialog();
    }

    private List<String> stoppedServices() {
        List<String> names = new ArrayList<String>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void switchesPersistAndAct() throws Exception {
        Activity home = AppRun.home();
        Activity settings = openCell(home, 7, SettingActivity.class);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        stoppedServices();

        toggle(settings, 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("notificationSetting", false));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        toggle(settings, 1);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("shortcutFunction", true));
        assertTrue(stoppedServices().contains(ShortcutToolService.class.getName()));

        toggle(settings, 2);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("remoteVibrator", true));
        RemoteListener.isOpenRemoteVibrator = true;
        openCell(home, 0, RemoteActivity.class);
        assertFalse(RemoteListener.isOpenRemoteVibrator);
    }

    @Test
    @Config(qualifiers = "w480dp-h320dp")
    public void aListTallerThanTheScreenShowsEachRowAsItScrolls() throws Exception {
        Activity settings = openCell(AppRun.home(), 7, SettingActivity.class);
        ListView list = (ListView) settings.findViewById(R.id.settingMainList);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getChildCount() < 6);
        // the window gets its focus, so the switches are placed, the rows below not made yet
        settings.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));

        list.scrollListBy(list.getHeight());
        View last = row(settings, list.getChildCount() - 1);
        assertEquals(settings.getString(R.string.setting_clean_file_cache),
                ((TextView) last.findViewById(R.id.settingListText)).getText().toString());
    }

    @Test
    public void clearingTheImageCacheDeletesItsFiles() throws Exception {
        File cached = new File(ImageFileCache.getCachePath(), "a.jpg");
        cached.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(cached);
        out.write(new byte[2048]);
        out.close();
        Activity settings = openCell(AppRun.home(), 7, SettingActivity.class);
        TextView size = (TextView) row(settings, 5).findViewById(R.id.settingHintText);
        assertEquals("2.0KB", size.getText().toString());

        tap(settings, 5);

        assertFalse(cached.exists());
        assertEquals("0.0KB", size.getText().toString());
    }

    @Test
    public void exitStopsTheServicesAndFinishesTheScreens() throws Exception {
        Activity home = AppRun.home();
        Activity settings = openCell(home, 7, SettingActivity.class);
        stoppedServices();

        settings.findViewById(R.id.settingExitBtn).performClick();
        Dialog dialog = dialogSaying(settings.getString(R.string.setting_exit_Text));
        dialog.findViewById(R.id.positiveButton).performClick();

        assertTrue(stoppedServices().containsAll(java.util.Arrays.asList(ShortcutToolService.class.getName(),
                SparkRemoteControlService.class.getName(), HTTPService.class.getName())));
        assertTrue(home.isFinishing() && settings.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        AppRun.stopServices();
        assertNotNull("the backup check is kept for the next start", SparkRemoteControlService.timerRunnable);
    }

    private Activity openAbout() throws Exception {
        Activity settings = openCell(AppRun.home(), 7, SettingActivity.class);
        tap(settings, 3);
        return AppRun.open(settings, SettingAboutSoftware.class);
    }

    @Test
    public void aboutShowsTheVersionAndSaysWhenNoUpdateIsNeeded() throws Exception {
        Activity about = openAbout();
        assertTrue(AppRun.screen(about).contains("Version:1.0"));

        about.findViewById(R.id.aboutSoftwareVersionBtn).performClick();

        dialogSaying(about.getString(R.string.no_need_update_warn));
        assertTrue(stb.received.contains("UPDATE TV SOFTWARE  "));
    }

    @Test
    public void aboutOffersANewerApk() throws Exception {
        Activity about = openAbout();
        stb.update.version = 2;

        about.findViewById(R.id.aboutSoftwareVersionBtn).performClick();

        dialogSaying(about.getString(R.string.prompt_update_message));
    }

    @Test
    public void chosenLanguageIsAppliedWhenTheAppStartsAgain() throws Exception {
        Activity settings = openCell(AppRun.home(), 7, SettingActivity.class);
        tap(settings, 4);
        Activity language = AppRun.open(settings, Setting_Language.class);
        ListView list = (ListView) language.findViewById(R.id.setting_language_lv);
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(3), 3, 3);

        assertEquals(3, app.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("language", 0));
        Intent restart = shadowOf(language).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // a new process starts in the phone's language
        Configuration config = app.getResources().getConfiguration();
        config.locale = Locale.US;
        app.getResources().updateConfiguration(config, null);
        Activity main = AppRun.show(restart);
        assertEquals(Locale.FRENCH, main.getResources().getConfiguration().locale);
        // and the home screen it opens speaks it
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        GridView grid = (GridView) AppRun.next(main).findViewById(R.id.MainActivityGrid);
        assertEquals("Paramètres", ((TextView) grid.getAdapter().getView(7, null, grid).findViewById(R.id.grid_children_text)).getText());
    }

    @Test
    public void floatingToolOpensTheRemoteAndRemembersWhereItWasDragged() throws Exception {
        Activity home = AppRun.home();
        AppRun.waitFor(() -> shortcutTool() != null);
        View tool = shortcutTool();
        View handle = tool.findViewById(R.id.shortcutParentLayout);
        touch(handle, MotionEvent.ACTION_DOWN, 300, 300);
        touch(handle, MotionEvent.ACTION_MOVE, 100, 250);
        touch(handle, MotionEvent.ACTION_UP, 100, 250);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) tool.getLayoutParams();
        int x = lp.x, y = lp.y;
        assertEquals(0, x);
        touch(handle, MotionEvent.ACTION_DOWN, 10, y);
        touch(handle, MotionEvent.ACTION_UP, 10, y);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, tool.findViewById(R.id.shortcutLayout).getVisibility());

        tool.findViewById(R.id.shortcutRemote).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        AppRun.open(home, RemoteActivity.class);
        AppRun.stopServices();

        SharedPreferences saved = app.getSharedPreferences("shortcut", Context.MODE_PRIVATE);
        assertEquals(x, saved.getInt("x", -1));
        assertEquals(y, saved.getInt("y", -1));
    }

    private static void touch(View view, int action, int x, int y) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private View shortcutTool() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : wm.getViews()) {
            if (view instanceof ShortcutView) {
                return view;
            }
        }
        return null;
    }
}
