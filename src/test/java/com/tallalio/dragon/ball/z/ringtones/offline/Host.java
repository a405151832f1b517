package com.tallalio.dragon.ball.z.ringtones.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part that Robolectric leaves out: it creates the app's services, binds them and
 * hands them their intents as Android would, and gives MediaPlayer the media's duration.
 */
public final class Host {

    /** Duration that MediaPlayer reports for every sound. */
    public static final int DURATION = 2000;

    private static Application application;
    private static final Map<Class<?>, Service> services = new HashMap<>();

    private Host() {}

    private static Application app() {
        Application current = RuntimeEnvironment.getApplication();
        if (current != application) {
            application = current;
            services.clear();
            ShadowMediaPlayer.setMediaInfoProvider(
                    (DataSource source) -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        return current;
    }

    /** The one instance of a service class, created on first use as Android does. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> serviceClass) {
        app();
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /** Creates the service and connects every later bindService() call to its binder. */
    public static <T extends Service> T bind(Class<T> serviceClass) {
        T service = service(serviceClass);
        Intent intent = new Intent(app(), serviceClass);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), serviceClass), service.onBind(intent));
        return service;
    }

    /**
     * Hands the intent to its service's onStartCommand. An IntentService's worker is waited for,
     * and the main looper is idled so that the broadcasts sent on the way are delivered.
     */
    public static <T extends Service> T start(Intent intent) {
        @SuppressWarnings("unchecked")
        Class<T> serviceClass = (Class<T>) classOf(intent);
        T service = service(serviceClass);
        service.onStartCommand(intent, 0, 1);
        if (service instanceof IntentService) {
            waitForWorker((IntentService) service);
        }
        idle();
        return service;
    }

    /** Hands every intent that the app passed to startService since the last call to its service. */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            start(intent);
        }
    }

    /** Waits until the IntentService's worker thread has handled the intents given so far. */
    public static void waitForWorker(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            Looper looper = (Looper) field.get(service);
            if (looper != null) {
                shadowOf(looper).idle();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is posted to the main thread, broadcasts and service connections included. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
