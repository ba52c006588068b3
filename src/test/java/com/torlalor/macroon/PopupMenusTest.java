/*
 * Drives the app's popup menus end to end against the test server: output, zone and library menus,
 * macros, sleep timers, zone icons and the main menu. Each test starts the server, chooses an
 * output, opens a popup by clicking its button, and waits for a row label to appear in
 * MenuPopup.current. It then checks the JSON commands the app sent, the stored preferences, and
 * what the screen, notification or toasts show. Dimmed rows are recognised by their alpha of 0.4
 * against 1 for active rows. The last test starts the server with an older extension version and
 * expects update dialogs instead of menus.
 */
package com.torlalor.macroon;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PopupMenusTest extends AppTest {
    /** The last message the app sent with this command, or null. */
    private JsonObject sent(String command) {
        // Messages are scanned in order and the last match wins. A snapshot array is taken so that
        // messages arriving meanwhile cannot break the loop. Every message must be a JSON object
        // with a command field.
        JsonObject last = null;
        for (String s : server.getReceived().toArray(new String[0])) {
            JsonObject o = JsonParser.parseString(s).getAsJsonObject();
            if (command.equals(o.get("command").getAsString())) last = o;
        }
        return last;
    }

    private void awaitSent(String command) {
        await(command + " sent", () -> sent(command) != null);
    }

    /** Opens a popup by clicking the view and waits for the row to show. */
    private void openMenu(View button, String row) {
        // Cleared first, so awaitMenu waits for the new popup rather than matching one that is
        // still set from earlier.
        MenuPopup.current = null;
        button.performClick();
        awaitMenu(row);
    }

    private void awaitMenu(String row) {
        await("menu row " + row, () -> MenuPopup.current != null && find(MenuPopup.current.contentView, row) != null);
    }

    private View row(String label) {
        View row = find(MenuPopup.current.contentView, label);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        return row;
    }

    private View button(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void outputMenuStandbyOnlyWhereTheSourceControlSupportsIt() throws Exception {
        startServer();
        chooseOutput("Living Room Amp");
        openMenu(button(R.id.btn_output_menu), "Standby");
        // Full alpha means the row is active, because this output's source control supports
        // standby.
        assertEquals(1f, row("Standby").getAlpha(), 0f);
        clickMenu("Standby");
        awaitSent("standby");
        assertEquals("o-living", sent("standby").get("output_id").getAsString());

        openMenu(button(R.id.btn_output), "Kitchen Speaker");
        clickMenu("Kitchen Speaker");
        await("kitchen", () -> "Kitchen Speaker".equals(text(R.id.tv_output)));
        // Cleared so that the check below sees only what this click sends.
        server.getReceived().clear();
        openMenu(button(R.id.btn_output_menu), "Standby");
        assertEquals(0.4f, row("Standby").getAlpha(), 0f);
        clickMenu("Standby");
        // The dimmed row on the kitchen output sends no standby command when clicked.
        assertNull(sent("standby"));
    }

    @Test
    public void chosenZoneIconIsStoredPerOutputAndShownOnButtonAndNotification() throws Exception {
        startServer();
        chooseOutput("Living Room Amp");
        openMenu(button(R.id.btn_output_menu), "Change icon");
        clickMenu("Change icon");
        awaitMenu("Default icon");
        MenuPopup.current.contentView.findViewById(R.id.menu_item_zone_radio_24).performClick();
        host.run();
        // The chosen icon is stored in AppData under the output id plus "_icon".
        assertEquals("icon_radio", activity.getSharedPreferences("AppData", 0).getString("o-living_icon", null));
        assertEquals(R.drawable.zone_radio_24, shadowOf(((ImageView) button(R.id.btn_output)).getDrawable()).getCreatedFromResId());
        // The foreground notification's small icon follows the chosen icon too, and goes back to
        // the default notify icon once the choice is removed.
        assertEquals(R.drawable.zone_radio_24, notification().getSmallIcon().getResId());

        openMenu(button(R.id.btn_output_menu), "Change icon");
        clickMenu("Change icon");
        awaitMenu("Default icon");
        clickMenu("Default icon");
        assertFalse(activity.getSharedPreferences("AppData", 0).contains("o-living_icon"));
        assertEquals(R.drawable.notify, notification().getSmallIcon().getResId());
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Assumes that the app's notification is the first one posted.
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void disconnectStopsTheServiceAndForgetsTheOutput() throws Exception {
        startServer();
        chooseOutput("Living Room Amp");
        openMenu(button(R.id.btn_output_menu), "Disconnect");
        clickMenu("Disconnect");
        // The service's static instance becomes null only once the service has been destroyed.
        await("service stopped", () -> RoonExtService.instance == null);
        assertEquals(activity.getString(R.string.no_output_selected), text(R.id.tv_output));
        assertFalse(activity.getSharedPreferences("AppData", 0).contains("current_output_id"));
        assertFalse(activity.getSharedPreferences("AppData", 0).contains("restore_output_id"));
    }

    @Test
    public void sleepTimerPresetWithStandbyCountsDownAndCancels() throws Exception {
        startServer();
        chooseOutput("Living Room Amp");
        openMenu(button(R.id.btn_output_menu), "Sleep timer");
        clickMenu("Sleep timer");
        awaitMenu("30 minutes");
        // With no timer running, the cancel row starts out dimmed.
        assertEquals(0.4f, row("Cancel timer").getAlpha(), 0f);
        clickMenu("Standby at the end");
        clickMenu("Fade out");
        // Taken just before the click, so the expected end time can be computed from it.
        long before = System.currentTimeMillis();
        clickMenu("30 minutes");
        awaitSent("set_timer");
        JsonObject timer = sent("set_timer").getAsJsonObject("sleep_timer");
        // With both options ticked, the sent end time must be 30 s short of the 30-minute mark,
        // within 5 s: before + 1,800,000 - 30,000 ms.
        assertTrue(Math.abs(before + 30 * 60000L - 30000L - timer.get("time").getAsLong()) < 5000);
        assertTrue(timer.get("standby").getAsBoolean());
        assertTrue(timer.get("fadeout").getAsBoolean());
        assertEquals(activity.getString(R.string.sleep_timer_set), ShadowToast.getTextOfLatestToast());
        await("timer in zone", () -> RoonExtService.instance.getSleepTimerRemaining() > 0);

        openMenu(button(R.id.btn_output_menu), "Standby");
        TextView countdown = MenuPopup.current.contentView.findViewById(R.id.tv_menu_item_sleep_timer);
        // Shows the remaining time as hh:mm:ss; depending on the timing it may already read 29
        // minutes.
        assertTrue(countdown.getText().toString(), countdown.getText().toString().matches("00:(29|30):\\d\\d"));
        String first = countdown.getText().toString();
        // Confirms the countdown keeps updating while the menu stays open.
        await("countdown ticks", () -> !first.equals(countdown.getText().toString()));

        MenuPopup.current.contentView.findViewById(R.id.menu_item_sleep_timer).performClick();
        awaitMenu("Cancel timer");
        assertEquals(1f, row("Cancel timer").getAlpha(), 0f);
        ImageView fadeOut = MenuPopup.current.contentView.findViewById(R.id.iv_checkbox_fadeout);
        assertEquals(R.drawable.baseline_check_box_white_24, shadowOf(fadeOut.getDrawable()).getCreatedFromResId());
        server.getReceived().clear();
        clickMenu("Cancel timer");
        awaitSent("set_timer");
        // An end time of 0 cancels the timer.
        assertEquals(0, sent("set_timer").getAsJsonObject("sleep_timer").get("time").getAsLong());
        assertEquals(activity.getString(R.string.sleep_timer_canceled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customSleepTimerKeepsDialogOnBadInputAndRemembersTheNumber() throws Exception {
        startServer();
        chooseOutput("Living Room Amp");
        AlertDialog dialog = openCustomDialog();
        EditText input = dialog.findViewById(R.id.edit_something);
        // Empty, non-numeric and zero inputs are all rejected, and the dialog stays open after
        // each one.
        for (String bad : new String[] {"", "ten", "0"}) {
            input.setText(bad);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.run();
            assertTrue(dialog.isShowing());
        }
        assertNull(sent("set_timer"));
        long before = System.currentTimeMillis();
        input.setText("25");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        assertFalse(dialog.isShowing());
        awaitSent("set_timer");
        // A custom timer sends exactly now plus the minutes, with no 30 s offset.
        assertTrue(Math.abs(before + 25 * 60000L - sent("set_timer").getAsJsonObject("sleep_timer").get("time").getAsLong()) < 5000);

        dialog = openCustomDialog();
        // Reopening the dialog fills in the last accepted number.
        assertEquals("25", ((EditText) dialog.findViewById(R.id.edit_something)).getText().toString());
    }

    private AlertDialog openCustomDialog() {
        // Reset so that getLatestDialog can only return a dialog opened after this point.
        ShadowDialog.reset();
        openMenu(button(R.id.btn_output_menu), "Change icon");
        // The sleep timer row sits in the output menu's content view and opens its submenu from
        // there.
        MenuPopup.current.contentView.findViewById(R.id.menu_item_sleep_timer).performClick();
        awaitMenu("Custom...");
        clickMenu("Custom...");
        await("custom dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void transferZoneListsOtherZonesOutputsAndSwitchesToTheChosenOne() throws Exception {
        startServer();
        chooseOutput("Living Room Amp");
        openMenu(button(R.id.btn_transfer_zone), "Kitchen Speaker");
        assertNotNull(find(MenuPopup.current.contentView, "Study DAC"));
        // The current output is left out of the transfer list.
        assertNull(find(MenuPopup.current.contentView, "Living Room Amp"));
        clickMenu("Kitchen Speaker");
        awaitSent("transfer_zone");
        JsonObject transfer = sent("transfer_zone");
        // Joins source and destination so that a single comparison checks both zone ids.
        assertEquals("z-living>z-kitchen", transfer.get("zone_id").getAsString() + ">" + transfer.get("zone_id_dest").getAsString());
        await("now on kitchen", () -> "Kitchen Speaker".equals(text(R.id.tv_output)));
    }

    @Test
    public void libraryPlaysARadioStationAndAPlaylistAction() throws Exception {
        startServer();
        chooseOutput("Living Room Amp");
        openMenu(activity.radioButton, "Internet radio");
        clickMenu("Internet radio");
        awaitMenu("Metro Jazz 24");
        clickMenu("Metro Jazz 24");
        // Playback is confirmed by the server's zone state, not by the app's screen.
        await("station playing", () -> server.zoneJson("z-living").contains("\"line1\":\"Metro Jazz 24\""));

        openMenu(activity.radioButton, "Playlists");
        clickMenu("Playlists");
        awaitMenu("Workout Mix");
        clickMenu("Workout Mix");
        awaitMenu("Play Now");
        // The header of the playlist's action menu names the chosen playlist.
        assertEquals("Workout Mix", ((TextView) MenuPopup.current.contentView.findViewById(R.id.tv_menu_header)).getText().toString());
        clickMenu("Play Now");
        await("playlist playing", () -> server.zoneJson("z-living").contains("\"line1\":\"Pulse Runner\""));
    }

    @Test
    public void macrosAreListedAndTheChosenOneRuns() throws Exception {
        startServer();
        chooseOutput("Living Room Amp");
        openMenu(button(R.id.btn_macros), "All Off");
        assertNotNull(find(MenuPopup.current.contentView, "Evening Mood"));
        clickMenu("All Off");
        awaitSent("run_macro");
        assertEquals("macro-alloff", sent("run_macro").get("macro_id").getAsString());
        await("living room paused", () -> server.zoneJson("z-living").contains("\"state\":\"paused\""));
    }

    @Test
    public void mainMenuOpensSettingsDebugLogRestartAndAbout() throws Exception {
        startServer();
        chooseOutput("Living Room Amp");
        // The main menu button is located through find with the label Menu.
        View menuButton = find(activity.getWindow().getDecorView(), "Menu");

        openMenu(menuButton, "Settings");
        clickMenu("Settings");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), intent.getComponent().getClassName());
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
        host.run();
        // The settings fragment is looked up by the tag the activity uses when adding it.
        PreferenceFragment fragment = (PreferenceFragment) prefs.getFragmentManager().findFragmentByTag("tagPrefsActivity");
        assertEquals("127.0.0.1", fragment.findPreference("pref_key_host_name").getSummary());
        assertEquals(String.valueOf(server.getPort()), fragment.findPreference("pref_key_host_port").getSummary());
        // Writing the preferences directly must update the shown summaries while the screen is
        // open.
        host.server("music.local", 9200);
        assertEquals("music.local", fragment.findPreference("pref_key_host_name").getSummary());
        assertEquals("9200", fragment.findPreference("pref_key_host_port").getSummary());
        clickPreference(fragment, "pref_key_open_battery");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(prefs).getNextStartedActivity().getAction());
        clickPreference(fragment, "pref_key_open_app_info");
        Intent appInfo = shadowOf(prefs).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.getAction());
        // App info opens for this package, given as a package: URI.
        assertEquals("package:" + activity.getPackageName(), appInfo.getDataString());

        openMenu(menuButton, "Send debug log");
        clickMenu("Send debug log");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared debug log already contains the click that asked for it.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("clicked on: send debug log"));

        openMenu(menuButton, "Restart extension");
        assertEquals(1f, row("Restart extension").getAlpha(), 0f);
        clickMenu("Restart extension");
        awaitSent("restart");

        openMenu(menuButton, "About");
        clickMenu("About");
        intent = shadowOf(activity).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("macro.on\nExtension version 1.1.2", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        // A resolvable browser activity is registered so that the privacy link's click has an
        // activity to start.
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/macroon/privacy_policy.html"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.browser";
        info.activityInfo.name = "Browser";
        shadowOf(about.getPackageManager()).addResolveInfoForIntent(browser, info);
        find(about.getWindow().getDecorView(), "Privacy statement").performClick();
        assertEquals(browser.getData(), shadowOf(about).getNextStartedActivity().getData());
    }

    /** A tap on the preference's row in the settings list. */
    private void clickPreference(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        Preference pref = fragment.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passes the position as the item id too; only the row whose adapter item is this
            // preference is clicked.
            if (list.getAdapter().getItem(i) == pref) list.performItemClick(null, i, i);
        }
    }

    @Test
    public void oldExtensionGetsTheUpdateDialogInsteadOfMenus() throws Exception {
        startServer("\"1.1.2\"", "\"0.9.9\"");
        chooseOutput("Living Room Amp");
        // The update reminder appears without any click once an output is chosen.
        await("update reminder", () -> activity.getString(R.string.roonext_update_available).equals(dialogMessage()));
        String update = activity.getString(R.string.please_update_extension);
        openMenu(find(activity.getWindow().getDecorView(), "Menu"), "Restart extension");
        // Restart stays listed but is dimmed for the old extension.
        assertEquals(0.4f, row("Restart extension").getAlpha(), 0f);
        // Dismissed so that the next clicks do not land on this popup.
        MenuPopup.current.popupWindow.dismiss();

        // These buttons open no popup at all; each shows the update dialog instead.
        for (View button : new View[] {activity.radioButton, button(R.id.btn_macros)}) {
            ShadowDialog.reset();
            MenuPopup.current = null;
            button.performClick();
            host.run();
            assertEquals(update, dialogMessage());
            assertNull(MenuPopup.current);
        }
        ShadowDialog.reset();
        // The transfer menu still lists zones, but choosing one shows the update dialog.
        openMenu(button(R.id.btn_transfer_zone), "Kitchen Speaker");
        clickMenu("Kitchen Speaker");
        assertEquals(update, dialogMessage());
        ShadowDialog.reset();
        openMenu(button(R.id.btn_output_menu), "Sleep timer");
        clickMenu("Sleep timer");
        await("update dialog", () -> update.equals(dialogMessage()));
        // None of the blocked actions reached the server.
        assertNull(sent("get_macros"));
        assertNull(sent("browse_and_load"));
        assertNull(sent("transfer_zone"));
    }
}
