// Stand-in for the Android support library's NotificationManagerCompat (android.support.v4.app).
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Posts and cancels notifications through the platform notification manager.
 */
public final class NotificationManagerCompat {
    private final NotificationManager mManager;

    private NotificationManagerCompat(NotificationManager manager) {
        mManager = manager;
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    public void notify(int id, Notification notification) {
        mManager.notify(id, notification);
    }

    public void cancel(int id) {
        mManager.cancel(id);
    }
}
