/*
 * Builds and shows snackbars with shared styling. Both make methods create the snackbar, colour
 * its action text yellow, cap the message at two lines and add a listener that dismisses it on tap
 * when no action is visible. The show methods call make with a preset duration, show the snackbar,
 * log its text and return it so callers can change or dismiss it.
 */
package com.galrivia.emojidom.utils;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;

import org.slf4j.Logger;

/**
 * Helper class for generating snackbars.
 */
public class SnackbarHelper {
    public static final short INDEFINITE_SNACK = Snackbar.LENGTH_INDEFINITE;
    /**
     * These are durations in milliseconds passed straight to Snackbar.make; INDEFINITE_SNACK is
     * the library's own constant.
     */
    public static final short SHORT_SNACK = 2000;
    public static final short MED_SNACK = 3500;
    public static final short LONG_SNACK = 5000;
    /**
     * Messages longer than this are cut off by the TextView's line limit.
     */
    private static final int SNACKBAR_MAX_LINES = 2;

    private static final Logger sLogger = LogUtils.getLogger(SnackbarHelper.class);

    /**
     * Shows a snackbar with default duration.
     */
    public static Snackbar showBaseSnackbar(View view, String message) {
        Snackbar snack = makeSnackbar(view, message, SnackbarHelper.MED_SNACK);
        snack.show();

        sLogger.debug("Snackbar shown: \"" + message + "\"");
        return snack;
    }

    public static Snackbar showBaseSnackbar(View view, @StringRes int resId) {
        Snackbar snack = makeSnackbar(view, resId, SnackbarHelper.MED_SNACK);
        snack.show();

        // The message is looked up again from the view's resources only for the log line.
        sLogger.debug("Snackbar shown: \"" + view.getResources().getString(resId) + "\"");
        return snack;
    }

    public static Snackbar showLongSnackbar(View view, @StringRes int resId) {
        Snackbar snack = makeSnackbar(view, resId, SnackbarHelper.LONG_SNACK);
        snack.show();

        sLogger.debug("Snackbar shown: \"" + view.getResources().getString(resId) + "\"");
        return snack;
    }

    public static Snackbar showLongSnackbar(View view, String message) {
        Snackbar snack = makeSnackbar(view, message, SnackbarHelper.LONG_SNACK);
        snack.show();

        sLogger.debug("Snackbar shown: \"" + message + "\"");
        return snack;
    }

    public static Snackbar showNoConnectionSnackbar(View view, View.OnClickListener listener) {
        return showNoConnectionSnackbar(view, listener, SnackbarHelper.MED_SNACK);
    }

    /**
     * duration is passed unchanged to makeSnackbar, so it can be one of the constants above or any
     * other value Snackbar accepts.
     */
    public static Snackbar showNoConnectionSnackbar(View view, View.OnClickListener action, int duration) {
        Snackbar snack = makeSnackbar(view, R.string.error_no_internet, duration);

        // With a null action there is no retry button, so a tap on the snackbar dismisses it.
        if (action != null) {
            snack.setAction(R.string.retry, action);
        }

        snack.show();
        sLogger.debug("Snackbar shown: \"" + view.getResources().getString(R.string.error_no_internet) + "\"");
        return snack;
    }

    /**
     * Makes a Snackbar showing the given message. The action button is made yellow.
     */
    public static Snackbar makeSnackbar(View view, String message, int duration) {
        sLogger.debug("Snackbar was made with text : " + message);
        Snackbar snackbar = Snackbar.make(view, message, duration)
                .setActionTextColor(Color.YELLOW);

        View snackbarView = snackbar.getView();
        makeSnackbarDismissableIfNoAction(snackbar, snackbarView);
        // The message view is the library's TextView, found by its id inside the snackbar layout.
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setMaxLines(SnackbarHelper.SNACKBAR_MAX_LINES);

        return snackbar;
    }

    /**
     * Makes a Snackbar showing the given message. The action button is made yellow.
     */
    public static Snackbar makeSnackbar(@NonNull View view, @StringRes int resId, int duration) {
        // The application context resolves the text only for logging, while Snackbar.make is given
        // the resource id itself.
        String message = MyApplication.getInstance().getString(resId);
        sLogger.debug("Snackbar was made with text : " + message);
        Snackbar snackbar = Snackbar.make(view, resId, duration)
                .setActionTextColor(Color.YELLOW);

        View snackbarView = snackbar.getView();
        makeSnackbarDismissableIfNoAction(snackbar, snackbarView);
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setMaxLines(SnackbarHelper.SNACKBAR_MAX_LINES);

        return snackbar;
    }

    /**
     * Makes the Snackbar tappable if no action is needed
     */
    private static void makeSnackbarDismissableIfNoAction(final Snackbar snackbar, final View snackbarView) {
        snackbarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The snackbar is dismissed only while its action view is not visible, so a
                // snackbar with an action such as retry ignores taps on its body and ends through
                // the action or its duration.
                if (snackbarView.findViewById(R.id.snackbar_action).getVisibility() != View.VISIBLE) {
                    snackbar.dismiss();
                }
            }
        });
    }

}
