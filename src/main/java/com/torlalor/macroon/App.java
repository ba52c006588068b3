/*
 * Application setup that runs once per process. It forces night mode, registers ActionReceiver for
 * screen on and off broadcasts, and installs CrashHandler as the default handler for uncaught
 * exceptions.
 */
package com.torlalor.macroon;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.app.AppCompatDelegate;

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

		// force night mode (2); setDefaultNightMode applies it to all active delegates
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

		// Screen on and off broadcasts reach only receivers registered at runtime, so the receiver
		// is registered here for the life of the process.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		ActionReceiver receiver = new ActionReceiver();
		registerReceiver(receiver, filter);

		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
	}


	/** {@inheritDoc} */
	@Override 
	public final void onTerminate()
	{
		// The platform calls onTerminate only in emulated processes, never on production devices.
		DebugLog.log("App", "onTerminate...");
		super.onTerminate();
	}
}
