/*
 * Drives the app's background behaviour end to end: notification buttons, keep_alive timing, the
 * screen-on receiver, reconnect work, the crash handler and the night theme. The helpers read the
 * raw messages the ExtensionServer received, the first notification with actions, the
 * ReconnectWorker work by tag and the app's preferences, so tests assert on commands and stored
 * ids. Time is moved with host.passTime for alarms and delays, while host.waitFor with a condition
 * that is never true serves as a fixed pause.
 */
package com.torlalor.macroon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.PowerManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Notification actions, alarms, screen-on reconnect, ReconnectWorker, crash report, night mode. */
public class BackgroundTest extends AppTest {
    private SharedPreferences prefs() {
        return DebugLog.getAppPreferences(host.app);
    }

    private List<String> commands() {
        List<String> list = new ArrayList<>();
        for (String m : server.getReceived()) {
            // Pulls the command value out of each raw message with a regex rather than a JSON
            // parse, keeping the order the server received them in; a message without a command
            // field is skipped.
            Matcher c = Pattern.compile("\"command\":\"(\\w+)\"").matcher(m);
            if (c.find()) list.add(c.group(1));
        }
        return list;
    }

    private long count(String command) {
        return commands().stream().filter(command::equals).count();
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification without buttons is skipped, so this gives null until the one with actions
        // is posted.
        for (Notification n : shadowOf(nm).getAllNotifications()) if (n.actions != null) return n;
        return null;
    }

    private List<String> actions() {
        List<String> titles = new ArrayList<>();
        Notification n = notification();
        if (n != null) for (Notification.Action a : n.actions) titles.add(a.title.toString());
        return titles;
    }

