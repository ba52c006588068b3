/*
 * Makes a Robolectric test behave like a running phone: the tests and the launcher build one Host,
 * then call run, waitFor or passTime whenever the app should get on with its work. run is the core
 * loop. It idles the main looper, starts queued service intents, hands over work items kept by
 * KeptWorkJobScheduler, and fires due alarms or jobs, repeating until a whole pass finds nothing
 * new. waitFor repeats run against the real clock, while passTime moves Robolectric's clock
 * forward in steps bounded by the next looper task or the next entry in due. Services are kept per
 * class, so repeated starts reach one instance until it stops itself.
 */
package com.torlalor.macroon;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedLooper;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of a phone that Robolectric only records: it starts services and hands them their
 * intents, runs enqueued JobScheduler work, fires alarms, initialises WorkManager and reports
 * Wi-Fi. Used by the start (Launcher) and the tests.
 * <p>
 * Time is Robolectric's clock (SystemClock), which moves on as the main looper idles. Alarms with
 * a wall-clock (RTC) time and scheduled jobs are timed on it from the moment the host first sees
 * them: an RTC alarm comes due after its time minus the wall clock then, a job after its minimum
 * latency, and a job runs once its network need is met (Wi-Fi counts as unmetered).
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * One live controller per service class. create reuses it, so a second start calls
     * onStartCommand on the same instance, and an entry leaves only when run sees its service
     * stopped by itself.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all service classes and pre-incremented in startService, so the first start gets
     * id 1 and every later start gets a new, larger id.
     */
    private int startId;
    /** Each alarm and scheduled job seen, with the clock time it comes due (MAX_VALUE once run). */
    private final Map<Object, Long> due = new IdentityHashMap<>();
    /**
     * Mirrors the last wifi(...) call; fireDue reads it to decide whether a job that needs a
     * network may run.
     */
    private boolean wifi;

    public Host() {
        ShadowAlarmManager.setAutoSchedule(true);
        // As WorkManager's androidx.startup initializer would do on a phone, once per app: made
        // here, since WorkManager.initialize keeps the instance made for an earlier test's app.
        Configuration configuration = new Configuration.Builder().build();
        // The task executor wraps the configuration's own executor, so WorkManager's background
        // steps run on it rather than on a test-only executor.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        // Starts connected, so network-constrained jobs can run unless a test calls wifi(false).
        wifi(true);
        // Discovery asks this machine, never the network's multicast group.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(RoonDiscoveryService.PREF_KEY_DISCOVERY_ADDRESS, "127.0.0.1").commit();
        // Robolectric hands an explicit broadcast to every registered receiver of the named class;
        // a phone hands it to the manifest's receiver only. Where the app registers a receiver of
        // that class itself, the manifest's copy (its filter has no actions) is dropped, so each
        // broadcast arrives once.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            for (ShadowApplication.Wrapper other : shadowOf(app).getRegisteredReceivers()) {
                // Only w is ever removed, and only when its own filter has no actions, so a
                // receiver registered with actions always stays.
                if (other != w && other.broadcastReceiver.getClass() == w.broadcastReceiver.getClass()
                        && w.intentFilter.countActions() == 0) {
                    app.unregisterReceiver(w.broadcastReceiver);
                    // Stops at the first match, so w is unregistered at most once.
                    break;
                }
            }
        }
    }

    /** Stores host and port where the Settings screen stores them. */
    public void server(String host, int port) {
        // commit writes synchronously, so the next read sees both values, and preference listeners
        // such as the Settings summaries see the change before this returns.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_host_name", host).putString("pref_key_host_port", String.valueOf(port)).commit();
    }

    public void wifi(boolean connected) {
        wifi = connected;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Arguments are state, type TYPE_WIFI, subtype 0, available, and the coarse state; both
        // follow connected.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        // Both the Wi-Fi entry and the active network are replaced, so code that asks either way
        // sees the same state.
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Runs the main looper and hands out started services and job work until nothing is left. */
    public void run() {
        boolean busy = true;
        // Any started service, work item, or fired alarm or job may post looper tasks or start
        // more services, so the loop repeats until a pass does none of these.
        while (busy) {
            // Runs only tasks already due at the current clock; it never moves time forward.
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                startService(intent);
                busy = true;
            }
            Object[] work;
            while ((work = next()) != null) {
                handleWork((JobInfo) work[0], (JobWorkItem) work[1]);
                busy = true;
            }
            // fireDue handles at most one alarm or job per call, so this pass counts as busy and
            // the loop comes back for the rest.
            busy |= fireDue();
            // A service that stopped itself is destroyed, as the system does.
            for (Class<?> cls : services.keySet().toArray(new Class<?>[0])) {
                if (shadowOf(services.get(cls).get()).isStoppedBySelf()) {
                    // Removed before it is destroyed, so the next start of this class builds a new
                    // instance through create.
                    services.remove(cls).destroy();
                }
            }
        }
    }

    /** Runs the host in real time for at most millis, or until the condition holds. */
    public boolean waitFor(long millis, BooleanSupplier until) {
        // The condition is checked after each run, so one that already holds returns true even
        // with millis 0; Launcher passes a condition that never holds in order to run for the
        // whole time.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            run();
            if (until.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end) return false;
            try {
                // The real sleep gives threads outside the looper, such as socket readers, time to
                // deliver, and the idleFor below moves the looper clock by the same 20 ms so
                // delayed posts come due.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Lets time pass: the clock moves on by span, one main-looper task at a time, so alarms and
     * jobs are seen when they are set and run when they come due.
     */
    public void passTime(Duration span) {
        // The cast needs paused looper mode, since getNextScheduledTaskTime and runToNextTask
        // exist only there.
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long end = SystemClock.elapsedRealtime() + span.toMillis();
        while (true) {
            run();
            long now = SystemClock.elapsedRealtime(), next = end;
            // next is the earliest due time still in the future, or end. Fired entries hold
            // MAX_VALUE, which is larger than end, so they never pull next forward.
            for (long time : due.values()) if (time > now) next = Math.min(next, time);
            // Looper task times are on the uptime clock and are zero when nothing is queued, hence
            // the task > 0 test below.
            long task = looper.getNextScheduledTaskTime().toMillis();
            // Converts the task time to the elapsed-realtime scale. Example: now 10000, uptime
            // 9000, task 9500 gives 10500; with next at 12000 the task runs first.
            if (task > 0 && task + now - SystemClock.uptimeMillis() <= next) {
                looper.runToNextTask();
            } else {
                // No earlier task, so the clock jumps straight to next; if that was an alarm or
                // job rather than end, the loop goes round again and run fires it.
                looper.idleFor(Duration.ofMillis(next - now));
                if (next == end) break;
            }
        }
        // Handles whatever came due at the very end of the span.
        run();
    }

    private void startService(Intent intent) {
        Class<? extends Service> cls;
        try {
            // Intents must name their component; a class that cannot be loaded fails the test
            // through the RuntimeException.
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        Service service = create(cls);
        service.onStartCommand(intent, 0, ++startId);
    }

    private Service create(Class<? extends Service> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        if (c == null) {
            // Built and given onCreate only the first time its class is started.
            c = Robolectric.buildService(cls).create();
            services.put(cls, c);
        }
        return c.get();
    }

    private Object[] next() {
        // Locks the same queue that enqueue locks, since work may be enqueued from other threads;
        // poll returns null once the queue is empty, which ends run's loop.
        synchronized (KeptWorkJobScheduler.work) {
            return KeptWorkJobScheduler.work.poll();
        }
    }

    /** Fires the RTC alarms and starts the scheduled jobs whose time has come, one at a time. */
    private boolean fireDue() {
        // due holds times on this elapsed clock, while RTC alarms give wall-clock times, so alarms
        // are converted below.
        long now = SystemClock.elapsedRealtime();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        Map<Object, Long> seen = new IdentityHashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            if (alarm.getType() == AlarmManager.RTC_WAKEUP || alarm.getType() == AlarmManager.RTC) {
                // An alarm seen for the first time is due after its wall-clock offset. Example:
                // now 5000, trigger 1,000,060,000, wall clock 1,000,000,000 gives 65000.
                // getOrDefault keeps an earlier entry so later reads do not push it back.
                // Elapsed-time alarms are not timed here.
                seen.put(alarm, due.getOrDefault(alarm, now + alarm.getTriggerAtMs() - System.currentTimeMillis()));
            }
        }
        for (JobInfo job : jobs) {
            // A job seen for the first time is due after its minimum latency; with latency 0 it is
            // due at once.
            seen.put(job, due.getOrDefault(job, now + job.getMinLatencyMillis()));
        }
        // Rebuilt from what the managers list now, so cancelled alarms and jobs drop out. Keys
        // compare by identity, so an entry keeps its time only while the very same object is
        // listed; a new JobInfo is timed afresh.
        due.clear();
        due.putAll(seen);
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            if (due.containsKey(alarm) && due.get(alarm) <= now) {
                // Marked with MAX_VALUE before firing, so an alarm that stays listed fires only
                // once.
                due.put(alarm, Long.MAX_VALUE);
                alarms.fireAlarm(alarm);
                return true;
            }
        }
        for (JobInfo job : jobs) {
            int network = job.getNetworkType();
            // A job with no network need always runs once due. Any other job needs Wi-Fi and must
            // not ask for cellular; for example, an unmetered job waits while wifi(false) holds.
            if (due.get(job) <= now && (network == JobInfo.NETWORK_TYPE_NONE || wifi && network != JobInfo.NETWORK_TYPE_CELLULAR)) {
                due.put(job, Long.MAX_VALUE);
                Class<? extends Service> cls;
                try {
                    cls = Class.forName(job.getService().getClassName()).asSubclass(Service.class);
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
                // JobIntentService work is handed over by itself (handleWork); a JobService is started.
                if (JobService.class.isAssignableFrom(cls)) {
                    ((JobService) create(cls)).onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                            job.getTransientExtras(), null, 0, false, false, false, null, null, null));
                    // Returns after a single job, so run idles the looper before anything else
                    // starts.
                    return true;
                }
            }
        }
        return false;
    }

    private void handleWork(JobInfo job, JobWorkItem item) {
        try {
            // Reaches the same service instance that a start would reach, creating it if needed.
            Service service = create(Class.forName(job.getService().getClassName()).asSubclass(Service.class));
            // onHandleWork must be declared on the service's own class; one that is only inherited
            // is not found, and the test fails.
            Method m = service.getClass().getDeclaredMethod("onHandleWork", Intent.class);
            m.setAccessible(true);
            m.invoke(service, item.getIntent());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
