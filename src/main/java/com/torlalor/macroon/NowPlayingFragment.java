/*
 * Drives the now-playing screen. It inflates one of three layouts chosen by the fragment tag,
 * paints track text, album art and tinted controls, and turns shuffle, repeat and radio clicks
 * into change_settings messages, and volume clicks into volume steps, sent through
 * RoonExtService.instance. When that instance is null, refreshDisplay resets every view to an
 * empty state, and onResume shows setup help, a test-connection button or starts discovery
 * instead. Two stored Handler/task pairs track pending work: the progress task posted while
 * playing and cancelled in onStop, and the volume slider hide task cancelled in onPause. Views
 * must be bound in onCreateView before any update method runs, because those methods write to the
 * fields directly.
 */
package com.torlalor.macroon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.Locale;

public class NowPlayingFragment extends Fragment {
    // constants
    public static final int DEFAULT_STATE = 0;

    // dialogs
    public AlertDialog connectionDialog;
    /**
     * Reset to false each time OnBtnTestConnection opens the wait dialog; no code in this class
     * reads it or sets it to true.
     */
    public boolean connectionDialogDismissed;

    // UI elements
    public ImageView albumArtHorizontal;
    public ImageView albumArtVertical;
    public FrameLayout albumArtFrame;
    public TextView helpText;
    public TextView linkText;
    public Button testConnectionButton;
    public TextView line1Text;
    public TextView line2Text;
    /**
     * Null when the inflated layout has no tv_line3 view; applyAlbumArt then skips it, and
     * setTrackInfo merges artist and album into line2Text.
     */
    public TextView line3Text;
    public TextView positionText;
    public TextView lengthText;
    public ImageButton playPauseButton;
    public ImageButton skipNextButton;
    public ImageButton skipPrevButton;
    public ImageButton repeatButton;
    public ImageButton shuffleButton;
    public ImageButton radioButton;
    public ImageButton volUpButton;
    public ImageButton volDownButton;
    public TextView volumeText;
    /**
     * Its measured width is the full-scale length of the progress bar; setPosition sizes
     * progressBarView as a fraction of it.
     */
    public ImageView progressFullView;
    public ImageView progressBarView;
    /**
     * Made visible by showVolumeSlider and set invisible in onPause.
     */
    public FrameLayout volSliderFrame;
    public FrameLayout volSliderBackgroundFrame;
    public TextView volSliderText;
    public SeekBar volSlider;

    /**
     * Zero means no album-art colour is in effect. applyAlbumArt resets both to zero for the
     * default image, and showVolumeSlider then substitutes the menu colours from resources.
     */
    public int backgroundColor;
    public int textColor;

    // Flags
    public boolean started;
    /**
     * True from onResume until onPause, as started is from onStart until onStop; setPosition only
     * schedules its width retry while this is true.
     */
    public boolean resumed;

    /**
     * Never set true in this class. continueVolumeAdjust keeps stepping only while it is true, and
     * it goes false when both buttons are released or when either button is tapped.
     */
    public boolean volumeAdjusting = false;

    /**
     * Hold the shuffle and radio states from the last updateControls call. OnBtnShuffle and
     * OnBtnRadio send the opposite value, so a click toggles from what is on screen.
     */
    public boolean shuffleOn = false;
    public boolean radioOn = false;

    /**
     * Set from the fragment tag in onCreateView and never reset anywhere in this class.
     */
    public boolean landscape = false;
    public boolean landscapeLarge = false;

    // delayed tasks
    public long lastUpdateTime;
    /**
     * With lastUpdateTime and lastLength, recorded by updateProgress only when playing, just
     * before progress task 0 is posted; they are not cleared when playback stops.
     */
    public long lastPosition;
    public long lastLength;
    /**
     * Each Handler is paired with the task it posted. A null handler means no task is pending, and
     * every cancel path removes the callback and nulls both fields together.
     */
    public Handler progressHandler;
    public NowPlayingDelayedTask progressTask;
    public Handler hideHandler;
    public NowPlayingDelayedTask hideTask;

