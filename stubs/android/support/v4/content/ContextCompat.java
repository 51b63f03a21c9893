// Stand-in for the Android support library's ContextCompat (android.support.v4.content).
package android.support.v4.content;

import android.content.Context;

/**
 * Colours and permission checks of a context, answered by the platform.
 */
public class ContextCompat {

    protected ContextCompat() {
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
