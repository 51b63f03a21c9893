package com.galrivia.emojidom.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galrivia.emojidom.utils.AppInfo;
import com.galrivia.emojidom.utils.notifications.NotificationsHelper;

public class LocaleChangedBroadcastReceiver extends BroadcastReceiver {
    public LocaleChangedBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Recreate the notification channels so that their names follow the new locale
        if (AppInfo.hasOreo()) {
            NotificationsHelper.createChannels();
        }
    }
}
