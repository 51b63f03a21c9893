/*
 * Robolectric tests of the photo-emoji tab: loading stored photo emojis in the background, adding
 * one from the camera, adding one from a picked and cropped gallery picture, sending it into the
 * message and deleting it by long press. A camera shadow replaces takePicture so the camera
 * activity gets real JPEG bytes. The helpers switch the TabHost to the photo tab and idle the main
 * looper so the fragment's view exists before it is read. The tests drive each activity round trip
 * by hand: they take the next intent started for result, build the other side's answer, and hand
 * it back through receiveResult with that same intent.
 */
package com.galrivia.emojidom.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TabHost;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.TestData;
import com.galrivia.emojidom.activities.ActivityCamera;
import com.galrivia.emojidom.activities.MainActivityBase;
import com.galrivia.emojidom.activities.MainActivityMainFlow;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.models.Emoji;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.utils.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FragmentsTabEmojisPhotoTest.CameraTakingLandscapePhoto.class)
public class FragmentsTabEmojisPhotoTest {

    /** The device camera: its picture is a 640x480 JPEG (Robolectric's own camera hands over no bytes). */
    @Implements(Camera.class)
    public static class CameraTakingLandscapePhoto extends ShadowCamera {
        /**
         * Replaces the real call: only the jpeg callback runs, synchronously on the caller's
         * thread, and the shutter and raw callbacks are ignored.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // 640x480 is landscape on purpose, so the square check in the camera test can only
            // pass if the picture was cropped.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            // The camera argument is null; only the bytes are delivered.
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    /** With the permission granted, opens the Mine tab (no photo emojis yet), taps its "+" and picks the item; returns its grid. */
    private static GridView tapPlusOfMineTab(MainActivityMainFlow main, String permission, int item) throws InterruptedException {
        // Granted up front, because the tests expect the picked item to start an activity for
        // result at once.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permission);
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(MainActivityBase.TAB_TAG_EMOJIS_PHOTO);
        // Idling lets the tab change commit its fragment, so getView below is not null.
        shadowOf(Looper.getMainLooper()).idle();
        View mineTab = main.getSupportFragmentManager().findFragmentByTag(MainActivityBase.TAB_TAG_EMOJIS_PHOTO).getView();
        // The empty view showing means the stored photo emojis have finished loading and none were
        // found.
        TestData.await(() -> mineTab.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        GridView grid = (GridView) mineTab.findViewById(R.id.gridSmilesUnscrollable);
        // Position 0 is the item that opens the dialog; the view and id arguments are not needed
        // for that.
        grid.performItemClick(null, 0, 0);
        // The latest alert dialog is the one the tap opened; item is one of the fragment's ITEM_
        // constants.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return grid;
    }

    /** Opens the Mine tab; returns its grid. */
    private static GridView openMineTab(MainActivityMainFlow main) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(MainActivityBase.TAB_TAG_EMOJIS_PHOTO);
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up anew on each call because recreating the activity replaces the fragment and
        // its view.
        return (GridView) main.getSupportFragmentManager().findFragmentByTag(MainActivityBase.TAB_TAG_EMOJIS_PHOTO)
                .getView().findViewById(R.id.gridSmilesUnscrollable);
    }

