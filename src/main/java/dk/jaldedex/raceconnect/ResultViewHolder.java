/*
 * Shows a race summary on the result screen through six TextViews looked up once from a root view.
 * One update overload fills the event title and runner name from a RaceConfig. The other fills
 * time, distance, pace and speed from a ResultInfo, so either half can be refreshed without
 * touching the other's labels.
 */
package dk.jaldedex.raceconnect;

import android.view.View;
import android.widget.TextView;

/**
 * The result screen's summary: event, runner, and the last time, distance, pace and speed.
 */
public class ResultViewHolder {
    private TextView event;
    private TextView name;
    private TextView time;
    private TextView distance;
    private TextView pace;
    private TextView speed;

    /**
     * rootView must contain all six ids; findViewById gives null for a missing one, and the next
     * update that writes that label then throws.
     */
    public ResultViewHolder(View rootView) {
        event = rootView.findViewById(R.id.event_label);
        name = rootView.findViewById(R.id.name_label);
        time = rootView.findViewById(R.id.time_value);
        distance = rootView.findViewById(R.id.distance_value);
        pace = rootView.findViewById(R.id.pace_value);
        speed = rootView.findViewById(R.id.speed_value);
    }

    public void clear() {
        // Goes through the ResultInfo overload only, so the event and name labels keep their text.
        update(new ResultInfo());
    }

    public void update(RaceConfig rc) {
        event.setText(rc.getEventTitle());
        name.setText(rc.getName());
    }

    public void update(ResultInfo resultInfo) {
        time.setText(resultInfo.getLastTimeRaceName());
        distance.setText(resultInfo.getLastDistanceName());
        pace.setText(resultInfo.getLastPaceName());
        speed.setText(resultInfo.getLastSpeedName());
    }
}
