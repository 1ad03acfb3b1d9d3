/*
 * Plays the Android system's part around the app under Robolectric: it gives media sources fixed
 * durations, registers real service binders for bindService and delivers started-service intents.
 * The services map holds one ServiceController per service class. controller() creates these
 * lazily, and binding, starting and destroy() all share them. The constructor must run before any
 * activity binds, since bindService is answered only for the intents registered there. run()
 * alternates intent delivery with idling the main looper.
 */
package com.mivorio.dev516013.app727475.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part of running the app under Robolectric, as a device would do it: the media framework
 * answers every source, the bound services are created for real and their binders handed to
 * bindService, and the intents started for the app's services are delivered to onStartCommand.
 */
public final class RobolectricHost {
    private final Application application;
    /**
     * The bound classes in constructor order. Intents that match any of them are skipped when
     * started intents are drained.
     */
    private final Class<? extends Service>[] bound;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The last start id passed to onStartCommand, shared by all services and pre-incremented, so
     * the first delivery gets 1.
     */
    private int startId;

    @SafeVarargs
    public RobolectricHost(Application application, Class<? extends Service>... boundServices) {
        this.application = application;
        this.bound = boundServices;
        // No audio is decoded: every source plays for 30 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Binding is answered by the service's own binder: a plain intent by its class; an intent
        // with an action (the screens bind the player with its command intents) by the first one.
        for (Class<? extends Service> type : boundServices) {
            Intent intent = new Intent(application, type);
            // Getting the binder creates the service through controller(), so each bound service
            // runs onCreate here, and the same instance later receives its started intents.
            IBinder binder = service(type).onBind(intent);
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
            if (type == boundServices[0]) {
                shadowOf(application).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
            }
        }
    }

    /** The running instance of a service of the app, created on first use. */
    public <T extends Service> T service(Class<T> type) {
        // The map is keyed by the requested class, so the cast cannot fail for a controller that
        // controller() built.
        return type.cast(controller(type).get());
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type) {
        // create() runs onCreate only at the first lookup of a class; later calls return the same
        // controller.
        return services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }

    /** Robolectric lists bindService intents with the started ones; the system starts none of them. */
    private boolean isBind(Intent intent) {
        // Counts an intent as a bind when it filter-equals a bound class's plain intent or its
        // START-action intent. Filter equality compares action, data, type, component and
        // categories, but not extras.
        for (Class<? extends Service> type : bound) {
            if (intent.filterEquals(new Intent(application, type)) || intent.filterEquals(
                    new Intent("com.mivorio.dev516013.app727475.audio.action.START", null, application, type))) {
                return true;
            }
        }
        return false;
    }

    /** Delivers every intent started so far to its service's onStartCommand. */
    public void deliverStartedServices() {
        Intent intent;
        // getNextStartedService removes each intent as it reads it, so the loop drains the queue,
        // including intents started from inside onStartCommand during this drain.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (isBind(intent)) {
                continue;
            }
            try {
                // The component names the target service; a class missing from the classpath
                // surfaces as IllegalStateException.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // withIntent makes this the intent onStartCommand receives; the flags passed are
                // 0.
                controller(type).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the main looper and, in real time, the app's threads run, delivering started intents. */
    public void run(Duration duration) throws InterruptedException {
        // Each step delivers started intents, advances the main looper's clock by 100 ms and
        // sleeps 100 ms of real time. Two seconds give 20 steps, 50 ms still gives one step, and
        // zero gives none, leaving only the delivery after the loop.
        for (long ms = 0; ms < duration.toMillis(); ms += 100) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // This catches intents started during the last idle.
        deliverStartedServices();
    }

    /** Destroys every service created so far. */
    public void destroy() {
        // Each controller runs its service's onDestroy, but the map keeps the controllers, so
        // service() afterwards returns those same instances.
        services.values().forEach(ServiceController::destroy);
    }
}
