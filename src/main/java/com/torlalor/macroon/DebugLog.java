package com.torlalor.macroon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DebugLog
{
  // add an entry to the log
  public static void log(String tag, String message)
  {
	// Each call builds its own SimpleDateFormat, so no formatter instance is shared between
	// logging threads.
	long now = System.currentTimeMillis();
	String entry = (new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss.SSS: ")).format(new Date(now)) +  // current date/time
			       tag + ": " + message;
	  
	synchronized (logEntries)  // multiple threads may log
	{
	  // Once all 250 slots are used, each new entry overwrites the oldest one, and entryCount
	  // stays at LOG_SIZE.
	  logEntries[nextIndex++] = entry;
	  nextIndex %= LOG_SIZE;  // index is circular
	  if (entryCount < LOG_SIZE)
		++entryCount;
	}
  }  // end log
  
  // get the current contents of the log
  public static String getLog()
  {
	String result = "";
	  
	// An empty log yields an empty string.
	if (entryCount > 0)
	{
	  StringBuilder sb = new StringBuilder();
		
	  synchronized(logEntries)
	  {
		// When full, the oldest entry sits at nextIndex. For example, after 260 entries nextIndex
		// is 10, so output starts at slot 10 and wraps round.
		int index = (entryCount == LOG_SIZE) ? nextIndex : 0;  // first entry
		int remaining = entryCount;  // number of valid entries
		while (remaining > 0)
		{
		  if (logEntries[index] != null)
			sb.append(logEntries[index] + "\n");
		  ++index;
		  index %= LOG_SIZE;
		  --remaining;
		}
	  }
	  result = sb.toString();
	}
	return result;
  }
  
  // move the current output id to the restore slot
  public static void backupOutputId(Context context)
  {
    SharedPreferences sp = context.getSharedPreferences("AppData", Context.MODE_PRIVATE);
	String v = sp.getString("current_output_id", "");
	// The restore slot always receives a non-null string.
	if (v == null)
	  v = "";
	  
    SharedPreferences.Editor e = sp.edit();
    e.putString ("restore_output_id", v);
	// The copy and the removal go into one edit, so apply() commits them together.
	e.remove("current_output_id");
    e.apply();
  }
  
  // device and OS facts for the crash report
  public static String getReportInfo()
  {
	return "Device: " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ", " + Build.PRODUCT + ")\n" +
	       "Android: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n" +
	       "Build: " + Build.DISPLAY;
  }
  
  // reference to shared app preferences
  public static SharedPreferences getAppPreferences(Context context)
  {
	return context.getSharedPreferences("AppData", Context.MODE_PRIVATE);
  }
  
  private static final int LOG_SIZE = 250;
  public static final String[] logEntries = new String[LOG_SIZE];
  public static int entryCount = 0;
  public static int nextIndex = 0;
}
