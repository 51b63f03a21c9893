/*
 * Supplies a list-style widget with one image cell per Emoji, showing each Emoji's bitmap. getView
 * inflates a cell only when no recycled view is given and stores a ViewHolder in the view's tag.
 * On reuse it reads that holder back, so the ImageView lookup runs once per inflated view.
 */
package com.galrivia.emojidom.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.models.Emoji;

import java.util.List;

public class PhotoEmojisAdapter extends BaseAdapter {

    private List<Emoji> mEmojis;
    private LayoutInflater mInflater;

    public PhotoEmojisAdapter(Context context, List<Emoji> emojis) {
        mEmojis = emojis;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mEmojis.size();
    }

    @Override
    public Emoji getItem(int position) {
        return mEmojis.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view = convertView;

        // A recycled view already carries its holder in its tag. The cast in the else branch
        // relies on every view this adapter returns having been tagged here.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = mInflater.inflate(R.layout.list_item_smile, parent, false);
            viewHolder.image = view.findViewById(R.id.imgImage);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.image.setImageBitmap(mEmojis.get(position).getImage());
        return view;
    }

    static class ViewHolder {
        ImageView image;
    }
}
