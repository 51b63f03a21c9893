// Stand-in for the Android support library's ActivityCompat (android.support.v4.app).
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission requests of an activity, answered by the platform.
 */
public class ActivityCompat extends ContextCompat {

    protected ActivityCompat() {
    }

    /**
     * Always calls the platform method, unlike the support library, which answers the request
     * itself below API 23.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
