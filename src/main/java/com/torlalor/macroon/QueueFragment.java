/*
 * Shows the now-playing panel and the upcoming queue, in a portrait or landscape layout chosen by
 * the fragment tag. On start and on resume, refreshFromService asks the shared RoonExtService to
 * push its state. With no service, it resets the view itself to the nothing-playing state through
 * the same public setters. In landscape, the setters skip the album art, transport buttons and
 * track text, and touch only the borders, separator, queue count, queue length and list.
 */
package com.torlalor.macroon;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.LinkedList;
import java.util.Locale;

public class QueueFragment extends Fragment {

    public ImageButton prevButton;
    public ImageButton playPauseButton;
    public ImageButton nextButton;

    public FrameLayout separator;
    public FrameLayout topBorder;
    public FrameLayout leftBorder;
    public FrameLayout rightBorder;
    public FrameLayout albumArtFrame;
    public FrameLayout albumBorder;

    public TextView tracksRemainingText;
    public TextView totalLengthText;

    public TextView line1Text;
    public TextView line2Text;
    public TextView line3Text;
    public TextView remainingText;

    public ImageView albumArtHorizontal;
    public ImageView albumArtVertical;

    public ListView queueList;
    public QueueListAdapter queueAdapter;
    public int scrollState = 0;
    public static final class AlbumArtEntry {
        public Bitmap bitmap;
        public String imageKey;
    }
    public LinkedList<AlbumArtEntry> itemEntries = new LinkedList<>();
    /**
     * While delayHandler is non-null, scheduleDelayedUpdate posts nothing more.
     */
    public Handler delayHandler;
    public FragmentRunnable delayedTask;
    /**
     * A color equal to 0 means "use the nothing-playing default", so a real color value of 0 is
     * also replaced by that default.
     */
    public static final int NO_VALUE = 0;

    public long progressQueueTime;
    /**
     * Wall-clock milliseconds of the last play-from-here choice, set by PlayFromHereListener; 0
     * means none yet.
     */
    public long lastPlayFromHereTime;
    public long progressLength;
    /**
     * True between onStart and onStop.
     */
    public boolean started;
    public long progressStartTime;
    public long progressPosition;

