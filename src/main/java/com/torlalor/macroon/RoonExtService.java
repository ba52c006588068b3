/*
 * Runs as a foreground service that keeps one socket client thread open to a music server, follows
 * the zone holding the selected output, and mirrors that zone into a media session, an ongoing
 * notification and, when it exists, the main activity. An ACTION_START_FOREGROUND_SERVICE intent
 * sets up the session, the first notification and the socket thread, ACTION_CHECK_CONNECTION sends
 * keep-alives and ACTION_STOP_FOREGROUND_SERVICE tears everything down. Zone updates go through
 * onZonesChanged, which swaps currentZone, refreshes the activity, rebuilds the notification and
 * requests new album art. switchToOutput installs the volume provider and media callbacks; each
 * playback or volume command sends a message and then arms a 1 s refresh timer and, for volume, a
 * 2.5 s poll. The static isRunning and instance fields expose the single live service, and release
 * clears all of this state again.
 */
package com.torlalor.macroon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.MediaMetadata;
import android.media.VolumeProvider;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.torlalor.macroon.RoonObj.BrowseOptionsBase;
import com.torlalor.macroon.RoonObj.NowPlaying;
import com.torlalor.macroon.RoonObj.Output;
import com.torlalor.macroon.RoonObj.QueueItem;
import com.torlalor.macroon.RoonObj.SetVolume;
import com.torlalor.macroon.RoonObj.Settings;
import com.torlalor.macroon.RoonObj.SleepTimer;
import com.torlalor.macroon.RoonObj.Volume;
import com.torlalor.macroon.RoonObj.Zone;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Locale;

import icons.IconResolver;
import androidx.core.app.JobIntentService;

/**
 * Started only, never bound, since onBind returns null; all work runs through onStartCommand
 * intents and the public methods below.
 */
public final class RoonExtService extends Service {
    /**
     * Set true when the first start intent is handled and false at the end of release; while true,
     * further start intents skip setup, so a second socket thread or media session is never
     * created.
     */
    public static boolean isRunning = false;
    /**
     * Static handle to the running service, set together with isRunning and cleared in release;
     * disconnect checks it to decide whether there is live state to push to the activity.
     */
    public static RoonExtService instance = null;

    /**
     * Null before start and after release, so every sender checks it before sending; release and
     * requestImage read and write it while holding lock.
     */
    public RoonWebSocketThread socketClient = null;

    /**
     * Maps an image key to its bitmap; requestQueueImages stores a null value as an in-flight
     * marker, so containsKey turns true at request time and the same key is not requested twice.
     */
    public static HashMap<String, Bitmap> imageCache = new HashMap<>();

    private final static String NOTIFICATION_CHANNEL_ID = "com.torlalor.macroon.channel_id.1";
    /**
     * The same id is used by startForeground, notify and cancel, so every rebuild replaces the one
     * ongoing notification instead of adding a new one.
     */
    private final static int NOTIFICATION_ID = 13956;
    /**
     * Each Handler and ServiceActionTask pair below is null while its timer is idle; the cancel
     * methods remove the pending callback and null both, so a non-null handler means a task is
     * queued.
     */
    public Handler pollHandler;
    public ServiceActionTask pollTask;
    public Handler commandHandler;
    public ServiceActionTask commandTask;
    /**
     * Time the refresh timer was first armed; scheduleRefresh does not reset it on re-arming, so
     * cancelCommandTimer logs the time since the first command of a burst.
     */
    public long commandStartTime;
    public Handler volumeHandler;
    public ServiceActionTask volumeTask;
    public Handler messageHandler;
    public ServiceActionTask messageTask;
    public boolean testConnection = false;
    /**
     * Read by disconnect; a code of 0 together with an empty or null reason means no error dialog
     * is shown.
     */
    public int disconnectCode = 0;
    public String disconnectReason = "";

    /**
     * The selected output; the zone is found by scanning zones for an output with this id, so
     * several outputs of one zone share the same currentZone.
     */
    public String              outputId;
    public Zone[]              zones;
    public Zone                currentZone;
    /**
     * True only when switchToOutput found a "number" or "db" volume with min different from max
     * and a positive step; otherwise volume changes are sent as relative steps of plus or minus
     * one.
     */
    public boolean             volumeAbsolute = false;
    /**
     * In absolute mode the last value sent to the server; in relative mode the last step sent, 1
     * or -1.
     */
    public float               volumeLevel;
    /**
     * pendingImageKey is the key of the last image requested with tag "notification"; pendingArt
     * is nulled when that request goes out, and onZonesChanged moves it into albumArt once the
     * zone's image key matches it.
     */
    public Bitmap              pendingArt;
    public String              pendingImageKey;
    public VolumeProvider      volumeProvider = null;
    public MediaSession         mediaSession = null;
    public Notification.MediaStyle mediaStyle = null;
    public boolean wasPlaying = false;
    /**
     * Decoded once at start and used whenever albumArt is null, so the notification and session
     * metadata always carry some bitmap.
     */
    public Bitmap defaultArt = null;
    public Bitmap albumArt = null;
    public String albumArtKey = null;

    public int retryCount = 0;

    public boolean dirtyFlag = false;

    /**
     * Compared with 1280 to allow keep-alive messages and the end-of-track alarm; the default of 0
     * leaves both off.
     */
    public int extensionVersion = 0;

    /**
     * -1 means not yet read; buildNotification loads it from preferences modulo 2, for example a
     * stored 3 gives 1. Page 0 shows Cycle, Prev and Next, page 1 shows Cancel, Volume Down and
     * Volume Up.
     */
    public int commandPage = -1;
    /**
     * Set by showMessage; while overrideTitle is non-null it replaces the track lines in the
     * notification and the title and artist in the session metadata.
     */
    public String overrideTitle = null;
    public String overrideText = null;
    /**
     * Reset to null by switchToOutput; item 0 is compared with the now-playing track in
     * isQueueStale to tell whether the queue still includes the current track.
     */
    public QueueItem[] queue;

    public Handler reconnectHandler;
    public ServiceActionTask reconnectTask;
    public int maxQueueItems;

    /**
     * True from the moment a volume change is sent; while true the server's volume is not pushed
     * to the activity or the provider, and volumeLevel rather than the server value is the base
     * for the next step, so quick presses add up.
     */
    public boolean volumeDirty = false;
    public boolean queueRequested = false;

    /**
     * Guards socketClient in release and requestImage, which can be reached from other threads.
     */
    public final Object lock = new Object();

    @Override
    public final void onCreate() {
        DebugLog.log("RoonExtService", "onCreate...");

        super.onCreate();
    }

    /**
     * release runs before super.onDestroy so the socket, alarms, timers, session and notification
     * are gone before the service is finished.
     */
    @Override
    public final void onDestroy() {
        DebugLog.log("RoonExtService", "onDestroy...");

        release();

        super.onDestroy();
    }

    /**
     * Returning null means clients cannot bind; the service is controlled only by start intents
     * and the static instance.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * When the app's task is removed, the output id is handed to DebugLog.backupOutputId and then
     * disconnect stops the service.
     */
    @Override
    public final void onTaskRemoved(Intent intent) {
        DebugLog.log("RoonExtService", "onTaskRemoved...");

        super.onTaskRemoved(intent);

        DebugLog.backupOutputId(this);

        disconnect();
    }

