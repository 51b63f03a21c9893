/*
 * Shows a dialog inviting the user to rate the app in one of two ways: a button opens the app's
 * page through an ACTION_VIEW intent, and a +1 button starts the intent it hands back. A third
 * button turns off both rating invitations, and each of these paths closes the dialog. The +1
 * intent is started by the host activity with MainActivityBase.REQUEST_CODE_PLUS_ONE_BUTTON, so
 * its result goes to the activity, not to this fragment.
 */
package com.galrivia.emojidom.fragments.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.plus.PlusOneButton;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.activities.MainActivityBase;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.utils.LogUtils;

import org.slf4j.Logger;

public class RateOnGooglePlayAndPlusDialogFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = RateOnGooglePlayAndPlusDialogFragment.class.getSimpleName();
    protected final Logger mLogger = LogUtils.getLogger(TAG);
    private PlusOneButton mPlusOneButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle(R.string.rating_invitation_caption);

        View root = inflater.inflate(R.layout.dialog_rate_google_play_and_plus, container, false);

        root.findViewById(R.id.rateOnGooglePlay).setOnClickListener(this);
        root.findViewById(R.id.rateDontShow).setOnClickListener(this);

        // Kept in a field because the button is set up in onResume, after the view exists.
        mPlusOneButton = (PlusOneButton) root.findViewById(R.id.plus_one_button);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the button is set up again each time the dialog comes back to
        // the screen, for example after the user returns from the +1 activity.
        mPlusOneButton.initialize(Constants.EMOJIDOM_URL, new PlusOneButton.OnPlusOneClickListener() {
            @Override
            public void onPlusOneClick(Intent intent) {

                if (intent != null) {
                    // Started through the activity so that the activity's onActivityResult
                    // receives the result under this request code. The dialog is then dismissed
                    // because the +1 flow has taken over.
                    getActivity().startActivityForResult(intent, MainActivityBase.REQUEST_CODE_PLUS_ONE_BUTTON);
                    dismiss();
                } else {
                    mLogger.warn("Intent in onPlusButtonClick is null");
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rateOnGooglePlay) {
            mLogger.debug("Open the app's page in Google Play to rate it");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.EMOJIDOM_URL)));
            this.dismiss();
        } else if (v.getId() == R.id.rateDontShow) {
            // Clears both the Play and the Plus invitation flags, while the Play-only dialog
            // clears just the first.
            Preference.setRatingInvitationOnGooglePlayEnabled(false);
            Preference.setRatingInvitationOnGooglePlusEnabled(false);
            this.dismiss();
        }
    }
}
