package dk.jaldedex.raceconnect;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One login: the tracker's details (TrackerInfo) joined with its event's (EventInfo). It travels
 * between screens in Intent extras and fragment arguments, and builds the upload URLs.
 */
public class RaceConfig implements Parcelable {
    private static final String CHECKSUM_SALT = "CHECKSUM_SALT_PLACEHOLDER";

    // Tracker
    private String trackerId;
    private int entryId;
    private String firstName;
    private String lastName;
    private int updateInterval;
    private long startDate = -1;
    private long endDate = -1;

    // Event
    private int mode;
    private String eventId;
    private String eventTitle;
    private String serviceUUID;
    private String emergencyPhone;
    private String emergencySms;
    private String emergencyTitle;
    private String emergencyText;
    private String appStoreUrl;
    private boolean ticketScreen;
    private boolean hrmScreen;

    /**
     * Either part may be null: an unknown tracker leaves the tracker id null, an unmatched event
     * leaves the event id null, and validate() then fails.
     */
    public RaceConfig(TrackerInfo tracker, EventInfo event) {
        if (tracker != null) {
            trackerId = tracker.getTrackerId();
            try {
                entryId = Integer.parseInt(tracker.getEntryId().trim());
            } catch (Exception e) {
                entryId = 0;
            }
            firstName = tracker.getFirstName();
            lastName = tracker.getLastName();
            updateInterval = tracker.getUpdateInterval();
            // A date the reply left out or that does not parse stays unknown.
            Date start = tracker.getStartDate();
            Date end = tracker.getEndDate();
            startDate = (start != null) ? start.getTime() : -1;
            endDate = (end != null) ? end.getTime() : -1;
        }
        if (event != null) {
            mode = event.getMode();
            eventId = event.getEventId();
            eventTitle = event.getEventTitle();
            serviceUUID = event.getServiceUUID();
            emergencyPhone = event.getEmergencyPhone();
            emergencySms = event.getEmergencySms();
            emergencyTitle = event.getEmergencyTitle();
            emergencyText = event.getEmergencyText();
            appStoreUrl = event.getAppStoreUrl();
            ticketScreen = event.isTicketScreen();
            hrmScreen = event.isHrmScreen();
        }
    }

