package com.galrivia.emojidom.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.widget.EditText;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.models.SpanImage;
import com.galrivia.emojidom.preferences.AppSettings;
import com.galrivia.emojidom.tasks.ImageResizeWorker;

import org.slf4j.Logger;

/**
 * A helper class that works based on the current user settings (smiley size, text size) in order to add spans(smileys) to an editable text.
 * Can be used to create image spans with {@link #createImageSpan} and {@link #createSpan},
 * and to insert them into an EditText with {@link #addSpan}.
 */
public class SpanHelper {
    public static final String SPECIAL_CHARACTER = "&";

    private final Logger mLogger;
    private int mSpanAlign;
    private int mSmileyWidth;
    private int mSmileyHeight;
    private int mPhotoDimensions;
    private final int mSmileyWidthFact;
    private final int mSmileyHeightFact;

    /**
     * SpanHelper should be instantiated with default values for width and height of a smiley set in smiley_width and smiley_height dimensions.
     */
    public SpanHelper() {
        mLogger = LogUtils.getLogger(getClass().getSimpleName());
        mSpanAlign = getAppropriateSpanAlign();

        float currentSmileySizeFactor = AppSettings.getSmileySizeFactor();

        final Resources res = MyApplication.getInstance().getResources();
        mSmileyWidthFact = (int) res.getDimension(R.dimen.smiley_width);
        mSmileyHeightFact = (int) res.getDimension(R.dimen.smiley_height);

        setFactor(currentSmileySizeFactor);
    }

    public void setFactor(float factor) {
        mSmileyWidth = (int) (mSmileyWidthFact * factor);
        mSmileyHeight = (int) (mSmileyHeightFact * factor);

        mPhotoDimensions = getAppropriateSmileyDimension();
    }

    /**
     * Returns true if span align parameter is still appropriate according to the user's text size setting.
     */
    public boolean isSpanAlignAppropriate() {
        int currentAppropriateSpanAlign = getAppropriateSpanAlign();
        if (mSpanAlign == currentAppropriateSpanAlign)
            return true;
        return false;
    }

    /**
     * Sets the span align parameter to the one appropriate for the user's current text and smiley size settings.
     */
    public void setAppropriateSpanAlign() {
        mSpanAlign = getAppropriateSpanAlign();
    }

    /**
     * Returns 0 or 1. The returned value tells the span text how to align according to the user's text size settings.
     */
    private int getAppropriateSpanAlign() {
        final AppSettings.TextSize currentTextSize = AppSettings.getTextSizeEnum();
        final AppSettings.SmileySize currentSmileySize = AppSettings.getSmileySizeEnum();

        if (AppSettings.TextSize.HUGE == currentTextSize ||
                AppSettings.SmileySize.SMALL == currentSmileySize && AppSettings.TextSize.BIG == currentTextSize) {
            return 1;
        }

        return 0;
    }

    private int getAppropriateSmileyDimension() {
        return mSmileyWidth > mSmileyHeight ? mSmileyHeight : mSmileyWidth;
    }

    /**
     * Creates together a new span and the accompanying new spannable, with the appropriate selection start and alignment.
     */
    public Spannable createImageSpan(Drawable imageSpan, Constants.SmileysCategory category) {
        Spannable spannable = new SpannableString(SPECIAL_CHARACTER);

        return createSpan(spannable, imageSpan, 0, category);
    }

    /**
     * Adds the span to the text of the {@link EditText}.
     *
     * @param spaceSmileys if true,
     *                     an empty space will be inserted before and after the span(smiley).
     */
    public void addSpan(EditText et, Spannable imageSpan, boolean spaceSmileys) {
        Editable currentEtText = et.getText();
        int selStart = et.getSelectionStart();

        // the selection start may be -1 when there is no selection yet; fall back to the beginning
        if (selStart == -1) {
            et.setSelection(0);
            selStart = 0;

            mLogger.warn("Selection start initially was -1, so was replaced with 0");
        }

        if (spaceSmileys) {
            currentEtText.insert(selStart, " ");
            currentEtText.insert(selStart, imageSpan);
            currentEtText.insert(selStart, " ");
        } else {
            currentEtText.insert(selStart, imageSpan);
        }
    }

    /**
     * Sets the image span on the given spannable at the span starting point (startPos) according to the user's settings.
     * The span's image is set to the given drawable.
     *
     * @param startPos  the starting point for the span
     * @return the same spannable.
     */
    public Spannable createSpan(Spannable spannable, Drawable bitmap, int startPos, Constants.SmileysCategory smileysCategory) {
        if (Constants.SmileysCategory.PHOTO_MEDIA == smileysCategory || Constants.SmileysCategory.EMOJIMAKER_MEDIA == smileysCategory) {
            bitmap.setBounds(0, 0, mPhotoDimensions, mPhotoDimensions);
        } else {
            bitmap.setBounds(0, 0, mSmileyWidth, mSmileyHeight);
        }
        CustomImageSpan imageSpan = new CustomImageSpan(bitmap, mSpanAlign);

        try {
            spannable.setSpan(imageSpan, startPos, startPos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            mLogger.error("", e);
        }

        return spannable;
    }

    @Nullable
    public Drawable getDrawable(SpanImage spanImage) {
        MyApplication.getInstance().getImageCache();
        Resources res = MyApplication.getInstance().getRes();

        Drawable drawable = null;
        Bitmap bitmap = null;
        int smileyWidth = (int) res.getDimension(R.dimen.smiley_width);
        int smileyHeight = (int) res.getDimension(R.dimen.smiley_height);

        //Get the corresponding bitmap
        String filePath = spanImage.getFilePath();
        switch (spanImage.getCategory()) {
            case REGULAR_MEDIA:
                bitmap = ImageResizeWorker.decodeSampledBitmapFromStorage(filePath, smileyWidth, smileyHeight);
                break;
            case PHOTO_MEDIA:
                bitmap = BitmapFactory.decodeFile(filePath);
                break;
            case EMOJIMAKER_MEDIA:
                bitmap = ImageResizeWorker.decodeSampledBitmapFromStorage(filePath, smileyWidth, smileyHeight);
                break;
            default:
                break;
        }

        if (bitmap != null) {
            //then, the image is created
            drawable = new BitmapDrawable(res, bitmap);
        } else {
            mLogger.debug("getDrawable: bitmap wasn't decoded, path is {}", filePath);
        }

        return drawable;
    }

}
