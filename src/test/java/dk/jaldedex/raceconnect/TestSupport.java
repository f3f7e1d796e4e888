package dk.jaldedex.raceconnect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import racetiming.RaceTimingServer;

/**
 * Plays the host's part for the tests: the server stand-in, launches, waiting on the app. A test
 * class that extends it has the server stand-in running while it runs.
 */
abstract class TestSupport {
    static RaceTimingServer server;

    @BeforeClass
    public static void startServerForClass() throws Exception {
        server = startServer();
    }

    @AfterClass
    public static void stopServerForClass() {
        server.stop();
    }

    static RaceTimingServer startServer() throws Exception {
        RaceTimingServer server = RaceTimingServer.fromSettings();
        server.start(8089);
        return server;
    }

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    static void skipOnboarding() {
        App.getAppSharedPreferences().edit().putBoolean("didPresentOnboarding", true).commit();
    }

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * Robolectric neither creates a bound service nor runs onStartCommand: as the host, this
     * creates the app's services, hands their binders to bindService and, in pumpServices, passes
     * each startService intent on to the service.
     */
    static void installServices() {
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        // A phone's features, Bluetooth LE among them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        for (Class<? extends Service> type : Arrays.asList(LocationService.class, BluetoothService.class, HeartRateService.class)) {
            ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
            Intent intent = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    controller.get().onBind(intent));
            services.put(type.getName(), controller);
        }
    }

    static void pumpServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = services.get(intent.getComponent().getClassName());
            if (controller != null) {
                controller.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        return (T) services.get(type.getName()).get();
    }

    /** Runs the main looper until the condition holds; background tasks get the time between. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The app's clock moves on with the real one, so delayed work and timers run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            pumpServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets a second of app time and real time pass. */
    static void settle() {
        long end = System.currentTimeMillis() + 1000;
        waitFor("a second", () -> System.currentTimeMillis() > end);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Launches LoginActivity as the launcher does, or with a ?tid= link when tid is given. */
    static LoginActivity launchLogin(String tid) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (tid != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("raceconnect://login?tid=" + tid));
        }
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // LoginActivity hands a second launch in one process on to a fresh instance of itself.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (activity.isFinishing() && next != null && next.getComponent().getClassName().endsWith(".LoginActivity")) {
            activity = Robolectric.buildActivity(LoginActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        }
        return activity;
    }

    /** Logs in through LoginActivity and starts the MainActivity it asks for. */
    static MainActivity login(String trackerId) {
        return login(trackerId, () -> { });
    }

    /** beforeMain runs once LoginActivity has asked for MainActivity, before it starts. */
    static MainActivity login(String trackerId, Runnable beforeMain) {
        return loginController(trackerId, beforeMain).get();
    }

    /** As login, with the controller that moves MainActivity through its lifecycle. */
    static ActivityController<MainActivity> loginController(String trackerId, Runnable beforeMain) {
        installServices();
        LoginActivity login = launchLogin(trackerId);
        waitFor("login", () -> shadowOf(login).peekNextStartedActivity() != null);
        beforeMain.run();
        Intent main = shadowOf(login).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        pumpServices();
        return controller;
    }

    /** Runs action with System.exit refused, and asserts that it tried to end the process. */
    static void assertEndsProcess(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            action.run();
            shadowOf(Looper.getMainLooper()).idle();
            throw new AssertionError("the app did not end its process");
        } catch (RuntimeException expected) {
            Throwable cause = expected;
            while (!(cause instanceof SecurityException) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertEquals("exit 0", cause.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
    }

    static AlertDialog latestAlert() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    /** The latest alert's title and message, as "title / message". */
    static String alertText() {
        AlertDialog dialog = latestAlert();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText() + " / "
                + ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
