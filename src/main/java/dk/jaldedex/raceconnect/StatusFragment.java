/*
 * Runs the tracking status screen for one race. onCreate reads the RaceConfig argument, may start
 * the onboarding sheets, and starts and binds LocationService, plus BluetoothService in mode 1.
 * Each service connection callback calls checkAutoConnect, which calls doConnect once every needed
 * service is bound, if the saved connected flag and the location permission allow it. doConnect
 * and doDisconnect move mState through the five STATUS_STATE values, push it to the
 * StatusViewHolder and save whether tracking is on. Location broadcasts from the service are
 * filtered and then uploaded by a background GET request whose URL reports whether Bluetooth
 * timing is active.
 */
package dk.jaldedex.raceconnect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Implements the bottom sheet listener so each onboarding sheet reports its button taps back here,
 * keyed by the request id it was created with.
 */
public class StatusFragment extends BaseFragment implements OnboardBottomSheetDialog.BottomSheetListener {
    private static String TAG = "StatusFragment";

    /**
     * Saved by doConnect as isConnected() and cleared by doDisconnect; checkAutoConnect reads it
     * to reconnect after the services bind again.
     */
    private static final String PREF_TRACKER_CONNECTED = "pref_tracker_connected";

    /**
     * Ids of the four onboarding sheets. createOnboardSheet passes one to the sheet, and the
     * button callbacks switch on it to pick the next step.
     */
    private static final int REQUEST_SHOW_ONBOARD = 300;
    private static final int REQUEST_SHOW_ONBOARD_LOCATION = 301;
    private static final int REQUEST_SHOW_ONBOARD_BLE = 302;
    private static final int REQUEST_SHOW_ONBOARD_COMPLETE = 303;

    private static final int REQUEST_ENABLE_BLE = 888;

    /**
     * Any value other than IDLE counts as connected in isConnected. isBlueToothActive treats 3 and
     * 4 as timing being on.
     */
    public static final int STATUS_STATE_IDLE = 0;
    public static final int STATUS_STATE_PENDING_LOCATION = 1;
    public static final int STATUS_STATE_CONNECTED_LOCATION = 2;
    public static final int STATUS_STATE_CONNECTED_BLUETOOTH = 3;
    public static final int STATUS_STATE_CONNECTED_BOTH = 4;

    /**
     * Read once, when the instance is built. UploadLocationTask searches the uppercased server
     * reply for it.
     */
    private final String kUploadResponce = FIRConfig.getStringValue("RC_UPLOAD_RESPONCE");

    private RaceConfig mRaceConfig;
    private LocationService mLocationService;
    private BluetoothService mBluetoothService;
    private StatusViewHolder mStatusView;
    private View mLogoutView;

    /**
     * Starts at 0, which is STATUS_STATE_IDLE.
     */
    private int mState;

    /**
     * mStatusView exists only after onCreateView ran with a config; before that only the state is
     * kept.
     */
    private void setState(int state) {
        mState = state;
        if (mStatusView != null) {
            mStatusView.update(getBaseActivity(),mState);
        }
    }

