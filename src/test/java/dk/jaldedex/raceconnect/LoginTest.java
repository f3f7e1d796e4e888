package dk.jaldedex.raceconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.Menu;
import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import racetiming.RaceTimingServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static RaceTimingServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static String tabs(MainActivity main) {
        Menu menu = ((BottomNavigationView) main.findViewById(R.id.nav_view)).getMenu();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            titles.append(i > 0 ? "," : "").append(menu.getItem(i).getTitle());
        }
        return titles.toString();
    }

    @Test
    public void loginOpensTheEventsTabs() {
        MainActivity main = TestSupport.login("A123456");
        assertEquals("Status,Ticket,Results,Assistance,Event App", tabs(main));
        assertEquals("City Marathon", ((android.widget.TextView) main.findViewById(R.id.event_label)).getText().toString());
        assertEquals("Anna Jensen", ((android.widget.TextView) main.findViewById(R.id.name_label)).getText().toString());
        assertEquals("A123456", App.getAppSharedPreferences().getString(LoginActivity.PREF_LOGIN_TID, null));
    }
}
