/*
 * Shows every AppSettings.TextColor as a swatch in a picker and marks the swatch that matches the
 * color passed in with a checkmark. The adapter keeps a weak reference to the last checkmark it
 * made visible. uncheckCheckmark uses it to hide that mark without holding the row in memory.
 */
package com.galrivia.emojidom.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.preferences.AppSettings;

import java.lang.ref.WeakReference;

public class ColorAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Resources resources;
    private int mColor;
    private WeakReference<View> mCheckmark;

    AppSettings.TextColor[] colors = AppSettings.TextColor.values();

    public ColorAdapter(Context context, int color) {
        mInflater = LayoutInflater.from(context);
        resources = context.getResources();
        // This is a color resource id, compared with each entry's getColor() to choose the checked
        // swatch.
        mColor = color;
    }

    static class ViewHolder {
        ImageView image;
        View background;
    }

    @Override
    public int getCount() {
        return AppSettings.TextColor.values().length;
    }

    @Override
    public Object getItem(int i) {
        return colors[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View rowView = convertView;
        ViewHolder viewHolder;

        if (rowView == null) {
            viewHolder = new ViewHolder();
            rowView = mInflater.inflate(R.layout.dialog_color_picker_item, viewGroup, false);
            viewHolder.image = ((ImageView) rowView.findViewById(R.id.imageCheckmark));
            viewHolder.background = ((View) rowView.findViewById(R.id.imageBackground));
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        // getColor returns a resource id, which Resources turns into the actual color value.
        int color = colors[i].getColor();
        viewHolder.background.setBackgroundColor(resources.getColor(color));

        // Visibility is set in both branches, because a recycled row may still carry the checkmark
        // from an earlier position.
        if (mColor == color) {
            viewHolder.image.setVisibility(View.VISIBLE);
            mCheckmark = new WeakReference<>((View)viewHolder.image);
        }  else {
            viewHolder.image.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }

    /**
     * Does nothing if no checkmark has been bound yet or if its view has already been collected.
     */
    public void uncheckCheckmark() {
        if (mCheckmark != null &&
                mCheckmark.get() != null) {
            mCheckmark.get().setVisibility(View.INVISIBLE);
        }
    }
}
