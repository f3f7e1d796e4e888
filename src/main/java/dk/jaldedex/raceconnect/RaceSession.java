/*
 * Tracks one race run as a list of segments; each resume adds a segment that carries the running
 * time and distance forward, so the last segment holds the totals shown. Location fixes go into
 * the last segment, and pending distances are sent one at a time by a background HTTP GET. Two
 * repeating timers drive the uploads: the retry timer clears error marks and restarts the upload
 * timer while work remains, and the upload timer tries the next pending distance on each tick. The
 * retry timer stops only when nothing is pending and the session is no longer active.
 */
package dk.jaldedex.raceconnect;

import android.location.Location;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class RaceSession {
    
    private static String TAG = "RaceSession";

    /**
     * Both pace bounds are exclusive, so a computed pace equal to either value is reported as 0.
     */
    private final int kMinPace = FIRConfig.getIntValue("RC_MIN_PACE");
    private final int kMaxPace = FIRConfig.getIntValue("RC_MAX_PACE");
    /**
     * Both intervals are in seconds; the timers multiply them by 1000 to get milliseconds.
     */
    private final int kRetryInterval = FIRConfig.getIntValue("RC_RETRY_INTERVAL");
    private final int kUploadInterval = FIRConfig.getIntValue("RC_UPLOAD_INTERVAL");
    /**
     * The reply body is upper-cased before the search, so this value matches only if it has no
     * lower-case letters.
     */
    private final String kUploadResponce = FIRConfig.getStringValue("RC_UPLOAD_RESPONCE");

    // Session state and data
    private static int nextSessionId = 1;

    private static final int STATE_ACTIVE = 0;
    private static final int STATE_PAUSED = 1;
    private static final int STATE_CLOSED = 2;

    private int sessionId;
    private int status;

    /**
     * Kept oldest first; the constructor adds the first entry, so the list is not empty after
     * construction.
     */
    private List<RaceSegment> segments;

    private RaceConfig raceConfig;

    private CountDownTimer retryTimer = null;
    private CountDownTimer uploadTimer = null;

    /**
     * Starts active with a first segment at zero time and zero distance, then starts the retry
     * timer and tries any pending upload at once. The static counter gives each new session the
     * next id.
     */
    public RaceSession(RaceConfig rc, Location location) {
        Log.d(TAG, "RaceSession Create");

        segments = new ArrayList<RaceSegment>();

        this.raceConfig = rc;

        sessionId = nextSessionId;
        status = STATE_ACTIVE;

        segments.add(new RaceSegment(sessionId, 0,0, location));
        nextSessionId++;

        startRetryTimer();
        checkPendingUploads();
    }

    private RaceSegment getLastRaceSegment() {
        // Null only for an empty list, which the constructor prevents, though callers still check
        // for it.
        return (segments.size() > 0) ? segments.get(segments.size() - 1) : null;
    }

    private double getRaceTime() {
        RaceSegment segment = getLastRaceSegment();
        return (segment != null) ? segment.getRaceTime() : 0;
    }

    public String getRaceTimeName() {
        // Adding 0.5 before the int cast rounds to the nearest second, e.g. 89.6 s becomes 90 and
        // shows as 1:30.
        return time((int)(getRaceTime()+0.5));
    }

    private double getTotalDistance() {
        RaceSegment segment = getLastRaceSegment();
        return (segment != null) ? segment.getTotalDistance() : 0;
    }

    public String getDistanceName() {
        double totalDistance = getTotalDistance();
        // Truncates to tenths of a kilometre rather than rounding: 12345 m gives floor(123.45) =
        // 123, then 12.3.
        return String.format("%.01f", (Math.floor(totalDistance / 100) / 10));
    }

    private double getPace() {
        RaceSegment segment = getLastRaceSegment();
        if (segment == null) return 0;

        RaceDistance raceDistance = segment.getLastRaceDistance();
        if (raceDistance == null) return 0;

        if (raceDistance.getTotalDistance() > 0) {
            // Seconds per kilometre from the last recorded distance, e.g. 300 s over 1000 m gives
            // 300, shown as 5:00 if it lies inside the bounds.
            double pace = ((raceDistance.getRaceTime() * 1000) / raceDistance.getTotalDistance());
            if (pace > kMinPace && pace < kMaxPace) {
                return pace;
            }
        }
        return 0;
    }

    public String getPaceName() {
        return time((int)(getPace()+0.5));
    }

    private double getSpeed() {
        RaceSegment segment = getLastRaceSegment();
        if (segment == null) return 0;

        // Speed is only shown when the pace is in range, so an out-of-range reading shows 0 for
        // both.
        double pace = getPace();
        if (pace == 0) return 0;

        RaceDistance raceDistance = segment.getLastRaceDistance();
        if (raceDistance == null) return 0;

        if (raceDistance.getRaceTime() > 0) {
            // Converts metres per second to km/h: 1000 m in 300 s gives 3.6 * 1000 / 300 = 12.0.
            return (3.6 * raceDistance.getTotalDistance()) / raceDistance.getRaceTime();
        }
        return 0;
    }

    public String getSpeedName() {
        return String.format("%.01f", getSpeed());
    }

    private double getUploadedDistance() {
        double uploadedDistance = 0;
        // Sums over every segment, while time and distance come from the last segment alone.
        for (RaceSegment segment : segments) {
            uploadedDistance += segment.getUploadedDistance();
        }
        return uploadedDistance;
    }

    public String getUploadedDistanceName() {
        double distance = getUploadedDistance();
        // For example 9999 m gives (int)99.99 = 99, then 9.9.
        distance = (int)(distance / 100) / (double)10;   // Truncate to 0.1 km
        return String.format("%.01f", distance);
    }

    public boolean isClosed() {
        return status == STATE_CLOSED;
    }


    public boolean hasPendingUploads() {
        // Scans from the newest segment back and stops at the first one with pending work.
        for (int i=segments.size()-1;i >= 0;i--) {
            RaceSegment segment = segments.get(i);
            if (segment.hasPendingUploads()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPendingUploadsOrErrors() {
        for (int i=segments.size()-1;i >= 0;i--) {
            RaceSegment segment = segments.get(i);
            if (segment.hasPendingUploadsOrErrors()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Under an hour gives m:ss, e.g. 125 gives 2:05; an hour or more gives h:mm:ss, e.g. 3725
     * gives 1:02:05.
     */
    private String time(int timeInSeconds) {
        if (timeInSeconds < 3600) {
            return String.format("%d:%02d", timeInSeconds / 60, timeInSeconds % 60);
        } else {
            return String.format("%d:%02d:%02d", timeInSeconds / 3600, (timeInSeconds % 3600) / 60, timeInSeconds % 60);
        }
    }


    public void addLocation(Location location) {
        Log.d(TAG, "addLocation");
        RaceSegment segment = getLastRaceSegment();
        if (segment != null) {
            // Tries one upload at once, then starts the upload timer if work is still left;
            // starting it cancels and replaces any running upload timer, so each such fix restarts
            // its countdown.
            segment.addLocation(location);
            checkPendingUploads();
            if (hasPendingUploads()) {
                startUploadTimer();
            }
        }
    }


    public void pause(Location location) {
        Log.d(TAG, "RaceSession Pause: session: " + sessionId + " raceTime: " + getRaceTime() + " totalDistance: " + getTotalDistance() );

        RaceSegment segment = getLastRaceSegment();
        if (segment != null) {
            segment.close(location);
        }

        // The status must change before retryTimerAction, since that call stops the retry timer
        // only when nothing is pending and the session is not active.
        status = STATE_PAUSED;

        retryTimerAction();
        checkPendingUploads();
    }

    public void resume(Location location) {
        Log.d(TAG, "RaceSession Resume: session: " + sessionId + " raceTime: " + getRaceTime() + " totalDistance: " + getTotalDistance() );

        RaceSegment segment = getLastRaceSegment();
        if (segment != null) {
            // The new segment starts from the previous totals, so time and distance keep counting
            // across the pause instead of restarting at zero.
            RaceSegment nextSegment = new RaceSegment(sessionId, segment.getRaceTime(), segment.getTotalDistance(), location);
            segments.add(nextSegment);
        } else {
            RaceSegment nextSegment = new RaceSegment(sessionId, 0,0, location);
            segments.add(nextSegment);
        }

        status = STATE_ACTIVE;

        // Restarts the retry timer, which a pause with nothing pending will have stopped.
        startRetryTimer();
        checkPendingUploads();
    }

    public void close(Location location) {
        // A session closed while active ends its last segment first, as pause does.
        RaceSegment segment = getLastRaceSegment();
        if (status == STATE_ACTIVE && segment != null) {
            segment.close(location);
        }
        status = STATE_CLOSED;
        // A final pass: with nothing pending both timers stop now; otherwise uploads go on until a
        // later pass finds none left.
        retryTimerAction();

        Log.d(TAG, "RaceSession Close: session: " + sessionId + " raceTime: " + getRaceTime() + " totalDistance: " + getTotalDistance() );
    }



    private void clearRetryTimer() {
        if (retryTimer != null) {
            Log.d(TAG, "clearRetryTimer");
            retryTimer.cancel();
            retryTimer = null;
        }
    }

    private void startRetryTimer() {
        // Cancels any earlier timer first so only one retry timer runs at a time.
        clearRetryTimer();
        Log.d(TAG, "startRetryTimer");
        // A Long.MAX_VALUE duration does not run out in practice, so the timer acts as a repeating
        // tick every kRetryInterval seconds and onFinish stays empty.
        retryTimer = new CountDownTimer(Long.MAX_VALUE, kRetryInterval * 1000) {
            public void onTick(long millisUntilFinished) {
                retryTimerAction();
            }

            public void onFinish() {
            }
        }.start();
    }

    /**
     * Called on each retry tick and by pause and close. Error marks are cleared on every segment
     * before the check; then either uploads continue, or the upload timer stops and, once the
     * session is not active, the retry timer stops too.
     */
    public void retryTimerAction() {
        Log.d(TAG, "retryTimerAction");
        for (RaceSegment segment : segments) {
            segment.resetErrors();
        }

        if (hasPendingUploads()) {
            startUploadTimer();
            // Sends one distance straight away rather than waiting a full upload interval.
            checkPendingUploads();
        } else {
            clearUploadTimer();
            if (status != STATE_ACTIVE) {
                clearRetryTimer();
            }
        }
    }


    private void clearUploadTimer() {
        if (uploadTimer != null) {
            Log.d(TAG, "clearUploadTimer");
            uploadTimer.cancel();
            uploadTimer = null;
        }
    }

    private void startUploadTimer() {
        clearUploadTimer();
        Log.d(TAG, "startUploadTimer");
        // Same open-ended timer pattern as the retry timer, ticking every kUploadInterval seconds.
        uploadTimer = new CountDownTimer(Long.MAX_VALUE, kUploadInterval * 1000) {
            public void onTick(long millisUntilFinished) {
                Log.d(TAG, "startUploadTimer - onTick");
                checkPendingUploads();
            }

            public void onFinish() {
            }
        }.start();
    }

    private void checkPendingUploads() {
        Log.d(TAG, "checkPendingUploads");
        // Walks from the newest segment back, so a recent segment's distances go before older
        // leftovers.
        for (int i=segments.size()-1;i >= 0;i--) {
            RaceSegment segment = segments.get(i);
            RaceDistance pendingUpload = segment.getPendingUpload();
            if (pendingUpload != null) {
                upload(pendingUpload);
                return;     // Only 1 upload pr. tick
            }
        }
    }


    private void upload(RaceDistance distance) {

        Log.d(TAG, "Upload distance: "+ " sessionId: " + distance.getSessionId() + " distance: " + distance.getTotalDistance() + " time: " + distance.getRaceTime());

        // Without a network the distance is left unmarked, so a later tick picks it again.
        if (App.isNetworkAvailable()) {
            // Marked on the calling thread before the task starts; the task later sets it to
            // uploaded or to error.
            distance.setUploading();
            new UploadDistance().execute(distance);
        } else {
            Log.d(TAG, "Upload distance failed: No network");
        }
    }

    /**
     * Runs the HTTP request off the main thread; doInBackground returns whether the reply
     * contained kUploadResponce, and that flag is only logged.
     */
    private class UploadDistance extends AsyncTask<RaceDistance, Long, Boolean> {

        @Override
        protected Boolean doInBackground(RaceDistance... raceDistances) {
            RaceDistance raceDistance = raceDistances[0];
            try {
                String urlString = raceConfig.buildDistanceUploadUrl(raceDistance);

                Log.d(TAG, "UploadDistance: " + urlString);

                // -- create a HttpURLConnection to access the URL
                HttpURLConnection urlConnection = (HttpURLConnection) (new URL(urlString)
                        .openConnection());
                // A timeout throws, lands in the catch below and marks the distance as an error.
                urlConnection.setReadTimeout(15000 /* milliseconds */);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);

                urlConnection.setUseCaches(false);

                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();

                Log.d(TAG, "UploadDistance response code: " + responseCode);

                // A non-200 status marks an error, so the retry timer tries the distance again.
                if(responseCode != HttpURLConnection.HTTP_OK) {
                    raceDistance.setUploadError();
                    return false;
                }

                InputStream in = urlConnection.getInputStream();
                if (in != null) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(in), 8);
                    StringBuilder response = new StringBuilder();

                    String line;
                    while ((line = rd.readLine()) != null) {
                        response.append(line + "\n");

                    }
                    in.close();
                    String data = response.toString();

                    Log.d(TAG, "UploadDistance result: " + data);

                    // The distance counts as uploaded once a 200 reply body is read; whether it
                    // holds kUploadResponce only changes the logged result.
                    raceDistance.setUploaded();
                    return data.toUpperCase().contains(kUploadResponce);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Reached after an exception or a null stream, both of which mark the distance as
            // failed.
            raceDistance.setUploadError();
            return false;
        }

        /**
         * Runs on the main thread after doInBackground; it only logs and changes no state.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                Log.d(TAG, "UploadDistance Success");
            } else {
                Log.d(TAG, "UploadDistance Failed");
            }
        }

    }

}
