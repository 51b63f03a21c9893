/*
 * Turns raw camera bytes into a small square photo file off the UI thread and hands its path back
 * to the camera activity. A non-cancelable progress dialog is shown before the work starts. The
 * background step decodes the bytes, scales the image so its shorter side matches a size taken
 * from a dimension resource, then crops the centred square and saves it. On completion the path is
 * set as the activity result only when saving succeeded, and the activity is finished either way.
 */
package com.galrivia.emojidom.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.activities.ActivityCamera;
import com.galrivia.emojidom.fragments.FragmentsTabEmojisPhoto;
import com.galrivia.emojidom.utils.FileHelper;
import com.galrivia.emojidom.utils.LogUtils;

import java.io.File;

import org.slf4j.Logger;

public class SaveBitmapTask extends AsyncTask<Void, Void, File> {
    private static final String TAG = SaveBitmapTask.class.getSimpleName();

    private final Logger mLogger = LogUtils.getLogger(TAG);
    private Context mContext;
    private byte[] mBitmapData;
    private ProgressDialog mDialog;

    /**
     * The context must be an ActivityCamera, because onPostExecute casts it to finish that
     * activity.
     */
    public SaveBitmapTask(Context context, byte[] data) {
        this.mContext = context;
        this.mBitmapData = data;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mDialog = new ProgressDialog(mContext);
        mDialog.setCancelable(false);
        mDialog.setMessage(mContext.getString(R.string.loading));
        mDialog.show();
    }

    @Override
    protected File doInBackground(Void... params) {
        File file = null;
        try {
            // If the bytes can't be decoded this gives null, the next call throws, the catch logs
            // it, and null is returned.
            Bitmap bitmap = BitmapFactory.decodeByteArray(mBitmapData, 0, mBitmapData.length);
            bitmap = cropBitmap(scaleBitmap(bitmap));

            file = FileHelper.savePhotoImage(bitmap);
        } catch (Throwable e) {
            e.printStackTrace();
            mLogger.error("Error occurred when a photo was processed", e);
        }
        return file;
    }

    private Bitmap cropBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        mLogger.debug("Photo params, width = {}, height = {}", width, height);

        // After scaling, 128x96 gives size 96 and xOffset 16; a square image takes the else branch
        // with offset 0.
        int size = width < height ? width : height;
        if (width > height) {
            int xOffset = (width - size) / 2;
            Matrix matrix = new Matrix();
            // Only landscape images are rotated, so the saved square is turned a quarter turn.
            matrix.postRotate(90);

            bitmap = Bitmap.createBitmap(bitmap, xOffset, 0, size, size, matrix, true);
        } else {
            int yOffset = (height - size) / 2;
            bitmap = Bitmap.createBitmap(bitmap, 0, yOffset, size, size);
        }

        return bitmap;
    }

    private Bitmap scaleBitmap(Bitmap bitmap) {
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        float density = MyApplication.getInstance().getRes().getDisplayMetrics().density;
        // The dimension in pixels times 2/density equals twice its dp value, so 48dp yields 96 at
        // any density.
        float smileySize = mContext.getResources().getDimension(R.dimen.smiley_height) * (2 / density);

        int resultSizeX;
        int resultSizeY;
        // With smileySize 96, a 1600x1200 image scales to 128x96, keeping the aspect ratio.
        if (width > height) {
            resultSizeX = (int) (width / height * smileySize);
            resultSizeY = (int) smileySize;
        } else {
            resultSizeX = (int) smileySize;
            resultSizeY = (int) (height / width * smileySize);
        }

        bitmap = Bitmap.createScaledBitmap(bitmap, resultSizeX, resultSizeY, true);

        return bitmap;
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);

        // A null file means decoding, scaling or saving failed, so no result is set.
        if (file != null) {
            mLogger.debug("Photo stored at {}", file.getAbsolutePath());

            Intent intent = new Intent();
            intent.putExtra(FragmentsTabEmojisPhoto.PARAM_CAMERA_FILE_PATH, file.getPath());

            ((ActivityCamera) mContext).setResult(FragmentsTabEmojisPhoto.RESULT_CAMERA_OK, intent);
        }

        // The dialog is dismissed before the activity finishes, whether or not a file was saved.
        mDialog.dismiss();
        ((ActivityCamera) mContext).finish();
    }
}
