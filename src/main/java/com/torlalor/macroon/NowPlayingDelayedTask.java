/*
 * Delayed fragment task whose mode picks the work: 0 advances the shown playback position and
 * reposts the progress tick each second, 1 hides the volume slider, and every other value
 * continues a held volume adjustment.
 */
package com.torlalor.macroon;

import android.view.View;

public final class NowPlayingDelayedTask implements Runnable {

    public final int mode;
    public final NowPlayingFragment fragment;

    @Override
    public final void run() {
        switch (mode) {
            case 0 : {
                NowPlayingFragment fragment = this.fragment;
                long now = System.currentTimeMillis();
                // The position is estimated from the last update, and the added 100 ms rounds
                // elapsed times within 100 ms of a whole second up. For example, 42 s plus 2950 ms
                // elapsed gives 42 + 3050/1000 = 45.
                long position = fragment.lastPosition + ((now - fragment.lastUpdateTime + 100L) / 1000L);
                NowPlayingFragment fragment2 = this.fragment;
                long length = fragment2.lastLength;
                fragment.setPosition(position, length);
                fragment2.progressHandler.postDelayed(fragment2.progressTask, 1000L);
                break;
            }
            case 1:
                fragment.volSliderFrame.setVisibility(View.INVISIBLE);
                // With hideHandler cleared, VolumeSeekBarListener ignores slider drags until the
                // slider is shown again.
                fragment.hideHandler = null;
                fragment.hideTask = null;
                break;
            case 2:
                NowPlayingFragment.continueVolumeAdjust(fragment);
                break;
            case 3:
                NowPlayingFragment.continueVolumeAdjust(fragment);
                break;
            default:
                NowPlayingFragment.continueVolumeAdjust(fragment);
                break;
        }
    }

    public NowPlayingDelayedTask(NowPlayingFragment fragment, int i) {
        mode = i;
        this.fragment = fragment;
    }
}
