/*
 * Checks transport, shuffle, repeat, radio and volume for a chosen output from four inputs: the
 * NowPlayingFragment buttons, the notification actions, media and volume keys delivered to the
 * service's MediaSession, and the volume slider. Each test starts the ExtensionServer, often with
 * edited zone data, calls choose, then acts and waits until screen, notification and received
 * messages agree. Sent commands are read back by parsing every received message as JSON, and
 * volumesSeen makes each volume wait demand a set_volumes newer than the last one awaited.
 */
package com.torlalor.macroon;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Transport, shuffle/repeat/radio and volume, from the screen, the notification and the keys. */
public class ControlsTest extends AppTest {
    /**
     * The now playing fragment of the current test, set by choose and used for its buttons.
     */
    private NowPlayingFragment screen;

    private void choose(String output) {
        // Seen before: the swipe hint (the queue issue's) would flip the pages while a test runs.
        host.app.getSharedPreferences("AppData", 0).edit().putBoolean("swipe_shown", true).commit();
        chooseOutput(output);
        screen = activity.findPrimaryFragment();
        // Waiting for at least two actions makes sure the zone's buttons are posted before a test
        // fires any.
        await("zone in the notification", () -> notification().actions.length >= 2);
    }

    private void tap(View button) {
        button.performClick();
        host.run();
    }

    /** The messages the stand-in received with this command. */
    private List<JsonObject> sent(String command) {
        List<JsonObject> list = new ArrayList<>();
        for (String text : server.getReceived()) {
            JsonObject o = JsonParser.parseString(text).getAsJsonObject();
            // Every received message must parse as a JSON object with a command field; one without
            // it fails here with an exception.
            if (command.equals(o.get("command").getAsString())) list.add(o);
        }
        return list;
    }

    private JsonObject lastVolume() {
        List<JsonObject> list = sent("set_volumes");
        // Reads the first entry of the set_volumes array in the latest such message, which holds
        // value and absolute.
        return list.isEmpty() ? null : list.get(list.size() - 1).getAsJsonArray("set_volumes").get(0).getAsJsonObject();
    }

    /**
     * How many set_volumes messages the last awaitVolumeSent consumed; starts at 0 for each test.
     */
    private int volumesSeen;

    /** Waits for a new set_volumes with this value. */
    private void awaitVolumeSent(float value, boolean absolute) {
        // Requiring more messages than volumesSeen stops an earlier message with the same value
        // from satisfying the wait, e.g. two downs in a row that both send -80.
        await("set_volumes " + value, () -> sent("set_volumes").size() > volumesSeen
                && lastVolume().get("value").getAsFloat() == value && lastVolume().get("absolute").getAsBoolean() == absolute);
        volumesSeen = sent("set_volumes").size();
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification, which these tests expect to be the media
        // notification.
        return shadowOf(nm).getAllNotifications().get(0);
    }

    private String title() {
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private Notification.Action action(String title) {
        for (Notification.Action a : notification().actions) if (title.equals(a.title.toString())) return a;
        return null;
    }

    /** A tap on a notification action: its PendingIntent sent, as the notification shade does. */
    private void fire(String title) throws Exception {
        Notification.Action a = action(title);
        if (a == null) fail("no notification action " + title);
        a.actionIntent.send();
        host.run();
    }

    /** What the system's media session service calls on the app's session (media and volume keys). */
    private void system(String method, Object... args) throws Exception {
        // Reaches the private callback stub of MediaSession through reflection, so key and volume
        // events enter the session the way the system delivers them.
        Field f = MediaSession.class.getDeclaredField("mCbStub");
        f.setAccessible(true);
        Object stub = f.get(RoonExtService.instance.mediaSession);
        // Every public method with that name is invoked with the given arguments, which must match
        // its parameter list exactly.
        for (Method m : stub.getClass().getMethods()) if (m.getName().equals(method)) m.invoke(stub, args);
        host.run();
    }

    private void mediaKey(int keyCode) throws Exception {
        // Each key is sent as a down then an up event; the tests expect one command per key, so
        // only one of the two may act.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
            system("onMediaButton", "com.android.systemui", 0, 0, intent, 0, null);
        }
    }

