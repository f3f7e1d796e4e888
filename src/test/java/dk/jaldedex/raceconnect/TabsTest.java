/*
 * Checks MainActivity's bottom-navigation tabs under Robolectric, with onboarding skipped for
 * every test. Each test logs a tracker in through TestSupport. The tab helper selects a navigation
 * item, settles, and returns the view of the fragment found by its tag, "2" for the ticket through
 * "6" for the event app. Tests then read labels, decode the QR image, click views and check
 * started intents and server uploads. They also check that recreating or closing MainActivity
 * leaves one fragment per tab and no held receivers, bindings or queued looper tasks.
 * ShadowLocationServices answers the fused client's last location with a fixed point.
 */
package dk.jaldedex.raceconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TabsTest.ShadowLocationServices.class, instrumentedPackages = "com.google.android.gms.location")
public class TabsTest extends TestSupport {
    /**
     * Play services is not on Robolectric's device: as the host, this answers the fused location
     * client's last location with a fix, as a phone's Play services would.
     */
    @Implements(LocationServices.class)
    public static class ShadowLocationServices {
        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(android.app.Activity activity) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(55.6761);
            location.setLongitude(12.5683);
            location.setTime(java.time.Instant.now().toEpochMilli());
            // The proxy answers getLastLocation with an already completed Task of the fixed
            // location; any other call on it returns null. The assistance upload's gps
            // "55.676100,12.568300" comes from here.
            return (FusedLocationProviderClient) Proxy.newProxyInstance(TabsTest.class.getClassLoader(),
                    new Class<?>[] {FusedLocationProviderClient.class}, (proxy, method, args) ->
                            method.getName().equals("getLastLocation") ? Tasks.forResult(location) : null);
        }
    }

    @Before
    public void phone() {
        skipOnboarding();
    }

    private static View tab(MainActivity main, int item, String tag) {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(item);
        TestSupport.settle();
        // Selecting an item is expected to add or show the fragment under the given tag; if it is
        // absent, findFragmentByTag returns null and the call fails.
        return main.getSupportFragmentManager().findFragmentByTag(tag).requireView();
    }

    private static String text(View tab, int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    @Test
    public void rotationKeepsOneFragmentATab() {
        // The controller is kept so the test can recreate MainActivity as on rotation.
        ActivityController<MainActivity> controller = TestSupport.loginController("A123456", () -> { });
        tab(controller.get(), R.id.navigation_ticket, "2");
        controller.recreate();
        TestSupport.settle();
        MainActivity main = controller.get();
        FragmentManager fm = main.getSupportFragmentManager();
        // Exactly five fragments sit in R.id.content after recreation, so recreating adds no
        // second copy of a tab.
        assertEquals(5, fm.getFragments().stream().filter(f -> f.getId() == R.id.content).count());
        // Without location permission the onboarding shows again, in one sheet.
        assertEquals(1, fm.getFragments().stream().filter(f -> f instanceof OnboardBottomSheetDialog).count());
        tab(main, R.id.navigation_results, "3");
        // Switching tabs hides the previous fragment rather than removing it.
        assertTrue(fm.findFragmentByTag("2").isHidden());
    }

    /** The receivers and service bindings that the app's own code holds. */
    private static int held() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Every bound service connection counts, but only receivers whose class name starts with
        // dk.jaldedex, so receivers registered by libraries are left out.
        return app.getBoundServiceConnections().size() + (int) app.getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver.getClass().getName().startsWith("dk.jaldedex")).count();
    }

    @Test
    public void closingTheScreenReleasesWhatItsTabsHeld() {
        grantLocation();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        for (String tracker : new String[] {"B234567", "C345678"}) {
            // The count is taken inside the loop, so the second tracker is measured against
            // whatever the first one left.
            int before = held();
            ActivityController<MainActivity> controller = TestSupport.loginController(tracker, () -> { });
            // The HRM tab is "4"; pressing its button makes the app start or bind heart rate work
            // that closing must release.
            tab(controller.get(), R.id.navigation_hrm, "4").findViewById(R.id.hrm_button).performClick();
            TestSupport.settle();
            controller.pause().stop().destroy();
            // The tracker id is the assertion message, so a failure names the tracker whose screen
            // leaked.
            assertEquals(tracker, before, held());
            // Nothing keeps ticking for the closed screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            // Duration.ZERO from getNextScheduledTaskTime means the main looper has no task queued
            // after a minute of idling.
            assertEquals(tracker, Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        }
    }

    @Test
    public void ticketShowsAQrCodeOfTheTicket() throws Exception {
        View ticket = tab(TestSupport.login("A123456"), R.id.navigation_ticket, "2");
        assertEquals("Anna Jensen", text(ticket, R.id.title_label));
        assertEquals("City Marathon", text(ticket, R.id.event_label));
        // The drawable's pixels are read into an int array in row order, width times height
        // entries, which RGBLuminanceSource expects.
        Bitmap qr = ((BitmapDrawable) ((ImageView) ticket.findViewById(R.id.ticket_view)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        // The decoded QR content is the tracker id itself.
        assertEquals("A123456", new QRCodeReader().decode(image).getText());
    }

    @Test
    public void assistanceCallsOrTextsAndUploadsTheEmergency() {
        // Taken before login, since uploads from earlier tests in the class stay on the server.
        int before = server.getUploads().size();
        MainActivity main = TestSupport.login("A123456");
        View assistance = tab(main, R.id.navigation_assistance, "5");
        assertEquals("Need help?", text(assistance, R.id.title_label));
        assertEquals("Call or text the race medics. Your position is sent with it.", text(assistance, R.id.detail_label));

        assistance.findViewById(R.id.phone_call_view).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        // Action and data are joined into one string so a failure shows both.
        assertEquals(Intent.ACTION_VIEW + " tel:+4512345678", call.getAction() + " " + call.getData());
        // The emergency upload is made asynchronously after the click, so the test waits for it
        // rather than checking at once.
        TestSupport.waitFor("the call upload", () -> server.getUploads().size() == before + 1);
        assistance.findViewById(R.id.message_view).performClick();
        android.net.Uri sms = shadowOf(main).getNextStartedActivity().getData();
        assertEquals("sms +4587654321", sms.getScheme() + " " + sms.getSchemeSpecificPart());
        TestSupport.waitFor("the sms upload", () -> server.getUploads().size() == before + 2);

        // The first new upload is the call's, since the call was clicked first; the sms upload
        // follows at before + 1.
        Map<String, String> upload = server.getUploads().get(before);
        assertEquals("call", upload.get("emergency"));
        assertEquals("55.676100,12.568300", upload.get("gps"));
        assertEquals("sms", server.getUploads().get(before + 1).get("emergency"));
    }

    @Test
    public void eventAppNamesTheEventAndOpensTheStore() {
        MainActivity main = TestSupport.login("A123456");
        View eventApp = tab(main, R.id.navigation_event_app, "6");
        assertTrue(text(eventApp, R.id.detail_label).contains("City Marathon app"));
        eventApp.findViewById(R.id.google_play_view).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.example.citymarathon", store.getData().toString());
    }
}
