/*
 * Shows the favourite emojis in a list, filled from the global data and redrawn on resume, on
 * refresh, and when an AllGroupsLoadedEvent arrives from the event bus. A tap goes through the
 * base class handling, then asks the refresh listener to refresh this page's category. A long tap
 * toggles the favourite flag, saves it and removes the emoji from the list.
 * setRefreshRequestListener must be called before any tap, because both tap paths use the listener
 * without a null check.
 */
package com.galrivia.emojidom.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.adapters.EmojiFavoriteAdapter;
import com.galrivia.emojidom.adapters.PagerFragmentAdapterEmojisSpecial;
import com.galrivia.emojidom.listeners.Refreshable;
import com.galrivia.emojidom.models.Emoji;
import com.galrivia.emojidom.tasks.InitAppDataTask;
import com.galrivia.emojidom.utils.Utils;

import de.greenrobot.event.EventBus;

import org.slf4j.LoggerFactory;

public class FragmentViewPagerEmojisFavourites extends FragmentViewPagerEmojisBase implements Refreshable {

    private ListView mSmileysGrid;
    private EmojiFavoriteAdapter mAdapter;
    public final static String TAG = FragmentViewPagerEmojisFavourites.class.getSimpleName();
    private PagerFragmentAdapterEmojisSpecial.RefreshRequestListener mRefreshRequestListener;

    public FragmentViewPagerEmojisFavourites() {
    }

    @Override
    public void onAttach(Activity activity) {
        // Set before super.onAttach because the base onCreate logs through mLogger.
        mLogger = LoggerFactory.getLogger(TAG);
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy, so the subscription lasts from creation to
        // destruction, not just while the view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_favourites, container, false);

        // The message is built as two lines, the no-favourites text and then the explanation, and
        // the same view is handed to the adapter.
        TextView textEmpty = (TextView) rootView.findViewById(R.id.textEmpty);
        textEmpty.setText(R.string.no_favorites_message);
        textEmpty.append("\n");
        textEmpty.append(getString(R.string.favorites_explanation));

        mAdapter = new EmojiFavoriteAdapter(getActivity(), this, textEmpty);
        // mImageResizer already exists here because the base onCreate runs before the view is
        // created.
        mAdapter.setImageResizer(mImageResizer);
        mSmileysGrid = (ListView) rootView.findViewById(R.id.gridSmilesUnscrollable);
        mSmileysGrid.setAdapter(mAdapter);
        mSmileysGrid.setOnScrollListener(new ListScrollListener());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAdapter();
    }


    @Override
    public void refresh() {
        refreshAdapter();
    }

    /**
     * greenrobot EventBus delivers onEventMainThread methods on the main thread, so the adapter
     * can be updated directly.
     */
    public void onEventMainThread(InitAppDataTask.AllGroupsLoadedEvent event) {
        mLogger.debug("Caught AllGroupsLoadedEvent event");
        refreshAdapter();
    }

    @Override
    public void setRefreshRequestListener(PagerFragmentAdapterEmojisSpecial.RefreshRequestListener refreshRequestListener) {
        mRefreshRequestListener = refreshRequestListener;
    }

    private void refreshAdapter() {
        mAdapter.setItems(mGlobalData.getFavoritesEmojis());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onEmojiClick(Emoji emoji) {
        super.onEmojiClick(emoji);
        mRefreshRequestListener.onRefreshRequest(getTypeName());
    }

    public void onEmojiLongClick(Emoji emoji) {
        // In the favourites list a long tap normally turns the flag off; the new value is written
        // to the database first, then to the in-memory favourite state.
        emoji.setFavorite(!emoji.isFavorite());
        mGlobalData.updateEmojiFavoriteStateDb(emoji);
        mGlobalData.updateFavoriteState(emoji, emoji.isFavorite());

        // Removing the item locally shows the change at once, without reloading the whole
        // favourites list.
        mAdapter.removeItem(emoji);

        mRefreshRequestListener.onRefreshRequest(getTypeName());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        // Releases the drawables of the old view tree before the list reference is dropped.
        Utils.unbindDrawables(getView());
        mSmileysGrid = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
