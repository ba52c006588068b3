package com.torlalor.macroon;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import appcompat.AppCompatDelegate;

public class App extends Application 
{
	static public final int DEFAULT_NIGHT_MODE = 0;
	

	/////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// public methods
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////


	/** {@inheritDoc} */
    @Override
	public final void onCreate() 
	{
		super.onCreate();

		DebugLog.log("App", "onCreate...");

		// force night mode (2) and apply it to all active delegates
		int mode = AppCompatDelegate.sDefaultNightMode;
		if (mode != 2)
		{
			AppCompatDelegate.sDefaultNightMode = 2;

			// The shared delegate list is walked under its lock. Cleared weak references yield
			// null and are skipped.
			synchronized (AppCompatDelegate.sActivityDelegatesLock) 
			{
				Iterator<WeakReference<AppCompatDelegate>> i = AppCompatDelegate.sActivityDelegates.iterator();
				while (i.hasNext()) 
				{
					AppCompatDelegate delegate = i.next().get();
					if (delegate != null) 
					{
						delegate.applyDayNight();
					}
				}
			}
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		ActionReceiver receiver = new ActionReceiver();
		// SCREEN_OFF is delivered too, but ActionReceiver acts only on SCREEN_ON.
		registerReceiver(receiver, filter);

		// Covers every thread that has no handler of its own.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
	}


	/** {@inheritDoc} */
	@Override 
	public final void onTerminate()
	{
		DebugLog.log("App", "onTerminate...");
		super.onTerminate();
	}
}
