/*
 * Runs one WebSocket session for the extension service. connect builds a client, optionally starts
 * a timeout watcher thread and blocks in connectBlocking. It then either closes at once or polls
 * until the client reports CLOSED. Incoming text is parsed with Gson into SocketMessageIn and
 * posted to the main looper as a RoonMessageTask, and opening and finishing a session post
 * ActionRunnable tasks there as well. socketLock guards the socket field, which connect clears at
 * teardown while send and disconnect take the same lock.
 */
package com.torlalor.macroon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import ui.ActionRunnable;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens a WebSocket to the host and port stored in the default shared preferences. When the
 * connection is kept open, the thread blocks until the socket is closed.
 */
public final class RoonWebSocketThread extends Thread {

    /**
     * Held when connect closes and clears socket, and also by send and disconnect, so those two
     * see either the live client or null.
     */
    public final Object socketLock = new Object();

    public RoonWebSocketClient socket;
    public Context context;
    public RoonExtService service;
    public boolean noTimeout;
    /**
     * Timeout watcher for a connect call; it is created only when noTimeout is false.
     */
    public Thread waitThread = null;
    /**
     * Set true once a connection is held open; nothing in this class sets it back.
     */
    public boolean keepOpen = false;
    /**
     * Written by the client's onClose, together with closeReason.
     */
    public int closeCode = 0;
    public String closeReason = "";

    @Override
    public final void run() {
        // The thread's own session keeps the socket open and allows 2500 ms for connecting unless
        // noTimeout is set.
        connect(false, 2500L);
    }

    public RoonWebSocketThread(Context context, RoonExtService service, boolean noTimeout) {
        this.context = context;
        this.service = service;
        this.noTimeout = noTimeout;
    }

    /**
     * Returns whether connectBlocking succeeded. With closeAfterConnect true it works as a
     * reachability probe: messages are only logged, and the socket is closed as soon as the
     * attempt ends. Host and port are read again from preferences on each call, and the port
     * defaults to 8090.
     */
    public final boolean connect(boolean closeAfterConnect, long timeout) {
        DebugLog.log("RoonWebSocketThread", "close_after_connect = " + closeAfterConnect);
        String roon_host_name = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_host_name", "");
        String roon_host_port = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_host_port", "8090");
        boolean connected = false;

        try {
            // Captured before the client exists, so the timeout watcher is given the thread that
            // will block in connectBlocking.
            Thread origThread = Thread.currentThread();
            URI wsUri = new URI("ws://" + roon_host_name + ":" + roon_host_port);
            socket = new RoonWebSocketClient(wsUri) {

                @Override
                public final void onMessage(String message) {
                    if (closeAfterConnect) {
                        DebugLog.log("RoonWebSocketThread", "WS: onMessage...");
                    } else {
                        try {
                            // A message whose parse throws JsonParseException is dropped, and nothing is
                            // posted for it.
                            SocketMessageIn msg = new Gson().fromJson(message, SocketMessageIn.class);
                            DebugLog.log("RoonWebSocketThread", "WS: onMessage: timestamp = " + msg.timestamp + " (" + System.currentTimeMillis() + ")");
                            if (msg.zones != null) {
                                for (RoonObj.Zone zone : msg.zones) {
                                    String zoneStr = new Gson().toJson(zone);
                                    DebugLog.log("RoonWebSocketThread", "WS: onMessage: zone = " + zoneStr);
                                }
                            }
                            if (service != null) {
                                Handler handler = new Handler(Looper.getMainLooper());
                                // Here this is the client, not the thread; posted tasks reach the
                                // thread through the client's thread field.
                                handler.post(new RoonMessageTask(this, msg, 0));
                            }
                        } catch (JsonParseException ignored) {
                        }
                    }
                }

                @Override
                public final void onError(Exception error) {
                    DebugLog.log("RoonWebSocketThread", "WS: onError: " + error.getMessage());
                }
            };

            if (!noTimeout) {
                waitThread = new Thread(new ThreadTimeoutCanceller(this, timeout, origThread));
                waitThread.start();
            }

            try {
                // An interrupt while waiting is only logged, and connected stays false.
                connected = socket.connectBlocking();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (waitThread != null) {
                // Interrupted as soon as the attempt ends, whether or not it connected.
                waitThread.interrupt();
            }
            DebugLog.log("RoonWebSocketThread", "WS: connected = " + connected);

            if (connected && !closeAfterConnect) {
                keepOpen = true;
                // poll every 3 s until the socket is closed
                while (socket.getReadyState() != ReadyState.CLOSED) {
                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Clearing socket under the lock turns later send and disconnect calls into
                // no-ops.
                synchronized(socketLock) {
                    socket.close();
                    socket = null;
                }
            } else {
                synchronized(socketLock) {
                    socket.close();
                    socket = null;
                }
            }
            // Posted as mode 2 after every session that got past URI parsing, connected or not; a
            // malformed URI skips this and returns false.
            if (this.service != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new ActionRunnable(this, 2));
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        DebugLog.log("RoonWebSocketThread", "done");
        return connected;
    }

    /**
     * Only closes the client; the socket field is cleared by connect's teardown.
     */
    public final void disconnect() {
        synchronized(socketLock) {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Serializes the message to JSON with Gson and sends it while holding socketLock; it does
     * nothing once socket has been cleared.
     */
    public final void send(SocketMessageOut message) {
        synchronized(socketLock) {
            if (socket != null) {
                String data = new Gson().toJson(message);
                DebugLog.log("RoonWebSocketThread", "send: " + data);
                try {
                    socket.send(data);
                } catch (WebsocketNotConnectedException e) {
                    // socketLock is still held here, and Java monitors are reentrant, so
                    // disconnect can enter the same lock.
                    disconnect();
                }
            }
        }
    }

    /**
     * Asks the extension for the current zone, so the state after a burst of commands is fresh.
     */
    public final void flush() {
        RoonExtService service = this.service;
        // Does nothing without a service or a current zone.
        if (service != null && service.currentZone != null) {
            SocketMessageOut msg = new SocketMessageOut();
            msg.command = "get_zone";
            msg.zone_id = service.currentZone.zone_id;
            send(msg);
        }
    }

    /**
     * The client of one connection attempt. Opening posts the connected callback; closing records
     * the close code and reason for the disconnect that follows.
     */
    public abstract class RoonWebSocketClient extends WebSocketClient {
        /**
         * Lets tasks that are handed the client, such as RoonMessageTask and ActionRunnable, reach
         * the enclosing thread.
         */
        public final RoonWebSocketThread thread = RoonWebSocketThread.this;

        public RoonWebSocketClient(URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            DebugLog.log("RoonWebSocketThread", "WS: onOpen");
            if (service != null) {
                // Posted with the client as mode 3, only when a service is attached.
                new Handler(Looper.getMainLooper()).post(new ActionRunnable(this, 3));
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            DebugLog.log("RoonWebSocketThread", "WS: onClose: code = " + code + ", reason = " + reason);
            // Stored in the enclosing thread's fields without taking socketLock.
            closeCode = code;
            closeReason = reason;
        }
    }
}
