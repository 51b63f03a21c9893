/*
 * Lets a Fragment pick an image through an ACTION_GET_CONTENT chooser, with optional cropping, and
 * hands the decoded Bitmap or the exception to an OnImagePickedListener. A picker is set up
 * through Builder and started with getImage; the host fragment passes its activity results to
 * handleCropActivityResult, and isResultRelated tells it which request codes belong here. With
 * cropping on KitKat and later, the picked image is saved to a temp file and then sent to a crop
 * intent; on older versions the crop extras ride on the pick intent itself. The result is scaled
 * to the output size when one is set, and the temp folder is cleared before the result is
 * delivered.
 */
package com.galrivia.emojidom.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.support.v4.app.Fragment;

import com.galrivia.emojidom.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class ImagePicker
{
    /**
     * Each code marks one step of the flow: a plain pick, a pick that goes on to a crop, or the
     * crop result, and processActivityResult branches on them.
     */
    public static final int CROP_REQUEST_CODE = 101;
    public static final int PICK_IMAGE_REQUEST_CODE = 102;
    public static final int PICK_IMAGE_FOR_CROP = 103;
    private final Logger mLogger = LogUtils.getLogger(ImagePicker.class.getSimpleName());
    /**
     * The crop settings are copied from Builder; the aspect defaults to 1:1, and an output size of
     * 0 means the result is not rescaled.
     */
    private boolean mCrop;
    private int mAspectX = 1;
    private int mAspectY = 1;
    private int mOutputX;
    private int mOutputY;
    private Fragment mContext;
    private OnImagePickedListener mListener;

    public interface OnImagePickedListener
    {
        void onImagePicked(ImagePicker.ImageFetchResult result);
    }

    private ImagePicker(Fragment context)
    {
        mContext = context;
    }

    private void setCroppedImageDimension(int outX, int outY)
    {
        mCrop = true;
        mOutputX = outX;
        mOutputY = outY;
    }

    private void setCroppedImageAspect(int aspectX, int aspectY)
    {
        mCrop = true;
        mAspectX = aspectX;
        mAspectY = aspectY;
    }

    public void getImage(OnImagePickedListener listener)
    {
        mListener = listener;

        if (!mCrop)
        {
            pickImage();
        }
        else
        {
            // On KitKat and later the pick and the crop are separate steps, the second started by
            // SaveTempBitmapTask; before that, one intent carries both.
            if (AppInfo.hasKitKat())
            {
                pickImageForCrop();
            }
            else
            {
                pickImageAndCrop();
            }
        }
    }

    /**
     * Sets the listener without starting a pick, so an instance that never called getImage can
     * still deliver results; mListener must be set before handleCropActivityResult runs.
     */
    public void registerListener(OnImagePickedListener listener)
    {
        mListener = listener;
    }

    private void pickImage()
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        Intent chooserIntent = Intent.createChooser(intent, mContext.getString(R.string.select_image));
        mContext.startActivityForResult(chooserIntent, PICK_IMAGE_REQUEST_CODE);
    }

    private void pickImageForCrop()
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        Intent chooserIntent = Intent.createChooser(intent, mContext.getString(R.string.select_image));
        mContext.startActivityForResult(chooserIntent, PICK_IMAGE_FOR_CROP);
    }

    private void pickImageAndCrop()
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        setCropPropertiesToIntent(intent);

        try
        {
            Intent chooserIntent = Intent.createChooser(intent, mContext.getString(R.string.select_image));
            mContext.startActivityForResult(chooserIntent, CROP_REQUEST_CODE);
        }
        catch (ActivityNotFoundException e)
        {
            Utils.showToast(R.string.error_cropping_not_supported);
            pickImage();// pick image without crop if no activity is capable to crop picked image
        }

    }

    /**
     * Sends the saved temp file to a CROP intent under CROP_REQUEST_CODE, with its URI taken from
     * Utils.getUri.
     */
    private void cropImage(File tempFile)
    {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Utils.getUri(mContext.getActivity(), tempFile), "image/*");
        setCropPropertiesToIntent(intent);
        mContext.startActivityForResult(intent, CROP_REQUEST_CODE);
    }

    private void setCropPropertiesToIntent(Intent intent)
    {
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", mAspectX);
        intent.putExtra("aspectY", mAspectY);
        intent.putExtra("outputX", mOutputX);
        intent.putExtra("outputY", mOutputY);
        // With return-data set, the crop activity returns the bitmap in the "data" extra, which
        // fetchBitmap reads when the result carries no data URI.
        intent.putExtra("return-data", true);
    }

    /**
     * A cancelled or failed result clears the temp folder and delivers a result holding neither a
     * bitmap nor an exception.
     */
    public void handleCropActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(resultCode != Activity.RESULT_OK)
        {
            removeTempFile();
            mListener.onImagePicked(new ImageFetchResult());
            return;
        }
        processActivityResult(requestCode, data);
    }

    private void removeTempFile()
    {
        FileHelper.clearTempFolder();
    }

    private void processActivityResult(int requestCode, Intent data)
    {
        // The result is decoded before checking the request code, so every code goes through the
        // same URI, document or extras path.
        ImageFetchResult imageFetchResult = new BitmapFetcher(mContext).fetchBitmap(data);
        if (PICK_IMAGE_REQUEST_CODE == requestCode)
        {
            returnResult(imageFetchResult);
        }
        else if (PICK_IMAGE_FOR_CROP == requestCode)
        {
            // Without a bitmap there is nothing to crop, so the empty or failed result goes
            // straight back to the listener.
            if(imageFetchResult.getBitmap() == null)
            {
                returnResult(imageFetchResult);
            }
            else
            {
                new SaveTempBitmapTask(imageFetchResult.getBitmap()).execute();
            }
        }
        else if (CROP_REQUEST_CODE == requestCode)
        {
            returnResult(imageFetchResult);
        }
    }

    private void returnResult(ImageFetchResult imageFetchResult)
    {
        removeTempFile();
        Bitmap bitmap = imageFetchResult.getBitmap();
        // Scaling needs cropping on and both output sizes positive, and it ignores the source
        // aspect ratio. Example: an output of 200x200 turns a 400x300 bitmap into 200x200, while a
        // picker with only an aspect set returns the bitmap at its own size.
        if (bitmap != null && mCrop && mOutputX > 0 && mOutputY > 0)
        {
            bitmap = Bitmap.createScaledBitmap(bitmap, mOutputX, mOutputY, true);
            imageFetchResult = new ImageFetchResult(bitmap);
        }
        mListener.onImagePicked(imageFetchResult);
    }

    /**
     * Lets the host fragment send only this picker's activity results to handleCropActivityResult.
     */
    public static boolean isResultRelated(int requestCode)
    {
        return PICK_IMAGE_REQUEST_CODE == requestCode
                || PICK_IMAGE_FOR_CROP == requestCode
                || CROP_REQUEST_CODE == requestCode;
    }

    public static class ImageFetchResult
    {
        private Bitmap mBitmap;
        private Exception mException;

        /**
         * Private, so only ImagePicker can build the "no image and no error" result used for
         * cancels and empty data.
         */
        private ImageFetchResult()
        {
        }

        public ImageFetchResult(Exception exception)
        {
            mException = exception;
        }

        public ImageFetchResult(Bitmap bitmap)
        {
            mBitmap = bitmap;
        }

        public Bitmap getBitmap()
        {
            return mBitmap;
        }

        public Exception getException()
        {
            return mException;
        }
    }

    public static class Builder
    {
        private Fragment mContext;
        private boolean mCrop;
        private int mAspectX = 1;
        private int mAspectY = 1;
        private int mOutputX;
        private int mOutputY;

        public Builder(Fragment context)
        {
            mContext = context;
        }

        public Builder setCroppedImageDimension(int x, int y)
        {
            mCrop = true;
            mOutputX = x;
            mOutputY = y;
            return this;
        }

        public Builder setCroppedImageAspect(int aspectX, int aspectY)
        {
            mCrop = true;
            mAspectX = aspectX;
            mAspectY = aspectY;
            return this;
        }

        public ImagePicker build()
        {
            ImagePicker imagePicker = new ImagePicker(mContext);
            // Both setters run whenever cropping was asked for, so a builder that only set the
            // aspect still gives outputs of 0, and one that only set the size keeps the 1:1
            // aspect.
            if (mCrop)
            {
                imagePicker.setCroppedImageAspect(mAspectX, mAspectY);
                imagePicker.setCroppedImageDimension(mOutputX, mOutputY);
            }

            return imagePicker;
        }

    }

    private class BitmapFetcher
    {
        private Fragment mContext;

        private BitmapFetcher(Fragment context)
        {
            mContext = context;
        }

        public ImageFetchResult fetchBitmap(Intent data)
        {
            // A missing data URI means the image, if any, came back as a bitmap in the extras, as
            // a crop with return-data does.
            Uri uri = data.getData();
            if (uri == null)
            {
                return getBitmapFromExtras(data);
            }
            if (AppInfo.hasKitKat() && isStorageAccessFrameworkUsed(uri))
            {
                return decodeBitmapFromDocuments(uri);
            }

            return decodeBitmap(uri);
        }

        private ImageFetchResult decodeBitmap(Uri uri)
        {
            try
            {
                // The encoded path is tried first as a plain file path; for URIs that are not file
                // paths, decodeFile returns null, and the path is then resolved through
                // FileHelper.
                Bitmap bitmap = BitmapFactory.decodeFile(uri.getEncodedPath());
                if (bitmap != null)
                {
                    return new ImageFetchResult(bitmap);
                }

                String path = FileHelper.fetchFilePath(uri, mContext.getActivity());
                if (StringUtils.isEmpty(path))
                {
                    return new ImageFetchResult();
                }

                File imgFile = new File(path);
                if (imgFile.exists())
                {
                    bitmap = BitmapFactory.decodeFile(path);
                }
                else
                {
                    // An existing file whose decode fails still gives a result with a null bitmap
                    // and no exception, while a missing file gives a FileNotFoundException.
                    return new ImageFetchResult(new FileNotFoundException());
                }
                return new ImageFetchResult(bitmap);
            }
            catch (Exception e)
            {
                // Any other failure shows a toast and hands the exception to the listener, so the
                // caller can tell a failure from a cancel.
                Utils.showToast(R.string.error_loading_failed);
                return new ImageFetchResult(e);
            }
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        private boolean isStorageAccessFrameworkUsed(Uri uri)
        {
            try
            {
                // getDocumentId throws IllegalArgumentException for a URI that is not a document
                // URI; that exception is the signal for false.
                DocumentsContract.getDocumentId(uri);
            }
            catch (IllegalArgumentException e)
            {
                return false;
            }

            return true;
        }

        private ImageFetchResult decodeBitmapFromDocuments(Uri uri)
        {
            Bitmap bitmap = null;
            try
            {
                ParcelFileDescriptor parcelFileDescriptor =
                        mContext.getActivity().getContentResolver().openFileDescriptor(uri, "r");

                if (parcelFileDescriptor != null)
                {
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                    // The descriptor is closed once the bitmap has been decoded from it.
                    parcelFileDescriptor.close();
                }
                else
                {
                    mLogger.warn("decodeBitmapFromDocuments: parcel file descriptor is null");
                    return new ImageFetchResult();
                }
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                return new ImageFetchResult(e);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return new ImageFetchResult(e);
            }
            return new ImageFetchResult(bitmap);
        }

        private ImageFetchResult getBitmapFromExtras(Intent data)
        {
            Bundle extras = data.getExtras();
            if (extras == null)
            {
                return new ImageFetchResult();
            }
            try
            {
                // A missing "data" extra gives a null bitmap, and a value that is not a Bitmap
                // throws ClassCastException, which the catch turns into an exception result.
                Bitmap bitmap = (Bitmap) extras.get("data");
                return new ImageFetchResult(bitmap);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return new ImageFetchResult(e);
            }
        }
    }

    /**
     * Shows a dialog that cannot be cancelled while the picked bitmap is written to a temp file,
     * then starts the crop on that file.
     */
    class SaveTempBitmapTask extends AsyncTask<Void, Void, File>
    {
        private Bitmap mBitmap;
        private ProgressDialog mDialog;

        SaveTempBitmapTask(Bitmap bitmap)
        {
            mBitmap = bitmap;
        }

        @Override
        protected void onPreExecute()
        {
            mDialog = new ProgressDialog(mContext.getActivity());
            mDialog.setCancelable(false);
            mDialog.setMessage(mContext.getString(R.string.loading));
            mDialog.show();

            super.onPreExecute();
        }

        @Override
        protected File doInBackground(Void... params)
        {
            return FileHelper.saveTempBitmap(mBitmap);
        }

        @Override
        protected void onPostExecute(File file)
        {
            mDialog.dismiss();
            // If the temp file could not be saved, the crop is skipped and the listener gets an
            // empty result.
            if(file != null)
            {
                cropImage(file);
            }
            else
            {
                returnResult(new ImageFetchResult());
            }
            super.onPostExecute(file);
        }
    }

}
