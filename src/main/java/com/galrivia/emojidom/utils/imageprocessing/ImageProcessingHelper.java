/*
 * Prepares one span image for sharing as a bitmap. It decodes the image, preferring the HD file
 * when HD stickers are on, one is recorded for the image, and the file exists. It then centers the
 * image on a solid background in the target's color. The background takes the target's fixed size
 * only when the decoded image already has HD sticker dimensions, and for ICQ with the square width
 * it is widened further.
 */
package com.galrivia.emojidom.utils.imageprocessing;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.annotation.Nullable;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.models.SpanImage;
import com.galrivia.emojidom.preferences.AppSettings;

import java.io.File;

import org.slf4j.Logger;

public class ImageProcessingHelper {

    @Nullable
    public static Bitmap prepareBitmapToShareImFlow(SpanImage spanImage, Constants.IM im, Logger logger) {
        // The background color resource for the target is looked up through these Resources.
        final Resources resources = MyApplication.getInstance().getRes();

        Bitmap sharedImage  = decodeBitmap(spanImage, resources, logger);

        if (sharedImage  == null) {
            logger.warn("prepareBitmapToShareImFlow: Can't decode bitmap");
            return null;
        }

        int bkgWidth = sharedImage.getWidth();
        int bkgHeight = sharedImage.getHeight();

        // Only a bitmap of HD sticker size is framed on the target's own background size. Smaller
        // images keep a background that matches their own size.
        if (isHdSticker(sharedImage)) {
            bkgWidth = im.bkgWidth;
            bkgHeight = im.bkgHeight;
        }

        if (Constants.IM.ICQ == im && im.bkgWidth == Constants.HD_STICKER_BACKGROUND_WIDTH_SQUARE) {
            // The compound assignment truncates back to int, so 500 becomes 650 and 501 becomes
            // 651 (651.3).
            bkgWidth *= 1.3;
        }
        logger.debug("bkgWidth = {}, bkgHeight = {}",bkgWidth,bkgHeight);

        Bitmap sharedImageWithBkg = Bitmap.createBitmap(bkgWidth, bkgHeight, Bitmap.Config.ARGB_8888);
        if (sharedImageWithBkg == null) {
            logger.warn("prepareBitmapToShareImFlow: created image is null");
            return null;
        }
        Canvas canvas = new Canvas(sharedImageWithBkg);
        canvas.drawColor(resources.getColor(im.bkgColor));
        // Centers with integer division. When the background matches the image size, both offsets
        // are 0.
        canvas.drawBitmap(sharedImage, (bkgWidth - sharedImage.getWidth()) / 2,
                (bkgHeight - sharedImage.getHeight()) / 2, null);

        logger.debug("Decoded and prepared image");

        return sharedImageWithBkg;
    }

    /**
     * Accepts a width and height up to one pixel away from the HD sticker size in either
     * direction.
     */
    private static boolean isHdSticker(Bitmap sharedImage) {
        boolean imCorrectWidth = Math.abs(sharedImage.getWidth() - Constants.HD_STICKER_WIDTH) <= 1;
        boolean imCorrectHeight = Math.abs(sharedImage.getHeight() - Constants.HD_STICKER_HEIGHT) <= 1;

        return  imCorrectWidth && imCorrectHeight;
    }

    @Nullable
    private static Bitmap decodeBitmap(final SpanImage spanImage, Resources resources, Logger logger) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = true;
        // Setting source and target density to the same value means inScaled causes no density
        // scaling, so the file decodes at its stored pixel size.
        options.inDensity =  options.inTargetDensity = resources.getDisplayMetrics().densityDpi;

        logger.debug("HD stickers enable ? {}", AppSettings.isHdStickersEnabled());
        logger.debug("HD sticker was loaded for media {} ? {}",
                spanImage.getMediaId(), spanImage.hasHdSticker());

        // Decode high-resolution bitmap if it's downloaded
        final Constants.SmileysCategory smileysCategory = spanImage.getCategory();
        final boolean loadHiResImage = smileysCategory != Constants.SmileysCategory.EMOJIMAKER_MEDIA
                && AppSettings.isHdStickersEnabled() && spanImage.hasHdSticker();
        if (loadHiResImage) {
            final String hdBinaryPath = spanImage.getHdFilePath();
            boolean hdFileExists = new File(hdBinaryPath).exists();
            logger.debug("The file exists ? {}", hdFileExists);

            // Falls back to the regular file when an HD sticker is recorded but its file is not on
            // disk.
            return hdFileExists ? BitmapFactory.decodeFile(hdBinaryPath, options)
                                : BitmapFactory.decodeFile(spanImage.getFilePath(), options);
        } else {
            return BitmapFactory.decodeFile(spanImage.getFilePath(), options);
        }
    }
}
