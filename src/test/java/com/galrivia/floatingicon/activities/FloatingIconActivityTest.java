/*
 * Checks that switching a messenger off in the floating-icon settings removes the icon shown over
 * it and saves that choice. The test fakes an installed WhatsApp package that the usage-stats
 * shadow reports in the foreground, then starts the icon service. It polls the window-manager
 * shadow until a FloatingIconLayout appears. Then it turns the app's switch off in the activity's
 * list and expects the view to be gone and the preference to be off.
 */
package com.galrivia.floatingicon.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.galrivia.floatingicon.R;
import com.galrivia.floatingicon.layouts.FloatingIconLayout;
import com.galrivia.floatingicon.preferences.FloatingIconPreferences;
import com.galrivia.floatingicon.services.FloatingIconService;
import com.galrivia.floatingicon.services.FloatingIconServiceTest;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingIconActivityTest {

    private static final String WHATSAPP = "com.whatsapp";

    @Test
    public void messengerSwitchedOffGetsNoFloatingIcon() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FloatingIconServiceTest.installMessenger(app, WHATSAPP);
        FloatingIconPreferences.saveTopIconEnabled(app, true);
        // With no app excluded, WhatsApp starts out enabled, which the switch's checked state
        // confirms below.
        FloatingIconPreferences.clearAppsForWhichTopIconIsNotNeeded(app);
        // A MOVE_TO_FOREGROUND event from one second ago makes WhatsApp the app in front when the
        // service checks.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(WHATSAPP, System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);

        Robolectric.buildService(FloatingIconService.class).create().startCommand(0, 1);
        // Each pass sleeps 10 ms of real time and advances the main looper by 500 ms. After 10 s
        // of wall time the assertion fails instead of looping forever.
        long deadline = System.currentTimeMillis() + 10000;
        while (!isIconShown(app)) {
            assertTrue("the icon is not shown over the messenger", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }

        FloatingIconActivity activity = Robolectric.buildActivity(FloatingIconActivity.class).setup().get();
        ListView apps = (ListView) activity.findViewById(R.id.floatingIconAppsList);
        // Row 0 is taken as WhatsApp's row, since WhatsApp is the only messenger this test
        // installs.
        Switch whatsAppSwitch = (Switch) apps.getAdapter().getView(0, null, apps).findViewById(R.id.appSwitch);
        assertTrue(whatsAppSwitch.isChecked());
        whatsAppSwitch.setChecked(false);
        // One second of looper time lets the work posted by the switch change run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(isIconShown(app));
        assertFalse(FloatingIconPreferences.isTopIconNeededForApp(app, WHATSAPP));
    }

    /**
     * Returns true as soon as any view added through the window manager is a FloatingIconLayout.
     */
    private static boolean isIconShown(Context context) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windowManager.getViews()) {
            if (view instanceof FloatingIconLayout) {
                return true;
            }
        }
        return false;
    }
}
