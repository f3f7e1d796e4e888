/*
 * Shows a race's emergency title and text with two actions, phone call and SMS, taken from the
 * RaceConfig passed as a fragment argument. Each action first opens the system dialer or messaging
 * app for the configured number. It then reads the last known device location and, if there is
 * one, sends a GET request carrying the position, battery level, tracker ids, a checksum and a tag
 * saying which action was used. The upload runs in an AsyncTask, and its result is only logged.
 */
package dk.jaldedex.raceconnect;

import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AssistanceFragment extends Fragment {
    private static String TAG = "AssistanceFragment";
    private static final String ARG_RACE_CONFIG = "arg_race_config";

    // UI
    private TextView mTitleLabel;
    private TextView mDetailLabel;
    private View mPhoneCallView;
    private View mMessageView;

    // DATA
    private RaceConfig mRaceConfig;
    private FusedLocationProviderClient mFusedLocationClient;

    public AssistanceFragment() {
        // Required empty public constructor
    }

    /**
     * The config travels as a Parcelable in the arguments bundle, so it survives fragment
     * recreation; onCreate reads it back.
     */
    public static AssistanceFragment newInstance(RaceConfig raceConfig) {
        AssistanceFragment fragment = new AssistanceFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_RACE_CONFIG, raceConfig);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // With no config, onCreateView skips view binding, and updateView does nothing.
            mRaceConfig = getArguments().getParcelable(ARG_RACE_CONFIG);
        }
        // Created with the host activity, so the fragment must be attached before onCreate.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_assistance, container, false);

        if (mRaceConfig != null) {
            mTitleLabel = view.findViewById(R.id.title_label);
            mDetailLabel = view.findViewById(R.id.detail_label);
            mPhoneCallView = view.findViewById(R.id.phone_call_view);
            mMessageView = view.findViewById(R.id.message_view);
            // The label and view fields must be bound before this call, because updateView writes
            // to them directly.
            updateView();
        }

        return view;
    }

    private void updateView() {
        if (mRaceConfig != null) {
            mTitleLabel.setText(mRaceConfig.getEmergencyTitle());
            mDetailLabel.setText(mRaceConfig.getEmergencyText());
            mPhoneCallView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    makePhoneCall();
                }
            });
            mMessageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMessage();
                }
            });
        }
    }

    private void makePhoneCall() {
        Log.d(TAG, "makePhoneCall");
        // ACTION_VIEW on a tel: URI opens the dialer with the number filled in rather than placing
        // the call, and the location report below is sent whether or not the user dials.
        Uri number = Uri.parse("tel:"+mRaceConfig.getEmergencyPhone());
        if (number != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, number);
            startActivity(intent);
        }
        // TRACK EMERGENCY
        sendEmergencyLocation("call");
    }

    private void sendMessage() {
        Log.d(TAG, "sendMessage");
        // The sms scheme takes the configured SMS number as the recipient; no message body is
        // filled in.
        Uri number = Uri.fromParts("sms", mRaceConfig.getEmergencySms(), null);
        if (number != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, number);
            startActivity(intent);
        }
        // TRACK EMERGENCY
        sendEmergencyLocation("sms");
    }

    private void sendEmergencyLocation(String emergencyTag) {
        // GET LOCATION INFO AND UPLOAD TO LIVE - WITH AN EMERGENCY MARKER
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            uploadLocationData(location, emergencyTag);
                        } else {
                            Log.d(TAG, "No location");
                        }
                    }
                });
    }

    private void uploadLocationData(Location location, String emergencyTag) {
        Log.d(TAG, "uploadLocationData");

        // BATTERY LEVEL
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver only reads the sticky battery broadcast, so nothing needs to be
        // unregistered.
        Intent intent = getActivity().registerReceiver(null, ifilter);
        float batteryLevel = 0;
        if (intent != null) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // For example, level 80 and scale 100 give 80, which the URL prints with no decimals.
            batteryLevel = (float) level * 100 / (float) scale;
        }

        // Locale.US keeps a dot as the decimal separator, so the comma between latitude and
        // longitude is the only comma in the value.
        String latlon = String.format(Locale.US, "%f,%f", location.getLatitude(), location.getLongitude());
        // Checksum is the MD5 of a fixed salt, the tracker id and the MD5 of the same latlon text
        // sent in the gps parameter, so both have to use identical formatting.
        String strChecksum = StringUtils.MD5(String.format("%s%s%s", "CHECKSUM_SALT_PLACEHOLDER", mRaceConfig.getTrackerId(), StringUtils.MD5(latlon)));

        int heartrate = 0;
        try {
            // The base URL from remote config is followed directly by "trackerid=", so it has to
            // end with its own query separator. Speed is converted from m/s to km/h (5 m/s gives
            // 18.00), epoch is the fix time in whole seconds, and heartrate and beaconid are
            // always sent as 0.
            final String strLIVEURL = String.format(Locale.US, "%strackerid=%s&eventid=%s&entryid=%d&gps=%s&accuracy=%.0f&altitude=%.0f&bearing=%.2f&speed=%.2f&heartrate=%d&epoch=%d&trackertime=%s&battery=%.0f&beaconid=%s&emergency=%s&checksum=%s",
                    FIRConfig.getStringValue("RC_UPLOAD_URL"), mRaceConfig.getTrackerId(), mRaceConfig.getEventId(), mRaceConfig.getEntryId(), latlon, location.getAccuracy(), location.getAltitude(), location.getBearing(), (location.getSpeed() * 3.6f), heartrate, (location.getTime() / 1000), getDateName(location.getTime()), batteryLevel, "0", emergencyTag, strChecksum);
            // The request runs on a background thread, and this method returns before it finishes.
            new UploadGpsTask().execute(strLIVEURL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getDateName(long time) {
        Date date = new Date(time);
        // The pattern contains a literal "%20", so the date and time come out already URL-encoded
        // with a space between them, in the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss");
        return simpleDateFormat.format(date);
    }

    /**
     * Sends one GET request for the URL in the first parameter and reports success only for HTTP
     * 200.
     */
    private class UploadGpsTask extends AsyncTask<String, Long, Boolean> {
        @Override
        protected Boolean doInBackground(String... _params) {
            int response = 0;

            try {
                URL url = new URL(_params[0]);

                Log.d(TAG, "Uploading: " + _params[0]);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setUseCaches(true);
                // Starts the query
                conn.connect();
                response = conn.getResponseCode();
                Log.d(TAG, "The response is: " + response);
                // Any other status code, or an exception from connecting or reading, ends in
                // false.
                if (response == HttpURLConnection.HTTP_OK) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success != null && success == true) {
                Log.d(TAG, "Upload GPS data success");

            } else {
                Log.d(TAG, "Upload GPS data failed");
            }
        }
    }
}
