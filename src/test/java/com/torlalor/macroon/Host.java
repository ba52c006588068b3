package com.torlalor.macroon;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of a phone that Robolectric only records: it starts services and hands them their
 * intents, runs enqueued JobScheduler work, fires alarms, initialises WorkManager and reports
 * Wi-Fi. Used by the start (Launcher) and the tests.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public Host() {
        ShadowAlarmManager.setAutoSchedule(true);
        // As WorkManager's androidx.startup initializer would do on a phone, once per app.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());
        wifi(true);
        // Discovery asks this machine, never the network's multicast group.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(RoonDiscoveryService.PREF_KEY_DISCOVERY_ADDRESS, "127.0.0.1").commit();
    }

    /** Stores host and port where the Settings screen stores them. */
    public void server(String host, int port) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_host_name", host).putString("pref_key_host_port", String.valueOf(port)).commit();
    }

    public void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Runs the main looper and hands out started services and job work until nothing is left. */
    public void run() {
        boolean busy = true;
        while (busy) {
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
            // A service that stopped itself is destroyed, as the system does.
            for (Class<?> cls : services.keySet().toArray(new Class<?>[0])) {
                if (shadowOf(services.get(cls).get()).isStoppedBySelf()) {
                    services.remove(cls).destroy();
                }
            }
        }
    }

    /** Runs the host in real time for at most millis, or until the condition holds. */
    public boolean waitFor(long millis, BooleanSupplier until) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            run();
            if (until.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        return c == null ? null : (T) c.get();
    }

    private void startService(Intent intent) {
        Class<? extends Service> cls;
        try {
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
            c = Robolectric.buildService(cls).create();
            services.put(cls, c);
        }
        return c.get();
    }

    private Object[] next() {
        synchronized (KeptWorkJobScheduler.work) {
            return KeptWorkJobScheduler.work.poll();
        }
    }

    private void handleWork(JobInfo job, JobWorkItem item) {
        try {
            Service service = create(Class.forName(job.getService().getClassName()).asSubclass(Service.class));
            Method m = service.getClass().getDeclaredMethod("onHandleWork", Intent.class);
            m.setAccessible(true);
            m.invoke(service, item.getIntent());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
