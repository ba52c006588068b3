/*
 * Background job handler for two requests: reconnecting to Roon and fetching an image through the
 * running service. If RoonExtService is already running, a reconnect asks it to check its
 * connection. Otherwise the job probes the connection over Wi-Fi and starts the service in the
 * foreground, falling back to ReconnectWorker when Wi-Fi is down or the probe fails. Work is
 * queued through enqueueWork and handled on a background thread.
 */
package com.torlalor.macroon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.JobIntentService;

public class JobsService extends JobIntentService
{
	/**
	 * JobIntentService requires the same job ID for all work sent to one class, and every job
	 * enqueued here uses this ID.
	 */
	public static final int JOB_ID = 0;


	/////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// public methods
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////


	/**
     * Request a reconnect to Roon.
     * 
     * @param context          App context
     * @param checkBackground  Check background settings before reconnecting
     */
	public static void requestReconnect(Context context, boolean checkBackground)
	{
		Intent intent = new Intent(context, JobsService.class);
		intent.setAction("ACTION_RECONNECT");
		intent.putExtra("check_background_allowed", checkBackground);
		JobIntentService.enqueueWork(context, JobsService.class, JOB_ID, intent);
	}


	/** {@inheritDoc} */
	@Override
	public final void onHandleWork(Intent intent)
	{
		if (intent == null) return;

		String action = intent.getAction();
		if (action == null) return;

		if (action.equals("ACTION_RECONNECT"))
		{
			// Defaults to true, so a reconnect intent without the extra still checks the
			// background settings.
			boolean checkBackground = intent.getBooleanExtra("check_background_allowed", true);
			DebugLog.log("JobsService", "onReconnect...");

			// running already?
			if (RoonExtService.instance != null)
			{
				Intent intentService = new Intent(JobsService.this, RoonExtService.class);
				intentService.setAction("ACTION_CHECK_CONNECTION");
				startService(intentService);
			}
			else
			{
				// Starts true so the check passes below API 23, which has no battery optimization.
				boolean isIgnoringBattery = true;
				if (checkBackground)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						String packageName = getPackageName();
						PowerManager pm = (PowerManager) (getSystemService(Context.POWER_SERVICE));
						isIgnoringBattery = pm.isIgnoringBatteryOptimizations(packageName);
					}
				}

				// If the check is required and the app is still under battery optimization,
				// nothing is scheduled. The same holds when no output id is stored.
				if (!checkBackground || isIgnoringBattery)
				{
					SharedPreferences appSharedPref = 
						JobsService.this.getSharedPreferences("AppData", Context.MODE_PRIVATE);
					String outputId = appSharedPref.getString("current_output_id", "");
					if (outputId != null && !outputId.isEmpty())
					{
						ConnectivityManager connectivityManager =
							(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						boolean wifi = wifiInfo != null && wifiInfo.isConnected();
						DebugLog.log("JobsService", "onReconnect: wifi = " + wifi);
						if (wifi)
						{
							RoonWebSocketThread thread = 
								new RoonWebSocketThread(JobsService.this, null, false);

							boolean canConnect = thread.connect(true, 1500L);
							DebugLog.log("JobsService", "onReconnect: canConnect = " + canConnect);
							if (canConnect)
							{
								Intent intentSetup = new Intent(JobsService.this, RoonExtService.class);
								intentSetup.putExtra("output_id", outputId);
								intentSetup.putExtra("caller", "jobs");
								intentSetup.setAction("ACTION_START_FOREGROUND_SERVICE");
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
								{
									// From API 26 a start from the background must use
									// startForegroundService, and the service must then call
									// startForeground promptly.
									startForegroundService(intentSetup);
								}
								else
								{
									startService(intentSetup);
								}
								// Returning here skips ReconnectWorker, which is scheduled only
								// when Wi-Fi is down or the probe fails.
								return;
							}
						}
						ReconnectWorker.schedule(JobsService.this);
					}
				}
			}
		}
		else if (action.equals("ACTION_REQUEST_IMAGE"))
		{
			String imageKey = intent.getStringExtra("image_key");
			int imageSize = intent.getIntExtra("image_size", 0);
			String imageKind = intent.getStringExtra("image_tag");
			// Requires a positive size and a non-empty key. The tag may be null, and the request
			// is dropped when the service is not running.
			if (imageSize > 0 && imageKey != null && imageKey.length() != 0)
			{
				if (RoonExtService.instance != null)
				{
					RoonExtService.instance.requestImage(imageKey, imageSize, imageKind);
				}
			}
		}
	}
}
