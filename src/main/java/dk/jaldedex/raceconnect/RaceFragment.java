/*
 * Runs the race tracking screen for a RaceConfig passed in the fragment arguments. It starts and
 * binds LocationService, then listens for its location broadcasts. Fixes that are fresh enough and
 * fast enough become mLastLocation, and while tracking they are also fed into the current
 * RaceSession. mState moves between disconnected, connected, tracking and paused in response to
 * lifecycle callbacks, service connection and the four tracker buttons, and setState pushes each
 * change to the view holder. A one-second timer redraws the session, and logout closes any open
 * session before resetting the app.
 */
package dk.jaldedex.raceconnect;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

public class RaceFragment extends BaseFragment {
    private static String TAG = "RaceFragment";

    /**
     * Read once in the constructor from FIRConfig; kDistanceFilter is handed to the service, and
     * the other two gate which fixes are accepted and whether a tracker may start.
     */
    private final int kDistanceFilter;
    private final double kSpeedFilter;
    private final double kMinGpsAccuracy;

    private RaceConfig mRaceConfig;
    /**
     * Holds one of the RACE_STATE_ values and starts as 0, disconnected, by Java's default field
     * value.
     */
    private int mState;
    /**
     * Set only by the receiver, and only for fixes that pass the filters; cleared whenever the
     * state becomes disconnected.
     */
    private Location mLastLocation;
    /**
     * Kept after finishing so the next start can check it for pending uploads.
     */
    private RaceSession mLastSession;

    private LocationService mLocationService;
    private View mLogoutView;

    public static final int RACE_STATE_DISCONNECTED = 0;
    public static final int RACE_STATE_CONNECTED = 1;
    public static final int RACE_STATE_TRACKING = 2;
    public static final int RACE_STATE_PAUSED = 3;

    private RaceViewHolder mRaceView = null;

    private CountDownTimer mRefreshTimer = null;

    /**
     * The config travels in the arguments so that onCreate can read it back under the same key.
     */
    public static RaceFragment newInstance(RaceConfig raceConfig) {
        RaceFragment fragment = new RaceFragment();
        Bundle args = new Bundle();
        args.putParcelable("arg_race_config", raceConfig);
        fragment.setArguments(args);
        return fragment;
    }

    public RaceFragment() {
        kDistanceFilter = FIRConfig.getIntValue("RC_DISTANCE_FILTER");
        kSpeedFilter = FIRConfig.getDoubleValue("RC_SPEED_FILTER");
        kMinGpsAccuracy = FIRConfig.getDoubleValue("RC_MIN_GPS_ACCURACY");
    }

