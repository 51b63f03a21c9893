/*
 * Opens the tutorial from the main screen's menu, then steps through its pager. Each of the three
 * pages must show its text before the right button moves on. The activity must be finishing only
 * after the click on the last page.
 */
package com.galrivia.emojidom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.TestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityTutorialTest {

    @Test
    public void tutorialMenuShowsTheTutorialPagesAndClosesAfterTheLast() {
        MainActivityMainFlow main = Robolectric.buildActivity(MainActivityMainFlow.class).setup().get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_tutorial));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityTutorial.class.getName(), intent.getComponent().getClassName());

        // The tutorial is built from the very intent the menu started, so whatever that intent
        // carries reaches it.
        ActivityTutorial tutorial = Robolectric.buildActivity(ActivityTutorial.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.viewPager);
        int[] pageTexts = {R.string.tutorial_1_text, R.string.tutorial_2_text, R.string.tutorial_3_text};
        for (int pageText : pageTexts) {
            // Checked before each click, so a tutorial that closes too early fails.
            assertFalse(tutorial.isFinishing());
            assertEquals(tutorial.getString(pageText), ((TextView) TestData.pageInView(pager)).getText().toString());
            tutorial.findViewById(R.id.buttonRight).performClick();
            // Idling lets the page change, or the finish after the last page, take effect before
            // the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(tutorial.isFinishing());
    }
}
