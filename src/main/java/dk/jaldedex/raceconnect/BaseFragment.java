/*
 * Base fragment that reaches its host as a BaseActivity and checks location permission, asking for
 * it if wanted. Fine location is always required, and from Android 10 on background location is as
 * well.
 */
package dk.jaldedex.raceconnect;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    /**
     * The request code that the permission result callback receives for requests made below.
     */
    protected static final int PERMISSION_REQUEST_LOCATION = 888;

    public BaseFragment() {
        super();
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    protected boolean checkLocationPermission(boolean request) {
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // permission already granted
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                return true;
            }
            // android 10
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            // Fine location is granted but background is not; the request asks for both, and the
            // method still returns false.
            if (request) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISSION_REQUEST_LOCATION);
            }
        } else {
            // A true return only means permission is already in place; after a request, the answer
            // comes later through the permission result callback.
            if (request) {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
                } else {
                    // android 10
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISSION_REQUEST_LOCATION);
                }
            }
        }
        return false;
    }
}
