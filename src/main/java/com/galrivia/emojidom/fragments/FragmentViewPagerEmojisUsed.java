/*
 * Shows the recently used emojis in a grid page and lets a long press add one to the favourites.
 * The grid's adapter is built once around mEmojis, and every refresh clears and refills that same
 * list from mGlobalData before notifying the adapter. A refresh runs on resume, on refresh(), on
 * an AllGroupsLoadedEvent from EventBus, and through refreshAdapterIfNeeded once a click has set
 * the mNeedToRefresh flag.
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
import android.widget.Toast;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.adapters.EmojiRecentlyUsedAdapter;
import com.galrivia.emojidom.adapters.PagerFragmentAdapterEmojisSpecial;
import com.galrivia.emojidom.listeners.Refreshable;
import com.galrivia.emojidom.models.Emoji;
import com.galrivia.emojidom.tasks.InitAppDataTask;
import com.galrivia.emojidom.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.slf4j.LoggerFactory;

public class FragmentViewPagerEmojisUsed extends FragmentViewPagerEmojisBase implements  Refreshable {

    private EmojiRecentlyUsedAdapter mAdapter;
    private GridView mSmileysGrid;
    private ArrayList<Emoji> mEmojis;
    public final static String TAG = FragmentViewPagerEmojisUsed.class.getSimpleName();
    private PagerFragmentAdapterEmojisSpecial.RefreshRequestListener mRefreshRequestListener;
    /**
     * Set by an item click and cleared by every full refresh, so refreshAdapterIfNeeded rebuilds
     * the list only after a click since the last refresh.
     */
    private boolean mNeedToRefresh = false;

    public FragmentViewPagerEmojisUsed() {
    }

    @Override
    public void onAttach(Activity activity) {
        // The logger is assigned before super.onAttach runs.
        mLogger = LoggerFactory.getLogger(TAG);
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEmojis = new ArrayList<>();
        // The adapter is given mEmojis itself, and updateEmojis only changes that list in place,
        // so notifyDataSetChanged is enough to show new contents.
        mAdapter = new EmojiRecentlyUsedAdapter(getActivity(), mEmojis);
        mAdapter.setImageResizer(mImageResizer);
        // Paired with the unregister in onDestroy, so events arrive for the whole fragment
        // lifetime, not just while a view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_recently_used, container, false);

        mSmileysGrid = (GridView) rootView.findViewById(R.id.gridSmilesUnscrollable);
        TextView mEmptyLabel = (TextView) rootView.findViewById(R.id.tvEmpty);
        // The label is shown instead of the grid whenever the adapter has no items.
        mSmileysGrid.setEmptyView(mEmptyLabel);
        mSmileysGrid.setAdapter(mAdapter);

        mSmileysGrid.setOnItemClickListener(mGridItemClickListener);
        mSmileysGrid.setOnItemLongClickListener(mGridLongClickListener);

        mSmileysGrid.setOnScrollListener(new ListScrollListener());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded each time the page resumes, since recent use can change while it is
        // hidden.
        refreshAdapter();
    }

    AdapterView.OnItemClickListener mGridItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            Emoji emoji = (Emoji) mAdapter.getItem(position);
            // The click does not rebuild the list here; the flag defers that to a later
            // refreshAdapterIfNeeded call.
            mNeedToRefresh = true;
            onEmojiClick(emoji);
        }
    };

    AdapterView.OnItemLongClickListener mGridLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(final AdapterView<?> adapterView, View v, final int position, long id) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.add_to_favourites))
                    .setCancelable(false)
                    .setIcon(0)
                    .setPositiveButton(getString(R.string.request_new_dialog_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The emoji is looked up at the long-press position only when
                                    // OK is pressed.
                                    Emoji emoji = (Emoji) adapterView.getItemAtPosition(position);

                                    // An emoji that is already a favourite changes nothing and
                                    // only triggers a toast.
                                    if (emoji.isFavorite()) {
                                        Toast.makeText(getActivity(), R.string.already_in_favourites, Toast.LENGTH_SHORT).show();
                                    } else {

                                        emoji.setFavorite(true);
                                        // Both the stored state and the in-memory state are
                                        // updated, so they stay in step.
                                        mGlobalData.updateEmojiFavoriteStateDb(emoji);
                                        mGlobalData.updateFavoriteState(emoji, true);

                                        // The listener must have been set through
                                        // setRefreshRequestListener first, and it receives this
                                        // page's type name.
                                        mRefreshRequestListener.onRefreshRequest(getTypeName());
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            })
                    .setNegativeButton(getString(R.string.request_new_dialog_cancel), null);
            AlertDialog dialogRequestNew = builder.create();
            dialogRequestNew.show();

            // Returning true consumes the long press, so no item click follows it.
            return true;
        }
    };

    /**
     * EventBus delivers this event on the main thread because of the method's name, so touching
     * the adapter here is allowed.
     */
    public void onEventMainThread(InitAppDataTask.AllGroupsLoadedEvent event) {
        mLogger.debug("Caught AllGroupsLoadedEvent event");
        refreshAdapter();
    }

    @Override
    public void onDestroyView() {
        // Only view state is released; mAdapter and mEmojis outlive the view and are reused by the
        // next onCreateView.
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
        refreshAdapter();
    }

    private void refreshAdapter() {
        // The flag is cleared before reloading, so a pending click-triggered refresh is covered by
        // this one.
        mNeedToRefresh = false;
        updateEmojis();
        mAdapter.notifyDataSetChanged();
    }

    public void refreshAdapterIfNeeded() {
        if (mNeedToRefresh) {
            refreshAdapter();
        }
    }

    @Override
    public void setRefreshRequestListener(PagerFragmentAdapterEmojisSpecial.RefreshRequestListener refreshRequestListener) {
        mRefreshRequestListener = refreshRequestListener;
    }

    private void updateEmojis() {
        mEmojis.clear();
        mEmojis.addAll(mGlobalData.getRecentlyUsedEmojis());
    }
}
