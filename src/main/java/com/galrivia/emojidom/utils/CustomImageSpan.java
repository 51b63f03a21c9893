package com.galrivia.emojidom.utils;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * Image span of an emoji in the typed text. The vertical alignment is the one {@link SpanHelper} picks for the current
 * text and smiley sizes ({@link ImageSpan#ALIGN_BOTTOM} or {@link ImageSpan#ALIGN_BASELINE}).
 */
public class CustomImageSpan extends ImageSpan {

    public CustomImageSpan(Drawable drawable, int verticalAlignment) {
        super(drawable, verticalAlignment);
    }
}
