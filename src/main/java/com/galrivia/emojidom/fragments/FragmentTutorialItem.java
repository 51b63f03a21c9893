/*
 * Shows one tutorial panel by inflating the layout resource ID it is given. newInstance stores the
 * ID in the arguments Bundle, onCreate reads it back, and onCreateView inflates it and applies the
 * Roboto font. Keeping the ID in the arguments means it is still there when the framework
 * recreates the fragment.
 */
package com.galrivia.emojidom.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galrivia.emojidom.utils.FontUtils;

/**
 * Simple Fragment implementation for panels in tutorial.
 */
public class FragmentTutorialItem extends Fragment {

    private static final String LAYOUT_RES_ID = "layout_resource_id";

    private int mLayoutResId;

    public static FragmentTutorialItem newInstance(final int layoutResId) {
        final FragmentTutorialItem panel = new FragmentTutorialItem();
        final Bundle bundle = new Bundle();
        bundle.putInt(LAYOUT_RES_ID, layoutResId);
        panel.setArguments(bundle);
        return panel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Bundle that lacks the key gives 0 from getInt. The literal 1 is used only when there
        // are no arguments at all.
        mLayoutResId = (getArguments() != null ? getArguments().getInt(LAYOUT_RES_ID) : 1);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(mLayoutResId, container, false);

        FontUtils.setRobotoFont(getActivity(), rootView);
        return rootView;
    }
}
