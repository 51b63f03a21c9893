/*
 * Shows a one-button alert dialog whose title carries a coin icon and whose title and message come
 * from one of two string pairs, picked by the boolean passed to getInstance. onAttach keeps the
 * host activity as the listener, onCreate builds the icon title and message text, and
 * onCreateDialog assembles the dialog from those fields, so it relies on onCreate having run
 * first. Pressing the button hands this fragment back to the host through onDialogPositiveClick.
 */
package com.galrivia.emojidom.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.listeners.DialogListener;

public class WelcomeGiftDialogFragment extends DialogFragment {
    private static final String UPDATED = "updated";
    /**
     * Set in onCreate and read in onCreateDialog.
     */
    private String mMessage;
    private SpannableString mSpanTitle;
    /**
     * The host activity itself, captured in onAttach.
     */
    private DialogListener mListener;

    /**
     * The flag goes into the arguments bundle rather than a field so that it is still there when
     * the system re-creates the fragment.
     */
    public static DialogFragment getInstance(boolean updated) {
        Bundle arguments = new Bundle();
        arguments.putBoolean(UPDATED, updated);
        WelcomeGiftDialogFragment instance = new WelcomeGiftDialogFragment();
        instance.setArguments(arguments);
        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (DialogListener) activity;
        } catch (ClassCastException e) {
            // Rethrows with the activity's name in the message, so a host that lacks the interface
            // fails on attach instead of on the first button tap.
            throw new ClassCastException(activity.toString() + " must implement DialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // True selects the update texts, false the first-run welcome texts.
        boolean updated = getArguments().getBoolean(UPDATED);
        String title;
        if (updated) {
            title = getActivity().getString(R.string.welcome_update_dialog_title);
            mMessage = getActivity().getString(R.string.welcome_update_dialog_message);
        } else {
            title = getActivity().getString(R.string.welcome_dialog_title);
            mMessage = getActivity().getString(R.string.welcome_dialog_message);
        }
        Drawable coinsDrawable = getActivity().getResources().getDrawable(R.drawable.coins_action_bar_alerts);
        mSpanTitle = new SpannableString("s " + title); // need prefix here!
        // ImageSpan draws the drawable inside its bounds, so they are set to the intrinsic size
        // here; without them the icon would have no size.
        coinsDrawable.setBounds(0, 0, coinsDrawable.getIntrinsicWidth(), coinsDrawable.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(coinsDrawable, DynamicDrawableSpan.ALIGN_BOTTOM);
        // Covers only index 0, so for a title "Welcome" the text "s Welcome" shows as coin icon,
        // space, "Welcome".
        mSpanTitle.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mSpanTitle).setMessage(mMessage);
        builder.setPositiveButton(R.string.welcome_dialog_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               mListener.onDialogPositiveClick(WelcomeGiftDialogFragment.this);
            }
        });
        return builder.create();
    }
}
