/*
 * Hosts a FragmentTutorial in the startup layout's fragment container and closes the activity when
 * the fragment calls onTutorialClose at the end of the tutorial.
 */
package com.galrivia.emojidom.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.fragments.FragmentTutorial;
import com.galrivia.emojidom.utils.LogUtils;

import org.slf4j.Logger;

/**
 * The tutorial started from the menu: the same pages as the startup's tutorial, closed at their end
 */
public class ActivityTutorial extends AppCompatActivity implements FragmentTutorial.OnTutorialCloseListener {

    private final Logger mLogger = LogUtils.getLogger(ActivityTutorial.class.getSimpleName());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);
        // On a restore, the fragment manager re-adds the tutorial fragment itself, so the fragment
        // is added only on a fresh start; replacing it again would drop the restored fragment and
        // its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new FragmentTutorial()).commit();
        }
    }

    @Override
    public void onTutorialClose() {
        mLogger.debug("Tutorial was closed");
        finish();
    }
}
