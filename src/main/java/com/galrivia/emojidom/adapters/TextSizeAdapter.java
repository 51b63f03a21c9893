/*
 * Renders the rows of a single-choice dialog list of text sizes, drawing each row at the size it
 * names, and forwards row clicks to a listener the caller supplies. The constructor reads the
 * app's text color and font once. getView then styles each CheckedTextView with them, takes the
 * label from entries and the size from the matching entryValues item, and checks the row whose
 * position equals the given index.
 */
package com.galrivia.emojidom.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.galrivia.emojidom.preferences.AppSettings;
import com.galrivia.emojidom.utils.MyFont;

public class TextSizeAdapter extends ArrayAdapter<CharSequence> implements DialogInterface.OnClickListener {

    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    private LayoutInflater mInflater;
    private int mIndex;
    private int mTextViewResourceId;
    private DialogInterface.OnClickListener mOnClickListener;
    private int mColor;
    private Typeface mTypeface;

    public TextSizeAdapter(Context context, int textViewResourceId,
                           CharSequence[] entries, CharSequence[] entryValues,
                           int index, DialogInterface.OnClickListener onClickListener) {
        // The base adapter is backed by entryValues, so the row count follows that array. entries
        // must be at least as long, or getView indexes past its end.
        super(context, textViewResourceId, entryValues);
        this.mEntries = entries;
        this.mEntryValues = entryValues;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mIndex = index;
        this.mTextViewResourceId = textViewResourceId;
        this.mOnClickListener = onClickListener;
        this.mColor = context.getResources().getColor(AppSettings.getTextColor());
        this.mTypeface = MyFont.get(AppSettings.getFontType());
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = mInflater.inflate(mTextViewResourceId, parent, false);
        } else {
            view = convertView;
        }
        String text = mEntries[position].toString();
        // Each entry value must be the exact name of an AppSettings.TextSize constant; otherwise
        // valueOf throws IllegalArgumentException.
        AppSettings.TextSize textSize = AppSettings.TextSize.valueOf(mEntryValues[position].toString());
        float fontSize = textSize.size;
        CheckedTextView checkedTextView = view.findViewById(android.R.id.text1);
        checkedTextView.setTypeface(mTypeface);
        checkedTextView.setTextColor(mColor);
        checkedTextView.setText(text);
        // Only the row at mIndex shows as checked; an index outside the list leaves every row
        // unchecked.
        checkedTextView.setChecked(mIndex == position);
        checkedTextView.setTextSize(fontSize);
        return view;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int position) {
        mOnClickListener.onClick(dialogInterface, position);
    }
}
