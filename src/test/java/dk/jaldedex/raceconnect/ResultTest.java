/*
 * Robolectric tests of the Results tab and of the XML handler behind it. Opening the tab shows a
 * loading dialog until the entry's result arrives. The tab then fills time, distance, pace and
 * speed and lists the splits, or shows the empty view when the entry has none. Reselecting the tab
 * loads again. The handler is fed XML strings directly to check how times are read and how missing
 * parts are treated.
 */
package dk.jaldedex.raceconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class ResultTest extends TestSupport {

    private static MainActivity openResults(String trackerId) {
        skipOnboarding();
        MainActivity main = TestSupport.login(trackerId);
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_results);
        return main;
    }

    private static String results(MainActivity main) {
        // The four result values separated by spaces, as in "1:02:03 10.00 6:12 9.68".
        return TestSupport.text(main, R.id.time_value) + " " + TestSupport.text(main, R.id.distance_value) + " "
                + TestSupport.text(main, R.id.pace_value) + " " + TestSupport.text(main, R.id.speed_value);
    }

    @Test
    public void resultsTabShowsTheEntrysResultAndSplits() {
        MainActivity main = openResults("A123456");
        // The dialog is up before settling, while the results load.
        assertEquals("Loading Results...", org.robolectric.Shadows.shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog())
                .getMessage().toString());
        TestSupport.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // 1:02:03 is 3723 s for 10 km, i.e. 372 s or 6:12 per km.
        assertEquals("1:02:03 10.00 6:12 9.68", results(main));
        ListView list = main.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.empty).getVisibility());
        // A ListView makes its row views only on layout, so it is measured and laid out before the
        // first row is read.
        list.measure(0, 0);
        list.layout(0, 0, 600, 600);
        assertEquals("5.00 km", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.distance_label)).getText().toString());

        // Tapping the tab again loads afresh.
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_status);
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_results);
        // Reselecting the tab shows the loading dialog again at once.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TestSupport.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void entryWithoutResultShowsTheEmptyView() {
        MainActivity main = openResults("B234567");
        TestSupport.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // No result leaves every value at zero.
        assertEquals("0:00 0.00 0:00 0.00", results(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());
    }

    private static ResultInfo parse(String xml) throws Exception {
        ResultInfoXMLHandler handler = new ResultInfoXMLHandler();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);
        // A namespace-aware SAX parse of an in-memory string; the handler keeps the result it
        // built.
        return handler.getResultInfo();
    }

    @Test
    public void handlerReadsTimesAndSkipsMissingParts() throws Exception {
        // Without a net time, the finish time counts; a split without a time is kept at 0.
        ResultInfo info = parse("<Results><FinishTime>45:30</FinishTime><Split><Distance>5000</Distance></Split>"
                + "<Split><Time>1:00:00</Time><Distance>12000</Distance></Split></Results>");
        // 45:30 gives 45 × 60 + 30 = 2730 seconds.
        assertEquals(2730, info.getLastTimeRaceTicks());
        assertEquals(0, info.getSplits().get(0).getTimeRace());
        assertEquals(3600, info.getSplits().get(1).getTimeRace());
        // 12000 m shows as 12.00 km, the last split's distance.
        assertEquals("12.00", info.getLastDistanceName());

        // Only splits: the last one's time; a bad time keeps what was read before it.
        ResultInfo splitsOnly = parse("<Results><Split><Time>x:10</Time><Distance>1000</Distance></Split></Results>");
        assertEquals(10, splitsOnly.getLastTimeRaceTicks());
        // An empty document leaves the time at 0.
        assertEquals(0, parse("<Results/>").getLastTimeRaceTicks());
    }
}
