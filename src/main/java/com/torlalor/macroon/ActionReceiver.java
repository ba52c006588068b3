/*
 * Maps broadcast actions to calls on the running RoonExtService: playback, volume, output cycling,
 * command page toggling and cancel, plus a reconnect request when the screen turns on. All shared
 * state lives on the static RoonExtService.instance and MainActivity.instance, and each branch
 * reads them when the broadcast arrives. Actions with no branch, such as screen-off, are only
 * logged.
 */
package com.torlalor.macroon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Routes screen-on and notification button actions. Every action except screen-on and cancel does
 * nothing while RoonExtService.instance is null.
 */
public class ActionReceiver extends BroadcastReceiver
{
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // public methods
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////


	@Override
	public final void onReceive(Context context, Intent intent)
	{
		if (intent == null) return;

		String action = intent.getAction();
		if (action == null) return;

		DebugLog.log("ActionReceiver", "onReceive: action = " + action);

		if (action.equals(Intent.ACTION_SCREEN_ON))
		{
			// Screen-on does not need the service; it queues a reconnect job that checks the
			// background settings first.
			JobsService.requestReconnect(context, true);
		}
		else if (action.equals("ACTION_CANCEL"))
		{
			if (RoonExtService.instance != null)
			{
				DebugLog.backupOutputId(context);
				RoonExtService.instance.disconnect();
			}

			// MainActivity is finished even when the service is not running.
			Activity activity = MainActivity.instance;
			if (activity != null)
			{
				activity.finish();
			}
		}
		else if (action.equals("ACTION_PLAY"))
		{
			if (RoonExtService.instance != null)
			{
				RoonExtService.instance.play();
			}
		}
		else if (action.equals("ACTION_PAUSE"))
		{
			if (RoonExtService.instance != null)
			{
				RoonExtService.instance.pause();
			}
		}
		else if (action.equals("ACTION_NEXT"))
		{
			if (RoonExtService.instance != null)
			{
				RoonExtService.instance.skipNext();
			}
		}
		else if (action.equals("ACTION_PREV"))
		{
			if (RoonExtService.instance != null)
			{
				RoonExtService.instance.skipPrevious();
			}
		}
		else if (action.equals("ACTION_CYCLE"))
		{
			if (RoonExtService.instance != null &&
				RoonExtService.instance.currentZone != null && RoonExtService.instance.outputId != null)
			{
				// The cycling order follows the iteration order of the output map's key set. If
				// the current outputId is not among the keys, nothing happens.
				Set<String> outputKeys = RoonExtService.instance.getOutputMap().keySet();
				if (outputKeys.size() > 0)
				{
					String[] keys = new String[outputKeys.size()];
					outputKeys.toArray(keys);
					for (int i = 0; i < keys.length; i++)
					{
						if (keys[i].equals(RoonExtService.instance.outputId))
						{
							// switch to the next output whose zone is playing something
							for (int k = (i + 1) % keys.length; k != i; k = (k + 1) % keys.length)
							{
								// k starts just after i and wraps, stopping before it reaches i
								// again; with 3 keys and i = 1 it tries 2, then 0. The first key
								// whose zone exists and has now_playing set is chosen; if none
								// qualifies, the output stays unchanged.
								RoonObj.Zone zone = RoonExtService.instance
									.findZone(RoonExtService.instance.zones, keys[k]);
								if (zone != null && zone.now_playing != null)
								{
									RoonObj.Output output = RoonExtService.instance.findOutput(zone, keys[k]);
									if (output != null)
									{
										RoonExtService.instance.showMessage(output.display_name, "Output");
									}

									RoonExtService.instance.switchToOutput(keys[k]);
									break;
								}
							}
							// Ends the outer search once the current output has been found,
							// whether or not a switch happened.
							break;
						}
					}
				}
			}
		}
		else if (action.equals("ACTION_STOP"))
		{
			if (RoonExtService.instance != null)
			{
				// wasPlaying is cleared in both the playing case and the idle case.
				RoonExtService.instance.wasPlaying = false;
				if (RoonExtService.instance.currentZone != null)
				{
					// A loading zone counts as playing, so a track that is still buffering is
					// paused too; in any other state only the notification is rebuilt.
					boolean isPlaying = 
						RoonExtService.instance.currentZone.state.equals("playing") || 
						RoonExtService.instance.currentZone.state.equals("loading");
					if (isPlaying)
					{
						RoonExtService.instance.pause();
					}
					else
					{
						RoonExtService.instance.buildNotification();
					}
				}
			}
		}
		else if (action.equals("ACTION_PAGES"))
		{
			if (RoonExtService.instance != null)
			{
				// Toggles between pages 0 and 1: 0 becomes 1 and 1 becomes 0.
				RoonExtService.instance.commandPage = (RoonExtService.instance.commandPage + 1) % 2;
				RoonExtService.instance.buildNotification();

				SharedPreferences appSharedPref = RoonExtService.instance
					.getSharedPreferences("AppData", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = appSharedPref.edit();
				editor.putInt("current_command_page", RoonExtService.instance.commandPage);
				// apply updates the in-memory preferences at once and writes to disk in the
				// background.
				editor.apply();
			}
		}
		else if (action.equals("ACTION_VOL_DOWN"))
		{
			if (RoonExtService.instance != null)
			{
				RoonExtService.instance.adjustVolume(-1, true);
			}
		}
		else if (action.equals("ACTION_VOL_UP"))
		{
			if (RoonExtService.instance != null)
			{
				RoonExtService.instance.adjustVolume(1, true);
			}
		}
	}
}
