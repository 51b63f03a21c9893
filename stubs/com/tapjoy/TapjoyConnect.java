// Stand-in for the Tapjoy SDK's TapjoyConnect: connecting needs no network here and reports success to the notifier on the main thread.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class TapjoyConnect {

    private TapjoyConnect() {
    }

    public static boolean requestTapjoyConnect(Context context, String appId, String secretKey,
            Hashtable<String, ?> flags, final TapjoyConnectNotifier notifier) {
        if (notifier != null) {
            new Handler(Looper.getMainLooper()).post(notifier::connectSuccess);
        }
        return true;
    }
}
