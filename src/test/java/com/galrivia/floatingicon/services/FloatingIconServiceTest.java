/*
 * Robolectric tests of the floating icon service: whether it is started, how its timed checks on
 * the main looper show an overlay over a messenger that usage stats report in the foreground, and
 * how a broadcast stops it and destroying it removes the overlay. A last test checks that looking
 * up an unknown package does not make it supported. installMessenger is public and static, so
 * other tests can set up the same installed messenger.
 */
package com.galrivia.floatingicon.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;
import android.view.WindowManager;

import com.galrivia.emojidom.receivers.OchatBroadcastReceiver;
import com.galrivia.floatingicon.layouts.FloatingIconLayout;
import com.galrivia.floatingicon.models.SupportedAppsInfo;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingIconServiceTest {

    /**
     * One package name shared by the installed activity and the usage stats, so both describe the
     * same app.
     */
    private static final String MESSENGER = "com.whatsapp";

    /** Installs a messenger that takes shared images, and grants the overlay permission. */
    public static void installMessenger(Application app, String packageName) throws Exception {
        ComponentName messengerActivity = new ComponentName(packageName, packageName + ".ContactPicker");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(messengerActivity);
        IntentFilter share = new IntentFilter(Intent.ACTION_SEND);
        share.addDataType("image/png");
        // A SEND filter for image/png makes a query for apps that take shared PNG images find this
        // activity.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(messengerActivity, share);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void iconShowsOverTheForegroundMessengerAndTheMessengersBroadcastHidesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // an installed messenger that takes shared images, the overlay and usage-stats permissions granted
        installMessenger(app, MESSENGER);
        // Usage-stats access is granted for this app's own uid and package, so the service can
        // read foreground events.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowUsageStatsManager usageStats = shadowOf(app.getSystemService(UsageStatsManager.class));
        long now = System.currentTimeMillis();
        // Daily stats alone show recent use; the first check below shows they do not make the icon
        // appear.
        usageStats.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(MESSENGER).setFirstTimeStamp(now - 60_000).setLastTimeStamp(now).setLastTimeUsed(now).build());
        // AsyncTasks run at once on the calling thread, so each check's work is done when the
        // looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        FloatingIconService.manageIconServiceExistence(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingIconService.class.getName(), started.getComponent().getClassName());
        ServiceController<FloatingIconService> service =
                Robolectric.buildService(FloatingIconService.class, started).create().startCommand(0, 1);
        // The shadow lists the views the service added to the window manager.
        ShadowWindowManagerImpl windowManager = (ShadowWindowManagerImpl) shadowOf(
                (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE));

        // The first check runs after FIRST_CHECK_DELAY_MILLIS; with no MOVE_TO_FOREGROUND event
        // yet, no overlay is added.
        idleFor(FloatingIconService.FIRST_CHECK_DELAY_MILLIS);
        assertEquals("no messenger in the foreground yet", 0, windowManager.getViews().size());

        // a second ago: the service's query ends at its own now, which the real clock may not have passed yet
        usageStats.addEvent(MESSENGER, System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // The next check, one CHECK_DELAY_MILLIS later, sees the event and adds the icon layout.
        idleFor(FloatingIconService.CHECK_DELAY_MILLIS);
        assertTrue(windowManager.getViews().stream().anyMatch(view -> view instanceof FloatingIconLayout));

        // An explicit broadcast to the receiver with is_enabled false must make the service stop.
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, OchatBroadcastReceiver.class))
                .putExtra("is_enabled", false));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records the stop, so the service is destroyed through its controller to
        // check that its views are removed.
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        service.destroy();
        assertEquals(0, windowManager.getViews().size());
    }

    @Test
    public void anUnsupportedAppThatWasLookedUpStaysUnsupported() {
        String app = "com.example.chat";
        // The lookup returns an object for any package, with packageName equal to the one asked
        // for, even an unknown one.
        assertEquals(app, SupportedAppsInfo.ImWithIcon.findImByPackageName(app).packageName);
        assertFalse(SupportedAppsInfo.ImWithIcon.isImWithPackageNamePresent(app));
        SupportedAppsInfo.IM.getByPackageName(app);
        // Neither lookup registers the package, so both presence checks stay false.
        assertFalse(SupportedAppsInfo.IM.has(app));
    }

    private static void idleFor(long millis) {
        // Moves the main looper's clock forward by millis and runs every task that has come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
