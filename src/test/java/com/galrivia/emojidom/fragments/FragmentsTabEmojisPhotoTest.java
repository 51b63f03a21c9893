package com.galrivia.emojidom.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TabHost;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.activities.ActivityCamera;
import com.galrivia.emojidom.activities.MainActivityBase;
import com.galrivia.emojidom.activities.MainActivityMainFlow;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.models.Emoji;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FragmentsTabEmojisPhotoTest.CameraTakingLandscapePhoto.class)
public class FragmentsTabEmojisPhotoTest {

    /** The device camera: its picture is a 640x480 JPEG (Robolectric's own camera hands over no bytes). */
    @Implements(Camera.class)
    public static class CameraTakingLandscapePhoto extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    @Test
    public void photoTakenWithTheCameraBecomesAPhotoEmojiOfTheMineTab() throws InterruptedException {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivityMainFlow main = Robolectric.buildActivity(MainActivityMainFlow.class).setup().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(MainActivityBase.TAB_TAG_EMOJIS_PHOTO);
        shadowOf(Looper.getMainLooper()).idle();
        View mineTab = main.getSupportFragmentManager().findFragmentByTag(MainActivityBase.TAB_TAG_EMOJIS_PHOTO).getView();
        // the photo emojis are loaded (there are none yet)
        idleUntil(() -> mineTab.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        GridView grid = (GridView) mineTab.findViewById(R.id.gridSmilesUnscrollable);
        grid.performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(FragmentsTabEmojisPhoto.ITEM_MAKE_PHOTO);
        Intent cameraIntent = shadowOf(main).getNextStartedActivityForResult().intent;

        ActivityCamera camera = Robolectric.buildActivity(ActivityCamera.class, cameraIntent).setup().get();
        camera.findViewById(R.id.buttonTakePhoto).performClick();
        idleUntil(camera::isFinishing);
        assertEquals(FragmentsTabEmojisPhoto.RESULT_CAMERA_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        shadowOf(main).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), result);

        assertEquals(2, grid.getAdapter().getCount());
        Emoji photoEmoji = (Emoji) grid.getAdapter().getItem(FragmentsTabEmojisPhoto.PHOTO_EMOJIS_FIRST_POSITION);
        assertEquals(Constants.SmileysCategory.PHOTO_MEDIA, photoEmoji.getCategory());
        assertEquals(result.getStringExtra(FragmentsTabEmojisPhoto.PARAM_CAMERA_FILE_PATH), photoEmoji.getFilePath());
        assertTrue(new File(photoEmoji.getFilePath()).isFile());
        // cropped to a square
        assertEquals(photoEmoji.getImage().getWidth(), photoEmoji.getImage().getHeight());
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
