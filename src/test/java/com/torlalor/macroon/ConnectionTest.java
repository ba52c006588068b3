/*
 * Runs the connection test button against a working ExtensionServer, a port with nothing
 * listening, and data the app must reject, checking the help text, the error dialog and the
 * connection_tested flag.
 */
package com.torlalor.macroon;

import org.junit.Test;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ConnectionTest extends AppTest {
    @Test
    public void connectionTestSucceedsAgainstTheExtension() throws Exception {
        startServer();
        launch();
        click(R.id.btn_test_connection);
        await("connection test", () -> DebugLog.getAppPreferences(activity).getBoolean("connection_tested", false));
        assertEquals(activity.getString(R.string.help_almost_done), text(R.id.tv_help));
        // The connection test does not leave the service running.
        assertFalse(RoonExtService.isRunning);
    }

    @Test
    public void connectionTestWithNothingListeningShowsReasonAndCode() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket closes when the try block ends, leaving a port with nothing on it, so the
            // attempt is refused.
            port = socket.getLocalPort();
        }
        host.server("127.0.0.1", port);
        launch();
        click(R.id.btn_test_connection);
        await("error dialog", () -> !dialogMessage().isEmpty());
        assertEquals("Connection refused (-1)", dialogMessage());
        assertFalse(DebugLog.getAppPreferences(activity).getBoolean("connection_tested", false));
    }

    @Test
    public void foreignExtensionOrBadVersionIsAnInvalidProtocol() throws Exception {
        for (String[] change : new String[][] {{"com.example.macroon.standin", "org.example.other"}, {"\"1.1.2\"", "\"1.x\""}}) {
            startServer(change);
            launch();
            click(R.id.btn_test_connection);
            await("error dialog", () -> !dialogMessage().isEmpty());
            assertEquals("Invalid Protocol (-101)", dialogMessage());
            controller.pause().stop().destroy();
            server.stop();
            // Each round tears down its activity and server and clears the recorded dialogs;
            // otherwise the second round could read the first round's dialog.
            org.robolectric.shadows.ShadowDialog.reset();
        }
    }
}