    /**
     * Runs one step of a held-volume-button repeat. While volumeAdjusting is true and a button is
     * still pressed, it steps the volume by one, schedules task 4 after 100 ms and restarts the
     * slider's hide timer. If both buttons are pressed, down wins and the step is -1.
     */
    public static void continueVolumeAdjust(NowPlayingFragment fragment) {
        if (fragment.volumeAdjusting) {
            boolean volDownPressed = fragment.volDownButton.isPressed();
            boolean volUpPressed = fragment.volUpButton.isPressed();
            DebugLog.log("NowPlayingFragment", "vol up = " + volUpPressed + ", vol down = " + volDownPressed);
            // Releasing both buttons ends the repeat here, because no further task is posted.
            if (!volUpPressed && !volDownPressed) {
                // both buttons released - stop.
                fragment.volumeAdjusting = false;
                DebugLog.log("NowPlayingFragment", "stopping volume adjustment...");
            } else {
                // With no running service the volume is not changed, but the repeat and the slider
                // call still go ahead; showVolumeSlider then returns at once.
                RoonExtService service = RoonExtService.instance;
                if (service != null) {
                    if (volDownPressed) {
                        service.adjustVolume(-1, false);
                    } else {
                        service.adjustVolume(1, false);
                    }
                }
                // repeat while a button is held down
                new Handler().postDelayed(new NowPlayingDelayedTask(fragment, 4), 100L);
                fragment.showVolumeSlider();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        DebugLog.log("NowPlayingFragment", "onCreateView: tag = " + getTag());

        int resId = R.layout.fragment_now_playing;

        // The tag picks the layout. "f0_h" gives the landscape layout; "f0_h_l" gives the large
        // landscape one and also sets landscapeLarge. Any other tag, null included, keeps the
        // portrait layout, since equals is called on the literal.
        if ("f0_h".equals(getTag()) || "f0_h_l".equals(getTag())) {
            // landscape
            landscape = true;
            if ("f0_h_l".equals(getTag())) {
                landscapeLarge = true;
                resId = R.layout.fragment_now_playing_land_large;
            } else {
                resId = R.layout.fragment_now_playing_land;
            }
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(resId, container, false);

        // Every view must be bound before applyAlbumArt runs just below, because it writes to
        // almost all of these fields; only line3Text is null-checked.
        albumArtHorizontal = (ImageView)view.findViewById(R.id.iv_album_art_h);
        albumArtVertical = (ImageView)view.findViewById(R.id.iv_album_art_v);
        albumArtFrame = (FrameLayout)view.findViewById(R.id.frame_album_art);
        helpText = (TextView)view.findViewById(R.id.tv_help);
        linkText = (TextView)view.findViewById(R.id.tv_link);
        testConnectionButton = (Button)view.findViewById(R.id.btn_test_connection);
        line1Text = (TextView)view.findViewById(R.id.tv_line1);
        line2Text = (TextView)view.findViewById(R.id.tv_line2);
        line3Text = (TextView)view.findViewById(R.id.tv_line3);
        positionText = (TextView)view.findViewById(R.id.tv_time0);
        lengthText = (TextView)view.findViewById(R.id.tv_time1);
        playPauseButton = (ImageButton)view.findViewById(R.id.btn_play_pause);
        skipNextButton = (ImageButton)view.findViewById(R.id.btn_skip_next);
        skipPrevButton = (ImageButton)view.findViewById(R.id.btn_skip_prev);
        repeatButton = (ImageButton)view.findViewById(R.id.btn_repeat);
        shuffleButton = (ImageButton)view.findViewById(R.id.btn_shuffle);
        radioButton = (ImageButton)view.findViewById(R.id.btn_radio);
        volUpButton = (ImageButton)view.findViewById(R.id.btn_vol_up);
        volDownButton = (ImageButton)view.findViewById(R.id.btn_vol_down);
        volumeText = (TextView)view.findViewById(R.id.tv_volume);
        progressFullView = (ImageView)view.findViewById(R.id.iv_progress_100);
        progressBarView = (ImageView)view.findViewById(R.id.iv_progress_x);
        volSliderFrame = (FrameLayout)view.findViewById(R.id.frame_vol_slider);
        volSliderBackgroundFrame = (FrameLayout)view.findViewById(R.id.frame_vol_slider_bkgnd);
        volSliderText = (TextView)view.findViewById(R.id.tv_vol_slider);
        volSlider = (SeekBar)view.findViewById(R.id.sb_vol_slider);

        // apply default image
        applyAlbumArt(null, 0, 0);

        // listener for long click on the volume up button
        volUpButton.setOnLongClickListener(new VolumeLongPressListener(this, 0));

        // listener for long click on the volume down button
        volDownButton.setOnLongClickListener(new VolumeLongPressListener(this, 1));

        // listener for changes to the volume slider position
        volSlider.setOnSeekBarChangeListener(new VolumeSeekBarListener(this));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        DebugLog.log("NowPlayingFragment", "onStart...");

        started = true;

        // onResume calls this again, so a normal start repaints the screen twice.
        refreshDisplay();
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getActivity();

        DebugLog.log("NowPlayingFragment", "onResume...");

        resumed = true;

        refreshDisplay();

        // The test flag is read from the preferences returned by DebugLog.getAppPreferences, while
        // the output flag is read from the private "AppData" file.
        boolean connectionTested = DebugLog.getAppPreferences(context).getBoolean("connection_tested", false);
        boolean outputSelected = context.getSharedPreferences("AppData", Context.MODE_PRIVATE).getBoolean("output_selected", false);

        // Either setup is complete or the service already runs, so no prompt is needed. The
        // remaining branches handle a missing host, an untested connection, and a tested
        // connection with no selected output.
        if ((connectionTested && outputSelected) || RoonExtService.instance != null) {
            hideConnectionPrompts();
            return;
        }

        String hostName = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_host_name", "");
        // The port defaults to "8090" when unset, so only an explicitly stored empty port reaches
        // the empty check below.
        String hostPort = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_host_port", "8090");

        if (hostName == null || hostName.isEmpty() || hostPort == null || hostPort.isEmpty()) {
            helpText.setText(R.string.help_no_host);
            linkText.setText(R.string.github_help_link);
            helpText.setVisibility(View.VISIBLE);
            linkText.setVisibility(View.VISIBLE);
            testConnectionButton.setVisibility(View.INVISIBLE);
            // Without a host, the test button is hidden and discovery is queued instead, alongside
            // the help text and link.
            RoonDiscoveryService.enqueueWork(context, new Intent(RoonDiscoveryService.ACTION_DISCOVER));
            return;
        }

        // Host is set but the connection has not been tested: show only the test button.
        if (!connectionTested) {
            helpText.setText("");
            linkText.setText("");
            helpText.setVisibility(View.INVISIBLE);
            linkText.setVisibility(View.INVISIBLE);
            testConnectionButton.setVisibility(View.VISIBLE);
            return;
        }

        // connection tested, output not selected
        helpText.setText(R.string.help_almost_done);
        linkText.setText("");
        helpText.setVisibility(View.VISIBLE);
        linkText.setVisibility(View.INVISIBLE);
        testConnectionButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPause() {
        DebugLog.log("NowPlayingFragment", "onPause...");

        resumed = false;

        // cancel the hide thread for the volume slider
        if (hideHandler != null) {
            // Cancelling here means the hide task never runs while the fragment is paused; the
            // frame is set invisible directly below.
            hideHandler.removeCallbacks(hideTask);
            hideHandler = null;
            hideTask = null;
        }

        volSliderFrame.setVisibility(View.INVISIBLE);

        super.onPause();
    }

    @Override
    public void onStop() {
        DebugLog.log("NowPlayingFragment", "onStop...");

        started = false;

        // The progress task is tied to started rather than resumed, so it keeps running while the
        // fragment is visible but paused.
        if (progressHandler != null) {
            // we have a pending handler task - stop it
            progressHandler.removeCallbacks(progressTask);
            progressHandler = null;
            progressTask = null;
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        DebugLog.log("NowPlayingFragment", "onDestroy: tag = " + getTag());

        super.onDestroy();
    }

    /**
     * Sends change_settings with the inverse of shuffleOn for the current zone; nothing happens
     * when the service, its socket or the zone is null. The shuffle button itself changes only
     * when updateControls later receives the new state.
     */
    public void OnBtnShuffle(View view) {
        if (RoonExtService.instance != null) {
            boolean shuffle = !shuffleOn;
            RoonWebSocketThread wst = RoonExtService.instance.socketClient;
            if (wst != null) {
                RoonObj.Zone zone = RoonExtService.instance.currentZone;
                if (zone != null) {
                    // send change settings request with shuffle option
                    SocketMessageOut socketMessageOut = new SocketMessageOut();
                    socketMessageOut.command = "change_settings";
                    socketMessageOut.zone_id = zone.zone_id;
                    socketMessageOut.settings_shuffle = new RoonObj.SettingsShuffle();
                    socketMessageOut.settings_shuffle.shuffle = shuffle;
                    wst.send(socketMessageOut);
                    // refresh zone
                    RoonExtService.instance.scheduleRefresh();
                }
            }
        }
    }

    /**
     * Always sends the loop value "next" rather than a concrete mode, so the button keeps no local
     * repeat state. The icon changes only when updateControls gets a new loop string.
     */
    public void OnBtnRepeat(View view) {
        if (RoonExtService.instance != null) {
            RoonWebSocketThread wst = RoonExtService.instance.socketClient;
            if (wst != null) {
                RoonObj.Zone zone = RoonExtService.instance.currentZone;
                if (zone != null) {
                    // send change settings request with loop option
                    SocketMessageOut socketMessageOut = new SocketMessageOut();
                    socketMessageOut.command = "change_settings";
                    socketMessageOut.zone_id = zone.zone_id;
                    socketMessageOut.settings_loop = new RoonObj.SettingsLoop();
                    socketMessageOut.settings_loop.loop = "next";
                    wst.send(socketMessageOut);
                    // refresh zone
                    RoonExtService.instance.scheduleRefresh();
                }
            }
        }
    }

    /**
     * Follows the same path as OnBtnShuffle, toggling auto_radio from radioOn.
     */
    public void OnBtnRadio(View view) {
        if (RoonExtService.instance != null) {
            boolean auto_radio = !radioOn;
            RoonWebSocketThread wst = RoonExtService.instance.socketClient;
            if (wst != null) {
                RoonObj.Zone zone = RoonExtService.instance.currentZone;
                if (zone != null) {
                    // send change settings request with radio option
                    SocketMessageOut socketMessageOut = new SocketMessageOut();
                    socketMessageOut.command = "change_settings";
                    socketMessageOut.zone_id = zone.zone_id;
                    socketMessageOut.settings_radio = new RoonObj.SettingsRadio();
                    socketMessageOut.settings_radio.auto_radio = auto_radio;
                    wst.send(socketMessageOut);
                    // refresh zone
                    RoonExtService.instance.scheduleRefresh();
                }
            }
        }
    }

    public void OnBtnVolDown(View view) {
        // A tap during a long-press repeat only stops the repeat; it takes no extra step and does
        // not show the slider.
        if (volumeAdjusting) {
            // vol down button pressed while adjusting volume - stop.
            volumeAdjusting = false;
            DebugLog.log("NowPlayingFragment", "stopping volume adjustment...");
            return;
        }
        if (RoonExtService.instance != null) {
            RoonExtService.instance.adjustVolume(-1, false);
        }
        // show the volume slider
        showVolumeSlider();
    }

    /**
     * Mirrors OnBtnVolDown with a step of +1.
     */
    public void OnBtnVolUp(View view) {
        if (volumeAdjusting) {
            // vol up button pressed while adjusting volume - stop.
            volumeAdjusting = false;
            DebugLog.log("NowPlayingFragment", "stopping volume adjustment...");
            return;
        }
        if (RoonExtService.instance != null) {
            RoonExtService.instance.adjustVolume(1, false);
        }
        // show the volume slider
        showVolumeSlider();
    }

    public void OnBtnTestConnection(View view) {
        Context context = getActivity();
        DebugLog.log("NowPlayingFragment", "OnBtnTestConnection...");

        // Only one wait dialog at a time: while connectionDialog is set, or once the service
        // exists, further taps do nothing.
        if (connectionDialog != null || RoonExtService.instance != null) {
            // don't do anything if a connection dialog is already open or the service is running
            return;
        }
        connectionDialogDismissed = false;
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Inflate the layout for the dialog.
        // Pass null as the parent view because it's going in the dialog layout.
        View dialogView = activity.getLayoutInflater().inflate(R.layout.please_wait_dlg, null);
        // set the dialog view and make it non-cancelable
        builder.setView(dialogView);
        // Non-cancelable, so back presses and outside taps cannot close the wait dialog; it can
        // only be dismissed by code.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();

        connectionDialog = dialog;

        // start the foreground service to test the connection
        Intent intent = new Intent(context.getApplicationContext(), RoonExtService.class);
        // The service is started with the foreground-service action and with the test_connection
        // extra set to true.
        intent.setAction("ACTION_START_FOREGROUND_SERVICE");
        intent.putExtra("test_connection", true);
        context.startService(intent);
    }

    /**
     * Shows the position as minutes and seconds and sizes the filled bar in proportion to length.
     * A position beyond length is clamped first.
     */
    public final void setPosition(long position, long length) {
        if (position > length) {
            // restrict position to length
            position = length;
        }
        // Minutes are not split into hours: position 125 gives "02:05" and 3725 gives "62:05".
        String s = String.format(Locale.getDefault(), "%02d:%02d", position/60, position%60);
        positionText.setText(s);

        int width = 1;
        DebugLog.log("NowPlayingFragment[" + getTag() + "]", "setPosition: position = " + position + ", length = " + length);
        if (length > 0) {
            long w = progressFullView.getWidth();
            DebugLog.log("NowPlayingFragment[" + getTag() + "]", "setPosition: w = " + w);
            if (w > 0) {
                // Example: a 400 px full bar at position 125 of 250 gives 400*125/250 = 200 px.
                // The max keeps at least 1 px at position 0. The product is computed as a long
                // before the cast.
                width = Math.max(1, (int)((w * position)/length));
            } else if (resumed) {
                // wait for view to be ready, so we can get its width
                new Handler().postDelayed(new SeekPositionTask(this, position, length), 100L);
            }
        }

        // A zero length, or a view not yet measured, leaves the width at 1 px. The unmeasured case
        // is retried after 100 ms only while resumed, so a paused fragment stops retrying.
        ViewGroup.LayoutParams klp = progressBarView.getLayoutParams();
        klp.width = width;
    }

    /**
     * Repaints progress and, while playing, re-arms the one-second progress task. Any pending task
     * is removed first, so this method never leaves more than one queued.
     */
    public final void updateProgress(long position, long length, boolean playing) {
        if (progressHandler != null) {
            // we have a pending handler task - stop it
            progressHandler.removeCallbacks(progressTask);
            progressHandler = null;
            progressTask = null;
        }

        setPosition(position, length);

        if (playing) {
            // Saved together so that the time of this update stays matched with the position and
            // length it reported.
            lastUpdateTime = System.currentTimeMillis();
            lastPosition = position;
            lastLength = length;

            // start the progress update task
            progressHandler = new Handler();
            progressTask = new NowPlayingDelayedTask(this, 0);
            progressHandler.postDelayed(progressTask, 1000L);
        }

        // set the track length display value
        String s = String.format(Locale.getDefault(), "%02d:%02d", length/60, length%60);
        lengthText.setText(s);

        // A zero length, as in the reset from refreshDisplay, hides both time labels and the bar;
        // the texts are still set, to "00:00".
        int visibility = (length > 0) ? View.VISIBLE : View.INVISIBLE;

        positionText.setVisibility(visibility);
        lengthText.setVisibility(visibility);
        progressFullView.setVisibility(visibility);
        progressBarView.setVisibility(visibility);
    }

    /**
     * Shows the volume slider and starts a 3000 ms hide timer. Each call cancels the previous
     * timer, so repeated calls, such as the 100 ms steps of a long press, keep pushing the
     * deadline back.
     */
    public final void showVolumeSlider() {
        if (RoonExtService.instance == null) {
            // can't control volume
            return;
        }
        // No volumeProvider on the service means the volume cannot be driven from here, so the
        // slider is not shown.
        if (RoonExtService.instance.volumeProvider == null) {
            // can't control volume
            return;
        }

        // Colours are applied only when no hide task is pending, which means the slider is being
        // opened fresh rather than kept open. Album-art colours that change while it is open take
        // effect on the next opening.
        if (hideHandler == null) {
            // set initial colors
            int color1 = backgroundColor;
            if (color1 == 0) {
                color1 = getResources().getColor(R.color.colorMenuBkgnd);
            }
            int color2 = textColor;
            if (color2 == 0) {
                color2 = getResources().getColor(R.color.colorMenuText);
            }

            // set the colors
            volSliderBackgroundFrame.setBackgroundColor(color1);
            volSliderFrame.setBackgroundColor(color2);
            volSliderText.setTextColor(color2);
            // A single empty state set matches every view state, so thumb, progress and track all
            // use color2 whatever state the SeekBar is in.
            ColorStateList colorStateList = new ColorStateList(
                new int[][]{new int[]{}},
                new int[]{ color2 }
            );
            volSlider.setThumbTintList(colorStateList);
            volSlider.setProgressTintList(colorStateList);
            volSlider.setProgressBackgroundTintList(colorStateList);
        }

        // show the volume slider
        volSliderFrame.setVisibility(View.VISIBLE);

        if (hideHandler != null) {
            // we have a pending handler task - stop it
            hideHandler.removeCallbacks(hideTask);
            hideHandler = null;
            hideTask = null;
        }
        // start a new hide thread
        hideHandler = new Handler();
        hideTask = new NowPlayingDelayedTask(this, 1);
        hideHandler.postDelayed(hideTask, 3000L);
    }

    public final void hideConnectionPrompts() {
        // hide help text and test button
        helpText.setText("");
        linkText.setText("");
        helpText.setVisibility(View.INVISIBLE);
        linkText.setVisibility(View.INVISIBLE);
        testConnectionButton.setVisibility(View.INVISIBLE);
    }

    /**
     * With a null bitmap, restores the default frame colour and clears both images. Otherwise the
     * bitmap goes in the vertical view if it is taller than wide, and in the horizontal view if
     * not, so a square image goes horizontal. In each case the unused view is hidden.
     */
    public final void applyAlbumArt(Bitmap bitmap, int bkgnd_color, int text_color) {
        View hideView;
        if (bitmap == null) {
            // set default
            backgroundColor = 0;
            textColor = 0;
            albumArtFrame.setBackgroundColor(getResources().getColor(R.color.colorNothingPlayingAlbum));
            albumArtHorizontal.setImageBitmap(null);
            albumArtVertical.setImageBitmap(null);
            albumArtHorizontal.setVisibility(View.INVISIBLE);
            hideView = albumArtVertical;
        } else {
            backgroundColor = text_color;
            textColor = bkgnd_color;
            // show the image in the view that fits its orientation
            albumArtFrame.setBackgroundColor(0);
            if (bitmap.getWidth() < bitmap.getHeight()) {
                // tall image
                albumArtVertical.setImageBitmap(bitmap);
                albumArtHorizontal.setImageBitmap(null);
                albumArtVertical.setVisibility(View.VISIBLE);
                hideView = albumArtHorizontal;
            } else {
                albumArtHorizontal.setImageBitmap(bitmap);
                albumArtVertical.setImageBitmap(null);
                albumArtHorizontal.setVisibility(View.VISIBLE);
                hideView = albumArtVertical;
            }
        }
        hideView.setVisibility(View.INVISIBLE);
        // reset or set color of UI elements on the album art background
        if (bkgnd_color == 0) {
            bkgnd_color = getResources().getColor(R.color.colorNothingPlayingBkgnd);
        }
        if (text_color == 0) {
            text_color = getResources().getColor(R.color.colorNothingPlayingText);
        }
        // set the transparency level
        int translucentColor = text_color & 0x00ffffff | 0x5a000000;
        // translucentColor keeps the RGB of text_color and sets the alpha to 0x5a, which is 90 of
        // 255, about 35%. For example, 0xFFFFFFFF becomes 0x5AFFFFFF.
        albumArtHorizontal.setBackgroundColor(translucentColor);
        albumArtVertical.setBackgroundColor(translucentColor);
        line1Text.setTextColor(text_color);
        line2Text.setTextColor(text_color);
        if (line3Text != null)
            line3Text.setTextColor(text_color);
        positionText.setTextColor(text_color);
        lengthText.setTextColor(text_color);
        progressFullView.setColorFilter(text_color);
        progressBarView.setColorFilter(text_color);
        playPauseButton.setColorFilter(text_color);
        skipPrevButton.setColorFilter(text_color);
        skipNextButton.setColorFilter(text_color);
        repeatButton.setColorFilter(text_color);
        shuffleButton.setColorFilter(text_color);
        radioButton.setColorFilter(text_color);
        volUpButton.setColorFilter(text_color);
        volDownButton.setColorFilter(text_color);
        volumeText.setTextColor(text_color);
    }

    /**
     * Without a third line, artist and album are joined through the artist_and_album string if
     * both are non-empty. Otherwise whichever one is non-empty is shown, or the line is left
     * empty. With a third line, each value goes to its own view unchanged, null included.
     */
    public final void setTrackInfo(String line1, String artist, String album) {
        line1Text.setText(line1);
        if (line3Text == null) {
            if (artist != null && album != null && !artist.isEmpty() && !album.isEmpty()) {
                String line2 = String.format(getString(R.string.artist_and_album), artist, album);
                line2Text.setText(line2);
            } else {
                if (artist != null && !artist.isEmpty()) {
                    line2Text.setText(artist);
                } else if (album != null && !album.isEmpty()) {
                    line2Text.setText(album);
                } else {
                    line2Text.setText("");
                }
            }
        } else {
            line2Text.setText(artist);
            line3Text.setText(album);
        }
    }

    /**
     * Enabled controls get an alpha of 1.0 or 0.9 and disabled ones 0.3, so state is shown by
     * dimming rather than by disabling the views.
     */
    public final void updateControls(boolean playing, boolean pause_enabled, boolean next_enabled, boolean prev_enabled, boolean shuffle, String loop, boolean auto_radio) {
        // start / pause button
        int drawableId;
        if (playing)
            drawableId = R.drawable.ic_pause_white_48dp;
        else
            drawableId = R.drawable.ic_play_arrow_white_48dp;
        playPauseButton.setImageResource(drawableId);
        float alpha = pause_enabled ? 1.0f : 0.3f;
        playPauseButton.setAlpha(alpha);

        // next button
        alpha = next_enabled ? 1.0f : 0.3f;
        skipNextButton.setAlpha(alpha);
        // previous button
        alpha = prev_enabled ? 1.0f : 0.3f;
        skipPrevButton.setAlpha(alpha);

        // radio
        radioOn = auto_radio;
        alpha = auto_radio ? 0.9f : 0.3f;
        radioButton.setAlpha(alpha);

        // shuffle button
        shuffleOn = shuffle;
        alpha = shuffle ? 0.9f : 0.3f;
        shuffleButton.setAlpha(alpha);
        // Only "loop" and "loop_one" light the repeat button, each returning early. Null or any
        // other string falls through to the dimmed no-repeat icon.
        if (loop != null) {
            if (loop.equals("loop")) {
                // repeat all
                drawableId = R.drawable.ic_repeat_white_24dp;
                repeatButton.setImageResource(drawableId);
                repeatButton.setAlpha(0.9f);
                return;
            }
            if (loop.equals("loop_one")) {
                // repeat once
                drawableId = R.drawable.ic_repeat_one_white_24dp;
                repeatButton.setImageResource(drawableId);
                repeatButton.setAlpha(0.9f);
                return;
            }
        }
        // no repeat
        drawableId = R.drawable.ic_repeat_white_24dp;
        repeatButton.setImageResource(drawableId);
        repeatButton.setAlpha(0.3f);
    }

    /**
     * Decides between fixed, incremental and absolute volume from volume.type. "incremental"
     * allows only steps. "number" and "db" show a value only when min differs from max and step is
     * positive, so type "db" with min and max both 0 is shown as fixed. A null volume, a null type
     * or any other type is fixed too.
     */
    public final void updateVolumeControls(RoonObj.Volume volume) {
        boolean controllable = false;
        boolean absolute = false;
        if (volume != null && volume.type != null) {
            if (volume.type.equals("incremental")) {
                // volume can only be stepped up or down
                controllable = true;
            } else if (volume.type.equals("number") || volume.type.equals("db")) {
                if (volume.min != volume.max && volume.step > 0.0) {
                    // limits are set so volume can be absolute
                    controllable = true;
                    absolute = true;
                }
            }
        }
        if (!controllable) {
            // can't control volume
            volumeText.setText(R.string.vol_fixed);
            volUpButton.setAlpha(0.3f);
            volDownButton.setAlpha(0.3f);
            volumeText.setAlpha(0.3f);
        } else {
            volUpButton.setAlpha(0.9f);
            volDownButton.setAlpha(0.9f);
            if (!absolute) {
                // incremental
                volumeText.setText(R.string.vol_incremental);
                volumeText.setAlpha(0.8f);
            } else {
                // absolute value
                volumeText.setAlpha(0.8f);
                // Reached only with min != max, so the slider scaling in setVolumeValue never
                // divides by zero on this path.
                setVolumeValue(volume.value, volume.step, volume.min, volume.max);
            }
        }
    }

    /**
     * Writes the same text to the volume label and to the slider label, and maps value linearly so
     * that min gives progress 0 and max gives 1000.
     */
    public final void setVolumeValue(float value, float step, float min, float max) {
        // set volume value
        String text;
        // A step below 1 shows one decimal: step 0.5 with value -20.5 gives "-20.5", while step 1
        // with value 42 gives "42".
        if (step < 1.0f) {
            text = String.format(Locale.US, "%.1f", value);
        } else {
            text = String.format(Locale.US, "%.0f", value);
        }
        volumeText.setText(text);
        // set volume slider
        volSliderText.setText(text);
        // Example: value -20 with min -80 and max 0 gives 60 * 1000 / 80 = 750; the cast truncates
        // toward zero.
        volSlider.setProgress((int)((value - min) * 1000.0f / (max - min)));
    }

    /**
     * Called from onStart and onResume. With a running service, pushStateToActivity fills the
     * display; otherwise each section is reset to empty or zero values, and updateProgress with
     * playing false leaves no progress task queued.
     */
    public final void refreshDisplay() {
        if (RoonExtService.instance != null) {
            // let the service update the display
            RoonExtService.instance.pushStateToActivity();
        } else {
            // no connection - reset the UI
            // set default image, colors, and title
            applyAlbumArt(null, 0, 0);
            // set track info
            setTrackInfo("", "", "");
            // initialise progress position/length
            updateProgress(0, 0, false);
            // update the control buttons
            updateControls(false, false, false, false, false, null, false);
            // update the volume controls
            updateVolumeControls(null);
        }
    }
}
