/*
 * Holds one image placed in text: its category, file path and media id are copied from a
 * MediaUserOwns, while its start position, HD file path and HD flag are set afterwards through
 * setters. The static clone copies all six fields into a fresh instance built with the private
 * constructor. The comparator orders instances by start position.
 */
package com.galrivia.emojidom.models;

import com.galrivia.emojidom.consts.Constants;

import java.util.Comparator;

public class SpanImage {

    private Constants.SmileysCategory mCategory;

    /**
     * Stays 0 until setStartPosition is called, because neither constructor assigns it.
     */
    private int mStartPosition;
    private int mMediaId;

    private String mFilePath;
    private String mHdFilePath;
    private boolean mHasHdSticker;

    /**
     * Leaves the start position at 0, the HD path null and the HD flag false, so callers must set
     * these afterwards.
     */
    public SpanImage(final MediaUserOwns mediaCached) {
        mCategory = mediaCached.getCategory();
        mFilePath = mediaCached.getFilePath();
        mMediaId = mediaCached.getId();
    }

    /**
     * Reached only through clone, which fills every field through the setters.
     */
    private SpanImage() {

    }

    public int getMediaId() {
        return mMediaId;
    }

    public void setMediaId(int mediaId) {
        mMediaId = mediaId;
    }

    public String getHdFilePath() {
        return mHdFilePath;
    }

    public void setHdFilePath(final String hdFilePath) {
        mHdFilePath = hdFilePath;
    }

    public void setHasHdSticker(final boolean hdSticker) {
        mHasHdSticker = hdSticker;
    }

    public int getStartPosition() {
        return mStartPosition;
    }

    public void setStartPosition(final int startPosition) {
        mStartPosition = startPosition;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(final String filePath) {
        mFilePath = filePath;
    }

    public Constants.SmileysCategory getCategory() {
        return mCategory;
    }

    public void setCategory(final Constants.SmileysCategory category) {
        mCategory = category;
    }

    public boolean hasHdSticker() {
        return mHasHdSticker;
    }

    /**
     * Returns a separate object, so moving the copy's start position leaves the original
     * unchanged. The strings and the category are shared references rather than copies.
     */
    public static SpanImage clone(final SpanImage spanImage) {
        SpanImage cloned = new SpanImage();
        cloned.setCategory(spanImage.getCategory());
        cloned.setFilePath(spanImage.getFilePath());
        cloned.setHdFilePath(spanImage.getHdFilePath());
        cloned.setStartPosition(spanImage.getStartPosition());
        cloned.setMediaId(spanImage.getMediaId());
        cloned.setHasHdSticker(spanImage.hasHdSticker());
        return cloned;
    }

    /**
     * Compares by subtracting positions. For example, positions 3 and 10 give -7, so the span at 3
     * sorts first.
     */
    public static final Comparator<SpanImage> SORT_COMPARATOR_SPAN_IMAGES_POSITION = new Comparator<SpanImage>() {

        @Override
        public int compare(SpanImage lhs, SpanImage rhs) {
            // sorts ascending by start position, so the leftmost span comes first
            return lhs.getStartPosition() - rhs.getStartPosition();
        }
    };

}
