/*
 * Checks how startup fetches pack icons on two kinds of network. On Wi-Fi a zip of the icons is
 * downloaded, while on an EDGE mobile connection the zip flag stays false and the icons still
 * arrive. Both tests share one helper that fakes the active network and prepares a returning
 * registered user with the bundled packs. The helper then runs the startup activity until it
 * starts the next screen and waits until every pack's icon file exists.
 */
package com.galrivia.emojidom.activities;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.galrivia.emojidom.TestData;
import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.models.structs.PackIconsDataStruct;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.utils.FileHelper;
import com.galrivia.emojidom.utils.MediaContentHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ActivityStartupBaseTest {

    /** Starts the app on the network given, for a registered user whose images are on disk; waits for all pack icons. */
    private static void startAppAndWaitForPackIcons(int type, int subtype) throws Exception {
        MyApplication app = MyApplication.getInstance();
        // The fake active network carries the type and subtype passed in, which are the only
        // inputs the two tests vary.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
        TestData.importBundledPacksData();
        TestData.registerUser("icons@example.com");
        Preference.saveOwnedImagesLoaded(true);
        TestData.returningUser();
        ActivityController<ActivityStartupMainFlow> startup = Robolectric.buildActivity(ActivityStartupMainFlow.class).setup();
        // Waits until startup hands off to another activity, then takes the controller through
        // pause, stop and destroy.
        TestData.await(() -> shadowOf(startup.get()).getNextStartedActivity());
        startup.pause().stop().destroy();

        PacksDataStruct packsData = app.getMediaContent().getPacksData();
        // Each pack's icon file is located through icon data built from the packs and the desired
        // icon dimension resource.
        PackIconsDataStruct icons = MediaContentHelper.getPackIconsDataStruct(
                packsData, app.getRes().getDimensionPixelSize(R.dimen.desirablePackIconDimens));
        for (PacksDataStruct.PackStruct pack : packsData.packs) {
            TestData.await(() -> FileHelper.getPackIconFile(pack.packID, icons).exists());
        }
    }

    @Test
    public void startupDownloadsThePackIconsZip() throws Exception {
        startAppAndWaitForPackIcons(ConnectivityManager.TYPE_WIFI, 0);
        TestData.await(MediaContentHelper::isPackIconsZipDownloaded);
    }

    @Test
    public void startupOn2gDownloadsThePackIconsOneByOne() throws Exception {
        startAppAndWaitForPackIcons(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        // The helper has already waited for every icon file, so a false zip flag here shows the
        // icons were fetched one by one.
        assertFalse(MediaContentHelper.isPackIconsZipDownloaded());
    }
}
