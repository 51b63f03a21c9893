/*
 * Answers connectivity questions about the device's active network, read through the
 * application-wide Context's connectivity service, and logs each answer at debug level. The
 * no-argument isConnected fetches the active network through getNetworkInfo and hands it to the
 * NetworkInfo overload, so one call logs the result twice. is2G works on a NetworkInfo the caller
 * already holds.
 */
package com.galrivia.emojidom.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.utils.LogUtils;

import org.slf4j.Logger;

public class NetworkState {
    public static final Logger sLogger = LogUtils.getLogger(NetworkState.class.getSimpleName());

    /**
     * Checks whether the device is connected to the Internet using the active network
     */
    public static boolean isConnected() {
        // getNetworkInfo may return null, and the overload treats null as not connected.
        boolean isAvailable = isConnected(getNetworkInfo());
        sLogger.debug("Internet is available ? {}", isAvailable);
        return isAvailable;
    }

    /**
     * Checks whether the given network is connected
     */
    public static boolean isConnected(NetworkInfo networkInfo) {
        // Starts false so that a null or disconnected network reports unavailable.
        boolean isAvailable = false;
        if (networkInfo != null && networkInfo.isConnected()) {
            // Roaming connections count as available too
            isAvailable = networkInfo.isRoaming() || true;
        }
        sLogger.debug("Internet is available ? {}", isAvailable);
        return isAvailable;
    }

    @Nullable
    public static NetworkInfo getNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the system service is missing or when no network is active, so callers must
        // null-check it, as isConnected and is2G do.
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }

    public static boolean is2G(NetworkInfo info) {
        if (info == null) {
            return false;
        }
        boolean result = false;
        // Only mobile networks are checked; Wi-Fi or any other type returns false.
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            int networkType = info.getSubtype();
            // Only the GPRS and EDGE subtypes count; any other mobile subtype returns false.
            if (TelephonyManager.NETWORK_TYPE_GPRS == networkType ||
                    TelephonyManager.NETWORK_TYPE_EDGE == networkType) {
                result = true;
            }
        }
        sLogger.debug("is2G() returned: " + result);
        return result;
    }
}
