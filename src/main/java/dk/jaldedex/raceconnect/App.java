/*
 * Keeps process-wide state and helpers that any screen can reach without its own Context: the
 * Application stores itself in a static field during onCreate, and every static helper reads that
 * field. Startup also starts a background TrueTime initialization, and getTrueTime and
 * setHeartRate then use network time once it is ready. The class observes the process lifecycle
 * and refreshes remote config when the app comes to the foreground. It also holds the latest heart
 * rate, which expires when it isn't updated, and offers helpers for network state, battery level
 * and a full app restart.
 */
package dk.jaldedex.raceconnect;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.instacart.library.truetime.TrueTime;

import java.util.Date;

public class App extends Application implements LifecycleObserver {

    /**
     * Null until Application.onCreate runs, so every static helper here depends on that having
     * happened first.
     */
    private static Context mContext = null;
    private static String mPackageName = null;
    /**
     * Set together by setHeartRate; getheartRate uses the timestamp to decide whether the stored
     * value is still current.
     */
    private static Date mHeartRateDate = null;
    private static int mHeartRate = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = this;
        mPackageName = getPackageName();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // TrueTime needs network round trips, so it runs off the main thread; until it succeeds,
        // getTrueTime returns the device clock.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TrueTime.build().initialize();
                    if (TrueTime.isInitialized()) {
                        Date t1 = TrueTime.now();
                        Date t2 = new Date();
                        // Difference in milliseconds between network time and the device clock; a
                        // positive value means the device clock is behind.
                        Log.d("TrueTime", String.format("TrueTime: %d", t1.getTime() - t2.getTime()));
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }).start();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackgrounded() {
        Log.d("APP", "App in background");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForegrounded() {
        Log.d("APP", "App in foreground");

        // Remote config is fetched again only when the "TEST" value is non-empty according to
        // StringUtils.isNullOrEmpty.
        if (StringUtils.isNullOrEmpty(FIRConfig.getStringValue("TEST")) == false) {
            FIRConfig.fetchRemoteConfig();
        }
    }

    public static Context getContext() {
        return mContext;
    }

    public static XmlResourceParser getXmlRessource(int ressourceid) {
        Resources res = getContext().getResources();
        return res.getXml(ressourceid);
    }

    public static SharedPreferences getAppSharedPreferences() {
        return mContext.getSharedPreferences("rc_prefs", Context.MODE_PRIVATE);
    }

    public static Boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(CONNECTIVITY_SERVICE);
        // ARE WE CONNECTED TO THE NET
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23+ the active network must exist and report one of the four listed
            // transports; any other transport counts as offline.
            Network n = cm.getActiveNetwork();
            if (n != null) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                // Checks for wifi, cellular, ethernet or bluetooth transport
                return nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) || nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
            }
            return false;
        } else {
            // Older releases have no getActiveNetwork, so the deprecated NetworkInfo connected
            // state is used instead.
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return (ni != null && ni.isConnected());
        }
    }

    public static void doReset() {
        // RESTART APP
        Intent mStartActivity = new Intent();
        // The component name is built from the package name, so LoginActivity has to sit in the
        // app's root package.
        mStartActivity.setComponent(new ComponentName(mPackageName, mPackageName + ".LoginActivity"));
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 123456, so
        // repeated resets schedule only one launch.
        PendingIntent mPendingIntent = PendingIntent.getActivity(getContext(), 123456, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getContext().getSystemService(ALARM_SERVICE);
        // The alarm has to be set before the exit below; AlarmManager fires it about 100 ms later,
        // after the process is gone.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }

    public static Date getTrueTime() {
        if (TrueTime.isInitialized()) {
            return TrueTime.now();
        }
        return new Date();
    }

    public static void setHeartRate(int heartrate) {
        // The timestamp uses network time when it is available, so expiry checks stay consistent
        // with getTrueTime.
        mHeartRateDate = getTrueTime();
        mHeartRate = heartrate;
    }

    public static int getheartRate() {
        if (mHeartRateDate != null) {
            // Once expired, the stored value is cleared, so it stays 0 until setHeartRate is
            // called again.
            if (DateUtils.getTimeIntervalSinceNow(mHeartRateDate) < -10) {
                // RESET AFTER 10SEC OF NO UPDATE
                mHeartRate = 0;
            }
        }
        return mHeartRate;
    }

    public static double getBattery() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent intent = mContext.registerReceiver(null, ifilter);
        float batteryLevel = 0;
        if (intent != null) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Level as a percentage of the scale, for example level 45 with scale 100 gives 45.0;
            // with no battery broadcast the result stays 0.
            batteryLevel = (float) level * 100 / (float) scale;
        }
        return batteryLevel;
    }
}
