package dk.jaldedex.raceconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import racetiming.RaceTimingServer;

/**
 * The start: Robolectric is the host here, and this plays the host's part only. It starts the
 * race timing server stand-in, launches LoginActivity as the launcher does (or with a ?tid= link
 * when -Dtid=ID is given), lets the app run, and saves a screenshot and the texts of each screen
 * the user reaches under target/start/: the login screen, then each tab of the bottom bar.
 * Its name matches no test pattern, so only `mvn test -Dtest=RaceConnectStart` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RaceConnectStart {
    private static final File OUT = new File("target/start");

    @Test
    public void start() throws Exception {
        OUT.mkdirs();
        RaceTimingServer server = TestSupport.startServer();
        try {
            TestSupport.installServices();
            // Robolectric creates no manifest provider: androidx.startup's starts ProcessLifecycleOwner.
            Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "dk.jaldedex.raceconnect.androidx-startup");
            String tid = System.getProperty("tid", "");
            LoginActivity login = TestSupport.launchLogin(tid.isEmpty() ? null : tid);
            TestSupport.settle();
            save("01-login", login);

            Intent main = shadowOf(login).peekNextStartedActivity();
            if (main == null) {
                return;
            }
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
            BottomNavigationView nav = activity.findViewById(R.id.nav_view);
            Menu menu = nav.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                nav.setSelectedItemId(menu.getItem(i).getItemId());
                TestSupport.settle();
                save(String.format("%02d-%s", i + 2, menu.getItem(i).getTitle().toString().replace(' ', '_')), activity);
            }
        } finally {
            server.stop();
        }
    }

    /** The activity's window, and the dialog over it if one shows, as PNG and text. */
    private static void save(String name, Activity activity) throws Exception {
        try (PrintWriter texts = new PrintWriter(new File(OUT, name + ".txt"), "UTF-8")) {
            View root = activity.getWindow().getDecorView();
            screenshot(root, new File(OUT, name + ".png"));
            collect(root, texts);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                View dialogRoot = dialog.getWindow().getDecorView();
                screenshot(dialogRoot, new File(OUT, name + "-dialog.png"));
                texts.println("-- dialog --");
                collect(dialogRoot, texts);
            }
        }
        System.out.println("Saved " + new File(OUT, name + ".png"));
    }

    private static void screenshot(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, PrintWriter texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.println(((TextView) view).getText());
        }
        if (view instanceof EditText && ((EditText) view).getError() != null) {
            texts.println("error: " + ((EditText) view).getError());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
