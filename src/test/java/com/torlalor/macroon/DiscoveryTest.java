package com.torlalor.macroon;

import android.preference.PreferenceManager;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DiscoveryTest extends AppTest {
    private static final String TAG = "RoonDiscoveryService: ";

    /** The log written since the mark. */
    private static String logSince(String mark) {
        String log = DebugLog.getLog();
        return log.substring(log.lastIndexOf(mark));
    }

    @Test
    public void firstRunWithoutHostQueriesTheExtensionAndLogsItsAnswer() throws Exception {
        startServer();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().remove("pref_key_host_name")
                .putString(RoonDiscoveryService.PREF_KEY_DISCOVERY_PORT, String.valueOf(server.getUdpPort())).commit();
        DebugLog.log("DiscoveryTest", "mark-first-run");
        launch();
        String log = logSince("mark-first-run");
        assertTrue(log, log.contains(TAG + "receiving: addr = /127.0.0.1"));
        assertTrue(log, log.contains(TAG + "ParseSoodResponse: response header found"));
        assertTrue(log, log.contains(TAG + "ParseSoodResponse: key = name\n")
                && log.contains(TAG + "ParseSoodResponse: value = Macroon Stand-in Core\n"));
        assertTrue(log, log.contains(TAG + "ParseSoodResponse: value = " + server.getPort() + "\n"));
        assertTrue(log, log.contains(TAG + "ParseSoodResponse: done"));
    }

    private static byte[] answer(String header, String... keysAndValues) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header.getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            byte[] k = keysAndValues[i].getBytes(StandardCharsets.UTF_8), v = keysAndValues[i + 1].getBytes(StandardCharsets.UTF_8);
            out.write(k.length);
            out.writeBytes(k);
            out.write(v.length >> 8);
            out.write(v.length);
            out.writeBytes(v);
        }
        return out.toByteArray();
    }

    @Test
    public void parserReadsGoodAnswersAndStopsAtWrongHeaderOrTruncation() {
        RoonDiscoveryService service = new RoonDiscoveryService();
        String longName = "Core in the long hall ".repeat(10);
        byte[] good = answer("SOOD\u0002R", "name", longName, "http_port", "9100");
        DebugLog.log("DiscoveryTest", "mark-good");
        service.parseSoodResponse(good, good.length);
        String log = logSince("mark-good");
        assertTrue(log, log.contains(TAG + "ParseSoodResponse: value = " + longName + "\n")
                && log.contains(TAG + "ParseSoodResponse: value = 9100\n"));

        byte[] query = answer("SOOD\u0002Q", "name", "Core");
        DebugLog.log("DiscoveryTest", "mark-header");
        service.parseSoodResponse(query, query.length);
        log = logSince("mark-header");
        assertTrue(log, log.contains(TAG + "ParseSoodResponse: response header not found"));
        assertFalse(log, log.contains("key = "));

        byte[] cut = answer("SOOD\u0002R", "name", "Core", "http_port", "9100");
        DebugLog.log("DiscoveryTest", "mark-cut");
        service.parseSoodResponse(cut, cut.length - 2);
        log = logSince("mark-cut");
        assertTrue(log, log.contains("value = Core\n") && log.contains("key = http_port\n"));
        assertFalse(log, log.contains("value = 91"));
        assertTrue(log, log.endsWith(TAG + "ParseSoodResponse: done\n"));
    }
}
