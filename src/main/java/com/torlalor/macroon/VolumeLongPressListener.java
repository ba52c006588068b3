/*
 * Handles a long press on a volume button. Mode 0 steps the volume up and any other mode steps it
 * down, by one through the service. It then marks the fragment as adjusting and shows the slider.
 * After 300 ms it posts NowPlayingDelayedTask mode 2 or 3 to continue the adjustment.
 */
package com.torlalor.macroon;

import android.os.Handler;
import android.view.View;

public final class VolumeLongPressListener implements View.OnLongClickListener {
    public final int mode;
    public final NowPlayingFragment fragment;

    @Override
    public final boolean onLongClick(View view) {
        switch (mode) {
            case 0 :
                DebugLog.log("NowPlayingFragment", "OnBtnVolUpLong...");
                fragment.volumeAdjusting = true;
                RoonExtService service = RoonExtService.instance;
                if (service != null) {
                    // The first step happens at once; with no service, only the flag, the slider
                    // and the delayed task take effect.
                    service.adjustVolume(1, false);
                }
                Handler handler = new Handler();
                handler.postDelayed(new NowPlayingDelayedTask(fragment, 2), 300L);
                fragment.showVolumeSlider();
                break;
            default:
                DebugLog.log("NowPlayingFragment", "OnBtnVolDownLong...");
                fragment.volumeAdjusting = true;
                RoonExtService service2 = RoonExtService.instance;
                if (service2 != null) {
                    service2.adjustVolume(-1, false);
                }
                Handler handler2 = new Handler();
                handler2.postDelayed(new NowPlayingDelayedTask(fragment, 3), 300L);
                fragment.showVolumeSlider();
                break;
        }
        // Returning false reports the long click as not consumed.
        return false;
    }

    public VolumeLongPressListener(NowPlayingFragment nowPlayingFragment, int i) {
        mode = i;
        fragment = nowPlayingFragment;
    }
}
