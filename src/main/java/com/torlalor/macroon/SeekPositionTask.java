/*
 * Runnable that calls the fragment's setPosition with a position and duration fixed when the task
 * was built, not read when it runs.
 */
package com.torlalor.macroon;

public final class SeekPositionTask implements Runnable {

    public final NowPlayingFragment fragment;
    public final long position;
    public final long duration;

    public SeekPositionTask(NowPlayingFragment nowPlayingFragment, long position, long duration) {
        this.fragment = nowPlayingFragment;
        this.position = position;
        this.duration = duration;
    }

    @Override
    public final void run() {
        fragment.setPosition(position, duration);
    }
}
