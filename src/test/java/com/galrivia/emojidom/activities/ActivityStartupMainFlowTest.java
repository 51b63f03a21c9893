/*
 * Tests of the main startup flow. The first launch must reach the main screen with five tabs, and
 * its free tab must list the bundled categories in order. The interstitial ad must open on the
 * third launch but not the fourth, and not once no-ads is saved as bought.
 */
package com.galrivia.emojidom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListAdapter;
import android.widget.TabHost;

import com.galrivia.emojidom.Host;
import com.galrivia.emojidom.TestData;
import com.galrivia.emojidom.TestServer;
import com.galrivia.emojidom.models.PackUserOwns;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RealTabHost.class, Host.RealTabSpec.class})
public class ActivityStartupMainFlowTest {

    @Test
    public void firstLaunchEndsOnTheMainScreenWithItsTabsAndTheBundledCategories() throws Exception {
        TestServer.start();
        MainActivityMainFlow main = Host.launch();

        assertEquals(5, ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount());
        ExpandableListAdapter categories = TestData.freeTab(main).emojiGrid.getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < categories.getGroupCount(); i++) {
            // Each group of the categories adapter is a PackUserOwns, whose name is collected in
            // group order.
            names.add(((PackUserOwns) categories.getGroup(i)).getName());
        }
        // the default packs of the bundled catalogue, and the E.Maker group
        assertEquals(Arrays.asList("Frequently used", "Family", "Emojidom Maker"), names);
    }

    private static boolean adOpened(ActivityStartupMainFlow startup) {
        // Reads the startup activity's private mAdOpened field by reflection.
        return ReflectionHelpers.getField(startup, "mAdOpened");
    }

    @Test
    public void interstitialShowsAtTheThirdLaunchNotTheFourthAndNotOnceNoAdsIsOwned() throws Exception {
        TestServer.start();
        Host.launch();
        Preference.increaseLaunchCountMainFlow(); // the second launch, with its tutorial

        // launch() is the first launch and the increase stands for the second, so this relaunch is
        // the third and must open the ad; the next one, the fourth, must not.
        assertTrue(adOpened(Host.relaunch()));
        assertFalse(adOpened(Host.relaunch()));
        Utils.saveNoAdsPurchased(true);
        // With the no-ads purchase saved, even a later launch opens no ad.
        assertFalse(adOpened(Host.relaunch()));
    }
}
