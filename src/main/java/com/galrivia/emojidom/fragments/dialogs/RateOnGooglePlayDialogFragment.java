/*
 * Shows a dialog inviting the user to rate the app on Google Play. One button opens the page at
 * Constants.EMOJIDOM_URL through an ACTION_VIEW intent, the other turns the Play rating invitation
 * off, and both close the dialog.
 */
package com.galrivia.emojidom.fragments.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.utils.LogUtils;

import org.slf4j.Logger;

public class RateOnGooglePlayDialogFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = RateOnGooglePlayDialogFragment.class.getSimpleName();
    protected final Logger mLogger = LogUtils.getLogger(TAG);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle(R.string.rating_invitation_caption);

        View root = inflater.inflate(R.layout.dialog_rate_google_play, container, false);

        root.findViewById(R.id.rateOnGooglePlay).setOnClickListener(this);
        root.findViewById(R.id.rateDontShow).setOnClickListener(this);

        return root;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rateOnGooglePlay) {
            mLogger.debug("Open the app's page in Google Play to rate it");
            // Any installed app that handles the URL can take the intent. The dialog is dismissed
            // right after, so it is gone when the user comes back.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.EMOJIDOM_URL)));
            this.dismiss();
        } else if (v.getId() == R.id.rateDontShow) {
            // Only the Play invitation flag is turned off here; the Plus invitation flag keeps
            // whatever value it had.
            Preference.setRatingInvitationOnGooglePlayEnabled(false);
            this.dismiss();
        }
    }
}
