/*
 * Sets and cancels wall-clock wake-up alarms that broadcast back to this receiver, one pending
 * alarm per action string. Each alarm's due time is recorded in AppData under "alarm_" plus the
 * action. When a connection-check alarm fires, the receiver asks the running RoonExtService to
 * check its connection; if no service is running, the alarm is ignored.
 */
package com.torlalor.macroon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

public class AlarmToDo extends BroadcastReceiver
{

	/////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // public methods
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////


	/**
	 * Set system alarm
	 *
	 * @param context    Application context
	 * @param delay      Delay in milliseconds
	 * @param action     Action string for alarm
	 */
	public static void scheduleAlarm(Context context, long delay, String action)
	{
		long nowTime = System.currentTimeMillis();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null)
		{
			// extra is always null here and is only logged. The alarm intent carries no extra, so
			// onReceive reads null for it.
			String extra = null;

			DebugLog.log("AlarmToDo", "set: delay = " + delay + ", action = " + action + ", extra = " + extra);

			Intent intent = new Intent(context, AlarmToDo.class);
			intent.setAction(action);

			// The PendingIntent is matched by component and action, so FLAG_CANCEL_CURRENT
			// replaces an earlier alarm for the same action rather than adding a second one.
			PendingIntent alarmIntent = 
				PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			// Example: a delay of 60000 at wall time T fires at T + 60000 ms. RTC_WAKEUP wakes the
			// device, and from API 19 the system may defer set() alarms.
			long alarmTime = nowTime + delay;
			alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);

			SharedPreferences appSharedPref = context.getSharedPreferences("AppData", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = appSharedPref.edit();
			editor.putLong("alarm_" + action, alarmTime);
			editor.apply();
		}
	}


	/**
	 * Cancel system alarm
	 *
	 * @param context   Application context
	 * @param action    Action string for alarm
	 */
	public static void cancelAlarm(Context context, String action)
	{
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null)
		{
			DebugLog.log("AlarmToDo", "cancel: action = " + action);

			Intent intent = new Intent(context, AlarmToDo.class);
			intent.setAction(action);
			// The intent is built exactly as in scheduleAlarm so that it matches. FLAG_NO_CREATE
			// returns null, rather than creating a new one, when no alarm is pending for this
			// action.
			PendingIntent pendingIntent = 
				PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
			if (pendingIntent != null)
			{
				DebugLog.log("AlarmToDo", "cancelling...");

				// Both the PendingIntent and the alarm are cancelled, so a later FLAG_NO_CREATE
				// lookup for this action returns null.
				pendingIntent.cancel();
				alarmManager.cancel(pendingIntent);
			}
			else
			{
				DebugLog.log("AlarmToDo", "cancel: pendingIntent not found...");
			}
		}
	}


	/** {@inheritDoc} */
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		if (intent == null) return;

		DebugLog.log("AlarmToDo", "onReceive: tid = " + Process.myTid());

		String action = intent.getAction();
		if (action == null) return;

		String extra = intent.getStringExtra("extra");
		DebugLog.log("AlarmToDo", "onReceive: action = " + action + ", extra = " + extra);

		// Both connection-check actions lead to the same service action.
		if (action.equals("ACTION_CHECK_CONNECTION") || action.equals("ACTION_CHECK_CONNECTION_EOF"))
		{
			if (RoonExtService.instance != null)
			{
				Intent intentService = new Intent(context, RoonExtService.class);
				intentService.setAction("ACTION_CHECK_CONNECTION");
				context.startService(intentService);
			}
		}
	}
}
