package com.talrator.autotest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import com.talrator.autotest.stubs.ShadowPhoneMediaPlayer;
import com.talrator.autotest.stubs.ShadowPhoneWifiManager;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Starts the app as Android does: the Application named in the manifest, then its launcher activity. */
public final class Launcher {

    /** The app's running services by class name, for the Application that started them. */
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    private static Application owner;
    private static int startId;

    private Launcher() {
    }

    /** Robolectric has made the manifest's Application; this grants its permissions and starts the launcher. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        ShadowPhoneMediaPlayer.setUp(app);
        ShadowPhoneWifiManager.setUp(app);
        // Robolectric binds no service by itself: the system's part, creating a bound service and handing on its binder.
        for (ServiceInfo service : info.services) {
            Intent intent = new Intent().setClassName(app, service.name);
            IBinder binder = service(intent).get().onBind(intent);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
            }
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** Starts the activity that an intent names, through create, start, resume and its first layout. */
    public static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** Idles the main looper until the condition holds, while background threads (network, timers) go on. */
    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + millis + " ms");
            }
            Thread.sleep(10);
            idle();
        }
    }

    /** Runs what is due on the main looper, and hands each service the app started its start command. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            service(started).withIntent(started).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The system's part for a service: created when it is not running, then kept for its binds and starts. */
    private static ServiceController<? extends Service> service(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        if (app != owner) {
            owner = app;
            SERVICES.clear();
        }
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> running = SERVICES.get(name);
        if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
            try {
                running = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            SERVICES.put(name, running);
        }
        return running;
    }
}
