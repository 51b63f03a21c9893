/*
 * Checks that the app's adult-content flag follows the plugin package. It turns on only when that
 * package is installed and announced by ACTION_PACKAGE_ADDED. It goes off and on again with the
 * plugin's REFRESH_PACKS broadcast and its show_adult_media extra, and goes off once the package
 * is removed. Each broadcast goes straight to AdultPluginInstallRemoveReceiver, and the looper is
 * idled so the receiver has run before each assertion.
 */
package com.galrivia.emojidom.receivers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.galrivia.emojidom.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdultPluginInstallRemoveReceiverTest {

    /** Addressed to the receiver: Android 8+ (and Robolectric) hand implicit package broadcasts to no manifest receiver. */
    private static void broadcast(Intent intent) {
        MyApplication.getInstance().sendBroadcast(intent.setClass(MyApplication.getInstance(), AdultPluginInstallRemoveReceiver.class));
        // sendBroadcast only queues delivery; idling the main looper runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adultContentFollowsThePluginsInstallRemovalAndItsOwnSetting() {
        MyApplication app = MyApplication.getInstance();
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "com.galrivia.ochatadult";
        assertFalse(app.isAdultMediaContentAvailable());

        // Another package being added leaves the flag off.
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.other")));
        assertFalse(app.isAdultMediaContentAvailable());
        // The package is installed before the broadcast, so it is present in the package manager
        // when the receiver runs.
        shadowOf(app.getPackageManager()).installPackage(plugin);
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.galrivia.ochatadult")));
        assertTrue(app.isAdultMediaContentAvailable());

        broadcast(new Intent("com.galrivia.ochatadult.REFRESH_PACKS").putExtra("show_adult_media", false));
        assertFalse(app.isAdultMediaContentAvailable());
        broadcast(new Intent("com.galrivia.ochatadult.REFRESH_PACKS").putExtra("show_adult_media", true));
        assertTrue(app.isAdultMediaContentAvailable());

        // The package is removed from the package manager before the removal broadcast, following
        // the order the system uses.
        shadowOf(app.getPackageManager()).removePackage(plugin.packageName);
        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.galrivia.ochatadult")));
        assertFalse(app.isAdultMediaContentAvailable());
    }
}
