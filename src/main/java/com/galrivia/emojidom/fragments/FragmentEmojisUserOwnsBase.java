/*
 * Shared base for the user-owned emoji fragments. It requires the host activity to implement
 * OnEmojiListener, reads the fragment's category from its arguments, and builds an image resize
 * worker that uses the application-wide image cache. The worker follows the lifecycle: onResume
 * lets its tasks run, onPause makes them exit early and flushes the cache, onDestroy closes the
 * cache, and a fling pauses it. Subclasses must assign mLogger before onCreate, because onCreate
 * logs first.
 */
package com.galrivia.emojidom.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.listeners.OnEmojiListener;
import com.galrivia.emojidom.models.MediaUserOwns;
import com.galrivia.emojidom.tasks.ImageResizeWorker;

import org.slf4j.Logger;

public abstract class FragmentEmojisUserOwnsBase extends Fragment {
    private OnEmojiListener mEmojiListener;
    private String mTypeName;
    protected ImageResizeWorker mImageResizer;
    protected Logger mLogger;

    @Override
    public void onAttach(Activity activity) {
        try {
            // A host that is not an OnEmojiListener fails at attach time with a message naming it,
            // rather than later on the first click.
            mEmojiListener = (OnEmojiListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnEmojiListener");
        }
        super.onAttach(activity);
    }

    class ListScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Loading pauses only while flinging; idle and touch scrolling let it resume.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                mImageResizer.setPauseWork(true);
            } else {
                mImageResizer.setPauseWork(false);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mLogger.debug("Ask for groups from FragmentEmojisUserOwnsBase");
        Bundle bundle = getArguments();
        if ( bundle!=null ) {
            // A missing bundle or a missing category key leaves mTypeName null, which then falls
            // back to the common type's name.
            mTypeName = bundle.getString("category");
        }
        if (mTypeName == null ) {
            mTypeName = Constants.SmileysType.COMMON.typeName;
        }

        // Built before super.onCreate, so subclasses, which call super first, can use it right
        // afterwards.
        mImageResizer = initImageResizeWorker();

        super.onCreate(savedInstanceState);
    }

    protected ImageResizeWorker initImageResizeWorker() {
        // The dimension values are truncated to whole pixels to give the worker's target size.
        int imageWidth = (int) getResources().getDimension(R.dimen.smiley_width);
        int imageHeight = (int) getResources().getDimension(R.dimen.smiley_height);

        ImageResizeWorker imageResizeWorker = new ImageResizeWorker(getActivity(), imageWidth, imageHeight);
        imageResizeWorker.setLoadingImage(ImageResizeWorker.decodeSampledBitmapFromResource(getResources(), R.drawable.placeholder, imageWidth, imageHeight));
        imageResizeWorker.setImageFadeIn(false);

        imageResizeWorker.setImageCache(MyApplication.getInstance().getImageCache());
        return imageResizeWorker;
    }

    @Override
    public void onResume() {
        super.onResume();
        mImageResizer.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        mImageResizer.setExitTasksEarly(true);
        mImageResizer.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageResizer.closeCache();
    }

public void onEmojiClick(MediaUserOwns emoji) {
    // A missing listener or a null emoji is logged and ignored instead of throwing.
    if (mEmojiListener == null || emoji == null) {
        mLogger.error(mEmojiListener == null ? "Error: EmojiListener do not attached to activity" : "Emoji is null");
        return;
    }

    mEmojiListener.onEmojiItemPressed(emoji);
}

    /**
     * @return type name of the fragment
     */
    protected String getTypeName() {
        return mTypeName;
    }
}
