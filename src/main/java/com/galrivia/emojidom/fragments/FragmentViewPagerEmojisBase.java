/*
 * Shared base for one page of emojis. It requires the host activity to implement OnEmojiListener,
 * loads the global emoji data and the page's category from the fragment arguments, and owns an
 * ImageResizeWorker that subclasses hand to their list adapters. The worker pauses while a list
 * flings, exits tasks early and flushes its cache on pause, and closes its cache on destroy. A
 * clicked emoji is recorded as recently used and passed to the activity as a SpanImage.
 */
package com.galrivia.emojidom.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.listeners.OnEmojiListener;
import com.galrivia.emojidom.models.Emoji;
import com.galrivia.emojidom.models.GlobalData;
import com.galrivia.emojidom.models.SpanImage;
import com.galrivia.emojidom.tasks.ImageResizeWorker;

import org.slf4j.Logger;

public abstract class FragmentViewPagerEmojisBase extends Fragment {

    private OnEmojiListener mEmojiListener;
    protected Logger mLogger;
    protected GlobalData mGlobalData;
    private String mTypeName;
    protected ImageResizeWorker mImageResizer;

    @Override
    public void onAttach(Activity activity) {
        try {
            // Fails at attach time with a readable message if the activity cannot receive emoji
            // presses.
            mEmojiListener = (OnEmojiListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnEmojiListener");
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mLogger is not assigned in this class, so a subclass must set it before calling
        // super.onCreate, as the favourites page does in onAttach.
        mLogger.debug("Ask for groups from FragmentViewPagerEmojisBase");
        mGlobalData = MyApplication.getInstance().getGlobalDataWithCheck(true);

        Bundle bundle = this.getArguments();
        // Requires arguments containing a "category" string; getTypeName returns this value later.
        mTypeName = bundle.getString("category");

        mImageResizer = initImageResizeWorker();
        super.onCreate(savedInstanceState);
    }

    protected ImageResizeWorker initImageResizeWorker() {
        int width = (int) getResources().getDimension(R.dimen.smile_width);
        int height = (int) getResources().getDimension(R.dimen.smileHeight);
        ImageResizeWorker mImageResizer = new ImageResizeWorker(getActivity(), width, height);

        // Placeholder shown while the real bitmap loads, decoded at the same target size as the
        // emoji images.
        Bitmap b = ImageResizeWorker.decodeSampledBitmapFromResource(getResources(), R.drawable.placeholder, width, height);

        mImageResizer.setLoadingImage(b);
        mImageResizer.setImageFadeIn(false);
        // Uses the application-wide image cache, so all pages share decoded bitmaps.
        mImageResizer.setImageCache(MyApplication.getInstance().getImageCache());
        return mImageResizer;
    }

    @Override
    public void onResume() {
        super.onResume();
        mImageResizer.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets pending image work stop while the page is not in the foreground; onResume switches
        // this off again.
        mImageResizer.setExitTasksEarly(true);
        mImageResizer.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageResizer.closeCache();
    }

    class ListScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Decoding pauses only during a fling, so images still load while the list is idle or
            // dragged by touch.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                mImageResizer.setPauseWork(true);
            } else {
                mImageResizer.setPauseWork(false);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    }

    public void onEmojiClick(Emoji emoji) {
        if (mEmojiListener != null) {
            // Runs only inside the listener check, so recently used state changes only when the
            // press can be delivered.
            mGlobalData.updateRecentlyUsedState(emoji);
            SpanImage spanImage = new SpanImage(emoji);

            mEmojiListener.onEmojiItemPressed(spanImage);
        } else {
            mLogger.error("Error: EmojiListener do not attached to activity");
        }
    }

    protected String getTypeName() {
        return mTypeName;
    }
}
