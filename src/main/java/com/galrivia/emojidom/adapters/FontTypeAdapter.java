/*
 * Fills a single-choice font picker dialog. Each row shows the same sample string in the typeface
 * named by its item, and the row at the selected index is checked. Dialog clicks go straight to
 * the listener given at construction.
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

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.preferences.AppSettings;
import com.galrivia.emojidom.utils.MyFont;

public class FontTypeAdapter extends ArrayAdapter<CharSequence> implements DialogInterface.OnClickListener {
    private LayoutInflater mInflater;
    private int mIndex;
    private int mTextViewResourceId;
    private DialogInterface.OnClickListener mOnClickListener;
    private int mColor;

    @SuppressWarnings("deprecation")
    public FontTypeAdapter(Context context, int textViewResourceId, CharSequence[] objects, int selectedIndex, DialogInterface.OnClickListener onClickListener) {
        super(context, textViewResourceId, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mIndex = selectedIndex;
        mTextViewResourceId = textViewResourceId;
        mOnClickListener = onClickListener;
        // AppSettings.getTextColor gives a color resource id. It is resolved to a color once here
        // and applied to every row.
        mColor = context.getResources().getColor(AppSettings.getTextColor());
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        CharSequence fontName = getItem(position);

        if (convertView == null) {
            convertView = mInflater.inflate(mTextViewResourceId, parent, false);
        }
        // The layout passed as textViewResourceId must hold a CheckedTextView with id
        // android.R.id.text1, or this cast fails.
        CheckedTextView view = (CheckedTextView) convertView.findViewById(android.R.id.text1);

        // The item text only picks the typeface through MyFont and is never displayed, since every
        // row's text is the sample string.
        if (fontName != null) {
            Typeface function = MyFont.get(fontName.toString());
            view.setTypeface(function);
        }

        view.setTextColor(mColor);
        view.setText(R.string.hello_);
        // Only the row whose position equals the index given at construction is checked; this
        // class never changes mIndex afterwards.
        view.setChecked(mIndex == position);

        return convertView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mOnClickListener.onClick(dialog, which);
    }
}
