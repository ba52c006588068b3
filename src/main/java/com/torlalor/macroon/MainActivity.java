/*
 * Hosts the main screen, which shows the current output, the track, the play state and a
 * background tinted from the album art, and sends button taps to RoonExtService.instance. Most of
 * those handlers return early while that instance is null. The service pushes state in through the
 * public setters (setOutputName, setNowPlayingText, setPlayState, setTrackProgress, setVolume,
 * setMeterValues and updateAlbumArt). The setters forward it to a NowPlayingFragment and a
 * QueueFragment, found by tag either in a ViewPager2 or in two fixed containers. Choices such as
 * the selected output, per-output icon names, the active page and hint flags persist in the
 * private "AppData" preferences. The static instance is set in onResume and cleared in onPause, so
 * it is non-null only between those two calls.
 */
package com.torlalor.macroon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.renderscript.RSRuntimeException;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.palette.graphics.Palette;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import icons.IconResolver;

/**
 * The OnBtn… handlers below are public, return void and take one View, which is the signature an
 * android:onClick attribute in a layout requires.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Assigned after super.onResume and set back to null in onPause.
     */
    public static MainActivity instance = null;
    /**
     * Holds the large album art for lastAlbumArtKey and is static, so it outlives a recreated
     * activity. updateAlbumArt clears it when a new key arrives without a large image, and fills
     * it when a large image for that key comes back.
     */
    public static Bitmap largeAlbumArt = null;
    /**
     * Holds the key of the last small image seen by updateAlbumArt; a large image is cached only
     * when its key matches this one.
     */
    public static String lastAlbumArtKey = null;

    /**
     * Holds the key whose window background was last built. The blur and crop work in
     * updateAlbumArt runs only when the key differs, and the no-image path resets this to null so
     * that the next image always rebuilds.
     */
    public String currentAlbumArtKey = null;
    /**
     * Colours derived from the album art and handed to the header views and fragments. The menu
     * pair stays 0 while nothing is playing and is passed to the output and transfer-zone popups.
     */
    public int backgroundColor = 0;
    public int textColor = 0;
    public int menuBackgroundColor = 0;
    public int menuTextColor = 0;

    /**
     * Set when OnBtnOutput asks for the service to start; onPause resets it.
     */
    public boolean serviceStarting = false;
    /**
     * Holds the last play state given to setPlayState; OnBtnPlayPause uses it to choose between
     * pause and play.
     */
    public boolean playing = false;

    public TextView appNameView;
    public TextView outputLabel;
    public ImageButton outputMenuButton;
    public ImageButton outputButton;
    public ImageButton transferZoneButton;
    public ImageButton radioButton;
    public TextView radioLabel;
    public ImageButton macrosButton;

    public ViewPager2 viewPager;
    public PageAdapter pagerAdapter;

    /**
     * Supplies the pager's pages: position 0 is a NowPlayingFragment and any other position is a
     * QueueFragment. FragmentStateAdapter tags each page fragment "f" plus its item id, which by
     * default is the position, so findPrimaryFragment and findSecondaryFragment look them up as
     * "f0" and "f1".
     */
    public final class PageAdapter extends FragmentStateAdapter {

        /**
         * Is 1 until an output has been selected and 2 after that. showOutputSelector raises it to
         * 2 and notifies the adapter; nothing here lowers it.
         */
        public int pageCount;
        public androidx.fragment.app.FragmentActivity activity;

        public PageAdapter(androidx.fragment.app.FragmentActivity fragmentActivity) {

            super(fragmentActivity);

            activity = fragmentActivity;

            // Read once at construction, so a later change to output_selected reaches the pager
            // only through showOutputSelector.
            boolean outputSelected = activity.getSharedPreferences("AppData", Context.MODE_PRIVATE)
                    .getBoolean("output_selected", false);
            pageCount = outputSelected ? 2 : 1;
        }

        @Override
        public int getItemCount() {

            return pageCount;
        }

        @Override
        public androidx.fragment.app.Fragment createFragment(int position) {

            // Every position other than 0 gets a new queue page, so a pageCount above 2 would
            // create several queue fragments.
            if (position == 0) {
                return new NowPlayingFragment();
            }
            else {
                return new QueueFragment();
            }
        }
    }

    /**
     * Stores the icon chosen for the service's current output, then refreshes the output button
     * and the notification. A positive drawable id is mapped to a name stored under outputId +
     * "_icon"; a positive id with no branch stores an empty name. A zero or negative id removes
     * the key, so getOutputIconRes falls back to its default. The button is then set from
     * getOutputIconRes rather than from iconRes, so it shows whatever IconResolver maps the stored
     * name back to.
     */
    public static void setZoneIcon(MainActivity activity, int iconRes) {

        DebugLog.log("MainActivity", "setIcon: id = " + iconRes);

        // Without a running service there is no output id to key the choice on, so nothing is
        // stored.
        RoonExtService service = RoonExtService.instance;
        if (service == null) {
            return;
        }

        String iconName = "";

        // Each branch pairs one zone drawable with the name stored for it. A drawable added here
        // also needs a name IconResolver turns back into a positive id, otherwise getOutputIconRes
        // shows its default icon.
        if (iconRes > 0) {

            if (iconRes == R.drawable.zone_speaker_24) {
                iconName = "icon_speaker";

            } else if (iconRes == R.drawable.zone_volume_down_24) {
                iconName = "icon_vol_down";

            } else if (iconRes == R.drawable.zone_volume_up_24) {
                iconName = "icon_vol_up";

            } else if (iconRes == R.drawable.zone_headset_24) {
                iconName = "icon_headset";

            } else if (iconRes == R.drawable.zone_radio_24) {
                iconName = "icon_radio";

            } else if (iconRes == R.drawable.zone_speaker_wireless_24) {
                iconName = "icon_speaker_wireless";

            } else if (iconRes == R.drawable.zone_google_chrome_24) {
                iconName = "icon_chrome_cast";

            } else if (iconRes == R.drawable.zone_usb_port_24) {
                iconName = "icon_usb_dac";

            } else if (iconRes == R.drawable.zone_cassette_24) {
                iconName = "icon_cassette";

            } else if (iconRes == R.drawable.zone_audio_video_24) {
                iconName = "icon_avr";

            } else if (iconRes == R.drawable.zone_monitor_speaker_24) {
                iconName = "icon_monitor_speaker";

            } else if (iconRes == R.drawable.zone_television_classic_24) {
                iconName = "icon_tv_classic";

            } else if (iconRes == R.drawable.zone_sonos_connect_24) {
                iconName = "icon_sonos_connect";

            } else if (iconRes == R.drawable.zone_record_player_24) {
                iconName = "icon_record_player";

            } else if (iconRes == R.drawable.zone_music_24) {
                iconName = "icon_music";

            } else if (iconRes == R.drawable.zone_phone_24) {
                iconName = "icon_phone";

            } else if (iconRes == R.drawable.zone_computer_24) {
                iconName = "icon_computer";

            } else if (iconRes == R.drawable.zone_tv_24) {
                iconName = "icon_tv";

            } else if (iconRes == R.drawable.zone_album_24) {
                iconName = "icon_album";

            } else if (iconRes == R.drawable.zone_music_note_24) {
                iconName = "icon_note";

            } else if (iconRes == R.drawable.zone_bathtub_24) {
                iconName = "icon_bath";

            } else if (iconRes == R.drawable.zone_hotel_24) {
                iconName = "icon_hotel";

            } else if (iconRes == R.drawable.zone_king_bed_24) {
                iconName = "icon_king_bed";

            } else if (iconRes == R.drawable.zone_wc_24) {
                iconName = "icon_wc";

            } else if (iconRes == R.drawable.zone_boombox_24) {
                iconName = "icon_boombox";

            } else if (iconRes == R.drawable.zone_weekend_24) {
                iconName = "icon_weekend";

            } else if (iconRes == R.drawable.zone_countertops_24) {
                iconName = "icon_countertops";

            } else if (iconRes == R.drawable.zone_microwave_24) {
                iconName = "icon_microwave";

            } else if (iconRes == R.drawable.zone_garage_24) {
                iconName = "icon_garage";

            } else if (iconRes == R.drawable.zone_smoking_rooms_24) {
                iconName = "icon_smoking";

            } else if (iconRes == R.drawable.zone_pool_24) {
                iconName = "icon_pool";

            } else if (iconRes == R.drawable.zone_fitness_center_24) {
                iconName = "icon_fitness";

            } else if (iconRes == R.drawable.zone_paper_roll_24) {
                iconName = "icon_paper_roll";

            } else if (iconRes == R.drawable.zone_glass_mug_variant_24) {
                iconName = "icon_glass_mug";

            } else if (iconRes == R.drawable.zone_coffee_24) {
                iconName = "icon_coffee";

            } else if (iconRes == R.drawable.zone_library_24) {
                iconName = "icon_library";

            } else if (iconRes == R.drawable.zone_kitchen_24) {
                iconName = "icon_kitchen";

            } else if (iconRes == R.drawable.zone_casino_24) {
                iconName = "icon_casino";

            } else if (iconRes == R.drawable.zone_spa_24) {
                iconName = "icon_spa";

            } else if (iconRes == R.drawable.zone_local_bar_24) {
                iconName = "icon_bar";

            } else if (iconRes == R.drawable.zone_build_24) {
                iconName = "icon_build";

            } else if (iconRes == R.drawable.zone_restaurant_24) {
                iconName = "icon_restaurant";

            } else if (iconRes == R.drawable.zone_dining_24) {
                iconName = "icon_dining";

            } else if (iconRes == R.drawable.zone_outdoor_grill_24) {
                iconName = "icon_grill";

            } else if (iconRes == R.drawable.zone_local_florist_24) {
                iconName = "icon_florist";

            } else if (iconRes == R.drawable.zone_sports_basketball_24) {
                iconName = "icon_sports";

            } else if (iconRes == R.drawable.zone_people_24) {
                iconName = "icon_people";

            } else if (iconRes == R.drawable.zone_child_care_24) {
                iconName = "icon_child";

            } else if (iconRes == R.drawable.zone_pets_24) {
                iconName = "icon_pets";
            }

            // apply() writes to disk asynchronously but updates the in-memory preferences at once,
            // so the getOutputIconRes call below already sees the new value.
            activity.getSharedPreferences("AppData", Context.MODE_PRIVATE)
                    .edit()
                    .putString(service.outputId + "_icon", iconName)
                    .apply();
        }
        else {
            activity.getSharedPreferences("AppData", Context.MODE_PRIVATE)
                    .edit()
                    .remove(service.outputId + "_icon")
                    .apply();
        }

        int resId = activity.getOutputIconRes(service.outputId);
        activity.outputButton.setImageResource(resId);

        RoonExtService.instance.buildNotification();
    }

    /**
     * Shows the selected output, or a dimmed no-output state when displayName is null. The queue
     * fragment is told first; the flag it gets is true when there is no output or no service. With
     * an output shown and a service whose extensionVersion is below 0x00010009, it may schedule an
     * update reminder.
     */
    public final void setOutputName(String displayName, String outputId) {

        // Returns null unless the queue fragment exists and has its started flag set, so before
        // that point this update is skipped.
        QueueFragment queueFragment = findSecondaryFragment();
        if (queueFragment != null) {
            queueFragment.updateQueue((displayName == null) || (RoonExtService.instance == null));
        }

        if (displayName == null) {
            // An alpha of 0.3 dims the output menu and transfer buttons while no output is
            // selected; the other branch restores full opacity.
            outputMenuButton.setAlpha(0.3f);
            transferZoneButton.setAlpha(0.3f);
            outputLabel.setText(R.string.no_output_selected);
            outputButton.setImageResource(R.drawable.notify);
        }
        else {
            outputMenuButton.setAlpha(1.0f);
            transferZoneButton.setAlpha(1.0f);
            outputLabel.setText(displayName);
            int resId = getOutputIconRes(outputId);
            outputButton.setImageResource(resId);

            RoonExtService service = RoonExtService.instance;
            if (service != null) {
                int roonextversion = service.extensionVersion;
                DebugLog.log("NowPlayingFragment", "setOutputDisplayName: roonextversion = 0x" + String.format(Locale.getDefault(), "%08x", roonextversion));
                if (roonextversion < 0x00010009) {

                    // remind about an extension update at most once a day
                    long now = System.currentTimeMillis();
                    long lastMessageTime = getSharedPreferences("AppData", Context.MODE_PRIVATE).getLong("last_update_message", 0L);
                    // Whole days by integer division: a reminder 23 hours ago gives 0 and no new
                    // reminder, while 25 hours gives 1. On the first run lastMessageTime is 0, so
                    // the reminder always fires. The timestamp is saved before the task runs, so a
                    // task that fails is not retried until a day has passed.
                    long deltaDays = (now - lastMessageTime) / 86400000L;
                    if (deltaDays > 0) {
                        getSharedPreferences("AppData", Context.MODE_PRIVATE).edit().putLong("last_update_message", now).apply();
                        // new Handler() binds to the calling thread's Looper, so this must run on
                        // a looper thread such as the UI thread. MainActivityActionTask code 0
                        // runs 333 ms later.
                        new Handler().postDelayed(new MainActivityActionTask(this, 0), 333L);
                    }
                }
            }
        }
    }

    /**
     * Sets or cancels the service's sleep timer. A positive minute count saves the standby and
     * fade-out choices and sets a trigger time; zero or less cancels the timer. The toast appears
     * only when the service's setSleepTimer returns true; otherwise the method returns silently.
     */
    public final void setSleepTimer(long minutes, boolean standby, boolean fadeOut) {

        RoonExtService service = RoonExtService.instance;
        if (service == null) {
            return;
        }

        int messageRes;

        if (minutes > 0L) {

            SharedPreferences.Editor editor = getSharedPreferences("AppData", Context.MODE_PRIVATE).edit();
            editor.putBoolean("sleep_timer_standby", standby);
            editor.putBoolean("sleep_timer_fadeout", fadeOut);
            editor.apply();

            // Example: 15 minutes with fade-out gives endTime = now + 900000 ms and triggerTime =
            // now + 870000 ms. Without fade-out the trigger is at now + 900000 ms.
            long endTime = minutes * 60L * 1000L + System.currentTimeMillis();
            // with fade-out the timer fires 30 seconds earlier
            long triggerTime = fadeOut ? endTime - 30000L : endTime;
            if (!RoonExtService.instance.setSleepTimer(triggerTime, standby, fadeOut)) {
                return;
            }
            messageRes = R.string.sleep_timer_set;
        }
        else {

            if (!service.setSleepTimer(0L, false, false)) {
                return;
            }
            messageRes = R.string.sleep_timer_canceled;
        }

        Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
    }

    /**
     * Resolves the icon that setZoneIcon stored for an output id. A missing key reads as the empty
     * name, and any non-positive result from IconResolver falls back to R.drawable.notify.
     */
    public final int getOutputIconRes(String outputId) {

        String iconName = getSharedPreferences("AppData", Context.MODE_PRIVATE).getString(outputId + "_icon", "");
        int resId = IconResolver.getIconResource(iconName);
        if (resId <= 0) {
            resId = R.drawable.notify;
        }

        return resId;
    }

    /**
     * Recolours the screen from album art. A null smallImage resets everything to the
     * nothing-playing colours and returns. With a key, it picks the best image (caching or
     * requesting a large version) and rebuilds the blurred, darkened and cropped window background
     * when the key changes. In every non-null case it then derives the background and text colours
     * from a Palette of the chosen image and pushes them to the header views and fragments. With
     * an image but a null key, only the colours are recomputed.
     */
    public final void updateAlbumArt(Bitmap smallImage, String imageKey, Bitmap largeImage) {

        Bitmap image = smallImage;

        if (image == null) {

            // Nothing-playing state: fixed resource colours and background, and menu colours of 0.
            Resources resources = getResources();
            menuTextColor = 0;
            menuBackgroundColor = 0;
            backgroundColor = resources.getColor(R.color.colorNothingPlayingBkgnd);
            textColor = resources.getColor(R.color.colorNothingPlayingText);
            getWindow().setBackgroundDrawableResource(R.drawable.nothing);

            // Cleared so that the next image, even with the same key as before, rebuilds the
            // background.
            currentAlbumArtKey = null;

            outputButton.setColorFilter(textColor);
            outputMenuButton.setColorFilter(textColor);
            transferZoneButton.setColorFilter(textColor);
            outputLabel.setTextColor(textColor);

            // Both fragments get null art and zero colours here; fragments that are not started
            // are skipped.
            NowPlayingFragment nowPlayingFragment = findPrimaryFragment();
            if (nowPlayingFragment != null) {
                nowPlayingFragment.applyAlbumArt(null, 0, 0);
            }

            QueueFragment queueFragment = findSecondaryFragment();
            if (queueFragment != null) {
                queueFragment.applyColors(null, 0, 0);
            }

            return;
        }
        else if (imageKey != null) {

            int w = image.getWidth();
            int h = image.getHeight();

            DebugLog.log("MainActivity", "setAlbumArt: w = " + w + ", h = " + h);

            // An image of at least 512 pixels on either side counts as the large version. It is
            // cached only when it belongs to the track last seen as a small image, so a late large
            // image for an earlier track is not cached; either way it becomes the image used
            // below.
            if ((w >= 512) || (h >= 512)) {
                if (imageKey.equals(lastAlbumArtKey)) {
                    largeAlbumArt = image;
                }
            }
            else {
                // New track: remember its key and, unless the caller already supplied a large
                // image, clear the cache and ask the service for an 800 pixel image tagged "main".
                // If that reply arrives here at 512 pixels or more, the branch above caches it.
                if (!imageKey.equals(lastAlbumArtKey)) {

                    lastAlbumArtKey = imageKey;
                    if (largeImage == null) {
                        DebugLog.log("NowPlayingFragment", "setAlbumArt: requesting large image");
                        largeAlbumArt = null;
                        RoonExtService service = RoonExtService.instance;
                        if (service != null) {
                            service.requestImage(imageKey, 800, "main");
                        }
                    }
                    else {
                        DebugLog.log("NowPlayingFragment", "setAlbumArt: using unscaled image (1)");
                        largeAlbumArt = largeImage;
                        image = largeImage;
                    }
                }
                else {
                    // Same track again: reuse the cached large image when there is one, so a
                    // repeated small update does not fall back to low-resolution art.
                    if (largeImage == null) {
                        if (largeAlbumArt != null) {
                            DebugLog.log("NowPlayingFragment", "setAlbumArt: image already loaded");
                            image = largeAlbumArt;
                        }
                    }
                    else {
                        DebugLog.log("NowPlayingFragment", "setAlbumArt: using unscaled image (2)");
                        largeAlbumArt = largeImage;
                        image = largeImage;
                    }
                }
            }

            // The blur, darken and crop work below runs only when the key changes; the colour step
            // after it runs every time.
            if ((currentAlbumArtKey == null) || (!currentAlbumArtKey.equals(imageKey))) {

                currentAlbumArtKey = imageKey;

                w = image.getWidth();
                h = image.getHeight();

                // Scales the longer side to 128 while keeping the aspect ratio. Example: a 300x200
                // image becomes 128x85, since 200 * 128 / 300 = 85 with integer division.
                int size = 128;
                int wScaled = size;
                int hScaled = size;

                if (w >= h) {
                    wScaled = size;
                    hScaled = (h * wScaled) / w;
                }
                else {
                    hScaled = size;
                    wScaled = (w * hScaled) / h;
                }

                Bitmap scaledImage = Bitmap.createScaledBitmap(image, wScaled, hScaled, true);

                // Five halvings, each made from the previous bitmap with filtering, end at a 4x4
                // image. The first halving forces a square 64x64 whatever the aspect. size ends at
                // 4, so l holds 16 brightness values.
                size = size / 2;
                Bitmap scaledImage2 = Bitmap.createScaledBitmap(scaledImage, size, size, true);

                size = size / 2;
                Bitmap scaledImage3 = Bitmap.createScaledBitmap(scaledImage2, size, size, true);

                size = size / 2;
                Bitmap scaledImage4 = Bitmap.createScaledBitmap(scaledImage3, size, size, true);

                size = size / 2;
                Bitmap scaledImage5 = Bitmap.createScaledBitmap(scaledImage4, size, size, true);

                size = size / 2;
                Bitmap scaledImage6 = Bitmap.createScaledBitmap(scaledImage5, size, size, true);

                int sum = 0;

                int[] l = new int[size * size];

                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {

                        int pixel = scaledImage6.getPixel(x, y);
                        int r = Color.red(pixel);
                        int g = Color.green(pixel);
                        int b = Color.blue(pixel);
                        // The weights sum to 1000, so the result stays in 0..255; pure white gives
                        // 255 and pure red gives 84.
                        int brightness = (r * 330 + g * 370 + b * 300) / 1000;     // weighted brightness
                        l[y * size + x] = brightness;
                        sum += brightness;
                    }
                }

                // The mean brightness of all 16 cells, taken before the corners are zeroed.
                int d = sum / l.length;

                // ignore the corners
                l[0] = 0;
                l[3] = 0;
                l[l.length - 4] = 0;
                l[l.length - 1] = 0;
                // The corners of the 4x4 grid are indices 0, 3, 12 and 15 and were zeroed above.
                // After an ascending sort those zeros sit at the front, so they cannot be among
                // the five brightest values averaged next.
                Arrays.sort(l);

                DebugLog.log("MainActivity", "setAlbumArt: _d = " + d + ", _l = " + Arrays.toString(l));

                // The mean of the five brightest cells.
                int nbrAvg = (l[l.length - 1] + l[l.length - 2] + l[l.length - 3] + l[l.length - 4] + l[l.length - 5]) / 5;
                int bMax = 80;
                int dLim = 40;
                int lLim = 150;

                // The target brightness is raised when the highlights sit close to the mean. d
                // becomes 40 minus the gap between them, floored at 0, and is added to nbrAvg
                // (capped at 150) only when nbrAvg is below 150. Example: a mean of 90 and nbrAvg
                // of 100 give d = 30 and nbrAvg = 130.
                d = dLim - (nbrAvg - d);
                d = (d < 0) ? 0 : d;

                DebugLog.log("MainActivity", "setAlbumArt: l = " + nbrAvg + ", d = " + d);

                if (nbrAvg < lLim) {
                    nbrAvg += d;
                    nbrAvg = (nbrAvg > lLim) ? lLim : nbrAvg;
                }

                // The alpha of a black overlay, chosen so that a pixel as bright as nbrAvg ends
                // near 80, since L * (1 - a/255) = L * 80 / nbrAvg. nbrAvg 130 gives 255 * (1 -
                // 80/130) = 98, nbrAvg 160 gives 127, and 80 or less gives 0, which leaves the
                // image undarkened.
                int a = (nbrAvg > bMax) ? (int) (255.0d * (1.0d - (double) bMax / (double) nbrAvg)) : 0;

                DebugLog.log("MainActivity", "setAlbumArt: lMax = " + bMax + ", a = " + a);

                // Alpha only, with RGB 0. SRC_ATOP draws this black over the image's pixels and
                // keeps the image's own alpha.
                int darkenColor = a << 24;
                int bkgndBitmapRadius = IconResolver.bitmapRadius;

                new View(this).setTag("d");

                // A sampling of 1 keeps the background at the size of scaledImage, at most 128
                // pixels on the longer side.
                int sampling = 1;
                int wSample = scaledImage.getWidth() / sampling;
                int hSample = scaledImage.getHeight() / sampling;

                int[] dim = new int[]{wSample, hSample};
                // Bitmap.createBitmap throws for a zero width or height, so both are checked
                // before it is called.
                boolean emptyDim = false;
                for (int value : dim) {
                    if (value == 0) {
                        emptyDim = true;
                        break;
                    }
                }

                Bitmap bkgndImage;

                if (emptyDim) {
                    bkgndImage = null;
                }
                else {
                    bkgndImage = Bitmap.createBitmap(wSample, hSample, Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(bkgndImage);

                    float scale = 1.0f / sampling;
                    canvas.scale(scale, scale);

                    Paint paint = new Paint();
                    paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                    paint.setColorFilter(new PorterDuffColorFilter(darkenColor, PorterDuff.Mode.SRC_ATOP));

                    canvas.drawBitmap(scaledImage, 0f, 0f, paint);

                    try {
                        // If this throws RSRuntimeException, the Java stack blur below blurs
                        // bkgndImage instead and writes its result back into the same bitmap.
                        BlurHelper.blurBitmap(this, bkgndImage, bkgndBitmapRadius);
                    }
                    catch (RSRuntimeException e) {

                        // RenderScript failed: stack blur in Java
                        int radius = 50;

                        // Stack blur. Each pass weights the pixels within radius by a triangle, 1
                        // at the ends and radius + 1 at the centre. It slides the window one pixel
                        // at a time by adding the incoming half (the in sums) and removing the
                        // outgoing half (the out sums) instead of re-summing. stack is a ring
                        // holding the 2 * radius + 1 window values. The horizontal pass writes
                        // per-channel results to reds, greens and blues, and the vertical pass
                        // reads them and writes into pix.
                        int wBlur = bkgndImage.getWidth();
                        int hBlur = bkgndImage.getHeight();
                        int wh = wBlur * hBlur;

                        int[] pix = new int[wh];
                        bkgndImage.getPixels(pix, 0, wBlur, 0, 0, wBlur, hBlur);

                        int wm = wBlur - 1;
                        int hm = hBlur - 1;
                        int div = radius + radius + 1;

                        int[] reds = new int[wh];
                        int[] greens = new int[wh];
                        int[] blues = new int[wh];
                        int[] vmin = new int[Math.max(wBlur, hBlur)];

                        // The triangle weights sum to (radius + 1)^2: divSum = ((101 + 1) >> 1)^2
                        // = 51^2 = 2601. dv divides a weighted sum by 2601 through a table lookup,
                        // and its 2601 * 256 entries cover the largest possible sum, 255 * 2601.
                        int divSum = (div + 1) >> 1;
                        divSum *= divSum;
                        int dvLength = divSum * 256;
                        int[] dv = new int[dvLength];
                        for (int i = 0; i < dvLength; i++) {
                            dv[i] = i / divSum;
                        }

                        int[][] stack = new int[div][3];
                        int r1 = radius + 1;

                        int yi = 0;
                        int yw = 0;

                        // horizontal pass
                        for (int y = 0; y < hBlur; y++) {

                            int rSum = 0;
                            int gSum = 0;
                            int bSum = 0;
                            int rOutSum = 0;
                            int gOutSum = 0;
                            int bOutSum = 0;
                            int rInSum = 0;
                            int gInSum = 0;
                            int bInSum = 0;

                            for (int i = -radius; i <= radius; i++) {

                                // Indices are clamped to the row, so the first window repeats
                                // pixel 0 on the left. The weight r1 - |i| is 51 at the centre and
                                // 1 at i = ±50.
                                int p = pix[yi + Math.min(wm, Math.max(i, 0))];
                                int[] sir = stack[i + radius];
                                sir[0] = (p & 0xff0000) >> 16;
                                sir[1] = (p & 0x00ff00) >> 8;
                                sir[2] = p & 0x0000ff;
                                int rbs = r1 - Math.abs(i);
                                rSum += sir[0] * rbs;
                                gSum += sir[1] * rbs;
                                bSum += sir[2] * rbs;
                                // The centre and left side start in the out sums and the right
                                // side in the in sums; each step moves the new centre from in to
                                // out.
                                if (i > 0) {
                                    rInSum += sir[0];
                                    gInSum += sir[1];
                                    bInSum += sir[2];
                                }
                                else {
                                    rOutSum += sir[0];
                                    gOutSum += sir[1];
                                    bOutSum += sir[2];
                                }
                            }

                            // Marks the centre of the window in the stack ring.
                            int stackPointer = radius;

                            for (int x = 0; x < wBlur; x++) {

                                reds[yi] = dv[rSum];
                                greens[yi] = dv[gSum];
                                blues[yi] = dv[bSum];

                                rSum -= rOutSum;
                                gSum -= gOutSum;
                                bSum -= bOutSum;

                                // The slot radius places behind the centre holds the pixel leaving
                                // the window. It is taken out of the out sums and then reused for
                                // the pixel entering on the right.
                                int[] sir = stack[(stackPointer - radius + div) % div];

                                rOutSum -= sir[0];
                                gOutSum -= sir[1];
                                bOutSum -= sir[2];

                                // The right-edge index depends only on x, so it is computed on the
                                // first row and reused for every later row, clamped to the last
                                // column wm.
                                if (y == 0) {
                                    vmin[x] = Math.min(x + radius + 1, wm);
                                }
                                int p = pix[yw + vmin[x]];

                                sir[0] = (p & 0xff0000) >> 16;
                                sir[1] = (p & 0x00ff00) >> 8;
                                sir[2] = p & 0x0000ff;

                                rInSum += sir[0];
                                gInSum += sir[1];
                                bInSum += sir[2];

                                rSum += rInSum;
                                gSum += gInSum;
                                bSum += bInSum;

                                stackPointer = (stackPointer + 1) % div;
                                sir = stack[stackPointer % div];

                                rOutSum += sir[0];
                                gOutSum += sir[1];
                                bOutSum += sir[2];

                                rInSum -= sir[0];
                                gInSum -= sir[1];
                                bInSum -= sir[2];

                                yi++;
                            }
                            yw += wBlur;
                        }

                        // vertical pass
                        for (int x = 0; x < wBlur; x++) {

                            int rSum = 0;
                            int gSum = 0;
                            int bSum = 0;
                            int rOutSum = 0;
                            int gOutSum = 0;
                            int bOutSum = 0;
                            int rInSum = 0;
                            int gInSum = 0;
                            int bInSum = 0;

                            // yp starts radius rows above the top, and Math.max(0, yp) clamps
                            // those rows to row 0, so the top edge repeats as the left edge did.
                            int yp = -radius * wBlur;

                            for (int i = -radius; i <= radius; i++) {

                                yi = Math.max(0, yp) + x;

                                int[] sir = stack[i + radius];
                                sir[0] = reds[yi];
                                sir[1] = greens[yi];
                                sir[2] = blues[yi];

                                int rbs = r1 - Math.abs(i);

                                rSum += reds[yi] * rbs;
                                gSum += greens[yi] * rbs;
                                bSum += blues[yi] * rbs;

                                if (i > 0) {
                                    rInSum += sir[0];
                                    gInSum += sir[1];
                                    bInSum += sir[2];
                                }
                                else {
                                    rOutSum += sir[0];
                                    gOutSum += sir[1];
                                    bOutSum += sir[2];
                                }

                                // Once i reaches hm, the last row index, yp stops advancing, so
                                // rows past the bottom of a short image are held at row hm.
                                if (i < hm) {
                                    yp += wBlur;
                                }
                            }

                            yi = x;
                            int stackPointer = radius;

                            for (int y = 0; y < hBlur; y++) {

                                // keep the alpha channel
                                pix[yi] = (0xff000000 & pix[yi]) | (dv[rSum] << 16) | (dv[gSum] << 8) | dv[bSum];

                                rSum -= rOutSum;
                                gSum -= gOutSum;
                                bSum -= bOutSum;

                                int[] sir = stack[(stackPointer - radius + div) % div];

                                rOutSum -= sir[0];
                                gOutSum -= sir[1];
                                bOutSum -= sir[2];

                                // Bottom-edge row offsets depend only on y, so they are computed
                                // in the first column. vmin is reused here with a new meaning,
                                // which is why it is sized to the larger of width and height.
                                if (x == 0) {
                                    vmin[y] = Math.min(y + r1, hm) * wBlur;
                                }
                                int p = x + vmin[y];

                                sir[0] = reds[p];
                                sir[1] = greens[p];
                                sir[2] = blues[p];

                                rInSum += sir[0];
                                gInSum += sir[1];
                                bInSum += sir[2];

                                rSum += rInSum;
                                gSum += gInSum;
                                bSum += bInSum;

                                stackPointer = (stackPointer + 1) % div;
                                sir = stack[stackPointer];

                                rOutSum += sir[0];
                                gOutSum += sir[1];
                                bOutSum += sir[2];

                                rInSum -= sir[0];
                                gInSum -= sir[1];
                                bInSum -= sir[2];

                                yi += wBlur;
                            }
                        }

                        bkgndImage.setPixels(pix, 0, wBlur, 0, 0, wBlur, hBlur);
                    }
                }

                int wBkgnd = bkgndImage.getWidth();
                int hBkgnd = bkgndImage.getHeight();

                DebugLog.log("MainActivity", "setAlbumArt: wBkgnd = " + wBkgnd + ", hBkgnd = " + hBkgnd);

                Point size1 = new Point();
                // getRealSize reports the full display size, including areas covered by system
                // bars.
                getWindowManager().getDefaultDisplay().getRealSize(size1);
                int wDisplay = size1.x;
                int hDisplay = size1.y;

                DebugLog.log("MainActivity", "setAlbumArt: wDisplay = " + wDisplay + ", hDisplay = " + hDisplay);

                // crop the background to the display's aspect ratio
                int wCrop;
                int hCrop;

                // Portrait keeps the full height and takes a centred strip whose width matches the
                // display's ratio. Example: a 128x85 background on a 1080x2340 display gives wCrop
                // = 1080 * 85 / 2340 = 39 and an x offset of (128 - 39) / 2 = 44. Landscape keeps
                // the full width and crops the height. Both cases cap the crop at the bitmap's
                // size so the subset stays inside it.
                if (hDisplay > wDisplay) {

                    wCrop = (wDisplay * hBkgnd) / hDisplay;
                    if (wCrop > wBkgnd) {
                        wCrop = wBkgnd;
                    }
                    hCrop = hBkgnd;
                }
                else {

                    hCrop = (hDisplay * wBkgnd) / wDisplay;
                    wCrop = wBkgnd;
                    if (hCrop > hBkgnd) {
                        hCrop = hBkgnd;
                    }
                }

                Bitmap bitmap2 = Bitmap.createBitmap(bkgndImage, (wBkgnd - wCrop) / 2, (hBkgnd - hCrop) / 2, wCrop, hCrop);
                Resources resources = getResources();
                BitmapDrawable bmBkgndCropped = new BitmapDrawable(resources, bitmap2);

                getWindow().setBackgroundDrawable(bmBkgndCropped);
            }
        }

        Bitmap bitmap = image;

        // The palette is limited to at most 16 colours.
        int maxColors = 16;

        if ((bitmap == null) || bitmap.isRecycled()) {
            throw new IllegalArgumentException("Bitmap is not valid");
        }

        // Images with more than 112x112 pixels are scaled to about 12544 pixels of area, keeping
        // the aspect ratio. Example: a 224x224 image gives a ratio of sqrt(12544 / 50176) = 0.5
        // and becomes 112x112. Smaller images are used as they are.
        int area = bitmap.getWidth() * bitmap.getHeight();
        int maxArea = 112 * 112;
        double scaleRatio = -1;

        if (area > maxArea) {
            scaleRatio = Math.sqrt((double) maxArea / (double) area);
        }

        Bitmap bitmap1 = bitmap;
        if (scaleRatio > 0) {
            bitmap1 = Bitmap.createScaledBitmap(bitmap, (int) Math.ceil((double) bitmap.getWidth() * scaleRatio), (int) Math.ceil((double) bitmap.getHeight() * scaleRatio), false);
        }

        // Palette quantizes with its default filter and scores its six default targets (light
        // vibrant, vibrant, dark vibrant, light muted, muted, dark muted) in that order; a swatch
        // taken by one target is not offered to the later ones.
        Palette palette = new Palette.Builder(bitmap1).maximumColorCount(maxColors).generate();

        // Only the temporary scaled copy is recycled; the caller's bitmap is still handed to the
        // fragments below.
        if (bitmap1 != bitmap) {
            bitmap1.recycle();
        }

        java.util.List swatches = palette.getSwatches();

        // The dominant swatch is the one with the highest population. On ties the first
        // one stays. With no swatches it stays null.
        int maxPopulation = Integer.MIN_VALUE;
        Palette.Swatch dominantSwatch = null;

        int j1 = swatches.size();
        for (int j = 0; j < j1; j++) {
            Palette.Swatch swatch = (Palette.Swatch)swatches.get(j);
            int population = swatch.getPopulation();
            if (population > maxPopulation) {
                dominantSwatch = swatch;
                maxPopulation = population;
            }
        }

        Palette.Swatch vibrantSwatch = palette.getVibrantSwatch();
        Palette.Swatch lightVibrantSwatch = palette.getLightVibrantSwatch();
        Palette.Swatch darkVibrantSwatch = palette.getDarkVibrantSwatch();
        Palette.Swatch mutedSwatch = palette.getMutedSwatch();
        Palette.Swatch lightMutedSwatch = palette.getLightMutedSwatch();
        Palette.Swatch darkMutedSwatch = palette.getDarkMutedSwatch();

        // Background colour precedence: a dark vibrant swatch with brightness below 32, then dark
        // muted, then any dark vibrant, then muted, then vibrant. The dominant swatch, or
        // 0xff181818 when there are no swatches, survives only when none of these exist.
        int bkgndColor = 0xff181818;
        if (dominantSwatch != null) {
            bkgndColor = dominantSwatch.getRgb();
        }

        if ((darkVibrantSwatch != null) && (getColorBrightness(darkVibrantSwatch.getRgb()) < 32f)) {
            bkgndColor = darkVibrantSwatch.getRgb();
            DebugLog.log("MainActivity", "setAlbumArt: bkgnd color -> vibrant dark (l)");
        }
        else if (darkMutedSwatch != null) {
            bkgndColor = darkMutedSwatch.getRgb();
            DebugLog.log("MainActivity", "setAlbumArt: bkgnd color -> muted dark");
        }
        else if (darkVibrantSwatch != null) {
            bkgndColor = darkVibrantSwatch.getRgb();
            DebugLog.log("MainActivity", "setAlbumArt: bkgnd color -> vibrant dark");
        }
        else if (mutedSwatch != null) {
            bkgndColor = mutedSwatch.getRgb();
            DebugLog.log("MainActivity", "setAlbumArt: bkgnd color -> muted");
        }
        else if (vibrantSwatch != null) {
            bkgndColor = vibrantSwatch.getRgb();
            DebugLog.log("MainActivity", "setAlbumArt: bkgnd color -> vibrant");
        }

        // The chosen colour is darkened to brightness 23 at most, its saturation is capped at 0.5,
        // and it is darkened again, because lowering HSV saturation at the same value lifts the
        // weaker channels and so raises brightness.
        float[] hsv = new float[3];
        Color.colorToHSV(adjustColorLightness(bkgndColor, 23f, true), hsv);
        DebugLog.log("MainActivity", "setAlbumArt: bkgnd color hsv = " + Arrays.toString(hsv));
        if (hsv[1] > 0.5f) {
            hsv[1] = 0.5f;
        }
        backgroundColor = adjustColorLightness(Color.HSVToColor(255, hsv), 23f, true);
        Color.colorToHSV(backgroundColor, hsv);
        // Fallback text colour: the background's hue at saturation 0.25 and value 0.85, kept only
        // when no swatch branch below matches.
        hsv[1] = 0.25f;
        hsv[2] = 0.85f;
        int txtColor = Color.HSVToColor(255, hsv);

        // Text colour precedence: the first of light muted, light vibrant and vibrant with
        // brightness above 140. Failing that, without the brightness test: light muted, light
        // vibrant, muted, then vibrant.
        if ((lightMutedSwatch != null) && (getColorBrightness(lightMutedSwatch.getRgb()) > 140f)) {
            txtColor = lightMutedSwatch.getRgb();
            DebugLog.log("MainActivity", "setAlbumArt: text color -> muted light (l)");
        }
        else if ((lightVibrantSwatch != null) && (getColorBrightness(lightVibrantSwatch.getRgb()) > 140f)) {
            txtColor = lightVibrantSwatch.getRgb();
            DebugLog.log("MainActivity", "setAlbumArt: text color -> vibrant light (l)");
        }
        else if ((vibrantSwatch != null) && (getColorBrightness(vibrantSwatch.getRgb()) > 140f)) {
            txtColor = vibrantSwatch.getRgb();
            DebugLog.log("MainActivity", "setAlbumArt: text color -> vibrant (l)");
        }
        else if ((lightVibrantSwatch != null) && (getColorBrightness(lightVibrantSwatch.getRgb()) > 140f)) {
            txtColor = lightVibrantSwatch.getRgb();
            DebugLog.log("MainActivity", "setAlbumArt: text color -> vibrant light (l)");
        }
        else if ((lightMutedSwatch != null) && (getColorBrightness(lightMutedSwatch.getRgb()) > 140f)) {
            txtColor = lightMutedSwatch.getRgb();
            DebugLog.log("MainActivity", "setAlbumArt: text color -> muted light (l)");
        }
        else if (lightMutedSwatch != null) {
            txtColor = lightMutedSwatch.getRgb();
            DebugLog.log("MainActivity", "setAlbumArt: text color -> muted light");
        }
        else if (lightVibrantSwatch != null) {
            txtColor = lightVibrantSwatch.getRgb();
            DebugLog.log("MainActivity", "setAlbumArt: text color -> vibrant light");
        }
        else if (mutedSwatch != null) {
            txtColor = mutedSwatch.getRgb();
            DebugLog.log("MainActivity", "setAlbumArt: text color -> muted");
        }
        else if (vibrantSwatch != null) {
            txtColor = vibrantSwatch.getRgb();
            DebugLog.log("MainActivity", "setAlbumArt: text color -> vibrant");
        }

        // The text colour is brightened to at least 224 and its saturation is capped at 0.2,
        // giving a pale tint of the chosen colour. A colour already at 224 or brighter passes
        // adjustColorLightness unchanged.
        Color.colorToHSV(adjustColorLightness(txtColor, 224f, false), hsv);
        DebugLog.log("MainActivity", "setAlbumArt: text color hsv = " + Arrays.toString(hsv));
        if (hsv[1] > 0.2f) {
            hsv[1] = 0.2f;
        }
        int color = Color.HSVToColor(255, hsv);

        textColor = color;
        // Only this path gives the menus art-derived colours; the nothing-playing path sets them
        // to 0.
        menuBackgroundColor = backgroundColor;
        menuTextColor = color;

        outputButton.setColorFilter(color);
        outputLabel.setTextColor(textColor);
        outputMenuButton.setColorFilter(textColor);
        transferZoneButton.setColorFilter(textColor);

        // Fragments that are not started are not found here and get no colours from this call.
        NowPlayingFragment nowPlayingFragment = findPrimaryFragment();
        if (nowPlayingFragment != null) {
            nowPlayingFragment.applyAlbumArt(image, backgroundColor, textColor);
        }

        QueueFragment queueFragment = findSecondaryFragment();
        if (queueFragment != null) {
            queueFragment.applyColors(image, backgroundColor, textColor);
        }
    }

    /**
     * Binds the header views, then builds either the pager layout or, when the layout has no
     * pager, two fixed fragments. The updateAlbumArt(null, null, null) call paints the
     * nothing-playing colours before any art arrives.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        DebugLog.log("MainActivity", "onCreate...");

        // With readAgain true, defaults are applied on every launch to any preference not yet set;
        // existing values are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, true);

        setContentView(R.layout.activity_main);

        appNameView = (TextView) findViewById(R.id.tv_app_name);
        outputLabel = (TextView) findViewById(R.id.tv_output);
        outputMenuButton = (ImageButton) findViewById(R.id.btn_output_menu);
        outputButton = (ImageButton) findViewById(R.id.btn_output);
        transferZoneButton = (ImageButton) findViewById(R.id.btn_transfer_zone);
        radioButton = (ImageButton) findViewById(R.id.btn_radio);
        radioLabel = (TextView) findViewById(R.id.tv_radio);
        macrosButton = (ImageButton) findViewById(R.id.btn_macros);

        appNameView.setVisibility(View.INVISIBLE);

        boolean horizontal = false;

        // This view exists only in the horizontal large layout, where it selects the tag for the
        // primary fragment.
        if (findViewById(R.id.mainview_horizontal_large) != null) {
            horizontal = true;
        }

        viewPager = (ViewPager2) findViewById(R.id.viewpager);
        if (viewPager != null) {
            // remember the active page
            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

                @Override
                public void onPageSelected(int pos) {

                    DebugLog.getAppPreferences(MainActivity.this).edit().putInt("active_page", pos).apply();
                }

            });

            pagerAdapter = new PageAdapter(this);
            viewPager.setAdapter(pagerAdapter);
            // The pager starts on page 0, so only a positive saved page needs a jump, made without
            // animation. ViewPager2 clamps the index to the pages that exist, so a saved 1 with
            // only one page stays on page 0.
            int currentItem = (getSharedPreferences("AppData", Context.MODE_PRIVATE).getInt("active_page", 0));
            if (currentItem > 0) {
                viewPager.setCurrentItem(currentItem, false);
            }
        }
        else {
            NowPlayingFragment nowPlayingFragment = new NowPlayingFragment();
            QueueFragment queueFragment = new QueueFragment();

            androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // findPrimaryFragment looks these tags up, trying "f0_h" before "f0_h_l", and finds
            // the queue under "f1_h".
            String tag0 = horizontal ? "f0_h_l" : "f0_h";
            fragmentTransaction.replace(R.id.container_f0, nowPlayingFragment, tag0);
            fragmentTransaction.replace(R.id.container_f1, queueFragment, "f1_h");

            // commit the transaction
            // A transaction can be committed only once, and only while the fragment manager is
            // attached and its state is not yet saved, which holds during onCreate.
            fragmentTransaction.commit();
        }

        // Codes 0 to 2 select the action inside MainActivityClickListener.
        appNameView.setOnClickListener(new MainActivityClickListener(this, 0));
        outputLabel.setOnClickListener(new MainActivityClickListener(this, 1));
        radioButton.setOnClickListener(new MainActivityClickListener(this, 2));

        updateAlbumArt(null, null, null);

        // Until an output has been chosen the screen is held in portrait; showOutputSelector
        // releases this lock.
        boolean selected = getSharedPreferences("AppData", Context.MODE_PRIVATE).getBoolean("output_selected", false);
        if (!selected) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Written only on a launch that finds no stored time, so it keeps the first launch's time;
        // showDonateHint reads it.
        long installationTime = getSharedPreferences("AppData", Context.MODE_PRIVATE).getLong("installation_time", 0L);
        if (installationTime <= 0) {
            installationTime = System.currentTimeMillis();
            getSharedPreferences("AppData", Context.MODE_PRIVATE).edit().putLong("installation_time", installationTime).apply();
        }

        DebugLog.log("MainActivity", "onCreate: installation_time = " + installationTime);
    }

    @Override
    public final void onStart() {

        super.onStart();
        DebugLog.log("MainActivity", "onStart...");
    }

    @Override
    public final void onPause() {

        // The listener's onDismiss runs before the window is dismissed, so handlers such as the
        // sleep timer's are cancelled. The static reference is then cleared even when no window
        // existed.
        if (MenuPopup.current != null) {
            if (MenuPopup.current.popupWindow != null) {
                MenuPopup.current.listener.onDismiss();
                MenuPopup.current.popupWindow.dismiss();
            }
            MenuPopup.current = null;
        }

        RoonExtService service = RoonExtService.instance;
        if (service != null) {
            service.queueRequested = false;
        }
        instance = null;
        serviceStarting = false;

        super.onPause();
    }

    @Override
    public final void onResume() {

        super.onResume();
        DebugLog.log("MainActivity", "onResume...");
        // Set after super.onResume; onPause clears it again.
        MainActivity.instance = this;

        RoonExtService service = RoonExtService.instance;
        if (service != null) {
            service.requestQueueImages(3);
        }

        // A non-empty "app_crash" entry blocks the automatic service start below and clears both
        // stored output ids, so later resumes find no output id to start the service with. An
        // empty string counts as no entry.
        String exception_stack = getSharedPreferences("AppData", Context.MODE_PRIVATE).getString("app_crash", null);
        if ((exception_stack != null) && exception_stack.isEmpty()) {
            exception_stack = null;
        }

        if (exception_stack == null) {
            if (RoonExtService.instance == null) {

                // The current output id is preferred, and the restore id is used when it is
                // missing or empty; with neither, no service is started here.
                String outputId = getSharedPreferences("AppData", Context.MODE_PRIVATE).getString("current_output_id", null);
                if ((outputId == null) || outputId.isEmpty()) {
                    outputId = getSharedPreferences("AppData", Context.MODE_PRIVATE).getString("restore_output_id", null);
                }

                if ((outputId != null) && outputId.length() > 0) {

                    Intent service_intent = new Intent(this, RoonExtService.class);
                    service_intent.putExtra("output_id", outputId);
                    service_intent.setAction("ACTION_START_FOREGROUND_SERVICE");
                    startService(service_intent);
                }
            }
        }

        if (exception_stack != null) {

            SharedPreferences.Editor editor = getSharedPreferences("AppData", Context.MODE_PRIVATE).edit();
            editor.remove("current_output_id");
            editor.remove("restore_output_id");
            editor.apply();
        }
        else {

            long displayed = getSharedPreferences("AppData", Context.MODE_PRIVATE).getLong("exception_timestamp_shown", 0L);
            long occurred = getSharedPreferences("AppData", Context.MODE_PRIVATE).getLong("exception_timestamp", 0L);
            exception_stack = getSharedPreferences("AppData", Context.MODE_PRIVATE).getString("exception_stack", null);
        }

        showSwipeHint();
        showDonateHint();
    }

    /**
     * Posts MainActivityActionTask code 1 after 1.2 s, but only when swipe_shown is false, the
     * pager has both pages and the first page is showing. swipe_shown is not written here.
     */
    public final void showSwipeHint() {

        if (!getSharedPreferences("AppData", Context.MODE_PRIVATE).getBoolean("swipe_shown", false)) {

            if ((viewPager != null) && (pagerAdapter != null)) {

                if (pagerAdapter.pageCount > 1) {

                    if (viewPager.getCurrentItem() == 0) {

                        viewPager.postDelayed(new MainActivityActionTask(this, 1), 1200L);
                    }
                }
            }
        }
    }

    /**
     * Returns early once the hint is marked shown or before any output is selected; otherwise it
     * only logs the seconds since installation_time.
     */
    private void showDonateHint() {

        final String key = "donate_hint_shown";
        boolean shown = getSharedPreferences("AppData", Context.MODE_PRIVATE).getBoolean(key, false);
        if (shown) {
            return;
        }

        boolean selected = getSharedPreferences("AppData", Context.MODE_PRIVATE).getBoolean("output_selected", false);
        if (!selected) {
            return;
        }

        long installationTime = getSharedPreferences("AppData", Context.MODE_PRIVATE).getLong("installation_time", 0L);
        if (installationTime > 0) {

            DebugLog.log("MainActivity", "showDonateHint: seconds = " + (System.currentTimeMillis() - installationTime) / 1000L);
        }
    }

    @Override
    public final void onStop() {

        DebugLog.log("MainActivity", "onStop...");
        super.onStop();
    }

    @Override
    public final void onDestroy() {

        DebugLog.log("MainActivity", "onDestroy...");
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {

        // The bundle is emptied after super has filled it, so a recreated activity gets no saved
        // view or fragment state and onCreate builds its fragments afresh.
        DebugLog.log("MainActivity", "onSaveInstanceState...");
        super.onSaveInstanceState(outState);
        outState.clear();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Returning true displays the inflated menu.
        return true;
    }

    /**
     * Runs before any child view sees the touch. While the volume slider is shown (the fragment's
     * hideHandler is non-null), a touch outside the slider frame widened by a quarter of its width
     * on each side hides the slider and cancels its pending hide task. Touches on the volume up or
     * down buttons leave it open. Example: a 100 pixel wide slider gets a 25 pixel margin. The
     * event is always passed on.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {

        // a touch outside the volume slider hides it
        NowPlayingFragment fragment = findPrimaryFragment();
        if ((fragment != null) && (fragment.hideHandler != null)) {

            Rect sliderRect = new Rect();
            fragment.volSliderFrame.getGlobalVisibleRect(sliderRect);
            Rect volUpRect = new Rect();
            fragment.volUpButton.getGlobalVisibleRect(volUpRect);
            Rect volDownRect = new Rect();
            fragment.volDownButton.getGlobalVisibleRect(volDownRect);

            int x = (int)event.getX();
            int y = (int)event.getY();

            if (volUpRect.contains(x, y) || volDownRect.contains(x, y)) {
            }
            else {

                int margin = sliderRect.width() / 4;
                Rect rFrame = new Rect(sliderRect.left - margin, sliderRect.top - margin, sliderRect.right + margin, sliderRect.bottom + margin);

                if ((x < rFrame.left) || (x > rFrame.right) || (y < rFrame.top) || (y > rFrame.bottom)) {

                    fragment.volSliderFrame.setVisibility(View.INVISIBLE);
                    fragment.hideHandler.removeCallbacks(fragment.hideTask);
                    fragment.hideHandler = null;
                    fragment.hideTask = null;
                }
            }
        }

        return super.dispatchTouchEvent(event);
    }

    public void OnBtnRoon(View view) {

        // getLaunchIntentForPackage returns null when no app with that package name is installed;
        // that case is only logged.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.roon.mobile");

        if (launchIntent != null) {

            DebugLog.log("MainActivity", "launching roon...");
            startActivity(launchIntent);
        }
        else {

            DebugLog.log("MainActivity", "roon launch intent not found");
        }
    }

    /**
     * Opens the output menu only when there is a service with a current output; the popup uses the
     * art-derived menu colours.
     */
    public void OnBtnOutputMenu(View view) {

        RoonExtService service = RoonExtService.instance;
        if (service == null) {
            return;
        }

        RoonObj.Output output = service.getCurrentOutput();
        if (output == null) {
            return;
        }

        new MenuPopup(this, R.layout.menu_output, new OutputMenuListener(), menuTextColor, menuBackgroundColor, null, null, null).show(view, Gravity.TOP | Gravity.RIGHT, 0);
    }

    /**
     * Listener of the output menu. MenuActionTask reads its sleep timer fields and the activity.
     */
    public final class OutputMenuListener implements MenuPopup.MenuListener {

            public final MainActivity activity = MainActivity.this;
            /**
             * Filled by isItemEnabled while a sleep timer runs. MenuActionTask code 0 updates the
             * text, and onDismiss cancels the task and drops all three fields.
             */
            public TextView sleepTimerText = null;
            public Handler sleepTimerHandler = null;
            public MenuActionTask sleepTimerTask = null;

            /**
             * The pending task is removed before the references are dropped, since without them
             * the handler could no longer be reached to cancel it.
             */
            @Override
            public void onDismiss() {

                // do any cleanup
                if (sleepTimerHandler != null) {
                    sleepTimerHandler.removeCallbacks(sleepTimerTask);
                    sleepTimerTask = null;
                    sleepTimerHandler = null;
                }
                sleepTimerText = null;
            }

            @Override
            public boolean onItemSelected(int itemId, View view) {

                // Standby is sent only if some source control of the current output supports it,
                // and only once, for the first such control. The message carries the service's
                // outputId rather than the control, and is sent only when the socket, zone and
                // output id all exist; scheduleRefresh follows it.
                if (itemId == R.id.menu_item_standby) {

                    DebugLog.log("MainActivity", "clicked on: standby...");

                    RoonExtService service = RoonExtService.instance;
                    if (service != null) {

                        RoonObj.Output output = service.getCurrentOutput();
                        if (output != null) {

                            RoonObj.SourceControl[] source_controls = output.source_controls;
                            if (source_controls != null) {

                                for (RoonObj.SourceControl control : source_controls) {

                                    if (control.supports_standby) {

                                        RoonExtService service1 = RoonExtService.instance;
                                        if ((service1.socketClient != null) && (service1.currentZone != null) && (service1.outputId != null)) {

                                            SocketMessageOut message = new SocketMessageOut();
                                            message.command = "standby";
                                            message.output_id = service1.outputId;
                                            service1.socketClient.send(message);
                                            service1.scheduleRefresh();
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                else if (itemId == R.id.menu_item_sleep_timer) {

                    DebugLog.log("MainActivity", "clicked on: sleep timer...");

                    // Runs MenuActionTask code 1 after 100 ms on a new main-thread handler instead
                    // of inside the click callback; the icon item below does the same with code 2.
                    new Handler().postDelayed(new MenuActionTask(this, 1), 100L);
                }
                else if (itemId == R.id.menu_item_disconnect) {

                    DebugLog.log("MainActivity", "clicked on: disconnect...");

                    Context context = MainActivity.this;
                    RoonExtService service = RoonExtService.instance;
                    if (service != null) {

                        // Also clears both stored output ids, so onResume will not start the
                        // service again for them. Without a service nothing is cleared.
                        service.disconnect();

                        SharedPreferences.Editor editor = context.getSharedPreferences("AppData", Context.MODE_PRIVATE).edit();
                        editor.remove("current_output_id");
                        editor.remove("restore_output_id");
                        editor.apply();
                    }
                }
                else if (itemId == R.id.menu_item_icon) {

                    DebugLog.log("MainActivity", "clicked on: change icon...");

                    new Handler().postDelayed(new MenuActionTask(this, 2), 100L);
                }

                return true;
            }

            @Override
            public boolean isItemEnabled(int itemId, View view) {

                // Standby is enabled only when some source control supports it, and every other
                // item is always enabled. For the sleep timer each call also starts the
                // remaining-time display when a timer is running.
                if (itemId == R.id.menu_item_standby) {

                    boolean hasStandby = false;
                    RoonExtService service = RoonExtService.instance;
                    if (service != null) {

                        RoonObj.Output output = service.getCurrentOutput();
                        if (output != null) {

                            RoonObj.SourceControl[] source_controls = output.source_controls;
                            if (source_controls != null) {

                                for (RoonObj.SourceControl control : source_controls) {

                                    if (control.supports_standby) {

                                        hasStandby = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    return hasStandby;
                }
                else if (itemId == R.id.menu_item_sleep_timer) {

                    RoonExtService service = RoonExtService.instance;
                    if ((service != null) && (service.getSleepTimerRemaining() > 0L)) {

                        sleepTimerText = (TextView) view.findViewById(R.id.tv_menu_item_sleep_timer);
                        if (sleepTimerText != null) {

                            // show the remaining time and update it every second
                            sleepTimerHandler = new Handler();
                            // Running the task once fills the text at once; the posted copy
                            // handles the next second.
                            sleepTimerTask = new MenuActionTask(this, 0);
                            sleepTimerTask.run();
                            sleepTimerHandler.postDelayed(sleepTimerTask, 1000L);
                        }
                    }
                }

                return true;
            }
    }

    /**
     * Offers the outputs of every zone other than the current output's zone; it needs a current
     * output with a non-empty zone_id. Outputs are keyed by output_id, so one shared by several
     * zones is listed once, and the first zone seen wins. Nothing is shown when there are no other
     * outputs.
     */
    public void OnBtnTransferZone(View view) {

        RoonExtService service = RoonExtService.instance;
        if (service == null) {
            return;
        }

        RoonObj.Output currentOutput = service.getCurrentOutput();
        if ((currentOutput != null) && (currentOutput.zone_id != null) && !currentOutput.zone_id.isEmpty()) {

            // outputs of all other zones
            String zoneId = currentOutput.zone_id;
            HashMap<String, RoonObj.Output> outputMap = new HashMap<>();
            RoonObj.Zone[] zones = service.zones;
            if (zones != null) {
                for (RoonObj.Zone zone : zones) {
                    if ((zone.outputs != null) && !zoneId.equals(zone.zone_id)) {
                        for (RoonObj.Output zoneOutput : zone.outputs) {
                            if (!outputMap.containsKey(zoneOutput.output_id)) {
                                outputMap.put(zoneOutput.output_id, zoneOutput);
                            }
                        }
                    }
                }
            }

            if (!outputMap.isEmpty()) {

                // outputs is handed to TransferZoneMenuListener in the same order as names and
                // icons, so a selected index means the same output in all three. The order follows
                // HashMap iteration and is not sorted.
                int n = outputMap.size();
                RoonObj.Output outputs[] = new RoonObj.Output[n];
                outputMap.values().toArray(outputs);
                int icons[] = new int[n];
                String names[] = new String[n];

                int k = 0;
                for (int i = 0; i < n; i++) {

                    RoonObj.Output output = outputs[i];
                    icons[k] = getOutputIconRes(output.output_id);
                    names[k] = output.display_name;
                    k += 1;
                }

                new MenuPopup(this, R.layout.menu_select_output, new TransferZoneMenuListener(this, outputs), menuTextColor, menuBackgroundColor, names, icons, getString(R.string.title_transfer_zone)).show(transferZoneButton, Gravity.TOP | Gravity.RIGHT, 0);
            }
        }
    }

    /**
     * Without a running service the tap only starts the service, and only when "connection_tested"
     * is true. The selector opens on a later tap once the service exists.
     */
    public void OnBtnOutput(View view) {

        RoonExtService service = RoonExtService.instance;
        if (service == null) {

            if (getSharedPreferences("AppData", Context.MODE_PRIVATE).getBoolean("connection_tested", false)) {

                serviceStarting = true;

                Intent service_intent = new Intent(getApplicationContext(), RoonExtService.class);
                service_intent.setAction("ACTION_START_FOREGROUND_SERVICE");
                startService(service_intent);
            }
            return;
        }

        showOutputSelector(service.getOutputMap());
    }

    /**
     * Lists the outputs in outputMap with their icons, and shows nothing for an empty map.
     * Selecting one marks an output as chosen, grows the pager to two pages and unlocks the
     * orientation. It then switches the running service to that output, or starts the service with
     * it.
     */
    public final void showOutputSelector(HashMap<String, RoonObj.Output> outputMap) {

        if (outputMap.isEmpty()) {
            return;
        }

        int n = outputMap.size();
        final RoonObj.Output outputs[] = new RoonObj.Output[n];
        outputMap.values().toArray(outputs);

        int icons[] = new int[n];
        String names[] = new String[n];

        int k = 0;
        for (int i = 0; i < n; i++) {

            RoonObj.Output output = outputs[i];
            icons[k] = getOutputIconRes(output.output_id);
            names[k] = output.display_name;
            k += 1;
        }

        new MenuPopup(this, R.layout.menu_select_output, new MenuPopup.MenuListener() {

            @Override
            public void onDismiss() {

                // do any cleanup
            }

            @Override
            public boolean onItemSelected(int itemIndex, View view) {

                // itemIndex indexes outputs, names and icons, which share one order.
                DebugLog.log("NowPlayingFragment", "selected output: " + outputs[itemIndex].display_name);

                NowPlayingFragment nowPlayingFragment = findPrimaryFragment();
                if (nowPlayingFragment != null) {
                    nowPlayingFragment.hideConnectionPrompts();
                }

                // output_selected is only ever set to true in this class. PageAdapter and onCreate
                // read it when they run.
                DebugLog.getAppPreferences(MainActivity.this).edit()
                        .putBoolean("output_selected", true)
                        .putString("selected_output_id", outputs[itemIndex].output_id)
                        .apply();

                // Raising the count and notifying lets the pager show the queue page without
                // recreating the activity.
                if ((pagerAdapter != null) && (pagerAdapter.pageCount < 2)) {

                    pagerAdapter.pageCount = 2;
                    pagerAdapter.notifyDataSetChanged();
                }

                // Releases the portrait lock set in onCreate.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                RoonExtService service = RoonExtService.instance;
                if (service != null) {
                    service.switchToOutput(outputs[itemIndex].output_id);
                }
                else {

                    Intent service_intent = new Intent(getApplicationContext(), RoonExtService.class);
                    service_intent.putExtra("output_id", outputs[itemIndex].output_id);
                    service_intent.setAction("ACTION_START_FOREGROUND_SERVICE");
                    MainActivity.this.startService(service_intent);
                }

                showSwipeHint();

                return true;
            }

            @Override
            public boolean isItemEnabled(int itemId, View view) {

                return true;
            }

        }, 0, 0, names, icons, null).show(outputButton, Gravity.TOP | Gravity.LEFT, 0);
    }

    public void OnBtnMacros(View view) {

        RoonExtService service = RoonExtService.instance;
        if (service == null) {
            return;
        }

        // Macros need an extensionVersion of at least 0x00010102. Lower values show the update
        // dialog instead.
        if (service.extensionVersion < 0x00010102) {
            // The dialog replaces the request, so no message is sent.
            DialogUtils.showMessage(this, getString(R.string.roonext_update_available_title), getString(R.string.please_update_extension));
            return;
        }

        // get_macros is sent without an output id, then a refresh is scheduled; with no socket
        // nothing happens.
        if (service.socketClient != null) {

            SocketMessageOut message = new SocketMessageOut();
            message.command = "get_macros";
            service.socketClient.send(message);
            service.scheduleRefresh();
        }
    }

    public void OnBtnRadio(View view) {

        // This and the later forwarding handlers act only on a started NowPlayingFragment and do
        // nothing when it is not found.
        NowPlayingFragment f = findPrimaryFragment();
        if (f != null) {
            f.OnBtnRadio(view);
        }
    }

    /**
     * Needs an extensionVersion of at least 0x00010007 and shows the update dialog otherwise. Each
     * item browses one hierarchy with pop_all set and loads it through browseAndLoad, using a tag
     * that names the menu item.
     */
    public final void showLibraryMenu() {

        RoonExtService service = RoonExtService.instance;
        if (service == null) {
            return;
        }

        if (service.extensionVersion < 0x00010007) {
            DialogUtils.showMessage(this, getString(R.string.roonext_update_available_title), getString(R.string.please_update_extension));
            return;
        }

        new MenuPopup(this, R.layout.menu_library, new MenuPopup.MenuListener() {

            @Override
            public void onDismiss() {

                // do any cleanup
            }

            @Override
            public boolean onItemSelected(int itemId, View view) {

                if (itemId == R.id.menu_item_iradio) {

                    DebugLog.log("MainActivity", "clicked on: iradio...");

                    RoonExtService service = RoonExtService.instance;
                    if (service != null) {

                        RoonObj.BrowseOptionsPopAll options = new RoonObj.BrowseOptionsPopAll();
                        options.hierarchy = "internet_radio";
                        options.pop_all = true;
                        service.browseAndLoad(options, "menu_library_iradio");
                    }
                }
                else if (itemId == R.id.menu_item_playlists) {

                    DebugLog.log("MainActivity", "clicked on: playlists...");

                    RoonExtService service = RoonExtService.instance;
                    if (service != null) {

                        RoonObj.BrowseOptionsPopAll options = new RoonObj.BrowseOptionsPopAll();
                        options.hierarchy = "playlists";
                        options.pop_all = true;
                        service.browseAndLoad(options, "menu_library_playlists");
                    }
                }

                return true;
            }

            @Override
            public boolean isItemEnabled(int itemId, View view) {

                return true;
            }

        }, 0, 0, null, null, null).show(radioButton, Gravity.BOTTOM | Gravity.LEFT, 0);
    }

    public void OnBtnTestConnection(View view) {

        NowPlayingFragment f = findPrimaryFragment();
        if (f != null) {
            f.OnBtnTestConnection(view);
        }
    }

    public void OnBtnNext(View view) {

        RoonExtService service = RoonExtService.instance;
        if (service != null) {
            service.skipNext();
        }
    }

    public void OnBtnPlayPause(View view) {

        // The choice follows the last state from setPlayState rather than a fresh query to the
        // service.
        if (playing) {

            RoonExtService service = RoonExtService.instance;
            if (service != null) {
                service.pause();
            }
        }
        else {

            RoonExtService service = RoonExtService.instance;
            if (service != null) {
                service.play();
            }
        }
    }

    public void OnBtnPrev(View view) {

        RoonExtService service = RoonExtService.instance;
        if (service != null) {
            service.skipPrevious();
        }
    }

    public void OnBtnRepeat(View view) {

        NowPlayingFragment f = findPrimaryFragment();
        if (f != null) {
            f.OnBtnRepeat(view);
        }
    }

    public void OnBtnShuffle(View view) {

        NowPlayingFragment f = findPrimaryFragment();
        if (f != null) {
            f.OnBtnShuffle(view);
        }
    }

    public void OnBtnVolDown(View view) {

        NowPlayingFragment f = findPrimaryFragment();
        if (f != null) {
            f.OnBtnVolDown(view);
        }
    }

    public void OnBtnVolUp(View view) {

        NowPlayingFragment f = findPrimaryFragment();
        if (f != null) {
            f.OnBtnVolUp(view);
        }
    }

    /**
     * The main menu uses colours 0, not the art-derived menu colours.
     */
    public void OnBtnMenu(View view) {

        new MenuPopup(this, R.layout.menu_main, new MenuPopup.MenuListener() {

            @Override
            public void onDismiss() {

                // do any cleanup
            }

            @Override
            public boolean onItemSelected(int itemId, View view) {

                if (itemId == R.id.menu_item_settings) {

                    DebugLog.log("MainActivity", "clicked on: settings...");

                    Context context = MainActivity.this;
                    Intent intent = new Intent(context, PrefsActivity.class);
                    context.startActivity(intent);
                }
                else if (itemId == R.id.menu_item_send_debug_log) {

                    DebugLog.log("MainActivity", "clicked on: send debug log...");

                    Context context = MainActivity.this;
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"dev@mail.example"});
                    emailIntent.putExtra(Intent.EXTRA_TEXT, DebugLog.getLog());
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "macro.on debug log");
                    context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.menu_send_debug_log)));
                }
                else if (itemId == R.id.menu_item_restart) {

                    DebugLog.log("MainActivity", "clicked on: restart...");

                    RoonExtService service = RoonExtService.instance;
                    if (service != null) {

                        // Restart is sent only when a socket, zone and output id exist, although
                        // isItemEnabled checks only the service and the extension version.
                        if ((service.socketClient != null) && (service.currentZone != null) && (service.outputId != null)) {

                            SocketMessageOut message = new SocketMessageOut();
                            message.command = "restart";
                            service.socketClient.send(message);
                            service.scheduleRefresh();
                        }
                    }
                }
                else if (itemId == R.id.menu_item_about) {

                    DebugLog.log("MainActivity", "clicked on: about...");

                    Context context = MainActivity.this;
                    Intent intent = new Intent(context, AboutActivity.class);
                    context.startActivity(intent);
                }

                return true;
            }

            @Override
            public boolean isItemEnabled(int itemId, View view) {

                if (itemId == R.id.menu_item_restart) {

                    RoonExtService service = RoonExtService.instance;

                    // Restart can be chosen only with a service and an extensionVersion of at least
                    // 0x00010006.
                    return (service != null) && (service.extensionVersion >= 0x00010006);
                }

                return true;
            }

        }, 0, 0, null, null, null).show(view, Gravity.BOTTOM | Gravity.RIGHT, 0);
    }

    /**
     * Splits a "[RP …]" tag off the third line, forwards the three lines to both started
     * fragments, and shows the tag beside the radio button with the RP logo, or the music icon and
     * an empty hidden label when there is no tag.
     */
    public final void setNowPlayingText(String track, String line2, String line3) {

        String rpString = null;

        // a "[RP ...]" suffix on the third line is shown beside the radio button
        if ((line3 != null) && !line3.isEmpty()) {

            int start = line3.indexOf("[RP ");
            // start must be above 0, so a tag at the very start of the line is left in place.
            // Example: "Artist [RP Main Mix]" gives line3 "Artist " with its trailing space and
            // rpString "RP Main Mix".
            if (start > 0) {

                int end = line3.indexOf("]", start);
                if (end > 0) {

                    rpString = line3.substring(start, end + 1);
                    line3 = line3.substring(0, start);
                    rpString = rpString.replace("[", "").replace("]", "");
                }
            }
        }

        NowPlayingFragment f = findPrimaryFragment();
        if (f != null) {
            f.setTrackInfo(track, line2, line3);
        }

        QueueFragment f2 = findSecondaryFragment();
        if (f2 != null) {
            f2.setTrackLines(track, line2, line3);
        }

        appNameView.setVisibility(View.INVISIBLE);

        if (rpString != null) {
            radioButton.setImageResource(R.drawable.rp_logo_32);
            radioLabel.setVisibility(View.VISIBLE);
            radioLabel.setText(rpString);
        }
        else {
            radioButton.setImageResource(R.drawable.ic_music32);
            radioLabel.setVisibility(View.INVISIBLE);
            radioLabel.setText("");
        }
    }

    public final void setPlayState(boolean playing, boolean pause_enabled, boolean next_enabled, boolean prev_enabled, boolean shuffle, String loop, boolean auto_radio) {

        DebugLog.log("MainActivity", "setPlayState: playing = " + playing);

        // Stored before forwarding so that OnBtnPlayPause toggles against it.
        this.playing = playing;

        NowPlayingFragment f = findPrimaryFragment();
        if (f != null) {
            f.updateControls(playing, pause_enabled, next_enabled, prev_enabled, shuffle, loop, auto_radio);
        }

        QueueFragment f2 = findSecondaryFragment();
        if (f2 != null) {
            f2.setPlaybackState(playing, pause_enabled, next_enabled, prev_enabled, shuffle, loop, auto_radio);
        }
    }

    /**
     * Forwards position and length to the now-playing fragment, then refreshes the queue
     * fragment's times. Any queued progress task is removed first, so at most one is posted from
     * here. While playing with a known length, the start time, position, length and remaining
     * queue time are stored on the fragment and FragmentRunnable code 0 is posted after one
     * second.
     */
    public final void setTrackProgress(long seek_position, long length, boolean playing, long queueTimeRemaining) {

        NowPlayingFragment f = findPrimaryFragment();
        if (f != null) {
            f.updateProgress(seek_position, length, playing);
        }

        QueueFragment f2 = findSecondaryFragment();
        if (f2 != null) {

            Handler handler = f2.progressHandler;
            if (handler != null) {
                handler.removeCallbacks(f2.progressTask);
                f2.progressHandler = null;
                f2.progressTask = null;
            }

            f2.updateTimes(seek_position, length, queueTimeRemaining);

            // keep the queue's progress ticking every second
            if (playing && (length > 0L)) {
                f2.progressStartTime = System.currentTimeMillis();
                f2.progressPosition = seek_position;
                f2.progressLength = length;
                f2.progressQueueTime = queueTimeRemaining;
                f2.progressHandler = new Handler();
                f2.progressTask = new FragmentRunnable(f2, 0);
                f2.progressHandler.postDelayed(f2.progressTask, 1000L);
            }
        }
    }

    /**
     * Volume and meter values go only to the now-playing fragment; the queue fragment gets none.
     */
    public final void setVolume(RoonObj.Volume vol) {

        NowPlayingFragment f = findPrimaryFragment();
        if (f != null) {
            f.updateVolumeControls(vol);
        }
    }

    public final void setMeterValues(float valCurrent, float valMin, float valMax, float valStep) {

        NowPlayingFragment f = findPrimaryFragment();
        if (f != null) {
            f.setVolumeValue(valCurrent, valMin, valMax, valStep);
        }
    }

    /**
     * Pager pages carry the "f0" tag that FragmentStateAdapter gives position 0, while the fixed
     * layout uses "f0_h" or "f0_h_l". A fragment whose started flag is false is returned as null,
     * so every caller's null check skips it.
     */
    public final NowPlayingFragment findPrimaryFragment() {

        androidx.fragment.app.Fragment fragment;
        NowPlayingFragment f = null;

        if (viewPager != null) {
            fragment = getSupportFragmentManager().findFragmentByTag("f0");
        }
        else {
            fragment = getSupportFragmentManager().findFragmentByTag("f0_h");
            if (fragment == null) {
                fragment = getSupportFragmentManager().findFragmentByTag("f0_h_l");
            }
        }

        if (fragment instanceof NowPlayingFragment) {

            f = (NowPlayingFragment)fragment;
            if (!f.started) {
                f = null;
            }
        }

        return f;
    }

    /**
     * Uses "f1" in the pager and "f1_h" in the fixed layout, and returns null for a queue fragment
     * that is not started.
     */
    public final QueueFragment findSecondaryFragment() {

        androidx.fragment.app.Fragment fragment;
        QueueFragment f = null;

        if (viewPager != null) {
            fragment = getSupportFragmentManager().findFragmentByTag("f1");
        }
        else {
            fragment = getSupportFragmentManager().findFragmentByTag("f1_h");
        }

        if (fragment instanceof QueueFragment) {

            f = (QueueFragment)fragment;
            if (!f.started) {
                f = null;
            }
        }

        return f;
    }

    /**
     * With reduceOnly the colour is only darkened down to maxBrightness. Without it, it is only
     * brightened up to maxBrightness. A colour already on the requested side is returned
     * unchanged.
     */
    public final int adjustColorLightness(int rgb, float maxBrightness, boolean reduceOnly) {

        // Brightness here is getColorBrightness, on a 0..255 scale.
        float lCurrent = getColorBrightness(rgb);

        // A brightness below 1 cannot be raised by scaling near-zero channels, so brightening
        // returns a grey at maxBrightness instead; 224 gives (224, 224, 224).
        if ((lCurrent < 1F) && !reduceOnly) {

            return Color.argb(0xff, (int)maxBrightness, (int)maxBrightness, (int)maxBrightness);
        }

        if ((lCurrent > maxBrightness) && reduceOnly) {

            // Darkening scales all three channels by one factor, which keeps the hue. Example:
            // (100, 200, 50) has brightness 152.9, and with maxBrightness 23, k = 0.150 gives (15,
            // 30, 8) at brightness 23.0.
            float k = maxBrightness / lCurrent;
            rgb = Color.argb(0xff, (int)(k * (float)Color.red(rgb) + 0.5F), (int)(k * (float)Color.green(rgb) + 0.5F), (int)(k * (float)Color.blue(rgb) + 0.5F));

            lCurrent = getColorBrightness(rgb);
        }
        else if ((lCurrent < maxBrightness) && !reduceOnly) {

            // Channels are raised to at least 1 so the 255 / channel limits stay finite, and k is
            // capped so that no channel passes 255. Example: (200, 100, 50) has brightness 124.4;
            // a target of 224 gives k = 1.80, capped at 255/200 = 1.275, which yields (255, 128,
            // 64) at brightness 158.9.
            int r = Math.max(Color.red(rgb), 1);
            int g = Math.max(Color.green(rgb), 1);
            int b = Math.max(Color.blue(rgb), 1);

            float k = maxBrightness / lCurrent;
            k = Math.min(k, Math.min(Math.min(255f / r, 255f / g), 255f / b));

            r = (int)(k * r + 0.5F);
            g = (int)(k * g + 0.5F);
            b = (int)(k * b + 0.5F);
            rgb = Color.argb(0xff, r, g, b);

            lCurrent = getColorBrightness(rgb);

            // move towards white until the target brightness is reached
            while (lCurrent + 1F < maxBrightness) {

                // Each pass shrinks every channel's distance from 255 by k = (maxBrightness + 5) /
                // current brightness, and the loop stops within 1 of the target. Example: (255,
                // 128, 64) at 158.9 with a target of 224 gets k = 1.44 and becomes (255, 167, 123)
                // at 188.5.
                k = (maxBrightness + 5F) / lCurrent;
                r = 0xff - (int)((0xff - r) / k);
                g = 0xff - (int)((0xff - g) / k);
                b = 0xff - (int)((0xff - b) / k);
                rgb = Color.argb(0xff, r, g, b);

                lCurrent = getColorBrightness(rgb);
            }
        }

        return rgb;
    }

    /**
     * The weights 77, 150 and 29 sum to 256, so the result lies in 0..255: white gives 255, pure
     * green 149.4 and pure blue 28.9.
     */
    public final float getColorBrightness(int rgb) {

        Float r = Float.valueOf(77f * (float)Color.red(rgb));
        Float g = Float.valueOf(150f * (float)Color.green(rgb));
        Float b = Float.valueOf(29f * (float)Color.blue(rgb));

        return (r + g + b) / 256f;
    }
}
