package dk.jaldedex.raceconnect;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

/**
 * Logs a tracker in: asks the tracker-auth URL for the tracker and the event list for the event
 * whose tracker-id prefix it matches, and joins both into a RaceConfig. An unknown tracker or a
 * failed request gives null, and getErrorMessage then holds the reply's Error text if it had one.
 */
public class RaceConfigLoader extends CachingLoader<RaceConfig> {
    private static String TAG = RaceConfigLoader.class.getSimpleName();

    private final String mTrackerPrefix;
    private final String mTrackerNumber;
    private final String mDeviceToken;
    private volatile String mErrorMessage;

    public RaceConfigLoader(Context context, String trackerPrefix, String trackerNumber, String deviceToken) {
        super(context);
        mTrackerPrefix = trackerPrefix;
        mTrackerNumber = trackerNumber;
        mDeviceToken = deviceToken;
    }

    @Override
    public RaceConfig loadInBackground() {
        String authUrl = FIRConfig.getStringValue(FIRConfig.RC_TRACKER_AUTH_URL_KEY) + "prefix=" + Uri.encode(mTrackerPrefix)
                + "&tracker=" + Uri.encode(mTrackerNumber) + "&token=" + Uri.encode(mDeviceToken);
        Log.d(TAG, "Loading: " + authUrl);
        TrackerAuthXMLHandler trackerHandler = new TrackerAuthXMLHandler();
        boolean parsed = trackerHandler.parse(authUrl);
        mErrorMessage = trackerHandler.getErrorMessage();
        if (!parsed) {
            return null;
        }
        TrackerInfo tracker = trackerHandler.getTrackerInfo();
        if (tracker == null || tracker.getTrackerId() == null) {
            return null;
        }

        EventInfoXMLHandler eventHandler = new EventInfoXMLHandler();
        if (!eventHandler.parse(FIRConfig.getStringValue(FIRConfig.RC_EVENTLIST_URL_KEY))) {
            return null;
        }
        return new RaceConfig(tracker, eventHandler.getEvent(tracker.getTrackerId()));
    }

    /** Why the last login was refused, as the reply's Error said; null when it said nothing. */
    public String getErrorMessage() {
        return mErrorMessage;
    }
}
