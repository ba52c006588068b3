/*
 * Applies user drags on the volume slider while it is shown and the service marks the volume as
 * dirty.
 */
package com.torlalor.macroon;

import android.widget.SeekBar;

public final class VolumeSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final NowPlayingFragment fragment;

    @Override
    public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
        DebugLog.log("NowPlayingFragment", "VolSlider: progress = " + progress + ", fromUser = " + fromUser);
        // hideHandler is null after the slider has been hidden, so drags at that point are
        // ignored.
        if (fromUser && fragment.hideHandler != null) {
            RoonExtService service = RoonExtService.instance;
            if (service != null && service.volumeDirty) {
                if (service.volumeAbsolute && service.volumeDirty) {
                    RoonObj.Output output = service.findOutput(service.currentZone, service.outputId);
                    if (output != null) {
                        RoonObj.Volume vol = output.volume;
                        if (vol != null) {
                            // Maps progress 0..1000 onto the output's min..max, then truncates to
                            // a multiple of step. For example, min 0, max 100, step 2 and progress
                            // 375 give 37.5, then 18.75, then 18, so 36 is sent.
                            float volume = vol.min + (vol.max - vol.min) * progress / 1000.0f;
                            service.setVolume((int) (volume / vol.step) * vol.step);
                        }
                    }
                }
                // Runs for every dirty-volume drag, absolute or not, but only absolute outputs get
                // a setVolume call.
                fragment.showVolumeSlider();
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    public VolumeSeekBarListener(NowPlayingFragment nowPlayingFragment) {
        fragment = nowPlayingFragment;
    }
}
