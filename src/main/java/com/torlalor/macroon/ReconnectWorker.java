/*
 * Retries the Roon connection in the background through WorkManager. schedule prunes finished work
 * and enqueues a tagged, delayed request that needs an unmetered network. doWork checks Wi-Fi,
 * probes the connection and starts RoonExtService in the foreground when it can; otherwise it
 * returns retry so WorkManager backs off and tries again. onConnected cancels every request that
 * carries the tag.
 */
package com.torlalor.macroon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class ReconnectWorker extends Worker
{
	/**
	 * Every request from schedule carries this tag, which is how onConnected finds and cancels
	 * them.
	 */
	static public final String TAG = "macroon.tag.ReconnectWorker";


    /////////////////////////////////////////////////////////////////////////////////////////////////
	//
    // public methods
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////


    public ReconnectWorker(Context context, WorkerParameters workerParameters) 
	{
        // WorkManager's default factory creates workers through this two-argument constructor.
        super(context, workerParameters);
    }


    /**
     * Static method to run the prune task
     * 
     * @param context   App context
     */
    static public void prune(Context context) 
	{
		// Finished work is pruned before new work is enqueued.
		WorkManager instance = WorkManager.getInstance(context);
		Objects.requireNonNull(instance);
		// pruneWork deletes the records of finished work (succeeded, failed or cancelled); it does
		// not cancel pending requests.
		instance.pruneWork();
    }


    /**
     * Static method to schedule ReconnectWorker
     *
     * @param context   App context
     */
    static public void schedule(Context context)
    {
		prune(context);

        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        // UNMETERED holds the work until such a network is up. doWork still checks for Wi-Fi
        // specifically, so an unmetered network that is not Wi-Fi leads to retry.
        constraintsBuilder.setRequiredNetworkType(NetworkType.UNMETERED);
        Constraints constraints = constraintsBuilder.build();

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(ReconnectWorker.class);
        builder.setConstraints(constraints);

        // Initial delay of 10 s.
        builder.setInitialDelay(10, TimeUnit.SECONDS);

        builder.addTag(TAG);

        // Linear backoff of 20 s; WorkManager clamps it to between 10 s and 5 h.
        builder.setBackoffCriteria(BackoffPolicy.LINEAR, 20, TimeUnit.SECONDS);

        // With linear backoff each retry waits 20 s times the attempt count: 20 s, 40 s, 60 s, and
        // so on.
        OneTimeWorkRequest request = builder.build();
		WorkManager instance = WorkManager.getInstance(context);
		Objects.requireNonNull(instance);
		// Each call enqueues a separate request, so repeated calls can leave several pending
		// workers with this tag until onConnected cancels them.
		instance.enqueue(request);
    }


    /**
     * Static method to cancel pending ReconnectWorker jobs once the connection is up
     *
     * @param context   App context
     */
    static public void onConnected(Context context)
    {
		// Cancels both pending and running work that has the tag.
		WorkManager.getInstance(context).cancelAllWorkByTag(TAG);
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////
	//
    // worker methods
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////


    /** {@inheritDoc} */
    @Override
    public final ListenableWorker.Result doWork() 
	{
        // doWork runs on a WorkManager background thread, so the connection probe below, which
        // returns its result synchronously, stays off the main thread.
        Context context = this.getApplicationContext();
		
		DebugLog.log("ReconnectWorker", "doWork: tid = " + Thread.currentThread().getId());

		ConnectivityManager connectivityManager =
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean wifi = wifiInfo != null && wifiInfo.isConnected();
		DebugLog.log("ReconnectWorker", "connected = " + wifi);
		if (wifi)
		{
			DebugLog.log("ReconnectWorker", "tryConnect...");

			// Starts true, so if the service is already running or no output id is stored, the
			// work ends in success without a probe.
			boolean canConnect = true;

			if (RoonExtService.instance == null)
			{
 				SharedPreferences appSharedPref = context.getSharedPreferences("AppData", Context.MODE_PRIVATE);
				String outputId = appSharedPref.getString("current_output_id", "");
				if (outputId != null && !outputId.isEmpty())
				{
					RoonWebSocketThread thread = new RoonWebSocketThread(context, null, false);
					canConnect = thread.connect(true, 1500L); 
					DebugLog.log("ReconnectWorker", "tryConnect: canConnect = " + canConnect);
					if (canConnect)
					{
						Intent intentSetup = new Intent(context, RoonExtService.class);
						intentSetup.putExtra("output_id", outputId);
						intentSetup.putExtra("caller", "worker");
						intentSetup.setAction("ACTION_START_FOREGROUND_SERVICE");
    					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
						{
							context.startForegroundService(intentSetup);
						}
						else
						{
							context.startService(intentSetup);
						}
					}
				}
			}

			// success ends this request; a failed probe falls through to retry, as does missing
			// Wi-Fi.
			if (canConnect)
			{
				return ListenableWorker.Result.success();
			}
		}
		return ListenableWorker.Result.retry();
	}
}
