package com.torlalor.macroon;

import android.content.Context;
import android.view.Gravity;

import java.util.Locale;

public final class MenuActionTask implements Runnable
{
  @Override
  public void run()
  {
	switch (action)
	{
	  case 0:  // cyclic (one second) sleep timer status update
	  {
		RoonExtService service = RoonExtService.instance;
		boolean scheduled = false;
		// A null sleepTimerText also ends the one-second loop, through the branch below.
		if ((service != null) && (holder.sleepTimerText != null))
		{
		  final long time_remaining = service.getSleepTimerRemaining();
		  if (time_remaining > 0)
		  {
			// Example: 3725500 ms is 3725 s, which splits into 1 h, 2 min and 5 s and shows as
			// 01:02:05.
			long seconds = time_remaining / 1000;
			long hours = seconds / 3600;
			seconds %= 3600;
			long minutes = seconds / 60;
			seconds %= 60;
			holder.sleepTimerText.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds));
			// The update only reposts itself while time remains, so the loop ends on its own when
			// the timer reaches zero.
			holder.sleepTimerHandler.postDelayed(holder.sleepTimerTask, 1000);  // schedule the next time update
			scheduled = true;
		  }
		}
		
		if (!scheduled)  // timer has expired or been cancelled
		{
		  if (holder.sleepTimerText != null)
			holder.sleepTimerText.setText(R.string.menu_sleep_timer);
		  // Clearing runnable and handler ends the loop, and no further update is posted.
		  holder.sleepTimerTask = null;
		  holder.sleepTimerHandler = null;
		}
		break;
	  }
	
	  case 1:  // sleep timer menu
	  {
		RoonExtService service = RoonExtService.instance;
		if (service != null)
		{
		  // An extensionVersion below 65536 shows an update prompt instead of the sleep timer menu.
		  if (service.extensionVersion < 65536)
			DialogUtils.showMessage(holder.activity,  // not updated ?
			                        holder.activity.getString(R.string.roonext_update_available_title),
									holder.activity.getString(R.string.please_update_extension));
		  else  // extension is up to date; go ahead and use it
		  {
			// Both options are read as false when they have never been stored.
			boolean standby = holder.activity.getSharedPreferences("AppData", Context.MODE_PRIVATE).getBoolean("sleep_timer_standby", false);
			boolean fadeout = holder.activity.getSharedPreferences("AppData", Context.MODE_PRIVATE).getBoolean("sleep_timer_fadeout", false);
			(new MenuPopup(holder.activity, R.layout.menu_sleep_timer, new SleepTimerMenuListener(holder.activity, standby, fadeout),
						   holder.activity.menuTextColor, holder.activity.menuBackgroundColor, null, null, null))
						  .show(holder.activity.outputMenuButton, Gravity.TOP | Gravity.RIGHT, 0);
		  }
		}
		break;
	  }
		
	  // Any action other than 0 or 1 opens the zone icon menu.
	  default:  // for the zone/icon menu
	  {
		MainActivity activity = holder.activity;
		(new MenuPopup(activity, R.layout.menu_icons, new ZoneIconMenuListener(activity),
						activity.menuTextColor, activity.menuBackgroundColor,
						null, null, null)).show(activity.outputMenuButton, Gravity.TOP | Gravity.RIGHT, 0);
		break;
	  }
	}
  }
  
  public MenuActionTask(MainActivity.OutputMenuListener holder, int action)
  {
    this.action = action;
    this.holder = holder;
  }
  
  public final MainActivity.OutputMenuListener holder;
  public final int action;
}
