package com.fenvofen.sm.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvofen.sm.AppRun;
import com.fenvofen.sm.R;
import com.fenvofen.sm.remote.RemoteActivity;
import com.fenvofen.sm.stb.StbStandIn;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The TV guide, opened from the home grid, against the STB stand-in's channels, EPG and timers. */
@RunWith(RobolectricTestRunner.class)
public class TvGuideTest {
    private StbStandIn stb;
    private EpgMainActivity guide;
    private ListView channels, categories;

    @Before
    public void setUp() throws Exception {
        stb = AppRun.startStb();
    }

    @After
    public void tearDown() throws Exception {
        // the next test is a new process to the app: its shared request starts afresh
        EpgMainActivity.param = new JSONObject();
        AppRun.stopServices();
        stb.stop();
    }

    /** Home, once the STB's name is shown, then grid cell 2, once its first channels are listed. */
    private void guide() throws Exception {
        guide = AppRun.openFromHome(2, EpgMainActivity.class);
        channels = guide.findViewById(R.id.epgNowListView);
        categories = guide.findViewById(R.id.epgCategoryListView);
        waitForRows(channels, 7);
    }

    private void waitForLine(String start) throws Exception {
        AppRun.waitFor(() -> stb.received.stream().anyMatch(line -> line.startsWith(start)));
    }

