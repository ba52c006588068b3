/*
 * Runs a deferred action on the main activity, chosen by an integer code. Code 0 shows an
 * update-available message. Any other code plays a swipe hint on the view pager and records in
 * preferences that the hint was shown.
 */
package com.torlalor.macroon;

import android.content.Context;

public final class MainActivityActionTask implements Runnable {
	public final int action;
	public final MainActivity activity;
	public MainActivityActionTask(final MainActivity activity, final int action) {
		this.action = action;
		this.activity = activity;
	}
	@Override
	public void run() {
		switch (action) {
			case 0:
				DialogUtils.showMessage(activity, activity.getString(R.string.roonext_update_available_title), activity.getString(R.string.roonext_update_available));
				return;
			default:
				// swipe hint: drag the pager partly over, then drag it back after a delay
				if (this.activity.viewPager != null) {
					// For example, a 1000 px wide pager is dragged 600 px left, and
					// SwipeHintRunnable drags the same 600 px back 1200 ms later.
					float offset = this.activity.viewPager.getWidth() * 3.0f / 5.0f;
					// A pager that is not yet laid out has zero width, so nothing is stored or
					// dragged.
					if (offset > 0.0f) {
						this.activity.getSharedPreferences("AppData", Context.MODE_PRIVATE).edit().putBoolean("swipe_shown", true).apply();
						this.activity.viewPager.beginFakeDrag();
						this.activity.viewPager.fakeDragBy(-offset);
						this.activity.viewPager.endFakeDrag();
						this.activity.viewPager.postDelayed(new SwipeHintRunnable(this.activity, offset), 1200L);
					}
				}
				return;
		}
	}
}
