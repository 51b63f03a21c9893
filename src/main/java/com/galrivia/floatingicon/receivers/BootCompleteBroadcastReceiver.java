/*
 * Logs each broadcast it receives and hands off to FloatingIconService.manageIconServiceExistence;
 * the intent's action is not inspected.
 */
package com.galrivia.floatingicon.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galrivia.floatingicon.services.FloatingIconService;
import com.galrivia.floatingicon.utils.LogUtils;

public class BootCompleteBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "BootCompletedBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        LogUtils.debug(context, TAG, "Received BOOT_COMPLETED broadcast, manage FloatingIconService existence");

        FloatingIconService.manageIconServiceExistence(context);

    }

}