    /**
     * Dispatches on the intent action; a null intent does nothing. START_NOT_STICKY tells the
     * system not to recreate the service with a null intent after killing it.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.log("RoonExtService", "onStartCommand...");

        if (intent != null) {
            int threadId = android.os.Process.myTid();
            String action = intent.getAction();
            DebugLog.log("RoonExtService", "action = " + action + ", tid = " + threadId);

            // Actions other than the three below match no case and fall through to the return.
            switch (action) {
                case "ACTION_START_FOREGROUND_SERVICE": {
                    intent.getStringExtra("caller");
                    // testConnection is read before the isRunning check, so a repeated start
                    // intent updates it even though the setup below is skipped and its output_id
                    // is ignored.
                    testConnection = intent.getBooleanExtra("test_connection", false);
                    String outputId = intent.getStringExtra("output_id");
                    if (!isRunning) {
                        long currentThreadId = Thread.currentThread().getId();
                        DebugLog.log("RoonExtService", "startService...");
                        DebugLog.log("RoonExtService", "startService: threadId = " + currentThreadId);
                        isRunning = true;
                        instance = this;

                        // The media session exists only when an output id was passed; without one,
                        // mediaSession stays null and buildNotification always takes its
                        // "connecting" path.
                        if (outputId != null) {
                            DebugLog.log("RoonExtService", "startService: output_id = " + outputId);

                            mediaSession = new MediaSession(this, "tagMacRoon");
                            // Created inactive; buildNotification activates it only once something
                            // has played (setActive(wasPlaying)).
                            mediaSession.setActive(false);
                            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
                        }

                        // Per-connection display state is reset here so a restart does not show
                        // the previous connection's art or zone.
                        wasPlaying = false;
                        defaultArt = BitmapFactory.decodeResource(getResources(), R.drawable.emptyalbum);
                        albumArt = null;
                        albumArtKey = null;
                        currentZone = null;

                        this.outputId = outputId;

                        // currentZone was just cleared, so buildNotification takes its fallback
                        // path, which on Android O and later also creates the notification channel
                        // before startForeground posts a notification that refers to it.
                        Notification notification = buildNotification();
                        startForeground(NOTIFICATION_ID, notification);

                        // The socket thread starts only after the service is in the foreground and
                        // every field it may use has been set.
                        socketClient = new RoonWebSocketThread(this, this, testConnection);
                        socketClient.start();
                    }
                }
                break;
                case "ACTION_CHECK_CONNECTION": {
                    DebugLog.log("RoonExtService", "checkConnection...");
                    // The keep-alive goes out only while running and once extensionVersion has
                    // reached 1280.
                    if (isRunning && (extensionVersion >= 1280)) {
                        if (socketClient != null) {
                            SocketMessageOut msg = new SocketMessageOut();
                            msg.command = "keep_alive";
                            socketClient.send(msg);

                            // After the keep-alive, the 1 s command timer is armed the same way as
                            // after a playback command.
                            scheduleRefresh();
                        }
                    }
                }
                break;
                // Stopping goes through disconnect, which releases resources, updates the activity
                // and then stops the service.
                case "ACTION_STOP_FOREGROUND_SERVICE": {
                    disconnect();
                }
                break;
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Tears down through release first, then updates any visible activity and its fragment, and
     * finally leaves the foreground and stops; with no activity only the release and stop steps
     * run.
     */
    public final void disconnect() {
        release();

        MainActivity activity = MainActivity.instance;
        if (activity != null) {
            RoonExtService instance = RoonExtService.instance;
            if (instance != null) {
                instance.pushStateToActivity();
            } else {
                // Clears every display in the activity: output name, art, track text, progress,
                // play state and volume.
                activity.setOutputName(null, null);
                activity.updateAlbumArt(null, null, null);
                activity.setNowPlayingText("", "", "");
                activity.setTrackProgress(0, 0, false, 0);
                activity.setPlayState(false, false, false, false, false, null, false);
                activity.setVolume(null);
            }

            MainActivity mainActivity = MainActivity.instance;
            int code = disconnectCode;
            String reason = disconnectReason;
            DebugLog.log("MainActivity", "disconnected: code = " + code + ", reason = " + reason);
            // The error dialog is shown only for a start the activity flagged as in progress, and
            // the flag is cleared so it shows once; for example code 4 with reason "closed" is
            // shown as "closed (4)", while code 0 with an empty reason shows nothing.
            if (mainActivity.serviceStarting) {
                mainActivity.serviceStarting = false;
                if (code != 0 || reason != null && !reason.isEmpty()) {
                    String message = String.format(Locale.getDefault(), "%s (%d)", reason, code);
                    DialogUtils.showMessage(mainActivity, mainActivity.getString(R.string.connection_error), message);
                }
            }

            // If the fragment has an open connection dialog, it is closed; when
            // connectionDialogDismissed is set the help text moves on and "connection_tested" is
            // stored as true, otherwise the error is shown in the fragment's activity.
            NowPlayingFragment settings = mainActivity.findPrimaryFragment();
            if (settings != null) {
                FragmentActivity activity2 = settings.getActivity();
                if (settings.connectionDialog != null) {
                    settings.connectionDialog.cancel();
                    settings.connectionDialog = null;

                    if (settings.connectionDialogDismissed) {
                        settings.testConnectionButton.setVisibility(View.INVISIBLE);
                        settings.helpText.setText(R.string.help_almost_done);
                        settings.helpText.setVisibility(View.VISIBLE);
                        settings.linkText.setText("");
                        settings.linkText.setVisibility(View.INVISIBLE);

                        SharedPreferences settings2 = DebugLog.getAppPreferences(activity2);
                        SharedPreferences.Editor editor = settings2.edit();
                        editor.putBoolean("connection_tested", true);
                        editor.apply();
                    } else {
                        String message = String.format(Locale.getDefault(), "%s (%d)", reason, code);
                        DialogUtils.showMessage(activity2, settings.getString(R.string.connection_error), message);
                    }
                }
            }
        }

        // Removes the notification and stops the service; onDestroy then calls release again, and
        // since each of its steps checks for null, the second pass only repeats the alarm and
        // notification cancels.
        stopForeground(true);
        stopSelf();
    }

    public final void release() {
        // The alarms are cancelled first so neither check-connection alarm can fire into a service
        // that is going away.
        AlarmToDo.cancelAlarm(this, "ACTION_CHECK_CONNECTION_EOF");
        AlarmToDo.cancelAlarm(this, "ACTION_CHECK_CONNECTION");

        // With a null text, showMessage only cancels a pending message timer and returns without
        // rebuilding the notification.
        showMessage(null, null);
        cancelPollTimer();
        cancelCommandTimer();
        if (reconnectHandler != null) {
            reconnectHandler.removeCallbacks(reconnectTask);
            reconnectTask = null;
            reconnectHandler = null;
        }

        cancelVolumePoll();

        synchronized (lock) {
            if (socketClient != null) {
                // The thread's service field is nulled before the thread is told to disconnect,
                // and the whole step runs under lock so requestImage cannot send to a client that
                // is being dropped.
                socketClient.service = null;
                socketClient.disconnect();
                socketClient = null;
            }
        }

        if (mediaSession != null) {
            // The session is first returned to local playback, detached from the volume provider,
            // given empty metadata and STATE_NONE, and made inactive, so controllers see an empty,
            // stopped session before it is released.
            mediaSession.setPlaybackToLocal(new AudioAttributes.Builder().build());

            mediaSession.setCallback(null);

            MediaMetadata metadata = new MediaMetadata.Builder()
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, -1)
                    .putText(MediaMetadata.METADATA_KEY_TITLE, null)
                    .putText(MediaMetadata.METADATA_KEY_ARTIST, null)
                    .putText(MediaMetadata.METADATA_KEY_ALBUM, null)
                    .build();
            mediaSession.setMetadata(metadata);
            PlaybackState state = new PlaybackState.Builder()
                    .setState(PlaybackState.STATE_NONE, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                    .build();
            mediaSession.setPlaybackState(state);
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }

        volumeProvider = null;
        mediaStyle = null;
        wasPlaying = false;

        // remove notification...
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);

