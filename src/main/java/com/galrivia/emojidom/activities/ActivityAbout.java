/*
 * Builds a two-tab screen from the tab_host layout. The tab host is first set up with the support
 * fragment manager and the realtabcontent container. It then gets an about tab and a licences tab,
 * each given as a fragment class with no arguments and labelled with a string resource.
 */
package com.galrivia.emojidom.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.fragments.FragmentTabAbout;
import com.galrivia.emojidom.fragments.FragmentTabLicenses;
import com.galrivia.emojidom.utils.MyFragmentTabHost;

/**
 * "About": the feedback and social links, and the licences of the libraries, as two tabs
 */
public class ActivityAbout extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_host);
        MyFragmentTabHost tabHost = (MyFragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        tabHost.addTab(tabHost.newTabSpec("about").setIndicator(getString(R.string.pref_about_title)),
                FragmentTabAbout.class, null);
        tabHost.addTab(tabHost.newTabSpec("licenses").setIndicator(getString(R.string.licenses)),
                FragmentTabLicenses.class, null);
        // Runs only on a first creation, not when the activity is recreated with saved state.
        if (savedInstanceState == null) {
            tabHost.onActivityStarted();
        }
    }
}