    /**
     * Every state change goes through here; dropping the fix on disconnect stops a stale position
     * from being used to start or close a session. mRaceView is only created in onCreateView when
     * a config exists, so this needs that view holder.
     */
    private void setState(int state) {
        mState = state;
        if (mState == RACE_STATE_DISCONNECTED) {
            mLastLocation = null;
        }
        mRaceView.update(mState);
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled first so no tick redraws while the service is being torn down.
        clearRefreshTimer();
        stopLocationService();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mRaceConfig = getArguments().getParcelable("arg_race_config");
            // The service is started only when arguments exist; stopLocationService releases it
            // only when mRaceConfig is set.
            startLocationService();
        }
        if (mRaceConfig == null) {
            doLogout();
        }
        // The timer starts even on the logout path.
        startRefreshTimer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_race, container, false);
        // Without a config no view holder is built and no buttons are wired.
        if (mRaceConfig != null) {
            mRaceView = new RaceViewHolder(view.findViewById(R.id.view_container));
            mRaceView.update(mRaceConfig);
            mRaceView.startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startTrackerButtonPressed();
                }
            });
            mRaceView.stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopTrackerButtonPressed();
                }
            });
            mRaceView.resumeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resumeTrackerButtonPressed();
                }
            });
            mRaceView.finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishTrackerButtonPressed();
                }
            });
            mLogoutView = view.findViewById(R.id.logout_view);
            mLogoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLogoutDialog();
                }
            });
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // When disconnected this tries to restart updates; otherwise it only asks the service for
        // its last location so the display catches up.
        if (mState == RACE_STATE_DISCONNECTED) {
            startUpdatingLocation();
        } else {
            if (mLocationService != null) {
                mLocationService.getLastLocation();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // if we have gone background, make sure we stop getting updates if we are not tracking for now;
        // a paused session keeps its state and last fix, so it can still be resumed or finished
        if (mState != RACE_STATE_TRACKING && mState != RACE_STATE_PAUSED) {
            stopUpdatingLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the location request is handled: a grant retries startup if nothing is running yet,
        // and a denial only shows a dialog.
        if (requestCode == PERMISSION_REQUEST_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // we just started up and still have not updated, so try again
                if (mState == RACE_STATE_DISCONNECTED) {
                    startUpdatingLocation();
                }
            } else {
                getBaseActivity().showDialog("Tracking Disabled!", "This service requires access to your location. Please check your location settings and enable location for RaceConnect");
            }
        }
    }

    //region Location

    private void startUpdatingLocation() {
        Log.d(TAG, "startUpdatingLocation");
        // Before the binding completes this returns, and onServiceConnected calls it again once
        // the service is available.
        if (mLocationService == null) {
            return;
        }
        // If permission is not granted, the state stays disconnected and
        // onRequestPermissionsResult retries on a grant.
        if (checkLocationPermission(true)) {
            mLocationService.getLastLocation();
            mLocationService.startUpdatingLocation();
            // The state becomes connected before any fix has arrived.
            setState(RACE_STATE_CONNECTED);
        }
    }

    private void stopUpdatingLocation() {
        Log.d(TAG, "stopUpdatingLocation");
        if (mLocationService == null) {
            return;
        }
        mLocationService.stopUpdatingLocation();
        setState(RACE_STATE_DISCONNECTED);
    }

    private void startLocationService() {
        Log.d(TAG, "startLocationService");
        Intent locationServiceIntent = new Intent(getActivity(), LocationService.class);
        locationServiceIntent.putExtra("dk.jaldedex.EXTRA_UPDATE_INTERVAL", 1);
        locationServiceIntent.putExtra("dk.jaldedex.EXTRA_LOCATION", kDistanceFilter);
        // The service is both started and bound, and stopLocationService undoes both with unbind
        // and stopService.
        getActivity().startService(locationServiceIntent);
        getActivity().bindService(locationServiceIntent, mLocationServiceConnection, Context.BIND_AUTO_CREATE);
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to this receiver.
        ContextCompat.registerReceiver(getActivity(), mLocationReceiver, makeBroadcastIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void stopLocationService() {
        Log.d(TAG, "stopLocationService");
        // Updates are stopped while the reference is still valid. What startLocationService set up
        // is released even if the service never connected or has disconnected.
        if (mLocationService != null) {
            // This must run before the reference is nulled, because stopUpdatingLocation returns
            // early on a null service; it also sets the state to disconnected and clears the last
            // fix.
            stopUpdatingLocation();
            mLocationService = null;
        }
        if (mRaceConfig != null) {
            getActivity().unbindService(mLocationServiceConnection);
            getActivity().stopService(new Intent(getActivity(), LocationService.class));
            getActivity().unregisterReceiver(mLocationReceiver);
        }
    }

    // Code to manage Service lifecycle.
    private ServiceConnection mLocationServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            String classNamePath = componentName.getClassName();
            // Only the LocationService binder is cast and kept.
            if (classNamePath.endsWith("LocationService")) {
                mLocationService = ((LocationService.LocationServiceBinder) service).getService();
                // The first connection starts updates, and it moves to connected if permission is
                // already granted.
                startUpdatingLocation();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Losing the service leaves mState unchanged.
            mLocationService = null;
        }
    };

    private final BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("dk.jaldedex.ACTION_LOCATION_UPDATE".equals(intent.getAction())) {
                Location location = intent.getParcelableExtra("dk.jaldedex.EXTRA_LOCATION");
                // Age is the negated DateUtils interval for the fix time, and the filter below
                // accepts only values up to 1.
                double age = -DateUtils.getTimeIntervalSinceNow(location.getTime());
                double distance = 0;
                if (mLastLocation != null) {
                    distance = mLastLocation.distanceTo(location);
                }
                double speed = location.getSpeed();
                Log.d(TAG, "position: " + location.getLatitude() + ", " + location.getLongitude() + " accuracy: " + location.getAccuracy() + " age: " + age + " distance: " + distance + " speed: " + speed);
                // make sure we dont update if we had stale position or moving very slow (indoor)
                if (age <= 1 && speed >= kSpeedFilter) {
                    mLastLocation = location;
                    // The first accepted fix after a disconnect reconnects.
                    if (mState == RACE_STATE_DISCONNECTED) {
                        setState(RACE_STATE_CONNECTED);
                    }
                    // Only the tracking state records fixes into the session; connected and paused
                    // just refresh mLastLocation.
                    if (mLastLocation != null && mState == RACE_STATE_TRACKING) {
                        mLastSession.addLocation(location);
                    }
                }
            }
        }
    };

    private static IntentFilter makeBroadcastIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("dk.jaldedex.ACTION_LOCATION_UPDATE");
        return intentFilter;
    }

    //endregion

    //region User Actions
    public void showLogoutDialog() {
        // Cancel does nothing; only the positive button logs out.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Continue Logout?")
                .setMessage("Are you sure you want to leave this event?")
                .setNegativeButton("Cancel", null)
        .setPositiveButton("Logout", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                doLogout();
            }
        }).show();
    }

    /**
     * Any open session is closed before the login is cleared: a tracking session is paused and
     * then closed at the last fix, and a paused one is only closed. The tracking branch sets the
     * state to connected, so the paused branch cannot run for the same call.
     */
    private void doLogout() {
        Log.d(TAG, "Do logout");
        if ((mState == RACE_STATE_TRACKING) && (mLastSession != null && mLastLocation != null)) {
            mLastSession.pause(mLastLocation);
            mLastSession.close(mLastLocation);
            mRaceView.update(mLastSession, mLastLocation);
            setState(RACE_STATE_CONNECTED);
        }
        if (mState == RACE_STATE_PAUSED) {
            mLastSession.close(mLastLocation);
            mRaceView.update(mLastSession, mLastLocation);
            setState(RACE_STATE_CONNECTED);
        }
        SharedPreferences.Editor editor = App.getAppSharedPreferences().edit();
        editor.remove("pref_login_tid");
        // commit writes synchronously, so the removal is stored before App.doReset runs.
        editor.commit();
        App.doReset();
    }

    private void clearRefreshTimer() {
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
        }
        // Nulling after cancel makes repeated calls harmless, and startRefreshTimer relies on
        // that.
        mRefreshTimer = null;
    }

    private void startRefreshTimer() {
        clearRefreshTimer();
        // A Long.MAX_VALUE duration keeps the countdown running for the fragment's life, giving a
        // redraw every 1000 ms with whatever session and fix are current, including null.
        mRefreshTimer = new CountDownTimer(Long.MAX_VALUE, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mRaceView.update(mLastSession, mLastLocation);
            }

            @Override
            public void onFinish() { }
        }.start();
    }

    /**
     * Each guard below shows a dialog or waits for permission and returns, so a session starts
     * only after every check passes.
     */
    private void startTrackerButtonPressed() {
        if (mLocationService == null) {
            getBaseActivity().showDialog("No Location Service!", "Unable to start participant tracking because location service is not available");
            return;
        }

        if (!checkLocationPermission(true)) {
            // user will have to press the button again, after we got permissions
            return;
        }

        // reconnect if needed
        if (mState == RACE_STATE_DISCONNECTED) {
            // The last fix was cleared on disconnect and only the receiver sets it again, so after
            // a reconnect here the check below fails until a fix arrives.
            startUpdatingLocation();
        }
        if (mLastLocation == null) {
            mLocationService.getLastLocation();
            getBaseActivity().showDialog("No Location!", "This service requires access to your location. Please check your location settings and enable location for RaceConnect");
            return;
        }
        // Example: with kMinGpsAccuracy 20, a fix whose accuracy radius is 35 is rejected and a
        // new last location is requested.
        if (mLastLocation.getAccuracy() > kMinGpsAccuracy) {
            mLocationService.getLastLocation();
            getBaseActivity().showDialog("Poor Signal!", "Unable to start tracker due to insufficient location accuracy");
            return;
        }
        // Create new session - just check if we have a current still in pending uploads
        if (mLastSession != null && mLastSession.hasPendingUploadsOrErrors()) {
            // show returns at once, so the new session is created only inside the positive-button
            // callback, while the code below continues right away.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Warning!")
                    .setMessage("You still have pending uploads on your previous session. If you start a new session, before the old session is fully uploaded to our servers, your progress may be lost!")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Start Tracker Anyway", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mLastSession = new RaceSession(mRaceConfig, mLastLocation);
                            setState(RACE_STATE_TRACKING);
                        }
                    }).show(); // wait for user to continue
            // just kick off a try new upload timer to see if we can get rid of it
            mLastSession.retryTimerAction();
            return;
        }
        // The new session starts at the last accepted fix.
        mLastSession = new RaceSession(mRaceConfig, mLastLocation);
        setState(RACE_STATE_TRACKING);
    }

    private void stopTrackerButtonPressed() {
        // The state changes even when there is no session or fix to pause.
        setState(RACE_STATE_PAUSED);
        if (mLastSession != null && mLastLocation != null) {
            mLastSession.pause(mLastLocation);
            mRaceView.update(mLastSession, mLastLocation);
        }
    }

    private void resumeTrackerButtonPressed() {
        // The state flips to tracking before the session is resumed, so fixes arriving from here
        // on are added.
        setState(RACE_STATE_TRACKING);
        if (mLastSession != null && mLastLocation != null) {
            mLastSession.resume(mLastLocation);
        }
        // call get last location once
        if (mLocationService != null) {
            mLocationService.getLastLocation();
        }
    }

    private void finishTrackerButtonPressed() {
        // The session is closed but kept, so the next start can see its pending uploads.
        setState(RACE_STATE_CONNECTED);
        if (mLastSession != null && mLastLocation != null) {
            mLastSession.close(mLastLocation);
        }
    }
    //endregion

}
