/*
 * Renders the contents of an EditText, with its text and inline span images, into a shareable
 * bitmap. Callers run initLines to split the laid-out text into SpanLine objects and find the
 * widest line, then initDimensions to work out the padding, image and text properties and the
 * final size, then prepareScreenshot to draw. A single line holding one image is handed to
 * ImageProcessingHelper instead, and otherwise the lines are drawn top to bottom on a white canvas
 * with an optional signature footer. cancel sets a flag that prepareScreenshot checks between
 * lines and makes it return null.
 */
package com.galrivia.emojidom.utils.imageprocessing;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.TextPaint;
import android.widget.EditText;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.models.SpanImage;
import com.galrivia.emojidom.preferences.AppSettings;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.MyFont;
import com.galrivia.emojidom.utils.SpanLine;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class ScreenshotMaker {
    public static final String TAG = ScreenshotMaker.class.getSimpleName();
    private static final int
            ORIG_IMAGE_WIDTH = 384, ORIG_IMAGE_HEIGHT = 384, IM_IMAGE_HEIGHT = 150,
            IM_ADDITIONAL_HORIZ_PADDING = 10, FOOTER_BOTTOM_PADDING = 10;
    private static Logger sLogger = LogUtils.getLogger(TAG);

    private List<SpanLine> mSpanLines;
    private TextProperties mTextProperties, mFooterProperties;
    private ImageProperties mImageProperties;
    private float mWidth, mPaddingHoriz, mPaddingVert;
    private int mHeight;
    private boolean mOnlyImagesSingleLine, mSingleImage, mCanceled, mFooterNeeded;

    /**
     * Needs the EditText to be laid out already, because it reads its Layout. The single-image and
     * footer flags set here decide the sizing in initDimensions.
     */
    public void initLines(EditText editText, List<SpanImage> spanImages, boolean signatureNeeded) {
        mSpanLines = new ArrayList<>();
        mWidth = 0;
        extractLines(editText, spanImages);
        mOnlyImagesSingleLine = ((mSpanLines.size() == 1) && mSpanLines.get(0).containsOnlyImages());
        mSingleImage = mOnlyImagesSingleLine && mSpanLines.get(0).containsSingleImage();
        mFooterNeeded = !mSingleImage && signatureNeeded;
    }

    private void extractLines(EditText editText, List<SpanImage> spanImages) {
        String text = editText.getText().toString();
        Layout layout = editText.getLayout();
        float screenLineWidth;
        // Each image goes to the line whose half-open range [lineStart, lineEnd) holds its start
        // position, so no image is counted on two lines.
        for (int i = 0, layoutLineCount = layout.getLineCount(); i < layoutLineCount; i++) {
            int lineStart = layout.getLineStart(i);
            int lineEnd = layout.getLineEnd(i);
            String lineText = text.substring(lineStart, lineEnd);
            List<SpanImage> lineSpanImages = new ArrayList<>();
            for (SpanImage spanImage : spanImages) {
                int startPosition = spanImage.getStartPosition();
                if ((startPosition >= lineStart) && (startPosition < lineEnd)) {
                    lineSpanImages.add(spanImage);
                }
            }
            SpanLine spanLine = new SpanLine(lineSpanImages, lineText, lineStart);
            mSpanLines.add(spanLine);
            screenLineWidth = layout.getLineWidth(i);
            // Keeps the widest layout line in on-screen pixels. initDimensions converts it to the
            // output scale later.
            mWidth = screenLineWidth > mWidth ? screenLineWidth : mWidth;
        }
    }

    public void initDimensions() {
        Resources resources = MyApplication.getInstance().getRes();
        float xImageWidth, xImageHeight, xPhotoDimension;
        // getDimension returns pixels for this device. Multiplying by 2/density gives a fixed
        // scale of 2 px per dp whatever the device. Example: density 3 and a 30 px dimension (10
        // dp) give 20 px.
        float screenDensityRatio = (float) 2 / resources.getDisplayMetrics().density;
        float paddingSize = screenDensityRatio * resources.getDimension(R.dimen.mainTextPadding);
        // Aligning by center for one line
        paddingSize = mOnlyImagesSingleLine ? (paddingSize / 2) : paddingSize;
        mPaddingHoriz = paddingSize;
        mPaddingVert = paddingSize;
        if (mSingleImage) {
            // Negative vertical padding shrinks the original image height to the IM image height
            mPaddingHoriz += (float)IM_ADDITIONAL_HORIZ_PADDING;
            // (150 - 384) / 2 = -117 at the top and at the bottom.
            mPaddingVert = (IM_IMAGE_HEIGHT - ORIG_IMAGE_HEIGHT) / 2f;
        }
        float imageSizeFactor = AppSettings.getSmileySizeFactor();
        xImageWidth = screenDensityRatio * resources.getDimension(R.dimen.smiley_width) * imageSizeFactor;
        xImageHeight = screenDensityRatio * resources.getDimension(R.dimen.smiley_height) * imageSizeFactor;
        // Photos take the scaled smiley height as their square size, and this is chosen before the
        // single-image override, so that override never changes it.
        xPhotoDimension = xImageHeight;
        if (mSingleImage) {
            xImageWidth = ORIG_IMAGE_WIDTH;
            xImageHeight = ORIG_IMAGE_HEIGHT;
        }
        mImageProperties = new ImageProperties((int)xImageWidth, (int)xImageHeight, (int)xPhotoDimension);

        float textSize = AppSettings.getTextSize() * 2;
        int textColor = resources.getColor(AppSettings.getTextColor());
        Typeface textFont = MyFont.get(AppSettings.getFontType());

        int footerTextColor = resources.getColor(R.color.footer_color);
        // Half of the doubled medium text size.
        float footerTextSize = AppSettings.TextSize.MEDIUM.size * 2f / 4;
        String signature = resources.getString(R.string.made_in_emojidom);
        // Calculate the width of the footer
        Paint textPaint = new TextPaint(); // temp init for measure footer's width
        textPaint.setTextSize(footerTextSize);
        float signatureWidth = textPaint.measureText(signature);
        mFooterProperties = new TextProperties(null, footerTextSize, footerTextColor, 0f);

        mWidth = mSingleImage ? (float) ORIG_IMAGE_WIDTH : (screenDensityRatio * mWidth);
        mWidth = mFooterNeeded ? Math.max(signatureWidth, mWidth) : mWidth;
        mWidth = (int) (mWidth + mWidth * 0.01 + mPaddingHoriz * 2);

        textPaint = new Paint(); // create again for calculating
        textPaint.setTypeface(textFont);
        textPaint.setTextSize(textSize);
        float fontSpacing = textPaint.getFontSpacing();
        // Android returns font spacing greater than the drawn char height;
        // split the extra space between top and bottom.
        float fontPadding = (fontSpacing - textSize) / 2;
        mTextProperties = new TextProperties(textFont, textSize, textColor, fontPadding);

        for (SpanLine spanLine : mSpanLines) {
            // Every line needs these properties before getLineHeight is called just below.
            spanLine.setAdditionalParameters(mTextProperties, mImageProperties, mOnlyImagesSingleLine);
        }
        mHeight = (int)(getTotalHeight(mSpanLines) + mPaddingVert * 2);
        // The float is added through a compound assignment, so the total is truncated to int.
        mHeight += mFooterNeeded ? footerTextSize : 0f;
    }

    /**
     * A single image-only line is exactly one image tall. Otherwise the height is the sum of each
     * line's own height, including its padding.
     */
    private float getTotalHeight(List<SpanLine> spanLines) {
        if (mOnlyImagesSingleLine) {
            return mImageProperties.mImageHeight;
        } else {
            float totalHeight = 0f;
            for (SpanLine spanLine : spanLines) {
                totalHeight += spanLine.getLineHeight();
            }
            return totalHeight;
        }
    }

    @Nullable
    public Bitmap prepareScreenshot() {
        final Bitmap screenshotBitmap;
        // A lone image skips canvas drawing and is framed by the shared-image helper on the wide
        // default background. Returns null if there is no image or the decode fails.
        if (mSingleImage) {
            SpanImage firstSpanImage =getFirstSpanImage();
            final Constants.IM selectedIM = Constants.IM.DEFAULT_WIDE_BKG;
            if (null != firstSpanImage) {
                screenshotBitmap = ImageProcessingHelper.prepareBitmapToShareImFlow(firstSpanImage,
                        selectedIM, sLogger);
            }
            else {
                screenshotBitmap = null;
                sLogger.warn("No span image for a single image sharing");
            }

        } else {
            screenshotBitmap = Bitmap.createBitmap((int) mWidth, mHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(screenshotBitmap);
            // Paint the screenshot bitmap with white color
            fillWithColor(canvas, Color.WHITE);
            float currTopPos = mPaddingVert;
            float currPosLeft;
            for (SpanLine spanLine : mSpanLines) {
                // Checked before each line so a cancel stops the work between lines and no partial
                // bitmap is returned.
                if (mCanceled) {
                    return null;
                }
                currPosLeft = mPaddingHoriz;
                spanLine.setAdditionalParameters(mTextProperties, mImageProperties, mOnlyImagesSingleLine);
                // Support multiple lines
                currTopPos += spanLine.draw(canvas, currTopPos, currPosLeft);
            }

            if (mCanceled) {
                return null;
            }

            if (mFooterNeeded) {
                // Draw footer if needed
                drawFooter(canvas, (int) mWidth, mHeight);
            }

        }
        return screenshotBitmap;
    }

    public boolean isSingleImage() {
        return mSingleImage;
    }

    /**
     * Returns the first image of the first line, or null when there are no lines or that line has
     * no images.
     */
    @Nullable
    public SpanImage getFirstSpanImage() {
        if ((null == mSpanLines) || mSpanLines.isEmpty()) {return null;}
        List<SpanImage> spanImages =mSpanLines.get(0).getSpanImages();
        if ((null==spanImages) || spanImages.isEmpty()) {return null;}
        return spanImages.get(0);

    }

    public void cancel() {
        mCanceled = true;
    }

    public static class ImageProperties {
        public int mImageWidth, mImageHeight, mPhotoDimension;

        public ImageProperties(int imageWidth, int imageHeight, int photoDimension) {
            mImageWidth = imageWidth;
            mImageHeight = imageHeight;
            mPhotoDimension = photoDimension;
        }
    }

    public static class TextProperties {
        public Typeface mTextFont;
        public float mTextSize;
        public int mTextColor;
        public float mTextPadding;

        public TextProperties(Typeface textFont, float textSize, int textColor, float textPadding) {
            mTextFont = textFont;
            mTextSize = textSize;
            mTextColor = textColor;
            mTextPadding = textPadding;
        }
    }

    public void fillWithColor(Canvas canvas, int color) {
        Rect rect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        Paint paint = new Paint();

        paint.setColor(color);
        canvas.drawRect(rect, paint);
    }

    /**
     * Draws the signature right-aligned at the horizontal padding from the right edge. Its
     * baseline sits the vertical padding above the bottom, or a fixed 10 px above it when there is
     * a single image. initDimensions added the footer text size to the height to make room for it.
     */
    public void drawFooter(Canvas canvas, int screenshotWidth, int screenshotHeight) {
        Paint footerPaint = new TextPaint();

        footerPaint.setTextSize(mFooterProperties.mTextSize);
        footerPaint.setAntiAlias(true);
        footerPaint.setColor(mFooterProperties.mTextColor);
        footerPaint.setTextAlign(Paint.Align.RIGHT);

        float horizontalPosition = screenshotWidth - mPaddingHoriz;
        float verticalPosition = mSingleImage ? (screenshotHeight - FOOTER_BOTTOM_PADDING)
                : (screenshotHeight - mPaddingVert);
        Resources resources = MyApplication.getInstance().getRes();
        String signature = resources.getString(R.string.made_in_emojidom);
        canvas.drawText(signature, horizontalPosition, verticalPosition, footerPaint);
    }
}