    private String title() {
        Notification n = notification();
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** Taps a notification button: its PendingIntent is sent, as the system UI does. */
    private void tap(String action) throws Exception {
        await("action " + action, () -> actions().contains(action));
        for (Notification.Action a : notification().actions) {
            // Every action with that title is fired; sending its PendingIntent reaches the same
            // receiver the system UI would.
            if (a.title.toString().equals(action)) a.actionIntent.send();
        }
        host.run();
    }

    /** An output chosen in an earlier run, and background work allowed in the battery settings. */
    private void storedOutput(String id) {
        prefs().edit().putString("current_output_id", id).commit();
        allowBackground();
    }

    private void allowBackground() {
        shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(host.app.getPackageName(), true);
    }

    private void screenOn() {
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.run();
    }

    private WorkInfo work() {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(host.app).getWorkInfosByTag(ReconnectWorker.TAG).get();
            // The last entry of the returned list is taken; an empty list gives null, which the
            // tests read as no work enqueued.
            return infos.isEmpty() ? null : infos.get(infos.size() - 1);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private boolean workIs(WorkInfo.State state) {
        return work() != null && work().getState() == state;
    }

    private boolean connectedTo(String outputId) {
        RoonExtService s = RoonExtService.instance;
        return s != null && s.currentZone != null && outputId.equals(s.outputId);
    }

    private static int freePort() throws Exception {
        // Binding to port 0 and closing the socket at once yields a port with nothing listening on
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // Job 1: notification actions

    @Test
    public void notificationTransportActions() throws Exception {
        startServer();
        chooseOutput("Living Room Amp");
        await("now playing in the notification", () -> "Morning Tide".equals(title()));
        // The first page shows Cycle, Next Page and the transport buttons; Pause appears because
        // the chosen zone is playing.
        assertEquals(List.of("Cycle", "Next Page", "Prev", "Pause", "Next"), actions());
        tap("Pause");
        tap("Play");
        await("playing again", () -> actions().contains("Pause"));
        tap("Next");
        await("next track", () -> !"Morning Tide".equals(title()));
        tap("Prev");
        await("prev", () -> count("prev") == 1);
        // Nothing in the app sends ACTION_STOP; it reaches the receiver as any broadcast would.
        host.app.sendBroadcast(new Intent("ACTION_STOP").setClass(host.app, ActionReceiver.class));
        host.run();
        await("stop pauses", () -> actions().contains("Play"));
        host.app.sendBroadcast(new Intent("ACTION_STOP").setClass(host.app, ActionReceiver.class));
        host.run();
        // A fixed pause so any command from the second stop has reached the server before the list
        // is read.
        host.waitFor(300, () -> false);
        List<String> sent = commands();
        sent.retainAll(List.of("play", "pause", "next", "prev"));
        // Only one pause for the two stops: the second arrives with the zone already paused and
        // adds none of these four commands.
        assertEquals(List.of("pause", "play", "next", "prev", "pause"), sent);
    }

    @Test
    public void cycleSwitchesToTheNextOutputWhoseZonePlaysAndShowsItsName() throws Exception {
        startServer();
        chooseOutput("Living Room Amp");
        tap("Cycle");
        // Checked straight after the tap, without waiting: the notification title names the new
        // output and its text reads Output.
        assertEquals("Kitchen Speaker", title());
        assertEquals("Output", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        await("kitchen", () -> "Kitchen Speaker".equals(text(R.id.tv_output)));
        // The cycle also rewrites current_output_id in the app's preferences.
        assertEquals("o-kitchen", prefs().getString("current_output_id", null));
        // The study plays nothing, so the next cycle goes round to the living room.
        tap("Cycle");
        await("living room", () -> "Living Room Amp".equals(text(R.id.tv_output)));
    }

    @Test
    public void nextPageVolumeAndCancelKeepTheOutputForRestore() throws Exception {
        startServer();
        chooseOutput("Living Room Amp");
        tap("Next Page");
        assertEquals(List.of("Cancel", "Next Page", "Volume Down", "Pause", "Volume Up"), actions());
        // current_command_page counts from 0, so the second page is stored as 1.
        assertEquals(1, prefs().getInt("current_command_page", 0));
        tap("Volume Up");
        tap("Volume Up");
        tap("Volume Down");
        await("three volume changes", () -> count("set_volumes") == 3);
        String last = server.getReceived().stream().filter(m -> m.contains("set_volumes")).reduce((a, b) -> b).get();
        // Worked: from -32 in steps of 0.5, up, up, down gives -31.5, -31, -31.5, so the last
        // set_volumes carries -31.5.
        assertTrue(last, last.contains("-31.5"));
        tap("Cancel");
        assertNull(RoonExtService.instance);
        assertNull(notification());
        assertTrue(activity.isFinishing());
        // Cancel moves the id from current_output_id to restore_output_id; the launch below
        // reconnects from the restored id.
        assertEquals("o-living", prefs().getString("restore_output_id", null));
        assertFalse(prefs().contains("current_output_id"));
        // The next start restores the output, on the page chosen last.
        launch();
        await("restored", () -> connectedTo("o-living") && "Living Room Amp".equals(text(R.id.tv_output)));
        // Volume Up is only on the second page, so its presence shows current_command_page
        // outlived the cancel.
        await("page kept", () -> actions().contains("Volume Up"));
    }

    // Job 2: alarms

    @Test
    public void keepAliveGoesOutBeforeTheTrackEndsAndAMinuteAfterTheLastMessage() throws Exception {
        // A loading zone does not move on, so the extension stays quiet; the track has 24 s left.
        startServer("\"state\": \"playing\"", "\"state\": \"loading\"", "\"seek_position\": 42", "\"seek_position\": 190");
        // Worked timing: 24 s left, so the keep_alive is due 14 s in; 10 s shows none and 4 s more
        // shows one.
        chooseOutput("Living Room Amp");
        host.passTime(Duration.ofSeconds(10));
        assertEquals(0, count("keep_alive"));
        host.passTime(Duration.ofSeconds(4));
        await("keep_alive 10 s before the end", () -> count("keep_alive") == 1);
        // The next interval counts from the answer to the first keep_alive, so the answer must
        // arrive before time moves: 55 s later nothing, at 60 s the next one.
        host.waitFor(300, () -> false); // the answer comes in
        host.passTime(Duration.ofSeconds(55));
        assertEquals(1, count("keep_alive"));
        host.passTime(Duration.ofSeconds(5));
        await("keep_alive a minute after the answer", () -> count("keep_alive") == 2);
    }

    @Test
    public void extensionsBefore050GetNoConnectionCheck() throws Exception {
        // The same quiet, loading zone as above, with the reported version lowered below 0.5.0.
        startServer("\"state\": \"playing\"", "\"state\": \"loading\"", "\"seek_position\": 42", "\"seek_position\": 190",
                "\"version\": \"1.1.2\"", "\"version\": \"0.4.9\"");
        chooseOutput("Living Room Amp");
        allowBackground();
        screenOn();
        // Two minutes would cover both keep_alive timings of the previous test, and a screen-on
        // checks the connection for newer versions, yet nothing is sent here.
        host.passTime(Duration.ofSeconds(120));
        host.waitFor(300, () -> false);
        assertEquals(0, count("keep_alive"));
    }

    // Job 3: screen on

    @Test
    public void screenOnStartsTheServiceForTheStoredOutputOnWifi() throws Exception {
        startServer();
        prefs().edit().putString("current_output_id", "o-living").commit();
        screenOn(); // the battery settings do not yet let the app start in the background
        host.waitFor(300, () -> false);
        assertNull(RoonExtService.instance);
        allowBackground();
        screenOn();
        await("connected", () -> connectedTo("o-living") && "Morning Tide".equals(title()));
        // On Wi-Fi the service starts directly, so no ReconnectWorker is enqueued.
        assertNull(work());
        screenOn(); // with the service running, the connection is checked
        await("keep_alive", () -> count("keep_alive") == 1);
    }

    // Job 4: ReconnectWorker

    @Test
    public void withoutWifiReconnectWorkerConnectsTenSecondsLater() throws Exception {
        startServer();
        storedOutput("o-living");
        host.wifi(false);
        screenOn();
        // Without Wi-Fi the screen-on enqueues ReconnectWorker instead of starting the service.
        await("reconnect work", () -> workIs(WorkInfo.State.ENQUEUED));
        assertTrue(work().getTags().contains(ReconnectWorker.TAG));
        host.wifi(true);
        // Worked delay: the work waits 10 s, so at 9 s there is no service and the tenth second
        // connects.
        host.passTime(Duration.ofSeconds(9));
        assertNull(RoonExtService.instance);
        host.passTime(Duration.ofSeconds(1));
        await("connected", () -> connectedTo("o-living"));
        await("work done", () -> workIs(WorkInfo.State.SUCCEEDED));
        // get_zone among the commands shows the worker's connection went as far as fetching a
        // zone.
        assertTrue(commands().contains("get_zone"));
    }

    @Test
    public void reconnectWorkerRetriesAfterTwentySecondsWhileTheHostIsAway() throws Exception {
        // A port with nothing listening, so every connection attempt fails.
        host.server("127.0.0.1", freePort());
        storedOutput("o-living");
        screenOn();
        await("reconnect work", () -> workIs(WorkInfo.State.ENQUEUED));
        host.passTime(Duration.ofSeconds(10));
        // After the failed first attempt the work is back in ENQUEUED with one run counted, that
        // is, a retry is scheduled.
        await("first attempt", () -> workIs(WorkInfo.State.ENQUEUED) && work().getRunAttemptCount() == 1);
        assertNull(RoonExtService.instance);
        JobInfo job = ((JobScheduler) host.app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()
                .stream().filter(j -> j.getNetworkType() == JobInfo.NETWORK_TYPE_UNMETERED).findFirst().get();
        // The retry's pending job is found by its unmetered-network constraint; its minimum
        // latency in ms is rounded to whole seconds, e.g. 20000 ms gives 20.
        assertEquals(20, Math.round(job.getMinLatencyMillis() / 1000.0));
    }

    @Test
    public void connectingCancelsPendingReconnectWork() throws Exception {
        startServer();
        storedOutput("o-living");
        host.wifi(false);
        screenOn();
        await("reconnect work", () -> workIs(WorkInfo.State.ENQUEUED));
        host.passTime(Duration.ofSeconds(30)); // no unmetered network: the work waits
        assertTrue(workIs(WorkInfo.State.ENQUEUED));
        launch(); // the user opens the app, which starts the service for the stored output
        await("connected", () -> connectedTo("o-living"));
        // Opening the app connects directly and cancels the waiting work rather than leaving it to
        // run later.
        await("work cancelled", () -> workIs(WorkInfo.State.CANCELLED));
    }

    // Job 5: crash report

    @Test
    public void crashIsReportedAndTheNextStartDoesNotReconnect() throws Exception {
        startServer();
        storedOutput("o-living");
        prefs().edit().putString("restore_output_id", "o-kitchen").commit();
        // An exception thrown on a plain thread reaches the app's uncaught-exception handling,
        // which has written app_crash by the time join returns.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("broken");
        });
        thread.start();
        thread.join();
        String report = prefs().getString("app_crash", "");
        assertTrue(report, report.contains(DebugLog.getReportInfo()));
        assertTrue(report, report.contains("java.lang.IllegalStateException: broken"));
        launch();
        // A fixed pause to give any reconnect a chance; none happens, no message reaches the
        // server and both stored output ids are gone.
        host.waitFor(500, () -> false);
        assertNull(RoonExtService.instance);
        assertTrue(server.getReceived().isEmpty());
        assertFalse(prefs().contains("current_output_id"));
        assertFalse(prefs().contains("restore_output_id"));
    }

    // Job 6: night mode

    @Test
    public void everyActivityIsInNightMode() {
        // Night mode is already the process default before any activity is launched.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        launch();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        for (android.app.Activity a : new android.app.Activity[] {activity, about}) {
            assertEquals(a.toString(), Configuration.UI_MODE_NIGHT_YES,
                    a.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        }
    }
}
