/*
 * Robolectric tests of tracking a race. Before each test the race timing server is started,
 * location is granted and GPS is enabled. Simulated fixes go through run() while a run is started,
 * paused and finished from the Race tab. The tests check the shown time, distance, pace and speed,
 * and the distance uploads the server records, including uploads retried after the server stops or
 * refuses them. config() swaps remote config values to shorten upload distances or redirect the
 * upload URL. RaceSegment upload states and RaceSession display limits are checked directly.
 */
package dk.jaldedex.raceconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.xmlpull.v1.XmlPullParser;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import racetiming.RaceTimingServer;

@RunWith(RobolectricTestRunner.class)
public class RaceTest {
    private RaceTimingServer server;
    /**
     * Latitude of the last fix; run() advances it, so fixes within a test move steadily north.
     */
    private double latitude = 55.6761;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test; tearDown stops whichever instance the field holds last.
        server = TestSupport.startServer();
        TestSupport.grantLocation();
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The remote config defaults with one value changed, as a fetched config would. */
    private static void config(String key, String value) {
        Map<String, Object> map = new HashMap<>();
        // Reads every entry of the defaults XML so the map passed on holds all keys, not only the
        // changed one.
        try (XmlResourceParser parser = App.getXmlRessource(R.xml.remote_config_defaults)) {
            String entry = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("entry")) {
                    entry = parser.getAttributeValue(null, "key");
                    map.put(entry, "");
                } else if (event == XmlPullParser.TEXT && entry != null) {
                    map.put(entry, parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    // Any end tag clears the key, so whitespace between entries is not stored as a
                    // value.
                    entry = null;
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        map.put(key, value);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(map);
    }

    /** One second of running northwards by the given metres, with a fix at its end. */
    private void run(double metres) {
        // 111195 m make one degree of latitude, so 7.5 m adds about 0.0000674 degrees.
        latitude += metres / 111195.0;
        Location location = StatusTest.fix(latitude, 12.5683, 5);
        // Speed is the metres covered in the second, at least 1 m/s, so run(0) still reports a
        // speed of 1.
        location.setSpeed((float) Math.max(metres, 1));
        StatusTest.simulate(location);
        TestSupport.settle();
    }

    private static boolean visible(MainActivity main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void trackedRunIsUploadedByDistance() {
        // Uploads every 50 m; the controller is kept to take the activity through the background
        // and back.
        ActivityController<MainActivity> controller = TestSupport.loginController("C345678", () -> config("RC_UPLOAD_DISTANCE", "50"));
        MainActivity main = controller.get();
        run(0);
        TestSupport.settle();
        assertEquals("[ Very Good ]", TestSupport.text(main, R.id.gps_status_label));

        main.findViewById(R.id.start_button).performClick();
        assertTrue(visible(main, R.id.stop_button));
        // 15 × 7.5 m = 112.5 m in 15 seconds: about 0.1 km at 7.5 m/s, i.e. 27 km/h and a pace
        // near 2:13 per km.
        for (int i = 0; i < 15; i++) {
            run(7.5);
        }
        TestSupport.settle();
        // The start marker plus the 50 m and 100 m crossings make at least three uploads.
        TestSupport.waitFor("the uploads", () -> server.getUploads().size() >= 3);
        assertEquals("0.1", TestSupport.text(main, R.id.distance_value));
        assertTrue(TestSupport.text(main, R.id.time_value).matches("0:1[5-9]"));
        assertTrue(TestSupport.text(main, R.id.pace_value).matches("2:[0-5]\\d"));
        assertTrue(Double.parseDouble(TestSupport.text(main, R.id.speed_value)) > 20);
        assertEquals("Uploaded: 0.1 of 0.1 km", TestSupport.text(main, R.id.upload_status_label));
        // Index 2 is the second distance upload after the start marker, so it carries at least 100
        // m.
        Map<String, String> second = server.getUploads().get(2);
        assertEquals("C345678", second.get("trackerid"));
        assertEquals("103", second.get("eventid"));
        assertTrue(Integer.parseInt(second.get("distance")) >= 100);

        main.findViewById(R.id.stop_button).performClick();
        // The paused session outlives a trip to the background.
        controller.pause().stop().start().resume();
        TestSupport.settle();
        assertTrue(visible(main, R.id.resume_button) && visible(main, R.id.finish_button));
        String paused = TestSupport.text(main, R.id.distance_value);
        main.findViewById(R.id.resume_button).performClick();
        run(7.5);
        TestSupport.settle();
        // The first fix after resuming adds none of its 7.5 m to the distance.
        assertEquals(paused, TestSupport.text(main, R.id.distance_value));
        // Text comparison works here because both are m:ss strings of equal length.
        assertTrue(TestSupport.text(main, R.id.time_value).compareTo("0:17") >= 0);
        main.findViewById(R.id.finish_button).performClick();
        assertTrue(visible(main, R.id.start_button));
        assertFalse(visible(main, R.id.stop_button));
    }

    @Test
    public void failedUploadIsRetriedOnceTheServerIsBack() throws Exception {
        // Uploads every 20 m; the start marker is the first upload.
        MainActivity main = TestSupport.login("C345678", () -> config("RC_UPLOAD_DISTANCE", "20"));
        run(0);
        main.findViewById(R.id.start_button).performClick();
        TestSupport.waitFor("the start marker", () -> server.getUploads().size() == 1);
        server.stop();
        for (int i = 0; i < 5; i++) {
            run(5);
        }
        TestSupport.settle();
        // 5 × 5 m = 25 m crosses 20 m while the server is down, and the stopped server records
        // nothing new.
        assertEquals(1, server.getUploads().size());

        // A new server with an empty upload list; assigning the field lets tearDown stop it.
        server = TestSupport.startServer();
        // Advancing the main looper 31 seconds lets the pending retry fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        TestSupport.waitFor("the retried upload", () -> server.getUploads().size() >= 1);
        assertTrue(Integer.parseInt(server.getUploads().get(0).get("distance")) >= 20);

        // A refusal by the server is retried as well: the upload URL answers 404 for a while.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        TestSupport.settle();
        // Counted after the pending retries have run, so only new uploads change it.
        int uploaded = server.getUploads().size();
        config("RC_UPLOAD_URL", "http://localhost:8089/refused?");
        for (int i = 0; i < 5; i++) {
            run(5);
        }
        TestSupport.settle();
        // Uploads sent to the refused URL never reach the recorded list.
        assertEquals(uploaded, server.getUploads().size());
        // config sets every other key back to its default, the upload URL among them.
        config("RC_UPLOAD_DISTANCE", "20");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        TestSupport.waitFor("the refused upload", () -> server.getUploads().size() > uploaded);
    }

    @Test
    public void poorSignalRefusesToStart() {
        MainActivity main = TestSupport.login("C345678");
        TestSupport.settle();
        // A fix with 80 m accuracy rates as Poor.
        Location poor = StatusTest.fix(latitude, 12.5683, 80);
        poor.setSpeed(3);
        StatusTest.simulate(poor);
        TestSupport.settle();
        assertEquals("[ Poor ]", TestSupport.text(main, R.id.gps_status_label));
        main.findViewById(R.id.start_button).performClick();
        // Start is refused with an alert, and the run stays unstarted.
        assertTrue(TestSupport.alertText().startsWith("Poor Signal! / "));
        assertFalse(visible(main, R.id.stop_button));
    }

    @Test
    public void segmentSplitsAtEachUploadDistanceAndStatesMove() {
        FIRConfig.loadDefaults(true);
        Location start = StatusTest.fix(55.0, 12.0, 5);
        // The segment starts 950 m into the race; its first pending upload is marked uploaded so
        // later checks see only new ones.
        RaceSegment segment = new RaceSegment(1, 0, 950, start);
        assertEquals(0, (int) segment.getUploadedDistance());
        assertTrue(segment.hasPendingUploads());
        segment.getPendingUpload().setUploaded();

        segment.addLocation(StatusTest.fix(55.0 + 40 / 111195.0, 12.0, 5));
        // 40 m in, nothing new is pending.
        assertFalse(segment.hasPendingUploads());
        segment.addLocation(StatusTest.fix(55.0 + 80 / 111195.0, 12.0, 5));
        assertTrue(segment.hasPendingUploads());
        RaceDistance closed = segment.getPendingUpload();
        // 950 + 80 m = 1030 m in total; the next RaceDistance starts where this one ended.
        assertEquals(1030, closed.getTotalDistance(), 1);
        assertEquals(closed.getTotalDistance(), segment.getLastRaceDistance().getStartDistance(), 0);

        closed.setUploading();
        // Uploading counts as neither pending nor error.
        assertFalse(closed.isPendingUploadOrError());
        closed.setUploadError();
        assertTrue(segment.hasPendingUploadsOrErrors());
        // An error counts only for hasPendingUploadsOrErrors; resetErrors turns it back to
        // pending.
        assertFalse(segment.hasPendingUploads());
        segment.resetErrors();
        assertTrue(closed.isPendingUpload());
        closed.setUploaded();
        // The uploaded distance counts from the segment's start, not the race's: 80, not 1030.
        assertEquals(80, segment.getUploadedDistance(), 1);
    }

    @Test
    public void paceAndSpeedShowOnlyWithinTheirLimits() {
        FIRConfig.loadDefaults(true);
        RaceConfig rc = new RaceConfig(null, null);
        RaceSession session = new RaceSession(rc, StatusTest.fix(55.0, 12.0, 5));
        // A kilometre at once: faster than RC_MIN_PACE allows.
        session.addLocation(StatusTest.fix(55.0 + 1000 / 111195.0, 12.0, 5));
        // Out of their limits, pace and speed show zero while the distance still shows 1.0 km.
        assertEquals("0:00", session.getPaceName());
        assertEquals("0.0", session.getSpeedName());
        assertEquals("1.0", session.getDistanceName());
        // Closed while active, its race time stops.
        session.close(null);
        assertTrue(session.isClosed());
        String closedAt = session.getRaceTimeName();
        // Letting time pass must not change the stopped race time.
        TestSupport.settle();
        assertEquals(closedAt, session.getRaceTimeName());
    }
}
