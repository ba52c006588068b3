/*
 * Second half of the swipe hint: drags the main view pager right by the given offset, undoing the
 * leftward drag from MainActivityActionTask. Does nothing if the pager is gone.
 */
package com.torlalor.macroon;

public final class SwipeHintRunnable implements Runnable {
	public final MainActivity activity;
	public final float offset;
	public SwipeHintRunnable(final MainActivity activity, final float offset) {
		this.activity = activity;
		this.offset = offset;
	}
	@Override
	public void run() {
		this.run(this.activity, this.offset);
	}

	private void run(final MainActivity activity, final float offset) {
		if (activity.viewPager != null) {
			activity.viewPager.beginFakeDrag();
			activity.viewPager.fakeDragBy(offset);
			activity.viewPager.endFakeDrag();
		}
	}
}
