/*
 * Drives the positioning services for the tests. The constructor enables only the declared service
 * classes and collects both kinds of position broadcast. deliver turns the recorded start and stop
 * requests into lifecycle calls. await pumps the main looper until enough broadcasts have arrived
 * and no service has tasks left. Nothing runs until deliver is called, so callers call it after
 * each manager call that starts or stops a service; request bundles the three steps for one
 * answer.
 */
package com.talvimex.qps;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the tests: Robolectric only records startService and stopService, so
 * this creates, starts and destroys the services as the system would, and collects the
 * broadcasts an app receives.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<Intent>();
    /**
     * One controller per class name, created on the first start and reused by later ones; removed
     * when a stop is delivered, which is how service() reports a destroyed service as null.
     */
    private final Map<String, ServiceController<?>> mServices = new HashMap<String, ServiceController<?>>();
    /**
     * Shared by all services and pre-incremented, so the first start gets id 1 and every start
     * gets a distinct id.
     */
    private int mStartId;

    /** Only the services given stay declared. */
    Host(Class<?>... declared) {
        // Both classes are set on every construction, so a later Host re-enables a class an
        // earlier one disabled; the counts the tests expect from requestPosition follow the
        // declared set.
        for (Class<?> service : new Class<?>[] {DummyPositioningService.class, RemotePositioningService.class}) {
            app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, service),
                    List.of(declared).contains(service) ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
        IntentFilter filter = new IntentFilter(Intents.Position.ACTION);
        filter.addAction(Intents.UnknwownPosition.ACTION);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    PositioningManager manager() {
        return PositioningManager.get(app);
    }

    /** Creates, starts and destroys services as the manager asked. */
    void deliver() {
        Intent intent;
        // Starts are drained before stops, so a service started and stopped within one call is
        // created, started once and then destroyed.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> controller = mServices.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(name), intent).create();
                mServices.put(name, controller);
            }
            // withIntent makes each startCommand see that start's intent rather than the one the
            // controller was built with.
            controller.withIntent(intent).startCommand(0, ++mStartId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            // A stop for a service never started here finds no controller and is ignored.
            ServiceController<?> controller = mServices.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    /** Requests a position, then waits for the request's broadcast and returns it. */
    Intent request() {
        manager().requestPosition();
        deliver();
        return await(received.size() + 1);
    }

    /** Waits until n broadcasts have come and every service is idle; returns the n-th. */
    Intent await(int n) {
        // The deadline is checked at the top of each pass, so every wait gets at least one sleep
        // and idle.
        long end = System.currentTimeMillis() + 20000;
        do {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for broadcast " + n);
            }
            try {
                // Sleeping gives the services' own threads time to work; their broadcasts reach
                // the receiver once the main looper is idled.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (received.size() < n || busy());
        // n counts from 1 across every broadcast this Host has collected.
        return received.get(n - 1);
    }

    @SuppressWarnings("unchecked")
    <T> T service(Class<T> service) {
        ServiceController<?> controller = mServices.get(service.getName());
        return controller == null ? null : (T) controller.get();
    }

    private boolean busy() {
        for (ServiceController<?> controller : mServices.values()) {
            // Every service run through deliver must be a WakefulTaskService or this cast fails; a
            // broadcast that arrives before its service finishes does not end the wait.
            if (((WakefulTaskService) controller.get()).hasTasks()) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends android.app.Service> serviceClass(String name) {
        try {
            // The checked exception becomes an AssertionError, so deliver needs no throws clause.
            return (Class<? extends android.app.Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
