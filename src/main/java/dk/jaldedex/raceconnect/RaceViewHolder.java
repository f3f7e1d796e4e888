/*
 * Binds the race screen's widgets once from a root view and then refreshes them from three
 * sources: the race config for the title lines, the session and latest location for live figures
 * and GPS quality, and an integer race state for which buttons show. Callers choose which update
 * overload to call and when, and clear resets only the four figure fields.
 */
package dk.jaldedex.raceconnect;

import android.location.Location;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class RaceViewHolder {

    private final double kMinGpsAccuracy = FIRConfig.getDoubleValue("RC_MIN_GPS_ACCURACY"); // Upper limit for min GPS accuracy - limit for "ok"
    private final double kGoodGpsAccuracy = FIRConfig.getDoubleValue("RC_GOOD_GPS_ACCURACY"); // Upper limit for good GPS accuracy
    private final double kBestGpsAccuracy = FIRConfig.getDoubleValue("RC_BEST_GPS_ACCURACY"); // Upper limit for best GPS accuracy
    private final boolean kShowUploadStatus = FIRConfig.getBooleanValue("RC_UPLOAD_STATUS"); // Show upload status in UI

    private TextView event;
    private TextView name;
    private TextView time;
    private TextView distance;
    private TextView pace;
    private TextView speed;

    private TextView uploadStatusLabel;

    private TextView gpsStatusLabel;
    private ImageView statusImage;


    public Button startButton;
    public Button stopButton;
    public Button resumeButton;
    public Button finishButton;

    public RaceViewHolder(View rootView) {

        event = rootView.findViewById(R.id.event_label);
        name = rootView.findViewById(R.id.name_label);

        time = rootView.findViewById(R.id.time_value);
        distance = rootView.findViewById(R.id.distance_value);
        pace = rootView.findViewById(R.id.pace_value);
        speed = rootView.findViewById(R.id.speed_value);

        uploadStatusLabel = rootView.findViewById(R.id.upload_status_label);

        gpsStatusLabel = rootView.findViewById(R.id.gps_status_label);

        statusImage = rootView.findViewById(R.id.status_image);

        startButton = rootView.findViewById(R.id.start_button);
        stopButton = rootView.findViewById(R.id.stop_button);

        resumeButton = rootView.findViewById(R.id.resume_button);
        finishButton = rootView.findViewById(R.id.finish_button);

    }

    /**
     * Resets only the figure texts; labels, GPS status and buttons keep their current state.
     */
    public void clear() {

        time.setText("0:00");
        distance.setText("0.0");
        pace.setText("0:00");
        speed.setText("0.00");

    }

    public void update(RaceConfig rc) {
        event.setText(rc.getEventTitle());
        name.setText(rc.getName());
    }

    public void update(RaceSession session, Location location) {

        // A null session skips the figures, but the GPS part below still runs.
        if (session != null) {
            time.setText(session.getRaceTimeName());
            distance.setText(session.getDistanceName());
            pace.setText(session.getPaceName());
            speed.setText(session.getSpeedName());

            // The upload line shows while the session is open, and after close only while uploads
            // or errors remain; with the config flag off it stays hidden.
            if (kShowUploadStatus && ((session.isClosed() == false) || (session.hasPendingUploadsOrErrors() == true))) {
                uploadStatusLabel.setText(String.format("Uploaded: %s of %s km", session.getUploadedDistanceName(), session.getDistanceName()));
                uploadStatusLabel.setVisibility(View.VISIBLE);
            } else {
                uploadStatusLabel.setVisibility(View.INVISIBLE);
            }
        }

        // A location without an accuracy value is treated like no location and shows GPS Off.
        if (location != null && location.hasAccuracy()) {
            double accuracy = location.getAccuracy();
            // Accuracy is a radius in metres, so smaller is better and thresholds are tested from
            // best to worst; with thresholds of 5, 10 and 20, a reading of 8 fails the first test
            // and shows Good.
            if (accuracy <= kBestGpsAccuracy) {
                gpsStatusLabel.setText("[ Very Good ]");
                statusImage.setImageResource(R.drawable.signal_4);
            } else if (accuracy <= kGoodGpsAccuracy) {
                gpsStatusLabel.setText("[ Good ]");
                statusImage.setImageResource(R.drawable.signal_3);
            } else if (accuracy <= kMinGpsAccuracy) {
                gpsStatusLabel.setText("[ Acceptable ]");
                statusImage.setImageResource(R.drawable.signal_2);
            } else {
                gpsStatusLabel.setText("[ Poor ]");
                statusImage.setImageResource(R.drawable.signal_1);
            }
        } else {
            gpsStatusLabel.setText("[ GPS Off ]");
            statusImage.setImageResource(R.drawable.signal_0);
        }

    }

    public void update(int status) {
        // Disconnected and connected share the Start-only layout; a status outside these four
        // cases leaves the buttons as they were.
        switch (status) {
            case RaceFragment.RACE_STATE_DISCONNECTED:
            case RaceFragment.RACE_STATE_CONNECTED:
                startButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.INVISIBLE);
                resumeButton.setVisibility(View.INVISIBLE);
                finishButton.setVisibility(View.INVISIBLE);
                break;
            case RaceFragment.RACE_STATE_TRACKING:
                startButton.setVisibility(View.INVISIBLE);
                stopButton.setVisibility(View.VISIBLE);
                resumeButton.setVisibility(View.INVISIBLE);
                finishButton.setVisibility(View.INVISIBLE);
                break;
            case RaceFragment.RACE_STATE_PAUSED:
                startButton.setVisibility(View.INVISIBLE);
                stopButton.setVisibility(View.INVISIBLE);
                resumeButton.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.VISIBLE);
                break;
        }
    }
}
