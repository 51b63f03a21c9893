/*
 * Shows the user's favourite emojis in a list and reloads them from the hosting activity on
 * resume, on an explicit refresh and on two EventBus events. A tap forwards the emoji through the
 * base click path and asks the pager to refresh this category. A confirmed removal goes through
 * the activity, and the item is dropped from the adapter only if that succeeds. The fragment
 * registers on the bus in onCreate and unregisters in onDestroy. The logger is assigned in
 * onAttach because the base onCreate logs before doing anything else.
 */
package com.galrivia.emojidom.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.activities.MainActivityBase;
import com.galrivia.emojidom.adapters.EmojiFavoriteAdapter;
import com.galrivia.emojidom.adapters.PagerFragmentAdapterEmojisSpecial;
import com.galrivia.emojidom.listeners.Refreshable;
import com.galrivia.emojidom.models.MediaUserOwns;
import com.galrivia.emojidom.tasks.InitAppDataTask;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.List;

public class FragmentEmojisFavourites extends FragmentEmojisUserOwnsBase implements Refreshable {
    public static final String TAG = FragmentEmojisFavourites.class.getSimpleName();
    private EmojiFavoriteAdapter mAdapter;
    private ListView mSmileysGrid;
    private PagerFragmentAdapterEmojisSpecial.RefreshRequestListener mRefreshRequestListener;

    @Override
    public void onAttach(Activity activity) {
        // Assigned before super.onAttach so that it exists when the base onCreate logs; onAttach
        // always runs before onCreate.
        mLogger = LogUtils.getLogger(TAG);
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favourites, container, false);
        TextView tvEmpty = (TextView) rootView.findViewById(R.id.textEmpty);
        tvEmpty.setText(R.string.no_favorites_message);
        tvEmpty.append("\n");
        tvEmpty.append(getString(R.string.favorites_explanation));

        // The adapter is built here rather than in onCreate, so each new view gets a fresh adapter
        // bound to its own empty-text view; mImageResizer already exists from the base onCreate.
        mAdapter = new EmojiFavoriteAdapter(getActivity(), this, tvEmpty);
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
        this.refreshAdapter();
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
    public void setRefreshRequestListener(PagerFragmentAdapterEmojisSpecial.RefreshRequestListener listener) {
        mRefreshRequestListener = listener;
    }

    private void refreshAdapter() {
        mLogger.debug("refreshAdapter() called");
        // Replaces the adapter's items with the activity's current favourites. The cast throws if
        // the host is not a MainActivityBase, and mAdapter must already exist, so this relies on
        // onCreateView having run.
        List<MediaUserOwns> emojis = ((MainActivityBase) getActivity()).getFavoritesMediaUserOwnsList();
        mAdapter.setItems(emojis);
        mAdapter.notifyDataSetChanged();
    }

    @Override public void onEmojiClick(MediaUserOwns emoji) {
        super.onEmojiClick(emoji);
        mRefreshRequestListener.onRefreshRequest(getTypeName());
    }

    public void onEmojiLongClick(final MediaUserOwns emoji) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());

        // Not cancelable, so only the OK or Cancel buttons close the dialog; Cancel has no
        // listener and just dismisses it.
        builder1.setMessage(R.string.remove_from_favourites)
                .setCancelable(false)
                .setIcon(0)
                .setPositiveButton(R.string.request_new_dialog_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        FragmentActivity activity = getActivity();
                        // The fragment may be detached by the time OK is pressed, so the activity
                        // is checked again before the cast.
                        if (activity != null && activity instanceof MainActivityBase) {
                            boolean isSuccessfullyDeleted = ((MainActivityBase) activity).removeFromFavorites(emoji);
                            // The adapter and the pager are touched only when the activity reports
                            // that the favourite was actually removed.
                            if (isSuccessfullyDeleted) {
                                mAdapter.removeItem(emoji);
                                mRefreshRequestListener.onRefreshRequest(getTypeName());
                            }
                        }
                    }
                }).setNegativeButton(R.string.request_new_dialog_cancel, null);

        AlertDialog alert11 = builder1.create();
        alert11.show();
}

    @Override
    public void onDestroyView() {
        // Releases the drawables of the view tree and drops the list reference so that the
        // destroyed view is not held.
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
