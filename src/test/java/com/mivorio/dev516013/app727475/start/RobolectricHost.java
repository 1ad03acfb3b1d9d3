package com.mivorio.dev516013.app727475.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part of running the app under Robolectric, as a device would do it: the media framework
 * answers every source, the app's services are created for real when they are bound or started, and
 * the intents started for them are delivered to onStartCommand.
 */
public final class RobolectricHost {
    private final Application application;
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    public RobolectricHost(Application application, Class<?>... boundServices) {
        this.application = application;
        // No audio is decoded: every source plays for 30 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Binding is answered by the service's own binder: a plain intent by its class; an intent
        // with an action (the screens bind the player with its command intents) by the first one.
        for (int i = boundServices.length - 1; i >= 0; i--) {
            ComponentName component = new ComponentName(application, boundServices[i]);
            Intent intent = new Intent().setComponent(component);
            android.os.IBinder binder = service(component).onBind(intent);
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
            if (i == 0) {
                shadowOf(application).setComponentNameAndServiceForBindService(component, binder);
            }
        }
    }

    /** The running instance of a service of the app, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(ComponentName component) {
        return (T) services.computeIfAbsent(component.getClassName(), name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Delivers every intent started so far to its service's onStartCommand. */
    public void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            // Robolectric also lists each bindService intent here; binding starts nothing on a
            // device, so the screens' bind-only intents (no action, or the player's START) are skipped.
            String action = intent.getAction();
            if (action != null && !action.endsWith(".audio.action.START") && intent.getComponent() != null
                    && intent.getComponent().getPackageName().equals(application.getPackageName())) {
                service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /** Lets the main looper run for a while, delivering started intents as they come. */
    public void run(Duration duration) {
        for (long ms = 0; ms < duration.toMillis(); ms += 100) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        deliverStartedServices();
    }
}
