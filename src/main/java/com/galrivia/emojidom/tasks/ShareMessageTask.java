/*
 * Renders a screenshot from a ScreenshotMaker in the background, saves it to a file and hands a
 * share chooser intent to the hosting activity. A progress dialog is shown before the work starts,
 * and dismissing it, whether by the user or by dismissDialog, requests cancellation through
 * onDismiss. On cancellation the task tells the screenshot maker to stop. For a single
 * regular-media image, the HD version is downloaded first and its path is stored on the image; if
 * no file results, the task returns null and shows a no-internet toast afterwards. The activity
 * must implement ImageSharingRequest to receive the intent.
 */
package com.galrivia.emojidom.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.models.SpanImage;
import com.galrivia.emojidom.utils.BitmapUtils;
import com.galrivia.emojidom.utils.FileHelper;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.Utils;
import com.galrivia.emojidom.utils.imageprocessing.ScreenshotMaker;

import java.io.File;

import org.slf4j.Logger;

public class ShareMessageTask extends AsyncTask<ScreenshotMaker, Void, File>
        implements DialogInterface.OnDismissListener {

    public static final String TAG = ShareMessageTask.class.getSimpleName();
    private static Logger sLogger;
    static {
        sLogger = LogUtils.getLogger(ShareMessageTask.TAG);
    }

    private Activity mActivity;
    private ProgressDialog mDialog;
    /**
     * Set only when the single-image HD download produced no file, so onPostExecute can tell this
     * null result apart from the others and show the no-internet toast only for it.
     */
    private boolean mNoHdStickerDownloaded;
    private ScreenshotMaker mScreenshotMaker;

    public ShareMessageTask(Activity activity) {
        sLogger.debug("New instance of ShareMessageTask class was created");
        mActivity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        sLogger.debug("onPreExecute");

        showProgressDialog();
        sLogger.debug("Show dialog");
    }

    private void showProgressDialog() {
        mDialog = new ProgressDialog(mActivity);
        mDialog.setOnDismissListener(this);
        mDialog.setMessage(MyApplication.getInstance().getRes().getString(R.string.loading));
        mDialog.show();
    }

    @Override
    protected File doInBackground(ScreenshotMaker... params) {
        sLogger.debug("doInBackground");

        // Only the first argument is used, and a null one ends the task without a file.
        mScreenshotMaker = params[0];
        if (mScreenshotMaker == null) {
            return null;
        }

        if (mScreenshotMaker.isSingleImage()) {
            sLogger.debug("Single image is shared");
            SpanImage image = mScreenshotMaker.getFirstSpanImage();
            if (image == null) {
                sLogger.warn("Span image is null, no info about the image to share. Let's cancel sharing flow.");
                return null;
            }

            // Only regular media need the HD file; other categories, and requests that are not a
            // single image, go straight to the screenshot step.
            if (Constants.SmileysCategory.REGULAR_MEDIA == image.getCategory()) {
                File file = BitmapUtils.downloadHdImageToShareIfNeeded(image.getMediaId());
                if (file != null && file.exists()) {
                    image.setHasHdSticker(true);
                    image.setHdFilePath(file.getPath());
                } else {
                    mNoHdStickerDownloaded = true;
                    sLogger.debug("There is no HD sticker for a single image to share in main flow");
                    return null;
                }
            }
        }

        // A null screenshot is logged together with the heap state but is not treated as a failure
        // here; it is still passed to saveShareBitmap below.
        Bitmap screenshot = mScreenshotMaker.prepareScreenshot();
        if (screenshot == null) {
            sLogger.debug("Screenshot to share is null");
            LogUtils.logHeapState(sLogger);
        }

        // Checked after the possibly long screenshot step, so a cancelled task frees the bitmap
        // and skips writing the file.
        if (isCancelled()) {
            if (screenshot != null) {
                screenshot.recycle();
            }
            return null;
        }

        File file = FileHelper.saveShareBitmap(screenshot);

        // Once the bitmap has been written only the file is needed, so its memory is released at
        // once.
        if (screenshot != null) {
            screenshot.recycle();
        }

        return file;
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);
        sLogger.debug("onPostExecute");
        sLogger.debug("Succeed ? {}", file != null && !isCancelled());

        dismissDialog();

        // The chooser is built only for a file from a run that was not cancelled.
        if (file != null && !isCancelled()) {
            if (mActivity instanceof ImageSharingRequest) {
                ((ImageSharingRequest) mActivity).shareImage(generateCustomChooserIntent(file));
            } else {
                sLogger.warn("Can't share an image, activity must implement ImageSharingRequest");
            }
        }

        if (file == null && mNoHdStickerDownloaded) {
            Utils.showToast(R.string.no_inet);
        }
    }

    @Override
    protected void onCancelled() {
        sLogger.debug("onCancelled");
        // mScreenshotMaker is set only once doInBackground has started, so a task cancelled
        // earlier has nothing to stop.
        if (mScreenshotMaker != null) {
            mScreenshotMaker.cancel();
        }

        dismissDialog();

        super.onCancelled();
    }

    private void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            sLogger.debug("Dismiss dialog");
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dismissal of the progress dialog, including the one from dismissDialog, requests
        // cancellation with interruption; this is how backing out of the dialog stops the work.
        cancel(true);
    }

    /**
     * @return custom chooser intent with the sharing file URI
     */
    private Intent generateCustomChooserIntent(File sharingFile) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.putExtra(Intent.EXTRA_STREAM, Utils.getUri(mActivity, sharingFile));
        // The stream is declared as JPEG for the receiving apps.
        intent.setType("image/jpeg");

        return Intent.createChooser(intent, mActivity.getString(R.string.share_via));
    }


    public interface ImageSharingRequest {
        void shareImage(Intent forSharing);
    }

}
