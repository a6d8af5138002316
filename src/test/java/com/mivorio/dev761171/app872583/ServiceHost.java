package com.mivorio.dev761171.app872583;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part that Android does for the app and Robolectric leaves to the test: services
 * bound and started for real, and what each media source holds.
 */
final class ServiceHost {

    private static final Map<String, Service> services = new HashMap<String, Service>();

    private ServiceHost() {
    }

    /** Every media source holds a second of sound, except those given an exception. */
    static void mediaHoldsASecond() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Creates the service, so that binding to it hands out its binder. */
    static <T extends Service> T host(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(type).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(new Intent()));
        services.put(type.getName(), service);
        return service;
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T get(Class<T> type) {
        return (T) services.get(type.getName());
    }

    static void forget() {
        services.clear();
    }

    /** Runs the main looper and every started service until nothing is left to do. */
    static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            deliver(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** An IntentService's work runs here at once; other services get the intent as a start. */
    private static void deliver(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = services.get(type.getName());
            if (service == null && IntentService.class.isAssignableFrom(type)) {
                IntentService worker = (IntentService) Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(worker, intent);
                worker.onDestroy();
                return;
            }
            if (service == null) {
                service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                services.put(type.getName(), service);
            }
            service.onStartCommand(intent, 0, 1);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
