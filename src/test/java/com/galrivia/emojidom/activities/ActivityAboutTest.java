/*
 * Walks from Settings to About and into one licence: the About preference's click starts
 * ActivityAbout, its licenses tab must list ten libraries in a fixed order, and tapping the name
 * of the sixth (SLF4J) must open ActivityLicense showing that library's licence text.
 */
package com.galrivia.emojidom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.models.Library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityAboutTest {

    @Test
    public void aboutListsTheBundledLicencesAndOpensOneLicenceText() {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen is a fragment in android.R.id.content; its click handler is called
        // directly instead of tapping the preference row.
        ActivitySettings.SettingsFragment fragment = (ActivitySettings.SettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.onPreferenceClick(fragment.findPreference("pref_about"));

        // Built from the intent Settings started, so ActivityAbout gets the same extras as on a
        // device.
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ((TabHost) about.findViewById(android.R.id.tabhost)).setCurrentTabByTag("licenses");
        shadowOf(Looper.getMainLooper()).idle();
        ListView licenses = (ListView) about.findViewById(R.id.licenses_listview);
        ListAdapter adapter = licenses.getAdapter();
        // Ten licence entries, Gson at index 0 and SLF4J at index 5.
        assertEquals(10, adapter.getCount());
        assertEquals("Gson", ((Library) adapter.getItem(0)).getName());
        assertEquals("SLF4J", ((Library) adapter.getItem(5)).getName());

        // The row is made by the adapter, not taken from the list, so index 5 works even if it is
        // not laid out on screen.
        adapter.getView(5, null, licenses).findViewById(R.id.license_name).performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();
        ActivityLicense license = Robolectric.buildActivity(ActivityLicense.class, intent).setup().get();
        String text = ((TextView) license.findViewById(R.id.license_text)).getText().toString();
        assertTrue(text, text.startsWith("Copyright (c) 2004-2022 QOS.ch"));
        assertTrue(text.contains("Permission is hereby granted"));
    }
}
