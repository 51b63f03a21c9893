// Stand-in for the Android support library's LocalBroadcastManager (android.support.v4.content).
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers broadcasts inside the process: the receivers whose filters match get the intent on the main thread.
 */
public final class LocalBroadcastManager {
    private static LocalBroadcastManager sInstance;

    private final Context mAppContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Pair<BroadcastReceiver, IntentFilter>> mReceivers = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        mAppContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context replaces the instance, and the new one starts with no
        // registered receivers. The support library keeps the first instance for the life of the
        // process.
        if (sInstance == null || sInstance.mAppContext != appContext) {
            sInstance = new LocalBroadcastManager(appContext);
        }
        return sInstance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        mReceivers.add(new Pair<>(receiver, filter));
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        mReceivers.removeIf(entry -> entry.first == receiver);
    }

    /** Queues the intent for each matching receiver; returns whether any matched. */
    public boolean sendBroadcast(Intent intent) {
        List<BroadcastReceiver> targets = new ArrayList<>();
        String type = intent.resolveTypeIfNeeded(mAppContext.getContentResolver());
        synchronized (this) {
            for (Pair<BroadcastReceiver, IntentFilter> entry : mReceivers) {
                if (entry.second.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    targets.add(entry.first);
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        mHandler.post(() -> {
            for (BroadcastReceiver receiver : targets) {
                if (isRegistered(receiver)) {
                    receiver.onReceive(mAppContext, intent);
                }
            }
        });
        return true;
    }

    private synchronized boolean isRegistered(BroadcastReceiver receiver) {
        for (Pair<BroadcastReceiver, IntentFilter> entry : mReceivers) {
            if (entry.first == receiver) {
                return true;
            }
        }
        return false;
    }
}
