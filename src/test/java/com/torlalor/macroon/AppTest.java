/*
 * Base for end-to-end tests: subclasses start an ExtensionServer with edited data, launch
 * MainActivity, drive it through clicks and menu rows, and wait on conditions that read the
 * activity, the service and the prefs. The fields are per test: startServer fills server and
 * points host at it, launch fills controller and activity, and the view helpers need launch to
 * have run first. After each test the running RoonExtService is disconnected before the server is
 * stopped.
 */
package com.torlalor.macroon;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import extension.ExtensionServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Runs the app in its host against the extension stand-in, as a user would drive it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeptWorkJobScheduler.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected final Host host = new Host();
    protected ExtensionServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** Starts the stand-in on a free loopback port, with its data changed by the replacements. */
    protected ExtensionServer startServer(String... replacements) throws Exception {
        String data = new String(ExtensionServer.openDefaultData().readAllBytes(), StandardCharsets.UTF_8);
        // Replacements are read as pairs, old then new, and String.replace changes every
        // occurrence; startServer("a", "b", "c", "d") turns each a into b and then each c into d,
        // so a later pair also sees the result of an earlier one. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < replacements.length; i += 2) data = data.replace(replacements[i], replacements[i + 1]);
        InputStream in = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
        // Port 0 in the address asks for any free port, so getPort is read only after start and
        // that port is what host.server is given.
        server = new ExtensionServer(new InetSocketAddress("127.0.0.1", 0), 0, in);
        server.start();
        host.server("127.0.0.1", server.getPort());
        return server;
    }

    @After
    public void stopServer() {
        // RoonExtService.instance is static and outlives the test, so its connection is closed
        // here before the server goes away.
        if (RoonExtService.instance != null) RoonExtService.instance.disconnect();
        if (server != null) server.stop();
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        host.run();
        return activity;
    }

    protected void await(String what, BooleanSupplier condition) {
        // On a timeout the debug log is printed to help read the failure; the assertion then
        // checks the condition once more, so a condition that turned true just after the wait
        // still passes.
        if (!host.waitFor(8000, condition)) System.out.println(DebugLog.getLog());
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /** Connection test, then the output selector, then the output: the first steps of a new user. */
    protected void chooseOutput(String name) {
        launch();
        click(R.id.btn_test_connection);
        await("connection test", () -> DebugLog.getAppPreferences(activity).getBoolean("connection_tested", false));
        click(R.id.btn_output);
        await("output selector", () -> MenuPopup.current != null && find(MenuPopup.current.contentView, name) != null);
        clickMenu(name);
        await("now playing", () -> RoonExtService.instance != null && RoonExtService.instance.currentZone != null
                && name.equals(text(R.id.tv_output)));
    }

    protected void clickMenu(String label) {
        View row = find(MenuPopup.current.contentView, label);
        assertNotNull("menu row " + label, row);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        host.run();
    }

    /** The text of a view of the activity or, when the pager has detached it, of now playing. */
    protected String text(int id) {
        View view = activity.findViewById(id);
        if (view == null) view = activity.findPrimaryFragment().getView().findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The message of the dialog shown last, or "". */
    protected String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    protected static View find(View view, String text) {
        // Depth-first, checking a view before its children, so the first matching TextView in
        // layout order wins when a label appears twice.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
