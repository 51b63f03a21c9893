/*
 * List preference for choosing a font whose dialog rows come from FontTypeAdapter, built over the
 * entry values with the stored value marked.
 */
package com.galrivia.emojidom.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.galrivia.emojidom.adapters.FontTypeAdapter;

public class FontTypeListPrefernce extends ListPreference {

	   public FontTypeListPrefernce(Context context) {
			super(context);
		}

		public FontTypeListPrefernce(Context context, AttributeSet attrs) {
			super(context, attrs);
		}


		@Override
		protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
			// If nothing is stored, the value "1" is looked up; findIndexOfValue returns -1 when
			// no entry value matches.
			int selectedIndex = findIndexOfValue(this.getSharedPreferences().getString(this.getKey(), "1"));

			
			android.content.DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Given to the adapter and closes the preference dialog, while the preference
					// itself is set as the builder's click listener for the chosen item.
					getDialog().dismiss();
				}
			};

			builder.setAdapter(new FontTypeAdapter(	this.getContext(), 
													android.R.layout.simple_list_item_single_choice, 
													this.getEntryValues(), 
													selectedIndex, 
													onClick), 
								this);

			super.onPrepareDialogBuilder(builder);
		}
}
