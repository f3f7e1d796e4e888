/*
 * Shows a race ticket with the race name, the event title and, when the config carries a ticket
 * string, a QR code drawn from that string. The RaceConfig travels in the fragment's argument
 * bundle: newInstance puts it there and onCreate reads it back. onCreateView then inflates the
 * layout and fills it through updateView, and without a config the layout is shown unfilled.
 */
package dk.jaldedex.raceconnect;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public class TicketFragment extends Fragment {

    private static final String ARG_RACE_CONFIG = "arg_race_config";

    private RaceConfig mRaceConfig;

    private TextView mTitleLabel;
    private TextView mEventLabel;
    private ImageView mTicketView;

    public TicketFragment() { }

    /**
     * Use this factory rather than the bare constructor, because the config goes into the
     * arguments bundle, which the framework keeps when it recreates the fragment, and onCreate
     * reads it from there.
     */
    public static TicketFragment newInstance(RaceConfig raceConfig) {
        TicketFragment fragment = new TicketFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_RACE_CONFIG, raceConfig);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mRaceConfig = getArguments().getParcelable(ARG_RACE_CONFIG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ticket, container, false);
        // The view fields stay null when no config was passed, and updateView's own null check
        // keeps them from being touched in that case.
        if(mRaceConfig != null){
            mTitleLabel = view.findViewById(R.id.title_label);
            mEventLabel = view.findViewById(R.id.event_label);
            mTicketView = view.findViewById(R.id.ticket_view);

            updateView();
        }
        return view;
    }

    private void updateView() {
        if(mRaceConfig != null){
            mTitleLabel.setText(mRaceConfig.getName());
            mEventLabel.setText(mRaceConfig.getEventTitle());

            // A missing or empty ticket string leaves the image view as the layout defines it,
            // while a string the writer rejects with IllegalArgumentException yields a null
            // bitmap, which clears the image.
            if(!StringUtils.isNullOrEmpty(mRaceConfig.getTicketString())) {
                try {
                    Bitmap qrCode = generateQRCode(mRaceConfig.getTicketString(), 500, 500);
                    mTicketView.setImageBitmap(qrCode);
                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Bitmap generateQRCode(String contents, int width, int height) throws WriterException, NullPointerException {
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(
                    contents,
                    BarcodeFormat.QR_CODE,
                    width, height,
                    null
            );
        } catch (IllegalArgumentException iae) {
            return null;
        }
        int resultWidth = result.getWidth();
        int resultHeight = result.getHeight();
        // Pixels are filled row by row, so for a 500 by 500 matrix the array holds 250000 colours
        // and module (x=3, y=2) lands at index 2*500+3 = 1003.
        int[] pixels = new int[resultWidth * resultHeight];
        for (int y = 0; y < resultHeight; y++) {
            int offset = y * resultWidth;
            for (int x = 0; x < resultWidth; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_4444);
        bitmap.setPixels(pixels, 0 /* offset */, width /* stride */, 0, 0, resultWidth, resultHeight);
        return bitmap;
    }

}
