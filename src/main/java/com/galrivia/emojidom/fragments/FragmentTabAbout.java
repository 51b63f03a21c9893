/*
 * Builds the About settings tab and sends taps on its three social icons and its feedback button
 * to outside apps through intents. onCreateView inflates the layout and registers this fragment as
 * the one click listener for all four views, and onClick tells them apart by view id. Each social
 * icon opens a fixed web address through an ACTION_VIEW intent. The feedback button opens a mail
 * composer with a preset recipient and subject.
 */
package com.galrivia.emojidom.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galrivia.emojidom.R;

public class FragmentTabAbout extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_about, container, false);
        if (view != null) {
            Button btn = (Button) view.findViewById(R.id.send_us_feedback_button);
            // The label is uppercased in code, so the string resource can stay in normal case.
            btn.setText(getString(R.string.send_us_feedback).toUpperCase());

            view.findViewById(R.id.twitter_imgview).setOnClickListener(this);
            view.findViewById(R.id.fb_imgview).setOnClickListener(this);
            view.findViewById(R.id.google_plus_imgview).setOnClickListener(this);
            view.findViewById(R.id.send_us_feedback_button).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Any view id other than the four registered in onCreateView falls through to default and
        // does nothing.
        switch (v.getId()) {
            case R.id.send_us_feedback_button:
                sendUsFeedbackClick();
                break;
            case R.id.google_plus_imgview:
                onGooglePlusClick();
                break;
            case R.id.fb_imgview:
                onFacebookClick();
                break;
            case R.id.twitter_imgview:
                onTwitterClick();
                break;
            default:
                break;
        }
    }

    public void onGooglePlusClick() {
        String url = "https://social.example/gplus-page";
        startActivity(url);
    }

    public void onFacebookClick() {
        String url = "https://social.example/fb-page";
        startActivity(url);
    }

    public void onTwitterClick() {
        String url = "https://social.example/tw-page";
        startActivity(url);
    }

    public void sendUsFeedbackClick() {
        String address = "feedback@mail.example";
        // A mailto URI with ACTION_SENDTO limits the matching apps to those that handle email
        // addresses.
        Uri uri = Uri.fromParts("mailto", address, null);
        Intent i = new Intent(Intent.ACTION_SENDTO, uri);
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_feedback_subject));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // No mail app is installed; nothing to open
        }
    }

    // Opens the given URL with whatever app handles ACTION_VIEW
    private void startActivity(String url) {
        // Because an Intent is passed, this calls Fragment.startActivity(Intent) and not this
        // String overload, so it does not call itself.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        startActivity(browserIntent);

    }
}
