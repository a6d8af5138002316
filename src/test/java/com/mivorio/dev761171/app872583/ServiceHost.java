package com.mivorio.dev761171.app872583;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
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

    /** Every media source holds a minute and a second of sound, except those given an exception. */
    static void mediaHoldsAMinute() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
    }

    /** Creates the service, so that binding to it with an intent of that action hands out its binder. */
    static <T extends Service> T host(Class<T> type, String bindAction) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(type).create().get();
        Intent bind = new Intent(bindAction, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), service.onBind(bind));
        services.put(type.getName(), service);
        return service;
    }

    /** The services the playlist screens bind, as they bind them. */
    static void hostScreenServices() {
        host(AudioService.class, "com.mivorio.dev761171.app872583.audio.action.START");
        host(AudioCacheService.class, null);
    }

    /** Hosts the service and binds to it with the intent, as a client of it does. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T bind(Class<T> type, Intent intent) {
        host(type, intent.getAction());
        final Object[] bound = new Object[1];
        RuntimeEnvironment.getApplication().bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((ServiceBinder<?>) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        return (T) bound[0];
    }

    /** Registers a receiver of the app's local broadcasts with these actions. */
    static void listen(final List<Intent> heard, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T get(Class<T> type) {
        return (T) services.get(type.getName());
    }

    /**
     * Forgets the services of an earlier test, the local broadcast receivers they left registered,
     * and the cache maps and playlist owners they registered: statics that outlive a test, as a new
     * process would.
     */
    static void forget() {
        services.clear();
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            java.lang.reflect.Field registry = AudioCacheService.class.getDeclaredField("cacheRegistry");
            registry.setAccessible(true);
            registry.set(null, null);
            java.lang.reflect.Field owners = Playlist.class.getDeclaredField("owners");
            owners.setAccessible(true);
            ((Map<?, ?>) owners.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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

    /**
     * An IntentService's work runs here at once; other services get the intent as a start.
     * Robolectric lists bind intents among the started ones; the app starts its other services
     * only with an action, so an intent without one is a bind and is not delivered.
     */
    private static void deliver(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (intent.getAction() == null && !IntentService.class.isAssignableFrom(type)) {
                return;
            }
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
            // A service that stops itself while starting is destroyed before any work it queued.
            if (shadowOf(service).isStoppedBySelf()) {
                service.onDestroy();
                services.remove(type.getName());
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for work on other threads to come back to the main thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            settle();
        }
        assertTrue(done.getAsBoolean());
    }
}
