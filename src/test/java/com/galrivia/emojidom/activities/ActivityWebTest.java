/*
 * Checks that the FAQ menu item of the main screen starts the web activity. Built from that same
 * intent, the activity must load the help page's address into its WebView, which is read back as
 * the shadow's last loaded url.
 */
package com.galrivia.emojidom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.galrivia.emojidom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityWebTest {

    @Test
    public void faqMenuLoadsTheFaqPage() {
        MainActivityMainFlow main = Robolectric.buildActivity(MainActivityMainFlow.class).setup().get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_faq));
        Intent intent = shadowOf(main).getNextStartedActivity();

        ActivityWeb web = Robolectric.buildActivity(ActivityWeb.class, intent).setup().get();
        assertEquals("https://helpdesk.example/support/solutions/folders/103897",
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
