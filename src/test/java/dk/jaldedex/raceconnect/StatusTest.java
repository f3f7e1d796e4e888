/*
 * Drives the status screen of MainActivity under Robolectric. Each test logs a tracker in through
 * TestSupport and presses the connect or logout views. It then checks the status label, alerts,
 * onboarding sheet titles, started intents and the uploads the test server records. The @Before
 * method sets up a phone with Bluetooth on and GPS enabled, and tests grant location and skip
 * onboarding before login where they need to. Fixes reach the app through fix and simulate, and
 * afterUpdateInterval moves the main looper's clock on between them.
 */
package dk.jaldedex.raceconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StatusTest extends TestSupport {

    @Before
    public void phone() {
        // Heart rate is static App state, so it is reset here to make uploads carry heartrate "0"
        // whichever test ran before.
        App.setHeartRate(0);
        // Multiple advertisement support lets the Bluetooth event path advertise, which
        // bluetoothEventConnectsAndAdvertisesTheDeviceId relies on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With the GPS provider enabled, locations passed to simulateLocation are delivered to the
        // app's listeners.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A fresh GPS fix, as the phone's receiver gives it. */
    static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Wall-clock time and elapsed realtime are both now, so the fix counts as fresh; a caller
        // can age the wall-clock time alone, as the stale fix does.
        location.setTime(java.time.Instant.now().toEpochMilli());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    static void simulate(Location location) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
    }

    private static void afterUpdateInterval() {
        // Idling the main looper for 10 s advances Robolectric's clock and runs any delayed work
        // that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    private static void confirm() {
        // Accepts the latest AlertDialog, then gives the app a second to act on it.
        TestSupport.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
    }

    @Test
    public void connectUploadsEachFreshFixUntilDisconnected() {
        grantLocation();
        skipOnboarding();
        MainActivity main = TestSupport.login("A123456");
        main.findViewById(R.id.connect_button).performClick();
        assertEquals("[ Tracking On / Timing Off ]", TestSupport.text(main, R.id.status_label));

        // The server runs for the whole test class, so earlier tests' uploads are counted out
        // through before.
        int before = server.getUploads().size();
        simulate(fix(55.6761, 12.5683, 5));
        TestSupport.waitFor("an upload", () -> server.getUploads().size() == before + 1);
        Map<String, String> upload = server.getUploads().get(before);
        assertEquals("A123456", upload.get("trackerid"));
        assertEquals("101", upload.get("eventid"));
        assertEquals("1001", upload.get("entryid"));
        // Coordinates are sent with six decimals: 55.6761 becomes "55.676100".
        assertEquals("55.676100,12.568300", upload.get("gps"));
        assertEquals("0", upload.get("beaconid"));
        assertEquals("0", upload.get("heartrate"));
        assertNotNull(upload.get("battery"));
        assertNull(upload.get("emergency"));

        // Stale fixes and fixes at 0,0 are not uploaded; one within a degree of the prime meridian
        // is. Each fix comes after A123456's update interval of 10 s, so that it reaches the app.
        afterUpdateInterval();
        Location stale = fix(55.6762, 12.5684, 5);
        // Moves only the wall-clock time back 60000 ms, one minute, while the elapsed realtime
        // stays current.
        stale.setTime(stale.getTime() - 60000);
        simulate(stale);
        afterUpdateInterval();
        simulate(fix(0, 0, 5));
        TestSupport.settle();
        // Still before + 1 after a settle proves that neither the stale fix nor the 0,0 fix was
        // uploaded.
        assertEquals(before + 1, server.getUploads().size());
        afterUpdateInterval();
        simulate(fix(51.5007, -0.1246, 5));
        TestSupport.waitFor("the meridian upload", () -> server.getUploads().size() == before + 2);

        // A second press on connect asks to disconnect, and confirm accepts that alert.
        main.findViewById(R.id.connect_button).performClick();
        confirm();
        assertEquals("[ Disconnected ]", TestSupport.text(main, R.id.status_label));
        afterUpdateInterval();
        simulate(fix(55.6763, 12.5685, 5));
        TestSupport.settle();
        // The count stays at before + 2, so no fix is uploaded once disconnected.
        assertEquals(before + 2, server.getUploads().size());
    }

    @Test
    public void bluetoothEventConnectsAndAdvertisesTheDeviceId() {
        grantLocation();
        skipOnboarding();
        MainActivity main = TestSupport.login("B234567");
        TestSupport.settle();
        main.findViewById(R.id.connect_button).performClick();
        assertEquals("[ Connected ]", TestSupport.text(main, R.id.status_label));
        // The adapter's name becomes the tracker id, which is what the device advertises.
        assertEquals("B234567", BluetoothAdapter.getDefaultAdapter().getName());
    }

    @Test
    public void finishedEventIsNotActive() {
        grantLocation();
        skipOnboarding();
        MainActivity main = TestSupport.login("D456789");
        main.findViewById(R.id.connect_button).performClick();
        // Tracker D456789's event is finished, so connecting shows a "Not Active!" alert and stays
        // disconnected.
        assertTrue(TestSupport.alertText().startsWith("Not Active! / "));
        assertEquals("[ Disconnected ]", TestSupport.text(main, R.id.status_label));
    }

    private static String sheetTitle() {
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Gives null when the latest dialog is no longer showing, so a closed sheet reads as null
        // rather than as its last title.
        return sheet.isShowing() ? ((TextView) sheet.findViewById(R.id.sheet_title)).getText().toString() : null;
    }

    private static void sheetButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        TestSupport.settle();
    }

    @Test
    public void onboardingWalksThroughTheSheets() {
        // Bluetooth off, location not granted and onboarding not skipped, so every onboarding
        // sheet is shown.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = TestSupport.login("B234567");
        TestSupport.settle();
        assertEquals("Get ready to track your race", sheetTitle());

        sheetButton(R.id.cancel_button);
        // Cancel on the first sheet opens the privacy page in a viewer and leaves the same sheet
        // up.
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertTrue(privacy.getData().toString().endsWith("/privacy.htm"));
        assertEquals("Get ready to track your race", sheetTitle());

        sheetButton(R.id.ok_button);
        assertEquals("Enable Location", sheetTitle());
        sheetButton(R.id.ok_button);
        assertNotNull(shadowOf(main).getLastRequestedPermission());
        assertEquals("Enable Bluetooth", sheetTitle());
        sheetButton(R.id.ok_button);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals("Setup Completed", sheetTitle());

        // Granting location and enabling Bluetooth before the last OK is what lets setup finish in
        // the connected state.
        grantLocation();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        sheetButton(R.id.ok_button);
        assertEquals("[ Connected ]", TestSupport.text(main, R.id.status_label));
    }

    @Test
    public void logoutForgetsTheTrackerAndRestartsAtLogin() {
        skipOnboarding();
        MainActivity main = TestSupport.login("A123456");
        main.findViewById(R.id.logout_view).performClick();
        assertTrue(TestSupport.alertText().startsWith("Continue Logout? / "));
        // Confirming logout must call System.exit(0); assertEndsProcess catches that exit.
        assertEndsProcess(() -> TestSupport.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertNull(App.getAppSharedPreferences().getString(LoginActivity.PREF_LOGIN_TID, null));
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // The restart is an AlarmManager PendingIntent, and its saved intent names LoginActivity.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("dk.jaldedex.raceconnect.LoginActivity", restart.getComponent().getClassName());
    }

    @Test
    public void statusWithoutAConfigLogsOut() {
        // A bare BaseActivity hosts the fragment, so StatusFragment starts without a logged-in
        // config.
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        assertEndsProcess(() -> host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new StatusFragment()).commitNow());
    }
}
