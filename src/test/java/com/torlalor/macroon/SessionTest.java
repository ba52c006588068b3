/*
 * Robolectric tests of a playback session's lifecycle after an output is chosen. They cover the
 * saved preferences and the two pager pages, the now-playing lines and clock, and the media
 * notification and its actions. They also cover reconnecting after a dropped socket, handing over
 * to the reconnect worker once the server is gone, and the refresh after an unanswered command.
 * The service is inspected through its static instance, and a null instance is how the tests see
 * that it stopped.
 */
package com.torlalor.macroon;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.viewpager2.widget.ViewPager2;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SessionTest extends AppTest {
    private Notification notification() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // The most recently posted notification is taken, since the service replaces the
        // connecting one with the zone's.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    @Test
    public void choosingAnOutputStartsTheSessionWithTwoPages() throws Exception {
        startServer();
        chooseOutput("Living Room Amp");
        assertTrue(DebugLog.getAppPreferences(activity).getBoolean("output_selected", false));
        assertEquals("o-living", DebugLog.getAppPreferences(activity).getString("current_output_id", ""));
        assertEquals(2, ((ViewPager2) activity.findViewById(R.id.viewpager)).getAdapter().getItemCount());
        assertNotNull(RoonExtService.instance.mediaSession);
    }

    @Test
    public void nowPlayingShowsLinesProgressAndTicks() throws Exception {
        startServer();
        chooseOutput("Living Room Amp");
        await("lines", () -> !text(R.id.tv_line1).isEmpty());
        assertEquals("03:34", text(R.id.tv_time1));
        String position = text(R.id.tv_time0);
        await("tick", () -> !text(R.id.tv_time0).equals(position));
        // The session's position follows the seek updates: the alarm before the track ends is set from it.
        host.waitFor(5000, () -> false);
        // After 5 s of ticking, the server's current seek is read back. The end-of-track alarm
        // should sit 10 s before the 214 s track ends. With a seek of 60 it is due in 144 s, and
        // the test allows 2 s of slack.
        long seek = Long.parseLong(server.zoneJson("z-living").replaceAll(".*\"seek_position\":(\\d+).*", "$1"));
        long alarm = DebugLog.getAppPreferences(activity).getLong("alarm_ACTION_CHECK_CONNECTION_EOF", 0);
        long expected = System.currentTimeMillis() + (214 - seek - 10) * 1000;
        assertTrue("alarm off by " + (alarm - expected) + " ms", Math.abs(alarm - expected) < 2000);
        assertTrue(activity.playing);
    }

    @Test
    public void zoneWithNothingPlayingClearsTheLines() throws Exception {
        startServer();
        chooseOutput("Study Receiver");
        assertEquals("", text(R.id.tv_line1));
        // A zone with nothing playing gets two notification actions, against five for a playing
        // zone.
        assertEquals(2, notification().actions.length);
    }

    @Test
    public void notificationShowsTheZoneAndFiveActions() throws Exception {
        startServer();
        chooseOutput("Living Room Amp");
        await("notification", () -> notification() != null && notification().actions.length == 5);
        // The first foreground notification, posted before the zone is known, must carry the
        // connecting title.
        Notification connecting = shadowOf(RoonExtService.instance).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.connecting), connecting.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Notification n = notification();
        assertEquals("The Paper Lanterns", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(RoonExtService.instance.currentZone.now_playing.two_line.line1,
                n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void droppedConnectionIsRetriedThenTheWorkerIsScheduled() throws Exception {
        startServer();
        chooseOutput("Living Room Amp");
        RoonWebSocketThread first = RoonExtService.instance.socketClient;
        server.closeConnections();
        // A closed socket must be replaced by a new client that stays open, with the retry count
        // back at zero after the successful reconnect.
        await("reconnect", () -> RoonExtService.instance != null && RoonExtService.instance.socketClient != null
                && RoonExtService.instance.socketClient != first && RoonExtService.instance.retryCount == 0
                && RoonExtService.instance.socketClient.keepOpen);
        // With the server gone, retries fail, the service stops, and a ReconnectWorker job is left
        // queued. The now-playing lines are cleared.
        server.stop();
        await("service stopped", () -> RoonExtService.instance == null);
        List<WorkInfo> work = WorkManager.getInstance(activity).getWorkInfosByTag(ReconnectWorker.TAG).get();
        assertFalse(work.isEmpty());
        assertEquals("", text(R.id.tv_line1));
    }

    @Test
    public void unansweredCommandIsFollowedByAZoneRefresh() throws Exception {
        // The zone starts paused instead of playing. After 1.5 s of quiet, only messages sent
        // after the skip are searched for a zone refresh.
        startServer("\"playing\"", "\"paused\"");
        chooseOutput("Study Receiver");
        host.waitFor(1500, () -> false);
        int before = server.getReceived().size();
        click(R.id.btn_skip_next);
        await("refresh", () -> server.getReceived().subList(before, server.getReceived().size()).stream()
                .anyMatch(m -> m.contains("\"get_zone\"")));
    }

    @Test
    public void disconnectFromOutputMenuStopsTheService() throws Exception {
        startServer();
        chooseOutput("Living Room Amp");
        click(R.id.btn_output_menu);
        clickMenu("Disconnect");
        // The menu action stops the service asynchronously, so the looper is drained before
        // checking that the instance is gone and the output label is reset.
        host.run();
        assertNull(RoonExtService.instance);
        assertEquals(activity.getString(R.string.no_output_selected), text(R.id.tv_output));
        assertEquals("", text(R.id.tv_line1));
    }
}
