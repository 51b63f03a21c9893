package com.galrivia.emojidom.services;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.galrivia.emojidom.activities.ActivityEarnCoins;
import com.galrivia.emojidom.activities.ActivityEarnCoinsSingleTask;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.utils.LogUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Handles a tap on the 'Earn more coins' notification. The earn coins page is launched as a new task
 * unless it is already on top, or the startup activity is launched if the user is not registered yet.
 */
public class HandleNotificationClickService extends IntentService {

    private static final String TAG = "HandleNotificationClickService";

    private static final Logger sLogger = LogUtils.getLogger(TAG);

    public HandleNotificationClickService(String name) {
        super(name);
    }

    public HandleNotificationClickService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        sLogger.debug("Notification was tapped");

        if (!shouldEarnCoinsPageBeLaunched()) {
            sLogger.debug("No need to launch Emojidom");
            return;
        }

        if (Preference.isUserRegistered()) {
            // if the user is already registered - just launch the earn coins page as a single task
            launchEarnCoinsPage();
        } else {
            // if the user isn't registered yet, then launch the splash activity, to start the registration process
            launchStartupActivity();
        }
    }

    private boolean shouldEarnCoinsPageBeLaunched() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return true;
        }
        try {
            List<ActivityManager.RunningTaskInfo> rs = am.getRunningTasks(1);

            if (rs == null || rs.isEmpty()) {
                return true;
            }

            ComponentName componentName = rs.get(0).topActivity;
            if (componentName == null) {
                return true;
            }

            String className = componentName.getClassName();

            return !(StringUtils.isNotEmpty(className) && className.equals(ActivityEarnCoins.class.getName()));
        } catch (Exception e) {
            return true;
        }
    }

    private void launchEarnCoinsPage() {
        sLogger.debug("Launch Earn coins page as a single task");
        Intent intent = new Intent(this, ActivityEarnCoinsSingleTask.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Launches what is defined as a start up activity for the app
     */
    private void launchStartupActivity() {
        sLogger.debug("launchStartupActivity() called");
        PackageManager pm = getPackageManager();
        if (pm == null) {
            sLogger.debug("launchStartupActivity: can't obtain package manager");
            return;
        }

        Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
        if (launchIntent == null) {
            sLogger.debug("launchStartupActivity: can't obtain launch intent");
            return;
        }

        sLogger.debug("Launch splash screen to let the user register");
        startActivity(launchIntent);
    }
}