    private void volumeKey(int direction) throws Exception {
        system("onAdjustVolume", "com.android.systemui", 0, 0, direction);
    }

    private static int image(ImageButton button) {
        // Compares the resource id the drawable was created from, so icon checks need no bitmap
        // comparison.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    // ---- transport ----

    @Test
    public void screenButtonsPlaySkipAndPauseAndNextDimsAtTheLastTrack() throws Exception {
        startServer();
        choose("Kitchen Speaker");
        tap(screen.playPauseButton);
        // The kitchen zone starts paused, so the first tap plays and the icon turns to pause on
        // screen and in the notification.
        await("playing", () -> image(screen.playPauseButton) == R.drawable.ic_pause_white_48dp && action("Pause") != null);
        assertEquals("z-kitchen", sent("play").get(0).get("zone_id").getAsString());
        tap(screen.skipNextButton);
        await("second track", () -> "Brass Compass".equals(text(R.id.tv_line1)) && "Brass Compass".equals(title()));
        tap(screen.skipNextButton);
        // At the last track Next is dimmed to alpha 0.3 and shown with the disabled icon in the
        // notification; going back restores alpha 1.
        await("last track", () -> "Tin Roof Rain".equals(text(R.id.tv_line1)) && screen.skipNextButton.getAlpha() == 0.3f);
        assertEquals(R.drawable.ic_skip_next_black_disabled, action("Next").getIcon().getResId());
        tap(screen.skipPrevButton);
        await("back", () -> "Brass Compass".equals(text(R.id.tv_line1)) && screen.skipNextButton.getAlpha() == 1f);
        assertEquals(R.drawable.ic_skip_next_black, action("Next").getIcon().getResId());
        tap(screen.playPauseButton);
        await("paused", () -> image(screen.playPauseButton) == R.drawable.ic_play_arrow_white_48dp && action("Play") != null);
        // Two nexts, one prev and one pause: each tap sent exactly one command.
        assertEquals(2, sent("next").size());
        assertEquals(1, sent("prev").size());
        assertEquals(1, sent("pause").size());
    }

    @Test
    public void notificationActionsPausePlaySkipAndGoBack() throws Exception {
        startServer();
        choose("Living Room Amp");
        fire("Pause");
        await("paused", () -> action("Play") != null && image(screen.playPauseButton) == R.drawable.ic_play_arrow_white_48dp);
        fire("Play");
        await("playing", () -> action("Pause") != null);
        fire("Next");
        await("next track", () -> "Copper Sky".equals(title()) && "Copper Sky".equals(text(R.id.tv_line1)));
        fire("Prev");
        await("previous track", () -> "Morning Tide".equals(title()));
        // Each command carries the id of the chosen output's zone.
        for (String command : new String[] {"pause", "play", "next", "prev"})
            assertEquals(command, "z-living", sent(command).get(0).get("zone_id").getAsString());
    }

    @Test
    public void mediaKeysActOnKeyUp() throws Exception {
        startServer();
        choose("Living Room Amp");
        mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        await("paused", () -> action("Play") != null);
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        await("playing", () -> action("Pause") != null);
        mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        await("next track", () -> "Copper Sky".equals(text(R.id.tv_line1)));
        mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        await("previous track", () -> "Morning Tide".equals(text(R.id.tv_line1)));
        for (String command : new String[] {"pause", "play", "next", "prev"}) assertEquals(command, 1, sent(command).size());
    }

    // ---- shuffle, repeat, radio ----

    @Test
    public void shuffleRepeatAndRadioChangeSettingsAndTheButtonsFollow() throws Exception {
        startServer();
        choose("Living Room Amp");
        // Buttons show on at alpha 0.9 and off at 0.3; shuffle starts off.
        assertEquals(0.3f, screen.shuffleButton.getAlpha(), 0);
        tap(screen.shuffleButton);
        await("shuffle on", () -> screen.shuffleButton.getAlpha() == 0.9f);
        assertTrue(sent("change_settings").get(0).getAsJsonObject("settings_shuffle").get("shuffle").getAsBoolean());
        tap(screen.repeatButton);
        await("loop", () -> screen.repeatButton.getAlpha() == 0.9f && image(screen.repeatButton) == R.drawable.ic_repeat_white_24dp);
        tap(screen.repeatButton);
        await("loop one", () -> image(screen.repeatButton) == R.drawable.ic_repeat_one_white_24dp);
        tap(screen.repeatButton);
        await("loop off", () -> screen.repeatButton.getAlpha() == 0.3f && image(screen.repeatButton) == R.drawable.ic_repeat_white_24dp);
        // So far shuffle is index 0 and three loop changes are 1 to 3; the third, turning repeat
        // off, sends next, while the zone then reports disabled.
        assertEquals("next", sent("change_settings").get(3).getAsJsonObject("settings_loop").get("loop").getAsString());
        tap(screen.radioButton);
        await("radio off", () -> screen.radioButton.getAlpha() == 0.3f);
        // Radio starts on, so the fifth change_settings sends auto_radio false.
        assertFalse(sent("change_settings").get(4).getAsJsonObject("settings_radio").get("auto_radio").getAsBoolean());
        assertTrue(server.zoneJson("z-living").contains("\"settings\":{\"shuffle\":true,\"loop\":\"disabled\",\"auto_radio\":false}"));
    }

    // ---- volume ----

    @Test
    public void volumeButtonsStepOneStepWithinMinAndShowTheSlider() throws Exception {
        // Starts the living room at -79.5, one step above -80, the lowest value the test reaches.
        startServer("\"value\": -32", "\"value\": -79.5");
        choose("Living Room Amp");
        await("volume", () -> "-79.5".equals(text(R.id.tv_volume)));
        tap(screen.volUpButton);
        awaitVolumeSent(-79f, true);
        assertEquals("-79.0", text(R.id.tv_volume));
        assertEquals(View.VISIBLE, screen.volSliderFrame.getVisibility());
        assertEquals("-79.0", text(R.id.tv_vol_slider));
        assertEquals(12, screen.volSlider.getProgress()); // (-79 - -80) * 1000 / 80
        // Worked: down from -79 in 0.5 steps gives -79.5, then -80, then -80 again since it goes
        // no lower; the clamped tap still sends a message.
        for (float value : new float[] {-79.5f, -80f, -80f}) {
            tap(screen.volDownButton);
            awaitVolumeSent(value, true);
        }
        assertEquals("-80.0", text(R.id.tv_volume));
        assertEquals(0, screen.volSlider.getProgress());
    }

    @Test
    public void longPressRepeatsUpToTheHardLimitUntilRelease() throws Exception {
        startServer();
        choose("Living Room Amp");
        ImageButton up = screen.volUpButton;
        up.setPressed(true);
        up.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // 44 steps of 0.5 from -32
        // Holding up from -32 stops at -10 and goes no higher while the button stays pressed.
        assertEquals("-10.0", text(R.id.tv_volume));
        up.setPressed(false);
        tap(up); // the finger lifts: the long click did not consume the click
        awaitVolumeSent(-10f, true);
        host.waitFor(500, () -> false);
        int count = sent("set_volumes").size();
        assertTrue(count > 44);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        host.waitFor(500, () -> false);
        // Two more seconds add no message: the repeat stopped with the release and volumeAdjusting
        // is cleared.
        assertEquals(count, sent("set_volumes").size());
        assertFalse(screen.volumeAdjusting);
    }

    @Test
    public void sliderSetsAValueRoundedToTheStepAndJumpsStopAtTheSoftLimit() throws Exception {
        // Kitchen volume steps become 5 instead of 1.
        startServer("\"step\": 1,", "\"step\": 5,");
        choose("Kitchen Speaker");
        tap(screen.volUpButton);
        // Worked: from 35, one step of 5 gives 40.
        awaitVolumeSent(40f, true);
        drag(screen.volSlider, 0.33f); // about 33: down to the step below
        awaitVolumeSent(30f, true);
        assertEquals("30", text(R.id.tv_volume));
        // The slider follows the sent value: 30 shows as progress 300.
        assertEquals(300, screen.volSlider.getProgress());
        drag(screen.volSlider, 0.9f); // 90: over the hard limit (80) and a jump over the soft limit (60)
        awaitVolumeSent(60f, true);
        assertEquals("60", text(R.id.tv_vol_slider));
        tap(screen.volUpButton); // one step over the soft limit is allowed
        awaitVolumeSent(65f, true);
    }

    private void drag(SeekBar bar, float fraction) {
        // x is the fraction measured across the track inside the padding, so 0.5 lands mid-track
        // whatever the padding.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, bar.getHeight() / 2f, 0));
        host.run();
    }

    @Test
    public void volumeKeysGoThroughTheVolumeProviderWithinTheHardLimits() throws Exception {
        // Starts the kitchen at 79 with its lower hard limit raised to 78, so both limits are
        // reached within a few steps of 1.
        startServer("\"value\": 35", "\"value\": 79", "\"hard_limit_min\": 0", "\"hard_limit_min\": 78");
        choose("Kitchen Speaker");
        int[] keys = {AudioManager.ADJUST_RAISE, AudioManager.ADJUST_RAISE, AudioManager.ADJUST_LOWER, AudioManager.ADJUST_LOWER, AudioManager.ADJUST_LOWER};
        // Worked: 79 up to 80, held at 80, then 79, 78 and held at 78; a clamped key still sends a
        // set_volumes.
        float[] values = {80, 80, 79, 78, 78};
        for (int i = 0; i < keys.length; i++) {
            volumeKey(keys[i]);
            awaitVolumeSent(values[i], true);
        }
        assertEquals("78", text(R.id.tv_volume));
        // The session's volume provider holds the same value as the screen.
        assertEquals(78, RoonExtService.instance.volumeProvider.getCurrentVolume());
    }

    @Test
    public void incrementalOutputSendsPlusMinusOneAndAFixedOneIgnoresTheButtons() throws Exception {
        startServer();
        choose("Study Receiver");
        // An incremental output shows the vol_incremental label in place of a number.
        await("step label", () -> activity.getString(R.string.vol_incremental).equals(text(R.id.tv_volume)));
        tap(screen.volUpButton);
        // Relative steps: +1 and -1 with absolute false, from buttons and keys alike.
        awaitVolumeSent(1f, false);
        tap(screen.volDownButton);
        awaitVolumeSent(-1f, false);
        volumeKey(AudioManager.ADJUST_RAISE);
        awaitVolumeSent(1f, false);
        int count = sent("set_volumes").size();
        click(R.id.btn_output);
        clickMenu("Study DAC");
        // Switched while the last volume change is still pending: the new output's volume shows.
        await("fixed label", () -> activity.getString(R.string.vol_fixed).equals(text(R.id.tv_volume)));
        tap(screen.volUpButton); // (volume keys now go to the phone's own stream: the session plays locally)
        host.waitFor(500, () -> false);
        // On a fixed output the up button sends nothing, so the count taken before switching is
        // unchanged.
        assertEquals(count, sent("set_volumes").size());
    }

    @Test
    public void notificationSecondPageOffersVolumeDownAndUp() throws Exception {
        startServer();
        choose("Living Room Amp");
        fire("Next Page");
        List<String> titles = new ArrayList<>();
        for (Notification.Action a : notification().actions) titles.add(a.title.toString());
        assertEquals(List.of("Cancel", "Next Page", "Volume Down", "Pause", "Volume Up"), titles);
        fire("Volume Up");
        awaitVolumeSent(-31.5f, true);
        // Worked: -32 plus one 0.5 step is -31.5, which the notification title shows.
        assertEquals("-31.5", title());
        fire("Volume Down");
        awaitVolumeSent(-32f, true);
        assertEquals("-32.0", text(R.id.tv_volume));
        fire("Next Page");
        // Next Page on the second page returns to the first, where the third action is Prev again.
        assertEquals("Prev", notification().actions[2].title.toString());
    }
}
