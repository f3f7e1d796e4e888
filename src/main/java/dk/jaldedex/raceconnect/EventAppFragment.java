/*
 * Shows a label that names the event and opens the event's store page when the Google Play view is
 * tapped, using a RaceConfig passed through the fragment arguments.
 */
package dk.jaldedex.raceconnect;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * A {@link Fragment} subclass that points to the event's app in Google Play
 */
public class EventAppFragment extends Fragment {

    private TextView mDetailLabel;
    private View mGooglePlayView;
    private RaceConfig mRaceConfig;

    /**
     * The config travels in the arguments bundle under arg_race_config, so it survives recreation
     * of the fragment, and onCreate reads it back.
     */
    public static EventAppFragment newInstance(RaceConfig raceConfig) {
        EventAppFragment instance = new EventAppFragment();
        Bundle args = new Bundle();
        args.putParcelable("arg_race_config", raceConfig);
        instance.setArguments(args);
        return instance;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mRaceConfig = getArguments().getParcelable("arg_race_config");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_event_app, container, false);

        // Without a config, the views keep their layout text and no click handler is set.
        if (mRaceConfig != null) {

            mDetailLabel = rootView.findViewById(R.id.detail_label);
            mGooglePlayView = rootView.findViewById(R.id.google_play_view);

            updateView();
        }

        return rootView;
    }

    private void updateView() {
        if (mRaceConfig != null) {

            // The layout's own text acts as a template: every [Event] in it is replaced by the
            // event title.
            String txt = mDetailLabel.getText().toString();
            txt = txt.replace("[Event]", mRaceConfig.getEventTitle());
            mDetailLabel.setText(txt);

            mGooglePlayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewInGooglePlay();
                }
            });
        }
    }

    private void viewInGooglePlay() {
        // The store URL is read from the config at click time, not when the view was built.
        Uri storeURI = Uri.parse(mRaceConfig.getAppStoreUrl());
        if (storeURI != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, storeURI);
            startActivity(intent);
        }
    }

}
