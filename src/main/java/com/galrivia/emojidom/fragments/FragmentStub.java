package com.galrivia.emojidom.fragments;

import android.support.v4.app.Fragment;

/**
 * Empty fragment of the tabs that only trigger an action (the keyboard and the shop tabs of MainActivityBase)
 */
public class FragmentStub extends Fragment {
}
