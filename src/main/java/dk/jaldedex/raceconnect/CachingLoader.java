package dk.jaldedex.raceconnect;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * An AsyncTaskLoader that keeps its last result: a start delivers it again and loads only when
 * there is none or the content changed; a reset forgets it.
 */
public abstract class CachingLoader<T> extends AsyncTaskLoader<T> {
    private T mResult;

    public CachingLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T result) {
        mResult = result;
        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
        }
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mResult = null;
    }
}
