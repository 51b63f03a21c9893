/*
 * Turns off the floating top icon when a broadcast carries an "is_enabled" extra, then lets
 * FloatingIconService adjust to that setting. Only the extra's presence is checked and its value
 * is never read, so any such intent disables the icon.
 */
package com.galrivia.emojidom.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galrivia.emojidom.utils.Utils;
import com.galrivia.floatingicon.preferences.FloatingIconPreferences;
import com.galrivia.floatingicon.services.FloatingIconService;

public class OchatBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = OchatBroadcastReceiver.class.getSimpleName();
	private static final String IS_ENABLED = "is_enabled";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Utils.logDebug(TAG, "Received intent");
		if (intent == null) {
			Utils.logDebug(TAG, "Received intent is null");
			return;
		}
		if (!intent.hasExtra(IS_ENABLED)) {
			Utils.logDebug(TAG, "Received intent doesn't have needed data");
			return;
		}
		Utils.logDebug(TAG, "Received intent is valid, disable top icon");
		// Saved first, so the stored flag is already false when the service is managed on the next
		// line.
		FloatingIconPreferences.saveTopIconEnabled(context, false);
		FloatingIconService.manageIconServiceExistence(context);
	}
}
