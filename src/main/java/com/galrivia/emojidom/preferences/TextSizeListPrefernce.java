/*
 * List preference for text size whose dialog rows come from TextSizeAdapter, built over both the
 * entry labels and their values with the stored choice marked; the adapter also receives a
 * listener that closes the dialog.
 */
package com.galrivia.emojidom.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.adapters.TextSizeAdapter;

public class TextSizeListPrefernce extends ListPreference {

    public TextSizeListPrefernce(Context context) {
        super(context);
    }

    public TextSizeListPrefernce(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        // Falls back to MEDIUM's constant name, the same default AppSettings uses for text size;
        // findIndexOfValue gives -1 if no entry value matches.
        int selectedIndex = findIndexOfValue(this.getSharedPreferences()
                                                     .getString(this.getKey(),
                                                                AppSettings.TextSize.MEDIUM.name()));

        android.content.DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                getDialog().dismiss();
            }
        };

        // The adapter gets labels, entry values, the preselected index and the closing listener,
        // while the preference itself is the builder's click listener and so receives the chosen
        // index.
        builder.setAdapter(new TextSizeAdapter(this.getContext(),
                                               R.layout.list_item_single_choice,
                                               this.getEntries(),
                                               this.getEntryValues(),
                                               selectedIndex,
                                               onClick),
                           this);

        super.onPrepareDialogBuilder(builder);
    }
}
