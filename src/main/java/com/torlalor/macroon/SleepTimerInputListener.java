/*
 * Checks a custom sleep-timer entry from a text dialog. A valid entry is stored in preferences and
 * starts the timer with the standby and fade-out choices fixed at construction.
 */
package com.torlalor.macroon;

import android.content.Context;

public final class SleepTimerInputListener implements DialogUtils.TextInputCallback {
	public final MainActivity activity;
	public final boolean standby;
	public final boolean fadeOut;
	public SleepTimerInputListener(final MainActivity activity, final boolean standby, final boolean fadeOut) {
		this.activity = activity;
		this.standby = standby;
		this.fadeOut = fadeOut;
	}
	public boolean onCustomTimeEntered(String value) {
		boolean accepted = false;
		if (value != null && !value.isEmpty()) {
			int time = 0;
			try {
				time = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				// invalid input is treated as zero and rejected below
			}
			// Only positive whole numbers pass. For example, "15" calls setSleepTimer(15, ...) and
			// returns true, while "0", "-5" or "abc" return false.
			if (time > 0) {
				activity.getSharedPreferences("AppData", Context.MODE_PRIVATE).edit().putString("sleep_timer_custom_time", value).apply();
				activity.setSleepTimer(time, standby, fadeOut);
				accepted = true;
			}
		}
		return accepted;
	}
}
