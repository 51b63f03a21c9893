/*
 * Splits one visual line of edited text into a run of text pieces and inline images, and draws
 * them left to right on a Canvas. The caller builds a SpanLine from the line's text, its images
 * and the line's offset in the full text, then calls setAdditionalParameters before getLineHeight
 * or draw, because both read the text and image properties. draw sorts the images, builds items
 * with splitToItems, and lets each item draw itself at the current x position. Each item returns
 * its drawn width, which moves x forward, and draw returns the line height so the caller can move
 * down.
 */
package com.galrivia.emojidom.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.models.SpanImage;
import com.galrivia.emojidom.tasks.ImageResizeWorker;
import com.galrivia.emojidom.utils.imageprocessing.ScreenshotMaker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SpanLine {
    public abstract static class SpanLineItem {
        /**
         * Orders items by their offset within the line. Offsets are non-negative string positions,
         * so the subtraction can't overflow.
         */
        public static final Comparator<SpanLineItem> SORT_COMPARATOR_POSITION = new Comparator<SpanLineItem>() {
            public int compare(SpanLineItem item1, SpanLineItem item2) {
                return item1.getStartPosition() - item2.getStartPosition();
            }
        };
        public abstract int getStartPosition();
        /**
         * Draws the item with its left edge at currPosLeft inside a line of the given height and
         * top, and returns the width used so the next item starts right after it.
         */
        public abstract float draw(Canvas canvas, float lineHeight, float lineTopY, float currPosLeft);
    }
    public static class SpanLineItemText extends SpanLineItem {
        public int startPosition;
        public String mText;
        public int mImageHeight;
        private ScreenshotMaker.TextProperties mTextProperties;

        /**
         * imageHeight is the line's image height; draw uses it to pick bottom or middle alignment
         * for the text.
         */
        public SpanLineItemText(int startPosition, String text,
                                ScreenshotMaker.TextProperties textProperties, int imageHeight)
        {
            this.startPosition = startPosition;
            // Replace new line characters
            this.mText = text.replace("\n", "");
            this.mTextProperties = textProperties;
            this.mImageHeight = imageHeight;
        }

        public int getStartPosition() {
            return startPosition;
        }

        /**
         * Builds a new Paint on every call from the shared TextProperties and measures the string
         * with it, so the width it returns matches what was drawn.
         */
        public float draw(Canvas canvas, float lineHeight, float lineTopY, float currPosLeft) {
            Paint textPaint = new Paint();
            textPaint.setColor(mTextProperties.mTextColor);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(mTextProperties.mTextFont);
            textPaint.setTextSize(mTextProperties.mTextSize);
            float segmentWidth = textPaint.measureText(mText);
            float yPosition = lineTopY;
            // If the image height is bigger then the text
            if (mImageHeight > mTextProperties.mTextSize) {
                // Align text to the bottom plus additional padding for better visual view
                yPosition += lineHeight - mTextProperties.mTextSize - mTextProperties.mTextPadding;
            } else {
                // Align text to the middle
                yPosition += (lineHeight - mTextProperties.mTextSize) / 2;
            }
            // drawText takes a baseline, so about three quarters of the text size is added to get
            // from the glyph top to the baseline. Example: lineHeight 60, text size 40, padding 5,
            // image height 50: y = top + (60 - 40 - 5) + 30 = top + 45.
            yPosition += mTextProperties.mTextSize * 0.75f;
            canvas.drawText(mText, currPosLeft, yPosition, textPaint);
            return segmentWidth;
        }
    }
    public static class SpanLineItemEmoji extends SpanLineItem {
        public int startPosition;
        public SpanImage spanImage;
        private boolean mOnlyImagesSingleLine;
        private ScreenshotMaker.TextProperties mTextProperties;
        private ScreenshotMaker.ImageProperties mImageProperties;

        /**
         * Span image positions are offsets into the whole text, and they are made relative to the
         * line here. Example: line starts at 20 and the image at 23, so the item's position is 3,
         * the same indexing splitToItems uses on the line text.
         */
        public SpanLineItemEmoji(SpanImage spanImage, int lineStartPosition) {
            this.spanImage = spanImage;
            this.startPosition = spanImage.getStartPosition() - lineStartPosition;
        }

        /**
         * Must be called before draw, which reads all three values.
         */
        public void setAdditionalParameters(ScreenshotMaker.TextProperties textProperties,
                                            ScreenshotMaker.ImageProperties imageProperties,
                                            boolean onlyImagesSingleLine)
        {
            this.mTextProperties = textProperties;
            this.mImageProperties = imageProperties;
            this.mOnlyImagesSingleLine = onlyImagesSingleLine;
        }

        public int getStartPosition() {
            return startPosition;
        }

        /**
         * Decodes the image on each call at a size that depends on its category. Regular media
         * uses the configured image width and height, photos use a square of mPhotoDimension, and
         * EMOJIMAKER media goes through decodePhoto. Any other category decodes nothing and draws
         * nothing.
         */
        public float draw(Canvas canvas, float lineHeight, float lineTopY, float currPosLeft) {
            int segmentWidth = 0, segmentHeight = 0;
            Bitmap xBitmap = null;
            Constants.SmileysCategory xType = spanImage.getCategory();
            switch (xType) {
                case REGULAR_MEDIA:
                    segmentWidth = mImageProperties.mImageWidth;
                    segmentHeight = mImageProperties.mImageHeight;
                    xBitmap = ImageResizeWorker.decodeSampledBitmapFromStorage(spanImage.getFilePath(),
                            segmentWidth, segmentHeight);
                    break;
                case PHOTO_MEDIA:
                    segmentWidth = mImageProperties.mPhotoDimension;
                    xBitmap = ImageResizeWorker.decodeSampledBitmapFromStorage(spanImage.getFilePath(),
                            segmentWidth, segmentWidth);
                    break;
                case EMOJIMAKER_MEDIA:
                    xBitmap = decodePhoto();
                    segmentWidth = (null != xBitmap) ? xBitmap.getWidth() : 0;
                    break;
                default:
                    break;
            }
            Paint xPaint = new Paint();
            xPaint.setAntiAlias(true);
            float yPosition = lineTopY;
            // On a single line that holds only images, the image stays at the line top and no
            // alignment offset is applied.
            if (!mOnlyImagesSingleLine) {
                // If the image height is bigger then the text
                if (mImageProperties.mImageHeight > mTextProperties.mTextSize) {
                    // Align image to the middle
                    yPosition += (lineHeight - mImageProperties.mImageHeight) / 2;
                } else {
                    // If the image's height is smaller then the text's height
                    if (mImageProperties.mImageHeight < mTextProperties.mTextSize * 0.75) {
                        // Align images to the bottom with padding
                        yPosition += lineHeight - mImageProperties.mImageHeight - mTextProperties.mTextPadding
                                - (mTextProperties.mTextSize * 0.25f);
                    } else {  //  images' full height
                        // Align images to the top with padding
                        yPosition += mTextProperties.mTextPadding;
                    }
                }
            }
            if (null != xBitmap) {
                canvas.drawBitmap(xBitmap, currPosLeft, yPosition, xPaint);
                // The pixels are already on the canvas's bitmap, and a new bitmap is decoded on
                // every draw, so this one is freed at once.
                xBitmap.recycle();
            } else {
                // A failed decode reports zero width so the next item is not shifted by an empty
                // gap.
                segmentWidth = 0;
            }
            return segmentWidth;
        }

        /**
         * Decodes the photo so its width matches mPhotoDimension, or keeps its own width if that
         * is smaller. It first picks a power-of-two inSampleSize for a cheap subsampled decode,
         * then scales exactly with a Matrix. Returns null if the decode fails.
         */
        private Bitmap decodePhoto() {
            // Decode bitmap with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(spanImage.getFilePath(), options);
            // This variable holds the width read from the file header, and from here on it tracks
            // the width after subsampling.
            int minDimension = options.outWidth;

            // Don't scale small photos up beyond their own width
            int targetDimension = mImageProperties.mPhotoDimension;
            if (targetDimension > minDimension) {
                targetDimension = minDimension;
            }
            int inSampleSize = 1;

            // Increase inSampleSize while the halved width still exceeds the target dimension
            while (minDimension / 2 > targetDimension) {
                minDimension /= 2;
                inSampleSize *= 2;
            }
            // After inSampleSize also needs to resize the bitmap to fit the exact dimensions.
            float desiredScale = targetDimension / (float) minDimension;
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inSampleSize = inSampleSize;
            options.inScaled = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap destinationBitmap = BitmapFactory.decodeFile(spanImage.getFilePath(), options);
            if (null == destinationBitmap) {
                return null;
            }
            Matrix matrix = new Matrix();
            matrix.postScale(desiredScale, desiredScale);
            // The last argument turns on filtering for the down-scale. The subsampled bitmap is
            // not recycled here.
            Bitmap resizedBitmap = Bitmap.createBitmap(destinationBitmap, 0, 0, destinationBitmap.getWidth(),
                    destinationBitmap.getHeight(), matrix, true);

            return resizedBitmap;

        }
    }
    
    /**
     * This list belongs to the line, and draw sorts it in place.
     */
    private List<SpanImage> mSpanImages;
    private String mText;
    /**
     * The offset of this line's first character in the full text.
     */
    private int mStartPos;
    private boolean mOnlyImagesSingleLine;
    private ScreenshotMaker.TextProperties mTextProperties;
    private ScreenshotMaker.ImageProperties mImageProperties;

    public SpanLine(List<SpanImage> xSpanImages, String xText, int xStartPos) {
        mSpanImages = xSpanImages;
        mText = xText;
        mStartPos = xStartPos;
    }

    public void setAdditionalParameters(ScreenshotMaker.TextProperties textProperties,
                                        ScreenshotMaker.ImageProperties imageProperties,
                                        boolean onlyImagesSingleLine)
    {
        this.mTextProperties = textProperties;
        this.mImageProperties = imageProperties;
        this.mOnlyImagesSingleLine = onlyImagesSingleLine;
    }

    /**
     * Returns the height used so the caller can move the top of the next line down by that amount.
     */
    public float draw (Canvas canvas, float currTopPos, float currPosLeft) {
        float lineHeight = getLineHeight();
        // Sort span images
        Collections.sort(mSpanImages, SpanImage.SORT_COMPARATOR_SPAN_IMAGES_POSITION);
        List<SpanLineItem> lineItems = splitToItems();
        for (SpanLineItem xItem: lineItems) {
            float segmentWidth = xItem.draw(canvas, lineHeight, currTopPos, currPosLeft);
            currPosLeft += segmentWidth;
        }
        return lineHeight;
    }

    /**
     * The nesting means the doubled padding is added only in the mixed case. Text only: text size
     * plus 2 × padding. Images only (empty text): image height alone. Mixed: max(image height,
     * text size) plus 2 × padding.
     */
    public float getLineHeight() {
        return (mSpanImages.isEmpty()) ?
                // Line with text only
                (mTextProperties.mTextSize + mTextProperties.mTextPadding * 2)
                : (StringUtils.isEmpty(mText)) ?
                // Line with images only
                mImageProperties.mImageHeight
                // Line with both text and emoji images
                : Math.max(mImageProperties.mImageHeight, mTextProperties.mTextSize)
                + mTextProperties.mTextPadding * 2;
    }

    private List<SpanLineItem> splitToItems() {
        List<SpanLineItem> lineItems = new ArrayList<>();
        List<SpanLineItemEmoji> xEmojiItems = new ArrayList<>();
        List<SpanLineItemText> xTextItems = new ArrayList<>();
        for (SpanImage xSpanImage: mSpanImages) {
            // Create SpanImages objects
            SpanLineItemEmoji xItemEmoji = new SpanLineItemEmoji(xSpanImage, mStartPos);
            xItemEmoji.setAdditionalParameters(mTextProperties, mImageProperties, mOnlyImagesSingleLine);
            // Add items to lists
            xEmojiItems.add(xItemEmoji);
        }
        // Convert text segments between images to SpanLineItemsText
        int lastSegmentEndPos = 0;
        for (SpanLineItem xItem: xEmojiItems) {
            int segmentEndPos = xItem.getStartPosition();
            if (lastSegmentEndPos != segmentEndPos) {
                String text = mText.substring(
                        lastSegmentEndPos, segmentEndPos
                );
                SpanLineItemText xItemText = new SpanLineItemText(
                        lastSegmentEndPos, text, mTextProperties, mImageProperties.mImageHeight
                );
                xTextItems.add(xItemText);
                // Moves past the single character the image occupies.
                lastSegmentEndPos = segmentEndPos + 1;
            } else {
                // The image directly follows the previous one, so there is no text between them
                // and the cursor only skips the image's character.
                lastSegmentEndPos++;
            }
        }
        // Any text after the last image, or the whole line if it has no images, becomes the final
        // text item.
        if (mText.length() > lastSegmentEndPos) {
            String text = mText.substring(
                    lastSegmentEndPos, mText.length()
            );
            SpanLineItemText xItemText = new SpanLineItemText(
                    lastSegmentEndPos, text, mTextProperties, mImageProperties.mImageHeight
            );
            xTextItems.add(xItemText);
        }
        lineItems.addAll(xEmojiItems);
        lineItems.addAll(xTextItems);
        Collections.sort(lineItems, SpanLineItem.SORT_COMPARATOR_POSITION);
        return lineItems;
    }

    public boolean containsOnlyImages() {
        // A line counts as image-only when its text is nothing but one or more '&' characters. An
        // empty string does not match.
        boolean doesContain = mText.matches("^&+$"); // one or more
        return doesContain;
    }

    public boolean containsSingleImage() {
        return (mSpanImages.size() == 1);
    }

    public List<SpanImage> getSpanImages() {
        return mSpanImages;
    }
}