        // The static flags are cleared last, after every resource is gone, so a new start intent
        // sets everything up from scratch.
        isRunning = false;
        instance = null;
    }

    /**
     * Builds and returns the notification. With a zone and a session it also updates the session
     * metadata, playback state and active flag, manages the end-of-track alarm, posts the
     * notification itself and syncs the provider volume; otherwise it returns an unposted
     * "connecting" notification with only a Cancel action.
     */
    public final Notification buildNotification() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        DebugLog.log("RoonExtService", ">>>>>>>> updateNotification");

        Notification.Builder builder;
        DebugLog.log("RoonExtService", ">>>>>>>> getNotificationBuilder");

        // The style is rebuilt from the session token on each call; the compact-view setup further
        // down relies on it and runs only inside the branch where the session exists.
        if (mediaSession != null) {
            mediaStyle = new Notification.MediaStyle().setMediaSession(mediaSession.getSessionToken());
        }

        // From Android O on, a notification must name a channel, which the fallback path at the
        // end of this method creates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setOngoing(true);
        builder.setTicker(getString(R.string.app_name));
        builder.setSound(null);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setSmallIcon(R.drawable.notify);
        if (mediaStyle != null) {
            builder.setStyle(mediaStyle);
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification opens the main activity as a launcher would; FLAG_IMMUTABLE is
        // required for PendingIntents on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(pendingIntent);

        Notification.Action action;

        // The page is read lazily from preferences once and then kept in the field; the modulo
        // keeps a stored value in range, for example 3 becomes 1.
        if (commandPage < 0) {
            SharedPreferences prefs = getSharedPreferences("AppData", Context.MODE_PRIVATE);
            commandPage = prefs.getInt("current_command_page", 0) % 2;
        }

        if (currentZone == null) {
            DebugLog.log("RoonExtService", ">>>>>>>> _zone == null");
        }

        if (currentZone != null) {
            if (mediaSession != null) {
                String text;
                String subText = null;
                Bitmap overlay = null;

                DebugLog.log("RoonExtService", "updateNotification...");

                // w and h come from whichever bitmap is used, so the radio badge below is scaled
                // to the art actually shown.
                Bitmap bmAlbumArt = albumArt;
                if (bmAlbumArt == null)
                    bmAlbumArt = defaultArt;

                int w = bmAlbumArt.getWidth();
                int h = bmAlbumArt.getHeight();
                DebugLog.log("RoonExtService", "bmAlbumArt: w = " + w + ", h = " + h);

                // The output's own display name is preferred; if the output is not in the zone,
                // the zone's display name is used.
                Output output = findOutput(currentZone, outputId);

                String zoneName;
                if (output != null)
                    zoneName = output.display_name;
                else
                    zoneName = currentZone.display_name;

                String radioStation = null;
                SharedPreferences prefs = getSharedPreferences("AppData", Context.MODE_PRIVATE);

                // The per-output icon name is stored under outputId plus "_icon"; a resource id
                // above 0 replaces the default small icon, otherwise the notify icon set earlier
                // stays.
                String iconName = prefs.getString(outputId + "_icon", "");
                int res = IconResolver.getIconResource(iconName);
                if (res > 0) {
                    builder.setSmallIcon(res);
                }

                // A message from showMessage replaces the track lines; the radio-tag parsing below
                // is skipped, so no station badge is shown while it is active.
                if (overrideTitle != null) {
                    builder.setContentTitle(overrideTitle);
                    if (overrideText != null) {
                        builder.setContentText(overrideText);
                    }
                } else {
                    if (currentZone.now_playing != null) {
                        text = currentZone.now_playing.two_line.line2;
                        if (text != null && !text.isEmpty()) {
                            // A bracketed "[RP ...]" tag is cut from line2 only when it does not
                            // start the string. Example: "Artist [RP Main Mix]" gives idx0 = 7 and
                            // idx1 = 19, so the text becomes "Artist " (trailing space kept) and
                            // the station "RP Main Mix".
                            int idx0 = text.indexOf("[RP ");
                            if (idx0 > 0) {
                                int idx1 = text.indexOf("]", idx0);
                                if (idx1 > 0) {
                                    radioStation = text.substring(idx0, idx1 + 1);
                                    text = text.substring(0, idx0);
                                    radioStation = radioStation.replace("[", "");
                                    radioStation = radioStation.replace("]", "");
                                }
                            }
                        }

                        builder.setContentTitle(currentZone.now_playing.two_line.line1);
                        builder.setContentText(text);
                    } else {
                        builder.setContentTitle(getString(R.string.nothing_playing));
                    }
                }

                // The sub text defaults to the zone name and, below Android R, may gain the
                // station name; from R on the station is only drawn onto the art.
                subText = zoneName;
                if (radioStation != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Bitmap partial = BitmapFactory.decodeResource(getResources(), R.drawable.rp_overlay);
                        // The badge is 2/5 of the art's size and drawn 14 px from the left and 5
                        // px above the bottom. Example: 256 x 256 art gives a 102 x 102 badge
                        // drawn into the rectangle (14, 149, 116, 251) of a copy, so the cached
                        // art itself is not drawn on.
                        overlay = Bitmap.createScaledBitmap(partial, w * 2 / 5, h * 2 / 5, true);
                        int w2 = overlay.getWidth();
                        int h2 = overlay.getHeight();
                        DebugLog.log("RoonExtService", "bmRadio: w = " + w2 + ", h = " + h2);

                        int w3 = bmAlbumArt.getWidth();
                        int h3 = bmAlbumArt.getHeight();
                        Bitmap bmp = Bitmap.createBitmap(w3, h3, bmAlbumArt.getConfig());
                        Canvas canvas = new Canvas(bmp);
                        canvas.drawBitmap(bmAlbumArt, new Matrix(), null);
                        canvas.drawBitmap(overlay, new Rect(0, 0, w2, h2), new Rect(14, h3 - h2 - 5, w2 + 14, h3 - 5), null);
                        bmAlbumArt = bmp;

                    } else {
                        String format = getString(R.string.subtext_radio);
                        subText = String.format(format, subText, radioStation);
                    }
                }

                // The sub text is set only below Android R.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    builder.setSubText(subText);
                }

                MediaMetadata.Builder metaBuilder;
                // Duration is converted from seconds to milliseconds, for example 245 becomes
                // 245000; with no track only a duration of -1 is set, with no title or art.
                if (currentZone.now_playing != null) {
                    String title  = currentZone.now_playing.three_line.line1;
                    String artist = currentZone.now_playing.three_line.line2;
                    if (overrideTitle != null) {
                        title = overrideTitle;
                        artist = overrideText != null ? overrideText : "";
                    }
                    DebugLog.log("RoonExtService", "now_playing.length = " + currentZone.now_playing.length);
                    metaBuilder = new MediaMetadata.Builder()
                            .putLong(MediaMetadata.METADATA_KEY_DURATION, currentZone.now_playing.length * 1000L)
                            .putText(MediaMetadata.METADATA_KEY_TITLE, title)
                            .putText(MediaMetadata.METADATA_KEY_ARTIST, artist)
                            .putText(MediaMetadata.METADATA_KEY_ALBUM, currentZone.now_playing.three_line.line3)
                            .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, bmAlbumArt);
                } else {
                    metaBuilder = new MediaMetadata.Builder()
                            .putLong(MediaMetadata.METADATA_KEY_DURATION, -1);
                }
                MediaMetadata metadata = metaBuilder.build();
                mediaSession.setMetadata(metadata);

                // "loading" counts as playing, so the notification shows Pause and the session
                // stays active while a track is loading.
                boolean playing = false;
                if (currentZone.state.equals("playing") ||
                        currentZone.state.equals("loading"))
                    playing = true;

                // wasPlaying latches true and is reset only when a build has no track or on
                // release; it chooses PAUSED over STOPPED and keeps the session active after a
                // pause.
                if (playing)
                    wasPlaying = true;

                PlaybackState playState;
                if (currentZone.now_playing != null) {
                    long duration = currentZone.now_playing.length;
                    long position = currentZone.now_playing.seek_position;
                    DebugLog.log("RoonExtService", "seek_position = " + position + "/" + duration);

                    // The stored seek position is advanced by the whole seconds elapsed since the
                    // zone's timestamp, only while "playing", and capped at the track length.
                    // Example: seek 100 and a timestamp 4.5 s ago give 104; with a length of 0 the
                    // position is capped to 0.
                    if (currentZone.timestamp > 0 && currentZone.state.equals("playing")) {
                        long now = System.currentTimeMillis();
                        long delta = (now - currentZone.timestamp) / 1000;
                        if (delta > 0) {
                            position += delta;
                        }
                        if (position > currentZone.now_playing.length) {
                            position = currentZone.now_playing.length;
                        }
                    }
                    // Playing maps to PLAYING, a pause after something has played to PAUSED, and
                    // anything else to STOPPED.
                    int state = playing ? PlaybackState.STATE_PLAYING :
                            wasPlaying ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_STOPPED;
                    playState = new PlaybackState.Builder()
                            .setState(state, position * 1000, 1.0f)
                            .build();
                    // While playing, and once extensionVersion has reached 1280, an alarm is set
                    // 10 s before the track ends. Example: length 245 and position 200 leave 45 s,
                    // so the alarm fires in 35000 ms. With less than 15 s left no new alarm is
                    // set. Pausing or stopping cancels it.
                    if (playing) {
                        if (extensionVersion >= 1280) {
                            duration = (duration - position);
                            if (duration >= 15) {
                                // set another timer before we reach the end of current track...
                                AlarmToDo.scheduleAlarm(this, (duration - 10) * 1000, "ACTION_CHECK_CONNECTION_EOF");
                            }
                        }
                    } else {
                        AlarmToDo.cancelAlarm(this, "ACTION_CHECK_CONNECTION_EOF");
                    }

                } else {
                    playState = new PlaybackState.Builder()
                            .setState(PlaybackState.STATE_NONE, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                            .build();
                    wasPlaying = false;
                }

                mediaSession.setPlaybackState(playState);

                // Activating the session only after something has played keeps an idle connection
                // from taking media-button focus.
                mediaSession.setActive(wasPlaying);
                builder.setLargeIcon(bmAlbumArt);

                // The action order is fixed: index 0 is Cycle or Cancel, 1 is Next Page, and with
                // a track 2 is Prev or Volume Down, 3 is Play or Pause and 4 is Next or Volume Up.
                if (commandPage == 0) {
                    Intent intent = new Intent(this, ActionReceiver.class);
                    intent.setAction("ACTION_CYCLE");
                    // Every broadcast uses request code 0, but the intents differ by action, so
                    // each PendingIntent is kept apart instead of being replaced by
                    // FLAG_UPDATE_CURRENT.
                    PendingIntent piCycle = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    action = new Notification.Action(R.drawable.ic_speaker_black, "Cycle", piCycle);
                } else {
                    Intent intent = new Intent(this, ActionReceiver.class);
                    intent.setAction("ACTION_CANCEL");
                    PendingIntent piCancel = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    action = new Notification.Action(R.drawable.ic_clear_black, "Cancel", piCancel);
                }
                builder.addAction(action);

                Intent intent = new Intent(this, ActionReceiver.class);
                intent.setAction("ACTION_PAGES");
                PendingIntent piPages = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                action = new Notification.Action(R.drawable.ic_loop_black, "Next Page", piPages);
                builder.addAction(action);

                if (currentZone.now_playing != null) {
                    if (commandPage == 0) {
                        intent = new Intent(this, ActionReceiver.class);
                        intent.setAction("ACTION_PREV");
                        PendingIntent piPrev = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        // A disabled-looking icon is used when the server forbids the skip, but
                        // the same intent is still attached.
                        if (currentZone.is_previous_allowed)
                            action = new Notification.Action(R.drawable.ic_skip_previous_black, "Prev", piPrev);
                        else
                            action = new Notification.Action(R.drawable.ic_skip_previous_black_disabled, "Prev", piPrev);
                    } else {
                        intent = new Intent(this, ActionReceiver.class);
                        intent.setAction("ACTION_VOL_DOWN");
                        PendingIntent piVolDwn = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        action = new Notification.Action(R.drawable.ic_vol_down_black, "Volume Down", piVolDwn);
                    }
                    builder.addAction(action);

                    if (playing) {
                        intent = new Intent(this, ActionReceiver.class);
                        intent.setAction("ACTION_PAUSE");
                        PendingIntent piPause = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        action = new Notification.Action(R.drawable.ic_pause_black, "Pause", piPause);

                    } else {
                        intent = new Intent(this, ActionReceiver.class);
                        intent.setAction("ACTION_PLAY");
                        PendingIntent piPlay = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        action = new Notification.Action(R.drawable.ic_play_arrow_black, "Play", piPlay);
                    }
                    builder.addAction(action);

                    if (commandPage == 0) {
                        intent = new Intent(this, ActionReceiver.class);
                        intent.setAction("ACTION_NEXT");
                        PendingIntent piNext = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        if (currentZone.is_next_allowed)
                            action = new Notification.Action(R.drawable.ic_skip_next_black, "Next", piNext);
                        else
                            action = new Notification.Action(R.drawable.ic_skip_next_black_disabled, "Next", piNext);
                    } else {
                        intent = new Intent(this, ActionReceiver.class);
                        intent.setAction("ACTION_VOL_UP");
                        PendingIntent piVolUp = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        action = new Notification.Action(R.drawable.ic_vol_up_black, "Volume Up", piVolUp);
                    }
                    builder.addAction(action);

                    // Shows indices 2, 3 and 4 in the compact view; this runs only with a track,
                    // when all five actions exist, and is skipped when only the first two were
                    // added.
                    int[] actions = new int[3];
                    for (int i = 0; i < 3; i++)
                        actions[i] = i + 2;
                    mediaStyle.setShowActionsInCompactView(actions);
                }

                Notification notification = builder.build();
                // Posted directly, since the service is already in the foreground.
                notificationManager.notify(NOTIFICATION_ID, notification);

                // The provider is synced from the server value only when no local change is
                // pending, so a volume change the user just made is not overwritten by an older
                // server state.
                if (volumeProvider != null && !volumeDirty && output != null &&
                        output.volume != null && volumeAbsolute) {
                    DebugLog.log("RoonExtService", "set volume -> " + output.volume.value);
                    // set the session volume based on the current output's volume...
                    if (output.volume.step > 0) {
                        // Turns the value into a provider step. Example: min -80, step 0.5 and
                        // value -40 give step 80; min 0, step 1 and value 37 give 37.
                        int volume = (int)((output.volume.value - output.volume.min) / output.volume.step);
                        volumeProvider.setCurrentVolume(volume);
                    }
                }

                return notification;
            }
        }

        // The fallback is reached with no zone or no session and shows only a Cancel action.
        Intent intent = new Intent(this, ActionReceiver.class);
        intent.setAction("ACTION_CANCEL");
        PendingIntent piClose = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(new Notification.Action(R.drawable.ic_clear_black, "Cancel", piClose));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Recreating a channel with an existing id does not reset the user's settings for it,
            // so this runs on every fallback build without side effects on those settings.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "macro.on Notification", importance);

            // configure the notification channel...
            notificationChannel.setDescription("macro.on Notification");
            notificationChannel.setSound(null, null);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The "connecting" notification is returned without being posted; the caller decides what
        // to do with it, as onStartCommand does with startForeground.
        builder.setContentTitle(getString(R.string.connecting));
        Notification notification = builder.build();
        return notification;
    }

    /**
     * Handles a new zones array. If no zone contains outputId nothing changes; otherwise it works
     * out whether the image or track changed, swaps currentZone, updates the activity, rebuilds
     * the notification and requests art for a new image key.
     */
    public final void onZonesChanged() {
        boolean imageChanged, nowPlayingChanged;

        Zone zone = findZone(zones, outputId);
        if (zone != null) {
            imageChanged = false;
            nowPlayingChanged = false;

            // currentZone is dereferenced here, so it must already be set before zone updates
            // arrive. A missing key counts as "", so a change from key "a" to no track counts as
            // an image change.
            String image_key1 = currentZone.now_playing != null && currentZone.now_playing.image_key != null ? currentZone.now_playing.image_key : "";
            String image_key2 = zone.now_playing != null && zone.now_playing.image_key != null ? zone.now_playing.image_key : "";
            imageChanged = !image_key1.equals(image_key2);

            // With the same image, the track still counts as changed when only one side has a
            // track, or when the length or one_line.line1 differ.
            if (!imageChanged) {
                NowPlaying nowPlaying1 = currentZone.now_playing;
                NowPlaying nowPlaying2 = zone.now_playing;
                if (nowPlaying1 != null && nowPlaying2 != null) {
                    if (nowPlaying1.length != nowPlaying2.length || !nowPlaying1.one_line.line1.equals(nowPlaying2.one_line.line1)) {
                        nowPlayingChanged = true;
                    }
                } else if (nowPlaying1 == null && nowPlaying2 == null) {
                    // nothing to do here...
                } else {
                    nowPlayingChanged = true;
                }
            } else {
                nowPlayingChanged = true;
            }

            String msg = "onZonesChanged: updating: nowPlayingChanged = " + nowPlayingChanged;
            DebugLog.log("RoonExtService", msg);

            // The swap happens after both comparisons, which need the previous zone.
            currentZone = zone;

            msg = "onZonesChanged: updating: zone = " + new Gson().toJson(zone);
            DebugLog.log("RoonExtService", msg);

            NowPlaying nowPlaying = currentZone.now_playing;
            boolean playing = false;
            long position = 0;

            long queueTime;

            // "connected" here means a track is present, not that the socket is open.
            boolean connected = nowPlaying != null;

            if (nowPlaying == null) {
                albumArt = null;
                albumArtKey = null;
            }

            // If the image key just changed to the key already requested and its bitmap is already
            // in pendingArt, it becomes the current art at once, before the notification is
            // rebuilt below.
            if (imageChanged && nowPlaying != null && nowPlaying.image_key != null && nowPlaying.image_key.equals(pendingImageKey) && pendingArt != null) {
                albumArt = pendingArt;
                albumArtKey = pendingImageKey;
            }

            boolean next_allowed;
            boolean previous_allowed;
            boolean shuffle = false;
            boolean auto_radio = false;
            String loop = null;

            MainActivity mainActivity = MainActivity.instance;
            if (mainActivity != null) {
                // The queue view is refreshed only on a track change, not on every position
                // update.
                if (nowPlayingChanged) {
                    QueueFragment queue = mainActivity.findSecondaryFragment();
                    if (queue != null) {
                        queue.updateQueue(false);
                    }
                }

                Settings settings = currentZone.settings;
                if (settings != null) {
                    auto_radio = settings.auto_radio;
                    shuffle = settings.shuffle;
                    loop = settings.loop;
                }

                if (nowPlaying != null) {
                    MainActivity.instance.setNowPlayingText(
                            nowPlaying.three_line.line1,
                            nowPlaying.three_line.line2,
                            nowPlaying.three_line.line3);

                    playing = currentZone.state.equals("playing") ||
                            currentZone.state.equals("loading");

                    position = currentZone.now_playing.seek_position;
                    queueTime = currentZone.queue_time_remaining;

                    // Position and remaining queue time are moved on by the elapsed whole seconds
                    // and clamped. Example: seek 100, queue remaining 900 and 3 s elapsed give 103
                    // and 897; the length check skips this for tracks with no length.
                    if (currentZone.timestamp > 0 && currentZone.state.equals("playing") && currentZone.now_playing.length > 0) {
                        long now = System.currentTimeMillis();
                        long delta = (now - currentZone.timestamp) / 1000;
                        if (delta > 0) {
                            position += delta;
                            queueTime -= delta;
                        }
                        if (position > currentZone.now_playing.length) {
                            position = currentZone.now_playing.length;
                        }
                        if (queueTime < 0) {
                            queueTime = 0;
                        }
                    }

                    // The activity's art is updated here only when the new bitmap has already
                    // arrived; otherwise it stays until the image reply is handled.
                    if (imageChanged) {
                        String key = currentZone.now_playing.image_key;
                        if (key != null && key.equals(pendingImageKey) && pendingArt != null) {
                            MainActivity.instance.updateAlbumArt(pendingArt, pendingImageKey, null);
                        }
                    }

                    MainActivity.instance.setTrackProgress(position, currentZone.now_playing.length, playing, queueTime);
                } else {
                    MainActivity.instance.updateAlbumArt(null, null, null);
                    MainActivity.instance.setNowPlayingText("", "", "");
                    MainActivity.instance.setTrackProgress(0, 0, false, 0);
                }

                next_allowed = currentZone.is_next_allowed;
                previous_allowed = currentZone.is_previous_allowed;

                MainActivity.instance.setPlayState(
                        playing,
                        connected,
                        next_allowed,
                        previous_allowed,
                        shuffle,
                        loop,
                        auto_radio);

                // While a local volume change is pending, the server's older value is not shown,
                // so the slider does not jump back.
                if (!volumeDirty) {
                    Output output = findOutput(currentZone, outputId);
                    if (output != null)
                        MainActivity.instance.setVolume(output.volume);
                    else
                        MainActivity.instance.setVolume(null);
                }
            }

            // The notification is rebuilt even when no activity is open.
            buildNotification();

            // A new image is requested only when the key changed and has not already been
            // requested, so repeated zone updates for the same track send one request; pendingArt
            // is nulled so art for the old key is not promoted.
            if (imageChanged && socketClient != null && currentZone.now_playing != null && currentZone.now_playing.image_key != null) {
                if (!currentZone.now_playing.image_key.equals(pendingImageKey)) {
                    SocketMessageOut imageMsg = new SocketMessageOut();
                    imageMsg.command = "get_image";
                    imageMsg.image_key = zone.now_playing.image_key;
                    imageMsg.image_size = 256;
                    imageMsg.image_tag = "notification";
                    socketClient.send(imageMsg);

                    pendingImageKey = zone.now_playing.image_key;
                    pendingArt = null;
                }
            }
        }
    }

    /**
     * Moves the volume by one unit in the direction of dir. It needs a socket, a provider and an
     * output with a volume, and in absolute mode a positive step; otherwise it returns without
     * sending.
     */
    public final void adjustVolume(int dir, boolean display) {
        if (socketClient == null || volumeProvider == null) {
            return;
        }

        Output output = findOutput(currentZone, outputId);
        if (output == null || output.volume == null)
            return;

        // A zero or negative step in absolute mode would make the provider's step arithmetic
        // meaningless, so no change is sent.
        if (volumeAbsolute && output.volume.step <= 0) {
            return;
        }

        cancelCommandTimer();
        cancelVolumePoll();

        // The first step starts from the server value; later steps build on volumeLevel until the
        // poll clears volumeDirty.
        if (!volumeDirty)
            volumeLevel = output.volume.value;
        volumeDirty = true;

        if (volumeAbsolute) {
            if (dir > 0) {
                volumeLevel += output.volume.step;
            } else if (dir < 0) {
                volumeLevel -= output.volume.step;
            }

            // Clamps to min and max first, then to a hard limit only when it is tighter. Example:
            // min 0, max 100, step 1, hard_limit_max 80 and value 80, one step up gives 81, then
            // 80.
            volumeLevel = Math.max(volumeLevel, output.volume.min);
            volumeLevel = Math.min(volumeLevel, output.volume.max);
            if (output.volume.hard_limit_max < output.volume.max) {
                volumeLevel = Math.min(volumeLevel, output.volume.hard_limit_max);
            }
            if (output.volume.hard_limit_min > output.volume.min) {
                volumeLevel = Math.max(volumeLevel, output.volume.hard_limit_min);
            }
        } else {
            // Relative mode sends 1 for a positive dir and -1 otherwise, so a dir of 0 also sends
            // -1.
            volumeLevel = dir > 0 ? 1 : -1;
        }

        SocketMessageOut msg = new SocketMessageOut();
        msg.command = "set_volumes";
        msg.set_volumes = new SetVolume[1];
        msg.set_volumes[0] = new SetVolume();
        msg.set_volumes[0].output_id = outputId;
        msg.set_volumes[0].value = volumeLevel;
        msg.set_volumes[0].absolute = volumeAbsolute;
        socketClient.send(msg);

        // In absolute mode the provider and the activity's meter show the new level right away,
        // without waiting for the server.
        if (volumeAbsolute && volumeProvider != null) {
            if (output.volume.step > 0) {
                int volume = (int)((volumeLevel - output.volume.min) / output.volume.step);
                volumeProvider.setCurrentVolume(volume);
            }
            MainActivity mainActivity = MainActivity.instance;
            if (mainActivity != null)
                mainActivity.setMeterValues(volumeLevel, output.volume.step, output.volume.min, output.volume.max);
        }

        // The refresh timer and a 2.5 s volume poll are armed after each step; the poll restarts,
        // so a series of quick steps leads to one poll after the last.
        scheduleRefresh();
        scheduleVolumePoll();

        // The value is shown as a float in a 3 s notification message, for example "42.0" with the
        // sub text "Volume".
        if (display)
            showMessage(volumeLevel + "", "Volume");
    }

    /**
     * Makes outputId the selected output. A zone or output that cannot be found stops the service;
     * otherwise it saves the choice, asks the server for the zone and queue, and rebuilds the
     * volume provider, the session callback and the album art request.
     */
    public final void switchToOutput(String outputId) {
        Zone zone = findZone(zones, outputId);
        if (zone == null) {
            disconnect();
            return;
        }

        // The choice is stored as the current output id and any restore id is dropped, so the next
        // start uses this output.
        SharedPreferences prefs = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("current_output_id", outputId);
        editor.remove("restore_output_id");
        editor.apply();

        cancelPollTimer();
        cancelCommandTimer();
        cancelVolumePoll();
        // the cancelled poll would have cleared it: the new output's volume is shown and used
        volumeDirty = false;

        this.outputId = outputId;
        currentZone = zone;
        queue = null;

        // Both requests carry this zone's zone_id; get_queue is sent from the same object with
        // only its command changed.
        if (socketClient != null) {
            SocketMessageOut msg = new SocketMessageOut();

            msg.command = "get_zone";
            msg.zone_id = zone.zone_id;
            socketClient.send(msg);

            msg.command = "get_queue";
            socketClient.send(msg);

            scheduleRefresh();
        }

        // The zone was found by this output id, so the output is expected here; if it is not, the
        // service stops.
        Output output = findOutput(currentZone, outputId);
        if (output == null) {
            disconnect();
            return;
        }

        MainActivity mainActivity = MainActivity.instance;
        if (mainActivity != null) {
            mainActivity.setOutputName(output.display_name, outputId);
        }

        // Decides the volume mode: "incremental" gives relative steps, "number" or "db" give
        // absolute values unless min equals max or the step is not positive, and any other type or
        // no volume leaves no volume control.
        volumeAbsolute = false;
        boolean hasVolume = output.volume != null &&
                output.volume.type != null &&
                (output.volume.type.equals("incremental") ||
                        output.volume.type.equals("number") ||
                        output.volume.type.equals("db"));

        if (hasVolume && (output.volume.type.equals("number") || output.volume.type.equals("db"))) {
            if (output.volume.min == output.volume.max || output.volume.step <= 0) {
                hasVolume = false;
            } else {
                volumeAbsolute = true;
            }
        }

        String msg = "switchToOutput: " +
                "_vol_absolute = " + volumeAbsolute;
        DebugLog.log("RoonExtService", msg);

        if (hasVolume) {
            int vol_all, vol_cur;
            if (volumeAbsolute) {
                // Example: "db" with min -80, max 0, step 0.5 and value -20 gives a provider range
                // of 160 and a current step of 120. Relative mode uses 100 and 50, so
                // onSetVolumeTo can tell up from down around 50.
                vol_all = (int) ((output.volume.max - output.volume.min) / output.volume.step);
                vol_cur = (int) ((output.volume.value - output.volume.min) / output.volume.step);
            } else {
                vol_all = 100;
                vol_cur = 50;
            }

            // The provider is absolute in both modes; in relative mode it serves only to turn
            // system volume changes into plus or minus one.
            volumeProvider = new VolumeProvider(VolumeProvider.VOLUME_CONTROL_ABSOLUTE, vol_all, vol_cur) {
                @Override
                public final void onAdjustVolume(int dir) {
                    String msg = "onAdjustVolume: " +
                            "dir = " + dir;
                    DebugLog.log("RoonExtService", msg);

                    super.onAdjustVolume(dir);

                    RoonExtService service = RoonExtService.this;
                    Output output = service.findOutput(service.currentZone, service.outputId);
                    if (output == null)
                        return;

                    // The zone's output is looked up again on each call, so a volume change always
                    // uses the current limits and step.
                    if (dir != 0) {
                        cancelCommandTimer();
                        cancelVolumePoll();

                        if (!volumeDirty)
                            volumeLevel = output.volume.value;
                        volumeDirty = true;

                        if (volumeAbsolute) {
                            if (dir > 0) {
                                volumeLevel += output.volume.step;
                            } else {
                                volumeLevel -= output.volume.step;
                            }
                            volumeLevel = Math.max(volumeLevel, output.volume.min);
                            volumeLevel = Math.min(volumeLevel, output.volume.max);
                            if (output.volume.hard_limit_max < output.volume.max) {
                                volumeLevel = Math.min(volumeLevel, output.volume.hard_limit_max);
                            }
                            if (output.volume.hard_limit_min > output.volume.min) {
                                volumeLevel = Math.max(volumeLevel, output.volume.hard_limit_min);
                            }
                        } else {
                            volumeLevel = dir > 0 ? 1 : -1;
                        }
                        String msg2 = "new volume -> " + volumeLevel;
                        DebugLog.log("RoonExtService", msg2);

                        if (service.socketClient != null) {
                            SocketMessageOut msg3 = new SocketMessageOut();
                            msg3.command = "set_volumes";
                            msg3.set_volumes = new SetVolume[1];
                            msg3.set_volumes[0] = new SetVolume();
                            msg3.set_volumes[0].output_id = output.output_id;
                            msg3.set_volumes[0].value = volumeLevel;
                            msg3.set_volumes[0].absolute = volumeAbsolute;
                            service.socketClient.send(msg3);
                        }

                        if (volumeAbsolute) {
                            if (output.volume.step > 0) {
                                setCurrentVolume((int) ((volumeLevel - output.volume.min) / output.volume.step));
                            }
                            MainActivity mainActivity = MainActivity.instance;
                            if (mainActivity != null)
                                mainActivity.setMeterValues(volumeLevel, output.volume.step, output.volume.min, output.volume.max);
                        }
                    } else {
                        service.scheduleRefresh();
                        service.scheduleVolumePoll();
                    }
                }
                @Override
                public final void onSetVolumeTo(int vol) {
                    String msg = "onSetVolumeTo: " +
                            "vol = " + vol;
                    DebugLog.log("RoonExtService", msg);

                    super.onSetVolumeTo(vol);
                    RoonExtService service = RoonExtService.this;
                    Output output = service.findOutput(service.currentZone, service.outputId);
                    if (output == null || output.volume == null)
                        return;

                    float newValue = 0;

                    if (!volumeAbsolute || output.volume.step <= 0) {
                        if (volumeAbsolute || vol == 50)
                            return;
                        newValue = vol > 50 ? 1 : -1;
                    } else {
                        newValue = vol * output.volume.step + output.volume.min;
                    }

                    // setVolume adds the clamps and the soft-limit check before sending.
                    service.setVolume(newValue);
                }
            };
            // With remote playback, the system's volume keys and slider go to this provider
            // instead of the device's stream volume.
            mediaSession.setPlaybackToRemote(volumeProvider);

        } else {
            // Without a usable volume, the session falls back to local playback, so the volume
            // keys change the device volume.
            volumeProvider = null;
            mediaSession.setPlaybackToLocal(new AudioAttributes.Builder().build());
        }

        // Hardware media buttons and transport controls both lead to the same four commands.
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public final boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                DebugLog.log("MediaSession.Callback", "onMediaButtonEvent...");

                KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null) {
                    int action = event.getAction();
                    int keyCode = event.getKeyCode();
                    String msg = "onMediaButtonEvent: " +
                            "action = " + action + ", keycode = " + keyCode;
                    DebugLog.log("MediaSession.Callback", msg);

                    // Acting only on ACTION_UP means one press sends one command.
                    if ((keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) && (action == KeyEvent.ACTION_UP)) {
                        RoonExtService.this.pause();
                    } else if ((keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) && (action == KeyEvent.ACTION_UP)) {
                        RoonExtService.this.play();
                    } else if ((keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) && (action == KeyEvent.ACTION_UP)) {
                        RoonExtService.this.skipNext();
                    } else if ((keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) && (action == KeyEvent.ACTION_UP)) {
                        RoonExtService.this.skipPrevious();
                    }

                    // Every event that has a KeyEvent is consumed, including ACTION_DOWN and other
                    // keys, so the default handling, which would also call onPlay and similar
                    // methods, does not run for it.
                    return true;
                }

                return super.onMediaButtonEvent(mediaButtonIntent);
            }

            @Override
            public final void onPause() {
                DebugLog.log("MediaSession.Callback", "onPause...");
                RoonExtService.this.pause();
            }

            @Override
            public final void onPlay() {
                DebugLog.log("MediaSession.Callback", "onPlay...");
                RoonExtService.this.play();
            }

            @Override
            public final void onSkipToNext() {
                DebugLog.log("MediaSession.Callback", "onSkipToNext...");
                RoonExtService.this.skipNext();
            }

            @Override
            public final void onSkipToPrevious() {
                DebugLog.log("MediaSession.Callback", "onSkipToPrevious...");
                RoonExtService.this.skipPrevious();
            }
        });

        // request current album image...
        boolean sent = false;

        // Requests the new output's current art at 256 px with the "notification" tag and records
        // the key, so onZonesChanged can promote the bitmap once it is in pendingArt.
        if (socketClient != null && currentZone.now_playing != null && currentZone.now_playing.image_key != null) {
            SocketMessageOut msg2 = new SocketMessageOut();
            msg2.command = "get_image";
            msg2.image_key = currentZone.now_playing.image_key;
            msg2.image_size = 256;
            msg2.image_tag = "notification";
            socketClient.send(msg2);
            sent = true;

            pendingImageKey = currentZone.now_playing.image_key;
            pendingArt = null;

            scheduleRefresh();
        }

        // With no image to request, the old output's art is cleared right away and the
        // notification is rebuilt with the default art.
        if (!sent) {
            albumArt = null;
            albumArtKey = null;
            buildNotification();

            MainActivity mainActivity2 = MainActivity.instance;
            if (mainActivity2 != null) {
                mainActivity2.updateAlbumArt(null, null, null);
            }
        }
    }


    /**
     * Sends a target volume. In absolute mode it is clamped like in adjustVolume and checked
     * against the soft limit; in relative mode the value is sent unchanged, as plus or minus one
     * from onSetVolumeTo.
     */
    public final void setVolume(float volume) {
        if (socketClient == null || volumeProvider == null)
            return;

        Output output = findOutput(currentZone, outputId);
        if (output == null || output.volume == null)
            return;

        cancelCommandTimer();
        cancelVolumePoll();

        Volume v = output.volume;

        if (volumeAbsolute) {
            volume = Math.min(Math.max(volume, v.min), v.max);
            if (v.hard_limit_max < v.max) {
                volume = Math.min(volume, v.hard_limit_max);
            }
            if (v.hard_limit_min > v.min) {
                volume = Math.max(volume, v.hard_limit_min);
            }
            // An upward jump of more than one step that would end above soft_limit is cut to
            // soft_limit. Example: last 30, soft_limit 50, step 1 and request 70 give 50; from 50,
            // a request of 51 moves only one step and is allowed.
            float lastValue = volumeDirty ? volumeLevel : v.value;
            if ((volume > lastValue) && (volume > v.soft_limit) && ((volume - lastValue) > v.step)) {
                volume = v.soft_limit;
            }
        }

        volumeLevel = volume;
        volumeDirty = true;

        SocketMessageOut msg = new SocketMessageOut();
        msg.command = "set_volumes";
        msg.set_volumes = new SetVolume[1];
        msg.set_volumes[0] = new SetVolume();
        msg.set_volumes[0].output_id = outputId;
        msg.set_volumes[0].value = volume;
        msg.set_volumes[0].absolute = volumeAbsolute;
        socketClient.send(msg);

        if (volumeAbsolute) {
            if (volumeProvider != null && v.step > 0) {
                volumeProvider.setCurrentVolume((int) ((volumeLevel - v.min) / v.step));
            }
            MainActivity mainActivity = MainActivity.instance;
            if (mainActivity != null)
                mainActivity.setMeterValues(volumeLevel, v.step, v.min, v.max);
        }

        scheduleRefresh();
        scheduleVolumePoll();
    }

    /**
     * Sends the options as given; with no socket, zone or output the request is dropped without
     * notice.
     */
    public final void browse(BrowseOptionsBase options, String tag) {
        if (socketClient != null && currentZone != null && outputId != null) {
            SocketMessageOut msg = new SocketMessageOut();
            msg.command = "browse";
            msg.browse_options = options;
            msg.tag = tag;
            socketClient.send(msg);
        }
    }

    /**
     * Same checks as browse, but the command asks the server to browse and load in one request.
     */
    public final void browseAndLoad(BrowseOptionsBase options, String tag) {
        if (socketClient != null && currentZone != null && outputId != null) {
            SocketMessageOut msg = new SocketMessageOut();
            msg.command = "browse_and_load";
            msg.browse_options = options;
            msg.tag = tag;
            socketClient.send(msg);
        }
    }

    public final Output getCurrentOutput() {
        return findOutput(currentZone, outputId);
    }

    /**
     * Linear scan of the zone's outputs by id; returns null when the zone, its outputs or the id
     * is null, or when no output matches.
     */
    public final Output findOutput(Zone zone, String outputId) {
        if (zone != null && zone.outputs != null && outputId != null) {
            for (Output output : zone.outputs) {
                if (outputId.equals(output.output_id)) {
                    return output;
                }
            }
        }

        return null;
    }

    /**
     * Collects outputs from all zones by id; if an id appears in more than one zone, the first one
     * found is kept. Returns an empty map when zones is null.
     */
    public final HashMap<String, Output> getOutputMap() {
        HashMap<String, Output> map = new HashMap<>();
        if (zones != null) {
            for (Zone zone : zones) {
                if (zone.outputs != null) {
                    for (Output output : zone.outputs) {
                        if (!map.containsKey(output.output_id)) {
                            map.put(output.output_id, output);
                        }
                    }
                }
            }
        }

        return map;
    }

    /**
     * Returns null when there is no queue. For a fresh queue it returns a new array without item
     * 0, the current track, so 5 items give 4; for a stale queue it returns the stored array
     * itself.
     */
    public final QueueItem[] getUpcomingQueue() {
        QueueItem[] result;
        if (queue == null)
            return queue;

        // isQueueStale is true for an empty queue, so the length - 1 copy below only runs with at
        // least one item.
        if (!isQueueStale()) {
            // we want to exclude first item...
            result = new QueueItem[queue.length - 1];
            System.arraycopy(queue, 1, result, 0, queue.length - 1);
        } else {
            result = queue;
        }

        return result;
    }

    /**
     * Returns the first zone whose outputs include the id, or null.
     */
    public final Zone findZone(Zone[] zones, String outputId) {
        if (zones == null || outputId == null)
            return null;

        for (Zone zone : zones) {
            if (zone.outputs != null) {
                for (Output output : zone.outputs) {
                    if (outputId.equals(output.output_id)) {
                        return zone;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns milliseconds left on the output's sleep timer, reading time as an absolute
     * wall-clock time in ms; it returns 0 when there is no timer, the time is 0 or it has passed.
     */
    public final long getSleepTimerRemaining() {
        long now;
        long time;
        long remaining = 0;

        Output output = findOutput(currentZone, outputId);
        if (output != null) {
            if (output.sleep_timer != null && output.sleep_timer.time != 0) {
                now = System.currentTimeMillis();
                // With fade-out, 30 s are added to what is left: a timer 60 s away reports 90000
                // ms.
                if (output.sleep_timer.fadeout)
                    now -= 30 * 1000;
                time = output.sleep_timer.time;
                // A negative time is read by its absolute value.
                if (time < 0)
                    time = -time;
                if (time > now) {
                    remaining = time - now;
                }
            }
        }

        return remaining;
    }

    /**
     * Returns false when no connection, zone or output exists; true means only that the request
     * was sent.
     */
    public final boolean setSleepTimer(long duration, boolean standby, boolean fadeout) {
        if (socketClient == null || currentZone == null || outputId == null)
            return false;

        SocketMessageOut msg = new SocketMessageOut();
        msg.command = "set_timer";
        msg.output_id = outputId;
        msg.sleep_timer = new SleepTimer();
        msg.sleep_timer.time = duration;
        msg.sleep_timer.standby = standby;
        msg.sleep_timer.fadeout = fadeout;
        socketClient.send(msg);

        return true;
    }

    /**
     * Playback commands are addressed by zone_id and arm the 1 s refresh timer; with no socket or
     * zone they do nothing.
     */
    public final void skipNext() {
        if (socketClient != null && currentZone != null) {
            SocketMessageOut msg = new SocketMessageOut();
            msg.command = "next";
            msg.zone_id = currentZone.zone_id;
            socketClient.send(msg);

            scheduleRefresh();
        }
    }

    /**
     * Same pattern as skipNext with the "pause" command.
     */
    public final void pause() {
        if (socketClient != null && currentZone != null) {
            SocketMessageOut msg = new SocketMessageOut();
            msg.command = "pause";
            msg.zone_id = currentZone.zone_id;
            socketClient.send(msg);

            scheduleRefresh();
        }
    }

    public final void play() {
        if (socketClient != null && currentZone != null) {
            SocketMessageOut msg = new SocketMessageOut();
            msg.command = "play";
            msg.zone_id = currentZone.zone_id;
            socketClient.send(msg);

            scheduleRefresh();
        }
    }

    public final void skipPrevious() {
        if (socketClient != null && currentZone != null) {
            SocketMessageOut msg = new SocketMessageOut();
            msg.command = "prev";
            msg.zone_id = currentZone.zone_id;
            socketClient.send(msg);

            scheduleRefresh();
        }
    }

    /**
     * Holding lock keeps release from nulling or dropping socketClient between the null check and
     * the send; with no socket the request is dropped.
     */
    public final void requestImage(String image_key, int size, String tag) {
        synchronized (lock) {
            if (socketClient != null) {
                SocketMessageOut msg = new SocketMessageOut();
                msg.command = "get_image";
                msg.image_key = image_key;
                msg.image_size = size;
                msg.image_tag = tag;
                socketClient.send(msg);

            }
        }
    }

    /**
     * Shows a short message in the notification. Any pending message timer is cancelled first, so
     * a new message replaces an old one and its 3 s timer starts again.
     */
    public final void showMessage(String text, String subtext) {
        if (messageHandler != null) {
            messageHandler.removeCallbacks(messageTask);
            messageHandler = null;
            messageTask = null;
        }

        // A null text only cancels the timer; the override fields are left as they are.
        if (text == null)
            return;

        overrideTitle = text;
        overrideText = subtext;
        buildNotification();

        // Handler() binds to the calling thread's looper, so this must be called on a thread that
        // has one; task kind 2 runs after 3000 ms.
        messageHandler = new Handler();
        messageTask = new ServiceActionTask(this, 2);

        messageHandler.postDelayed(messageTask, 3000);
    }

    /**
     * Queues image jobs at 96 px for up to count queue items not yet in imageCache. Keys already
     * cached or in flight do not use up count. Example: count 3 with items 0 and 1 cached requests
     * items 2, 3 and 4. A count of 0 or less still requests one image.
     */
    public final void requestQueueImages(int count) {
        queueRequested = true;
        if (queue == null)
            return;

        // The null put marks the key as requested before the job runs, so a later call skips it
        // even though no bitmap exists yet.
        for (int i = 0; i < queue.length; i++) {
            if (!imageCache.containsKey(queue[i].image_key)) {
                DebugLog.log("RoonExtService", "requestQueueImages: requesting queue image " + i + ": " + queue[i].image_key);
                imageCache.put(queue[i].image_key, null);
                Intent intent = new Intent(this, JobsService.class);
                intent.putExtra("image_key", queue[i].image_key);
                intent.putExtra("image_size", 96);
                intent.putExtra("image_tag", "queue_image");
                intent.setAction("ACTION_REQUEST_IMAGE");
                JobIntentService.enqueueWork(this, JobsService.class, JobsService.JOB_ID, intent);
                if (--count <= 0)
                    break;
            }
        }
    }

    /**
     * The queue is stale when it is empty, there is no track, item 0 has an image key that differs
     * from the track's, or the lengths differ; a null key on item 0 skips the key check.
     */
    public final boolean isQueueStale() {
        if (queue == null || queue.length <= 0 || currentZone == null || currentZone.now_playing == null) {
            return true;
        }

        // indicate it's an old queue if the first item _image_key_ does not match
        // the image_key for the current now_playing...
        if (queue[0].image_key != null && !queue[0].image_key.equals(currentZone.now_playing.image_key)) {
            return true;
        }

        return queue[0].length != currentZone.now_playing.length;
    }

    /**
     * Restarts a 1 s timer: each call pushes the task back by one second, so commands at 0 and 600
     * ms run it once at 1600 ms. commandStartTime is set only when the handler is first created.
     */
    public final void scheduleRefresh() {
        if (commandHandler != null) {
            commandHandler.removeCallbacks(commandTask);
            commandHandler.postDelayed(commandTask, 1000);

        } else {
            commandHandler = new Handler();
            commandTask = new ServiceActionTask(this, 0);
            commandHandler.postDelayed(commandTask, 1000);
            commandStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Always replaces the pending poll, so only the last volume change's 2.5 s delay counts.
     */
    public final void scheduleVolumePoll() {
        cancelVolumePoll();
        volumeHandler = new Handler();
        volumeTask = new ServiceActionTask(this, 1);
        volumeHandler.postDelayed(volumeTask, 2500);
    }

    /**
     * Logs the time since the first command of the burst, then drops the pending task so it does
     * not run.
     */
    public final void cancelCommandTimer() {
        if (commandHandler != null) {
            long now = System.currentTimeMillis();
            DebugLog.log("RoonExtService", "command took " + (now - commandStartTime) + "ms");
            commandHandler.removeCallbacks(commandTask);
            commandHandler = null;
            commandTask = null;
        }
    }

    /**
     * Drops any pending poll task and resets both fields so a new timer can be created.
     */
    public final void cancelPollTimer() {
        if (pollHandler != null) {
            pollHandler.removeCallbacks(pollTask);
            pollHandler = null;
            pollTask = null;
        }
    }

    /**
     * Drops any pending volume poll; adjustVolume and setVolume call this before sending so an
     * older poll cannot run in between.
     */
    public final void cancelVolumePoll() {
        if (volumeHandler != null) {
            volumeHandler.removeCallbacks(volumeTask);
            volumeTask = null;
            volumeHandler = null;
        }
    }

    /**
     * Pushes the full current state into the main activity when it exists, using the same position
     * extrapolation as onZonesChanged; without a zone every display is cleared.
     */
    public final void pushStateToActivity() {
        if (MainActivity.instance == null)
            return;

        Output output = findOutput(currentZone, outputId);
        if (output != null)
            MainActivity.instance.setOutputName(output.display_name, outputId);

        MainActivity.instance.updateAlbumArt(albumArt, albumArtKey, null);

        if (currentZone != null) {
            boolean shuffle = false;
            boolean auto_radio = false;
            String loop = null;

            Settings settings = currentZone.settings;
            if (settings != null) {
                auto_radio = settings.auto_radio;
                shuffle = settings.shuffle;
                loop = settings.loop;
            }

            boolean playing = false;
            boolean connected = false;
            boolean next_allowed;
            boolean previous_allowed;
            long position, remaining;

            if (currentZone.now_playing != null) {
                MainActivity.instance.setNowPlayingText(
                        currentZone.now_playing.three_line.line1,
                        currentZone.now_playing.three_line.line2,
                        currentZone.now_playing.three_line.line3);

                playing = currentZone.state.equals("playing") ||
                        currentZone.state.equals("loading");
                position = currentZone.now_playing.seek_position;
                remaining = currentZone.queue_time_remaining;

                // Like onZonesChanged: advances by the elapsed whole seconds only while "playing"
                // with a known length, then caps the position at the length and the remaining time
                // at 0.
                if (currentZone.timestamp > 0 && currentZone.state.equals("playing") && currentZone.now_playing.length > 0) {
                    long now = System.currentTimeMillis();
                    long delta = (now - currentZone.timestamp) / 1000;
                    if (delta > 0) {
                        position += delta;
                        remaining -= delta;
                    }
                    if (position > currentZone.now_playing.length) {
                        position = currentZone.now_playing.length;
                    }
                    if (remaining < 0) {
                        remaining = 0;
                    }
                }

                MainActivity.instance.setTrackProgress(
                        position, currentZone.now_playing.length,
                        playing,
                        remaining);

                connected = true;
            } else {
                MainActivity.instance.setNowPlayingText("", "", "");
                MainActivity.instance.setTrackProgress(0, 0, false, 0);
            }

            next_allowed = currentZone.is_next_allowed;
            previous_allowed = currentZone.is_previous_allowed;

            MainActivity.instance.setPlayState(
                    playing,
                    connected,
                    next_allowed,
                    previous_allowed,
                    shuffle,
                    loop,
                    auto_radio);

            // Unlike onZonesChanged, this does not check volumeDirty and always shows the server's
            // volume.
            if (output != null)
                MainActivity.instance.setVolume(output.volume);
            else
                MainActivity.instance.setVolume(null);

        } else {
            MainActivity.instance.setNowPlayingText("", "", "");
            MainActivity.instance.setTrackProgress(0, 0, false, 0);
            MainActivity.instance.setPlayState(false, false, false, false, false, null, false);
            MainActivity.instance.setVolume(null);
        }
    }
}