    @Test
    public void photoEmojisKeptOnStorageAreShownOnceLoadedAndTheirLoadingEndsWithTheScreen() {
        // One photo emoji on storage before the activity starts gives the tab exactly one thing to
        // load.
        FileHelper.savePhotoImage(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        ActivityController<MainActivityMainFlow> controller = Robolectric.buildActivity(MainActivityMainFlow.class).setup();
        List<Runnable> backgroundWork = new ArrayList<>();
        // Set after setup so startup is unaffected; from here every AsyncTask queues its
        // background work in the list instead of running it.
        ShadowPausedAsyncTask.overrideExecutor(backgroundWork::add);
        openMineTab(controller.get());
        // Opening the tab starts the load, and the latest dialog is its loading dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // the screen turned while loading: the loading dialog goes with the old screen
        controller.recreate();
        assertFalse(loading.isShowing());

        // loaded in the background: the grid's list changes on the main thread only, and once
        GridView grid = openMineTab(controller.get());
        // Each queued load runs, including the one the old screen started, but results reach the
        // grid only through the main looper, so the count is still 1, the first item alone.
        backgroundWork.forEach(Runnable::run);
        assertEquals(1, grid.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        // 2 is the first item plus the one stored emoji; 3 would mean the old screen's load also
        // fed this grid.
        assertEquals(2, grid.getAdapter().getCount());
        // The new screen's loading dialog closes once its result is applied.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void photoTakenWithTheCameraBecomesAPhotoEmojiOfTheMineTab() throws InterruptedException {
        MainActivityMainFlow main = Robolectric.buildActivity(MainActivityMainFlow.class).setup().get();
        GridView grid = tapPlusOfMineTab(main, Manifest.permission.CAMERA, FragmentsTabEmojisPhoto.ITEM_MAKE_PHOTO);
        // This intent is used both to start the camera activity and, below, to route its result
        // back to the matching request.
        Intent cameraIntent = shadowOf(main).getNextStartedActivityForResult().intent;

        ActivityCamera camera = Robolectric.buildActivity(ActivityCamera.class, cameraIntent).setup().get();
        camera.findViewById(R.id.buttonTakePhoto).performClick();
        // Waits until the camera activity, after the click and the shadow's JPEG, has saved the
        // photo and finished.
        TestData.await(camera::isFinishing);
        assertEquals(FragmentsTabEmojisPhoto.RESULT_CAMERA_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        // Passing the original request intent lets the shadow deliver the result under the request
        // code the fragment used.
        shadowOf(main).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), result);

        assertEquals(2, grid.getAdapter().getCount());
        Emoji photoEmoji = (Emoji) grid.getAdapter().getItem(FragmentsTabEmojisPhoto.PHOTO_EMOJIS_FIRST_POSITION);
        assertEquals(Constants.SmileysCategory.PHOTO_MEDIA, photoEmoji.getCategory());
        assertEquals(result.getStringExtra(FragmentsTabEmojisPhoto.PARAM_CAMERA_FILE_PATH), photoEmoji.getFilePath());
        // The path must name a real file on disk, not only a value in the result extras.
        assertTrue(new File(photoEmoji.getFilePath()).isFile());
        // cropped to a square
        assertEquals(photoEmoji.getImage().getWidth(), photoEmoji.getImage().getHeight());
    }

    @Test
    public void pictureChosenAndCroppedBecomesAPhotoEmojiThatGoesIntoTheMessageAndIsRemovedOnLongPress() throws Exception {
        MainActivityMainFlow main = Robolectric.buildActivity(MainActivityMainFlow.class).setup().get();
        GridView grid = tapPlusOfMineTab(main, Manifest.permission.READ_EXTERNAL_STORAGE, FragmentsTabEmojisPhoto.ITEM_PICK_PHOTO);

        // the gallery hands over a landscape picture
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // The started intent is a chooser; the actual GET_CONTENT request is wrapped in its
        // EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File picture = new File(main.getCacheDir(), "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // the cropper reads it through the app's provider and returns the square it cut
        TestData.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop data is a Uri readable through the content resolver; a width of 640 shows the
        // whole picture was handed on.
        Bitmap toCrop = BitmapFactory.decodeStream(main.getContentResolver().openInputStream(crop.getData()));
        assertEquals(640, toCrop.getWidth());
        // The centred square: x offset (640 - 480) / 2 = 80, height 480, so 480x480.
        Bitmap square = Bitmap.createBitmap(toCrop, 80, 0, 480, 480);
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", square));

        assertEquals(2, grid.getAdapter().getCount());
        Emoji photoEmoji = (Emoji) grid.getAdapter().getItem(FragmentsTabEmojisPhoto.PHOTO_EMOJIS_FIRST_POSITION);
        File file = new File(photoEmoji.getFilePath());
        assertEquals("photo_im", file.getParentFile().getName());
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        // The saved image has the size the crop request asked for in outputX, not necessarily the
        // 480 of the returned square.
        assertEquals(crop.getIntExtra("outputX", 0), saved.getWidth());
        assertEquals(saved.getWidth(), saved.getHeight());

        grid.performItemClick(null, FragmentsTabEmojisPhoto.PHOTO_EMOJIS_FIRST_POSITION, 0);
        // Clicking a photo emoji puts it first in the typed images.
        assertEquals(Constants.SmileysCategory.PHOTO_MEDIA, Preference.getTypedImages().get(0).getCategory());

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, FragmentsTabEmojisPhoto.PHOTO_EMOJIS_FIRST_POSITION, 0);
        // -1 is DialogInterface.BUTTON_POSITIVE, which confirms the deletion.
        TestData.confirmDialog(-1);
        assertFalse(file.exists());
        // Back to 1: only the first item remains.
        assertEquals(1, grid.getAdapter().getCount());
    }
}
