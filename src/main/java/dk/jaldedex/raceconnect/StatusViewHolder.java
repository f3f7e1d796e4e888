/*
 * StatusViewHolder holds the views of the status card and redraws them. One update fills the event
 * title and participant name from a RaceConfig. The other sets the connect button's text and style
 * and the status text, label image and tint from a StatusFragment state value.
 */
package dk.jaldedex.raceconnect;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

public class StatusViewHolder {

    /**
     * Public so StatusFragment can attach its click handler.
     */
    public Button connectButton;

    private TextView event;
    private TextView name;
    private TextView status;

    private ImageView statusImage;
    private ImageView statusImageLabel;

    public StatusViewHolder(View base) {
        super();

        event = base.findViewById(R.id.event_label);
        name = base.findViewById(R.id.name_label);
        status = base.findViewById(R.id.status_label);
        statusImage = base.findViewById(R.id.status_image);
        statusImageLabel = base.findViewById(R.id.status_image_label);

        connectButton = base.findViewById(R.id.connect_button);
    }

    /**
     * A null config leaves the labels as they are.
     */
    public void update(RaceConfig config) {
        if ( config != null ) {
            event.setText(config.getEventTitle());
            name.setText(config.getName());
        }
    }

    public void update(@NonNull Context context, int state) {

        // Every non-idle state, pending included, gets the destructive Disconnect look; only IDLE
        // gets Connect.
        if ( state != StatusFragment.STATUS_STATE_IDLE ) {
            connectButton.setText("Disconnect Tracker");
            connectButton.setTextColor(context.getResources().getColor(R.color.onError));
            connectButton.setBackground(context.getResources().getDrawable(R.drawable.destructive_button));
        } else {
            connectButton.setText("Connect Tracker");
            connectButton.setTextColor(context.getResources().getColor(R.color.onPrimary));
            connectButton.setBackground(context.getResources().getDrawable(R.drawable.primary_button));
        }

        // A value outside the five states changes only the button, above, and leaves the labels
        // untouched.
        switch ( state ) {
            case StatusFragment.STATUS_STATE_IDLE: {
                status.setText("[ Disconnected ]");
                statusImageLabel.setVisibility(View.VISIBLE);
                statusImageLabel.setImageResource(R.drawable.label_x);
                ImageViewCompat.setImageTintList(statusImage, ColorStateList.valueOf(ContextCompat.getColor(context,R.color.darkgrey)));
            }
            break;
            // Pending looks like IDLE, with the x label and grey tint, and differs only in its
            // text.
            case StatusFragment.STATUS_STATE_PENDING_LOCATION: {
                status.setText("[ Pending Connection ]");
                statusImageLabel.setVisibility(View.VISIBLE);
                statusImageLabel.setImageResource(R.drawable.label_x);
                ImageViewCompat.setImageTintList(statusImage, ColorStateList.valueOf(ContextCompat.getColor(context,R.color.darkgrey)));
            }
            break;
            case StatusFragment.STATUS_STATE_CONNECTED_LOCATION: {
                status.setText("[ Tracking On / Timing Off ]");
                statusImageLabel.setVisibility(View.VISIBLE);
                statusImageLabel.setImageResource(R.drawable.label_alert);
                ImageViewCompat.setImageTintList(statusImage, ColorStateList.valueOf(ContextCompat.getColor(context,R.color.secondary)));
            }
            break;
            case StatusFragment.STATUS_STATE_CONNECTED_BLUETOOTH: {
                status.setText("[ Tracking Off / Timing On ]");
                statusImageLabel.setVisibility(View.VISIBLE);
                statusImageLabel.setImageResource(R.drawable.label_alert);
                ImageViewCompat.setImageTintList(statusImage, ColorStateList.valueOf(ContextCompat.getColor(context,R.color.secondary)));
            }
            break;
            // Only the fully connected state hides the label image; the single-service states show
            // an alert label.
            case StatusFragment.STATUS_STATE_CONNECTED_BOTH: {
                status.setText("[ Connected ]");
                statusImageLabel.setVisibility(View.INVISIBLE);
                ImageViewCompat.setImageTintList(statusImage, ColorStateList.valueOf(ContextCompat.getColor(context,R.color.secondary)));
            }
            break;
        }
    }

}
