package dk.jaldedex.raceconnect;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Downloads and parses the event XML from mServiceUrl. loadInBackground never returns null: when
 * offline, or on any download or parse failure, it returns an empty list.
 */
public class EventInfoLoader extends AsyncTaskLoader<List<EventInfo>> {
	private static String TAG = EventInfoLoader.class.getSimpleName();
	
    List<EventInfo> mEvents;
    BaseActivity mContext;
    String mServiceUrl;

    final PackageManager mPm;

    public EventInfoLoader(Context context, String serviceUrl) {
        super(context);
        mPm = getContext().getPackageManager();
        // The context must be a BaseActivity; any other context makes this cast throw.
        mContext = (BaseActivity)context;
        mServiceUrl = serviceUrl;
    }

    /**
     * Only affects the next load and does not start one.
     */
    public void setServiceUrl( String serviceUrl ) {
        mServiceUrl = serviceUrl;
    }

    /* Runs on a worker thread */
    @Override
    public List<EventInfo> loadInBackground() {
    	List<EventInfo> list = new ArrayList<EventInfo>();

        try {
            // When offline nothing is fetched, and the empty list is returned.
            if (mContext.isConnected()) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // The handlers match on local names, which only a namespace-aware parser reports.
                factory.setNamespaceAware(true);

                SAXParser parser = factory.newSAXParser();
                XMLReader xmlReader = parser.getXMLReader();

                // Do not resolve external entities from the downloaded document
                try {
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException e) {
                    // Parsing still goes ahead without these features.
                    Log.w(TAG, "External entity features not supported");
                }

                EventInfoXMLHandler handler = new EventInfoXMLHandler();
                xmlReader.setContentHandler(handler);

                Log.d(TAG, "Loading: " + mServiceUrl );
                URL url = new URL(mServiceUrl);
                // Null on a non-200 response or a connection error. Parsing a null stream then
                // fails, and the catch below yields the empty list.
                InputStream stream = downloadUrl(url);
                InputSource is = new InputSource(stream);
                xmlReader.parse(is);

                // Assigned only after the whole document parses, so a failure partway returns no
                // records rather than some.
                list = handler.getEvents();
            }
        } catch (Exception e) {
                e.printStackTrace();
        }

        return list;
    }

    // Download provided URL
    private InputStream downloadUrl(URL url) throws IOException {
        InputStream stream = null;
        try {
                // Initialize and config the HTTPUrlConnection
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                // Milliseconds: 10 s read timeout, 15 s connect timeout.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Allows the response to come from an installed HTTP response cache.
                conn.setUseCaches(true);

                // Start connection
                conn.connect();
            
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        stream = conn.getInputStream();
                }
        } catch (Exception e) {
                e.printStackTrace();
        }

        return stream;
    } 


    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override public void deliverResult(List<EventInfo> events) {
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (events != null) {
                onReleaseResources(events);
            }
        }
        List<EventInfo> oldEvents = mEvents;
        mEvents = events;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(events);
        }

        // At this point we can release the resources associated with
        // 'oldEvents' if needed; now that the new result is delivered we
        // know that it is no longer in use.
        if (oldEvents != null) {
            onReleaseResources(oldEvents);
        }
    }



    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        if (mEvents != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mEvents);
        }

        if (takeContentChanged() || mEvents == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
    /**
     * Handles a request to cancel a load.
     */
    @Override public void onCanceled(List<EventInfo> events) {
        super.onCanceled(events);

        // At this point we can release the resources associated with 'events'
        // if needed.
        onReleaseResources(events);
    }
    /**
     * Handles a request to completely reset the Loader.
     */
    @Override protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'mEvents'
        // if needed.
        if (mEvents != null) {
            onReleaseResources(mEvents);
            // Cleared so the next onStartLoading starts a fresh load.
            mEvents = null;
        }
     }
    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(List<EventInfo> events) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }
    
}
