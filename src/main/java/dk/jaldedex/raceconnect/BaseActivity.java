/*
 * Base screen for the app's activities: it logs each lifecycle step with the concrete activity's
 * name, tracks whether instance state has been saved, and owns a single reusable progress dialog.
 * onSaveInstanceState sets the saved flag and onStart and onResume clear it, so
 * isSavedInstanceStateDone tells callers whether the activity is past its state-saving point.
 * Progress dialog calls share one instance that is created on first use and dismissed in
 * onDestroy. There are also helpers for connectivity and for a simple OK alert.
 */
package dk.jaldedex.raceconnect;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    private static String TAG = "BaseActivity";
    private ProgressDialog mProgressBar = null;
    /**
     * True between onSaveInstanceState and the next onStart or onResume.
     */
    private boolean mSavedInstanceStateDone = false;

    public BaseActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {

        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TAG, "onStart(" + getLocalClassName() + ")");
        // Clearing the flag here and in onResume marks the activity as safe again for
        // state-changing UI work.
        mSavedInstanceStateDone = false;

    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume(" + getLocalClassName() + ")");
        mSavedInstanceStateDone = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        Log.d(TAG, "onRestart(" + getLocalClassName() + ")");
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(TAG, "onPause(" + getLocalClassName() + ")");
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.d(TAG, "onStop(" + getLocalClassName() + ")");
     }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog window does not outlive its activity.
        if (mProgressBar != null) {
            mProgressBar.dismiss();
        }

        Log.d(TAG, "onDestroy(" + getLocalClassName() + ")");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mSavedInstanceStateDone = true;
    }

    public boolean isSavedInstanceStateDone() {
        return mSavedInstanceStateDone;
    }

    public boolean isConnected(){
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    public void showProgressDialog(String message) {
        showProgressDialog(message, false);
    }

    public void showProgressDialog(String message, boolean force) {
        // Without force, an existing dialog is reused: only its message changes, and it is shown
        // again if it was hidden.
        if (!force && mProgressBar != null) {
            mProgressBar.setMessage(message);
            if (!mProgressBar.isShowing()) {
                mProgressBar.show();
            }
            return;
        }

        // The forced path, or a first call, lands here; an existing dialog is dismissed and then
        // reconfigured and shown again.
        if (mProgressBar == null) {
            mProgressBar = new ProgressDialog(this);
        } else {
            mProgressBar.dismiss();
        }

        mProgressBar.setIndeterminate(true);
        mProgressBar.setMessage(message);
        mProgressBar.setCancelable(true);
        mProgressBar.setCanceledOnTouchOutside(false);
        // Removing the dim flag leaves the screen behind the dialog undimmed.
        mProgressBar.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mProgressBar.show();
    }

    public void dismissProgressDialog(int delay) {
        if (mProgressBar != null && mProgressBar.isShowing()) {
            if (delay > 0) {
                // The Handler posts to the calling thread's looper, so this has to be called from
                // a thread with a looper, normally the main thread.
                new Handler().postDelayed( new Runnable() {
                    public void run() {
                        // Checked again because the dialog may have been dismissed or reused
                        // during the delay.
                        if (mProgressBar.isShowing()) {
                            mProgressBar.dismiss();
                        }
                    }
                }, delay);
            } else {
                mProgressBar.dismiss();
            }
        }
    }

    public void showDialog( String title, String message) {
        // The OK button has an empty listener; the click only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }
}
