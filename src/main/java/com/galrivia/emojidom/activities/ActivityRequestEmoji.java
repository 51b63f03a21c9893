/*
 * Takes a free-text emoji request from the user and hands it, with a fixed subject, to an app that
 * handles mailto send intents, then closes the screen.
 */
package com.galrivia.emojidom.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.utils.Utils;

/**
 * Asks for a new emoji: the user describes it and the request is mailed to the feedback address
 */
public class ActivityRequestEmoji extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_emoji);
        findViewById(R.id.buttonRequestOk).setOnClickListener(this);
        findViewById(R.id.buttonRequestCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonRequestOk) {
            // ACTION_SENDTO with a mailto URI lets only mail apps answer, and the recipient
            // travels in the URI rather than in an extra.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.request_emoji_subject));
            intent.putExtra(Intent.EXTRA_TEXT, ((EditText) findViewById(R.id.requestText)).getText().toString());
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app can take the intent, so a toast is shown instead of letting startActivity
                // throw.
                Utils.showToast(R.string.unsupported_action_error);
            }
        }
        // Runs for both buttons, so OK closes the screen whether a mail app opened or not, and
        // cancel just closes it.
        finish();
    }
}
