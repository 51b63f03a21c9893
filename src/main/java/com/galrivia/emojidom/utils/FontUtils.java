package com.galrivia.emojidom.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrivia.emojidom.consts.Constants;

public class FontUtils {

    /**
     * Sets the Roboto typeface on every TextView (Buttons included) of the given view tree, keeping their text style
     *
     * @param context the context of the views
     * @param root    root of the view tree
     */
    public static void setRobotoFont(Context context, View root) {
        if (root instanceof TextView) {
            TextView textView = (TextView) root;
            Typeface current = textView.getTypeface();
            int style = current != null ? current.getStyle() : Typeface.NORMAL;
            textView.setTypeface(MyFont.get(Constants.TextTypeFaces.ROBOTO_REGULAR.fileName), style);
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                setRobotoFont(context, group.getChildAt(i));
            }
        }
    }
}
