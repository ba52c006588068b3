/*
 * Runs as a watchdog on its own thread. After sleeping the given time, it clears the owner's
 * waitThread and interrupts the target.
 */
package com.torlalor.macroon;

// cancel a thread after a certain time interval
public final class ThreadTimeoutCanceller implements Runnable
{
	public ThreadTimeoutCanceller(RoonWebSocketThread owner, long timeoutMillis, Thread target)
	{
	  this.owner = owner;
	  this.timeoutMillis = timeoutMillis;
	  this.target = target;
	}
	
	@Override
	public void run()
	{
	  try
	  {
		Thread.sleep(timeoutMillis);
		DebugLog.log("RoonWebSocketThread", "cancelThread: timeout");
		owner.waitThread = null;
		target.interrupt();  // interrupt the target thread
	  }
	  catch (Exception e)
	  {
		// An interrupt during the sleep lands here, so the target thread keeps running.
		DebugLog.log("RoonWebSocketThread", "cancelThread: interrupted");
	  }
	}
	
	public final RoonWebSocketThread owner;
	public final long timeoutMillis;
	public final Thread target;
}