    /**
     * Stores the config under "arg_race_config", the same key onCreate reads; a fragment without
     * it logs out in onCreate.
     */
    public static StatusFragment newInstance(RaceConfig config) {
        StatusFragment fragment = new StatusFragment();
        Bundle args = new Bundle();
        args.putParcelable("arg_race_config", config);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        // Passes true so both services are stopped and unbound, not only paused as in
        // doDisconnect.
        stopBluetoothService(true);
        stopLocationService(true);
        // The receiver is registered only in startLocationService, which runs only when a config
        // was found, so this guard pairs the unregister with that registration.
        if (mRaceConfig != null) {
            getActivity().unregisterReceiver(mLocationReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ( getArguments() != null ) {
            mRaceConfig = getArguments().getParcelable("arg_race_config");

            // Onboarding shows when it was never presented or when checkLocationPermission(false)
            // fails; for example, a returning user whose location permission is missing sees the
            // sheets again.
            boolean enableOnboard = App.getAppSharedPreferences().getBoolean("didPresentOnboarding", false) == false ||
                    checkLocationPermission(false) == false;

            if ( enableOnboard == true ) {
                createOnboardSheet(REQUEST_SHOW_ONBOARD);
                // The flag is saved as soon as the first sheet is created, not when the user
                // finishes the steps.
                App.getAppSharedPreferences().edit().putBoolean("didPresentOnboarding", true).apply();
            }

            startLocationService();

            if ( mRaceConfig.getMode() == 1) {
                // While onboarding runs, false keeps isBluetoothSupported from launching the
                // system enable request; the Bluetooth sheet asks instead.
                startBluetoothService(enableOnboard == false);
            }
        }

        // Reached with no arguments or a null parcelable; without a config the screen cannot work,
        // so the user is logged out.
        if (mRaceConfig == null) {
            doLogout();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status, container, false);

        // Without a config no holder is made, and setState then only stores mState.
        if ( mRaceConfig != null ) {

            mStatusView = new StatusViewHolder(view.findViewById(R.id.view_container));

            mStatusView.connectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // PENDING_LOCATION also counts as connected, so a tap while waiting for
                    // permission asks to disconnect.
                    if ( isConnected() == true ) {
                        showDisconnectDialog();
                    } else {
                        doConnect();
                    }
                }
            });
            // Only the event title and name are filled here; the button and status labels change
            // on the next setState.
            mStatusView.update(mRaceConfig);

            mLogoutView = view.findViewById(R.id.logout_view);
            mLogoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showLogoutDialog();
                }
            });

        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only a granted location permission acts here. A waiting state moves on:
        // bluetooth-only becomes BOTH and pending becomes location-connected, and only while the
        // location service is bound.
        if ( requestCode == PERMISSION_REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
            switch ( mState ) {
                case STATUS_STATE_CONNECTED_BLUETOOTH: {
                    if ( mLocationService != null ) {
                        startUpdatingLocation();
                        setState(STATUS_STATE_CONNECTED_BOTH);
                    }
                }
                break;
                case STATUS_STATE_PENDING_LOCATION: {
                    if ( mLocationService != null ) {
                        startUpdatingLocation();
                        setState(STATUS_STATE_CONNECTED_LOCATION);
                    }
                }
            }
       }
    }

    // OnBoard stuff starts here
    @Override
    public void onBottomSheetOkButtonClicked(int id) {
        switch ( id ) {
            case REQUEST_SHOW_ONBOARD:
                createOnboardSheet(REQUEST_SHOW_ONBOARD_LOCATION);
                break;
            case REQUEST_SHOW_ONBOARD_LOCATION:
                // The result is not used; the next sheet is shown whatever it returns.
                checkLocationPermission(true);

                // The Bluetooth sheet is shown only in mode 1 with advertising hardware present
                // and Bluetooth off; in every other case the flow goes straight to completion.
                if ( mRaceConfig.getMode() == 1 && isBluetoothSupported(false) == true && isBluetoothEnabled(false) == false) {
                    createOnboardSheet(REQUEST_SHOW_ONBOARD_BLE);
                } else {
                    createOnboardSheet(REQUEST_SHOW_ONBOARD_COMPLETE);
                }
                break;
            case REQUEST_SHOW_ONBOARD_BLE:
                // With true, this launches the system request to turn Bluetooth on when it is off.
                isBluetoothEnabled(true);
                createOnboardSheet(REQUEST_SHOW_ONBOARD_COMPLETE);
                break;
            case REQUEST_SHOW_ONBOARD_COMPLETE:
                doConnect();
                break;
        }
    }

    /**
     * Cancel on the intro opens the privacy page and then shows the intro sheet again, so
     * onboarding can still go on. Cancel on the later sheets skips ahead. The completion sheet has
     * no case here, so "Not now" starts nothing.
     */
    @Override
    public void onBottomSheetCancelButtonClicked(int id) {
        switch ( id ) {
            case REQUEST_SHOW_ONBOARD:
                String url = "https://live.racetiming.example/uploads/custom/raceconnectapp/privacy.htm";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                createOnboardSheet(id);
                break;
            case REQUEST_SHOW_ONBOARD_LOCATION:
                if ( mRaceConfig.getMode() == 1 && isBluetoothSupported(false) == true && isBluetoothEnabled(false) == false) {
                    createOnboardSheet(REQUEST_SHOW_ONBOARD_BLE);
                } else {
                    createOnboardSheet(REQUEST_SHOW_ONBOARD_COMPLETE);
                }
                break;
            case REQUEST_SHOW_ONBOARD_BLE:
                createOnboardSheet(REQUEST_SHOW_ONBOARD_COMPLETE);
                break;
        }
    }

    private void createOnboardSheet(int id){
        // The sheet calls back into this fragment with the same id, which is how the two button
        // callbacks know which step answered.
        OnboardBottomSheetDialog bottomSheetDialog = new OnboardBottomSheetDialog(this,id);

        switch ( id ) {
            case REQUEST_SHOW_ONBOARD:
                bottomSheetDialog.setTitle("Get ready to track your race");
                bottomSheetDialog.setDetails("Please complete the following steps, and prepare RaceConnect to track your race.");
                bottomSheetDialog.setImageRes(R.drawable.rc_icon);
                bottomSheetDialog.setOkButtonTitle("Configure");
                bottomSheetDialog.setCancelButtonTitle("Privacy Policy");
                break;
            case REQUEST_SHOW_ONBOARD_LOCATION:
                bottomSheetDialog.setTitle("Enable Location");
                bottomSheetDialog.setDetails("RaceConnect needs background access to your location in order to follow your progress. Please select 'allow always' to enable RaceConnect to continue to track your race when the app is not in use.");
                bottomSheetDialog.setImageRes(R.drawable.onboard_location);
                bottomSheetDialog.setOkButtonTitle("Enable location");
                bottomSheetDialog.setCancelButtonTitle("No thanks");
                break;
            case REQUEST_SHOW_ONBOARD_BLE:
                bottomSheetDialog.setTitle("Enable Bluetooth");
                bottomSheetDialog.setDetails("RaceConnect needs access to Bluetooth in order to provide timing splits and better tracking data for your race.");
                bottomSheetDialog.setImageRes(R.drawable.onboard_bluetooth);
                bottomSheetDialog.setOkButtonTitle("Enable bluetooth");
                bottomSheetDialog.setCancelButtonTitle("No thanks");
                break;
            case REQUEST_SHOW_ONBOARD_COMPLETE:
                bottomSheetDialog.setTitle("Setup Completed");
                bottomSheetDialog.setDetails("RaceConnect is now ready to track your race.");
                bottomSheetDialog.setImageRes(R.drawable.onboard_complete);
                bottomSheetDialog.setOkButtonTitle("Start tracking");
                bottomSheetDialog.setCancelButtonTitle("Not now");
                // Only the completion sheet gets the secondary button background.
                bottomSheetDialog.setButtonBack(getBaseActivity().getDrawable(R.drawable.secondary_button));
                break;
        }

        // Not cancelable, so the sheet cannot be dismissed except through its two buttons.
        bottomSheetDialog.setCancelable(false);
        bottomSheetDialog.show(getActivity().getSupportFragmentManager(),
                "OnboardBottomSheet");
    }

    // OnBoard stuff ends here

    private void checkAutoConnect() {
        // Called from both service connection callbacks, so it runs once per binding. It connects
        // only when every service this mode needs is bound, which keeps doConnect from running
        // twice: whichever service binds last triggers it.
        boolean autoConnect = App.getAppSharedPreferences().getBoolean(PREF_TRACKER_CONNECTED, false) && checkLocationPermission(false);

        if ( autoConnect == true ) {
            if ( mLocationService == null ) {
                return;
            }
            // Passing true here can launch the Bluetooth enable request while it waits for the
            // service.
            if ( mRaceConfig.getMode() == 1 && isBluetoothSupported(true) == true && mBluetoothService == null ) {
                return;
            }
            doConnect();
        }
    }

    private boolean isConnected() {
        // True for any non-idle state, including PENDING_LOCATION.
        return mState != STATUS_STATE_IDLE;
    }

    private void doConnect() {
        Log.d(TAG, "doConnect");

        // An ended event returns before the preference write, so the saved connected flag keeps
        // its old value.
        if ( mRaceConfig.getTimeToFinish() <= 0 ) {
            getBaseActivity().showDialog("Not Active!", "Unable to connect, because this event is no longer active");
            return;
        } else {
            // Start Location Tracking
            if (mLocationService != null) {
                // Example: permission granted gives CONNECTED_LOCATION. If permission is refused,
                // the state stays PENDING_LOCATION until onRequestPermissionsResult moves it on.
                if (checkLocationPermission(true)) {
                    startUpdatingLocation();
                    setState(STATUS_STATE_CONNECTED_LOCATION);
                } else {
                    setState(STATUS_STATE_PENDING_LOCATION);
                }
            } else {
                getBaseActivity().showDialog("Participant Tracking Disabled!", "Unable to start participant tracking because location service is not available");
            }
            // Start Bluetooth if enabled
            if (mRaceConfig.getMode() == 1) {
                // isBluetoothEnabled(true) may launch the enable request, but it still returns
                // false on this call, so the error dialog shows until Bluetooth is on.
                if (mBluetoothService != null && isBluetoothEnabled(true)) {
                    mBluetoothService.startAdvertising();

                    // Example: location connected plus advertising gives CONNECTED_BOTH; pending
                    // location plus advertising gives CONNECTED_BLUETOOTH.
                    if (mState == STATUS_STATE_CONNECTED_LOCATION) {
                        setState(STATUS_STATE_CONNECTED_BOTH);
                    } else {
                        setState(STATUS_STATE_CONNECTED_BLUETOOTH);
                    }
                } else {
                    getBaseActivity().showDialog("Participant Timing Disabled!", "Unable to activate timing support because bluetooth advertising is not enabled");
                }
            }
        }
        // Saves true only if some step above left a non-idle state; commit() writes synchronously.
        SharedPreferences.Editor editor = App.getAppSharedPreferences().edit();
        editor.putBoolean(PREF_TRACKER_CONNECTED, isConnected());
        editor.commit();
    }

    private void doDisconnect() {
        Log.d(TAG, "doDisconnect");
        // false stops location updates and advertising but keeps both bindings, so a later
        // doConnect can reuse the bound services.
        stopLocationService(false);
        stopBluetoothService(false);

        setState(STATUS_STATE_IDLE);

        SharedPreferences.Editor editor = App.getAppSharedPreferences().edit();
        editor.putBoolean(PREF_TRACKER_CONNECTED, false);
        editor.commit();
    }

    private void showDisconnectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Disconnect Tracker?")
                .setMessage("Are you sure you want to disconnect the tracker?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Disconnect", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doDisconnect();
                    }
                }).show();
    }

    private void startLocationService() {
        Log.d(TAG, "startLocationService");

        // The service is both started and bound, so it keeps running until stopService is called
        // in stopLocationService(true), not only while bound.
        Intent intent = new Intent(getActivity(), LocationService.class);
        intent.putExtra("dk.jaldedex.EXTRA_UPDATE_INTERVAL", mRaceConfig.getUpdateInterval());
        getActivity().startService(intent);
        getActivity().bindService(intent, mLocationServiceConnection, Context.BIND_AUTO_CREATE);

        // Location updates arrive as this broadcast; it is unregistered in onDestroy.
        getActivity().registerReceiver(mLocationReceiver, makeBroadcastIntentFilter());
    }

    private ServiceConnection mLocationServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The name check makes sure the binder comes from LocationService before it is cast.
            if (componentName.getClassName().endsWith("LocationService")) {
                mLocationService = ((LocationService.LocationServiceBinder) iBinder).getService();
                // Binding is asynchronous, so auto-connect can only be tried once the service
                // reference exists.
                checkAutoConnect();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mLocationService = null;
        }
    };

    private void stopLocationService(boolean unbind) {
        Log.d(TAG, "stopLocationService");
        // If the service never bound, nothing is stopped or unbound.
        if (mLocationService != null) {
            stopUpdatingLocation();
            if ( unbind == true ) {
                getActivity().unbindService(mLocationServiceConnection);

                getActivity().stopService(new Intent(getActivity(), LocationService.class));
                mLocationService = null;
            }
        }
    }

    /**
     * Matches only the location update action that mLocationReceiver handles.
     */
    private static IntentFilter makeBroadcastIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("dk.jaldedex.ACTION_LOCATION_UPDATE");
        return filter;
    }

    private void startUpdatingLocation() {
        Log.d(TAG, "startUpdatingLocation");
        if ( mLocationService != null ) {
            mLocationService.startUpdatingLocation();
        }
    }

    private void stopUpdatingLocation() {
        Log.d(TAG, "stopUpdatingLocation");
        if ( mLocationService != null ) {
            mLocationService.stopUpdatingLocation();
        }
    }

    private final BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("dk.jaldedex.ACTION_LOCATION_UPDATE".equals(action)) {
                // The fix travels in the broadcast as a Location parcelable.
                Location location = intent.getParcelableExtra("dk.jaldedex.EXTRA_LOCATION");
                double age = -DateUtils.getTimeIntervalSinceNow(location.getTime());
                Log.d(TAG, "position: " + location.getLatitude() + ", " + location.getLongitude() + " accuracy: " + location.getAccuracy() + " age: " + age);

                // A fix is uploaded only when its age from DateUtils is below 20 and neither
                // coordinate is 0, as in a fix without a position. A latitude of 0.7 is uploaded.
                if ( age < 20.0 && (location.getLatitude() != 0 && location.getLongitude() != 0 ) ) {
                    uploadLocation(location);
                }
                // The end-time check only runs when a start date is set. It stops updates only;
                // mState and the saved flag stay unchanged.
                if (mRaceConfig.getStartDate() != null) {
                    // Are we past the race end time?
                    if (DateUtils.getTimeIntervalSinceNow(mRaceConfig.getEndDate()) < 0) {
                        stopUpdatingLocation();
                    }
                }
            }
        }
    };

    private void uploadLocation(Location location) {
        Log.d(TAG, "uploadLocation");
        // Each accepted fix gets its own task, so uploads for close fixes can overlap.
        new UploadLocationTask().execute(location);
    }

    private class UploadLocationTask extends AsyncTask<Location, Long, Boolean> {

        @Override
        protected Boolean doInBackground(Location... params) {
            Location location = params[0];

            try {
                // isBlueToothActive reads mState from the background thread when the URL is built.
                String locationUrl = mRaceConfig.buildLocationUploadUrl(location,isBlueToothActive());
                Log.d(TAG, "UploadLocation: " + locationUrl);
                URL url = new URL(locationUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Times are in milliseconds: 10 s to read and 15 s to connect.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.connect();

                int responseCode = conn.getResponseCode();
                Log.d(TAG, "UploadLocation response code: " + responseCode);
                // Any status other than 200 falls through and returns false.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();

                    if (is != null) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(is), 8);
                        StringBuilder builder = new StringBuilder();
                        String line = null;
                        while ((line = in.readLine()) != null) {
                            builder.append(line + "\n");
                        }

                        is.close();

                        String reply = builder.toString();
                        Log.d(TAG, "UploadLocation result: " + reply);

                        // The reply is uppercased before the search, so the case of the letters in
                        // the reply does not affect the match.
                        return reply.toUpperCase().contains(kUploadResponce);
                    }
                }
            } catch (Exception e) {
                // Any exception, including a malformed URL or a timeout, is logged and ends as
                // false.
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                Log.d(TAG, "UploadLocation Success");
            } else {
                Log.d(TAG, "UploadLocation Failed");
            }
        }
    }

    private void startBluetoothService(boolean enableServices){
        // The config is passed to the service, and the service is started and bound only if
        // advertising hardware exists; enableServices decides whether Bluetooth may be requested
        // to turn on.
        if ( isBluetoothSupported(enableServices) == true ) {
            Intent bluetoothIntent = new Intent(getActivity(), BluetoothService.class);
            bluetoothIntent.putExtra("arg_race_config", mRaceConfig);
            getActivity().startService(bluetoothIntent);
            getActivity().bindService(bluetoothIntent, mBluetoothServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private ServiceConnection mBluetoothServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            if (componentName.getClassName().endsWith("BluetoothService")) {
                mBluetoothService = ((BluetoothService.BluetoothServiceBinder) iBinder).getService();
                checkAutoConnect();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothService = null;
        }
    };

    private void stopBluetoothService(boolean unbind) {
        if (mBluetoothService != null) {
            // Advertising always stops; the binding is dropped only when unbind is true.
            mBluetoothService.stopAdvertising();

            if ( unbind == true ) {
                getActivity().unbindService(mBluetoothServiceConnection);
                getActivity().stopService(new Intent(getActivity(), BluetoothService.class));
                mBluetoothService = null;
            }
        }
    }

    private boolean isBluetoothEnabled(boolean enable) {
        // Returns true only when the manager and adapter exist and Bluetooth is on. When it is off
        // and enable is true, it launches the system request but still returns false now.
        final BluetoothManager bluetoothManager = (BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        if ( bluetoothManager == null ) {
            return false;
        }

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if ( bluetoothAdapter == null ) {
            return false;
        }

        if ( bluetoothAdapter.isEnabled() == false ) {
            if ( enable == true) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLE);
            }
            return false;
        }

        return true;
    }

    private boolean isBluetoothSupported(boolean enable) {
        // Returns false only when the manager, the adapter or the LE advertiser is missing;
        // otherwise it returns true, even with Bluetooth off or multiple advertisement
        // unsupported.
        final BluetoothManager bluetoothManager = (BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        if ( bluetoothManager == null ) {
            return false;
        }

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if ( bluetoothAdapter == null ) {
            return false;
        }

        if ( bluetoothAdapter.getBluetoothLeAdvertiser() == null ) {
            return false;
        }

        // Unlike isBluetoothEnabled, a disabled adapter does not make this return false; it only
        // may trigger the enable request.
        if ( bluetoothAdapter.isEnabled() == false) {
            if ( enable == true) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLE);
            }
        }

        // Lack of multiple advertisement is only reported with a toast and a log line; it does not
        // change the result.
        if ( bluetoothAdapter.isMultipleAdvertisementSupported() == false ) {
            Toast.makeText(getActivity(), "Multiple advertisement not supported", Toast.LENGTH_LONG).show();
            Log.d(TAG, "isMultipleAdvertisementSupported() -> " + bluetoothAdapter.isMultipleAdvertisementSupported());
        }

        // These adapter capability checks need API 26, so they are logged only on Android O and
        // later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "sLe2MPhySupported() -> " + bluetoothAdapter.isLe2MPhySupported());
            Log.d(TAG, "isLeCodedPhySupported() -> " + bluetoothAdapter.isLeCodedPhySupported());
            Log.d(TAG, "isLeExtendedAdvertisingSupported() -> " + bluetoothAdapter.isLeExtendedAdvertisingSupported());
            Log.d(TAG, "isLePeriodicAdvertisingSupported() -> " + bluetoothAdapter.isLePeriodicAdvertisingSupported());
        }

        return true;
    }

    private boolean isBlueToothActive() {
        // True for the two states in which doConnect started advertising.
        return ( mState == STATUS_STATE_CONNECTED_BLUETOOTH || mState == STATUS_STATE_CONNECTED_BOTH  );
    }

    public void showLogoutDialog() {
        // Logout runs only after the user confirms in this dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Continue Logout?")
                .setMessage("Are you sure you want to leave this event?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Logout", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doLogout();
                    }
                }).show();
    }

    private void doLogout() {
        Log.d(TAG, "Do logout");
        // Disconnecting first clears the saved connected flag, so auto-connect does not fire after
        // logout. The login id is then removed before App.doReset.
        doDisconnect();

        SharedPreferences.Editor editor = App.getAppSharedPreferences().edit();
        editor.remove("pref_login_tid");
        editor.commit();
        App.doReset();
    }
}
