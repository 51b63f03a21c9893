/*
 * Shows a live camera preview on a surface and takes one JPEG photo when the button is tapped. The
 * camera is opened in onResume and released in onPause. The preview needs both the open camera and
 * the surface holder, so it is started by whichever of onResume and surfaceCreated finds the other
 * already present. If the camera can't be opened, the activity finishes at once with
 * RESULT_CAMERA_FAIL.
 */
package com.galrivia.emojidom.activities;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.fragments.FragmentsTabEmojisPhoto;
import com.galrivia.emojidom.tasks.SaveBitmapTask;
import com.galrivia.emojidom.utils.LogUtils;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * Takes a photo with the device camera; SaveBitmapTask saves it as a photo emoji, sets the result and finishes
 */
public class ActivityCamera extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PictureCallback {

    private final Logger mLogger = LogUtils.getLogger(ActivityCamera.class.getSimpleName());

    /**
     * Open only between onResume and onPause; null otherwise, which the click handler and
     * surfaceCreated check.
     */
    private Camera mCamera;
    /**
     * Set between surfaceCreated and surfaceDestroyed, null outside that span.
     */
    private SurfaceHolder mSurfaceHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        ((SurfaceView) findViewById(R.id.cameraPreview)).getHolder().addCallback(this);
        findViewById(R.id.buttonTakePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCamera != null) {
                    // Disabled so a second tap can't call takePicture while a capture is in
                    // progress.
                    v.setEnabled(false);
                    // Shutter and raw callbacks are null; only the JPEG callback, this activity,
                    // receives data.
                    mCamera.takePicture(null, null, ActivityCamera.this);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open throws a RuntimeException when the camera is busy or unavailable, and
            // returns null when the device has no back-facing camera.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            mLogger.error("Failed to open the camera", e);
        }
        // Catches both failure paths, the exception leaving mCamera null and a null return.
        if (mCamera == null) {
            setResult(FragmentsTabEmojisPhoto.RESULT_CAMERA_FAIL, new Intent());
            finish();
            return;
        }
        // Rotates the preview by 90 degrees for a portrait screen.
        mCamera.setDisplayOrientation(90);
        // If the surface isn't created yet, surfaceCreated starts the preview once it is.
        if (mSurfaceHolder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (mCamera != null) {
            // Released on every pause so the camera is free for other apps; onResume opens it
            // again.
            mCamera.release();
            mCamera = null;
        }
        super.onPause();
    }

    /**
     * Requires both mCamera and mSurfaceHolder to be non-null, which both callers ensure.
     */
    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            // The failure is only logged; the preview stays blank.
            mLogger.error("Failed to start the camera preview", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the holder is dropped here; the camera itself is released in onPause.
        mSurfaceHolder = null;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        mLogger.debug("Photo was taken");
        // The bytes are JPEG data, since only the JPEG callback was registered.
        new SaveBitmapTask(this, data).execute();
    }
}
