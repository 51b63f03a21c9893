/*
 * Shows recently used emojis in a grid backed by a list the fragment owns, and reloads that list
 * from the hosting activity on resume, on an explicit refresh and on two EventBus events. Tapping
 * an item forwards it through the base click path and marks the data stale, so
 * refreshAdapterIfNeeded reloads only after a tap. Long-pressing offers to add the item to
 * favourites through the activity and, on success, asks the pager to refresh. The logger is set in
 * onAttach so that it exists before the base onCreate uses it.
 */
package com.galrivia.emojidom.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.activities.MainActivityBase;
import com.galrivia.emojidom.adapters.EmojiRecentlyUsedAdapter;
import com.galrivia.emojidom.adapters.PagerFragmentAdapterEmojisSpecial;
import com.galrivia.emojidom.listeners.Refreshable;
import com.galrivia.emojidom.models.MediaUserOwns;
import com.galrivia.emojidom.tasks.InitAppDataTask;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class FragmentEmojisUsed extends FragmentEmojisUserOwnsBase implements Refreshable {
    public static final String TAG = FragmentEmojisUsed.class.getSimpleName();
    private GridView mSmileysGrid;
    /**
     * Created once in onCreate and handed to the adapter; refreshAdapter clears and refills this
     * same instance instead of replacing it.
     */
    private ArrayList<MediaUserOwns> mEmojis;
    private EmojiRecentlyUsedAdapter mAdapter;
    private PagerFragmentAdapterEmojisSpecial.RefreshRequestListener mRefreshRequestListener;
    /**
     * Set by a grid tap and cleared by every reload. For example, a tap sets it true, the next
     * refreshAdapterIfNeeded reloads and resets it, and a second call then does nothing.
     */
    private boolean mNeedToRefresh = false;

    @Override
    public void onAttach(Activity activity) {
        mLogger = LogUtils.getLogger(TAG);
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEmojis = new ArrayList<>();
        // The adapter is created here rather than in onCreateView, so it survives view recreation;
        // mImageResizer already exists because super.onCreate built it.
        mAdapter = new EmojiRecentlyUsedAdapter(getActivity(), mEmojis);
        mAdapter.setImageResizer(mImageResizer);

        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recently_used, container, false);

        mSmileysGrid = (GridView) rootView.findViewById(R.id.gridSmilesUnscrollable);

        TextView tvEmpty = (TextView) rootView.findViewById(R.id.tvEmpty);
        // While the adapter is empty, the grid shows tvEmpty in its place.
        mSmileysGrid.setEmptyView(tvEmpty);

        mSmileysGrid.setAdapter(mAdapter);
        mSmileysGrid.setOnItemClickListener(mGridItemClickListener);
        mSmileysGrid.setOnItemLongClickListener(mGridLongClickListener);

        mSmileysGrid.setOnScrollListener(new ListScrollListener());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAdapter();
    }

    public void onEventMainThread(InitAppDataTask.AllGroupsLoadedEvent event) {
        mLogger.debug("Caught AllGroupsLoadedEvent event");
        refreshAdapter();
    }

    public void onEvent(MainActivityBase.OnDataUserOwnsChanged event) {
        mLogger.debug("onEvent(OnDataUserOwnsChanged)");
        refreshAdapter();
    }

    @Override
    public void onDestroyView() {
        Utils.unbindDrawables(getView());
        mSmileysGrid = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void refresh() {
        this.refreshAdapter();
    }

    AdapterView.OnItemClickListener mGridItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            MediaUserOwns emoji = mAdapter.getItem(position);
            // The flag is set before forwarding, because the click itself does not reload the grid
            // and only refreshAdapterIfNeeded acts on it later.
            mNeedToRefresh = true;
            onEmojiClick(emoji);
        }
    };

    AdapterView.OnItemLongClickListener mGridLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(final AdapterView<?> adapterView, View view, final int position, long l) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());

            builder1.setMessage(getString(R.string.add_to_favourites))
                    .setCancelable(false)
                    .setIcon(0)
                    .setPositiveButton(getString(R.string.request_new_dialog_ok), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            // The item is looked up when OK is pressed, not at the time of the
                            // long press; a null item ends the handler quietly.
                            final MediaUserOwns emoji = (MediaUserOwns) adapterView.getItemAtPosition(position);
                            if (emoji == null) {
                                return;
                            }
                            // An emoji already marked as favourite only shows a toast, so the
                            // activity is not asked to add it twice.
                            if (emoji.isFavorite()) {
                                Utils.showToast(R.string.already_in_favourites);
                                return;
                            }

                            boolean isSuccessfullyAdded = ((MainActivityBase) getActivity()).addToFavorites(emoji);
                            // Only on success does the pager refresh this category and the grid
                            // redraw.
                            if (isSuccessfullyAdded) {
                                mRefreshRequestListener.onRefreshRequest(getTypeName());
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }).setNegativeButton(getString(R.string.request_new_dialog_cancel), null);

            AlertDialog alert11 = builder1.create();
            alert11.show();
            // Marks the long press as handled.
            return true;
        }
    };

    private void refreshAdapter() {
        mNeedToRefresh = false;
        // Clears and refills the shared list in place; the cast throws if the host is not a
        // MainActivityBase.
        mEmojis.clear();
        List<MediaUserOwns> emojis = ((MainActivityBase) getActivity()).getRecentlyUsedMediaUserOwnsList();
        mEmojis.addAll(emojis);
        mAdapter.notifyDataSetChanged();
    }

    public void refreshAdapterIfNeeded() {
        if (mNeedToRefresh) {
            refreshAdapter();
        }
    }

    @Override
    public void setRefreshRequestListener(PagerFragmentAdapterEmojisSpecial.RefreshRequestListener listener) {
        mRefreshRequestListener = listener;
    }
}
