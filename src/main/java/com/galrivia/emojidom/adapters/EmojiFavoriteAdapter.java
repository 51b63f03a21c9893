/*
 * Lays out the user's favourite emojis in a list, five to a row. setItems and removeItem change
 * the flat item list and then call refresh. refresh toggles the outside empty-state text, splits
 * the items into row groups again and notifies the list. getView fills each row's five cells from
 * its group and loads the images through the ImageResizeWorker, which must be set with
 * setImageResizer before any row is drawn. Taps and long taps on a cell find their media item from
 * the row's stored position and the cell's index, then pass it to the fragment.
 */
package com.galrivia.emojidom.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.fragments.FragmentEmojisFavourites;
import com.galrivia.emojidom.models.MediaUserOwns;
import com.galrivia.emojidom.tasks.ImageResizeWorker;
import com.galrivia.emojidom.utils.MyFont;

import java.util.ArrayList;
import java.util.List;

public class EmojiFavoriteAdapter extends ArrayAdapter<Integer> {

    public static final int GRID_COLUMNS = 5;

    private FragmentEmojisFavourites mFragment;

    private LayoutInflater mInflater;
    private List<MediaUserOwns> mItems;
    /**
     * Each group is a subList view of mItems, so it stays valid only until mItems changes. refresh
     * rebuilds the groups after every change.
     */
    private List<List<MediaUserOwns>> mGroups;
    private TextView mTextEmpty;
    private ImageResizeWorker mImageResizer;

    public EmojiFavoriteAdapter(Context context, FragmentEmojisFavourites fragment, TextView textEmpty) {
        super(context, 0);
        mFragment = fragment;
        mItems = new ArrayList<MediaUserOwns>();
        mGroups = new ArrayList<List<MediaUserOwns>>();
        mInflater = LayoutInflater.from(context);
        mTextEmpty = textEmpty;
    }

    /**
     * Splits the list into consecutive chunks of GRID_COLUMNS, where the last chunk may be
     * shorter, then adds one empty group. With 12 items the groups are [0,5), [5,10), [10,12) and
     * an empty one, so getCount is 4. With no items only the empty group remains, so getCount is
     * 1.
     */
    private void groupEmojis(List<MediaUserOwns> smileys) {
        mGroups.clear();
        int size = smileys.size();

        int start = 0;
        int end = 0;
        int i = 0;
        while (i < size) {
            end = start + GRID_COLUMNS;

            if (end > size) {
                end = size;
            }
            List<MediaUserOwns> subSmileysList = smileys.subList(start, end);
            mGroups.add(subSmileysList);

            start = end;
            i = i + GRID_COLUMNS;
        }
        // This extra empty group becomes a trailing row that shows the footer text.
        mGroups.add(new ArrayList<MediaUserOwns>());
    }

    @Override
    public int getCount() {
        return mGroups.size();
    }

