package dk.jaldedex.raceconnect;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

/**
 * Loads one entry's result from RC_RESULTS_INFO_URL. Never null: an entry without a result, a
 * failed reply or no network give an empty ResultInfo, which shows zero times and no splits.
 */
public class ResultInfoLoader extends CachingLoader<ResultInfo> {
    private static String TAG = ResultInfoLoader.class.getSimpleName();

    private final String mEventId;
    private final int mEntryId;

    public ResultInfoLoader(Context context, String eventId, int entryId) {
        super(context);
        mEventId = eventId;
        mEntryId = entryId;
    }

    @Override
    public ResultInfo loadInBackground() {
        String url = String.format(Locale.US, "%seventid=%s&entryid=%d",
                FIRConfig.getStringValue(FIRConfig.RC_RESULTS_INFO_URL_KEY), mEventId, mEntryId);
        Log.d(TAG, "Loading: " + url);
        ResultInfoXMLHandler handler = new ResultInfoXMLHandler();
        if (!handler.parse(url)) {
            return new ResultInfo();
        }
        return handler.getResultInfo();
    }
}
