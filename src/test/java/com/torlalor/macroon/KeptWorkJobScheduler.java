/*
 * Shadows the platform JobScheduler so that every enqueue records its job and work item in a
 * static queue before the usual shadow handling; Host.run drains that queue and hands each item to
 * its service's onHandleWork.
 */
package com.torlalor.macroon;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayDeque;

/** JobScheduler that keeps each enqueued work item, which Robolectric's own shadow drops. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class KeptWorkJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /**
     * Static, so every scheduler instance and thread shares one queue; access is synchronized on
     * the queue itself.
     */
    static final ArrayDeque<Object[]> work = new ArrayDeque<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        synchronized (work) {
            work.add(new Object[] {job, item});
        }
        return super.enqueue(job, item);
    }
}