    @NonNull
    @Override
    public View getView(int i, View convertView, @NonNull ViewGroup viewGroup) {

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.smileys_list_item_favorite, viewGroup, false);
            convertView.setTag(new Wrapper(convertView));
        }

        Wrapper wrapper = (Wrapper) convertView.getTag();
        wrapper.position = i;
        List<MediaUserOwns> smileys = mGroups.get(i);
        // Cells past the group's size are blanked, because a recycled row may still hold images
        // from another group.
        for (int j = 0; j < GRID_COLUMNS; j++) {
            EmojiSingleViewWrapper smileyWrapper = wrapper.smileyWrappers.get(j);
            if (j < smileys.size()) {
                MediaUserOwns smileyData = smileys.get(j);
                mImageResizer.loadImage(smileyData.getFilePath(),
                        smileyData.getCategory(),
                        smileyWrapper.image);

                smileyWrapper.indNew.setVisibility(smileyData.isNew() ? View.VISIBLE : View.INVISIBLE);
            } else {
                smileyWrapper.image.setImageBitmap(null);
                smileyWrapper.indNew.setVisibility(View.INVISIBLE);
            }
        }

        // The footer text appears only on the trailing empty row, and only when at least one real
        // row comes before it. An empty list shows just the empty row and relies on mTextEmpty
        // instead.
        if (i == mGroups.size() - 1 && i > 0) {
            wrapper.mText.setVisibility(View.VISIBLE);
        } else {
            wrapper.mText.setVisibility(View.GONE);
        }

        return convertView;
    }

    public void setItems(List<MediaUserOwns> items) {
        // addAll copies the element references, so later changes to the caller's list do not reach
        // the adapter.
        if (mItems.size() != 0) {
            mItems.clear();
        }
        mItems.addAll(items);

        refresh();
    }

    private void refresh() {
        handleTextEmpty();
        groupEmojis(mItems);
        notifyDataSetChanged();
    }

    /**
     * Emptiness is judged from the items rather than from getCount, which is never zero because of
     * the trailing group.
     */
    @Override
    public boolean isEmpty() {
        return mItems.isEmpty();
    }

    private void handleTextEmpty() {
        mTextEmpty.setVisibility(isEmpty() ? View.VISIBLE : View.GONE);
    }


    public void removeItem(MediaUserOwns item) {

        mItems.remove(item);

        refresh();
    }

    /**
     * Returns null for an empty slot in a short or trailing row. The click handlers use this to
     * ignore taps on such slots.
     */
    private MediaUserOwns getEmoji(List<List<MediaUserOwns>> groups, int i, int j) {
        List<MediaUserOwns> groupItems = groups.get(i);
        if (j < groupItems.size()) {
            return groupItems.get(j);
        } else {
            return null;
        }
    }

    public void setImageResizer(ImageResizeWorker imageResizer) {
        mImageResizer = imageResizer;
    }

    class EmojiSingleViewWrapper {
        public ImageView image;
        public ViewGroup rootLayout;
        public ImageView indNew;

        private EmojiSingleViewWrapper(ViewGroup layout) {
            rootLayout = layout;
            image = (ImageView) layout.findViewById(R.id.imgImage);
            indNew = (ImageView) layout.findViewById(R.id.imgIndNew);
        }
    }

    /**
     * One Wrapper exists per inflated row. position is rewritten on every bind, so the click
     * handlers, which are set up once in the constructor, read the row's current group.
     */
    class Wrapper {
        public int position;
        public List<EmojiSingleViewWrapper> smileyWrappers;
        private TextView mText;

        private Wrapper(View view) {
            mText = (TextView) view.findViewById(R.id.text);
            mText.setTypeface(MyFont.get(Constants.TextTypeFaces.ROBOTO_BLACK.fileName));
            mText.setVisibility(View.GONE);
            view.findViewById(R.id.smileysLayout).setBackgroundColor(MyApplication.getInstance().getRes().getColor(android.R.color.transparent));
            smileyWrappers = new ArrayList<EmojiSingleViewWrapper>();
            ViewGroup layout;

            // These five cell layouts match GRID_COLUMNS, and getView indexes smileyWrappers from
            // 0 to 4.
            layout = (ViewGroup) view.findViewById(R.id.smileysLayout1);
            smileyWrappers.add(new EmojiSingleViewWrapper(layout));

            layout = (ViewGroup) view.findViewById(R.id.smileysLayout2);
            smileyWrappers.add(new EmojiSingleViewWrapper(layout));

            layout = (ViewGroup) view.findViewById(R.id.smileysLayout3);
            smileyWrappers.add(new EmojiSingleViewWrapper(layout));

            layout = (ViewGroup) view.findViewById(R.id.smileysLayout4);
            smileyWrappers.add(new EmojiSingleViewWrapper(layout));

            layout = (ViewGroup) view.findViewById(R.id.smileysLayout5);
            smileyWrappers.add(new EmojiSingleViewWrapper(layout));

            for (final EmojiSingleViewWrapper wrapper : smileyWrappers) {
                wrapper.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int i = Wrapper.this.position;
                        int j = smileyWrappers.indexOf(wrapper);

                        MediaUserOwns media = getEmoji(mGroups, i, j);
                        if (media != null) {
                            mFragment.onEmojiClick(media);
                        }
                    }
                });

                wrapper.rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int i = Wrapper.this.position;
                        int j = smileyWrappers.indexOf(wrapper);

                        MediaUserOwns mediaStruct = getEmoji(mGroups, i, j);
                        if (mediaStruct != null) {
                            mFragment.onEmojiLongClick(mediaStruct);
                        }
                        // A long tap is consumed even on an empty cell, so no ordinary click
                        // follows it.
                        return true;
                    }
                });
            }
        }
    }
}
