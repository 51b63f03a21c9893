/*
 * Callback that reports which button, positive or negative, was pressed on a dialog fragment.
 */
package com.galrivia.emojidom.listeners;

import android.support.v4.app.DialogFragment;

public interface DialogListener {

    void onDialogPositiveClick(DialogFragment dialog);

    void onDialogNegativeClick(DialogFragment dialog);
}
