package dk.jaldedex.raceconnect;

import android.location.Location;

/**
 * One stretch of a race session, from a start distance and race time. It grows with each location
 * by the distance from the previous one until it is closed; closed, it waits for upload.
 */
public class RaceDistance {
    private static final int STATE_ACTIVE = 0;
    private static final int STATE_PENDING = 1;
    private static final int STATE_UPLOADING = 2;
    private static final int STATE_UPLOADED = 3;
    private static final int STATE_ERROR = 4;

    private final int sessionId;
    private final double startDistance;
    private volatile double totalDistance;
    private volatile double raceTime;
    private Location lastLocation;
    private volatile int state = STATE_ACTIVE;

    public RaceDistance(int sessionId, double raceTime, double totalDistance, Location location) {
        this.sessionId = sessionId;
        this.raceTime = raceTime;
        this.startDistance = totalDistance;
        this.totalDistance = totalDistance;
        this.lastLocation = location;
    }

    public void update(Location location, double raceTime) {
        if (location != null) {
            if (lastLocation != null) {
                totalDistance += lastLocation.distanceTo(location);
            }
            lastLocation = location;
        }
        this.raceTime = raceTime;
    }

    /** Ends the stretch; it is then pending upload. */
    public void close() {
        state = STATE_PENDING;
    }

    public int getSessionId() {
        return sessionId;
    }

    public double getStartDistance() {
        return startDistance;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public double getRaceTime() {
        return raceTime;
    }

    public boolean isPendingUpload() {
        return state == STATE_PENDING;
    }

    public boolean isPendingUploadOrError() {
        return state == STATE_PENDING || state == STATE_ERROR;
    }

    public boolean isUploaded() {
        return state == STATE_UPLOADED;
    }

    public void setUploading() {
        state = STATE_UPLOADING;
    }

    public void setUploaded() {
        state = STATE_UPLOADED;
    }

    public void setUploadError() {
        state = STATE_ERROR;
    }

    /** A failed upload becomes pending again. */
    public void resetErrors() {
        if (state == STATE_ERROR) {
            state = STATE_PENDING;
        }
    }
}
