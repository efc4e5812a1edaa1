/*
 * Each test builds one host, takes services through service(), starts work by intents on the
 * application, and then calls settle() to carry that work to its end. deliver() on its own lets a
 * test step in between a start and the work it triggers. Every service lives in one shared map, so
 * a class keeps the same instance across starts until destroy() drops it; the next start then
 * builds a fresh one.
 */
package com.eldevan.burungruak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Does Android's part for the app under Robolectric: hands each intent the app starts to its
 * service (one instance a service class, dropped once it stops itself, as Android does), binds
 * AudioCacheService, and runs the services' workers and the main thread until all is quiet.
 */
final class AndroidHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;
    /**
     * Kept as a field so deliver() can recognise it with filterEquals; the constructor ties it to
     * AudioCacheService's binder.
     */
    private final Intent bind = new Intent(app, AudioCacheService.class);

    AndroidHost() {
        // Robolectric keeps statics from one test to the next: the cache registry, and the
        // broadcast manager with the receivers of the last test's app.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Runs each AsyncTask's background work inline on the calling thread, so no executor has
        // to be waited on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A bindService with this intent gets the binder of the AudioCacheService instance that
        // service() hands out; that instance is created here.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(null));
    }

    /**
     * Builds and creates a service once per class. Later calls return that same instance until
     * destroy() removes it.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create().get());
    }

    /**
     * Hands the started intents to their services; says whether there were any. Robolectric
     * lists a bind among them: that one is no start.
     */
    boolean deliver() throws ClassNotFoundException {
        boolean any = false;
        // Drains Robolectric's queue of started intents. The update sets any to true after every
        // pass, a skipped bind included, so a queued bind still counts as activity.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true) {
            if (intent.filterEquals(bind)) {
                continue;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // startId counts up across all services from 1, so each start gets the next number.
            service(type.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
        }
        return any;
    }

    /**
     * Android destroys a service that stopped itself, its worker maybe still busy.
     */
    void destroy(Service service) {
        service.onDestroy();
        // Removing by class means the next service() call or started intent builds a new instance.
        services.remove(service.getClass());
    }

    /**
     * Repeats rounds until a round delivered nothing and no start is pending. Each round hands out
     * starts, runs every IntentService's worker looper until it is idle, destroys the services
     * that stopped themselves, and then advances the main looper by 100 ms so posted main-thread
     * work runs and may start more.
     */
    void settle() throws ClassNotFoundException {
        boolean busy;
        do {
            busy = deliver();
            // Iterates over a copy because destroy() removes entries from the map during the loop.
            for (Service service : new ArrayList<>(services.values())) {
                if (service instanceof IntentService) {
                    // Reflection reaches the private worker looper that IntentService keeps.
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                    if (shadowOf(service).isStoppedBySelf()) {
                        destroy(service);
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } while (busy || shadowOf(app).peekNextStartedService() != null);
    }
}