    static void waitForRows(ListView list, int rows) throws Exception {
        AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps row pos of the list. */
    static void pick(ListView list, int pos) {
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    /** The view id of the list's row pos (a row's menu icon). */
    static View row(ListView list, int pos, int id) {
        return list.getAdapter().getView(pos, null, list).findViewById(id);
    }

    /** The name on the first row of a programme or timer list, "" while it has none. */
    private static String firstName(ListView list) {
        return list.getAdapter() == null || list.getAdapter().isEmpty() ? ""
                : ((TextView) row(list, 0, R.id.epgScheNameText)).getText().toString();
    }

    /** A finger down and up on the view (views that act on touch rather than click). */
    static void tap(View v) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the menu of the channel row and taps its item. */
    private void menu(int pos, int item) {
        tap(row(channels, pos, R.id.epgTvIconLayout));
        guide.findViewById(item).performClick();
    }

    /** Clicks a button of the dialog with this message once it shows. */
    private static void answer(String message, int button) throws Exception {
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString()));
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** What INSERT TIMER sends, on channel 1 for an hour. */
    private static String timer(int mode, String name, long start) {
        return "{\"timerProgNo\":1,\"timerJumpMode\":" + mode + ",\"timerStartTime\":" + start + ",\"timerEndTime\":"
                + (start + 3600) + ",\"timerEventName\":\"" + name + "\",\"timerIsRepeat\":0,\"timerIsEpg\":1,"
                + "\"timerTpNo\":\"1\",\"timerProgType\":0,\"timerTunerNo\":0,\"timerExtime\":0,\"timerEventId\":0}";
    }

    /** The day schedule of One News from its row menu, with today's programmes listed. */
    private EpgNowScheduleActivity schedule() throws Exception {
        guide();
        menu(0, R.id.epgNowItemScheLayout);
        EpgNowScheduleActivity schedule = AppRun.open(guide, EpgNowScheduleActivity.class);
        ListView programmes = schedule.findViewById(R.id.epgNowScheduleListView);
        AppRun.waitFor(() -> programmes.getAdapter() != null);
        return schedule;
    }

    /** Picks the day, i days from today, and waits for its programmes. */
    private static ListView day(EpgNowScheduleActivity schedule, int i) throws Exception {
        ListView programmes = schedule.findViewById(R.id.epgNowScheduleListView);
        ListAdapter before = programmes.getAdapter();
        pick(schedule.findViewById(R.id.epgNowScheduleDateListView), i);
        AppRun.waitFor(() -> programmes.getAdapter() != before);
        return programmes;
    }

    /** Opens a sub-group list of the category list, picks a sub-group and goes back to the categories. */
    private void subGroup(int category, int rows, int sub, int channelCount) throws Exception {
        pick(categories, category);
        waitForRows(categories, rows);
        pick(categories, sub);
        AppRun.waitFor(() -> text(guide, R.id.epgChannelCountText).equals("" + channelCount));
        guide.findViewById(R.id.epgListViewTitleLayout).performClick();
    }

    @Test
    public void categoriesListTheirChannelsPagedBy30AndAnEmptyOneShowsItsTip() throws Exception {
        guide();
        subGroup(2, 2, 1, 17);
        waitForRows(channels, 17);
        // another category's sub-group, then "all": each asks without the sub-group chosen before
        subGroup(3, 3, 0, 10);
        waitForRows(channels, 10);
        pick(categories, 6);
        waitForRows(channels, 30);
        assertEquals("36", text(guide, R.id.epgChannelCountText));
        channels.setSelection(29);
        waitForLine("GET NOWORNEXT EPG  {\"group\":6,\"startIdx\":30,");
        waitForRows(channels, 36);

        pick(categories, 1);
        waitForLine("GET GROUP LIST  1");
        AppRun.waitFor(() -> guide.getString(R.string.tv_category_empty_tips).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tappingAChannelZapsTheStbAndTheBarShowsItsProgrammeAndTheVolume() throws Exception {
        guide();
        pick(channels, 1);
        waitForLine("SET CHANNEL  2 0");
        AppRun.waitFor(() -> text(guide, R.id.epgNowIsPlayingChannelNameText).equals("Channel Two"));
        JSONObject now = new JSONObject(stb.tv.command("GET CHANNEL INFO", "2").substring(4)).getJSONArray("epgList").getJSONObject(0);
        assertEquals(now.getString("epgName"), text(guide, R.id.epgNowIsPlayingNameText));
        long start = now.getLong("epgStartTime") * 1000, end = now.getLong("epgEndTime") * 1000;
        assertEquals(100 * (System.currentTimeMillis() - start) / (end - start),
                ((ProgressBar) guide.findViewById(R.id.epgNowIsPlayingItemProgressBar)).getProgress(), 1);

        SeekBar volume = guide.findViewById(R.id.epgNowIsPlayingVomuteSeekBar);
        assertEquals(100, volume.getProgress());
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 50, true);
        waitForLine("SET VOLUMN  7");
    }

    @Test
    public void searchListsChannelsWithTheWordAndKeepsIt() throws Exception {
        guide();
        pick(categories, 6);
        waitForRows(channels, 30);
        AutoCompleteTextView search = guide.findViewById(R.id.epgNowSearchEditText);
        search.requestFocus();
        search.setText("golf");
        guide.findViewById(R.id.epgNowSearchBtn).performClick();
        waitForLine("GET KEYWORD EPGLIST  ");
        waitForRows(channels, 4);
        assertEquals("Sports Arena", EpgMainActivity.channelList.get(0).get("channelName"));
        assertTrue(EpgMainActivity.channelList.get(0).get("epgName").toString().contains("Golf"));

        guide.findViewById(R.id.epgNowSearchBtn).performClick();
        waitForRows(channels, 30);
        search.requestFocus();
        assertEquals("golf", search.getAdapter().getItem(0));
    }

    @Test
    public void scheduleListsTodayAndAnotherPickedDay() throws Exception {
        EpgNowScheduleActivity schedule = schedule();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 3);
        ListView dates = schedule.findViewById(R.id.epgNowScheduleDateListView);
        assertEquals(7, dates.getAdapter().getCount());
        String picked = ((TextView) row(dates, 3, R.id.tvCategroyListItemText)).getText().toString();
        assertEquals(new SimpleDateFormat("MM/dd").format(day.getTime()), picked.substring(0, 5));
        ListView programmes = day(schedule, 3);
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        waitForLine("GET EPGLIST  {\"startIndex\":0,\"count\":100,\"serviceId\":\"101\",\"channelTpNo\":\"1\",\"startTime\":"
                + day.getTimeInMillis() / 1000 + ",");
        assertEquals(30, programmes.getAdapter().getCount());
        assertEquals(picked, text(schedule, R.id.epgNowScheduleDateText));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aReminderCancelledFromItsInfoGoesAndTheOtherOffersToWatchAtItsStart() throws Exception {
        EpgNowScheduleActivity schedule = schedule();
        ListView programmes = day(schedule, 1);
        List<Map<String, Object>> reminders = EpgScheduleController.getInstance().list;
        reminders.clear();
        for (int i = 0; i < 2; i++) {
            tap((View) row(programmes, i, R.id.epgScheTvIconImg).getParent());
            schedule.findViewById(R.id.epgNowScheItemMoreTimerLayout).performClick();
        }
        Map<String, Object> first = reminders.get(0), second = reminders.get(1);
        tap((View) row(programmes, 0, R.id.epgScheTvIconImg).getParent());
        schedule.findViewById(R.id.epgNowScheItemMoreInfoLayout).performClick();
        EpgNowInfomationActivity info = AppRun.open(schedule, EpgNowInfomationActivity.class);
        assertEquals(first.get("epgName"), text(info, R.id.epgInfoNameText));
        tap(info.findViewById(R.id.epgNowTimerBtnLayout));
        assertEquals(Collections.singletonList(second), reminders);

        // the second programme starts: its reminder runs as its timer would run it
        Field tasks = EpgScheduleController.class.getDeclaredField("map");
        tasks.setAccessible(true);
        ((Map<String, TimerTask>) tasks.get(EpgScheduleController.getInstance())).get(second.get("epgNo")).run();
        List<Notification> posted = shadowOf((NotificationManager) info.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        Intent watch = shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent();
        assertEquals(TvPlayerActivity.class.getName(), watch.getComponent().getClassName());
        assertTrue(watch.getBooleanExtra("isNotifi", false));
        assertTrue(reminders.isEmpty());
    }

    @Test
    public void recordingAChannelWithoutEpgTakesTheStbsLengthAndItsNextStatusConfirms() throws Exception {
        guide();
        menu(5, R.id.epgNowItemRecordLayout);
        waitForLine("SET CHANNEL  9 0");
        EpgNowRecordActivity record = AppRun.open(guide, EpgNowRecordActivity.class);
        AppRun.waitFor(() -> text(record, R.id.epgNowRecordTimeEndText).length() > 0);
        record.findViewById(R.id.recordSwitchBgLayout).performClick();
        ViewGroup week = record.findViewById(R.id.epgNowRecordWeekBtnLayout);
        week.getChildAt(0).performClick();
        week.getChildAt(6).performClick();
        record.findViewById(R.id.epgNowRecordSaveBtn).performClick();
        waitForLine("INSERT TIMER  ");
        JSONObject timer = new JSONObject(stb.received.stream().filter(l -> l.startsWith("INSERT TIMER  ")).findFirst().get().substring(14));
        assertEquals("1000001", "" + timer.getInt("timerSelectSun") + timer.getInt("timerSelectMon") + timer.getInt("timerSelectTue")
                + timer.getInt("timerSelectWed") + timer.getInt("timerSelectThu") + timer.getInt("timerSelectFri") + timer.getInt("timerSelectSat"));
        assertEquals(9, timer.getInt("timerProgNo"));
        assertEquals(2, timer.getInt("timerJumpMode"));
        assertEquals(120 * 60, timer.getLong("timerEndTime") - timer.getLong("timerStartTime"));
        AppRun.waitFor(record::isFinishing);
        assertEquals(record.getString(R.string.tv_record_save_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timerListShowsTheStbsRecordingsAndAppointmentsAndDeletesOne() throws Exception {
        long start = System.currentTimeMillis() / 1000 + 3600;
        stb.tv.command("INSERT TIMER", timer(2, "Match Day", start));
        stb.tv.command("INSERT TIMER", timer(1, "Evening News", start));
        guide();
        guide.findViewById(R.id.epgTimebtn).performClick();
        TvTimerActivity timers = AppRun.open(guide, TvTimerActivity.class);
        ListView list = timers.findViewById(R.id.TvTimerListView);
        AppRun.waitFor(() -> firstName(list).equals("Match Day"));
        timers.findViewById(R.id.TvTimerAppointBtn).performClick();
        AppRun.waitFor(() -> firstName(list).equals("Evening News"));
        tap((View) row(list, 0, R.id.epgScheTvIconImg).getParent());
        answer(timers.getString(R.string.tv_time_Timer_cancel), R.id.positiveButton);
        waitForLine("DELETE TIMER BY ID  2");
        assertEquals("", firstName(list));
        assertEquals("200 {\"data\":[]}", stb.tv.command("GET TIMER LIST BY PARAM", "{\"startIndex\":0,\"count\":30,\"type\":1}"));
    }

    @Test
    public void stbPromptsAreAnsweredWithKeysAndALockedChannelOpensTheRemoteOnItsSecondPage() throws Exception {
        stb.tv.command("INSERT TIMER", timer(2, "Evening News", System.currentTimeMillis() / 1000 - 60));
        guide();
        pick(channels, 1);
        answer("Recording in progress, stop it?", R.id.negativeButton);
        waitForLine("POST KEY  4");
        pick(channels, 1);
        answer("Recording in progress, stop it?", R.id.positiveButton);
        waitForLine("POST KEY  21");
        waitForLine("POST KEY  66");
        AppRun.waitFor(() -> text(guide, R.id.epgNowIsPlayingChannelNameText).equals("Channel Two"));

        pick(channels, 6);
        RemoteActivity remote = AppRun.open(guide, RemoteActivity.class);
        assertEquals(View.VISIBLE, remote.findViewById(R.id.remoteLayoutTwo).getVisibility());
    }
}
