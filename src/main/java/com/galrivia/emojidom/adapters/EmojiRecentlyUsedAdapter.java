/*
 * Supplies cells for a list of owned media items, each showing an image plus a favorite or new
 * marker. A ViewWrapper kept in each cell's tag holds the cell's child views, so recycled cells
 * skip the lookups. Image loading goes to the ImageResizeWorker given through setImageResizer,
 * which must be set before the first getView call.
 */
package com.galrivia.emojidom.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.models.MediaUserOwns;
import com.galrivia.emojidom.tasks.ImageResizeWorker;

import java.util.ArrayList;

public class EmojiRecentlyUsedAdapter extends BaseAdapter {

    private ArrayList<MediaUserOwns> mItems;

    private LayoutInflater mInflater;
    private ImageResizeWorker mImageResizer;

    public EmojiRecentlyUsedAdapter(Context context, ArrayList<MediaUserOwns> items) {
        mItems = items;
        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return mItems.size();
    }

    public MediaUserOwns getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewWrapper wrapper;
        // A null convertView means no recycled cell is available, so a new one is inflated and its
        // wrapper stored as the tag; a recycled cell already carries its wrapper.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.smiley, null);
            wrapper = new ViewWrapper(convertView);
            convertView.setTag(wrapper);
        } else {
            wrapper = (ViewWrapper) convertView.getTag();
        }

        MediaUserOwns mediaUserOwns = mItems.get(position);
        boolean isFavorite = mediaUserOwns != null && mediaUserOwns.isFavorite();
        int favoriteVisibility = isFavorite ? View.VISIBLE : View.INVISIBLE;
        wrapper.indFavorite.setVisibility(favoriteVisibility);
        // The new marker is hidden whenever the favorite marker shows, so at most one is visible;
        // an item that is both new and a favorite shows only the favorite marker.
        boolean showNewMarker = mediaUserOwns != null && mediaUserOwns.isNew() && !isFavorite;
        int newVisibility = showNewMarker ? View.VISIBLE : View.INVISIBLE;
        wrapper.indNew.setVisibility(newVisibility);
        mImageResizer.loadImage(mediaUserOwns.getFilePath(), mediaUserOwns.getCategory(), wrapper.image);
        return convertView;
    }

    class ViewWrapper {
        public ImageView image;
        public ImageView indFavorite;
        public ImageView indNew;

        /**
         * Runs once per inflated cell.
         */
        private ViewWrapper(View view) {
            image = (ImageView) view.findViewById(R.id.imgImage);
            indFavorite = (ImageView) view.findViewById(R.id.imgIndFavorite);
            indNew = (ImageView) view.findViewById(R.id.imgIndNew);
        }
    }

    public void setImageResizer(ImageResizeWorker imageResizer) {
        mImageResizer = imageResizer;
    }
}
