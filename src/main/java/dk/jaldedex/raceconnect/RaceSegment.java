/*
 * Tracks one stretch of a race session from creation until close, keeping elapsed race time and an
 * ordered list of RaceDistance chunks. The constructor adds a closed zero-length marker followed
 * by an active chunk. addLocation extends the last chunk and opens a new one each time the running
 * total crosses a multiple of kUploadDistance. The upload queries scan these chunks, and close
 * freezes the time and closes the last chunk.
 */
package dk.jaldedex.raceconnect;

import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps track of a race segment by its total time and a list of distances.
 */

public class RaceSegment {
    private static String TAG = "RaceSegment";
    /**
     * Chunk length used to split distance into upload units; it is read per segment from
     * FIRConfig.
     */
    private final double kUploadDistance;

    private int sessionId;
    private Date startDate;
    private Date stopDate;
    /**
     * Race time in seconds already used before this segment began; getRaceTime adds the elapsed
     * time to it.
     */
    private double startTime;
    private List<RaceDistance> distances;

    public RaceSegment(int sessionId, double raceTime, double totalDistance, Location location) {
        kUploadDistance = FIRConfig.getDoubleValue("RC_UPLOAD_DISTANCE");
        distances = new ArrayList<RaceDistance>();

        Log.d(TAG, "RaceSegment Create: session: " + sessionId + " startTime: " + raceTime + " startDistance: " + totalDistance);

        this.sessionId = sessionId;
        // Wall-clock base for elapsed time, taken from App.getTrueTime.
        this.startDate = App.getTrueTime();
        this.startTime = raceTime;
        // add event that this is unpaused - will be finished by pause
        RaceDistance distance = new RaceDistance(sessionId, raceTime, totalDistance, location);
        distances.add(distance);
        // Closing the marker at once leaves the list with at least two entries after construction.
        distance.close();
        // add distance that will be active until pause
        distances.add(new RaceDistance(sessionId, raceTime, totalDistance , location));
    }

    public double getRaceTime() {
        if (stopDate != null) {
            // Example: startTime 120 with 30000 ms between start and stop gives 120 + 30 = 150
            // seconds.
            return startTime + (stopDate.getTime() - startDate.getTime()) / 1000.0;
        }
        return startTime + (App.getTrueTime().getTime() - startDate.getTime()) / 1000.0;

    }

    public double getTotalDistance() {
        if (distances.size() > 0) {
            // Chunks are contiguous, so the last chunk's total is the running total for the whole
            // segment.
            return distances.get(distances.size()-1).getTotalDistance();
        }
        return 0;
    }

    public RaceDistance getLastRaceDistance() {
        if (distances.size() > 0) {
            return distances.get(distances.size() - 1);
        }
        return null;
    }

    public boolean hasPendingUploads() {
        // Scans down to 0 like getPendingUpload, so the start marker is checked too.
        for (int idx = distances.size() - 1; idx >= 0; idx--) {
            RaceDistance distance = distances.get(idx);
            if (distance.isPendingUpload()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPendingUploadsOrErrors() {
        for (int idx = distances.size() - 1; idx >= 0; idx--) {
            RaceDistance distance = distances.get(idx);
            if (distance.isPendingUploadOrError()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums only the growth of uploaded chunks and skips the first entry. Example: totals [0
     * marker, 100, 150] with the last two uploaded give (100-0)+(150-100) = 150.
     */
    public double getUploadedDistance() {
        RaceDistance prevEvent = null;
        double uploaded = 0;
        for (RaceDistance raceDistance : distances) {
            if (prevEvent != null) {
                if (raceDistance.isUploaded()) {
                    uploaded += (raceDistance.getTotalDistance() - prevEvent.getTotalDistance());
                }
            }
            prevEvent = raceDistance;
        }
        return uploaded;
    }

    public void addLocation(Location location) {
        // add to last active distance
        RaceDistance lastDistance = getLastRaceDistance();
        if (lastDistance != null) {
            // The chunk is updated before the split check so that the new total decides the split.
            lastDistance.update(location, getRaceTime());
            // check if we need to add to a new distance
            int lastDistanceSeg = (int) (lastDistance.getTotalDistance() / kUploadDistance);
            int startDistanceSeg = (int) (lastDistance.getStartDistance() / kUploadDistance);
            if (lastDistanceSeg > startDistanceSeg) {
                lastDistance.close();
                // add to distance list so we get all events upload to the same segment
                RaceDistance newDistance = new RaceDistance(sessionId, getRaceTime(), lastDistance.getTotalDistance(), location);
                distances.add(newDistance);
            }
        }
    }

    public void close(Location location) {
        // Setting stopDate first freezes getRaceTime for the final update and for every later
        // call.
        stopDate = App.getTrueTime();
        RaceDistance lastDistance = getLastRaceDistance();
        if (lastDistance != null) {
            lastDistance.update(location, getRaceTime());
            lastDistance.close();
        }
        Log.d(TAG, "RaceSegment Close: session: " + sessionId + " raceTime: " + getRaceTime() + " totalDistance: " + getTotalDistance());
    }

    public void resetErrors() {
        for (RaceDistance distance : distances) {
            distance.resetErrors();
        }
    }

    public RaceDistance getPendingUpload() {
        // Scans newest first, so the most recent pending chunk is returned.
        for (int idx = distances.size() - 1; idx >= 0; idx--) {
            RaceDistance distance = distances.get(idx);
            if (distance.isPendingUpload()) {
                return distance;
            }
        }
        return null;
    }
}
