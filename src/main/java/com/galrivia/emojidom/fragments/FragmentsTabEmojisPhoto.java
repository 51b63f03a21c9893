/*
 * Shows a grid of the user's own photo emojis, with a fixed "add photo" tile at position 0 and
 * loaded photos after it, and sends a tapped photo to the host activity's OnEmojiListener. On
 * first creation of the activity, LoadPhotoEmojisTask decodes the stored photo files off the main
 * thread and appends them to mEmojis. The add tile opens a dialog that leads, after a runtime
 * permission check, to ActivityCamera or to ImagePicker. Both results come back through
 * onActivityResult and are inserted at PHOTO_EMOJIS_FIRST_POSITION, but only once the initial load
 * has finished. Long-pressing a photo deletes its file and its grid entry.
 */
package com.galrivia.emojidom.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.activities.ActivityCamera;
import com.galrivia.emojidom.adapters.PhotoEmojisAdapter;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.listeners.OnEmojiListener;
import com.galrivia.emojidom.models.Emoji;
import com.galrivia.emojidom.models.MediaUserOwns;
import com.galrivia.emojidom.utils.FileHelper;
import com.galrivia.emojidom.utils.ImagePicker;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.PermissionsHelper;
import com.galrivia.emojidom.utils.SnackbarHelper;
import com.galrivia.emojidom.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class FragmentsTabEmojisPhoto extends Fragment {

    public static final String TAG = "FragmentsTabEmojisPhoto";
    private final Logger mLogger = LogUtils.getLogger(TAG);

    /**
     * Request code for ActivityCamera, plus the result codes and the intent extra key that
     * handleCameraResult reads back from that activity.
     */
    public static final int REQUEST_GET_FROM_CAMERA = 1000;
    public static final int RESULT_CAMERA_OK = 100;
    public static final int RESULT_CAMERA_FAIL = 101;
    public static final String PARAM_CAMERA_FILE_PATH = "filePath";

    /**
     * The add tile always sits at index 0 of mEmojis, so real photos start at index 1; the click
     * handlers and the empty-view check rely on this layout.
     */
    private static final int ADD_PHOTO_ICON_POSITION = 0;
    public static final int PHOTO_EMOJIS_FIRST_POSITION = ADD_PHOTO_ICON_POSITION + 1;

    /**
     * Indexes of the two entries in the "add photo" dialog; they must match the order of the
     * string array built in mGridItemClickListener.
     */
    public static final int ITEM_MAKE_PHOTO = 0;
    public static final int ITEM_PICK_PHOTO = 1;

    private List<Emoji> mEmojis;
    private PhotoEmojisAdapter mAdapter;
    private OnEmojiListener mEmojiListener;
    private ImagePicker mImagePicker;
    private View mEmptyView;
    private Snackbar mPermissionDeniedSnackbar;

    private static final int PERMISSIONS_REQUEST_CAMERA = 651;
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 652;

    /**
     * True between onPreExecute and onPostExecute/onCancelled of the load task, so onResume does
     * not judge emptiness from a list that holds only the add tile.
     */
    private boolean mTaskRunning = false;
    /**
     * Set once the stored photos are in mEmojis; it stops a second load when the view is recreated
     * and gates addEmoji.
     */
    private boolean mEmojisLoaded = false;
    private LoadPhotoEmojisTask mLoadPhotoEmojisTask;

    /**
     * Fails fast with a clearer message if the host activity cannot receive emoji presses.
     */
    @Override
    public void onAttach(Activity activity) {
        mLogger.debug("onAttach() called");
        try {
            mEmojiListener = (OnEmojiListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnEmojiListener");
        }
        super.onAttach(activity);
    }

    /**
     * The list starts with only the add tile, and the adapter is built over mEmojis, so every
     * later change to that list is followed by notifyDataSetChanged.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mLogger.debug("onCreate() called");
        mEmojis = new ArrayList<>();
        mEmojis.add(createAddPhotoEmoji());
        mAdapter = new PhotoEmojisAdapter(getActivity(), mEmojis);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLogger.debug("onCreateView() called");
        View view = inflater.inflate(R.layout.fragment_photos, container, false);
        initUI(view);
        return view;
    }

    /**
     * Starts the load only when no earlier load has completed; a load cancelled in onDestroyView
     * leaves mEmojisLoaded false, so it is started again here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        mLogger.debug("onActivityCreated() called");
        if (!mEmojisLoaded) {
            mLoadPhotoEmojisTask = new LoadPhotoEmojisTask();
            mLoadPhotoEmojisTask.execute();
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * cancel(false) means onPostExecute will not run for this task, so the results are not written
     * into a destroyed view; the progress dialog is closed here instead.
     */
    @Override
    public void onDestroyView() {
        if (mLoadPhotoEmojisTask != null) {
            mLoadPhotoEmojisTask.cancel(false);
            mLoadPhotoEmojisTask.dialog.dismiss();
        }
        super.onDestroyView();
    }

    private void initUI(View view) {
        GridView unscrollableGridView = (GridView) view.findViewById(R.id.gridSmilesUnscrollable);
        unscrollableGridView.setAdapter(mAdapter);
        unscrollableGridView.setOnItemClickListener(mGridItemClickListener);
        unscrollableGridView.setOnItemLongClickListener(mGridItemLongClickListener);
        mEmptyView = view.findViewById(R.id.emptyView);
        // Left padding is half of one fifth of the screen plus one item width; for a 1080 px
        // screen and a 100 px item, (1080 / 5 + 100) / 2 = (216 + 100) / 2 = 158 px. The division
        // by 5 is integer division.
        int screenWidth = Utils.getScreenWidth(getActivity());
        float itemWidth = getResources().getDimension(R.dimen.smiley_width);
        int halfScreenSize = (int) ((screenWidth / 5 + itemWidth) / 2);
        mEmptyView.setPadding(halfScreenSize, 0, 0, 0);
    }

    @Override
    public void onResume() {
        mLogger.debug("onResume() called");
        // While loading, onPostExecute updates the empty view itself once the photos are in.
        if (!mTaskRunning) {
            handleEmptyViewVisibility();
        }
        super.onResume();
    }

    /**
     * A count of 1 means only the add tile is present, so the empty view is shown.
     */
    private void handleEmptyViewVisibility() {
        // IF we have emojis other than "add photo" emoji
        if (mAdapter.getCount() > 1) {
            mEmptyView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    private AdapterView.OnItemClickListener mGridItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Tapping the add tile offers "take photo" and "choose photos"; the chosen index goes
            // to mDialogItemClickListener.
            if (position == ADD_PHOTO_ICON_POSITION) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.add_photo_icon);
                builder.setItems(new String[]{getString(R.string.take_photo), getString(R.string.choose_photos)},
                        mDialogItemClickListener);
                AlertDialog dialog = builder.create();
                dialog.show();
                mLogger.debug("Display 'Add photo icon' dialog");
            } else {
                mLogger.debug("Add photo icon to the typing area");
                // Any other tile is wrapped as MediaUserOwns with its id, new flag, category and
                // file path, and handed to the host activity.
                Emoji emoji = mAdapter.getItem(position);
                mLogger.debug("File path : {}", emoji.getFilePath());
                MediaUserOwns mediaUserOwns = new MediaUserOwns(emoji.getId(), emoji.isNew(),
                        emoji.getCategory());
                mediaUserOwns.setFilePath(emoji.getFilePath());
                mEmojiListener.onEmojiItemPressed(mediaUserOwns);
            }
        }
    };

    private AdapterView.OnItemLongClickListener mGridItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning false leaves the long press unconsumed, so the add tile can never be
            // removed.
            if (position == ADD_PHOTO_ICON_POSITION) {
                return false;
            }
            final Emoji emoji = mAdapter.getItem(position);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.remove_from_mine))
                    .setCancelable(false)
                    .setIcon(0)
                    .setPositiveButton(getString(R.string.request_new_dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The file is deleted before the list entry is removed, then the grid
                            // and the empty view are refreshed; Cancel does nothing.
                            mLogger.debug("Remove photo icon by user's request; file path : {}", emoji.getFilePath());
                            removeFile(emoji);
                            removeEmoji(emoji);
                            mAdapter.notifyDataSetChanged();
                            handleEmptyViewVisibility();
                        }
                    }).setNegativeButton(getString(R.string.request_new_dialog_cancel), null);
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mLogger.debug("onActivityResult() called");
        // A result without an intent is only logged, so a camera failure reported without data
        // shows no toast.
        if (data == null) {
            mLogger.warn("The intent is null");
        } else {
            // We returned from the camera activity
            if (requestCode == REQUEST_GET_FROM_CAMERA) {
                handleCameraResult(resultCode, data);
            } else if (ImagePicker.isResultRelated(requestCode)) {
                // If no picker exists on this instance, one is built with the same crop size and
                // listener that pickPhoto would use, before the crop result is passed on.
                if (mImagePicker == null) {
                    mImagePicker = getImagePickerInstance();
                    mImagePicker.registerListener(new ImagePickerListener());
                }
                mImagePicker.handleCropActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * The picker crops to the square size computed by getImageDimensions.
     */
    private ImagePicker getImagePickerInstance() {
        Pair<Integer, Integer> imageDimensions = getImageDimensions();
        return new ImagePicker.Builder(this)
                .setCroppedImageDimension(imageDimensions.first, imageDimensions.second)
                .build();
    }

    private void handleCameraResult(int resultCode, Intent data) {
        mLogger.debug("handleCameraResult() called");
        // The camera photo is decoded from the returned path and used as is, without the scaling
        // that picked images get; a missing path or an undecodable file is dropped without any
        // message.
        if (resultCode == RESULT_CAMERA_OK) {
            if (null == data) return;
            final String photoFilePath = data.getStringExtra(PARAM_CAMERA_FILE_PATH);
            if (StringUtils.isEmpty(photoFilePath)) return;
            mLogger.debug("Photo seems to be successfully saved by the previous activity");
            mLogger.debug("File path: {}", photoFilePath);
            Bitmap decodedImage = BitmapFactory.decodeFile(photoFilePath);
            if (decodedImage == null) return;
            addEmoji(createPhotoEmoji(photoFilePath, decodedImage));
        } else if (resultCode == RESULT_CAMERA_FAIL) {
            mLogger.error("Error: Camera access denied");
            Utils.showToast(R.string.error_camera_access);
        }
    }

    /**
     * Handles a gallery pick: a null result or a missing bitmap stops here. Otherwise the bitmap
     * is scaled, saved through FileHelper and added with the saved file's absolute path.
     */
    private void processPickImage(ImagePicker.ImageFetchResult fetchResult) {
        if (fetchResult == null) {
            mLogger.debug("The decoded bitmap is NULL");
            return;
        }
        Bitmap decodedImage = fetchResult.getBitmap();
        if (decodedImage == null) {
            mLogger.error("Bitmap pick", fetchResult.getException());
            return;
        }
        Bitmap scaledImage = scaleImage(decodedImage);
        File file = FileHelper.savePhotoImage(scaledImage);

        if (file != null) {
            mLogger.debug("File name: {}, full path: {}", file.getName(), file.getAbsolutePath());
            addEmoji(createPhotoEmoji(file.getAbsolutePath(), scaledImage));
            mLogger.debug("Image was saved successfully; create photo emoji and add to the list");
        } else {
            mLogger.debug("Image from gallery not inserted into Mine!");
        }
    }

    /**
     * getDimension returns pixels already multiplied by density, so multiplying by 2 / density
     * gives twice the dp value at any density. For a 40dp height: at density 2, 80 px * (2 / 2) =
     * 80; at density 3, 120 px * (2 / 3) = 80. The result is truncated to an int and used for both
     * width and height.
     */
    private Pair<Integer, Integer> getImageDimensions() {
        float smileSize = getResources().getDimension(R.dimen.smiley_height);
        float textSize = 2;
        float factor = textSize / getResources().getDisplayMetrics().density;
        float dimension = smileSize * factor;
        int resizeFactor = (int) dimension;
        return new Pair<>(resizeFactor, resizeFactor);
    }

    /**
     * Scales to the same square size as the picker's crop, with filtering turned on.
     */
    private Bitmap scaleImage(@NonNull Bitmap decodedImage) {
        mLogger.debug("Scale bitmap");
        Pair<Integer, Integer> imageDimensions = getImageDimensions();
        return Bitmap.createScaledBitmap(decodedImage, imageDimensions.first, imageDimensions.second, true);
    }

    @NonNull
    private Emoji createPhotoEmoji(String filePath, Bitmap decodedImage) {
        Emoji emoji = new Emoji();
        emoji.setCategory(Constants.SmileysCategory.PHOTO_MEDIA);
        emoji.setFilePath(filePath);
        emoji.setImage(decodedImage);
        return emoji;
    }

    /**
     * Only inserts after the initial load; before that the emoji is not added to the list.
     * Inserting at index 1 puts the newest photo directly after the add tile.
     */
    private synchronized void addEmoji(Emoji emoji) {
        mLogger.debug("emojisLoaded = {}", mEmojisLoaded);
        if (mEmojisLoaded) {
            mEmojis.add(PHOTO_EMOJIS_FIRST_POSITION, emoji);
            mAdapter.notifyDataSetChanged();
        }
    }

    private synchronized void removeEmoji(Emoji emoji) {
        mEmojis.remove(emoji);
    }

    /**
     * Runs on the background thread of LoadPhotoEmojisTask; BitmapFactory.decodeFile returns null
     * for an unreadable file, and that emoji then holds a null image.
     */
    private List<Emoji> loadPhotoEmojisFromStorage() {
        List<String> photoEmojiPaths = FileHelper.getPhotoEmojiPaths();
        List<Emoji> photoEmojis = new ArrayList<>();
        for (String photoEmojiPath : photoEmojiPaths) {
            photoEmojis.add(createPhotoEmoji(photoEmojiPath, BitmapFactory.decodeFile(photoEmojiPath)));
        }
        return photoEmojis;
    }

    private class ImagePickerListener implements ImagePicker.OnImagePickedListener {
        @Override
        public void onImagePicked(ImagePicker.ImageFetchResult fetchResult) {
            processPickImage(fetchResult);
        }
    }

    /**
     * Each option checks its permission first. If it is missing, the permission is requested and
     * the action continues in onRequestPermissionsResult.
     */
    private DialogInterface.OnClickListener mDialogItemClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case ITEM_MAKE_PHOTO:
                    mLogger.debug("The user is about to make a photo");
                    if (PermissionsHelper.hasCameraPermission(getActivity())) {
                        makePhoto();
                    } else {
                        // Any denial snackbar still showing is closed before asking again.
                        dismissPermissionDeniedSnackbar();
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
                    }
                    break;
                case ITEM_PICK_PHOTO:
                    mLogger.debug("The user is about to pick a photo");
                    if (PermissionsHelper.hasReadExternalStoragePermission(getActivity())) {
                        pickPhoto();
                    } else {
                        dismissPermissionDeniedSnackbar();
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                    }
                    break;
                default:
            }
        }
    };

    /**
     * A new picker is created for each pick and kept in mImagePicker, so onActivityResult can pass
     * it the crop result.
     */
    private void pickPhoto() {
        mImagePicker = getImagePickerInstance();
        mImagePicker.getImage(new ImagePickerListener());
    }

    private void makePhoto() {
        Intent makePhotoIntent = new Intent(getActivity(), ActivityCamera.class);
        startActivityForResult(makePhotoIntent, REQUEST_GET_FROM_CAMERA);
    }

    /**
     * Clears a denial snackbar that is still showing or queued, so two never stack.
     */
    private void dismissPermissionDeniedSnackbar() {
        if (mPermissionDeniedSnackbar != null && mPermissionDeniedSnackbar.isShownOrQueued())
            mPermissionDeniedSnackbar.dismiss();
    }

    /**
     * The OK action asks again for the first permission with the same request code, so the answer
     * comes back to onRequestPermissionsResult and follows the same branch.
     */
    private void showCameraPermissionDeniedSnackbar(final String[] permissions, final int askPermissionsRequestCode) {
        mPermissionDeniedSnackbar = SnackbarHelper.makeSnackbar(mEmptyView, R.string.contacts_permission_denied, SnackbarHelper.MED_SNACK);
        mPermissionDeniedSnackbar.setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionsHelper.askPermissionOnceMore(FragmentsTabEmojisPhoto.this,
                        permissions[0], askPermissionsRequestCode);
            }
        });
        mPermissionDeniedSnackbar.show();
    }

    private void showStoragePermissionDeniedSnackbar(final String[] permissions, final int askPermissionsRequestCode) {
        mPermissionDeniedSnackbar = SnackbarHelper.makeSnackbar(mEmptyView, R.string.storage_permission_denied, SnackbarHelper.MED_SNACK);
        mPermissionDeniedSnackbar.setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionsHelper.askPermissionOnceMore(FragmentsTabEmojisPhoto.this,
                        permissions[0], askPermissionsRequestCode);
            }
        });
        mPermissionDeniedSnackbar.show();
    }

    /**
     * A grant runs the action that the user chose in the dialog; a denial replaces any existing
     * snackbar with one that offers to ask again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CAMERA: {
                if (PermissionsHelper.isGranted(grantResults)) {
                    makePhoto();
                } else {
                    dismissPermissionDeniedSnackbar();
                    showCameraPermissionDeniedSnackbar(permissions, requestCode);
                }
                break;
            }
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                if (PermissionsHelper.isGranted(grantResults)) {
                    pickPhoto();
                } else {
                    dismissPermissionDeniedSnackbar();
                    showStoragePermissionDeniedSnackbar(permissions, requestCode);
                }
                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The result of delete is ignored, so the list entry is removed even if the file stays on
     * disk.
     */
    private void removeFile(Emoji emoji) {
        File file = new File(emoji.getFilePath());
        file.delete();
    }

    /**
     * Loads the stored photo emojis and shows a progress dialog while it runs. Its results reach
     * mEmojis only through onPostExecute, on the main thread.
     */
    private class LoadPhotoEmojisTask extends AsyncTask<Void, Void, List<Emoji>> {

        private ProgressDialog dialog;

        /**
         * mTaskRunning is set before the dialog appears, so a following onResume skips the
         * empty-view check.
         */
        @Override
        protected void onPreExecute() {
            mTaskRunning = true;
            super.onPreExecute();
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.loading));
            dialog.show();
        }

        @Override
        protected List<Emoji> doInBackground(Void... params) {
            return loadPhotoEmojisFromStorage();
        }

        @Override
        protected void onPostExecute(List<Emoji> photoEmojis) {
            super.onPostExecute(photoEmojis);
            mTaskRunning = false;
            // The loaded photos are appended after the add tile. mEmojisLoaded is set before the
            // grid is refreshed, so camera or picker results arriving after this point are
            // inserted.
            mEmojis.addAll(photoEmojis);
            mEmojisLoaded = true;
            mAdapter.notifyDataSetChanged();
            handleEmptyViewVisibility();
            dialog.dismiss();
        }

        /**
         * Only clears the running flag; mEmojisLoaded stays false, so onActivityCreated will start
         * a new load next time.
         */
        @Override
        protected void onCancelled() {
            mTaskRunning = false;
            super.onCancelled();
        }
    }

    /**
     * The add tile carries only an image, with no file path or category, which is why the click
     * handlers check its position before reading those fields.
     */
    @NonNull
    private Emoji createAddPhotoEmoji() {
        Emoji addPhotoEmoji = new Emoji();
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.add_photo);
        addPhotoEmoji.setImage(bmp);
        return addPhotoEmoji;
    }

}
