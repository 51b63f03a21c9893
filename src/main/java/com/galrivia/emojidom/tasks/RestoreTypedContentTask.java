/*
 * Restores the saved typed text into an EditText on a background thread and re-attaches image
 * spans at their stored start positions. onPreExecute runs on the UI thread: it disables the field
 * and shows a loading string. doInBackground builds a SpannableString from the saved text and the
 * given span image list. onPostExecute puts that text back, moves the cursor to the end and
 * re-enables editing. The span image list passed in is shared with the caller, and on failure it
 * is cleared and the emptied list is saved.
 */
package com.galrivia.emojidom.tasks;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.widget.EditText;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.models.SpanImage;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.SpanHelper;

import java.util.List;

import org.slf4j.Logger;

public class RestoreTypedContentTask extends AsyncTask<Void, Void, SpannableString> {
    private final Logger mLogger = LogUtils.getLogger(RestoreTypedContentTask.class.getSimpleName());
    private EditText mMessageEdit;
    private SpanHelper mSpanHelper;
    private List<SpanImage> mSpanImages;

    public RestoreTypedContentTask(EditText messageEdit, SpanHelper spanHelper, List<SpanImage> spanImages) {
        this.mMessageEdit = messageEdit;
        this.mSpanHelper = spanHelper;
        this.mSpanImages = spanImages;
    }

    @Override
    protected void onPreExecute() {
        // Editing is blocked while loading, so nothing the user types is lost when onPostExecute
        // replaces the whole text.
        mMessageEdit.setEnabled(false);
        mMessageEdit.setText(R.string.loading);

        super.onPreExecute();
    }

    @Override
    protected SpannableString doInBackground(Void... params) {
        String savedText = Preference.getTypedText();
        SpannableString spannableContent = new SpannableString(savedText);

        // If an exception escapes the span loop, every saved image is dropped and the empty list
        // is persisted, so the next restore starts from plain text; the text itself is still
        // returned.
        try {
            addSpanImages(spannableContent);
        } catch (Exception e) {
            mLogger.error("", e);
            mSpanImages.clear();
            Preference.saveTypedImages(mSpanImages);
        }

        return spannableContent;
    }

    private void addSpanImages(SpannableString spannableContent) {
        SpanImage spanImage;
        Drawable drawable;

        // Each image is handled on its own: a null drawable is skipped, and a failure creating one
        // span is logged without stopping the others. An exception from getDrawable is not caught
        // here and reaches the handler in doInBackground.
        for (int i = 0; i < mSpanImages.size(); i++) {
            spanImage = mSpanImages.get(i);
            drawable = mSpanHelper.getDrawable(spanImage);

            if (drawable != null) {
                try {
                    mSpanHelper.createSpan(spannableContent, drawable,
                            spanImage.getStartPosition(), spanImage.getCategory());
                } catch (Exception e) {
                    mLogger.error("", e);
                }
            }

        }
    }

    @Override
    protected void onPostExecute(SpannableString spannableContent) {
        if (mMessageEdit != null) {
            mMessageEdit.setText(spannableContent);
            // Places the cursor after the last character of the restored text.
            mMessageEdit.setSelection(mMessageEdit.length());
            mMessageEdit.setEnabled(true);
        }

        super.onPostExecute(spannableContent);
    }

    @Override
    protected void onCancelled() {
        // Only re-enables the field; the loading text set in onPreExecute stays in place.
        mMessageEdit.setEnabled(true);
        super.onCancelled();
    }
}