    protected RaceConfig(Parcel in) {
        trackerId = in.readString();
        entryId = in.readInt();
        firstName = in.readString();
        lastName = in.readString();
        updateInterval = in.readInt();
        startDate = in.readLong();
        endDate = in.readLong();
        mode = in.readInt();
        eventId = in.readString();
        eventTitle = in.readString();
        serviceUUID = in.readString();
        emergencyPhone = in.readString();
        emergencySms = in.readString();
        emergencyTitle = in.readString();
        emergencyText = in.readString();
        appStoreUrl = in.readString();
        ticketScreen = in.readInt() != 0;
        hrmScreen = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(trackerId);
        dest.writeInt(entryId);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeInt(updateInterval);
        dest.writeLong(startDate);
        dest.writeLong(endDate);
        dest.writeInt(mode);
        dest.writeString(eventId);
        dest.writeString(eventTitle);
        dest.writeString(serviceUUID);
        dest.writeString(emergencyPhone);
        dest.writeString(emergencySms);
        dest.writeString(emergencyTitle);
        dest.writeString(emergencyText);
        dest.writeString(appStoreUrl);
        dest.writeInt(ticketScreen ? 1 : 0);
        dest.writeInt(hrmScreen ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RaceConfig> CREATOR = new Creator<RaceConfig>() {
        @Override
        public RaceConfig createFromParcel(Parcel in) {
            return new RaceConfig(in);
        }

        @Override
        public RaceConfig[] newArray(int size) {
            return new RaceConfig[size];
        }
    };

    /**
     * The screens need a tracker and the event it belongs to, with a title to show.
     */
    public boolean validate() {
        return !StringUtils.isNullOrEmpty(trackerId) && !StringUtils.isNullOrEmpty(eventId)
                && !StringUtils.isNullOrEmpty(eventTitle);
    }

    public String getTrackerId() {
        return trackerId;
    }

    public int getEntryId() {
        return entryId;
    }

    public String getName() {
        String name = ((firstName != null) ? firstName : "") + " " + ((lastName != null) ? lastName : "");
        return name.trim();
    }

    public int getUpdateInterval() {
        return updateInterval;
    }

    public Date getStartDate() {
        return (startDate >= 0) ? new Date(startDate) : null;
    }

    public Date getEndDate() {
        return (endDate >= 0) ? new Date(endDate) : null;
    }

    /**
     * Seconds left until the event's end date; 0 or less once it is over or when it has none.
     */
    public long getTimeToFinish() {
        return DateUtils.getTimeIntervalSinceNow(getEndDate());
    }

    public String getTicketString() {
        return trackerId;
    }

    /** The name the phone advertises over Bluetooth LE for timing. */
    public String getDeviceId() {
        return trackerId;
    }

    public int getMode() {
        return mode;
    }

    public String getEventId() {
        return eventId;
    }

    public String getEventTitle() {
        return eventTitle;
    }

    public String getServiceUUID() {
        return serviceUUID;
    }

    public String getEmergencyPhone() {
        return emergencyPhone;
    }

    public String getEmergencySms() {
        return emergencySms;
    }

    public String getEmergencyTitle() {
        return emergencyTitle;
    }

    public String getEmergencyText() {
        return emergencyText;
    }

    public String getAppStoreUrl() {
        return appStoreUrl;
    }

    public boolean isTicketScreen() {
        return ticketScreen;
    }

    public boolean isHRMScreen() {
        return hrmScreen;
    }

    /**
     * The checksum is MD5 over the salt, the tracker id and the MD5 of the data text, as in the
     * emergency upload.
     */
    private String checksum(String data) {
        return StringUtils.MD5(String.format("%s%s%s", CHECKSUM_SALT, trackerId, StringUtils.MD5(data)));
    }

    /**
     * The emergency upload's parameters (AssistanceFragment) with the runner's heart rate, the
     * phone's battery and beaconid 1 while bluetooth timing is active, 0 otherwise.
     */
    public String buildLocationUploadUrl(Location location, boolean bluetoothActive) {
        String latlon = String.format(Locale.US, "%f,%f", location.getLatitude(), location.getLongitude());
        String trackerTime = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss").format(new Date(location.getTime()));
        return String.format(Locale.US, "%strackerid=%s&eventid=%s&entryid=%d&gps=%s&accuracy=%.0f&altitude=%.0f&bearing=%.2f&speed=%.2f&heartrate=%d&epoch=%d&trackertime=%s&battery=%.0f&beaconid=%s&checksum=%s",
                FIRConfig.getStringValue("RC_UPLOAD_URL"), trackerId, eventId, entryId, latlon, location.getAccuracy(), location.getAltitude(), location.getBearing(), (location.getSpeed() * 3.6f), App.getheartRate(), (location.getTime() / 1000), trackerTime, App.getBattery(), bluetoothActive ? "1" : "0", checksum(latlon));
    }

    /**
     * One closed distance of a race session: its total distance in metres and race time in
     * seconds, with the checksum taken over "distance,racetime".
     */
    public String buildDistanceUploadUrl(RaceDistance distance) {
        String data = String.format(Locale.US, "%.0f,%.0f", distance.getTotalDistance(), distance.getRaceTime());
        return String.format(Locale.US, "%strackerid=%s&eventid=%s&entryid=%d&sessionid=%d&distance=%.0f&racetime=%.0f&checksum=%s",
                FIRConfig.getStringValue("RC_UPLOAD_URL"), trackerId, eventId, entryId, distance.getSessionId(), distance.getTotalDistance(), distance.getRaceTime(), checksum(data));
    }
}
