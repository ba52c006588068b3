package com.torlalor.macroon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import work.Constraints;
import work.Logger;
import work.NetworkType;
import work.OneTimeRequest;
import work.WorkRequest;
import workimpl.WorkScheduler;
import workmodel.WorkSpec;
import workutils.PruneTask;
import worktasks.TaskExecutor;

/**
 * Background job that retries the connection to Roon once an unmetered network is available.
 */
public class ReconnectWorker extends Worker
{


    /////////////////////////////////////////////////////////////////////////////////////////////////
	//
    // public methods
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////


    public ReconnectWorker(Context context, WorkerParameters workerParameters) 
	{
        super(context, workerParameters);
    }


    /**
     * Static method to run the prune task
     * 
     * @param context   App context
     */
    static public void prune(Context context) 
	{
		// PruneTask runs on the scheduler's task executor before new work is enqueued.
		WorkScheduler instance = WorkScheduler.getInstance(context);
		Objects.requireNonNull(instance);
		PruneTask pruneTask = new PruneTask(instance);
		((TaskExecutor) instance.executor).execute(pruneTask);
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
        // The job runs only on an unmetered network.
        constraintsBuilder.mRequiredNetworkType = NetworkType.UNMETERED;
        Constraints constraints = new Constraints(constraintsBuilder);

        WorkRequest.Builder builder = new OneTimeRequest.Builder(ReconnectWorker.class);
        WorkSpec specs = builder.workSpec;
        specs.constraints = constraints;

        // Initial delay of 10 s. The guard rejects delays for which now plus delay would overflow
        // a long.
        specs.initialDelay = TimeUnit.SECONDS.toMillis(10);
        if (Long.MAX_VALUE - System.currentTimeMillis() <= builder.workSpec.initialDelay) 
		{
            throw new IllegalArgumentException("The given initial delay is too large and will cause an overflow!");
        }

        builder.tags.add("macroon.tag.ReconnectWorker");

        builder.backoffCriteriaSet = true;
        WorkSpec workSpec = builder.workSpec;
        workSpec.backoffPolicy = 1;
        long millis = TimeUnit.SECONDS.toMillis(20);

        // Backoff is clamped to between 10000 ms and 18000000 ms (5 h). The 20 s chosen here is
        // already inside, so it is unchanged.
        if (millis > 18000000L) 
		{
            Logger.get().warning(WorkSpec.TAG, "Backoff delay duration exceeds maximum value");
            millis = 18000000L;
        }

        if (millis < 10000L) 
		{
            Logger.get().warning(WorkSpec.TAG, "Backoff delay duration less than minimum value");
            millis = 10000L;
        }

        workSpec.backoffDelayDuration = millis;

        OneTimeRequest request = (OneTimeRequest) builder.build();
		WorkScheduler instance = WorkScheduler.getInstance(context);
		Objects.requireNonNull(instance);
		instance.enqueue(Collections.singletonList(request));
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
        Context context = this.getApplicationContext();
		
		DebugLog.log("ReconnectWorker", "doWork: tid = " + Thread.currentThread().getId());

		ConnectivityManager connectivityManager =
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
		DebugLog.log("ReconnectWorker", "connected = " + wifi);
		if (wifi)
		{
			DebugLog.log("ReconnectWorker", "tryConnect...");

			// Starts true, so the work counts as done when the service is already running or no
			// output id is saved.
			boolean canConnect = true;

			if (RoonExtService.instance == null)
			{
 				SharedPreferences appSharedPref = context.getSharedPreferences("AppData", Context.MODE_PRIVATE);
				String outputId = appSharedPref.getString("current_output_id", "");
				if (outputId != null && !outputId.isEmpty())
				{
					RoonWebSocketThread thread = new RoonWebSocketThread(context, null, false);
					// Same 1500 ms probe as JobsService before starting the foreground service.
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

			// Missing Wi-Fi or a failed probe falls through to the final return.
			if (canConnect)
			{
				return new ListenableWorker.Result.c();
			}
		}
		return new ListenableWorker.Result.b_2();
	}
}
