/*
 * Robolectric tests of logging in with a tracker id and of the data behind it. Logins go through
 * TestSupport helpers. The tests check which bottom-bar tabs each event gets and the labels on its
 * first tab. They also check that later launches reuse the stored id, that a ?tid= link replaces
 * it, and that alerts refuse unknown trackers and unmatched events. Event list loading, the
 * matching of tracker-id prefixes to events, and RaceConfig's parcel round trip are tested without
 * the UI.
 */
package dk.jaldedex.raceconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.view.Menu;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends TestSupport {

    private static String tabs(MainActivity main) {
        // Joins the bottom bar's titles in menu order with commas, e.g.
        // "Status,Ticket,Results,Assistance,Event App".
        Menu menu = ((BottomNavigationView) main.findViewById(R.id.nav_view)).getMenu();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            titles.append(i > 0 ? "," : "").append(menu.getItem(i).getTitle());
        }
        return titles.toString();
    }

    private static RaceConfig config(MainActivity main) {
        // The RaceConfig passed from login to MainActivity travels in its launch intent, so it can
        // be read back from there.
        return main.getIntent().getParcelableExtra(MainActivity.ARG_RACE_CONFIG);
    }

    @Test
    public void loginOpensTheEventsTabs() {
        MainActivity main = TestSupport.login("A123456");
        // A123456's event has no HRM tab; the Status tab shows the event, the runner's full name
        // and the disconnected state.
        assertEquals("Status,Ticket,Results,Assistance,Event App", tabs(main));
        assertEquals("City Marathon", TestSupport.text(main, R.id.event_label));
        assertEquals("Anna Jensen", TestSupport.text(main, R.id.name_label));
        assertEquals("[ Disconnected ]", TestSupport.text(main, R.id.status_label));
        assertEquals("A123456", App.getAppSharedPreferences().getString(LoginActivity.PREF_LOGIN_TID, null));

        // The next launch logs in with the stored id; a ?tid= link replaces it.
        MainActivity again = TestSupport.login(null);
        assertEquals("A123456", config(again).getTrackerId());
        MainActivity linked = TestSupport.login("C345678");
        assertEquals("C345678", config(linked).getTrackerId());
        assertEquals("C345678", App.getAppSharedPreferences().getString(LoginActivity.PREF_LOGIN_TID, null));
    }

    @Test
    public void raceEventOpensOnTheRaceTab() {
        MainActivity main = TestSupport.login("C345678");
        // C345678's event puts a Race tab first, in place of Status, and it offers Start.
        assertEquals("Race,Ticket,Results,HRM,Assistance", tabs(main));
        assertEquals("Virtual 10K", TestSupport.text(main, R.id.event_label));
        assertEquals("Start", TestSupport.text(main, R.id.start_button));
    }

    @Test
    public void unknownTrackerAndUnmatchedEventAreRefused() {
        LoginActivity unknown = TestSupport.launchLogin("Z999999");
        // The refusal arrives asynchronously, so the test waits for the alert instead of settling
        // once.
        TestSupport.waitFor("login error", () -> TestSupport.alertText() != null);
        assertEquals("Login Error! / Tracker ID not registered", TestSupport.alertText());
        assertNull(shadowOf(unknown).getNextStartedActivity());

        TestSupport.latestAlert().dismiss();
        // A tracker that no event matches is refused too, with a different alert.
        LoginActivity unmatched = TestSupport.launchLogin("E567890");
        TestSupport.waitFor("invalid configuration", () -> TestSupport.alertText() != null);
        assertTrue(TestSupport.alertText().startsWith("Invalid or Missing Configuration? / "));
        assertNull(shadowOf(unmatched).getNextStartedActivity());
        // Neither refused id is stored for later launches.
        assertNull(App.getAppSharedPreferences().getString(LoginActivity.PREF_LOGIN_TID, null));
    }

    @Test
    public void shortIdAsksForSevenDigits() {
        LoginActivity login = TestSupport.launchLogin("A12345");
        // The launch id is prefilled in the field even when it is too short to log in.
        assertEquals("A12345", TestSupport.text(login, R.id.trackerId));
        login.findViewById(R.id.login_button).performClick();
        // Six characters fail the length check: the field shows an error and no activity starts.
        assertEquals("Please Enter your 7 digit Tracker Id", ((android.widget.EditText) login.findViewById(R.id.trackerId)).getError());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void eventListLoadsInDocumentOrderAndEmptyOffline() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // loadInBackground is called directly on the test thread against a local events URL.
        EventInfoLoader loader = new EventInfoLoader(activity, "http://localhost:8089/events");
        List<String> ids = new ArrayList<>();
        for (EventInfo event : loader.loadInBackground()) {
            ids.add(event.getEventId() + ":" + event.getMode());
        }
        // Events keep the document's order and their modes, e.g. event 102 with mode 1.
        assertEquals("[101:0, 102:1, 103:2, 104:0]", ids.toString());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the loader returns an empty list, not null or an exception.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(loader.loadInBackground().isEmpty());
    }

    @Test
    public void eventIsPickedByTheFirstMatchingPrefix() throws Exception {
        EventInfoXMLHandler handler = new EventInfoXMLHandler();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        // Record 1's empty TrackerId must match nothing, or B123456 would find it.
        String xml = "<Events><Record><EventId>1</EventId><TrackerId></TrackerId></Record>"
                + "<Record><EventId>2</EventId><TrackerId>AB</TrackerId></Record>"
                + "<Record><EventId>3</EventId><TrackerId>A</TrackerId></Record></Events>";
        factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);
        // AB12345 starts with both AB and A; record 2 wins because it comes first.
        assertEquals("2", handler.getEvent("AB12345").getEventId());
        // AC12345 fails AB and falls through to A.
        assertEquals("3", handler.getEvent("AC12345").getEventId());
        assertNull(handler.getEvent("B123456"));
    }

    @Test
    public void raceConfigSurvivesAParcel() {
        TrackerInfo tracker = new TrackerInfo();
        tracker.setTrackerId("B234567");
        tracker.setEntryId("2001");
        tracker.setFirstName("Bo");
        tracker.setLastName("Hansen");
        tracker.setUpdateInterval(5);
        tracker.setStartDateString("01-01-2026 06:00:00");
        tracker.setEndDateString("31-12-2099 22:00:00");
        EventInfo event = new EventInfo();
        event.setEventId("102");
        event.setEventTitle("Trail Ultra");
        event.setMode(1);
        event.setServiceUUID("8b1a7d9e-3c4f-4e21-9a55-6f0c2d3e4b5a");
        event.setEmergencyPhone("+451");
        event.setEmergencySms("+452");
        event.setEmergencyTitle("Help");
        event.setEmergencyText("Text");
        event.setAppStoreUrl("market://details?id=x");
        event.setTicketScreen(true);
        event.setHrmScreen(true);

        Parcel parcel = Parcel.obtain();
        new RaceConfig(tracker, event).writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts where writing began.
        parcel.setDataPosition(0);
        RaceConfig rc = RaceConfig.CREATOR.createFromParcel(parcel);

        // All fields are joined with "|" so one assertion shows which of them failed to
        // round-trip.
        assertEquals("B234567|2001|Bo Hansen|5|102|Trail Ultra|1|8b1a7d9e-3c4f-4e21-9a55-6f0c2d3e4b5a|+451|+452|Help|Text|market://details?id=x|true|true",
                String.join("|", rc.getTrackerId(), "" + rc.getEntryId(), rc.getName(), "" + rc.getUpdateInterval(), rc.getEventId(),
                        rc.getEventTitle(), "" + rc.getMode(), rc.getServiceUUID(), rc.getEmergencyPhone(), rc.getEmergencySms(),
                        rc.getEmergencyTitle(), rc.getEmergencyText(), rc.getAppStoreUrl(), "" + rc.isTicketScreen(), "" + rc.isHRMScreen()));
        assertEquals(tracker.getStartDate(), rc.getStartDate());
        assertEquals(tracker.getEndDate(), rc.getEndDate());
        // getDateWithoutTime is expected to carry no milliseconds.
        assertEquals(0, DateUtils.getDateWithoutTime().getTime() % 1000);
        assertTrue(rc.validate());
        // The end date lies far ahead, so the time to finish is positive.
        assertTrue(rc.getTimeToFinish() > 0);
        // A config without an event fails validation.
        assertTrue(!new RaceConfig(tracker, null).validate());
    }
}
