/*
 * AppHost keeps itself in the static current so that the Binding shadow can reach it. Each bind
 * creates or reuses the service's single instance and is remembered. settle alternates idling the
 * main looper with taking Robolectric's next recorded start: an intent found among the binds is
 * dropped and any other goes to start. Each IntentService request gets a fresh instance that is
 * destroyed right after. Other services keep one instance per class name for the host's lifetime.
 */
package com.mivorio.dev886230.app1016302;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Android device that runs the app: under Robolectric, which runs activities but
 * only records the services they start and bind and plays no media, it does the device's part. It
 * launches the manifest's launcher entries, creates the app's services (Robolectric.buildService)
 * and hands them the intents the app starts them with (recorded startService calls, PendingIntents
 * sent) and the binders the app binds, registers media info for every data source, does the
 * app's background work (AsyncTasks, IntentService requests) at once, so that a run always goes
 * the same way, points java.io.tmpdir at the app's cache dir and keeps the media server stand-in
 * running. The start
 * command (AppLauncher) and the screens' tests drive the app through it; they install its two
 * shadows: Binding, by which it sees the binds, and Dialogs, which leaves the activities' managed
 * dialogs to Android's own code.
 */
public final class AppHost {
    /** The media info of every data source: three minutes of sound, ready at once. */
    public static final int DURATION_MS = 180000;

    private static AppHost current;

    public final Application app = RuntimeEnvironment.getApplication();
    /** The running services that are not IntentServices, by class name: one instance each. */
    private final Map<String, Service> services = new HashMap<>();
    /** The bind intents, which Robolectric records among the started ones. */
    private final List<Intent> binds = new ArrayList<>();
    private int startId;

    public AppHost() throws IOException {
        current = this;
        // A new process: no broadcast manager left from the last run, nor the cache service's maps.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        // An AsyncTask's work runs when it is executed; its result comes on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MediaServer.ensureStarted(MediaServer.DEFAULT_PORT);
    }

    /** The activity class names of the manifest's launcher entries, as a device's launcher finds them. */
    public List<String> launcherEntries() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    /** Starts the screen as its launcher entry does and lets the app settle. */
    public <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /**
     * Runs what is due on the main looper and hands each recorded start to its service, until
     * nothing is left.
     */
    public void settle() {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            if (!binds.remove(intent)) {
                start(intent);
            }
        }
    }

    /** Settles, lets time pass for the playing media, then settles again. */
    public void play(long ms) {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        settle();
    }

    /** The running instance of the service, created the first time it is started or bound. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        return (T) running(new ComponentName(app, serviceClass));
    }

    private Service running(ComponentName component) {
        Service service = services.get(component.getClassName());
        if (service == null) {
            service = Robolectric.buildService(serviceClass(component)).create().get();
            services.put(component.getClassName(), service);
        }
        return service;
    }

    private static Class<? extends Service> serviceClass(ComponentName component) {
        try {
            return Class.forName(component.getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void start(Intent intent) {
        Class<? extends Service> serviceClass = serviceClass(intent.getComponent());
        if (IntentService.class.isAssignableFrom(serviceClass)) {
            // Its own instance handles the intent, as on its worker thread, and stops when done.
            ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent).create();
            // Runs on the test thread, so the request is done before settle goes on, whereas
            // Android's IntentService handles it on a worker thread.
            ReflectionHelpers.callInstanceMethod(controller.get(), "onHandleIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            controller.destroy();
        } else {
            // One startId counter is shared by all services here, while Android numbers each
            // service's starts separately; flags are always 0.
            running(intent.getComponent()).onStartCommand(intent, 0, ++startId);
        }
    }

    private void bind(Intent intent) {
        IBinder binder = running(intent.getComponent()).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        binds.add(intent);
    }

    /** What the screen shows: its title, the list's rows and the controls' texts. */
    public static String describe(Activity screen) {
        StringBuilder text = new StringBuilder(String.valueOf(screen.getTitle())).append('\n');
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            text.append("  ").append(rowText(list.getChildAt(i))).append('\n');
        }
        View play = screen.findViewById(R.id.play);
        text.append("  [").append(((TextView) screen.findViewById(R.id.track_title)).getText()).append("] ")
                .append(((TextView) screen.findViewById(R.id.time_current)).getText()).append(" / ")
                .append(((TextView) screen.findViewById(R.id.time_total)).getText())
                .append(play.getVisibility() == View.VISIBLE ? "  Play" : "  Pause");
        return text.toString();
    }

    /** A row's texts that show, joined with " | ". */
    public static String rowText(View row) {
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.row_title, R.id.row_state, R.id.row_cache_state}) {
            TextView view = row.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                text.append(text.length() > 0 ? " | " : "").append(view.getText());
            }
        }
        return text.toString();
    }

    /** Hands each bind of one of the app's services the binder of its running instance. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class Binding extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            current.bind(intent);
            return super.bindService(intent, connection, flags);
        }
    }

    /**
     * The activities' managed dialogs as Android keeps them, where Robolectric's own keeping
     * prepares a dialog only when it is created and loses it when the activity is recreated: each
     * show prepares the dialog again, and a recreated activity gets its showing dialogs back.
     */
    @Implements(Activity.class)
    public static class Dialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(Real.class, realActivity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }
    }
}
