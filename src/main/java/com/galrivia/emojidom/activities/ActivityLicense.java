/*
 * Reads the assets file named by the intent extra and shows its whole text in a single text view.
 */
package com.galrivia.emojidom.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.Utils;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * Shows the text of one library's licence: the assets file of the extra {@link #LICENSE}
 */
public class ActivityLicense extends AppCompatActivity {

    /**
     * Intent extra key whose value is a path inside the app's assets.
     */
    public static final String LICENSE = "license";

    private final Logger mLogger = LogUtils.getLogger(ActivityLicense.class.getSimpleName());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        String licenseFile = getIntent().getStringExtra(LICENSE);
        // The asset stream is read whole into a string before the text is set.
        try {
            ((TextView) findViewById(R.id.license_text)).setText(Utils.inputStreamToString(getAssets().open(licenseFile)));
        } catch (IOException e) {
            // On a read failure the error is logged and the text view stays empty.
            mLogger.error("Failed to read the licence file " + licenseFile, e);
        }
    }
}
