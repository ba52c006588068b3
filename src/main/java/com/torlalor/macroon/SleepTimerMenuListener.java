/*
 * Handles the sleep timer popup. Preset items call MainActivity.setSleepTimer with the preset's
 * number, cancel passes zero, and the standby and fadeout items toggle flags that later presets
 * pass along. The checkbox images are redrawn both when a flag toggles and whenever isItemEnabled
 * is asked about those items, so they follow the flags held here. The custom item hands off to
 * ActionRunnable mode 1 after 100 ms.
 */
package com.torlalor.macroon;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import ui.ActionRunnable;

public final class SleepTimerMenuListener implements MenuPopup.MenuListener {

    public final MainActivity activity;
    /**
     * Current option flags, seeded by the constructor and passed to every preset selection.
     */
    public boolean standbyChecked;
    public boolean fadeoutChecked;

    @Override
    public final boolean onItemSelected(int id, View view) {
        boolean handled = true;
        if (id == R.id.menu_item_sleep_timer_cancel) {
            // Cancel passes false for both options in this call but leaves the stored flags
            // unchanged.
            activity.setSleepTimer(0L, false, false);
        } else if (id == R.id.menu_item_sleep_timer_standby) {
            // Toggling only flips the flag and redraws its checkbox; unlike the timer items, it
            // returns false.
            standbyChecked = !standbyChecked;
            ImageView iv = (ImageView) view.findViewById(R.id.iv_checkbox_standby);
            iv.setImageResource(!standbyChecked ?
                    R.drawable.baseline_check_box_outline_blank_white_24 :
                    R.drawable.baseline_check_box_white_24);
            handled = false;
        } else if (id == R.id.menu_item_sleep_timer_fadeout) {
            fadeoutChecked = !fadeoutChecked;
            ImageView iv = (ImageView) view.findViewById(R.id.iv_checkbox_fadeout);
            iv.setImageResource(!fadeoutChecked ?
                    R.drawable.baseline_check_box_outline_blank_white_24 :
                    R.drawable.baseline_check_box_white_24);
            handled = false;
        } else if (id == R.id.menu_item_sleep_timer_15) {
            // Presets 15 to 120 go straight to setSleepTimer with the current flags.
            activity.setSleepTimer(15L, standbyChecked, fadeoutChecked);
        } else if (id == R.id.menu_item_sleep_timer_30) {
            activity.setSleepTimer(30L, standbyChecked, fadeoutChecked);
        } else if (id == R.id.menu_item_sleep_timer_45) {
            activity.setSleepTimer(45L, standbyChecked, fadeoutChecked);
        } else if (id == R.id.menu_item_sleep_timer_60) {
            activity.setSleepTimer(60L, standbyChecked, fadeoutChecked);
        } else if (id == R.id.menu_item_sleep_timer_120) {
            activity.setSleepTimer(120L, standbyChecked, fadeoutChecked);
        } else if (id == R.id.menu_item_sleep_timer_custom) {
            // new Handler() uses the looper of the calling thread, which must have one.
            Handler handler = new Handler();
            handler.postDelayed(new ActionRunnable(this, 1), 100L);
        }
        // Ids that match no branch do nothing and still return true.
        return handled;
    }

    public SleepTimerMenuListener(MainActivity ma, boolean initStandby, boolean initFadeout) {
        activity = ma;
        standbyChecked = initStandby;
        fadeoutChecked = initFadeout;
    }

    @Override
    public final boolean isItemEnabled(int id, View view) {
        boolean enabled = true;
        if (id == R.id.menu_item_sleep_timer_cancel) {
            RoonExtService service = RoonExtService.instance;
            // Cancel is enabled only while a service exists and reports time remaining.
            enabled = (service != null && service.getSleepTimerRemaining() > 0L);
        } else if (id == R.id.menu_item_sleep_timer_standby) {
            // Besides answering enabled, this redraws the checkbox from the stored flag, so the
            // image matches the flag each time the popup asks.
            ImageView iv = (ImageView) view.findViewById(R.id.iv_checkbox_standby);
            iv.setImageResource(standbyChecked ?
                    R.drawable.baseline_check_box_white_24 :
                    R.drawable.baseline_check_box_outline_blank_white_24);
        } else if (id == R.id.menu_item_sleep_timer_fadeout) {
            ImageView iv = (ImageView) view.findViewById(R.id.iv_checkbox_fadeout);
            iv.setImageResource(fadeoutChecked ?
                    R.drawable.baseline_check_box_white_24 :
                    R.drawable.baseline_check_box_outline_blank_white_24);
        }
        return enabled;
    }

    /**
     * Flags survive dismissal, since nothing is reset here.
     */
    @Override
    public void onDismiss() {
    }
}