    /**
     * Set in onCreateView from the tag. When true, the setters leave the art, buttons and track
     * lines alone.
     */
    public boolean isLandscape = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        DebugLog.log("QueueFragment", "onDestroy: tag = " + getTag());
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        DebugLog.log("QueueFragment", "onResume...");
        // Refreshes on resume as well as on start, so the view catches up after the fragment was
        // paused.
        refreshFromService();
    }

    @Override
    public final void onStart() {
        super.onStart();
        this.started = true;
        DebugLog.log("QueueFragment", "onStart...");
        refreshFromService();
    }

    /**
     * A pending progress tick and its handler. onStop removes the callback and nulls both.
     */
    public Handler progressHandler = null;
    public FragmentRunnable progressTask = null;

    /**
     * Updates the tracks-remaining count, paints album art for rows that were waiting on the image
     * cache, then hands the queue to the adapter. Passing clear = true, or having no service,
     * empties the list.
     */
    public final void updateQueue(boolean clear) {
        DebugLog.log("QueueFragment", "updateQueue...");
        RoonExtService service = RoonExtService.instance;
        RoonObj.QueueItem[] items = (clear || service == null) ? null : service.getUpcomingQueue();
        String str;
        if (items == null) {
            str = getString(R.string.tracks_remaining);
            this.tracksRemainingText.setText(String.format(str, "0"));
        } else {
            // The count gets a "+" when it may be cut off. For example, with maxQueueItems 100 and
            // a queue that is not stale, the limit drops to 99, so 99 items show as "99+". A stale
            // queue keeps the limit at 100.
            str = Integer.toString(items.length);
            RoonExtService current = RoonExtService.instance;
            if (current != null) {
                boolean stale = current.isQueueStale();
                int queueLength = current.maxQueueItems;
                if (!stale) {
                    queueLength--;
                }
                if (queueLength <= items.length) {
                    str += "+";
                }
            }
            String format = getString(R.string.tracks_remaining);
            this.tracksRemainingText.setText(String.format(format, str));
        }
        QueueListAdapter adapter = this.queueAdapter;
        DebugLog.log("QueueListAdapter", "update...");
        // The keys are copied into an array first because the loop removes entries from the same
        // map while walking it.
        int size = adapter.pendingImageKeys.size();
        String[] rowKeys = new String[size];
        adapter.pendingImageKeys.keySet().toArray(rowKeys);
        for (int i = 0; i < size; i++) {
            String imageKey = adapter.pendingImageKeys.get(rowKeys[i]);
            // Only rows whose bitmap has since reached the shared cache are painted. The others
            // stay pending for a later call.
            Bitmap bitmap = RoonExtService.imageCache.containsKey(imageKey) ? RoonExtService.imageCache.get(imageKey) : null;
            if (bitmap != null) {
                ImageView artHorizontal = adapter.artViewsHorizontal.get(rowKeys[i]);
                ImageView artVertical = adapter.artViewsVertical.get(rowKeys[i]);
                // Wide or square art goes in the horizontal view and tall art in the vertical one;
                // the other view is blanked and hidden. For example, a 600x600 image goes
                // horizontal.
                if (bitmap.getWidth() >= bitmap.getHeight()) {
                    artHorizontal.setImageBitmap(bitmap);
                    artVertical.setImageBitmap(null);
                    artHorizontal.setVisibility(View.VISIBLE);
                    artVertical.setVisibility(View.INVISIBLE);
                } else {
                    artVertical.setImageBitmap(bitmap);
                    artHorizontal.setImageBitmap(null);
                    artVertical.setVisibility(View.VISIBLE);
                    artHorizontal.setVisibility(View.INVISIBLE);
                }
                DebugLog.log("QueueListAdapter", "cleanup: removing " + rowKeys[i]);
                // A painted row leaves all three maps so it is not painted again.
                adapter.pendingImageKeys.remove(rowKeys[i]);
                adapter.artViewsHorizontal.remove(rowKeys[i]);
                adapter.artViewsVertical.remove(rowKeys[i]);
            }
        }
        DebugLog.log("QueueListAdapter", "cleanup: _image_views.size = " + adapter.artViewsHorizontal.size());
        // The adapter reads items directly, so the new array must be set before
        // notifyDataSetChanged. A null array shows an empty list.
        adapter.items = items;
        adapter.notifyDataSetChanged();
        if (this.lastPlayFromHereTime > 0) {
            long now = System.currentTimeMillis();
            long delta = now - this.lastPlayFromHereTime;
            // Scrolls to the first row only if the play-from-here choice was less than 1.5 s ago.
            // A zero or negative delta, as after a clock change, is ignored.
            if (delta > 0 && delta < 1500) {
                this.queueList.smoothScrollToPositionFromTop(0, 0, 10);
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.log("QueueFragment", "onCreateView: tag = " + getTag());
        // Only the tag "f1_h" selects landscape. Any other tag, including null, gives portrait.
        if ("f1_h".equals(getTag())) {
            this.isLandscape = true;
        }
        View view = inflater.inflate(this.isLandscape?R.layout.fragment_queue_land:R.layout.fragment_queue, container, false);
        this.topBorder = (FrameLayout)view.findViewById(R.id.frame_top_bkgnd_border);
        this.leftBorder = (FrameLayout)view.findViewById(R.id.frame_left_bkgnd_border);
        this.rightBorder = (FrameLayout)view.findViewById(R.id.frame_right_bkgnd_border);
        this.albumBorder = (FrameLayout)view.findViewById(R.id.frame_album_bkgnd_border);
        this.separator = (FrameLayout)view.findViewById(R.id.separator);
        this.tracksRemainingText = (TextView)view.findViewById(R.id.tv_tracks_remaining);
        this.totalLengthText = (TextView)view.findViewById(R.id.tv_total_length);
        this.albumArtHorizontal = (ImageView)view.findViewById(R.id.iv_album_art_h);
        this.albumArtVertical = (ImageView)view.findViewById(R.id.iv_album_art_v);
        this.albumArtFrame = (FrameLayout)view.findViewById(R.id.frame_album_art);
        this.nextButton = (ImageButton)view.findViewById(R.id.btn_skip_next);
        this.playPauseButton = (ImageButton)view.findViewById(R.id.btn_play_pause);
        this.prevButton = (ImageButton)view.findViewById(R.id.btn_skip_prev);
        this.remainingText = (TextView) view.findViewById(R.id.tv_remaining);
        this.line3Text = (TextView) view.findViewById(R.id.tv_line3);
        this.line2Text = (TextView) view.findViewById(R.id.tv_line2);
        this.line1Text = (TextView) view.findViewById(R.id.tv_line1);
        this.queueList = (ListView) view.findViewById(R.id.lv_queue);
        this.queueAdapter = new QueueListAdapter(getContext());
        this.queueList.setAdapter(this.queueAdapter);
        // Runs after every view is found, because applyColors uses them. It paints the
        // nothing-playing colors before any service data arrives.
        applyColors(null, NO_VALUE, NO_VALUE);
        this.queueList.setOnScrollListener(new QueueScrollListener(this));
        this.queueList.setOnItemClickListener(new QueueItemClickListener(this));
        return view;
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onStop() {
        DebugLog.log("QueueFragment", "onStop...");
        this.started = false;
        // Removes the pending progress tick so it cannot run after stop.
        if (this.progressHandler != null) {
            this.progressHandler.removeCallbacks(this.progressTask);
            this.progressHandler = null;
            this.progressTask = null;
        }
        super.onStop();
    }

    /**
     * Recolors the panel from album art and its colors. A null bitmap shows the nothing-playing
     * art frame, and NO_VALUE colors fall back to the nothing-playing resources.
     */
    public final void applyColors(Bitmap bitmap, int backgroundColor, int textColor) {
        if (!this.isLandscape) {
            // Holds whichever art view must end up hidden; the shared setVisibility call after the
            // branch hides it.
            View view;
            if (bitmap == null) {
                this.albumArtFrame.setBackgroundColor(getResources().getColor(R.color.colorNothingPlayingAlbum));
                this.albumArtHorizontal.setImageBitmap(null);
                this.albumArtVertical.setImageBitmap(null);
                this.albumArtHorizontal.setVisibility(View.INVISIBLE);
                view = this.albumArtVertical;
            } else {
                // A transparent frame lets the art show without the placeholder color.
                this.albumArtFrame.setBackgroundColor(0);
                // Taller than wide goes vertical; a square image goes horizontal.
                if (bitmap.getWidth() < bitmap.getHeight()) {
                    this.albumArtVertical.setImageBitmap(bitmap);
                    this.albumArtHorizontal.setImageBitmap(null);
                    this.albumArtVertical.setVisibility(View.VISIBLE);
                    view = this.albumArtHorizontal;
                } else {
                    this.albumArtHorizontal.setImageBitmap(bitmap);
                    this.albumArtVertical.setImageBitmap(null);
                    this.albumArtHorizontal.setVisibility(View.VISIBLE);
                    view = this.albumArtVertical;
                }
            }
            view.setVisibility(View.INVISIBLE);
        }
        if (backgroundColor == NO_VALUE) {
            backgroundColor = getResources().getColor(R.color.colorNothingPlayingBkgnd);
        }
        if (textColor == NO_VALUE) {
            textColor = getResources().getColor(R.color.colorNothingPlayingText);
        }
        // The borders and separator take the text color in both layouts.
        this.topBorder.setBackgroundColor(textColor);
        this.leftBorder.setBackgroundColor(textColor);
        this.rightBorder.setBackgroundColor(textColor);
        this.albumBorder.setBackgroundColor(textColor);
        this.separator.setBackgroundColor(textColor);
        if (!this.isLandscape) {
            // text color with fixed translucent alpha behind the album art
            int artBackground = (textColor & 16777215) | 0x5a000000;
            // For example, textColor 0xFFFFFFFF gives 0x5AFFFFFF: the same RGB at a fixed alpha of
            // 0x5A.
            this.albumArtHorizontal.setBackgroundColor(artBackground);
            this.albumArtVertical.setBackgroundColor(artBackground);
            this.nextButton.setColorFilter(textColor);
            this.playPauseButton.setColorFilter(textColor);
            this.prevButton.setColorFilter(textColor);
            this.remainingText.setTextColor(textColor);
            this.line3Text.setTextColor(textColor);
            this.line2Text.setTextColor(textColor);
            this.line1Text.setTextColor(textColor);
        }
    }
    /**
     * Null lines become empty strings, so text from the previous track is cleared. Does nothing in
     * landscape.
     */
    public final void setTrackLines(String line1, String line2, String line3) {
        if (this.isLandscape) {
            return;
        }
        if (line1 == null) {
            this.line1Text.setText("");
        } else {
            this.line1Text.setText(line1);
        }
        if (line2 == null) {
            this.line2Text.setText("");
        } else {
            this.line2Text.setText(line2);
        }
        if (line3 == null) {
            this.line3Text.setText("");
        } else {
            this.line3Text.setText(line3);
        }
    }
    /**
     * An unsupported action dims its button to 30% opacity instead of hiding it. The
     * remaining-time text follows the play flag.
     */
    public final void setPlaybackState(boolean playing, boolean playSupported, boolean forwardSupported, boolean previousSupported, boolean shuffle, String loop, boolean autoRadio) {
        if (this.isLandscape) {
            return;
        }
        if (playing) {
            this.playPauseButton.setImageResource(R.drawable.ic_pause_white_48dp);
        } else {
            this.playPauseButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
        }
        this.playPauseButton.setAlpha(playSupported ? 1.0f : 0.3f);
        this.nextButton.setAlpha(forwardSupported ? 1.0f : 0.3f);
        this.prevButton.setAlpha(previousSupported ? 1.0f : 0.3f);
        this.remainingText.setAlpha(playSupported ? 1.0f : 0.3f);
    }
    /**
     * Formats the track's remaining time (portrait only) and the whole queue's remaining time. All
     * values are in seconds.
     */
    public final void updateTimes(long position, long length, long queueTimeRemaining) {
        long rem_minutes;
        long rem_hours;
        String time1;
        if (!this.isLandscape) {
            // A length of zero or less blanks the remaining-time text.
            if (length <= 0) {
                this.remainingText.setText("");
            } else {
                long elapsed = position;
                // Clamping elapsed to the length keeps the result from going negative. For
                // example, position 250 of a 240 s track shows 00:00.
                if (position > length) {
                    elapsed = length;
                }
                length -= elapsed;
                if (length < 0) {
                    length = 0;
                }
                // For example, 3725 s left is 1 h 2 min 5 s, shown as 01:02:05; 125 s is shown as
                // 02:05.
                long rem_seconds = length % 60;
                rem_minutes = (length / 60) % 60;
                rem_hours = length / 3600;
                if (rem_hours > 0) {
                    time1 = String.format(Locale.getDefault(), "%02d:%02d:%02d", rem_hours, rem_minutes, rem_seconds);
                } else {
                    time1 = String.format(Locale.getDefault(), "%02d:%02d", rem_minutes, rem_seconds);
                }
                this.remainingText.setText(time1);
            }
        }
        // A negative queue time shows as 00:00.
        if (queueTimeRemaining < 0) {
            queueTimeRemaining = 0;
        }
        long seconds = queueTimeRemaining % 60;
        rem_minutes = (queueTimeRemaining / 60) % 60;
        // Hours wrap at 24 and days get their own leading field. For example, 90061 s is 1 day 1 h
        // 1 min 1 s, shown as 1:01:01:01.
        rem_hours = (queueTimeRemaining / 3600) % 24;
        long rem_days = queueTimeRemaining / 86400;
        if (rem_days == 0 && rem_hours == 0) {
            time1 = String.format(Locale.getDefault(), "%02d:%02d", rem_minutes, seconds);
        } else if (rem_days == 0) {
            time1 = String.format(Locale.getDefault(), "%02d:%02d:%02d", rem_hours, rem_minutes, seconds);
        } else {
            time1 = String.format(Locale.getDefault(), "%d:%02d:%02d:%02d", rem_days, rem_hours, rem_minutes, seconds);
        }
        this.totalLengthText.setText(time1);
    }

    /**
     * Posts FragmentRunnable action 1 after 10 ms unless one is already pending. Handler() binds
     * to the calling thread's looper, so this must run on a thread that has one.
     */
    public final void scheduleDelayedUpdate() {
        if (this.delayHandler == null) {
            this.delayHandler = new Handler();
            this.delayedTask = new FragmentRunnable(this,1);
            this.delayHandler.postDelayed(this.delayedTask, 10);
        }
    }

    public final void refreshFromService() {
        RoonExtService service = RoonExtService.instance;
        if (service != null) {
            // A running service pushes its own state, so nothing is reset here.
            service.pushStateToActivity();
            return;
        }
        // Without a service, the view falls back to the nothing-playing state, and
        // updateQueue(true) clears the list.
        applyColors(null, NO_VALUE, NO_VALUE);
        setPlaybackState(false, false, false, false, false, null, false);
        setTrackLines("", "", "");
        updateQueue(true);
    }
}
